/*
 * Binds the accessory setup layout to five observable inputs: a map of LED view ids to image
 * resources, scan and LED-click flags, and an action-handler object whose methods serve as click
 * targets. Each setter records a bit in mDirtyFlags and requests a rebind. executeBindings later
 * takes and clears those bits, derives values only for the dirty inputs, and pushes them onto the
 * cached views. Bit 0x40, set by invalidateAll, is part of every mask, so a full invalidation
 * refreshes every view. Changes made inside the observed map reach the same path through
 * onFieldChange.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.DynamicUtil;
import android.databinding.ObservableMap;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;

public class AccessorySetupBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * View ids that are looked up only by id and get no bound values, each paired with its slot in
     * the bindings array that mapBindings fills.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.device_image_layout, 8);
        sViewsWithIds.put(R.id.device_image, 9);
        sViewsWithIds.put(R.id.accessory_status_container, 10);
        sViewsWithIds.put(R.id.accessory_status_img, 11);
        sViewsWithIds.put(R.id.accessory_status_text, 12);
        sViewsWithIds.put(R.id.device_instructions2, 13);
    }
    // views
    public final android.widget.Button accessoryLightsConnectButton;
    public final android.widget.LinearLayout accessorySetupRoot;
    public final android.widget.RelativeLayout accessoryStatusContainer;
    public final android.widget.ImageView accessoryStatusImg;
    public final android.widget.TextView accessoryStatusText;
    public final android.widget.ImageView deviceImage;
    public final android.widget.RelativeLayout deviceImageLayout;
    public final android.widget.TextView deviceInstructions2;
    public final android.widget.LinearLayout ledContainer;
    public final android.widget.ImageView ledFive;
    public final android.widget.ImageView ledFour;
    public final android.widget.ImageView ledOne;
    public final android.widget.ImageView ledThree;
    public final android.widget.ImageView ledTwo;
    // variables
    private ObservableMap<Integer, Integer> mLedStateMap;
    private Boolean mScanFoundDevices;
    private SetupActivityActionHandlers mActionHandlers;
    private Boolean mLedClicked;
    private Boolean mIsScanning;
    // listeners
    private OnClickListenerImpl1 mLedClickedListener;
    private OnClickListenerImpl mConnectToVoyagerListener;
    /**
     * Starts with every bit set until the constructor's invalidateAll call replaces it with 0x40.
     */
    private long mDirtyFlags = -1L;

    public AccessorySetupBinding(DataBindingComponent bindingComponent, View root) {
        // The final argument is the number of observed local fields, which matches the single
        // registration slot 0 used for the LED state map.
        super(bindingComponent, root, 1);
        // Fills 14 slots, indexes 0 to 13, with the root at slot 0. Slots 8 to 13 come from
        // sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds);
        this.accessoryLightsConnectButton = (android.widget.Button) bindings[7];
        // Clearing the tag on views that carried a binding tag leaves their tag free for other
        // use. The id-only views at slots 8 to 13 keep theirs.
        this.accessoryLightsConnectButton.setTag(null);
        this.accessorySetupRoot = (android.widget.LinearLayout) bindings[0];
        this.accessorySetupRoot.setTag(null);
        this.accessoryStatusContainer = (android.widget.RelativeLayout) bindings[10];
        this.accessoryStatusImg = (android.widget.ImageView) bindings[11];
        this.accessoryStatusText = (android.widget.TextView) bindings[12];
        this.deviceImage = (android.widget.ImageView) bindings[9];
        this.deviceImageLayout = (android.widget.RelativeLayout) bindings[8];
        this.deviceInstructions2 = (android.widget.TextView) bindings[13];
        this.ledContainer = (android.widget.LinearLayout) bindings[1];
        this.ledContainer.setTag(null);
        this.ledFive = (android.widget.ImageView) bindings[6];
        this.ledFive.setTag(null);
        this.ledFour = (android.widget.ImageView) bindings[5];
        this.ledFour.setTag(null);
        this.ledOne = (android.widget.ImageView) bindings[2];
        this.ledOne.setTag(null);
        this.ledThree = (android.widget.ImageView) bindings[4];
        this.ledThree.setTag(null);
        this.ledTwo = (android.widget.ImageView) bindings[3];
        this.ledTwo.setTag(null);
        setRootTag(root);
        // Schedules a first full bind so the views show the initial null or default state before
        // any setter runs.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing is enough here, because 0x40 appears in every mask
                // that executeBindings tests.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    /**
     * Pending as long as any dirty bit, including a bit set by a nested setter during a bind, has
     * not yet been consumed by executeBindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for any id not listed, which lets the caller detect a variable this layout
     * does not declare. The casts throw ClassCastException if the value has the wrong type.
     */
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch(variableId) {
            // The binding ids of ledStateMap, scanFoundDevices, actionHandlers, ledClicked and
            // isScanning. Any other id is rejected and reported as not set.
            case 18 :
                setLedStateMap((ObservableMap<Integer, Integer>) variable);
                break;
            case 23 :
                setScanFoundDevices((Boolean) variable);
                break;
            case 1 :
                setActionHandlers((SetupActivityActionHandlers) variable);
                break;
            case 17 :
                setLedClicked((Boolean) variable);
                break;
            case 14 :
                setIsScanning((Boolean) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    public void setLedStateMap(ObservableMap<Integer, Integer> LedStateMap) {
        // Moves the slot-0 listener from any previous map to this one, so later changes inside the
        // map come back through onFieldChange. A null map drops the observation.
        updateRegistration(0, LedStateMap);
        this.mLedStateMap = LedStateMap;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(18);
        super.requestRebind();
    }
    public ObservableMap<Integer, Integer> getLedStateMap() {
        return mLedStateMap;
    }
    /**
     * Bit 0x2. It feeds the connect button's text color, its clickability and its listener.
     */
    public void setScanFoundDevices(Boolean ScanFoundDevices) {
        this.mScanFoundDevices = ScanFoundDevices;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(23);
        super.requestRebind();
    }
    /**
     * Bit 0x4. It drives both the connect listener and the listener shared by the five LEDs.
     */
    public void setActionHandlers(SetupActivityActionHandlers ActionHandlers) {
        this.mActionHandlers = ActionHandlers;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    /**
     * Bit 0x10. It is read only when scanFoundDevices is false or null.
     */
    public void setLedClicked(Boolean LedClicked) {
        this.mLedClicked = LedClicked;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(17);
        super.requestRebind();
    }
    public Boolean getLedClicked() {
        return mLedClicked;
    }
    /**
     * Bit 0x20. It drives only the LED container's scan animation call.
     */
    public void setIsScanning(Boolean IsScanning) {
        this.mIsScanning = IsScanning;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    /**
     * Only slot 0, the LED state map, is observed. Any other slot reports no change and schedules
     * nothing.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeLedStateMap((ObservableMap<Integer, Integer>) object, fieldId);
        }
        return false;
    }
    /**
     * A fieldId of 0 marks the map dirty and returns true so a rebind is scheduled. Any other
     * field id is ignored.
     */
    private boolean onChangeLedStateMap(ObservableMap<Integer, Integer> LedStateMap, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    /**
     * Applies each view update only when one of its input bits, or 0x40, is in the snapshot. For
     * example, setLedStateMap alone gives 0x1, so only the five LED images are reset.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshotting and clearing under the lock means a setter that runs during this pass sets
        // fresh bits for the next pass rather than losing them.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Integer ledStateMapLedFive = null;
        java.lang.Integer ledStateMapLedTwo = null;
        java.lang.Integer ledStateMapLedOne = null;
        int ledFiveValue = 0;
        int ledTwoValue = 0;
        int ledStateMapLedThreeValue = 0;
        java.lang.Integer ledStateMapLedFour = null;
        boolean scanFoundDevicesValue = false;
        int ledFourValue = 0;
        int ledStateMapLedOneValue = 0;
        ObservableMap<Integer, Integer> ledStateMapValue = mLedStateMap;
        java.lang.Boolean scanFoundDevices = mScanFoundDevices;
        com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers actionHandlers = mActionHandlers;
        java.lang.Boolean ledClicked = mLedClicked;
        java.lang.Integer ledStateMapLedThree = null;
        java.lang.Boolean isScanning = mIsScanning;
        boolean isScanningBoolean = false;
        boolean ledClickedValue = false;
        boolean scanFoundDevicesOrLedClicked = false;
        int connectButtonTextColor = 0;
        android.view.View.OnClickListener actionHandlersConnectToVoyager = null;
        android.view.View.OnClickListener actionHandlersLedClicked = null;

        if ((dirtyFlags & 0x41L) != 0) {
                // led view id -> drawable resource for that led
                if (ledStateMapValue != null) {
                    ledStateMapLedFive = ledStateMapValue.get(R.id.led_five);
                    ledStateMapLedTwo = ledStateMapValue.get(R.id.led_two);
                    ledStateMapLedOne = ledStateMapValue.get(R.id.led_one);
                    ledStateMapLedFour = ledStateMapValue.get(R.id.led_four);
                    ledStateMapLedThree = ledStateMapValue.get(R.id.led_three);
                }

                ledFiveValue = DynamicUtil.safeUnbox(ledStateMapLedFive);
                ledTwoValue = DynamicUtil.safeUnbox(ledStateMapLedTwo);
                ledStateMapLedOneValue = DynamicUtil.safeUnbox(ledStateMapLedOne);
                ledFourValue = DynamicUtil.safeUnbox(ledStateMapLedFour);
                ledStateMapLedThreeValue = DynamicUtil.safeUnbox(ledStateMapLedThree);
        }
        // Mask 0x56 covers scanFoundDevices, actionHandlers, ledClicked and a full invalidation.
        // The local bits 0x200 and 0x400 record which branch the flag took.
        if ((dirtyFlags & 0x56L) != 0) {
                scanFoundDevicesValue = DynamicUtil.safeUnbox(scanFoundDevices);
                if ((dirtyFlags & 0x56L) != 0) {
                    if(scanFoundDevicesValue) {
                        dirtyFlags |= 0x400L;
                    }
                    else {
                        dirtyFlags |= 0x200L;
                    }
                }
                // With a null handler the connect listener stays null, so the button gets no click
                // target.
                if (actionHandlers != null) {
                    OnClickListenerImpl listener;
                    if (mConnectToVoyagerListener == null) {
                        listener = new OnClickListenerImpl();
                        mConnectToVoyagerListener = listener;
                    } else {
                        listener = mConnectToVoyagerListener;
                    }
                    actionHandlersConnectToVoyager = listener.setValue(actionHandlers);
                }
                // The LED listener is refreshed only when the handler changed or on a full
                // invalidation, because the LED images do not depend on the flags.
                if ((dirtyFlags & 0x44L) != 0 && actionHandlers != null) {
                    OnClickListenerImpl1 listener;
                    if (mLedClickedListener == null) {
                        listener = new OnClickListenerImpl1();
                        mLedClickedListener = listener;
                    } else {
                        listener = mLedClickedListener;
                    }
                    actionHandlersLedClicked = listener.setValue(actionHandlers);
                }
        }
        // Negated: a null or false isScanning yields true, and a true value yields false.
        if ((dirtyFlags & 0x60L) != 0) {
                // read !(IsScanning)
                isScanningBoolean = !DynamicUtil.safeUnbox(isScanning);
        }
        // Bit 0x200 means scanFoundDevices unboxed to false, and only then is ledClicked needed.
        // When the flag is true, ledClickedValue stays false unused.
        if ((dirtyFlags & 0x200L) != 0) {
                ledClickedValue = DynamicUtil.safeUnbox(ledClicked);
        }
        // Example: scanFoundDevices false and ledClicked true give dirty 0x12. That matches 0x56,
        // sets 0x200, reads true, so the combined flag is true and the enabled text color is
        // chosen.
        if ((dirtyFlags & 0x56L) != 0) {
                // read ScanFoundDevices ? true : LedClicked
                if (scanFoundDevicesValue) {
                    scanFoundDevicesOrLedClicked = true;
                } else {
                    scanFoundDevicesOrLedClicked = ledClickedValue;
                }
                if ((dirtyFlags & 0x52L) != 0) {
                    if(scanFoundDevicesOrLedClicked) {
                        dirtyFlags |= 0x100L;
                    }
                    else {
                        dirtyFlags |= 0x80L;
                    }
                }
                if ((dirtyFlags & 0x52L) != 0) {
                    // The color is read from resources through the button's context each time the
                    // flags change.
                    connectButtonTextColor = ((scanFoundDevicesOrLedClicked) ? (getColorFromResource(accessoryLightsConnectButton, R.color.connect_button_text_enabled)) : (getColorFromResource(accessoryLightsConnectButton, R.color.connect_button_text_disabled)));
                }
        }
        // batch finished

        if ((dirtyFlags & 0x52L) != 0) {
            this.accessoryLightsConnectButton.setTextColor(connectButtonTextColor);
        }
        if ((dirtyFlags & 0x56L) != 0) {
            // Sets the connect listener and makes the button clickable only when scanFoundDevices
            // or ledClicked is true. Otherwise it stays unclickable even if a handler exists.
            android.databinding.adapters.ViewBindingAdapter.setOnClick(this.accessoryLightsConnectButton, actionHandlersConnectToVoyager, scanFoundDevicesOrLedClicked);
        }
        if ((dirtyFlags & 0x60L) != 0) {
            // Casting mBindingComponent requires the component given at inflate or bind to be a
            // SetupActivityComponent. Any other type throws ClassCastException here.
            com.telnetec.obiwan.presenters.setup.SetupLedArrayAdapter.setAnimateBleScan((com.telnetec.obiwan.interactors.setup.SetupActivityComponent) mBindingComponent, this.ledContainer, isScanningBoolean);
        }
        if ((dirtyFlags & 0x41L) != 0) {
            this.ledFive.setImageResource(ledFiveValue);
            this.ledFour.setImageResource(ledFourValue);
            this.ledOne.setImageResource(ledStateMapLedOneValue);
            this.ledThree.setImageResource(ledStateMapLedThreeValue);
            this.ledTwo.setImageResource(ledTwoValue);
        }
        // All five LEDs share one listener, so the handler tells them apart by the view passed to
        // ledClicked.
        if ((dirtyFlags & 0x44L) != 0) {
            this.ledFive.setOnClickListener(actionHandlersLedClicked);
            this.ledFour.setOnClickListener(actionHandlersLedClicked);
            this.ledOne.setOnClickListener(actionHandlersLedClicked);
            this.ledThree.setOnClickListener(actionHandlersLedClicked);
            this.ledTwo.setOnClickListener(actionHandlersLedClicked);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        /**
         * Handler whose ledClicked method receives clicks. onClick assumes it is non-null, which
         * setValue ensures by returning null when it is not set.
         */
        private SetupActivityActionHandlers value;
        public OnClickListenerImpl1 setValue(SetupActivityActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) { 
            // Passes the clicked LED view so one handler method serves all five LEDs.
            this.value.ledClicked(arg0);
        }
    }
    /**
     * Same pattern as the LED listener, but it forwards clicks to connectToVoyager on the handler.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private SetupActivityActionHandlers value;
        public OnClickListenerImpl setValue(SetupActivityActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) { 
            this.value.connectToVoyager(arg0);
        }
    }
    /**
     * Inflates the accessory_setup layout with the given component, which executeBindings later
     * casts to SetupActivityComponent.
     */
    public static AccessorySetupBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (AccessorySetupBinding) DataBindingUtil.inflate(inflater, R.layout.accessory_setup, root, attachToRoot, bindingComponent);
    }
    public static AccessorySetupBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // Binding only a root that carries the layout's own tag rejects views inflated from
        // another layout before any slot casts run.
        if (!"layout/accessory_setup_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new AccessorySetupBinding(bindingComponent, view);
    }
}
