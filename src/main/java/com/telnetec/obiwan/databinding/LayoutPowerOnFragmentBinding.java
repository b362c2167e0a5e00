/*
 * Holds typed references to the views of the power-on setup layout and pushes a PowerOnViewModel
 * into them. setModel observes the model in slot 0 and sets dirty bit 0x1, onChangeModel sets 0x1
 * or 0x2 on model changes, and invalidateAll sets 0x4. Each of these schedules a rebind through
 * the base class. executeBindings then takes and clears the bits under the lock, rewires the click
 * listeners when 0x1 or 0x4 is set, and restarts both attention-ring animations when any bit is
 * set. The three listener classes forward clicks to the model's SetupActivityActionHandlers.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.presenters.setup.PowerOnAnimationAdapters;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;
import com.telnetec.obiwan.views.setup.PowerOnViewModel;

public class LayoutPowerOnFragmentBinding extends ViewDataBinding {
    
    
    
    /**
     * Null because the layout includes no other layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps id-only views, which have no binding expressions, to slots 7 through 22 of the bindings
     * array. Slots 0 through 6 hold the bound views, so the array needs 23 slots, the count passed
     * to mapBindings.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.layout_power_on_primary, 7);
        sViewsWithIds.put(R.id.device_image_layout, 8);
        sViewsWithIds.put(R.id.device_image, 9);
        sViewsWithIds.put(R.id.led_container, 10);
        sViewsWithIds.put(R.id.led_one, 11);
        sViewsWithIds.put(R.id.led_two, 12);
        sViewsWithIds.put(R.id.led_three, 13);
        sViewsWithIds.put(R.id.led_four, 14);
        sViewsWithIds.put(R.id.led_five, 15);
        sViewsWithIds.put(R.id.attention_circle_thin, 16);
        sViewsWithIds.put(R.id.attention_circle_thick, 17);
        sViewsWithIds.put(R.id.device_instructions_primary, 18);
        sViewsWithIds.put(R.id.layout_power_on_secondary, 19);
        sViewsWithIds.put(R.id.device_image_secondary, 20);
        sViewsWithIds.put(R.id.secondary_power_on_arrow, 21);
        sViewsWithIds.put(R.id.device_instructions_secondary, 22);
    }
    // views
    public final android.widget.Button accessoryNextButton;
    public final android.widget.Button accessoryNextButtonSecondary;
    public final android.widget.ImageView attentionCircleThick;
    public final android.widget.ImageView attentionCircleThin;
    public final android.widget.ImageView deviceImage;
    public final android.widget.RelativeLayout deviceImageLayout;
    public final android.widget.FrameLayout deviceImageLayoutSecondary;
    public final android.widget.ImageView deviceImageSecondary;
    public final android.widget.TextView deviceInstructionsPrimary;
    public final android.widget.TextView deviceInstructionsSecondary;
    public final android.widget.Button dontSeeLightsButton;
    public final android.widget.FrameLayout layoutPowerOn;
    public final android.widget.LinearLayout layoutPowerOnPrimary;
    public final android.widget.LinearLayout layoutPowerOnSecondary;
    public final android.widget.LinearLayout ledContainer;
    public final android.widget.ImageView ledFive;
    public final android.widget.ImageView ledFour;
    public final android.widget.ImageView ledOne;
    public final android.widget.ImageView ledThree;
    public final android.widget.ImageView ledTwo;
    /**
     * Has no id, so it is reached only through its bindings slot; it receives the primary
     * attention-ring animation.
     */
    private final android.widget.FrameLayout mboundView1;
    public final android.widget.Button moreHelp;
    public final android.widget.ImageView secondaryPowerOnArrow;
    // variables
    private PowerOnViewModel mModel;
    /**
     * The three listener objects are created on first use and reused on later binds, with setValue
     * pointing each one at the current handlers.
     */
    private OnClickListenerImpl mVoyagerSetupListener;
    private OnClickListenerImpl1 mGotoWebHelpListener;
    private OnClickListenerImpl2 mShowAlternateListener;
    /**
     * Starts with every bit set; the constructor's invalidateAll replaces this with the single
     * invalidate-all bit.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public LayoutPowerOnFragmentBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Reserves one observed-field slot, which setModel uses as slot 0 for the model.
        super(bindingComponent, root, 1);
        // Walks the view tree and fills 23 slots: tagged bound views by their tag index and
        // id-only views through sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds);
        this.accessoryNextButton = (android.widget.Button) bindings[3];
        // The layout tag only served to find this view in mapBindings, so it is cleared; the same
        // holds for the other bound views below.
        this.accessoryNextButton.setTag(null);
        this.accessoryNextButtonSecondary = (android.widget.Button) bindings[6];
        this.accessoryNextButtonSecondary.setTag(null);
        this.attentionCircleThick = (android.widget.ImageView) bindings[17];
        this.attentionCircleThin = (android.widget.ImageView) bindings[16];
        this.deviceImage = (android.widget.ImageView) bindings[9];
        this.deviceImageLayout = (android.widget.RelativeLayout) bindings[8];
        this.deviceImageLayoutSecondary = (android.widget.FrameLayout) bindings[4];
        this.deviceImageLayoutSecondary.setTag(null);
        this.deviceImageSecondary = (android.widget.ImageView) bindings[20];
        this.deviceInstructionsPrimary = (android.widget.TextView) bindings[18];
        this.deviceInstructionsSecondary = (android.widget.TextView) bindings[22];
        this.dontSeeLightsButton = (android.widget.Button) bindings[2];
        this.dontSeeLightsButton.setTag(null);
        this.layoutPowerOn = (android.widget.FrameLayout) bindings[0];
        this.layoutPowerOn.setTag(null);
        this.layoutPowerOnPrimary = (android.widget.LinearLayout) bindings[7];
        this.layoutPowerOnSecondary = (android.widget.LinearLayout) bindings[19];
        this.ledContainer = (android.widget.LinearLayout) bindings[10];
        this.ledFive = (android.widget.ImageView) bindings[15];
        this.ledFour = (android.widget.ImageView) bindings[14];
        this.ledOne = (android.widget.ImageView) bindings[11];
        this.ledThree = (android.widget.ImageView) bindings[13];
        this.ledTwo = (android.widget.ImageView) bindings[12];
        this.mboundView1 = (android.widget.FrameLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.moreHelp = (android.widget.Button) bindings[5];
        this.moreHelp.setTag(null);
        this.secondaryPowerOnArrow = (android.widget.ImageView) bindings[21];
        // Stores this binding on the root view so it can be found from the view later.
        setRootTag(root);
        // Schedules the first bind with every section dirty.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Both masks in executeBindings, 0x7 and 0x5, include 0x4, so this bit alone
                // recomputes listeners and animations.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            // Bits stay set until executeBindings clears them, so a scheduled bind counts as
            // pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch(variableId) {
            // 21 is the model's variable id, the same id that setModel passes to
            // notifyPropertyChanged.
            case 21 :
                setModel((PowerOnViewModel) variable);
                break;
            default:
                // An unknown id returns false, telling the caller that this layout has no such
                // variable.
                variableSet = false;
                break;
        }        return variableSet;
    }

    public void setModel(PowerOnViewModel Model) {
        // Moves observation in slot 0 to the new model, so its change callbacks reach
        // onFieldChange with localFieldId 0.
        updateRegistration(0, Model);
        this.mModel = Model;
        synchronized(this) {
            // 0x1 is in both masks, so a new model recomputes listeners and both animations.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(21);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 is registered, so any other slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeModel((PowerOnViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeModel(PowerOnViewModel Model, int fieldId) {
        // Field id 0 marks the whole model changed and is treated like replacing it.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 3) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        // Other field ids return false and set no bits, so they cause no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The bits are copied and cleared under the lock, so a change that arrives during binding
        // sets fresh bits and gets its own pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean animateRingSecondaryJavaLangBooleanFalse = false;
        android.view.View.OnClickListener modelActionHandlersVoyagerSetupBeepGatewayFragmentVoyagerSetupAndroidViewViewOnClickListener = null;
        SetupActivityActionHandlers modelActionHandlers = null;
        PowerOnViewModel model = mModel;
        android.view.View.OnClickListener modelActionHandlersGotoWebHelpBeepGatewayFragmentVoyagerSetupAndroidViewViewOnClickListener = null;
        boolean animateRing = false;
        android.view.View.OnClickListener modelActionHandlersShowAlternatePowerOnInstructionsBeepGatewayFragmentVoyagerSetupAndroidViewViewOnClickListener = null;

        // 0x7 is any bit, so ring state is recomputed on every bind.
        if ((dirtyFlags & 0x7L) != 0) {



                // With no model, animateRing stays false, which makes the secondary ring animate
                // (true) and the primary one stop.
                if (model != null) {
                    // read model.animateRing
                    animateRing = model.isAnimateRing();
                }
                if((dirtyFlags & 0x7L) != 0) {
                    // the secondary ring animates only while the primary one does not
                    if(animateRing) {
                        animateRingSecondaryJavaLangBooleanFalse = false;
                    }
                    else {
                        animateRingSecondaryJavaLangBooleanFalse = true;
                    }
                }
        }
        // 0x5 means model replaced or invalidate-all; a bind caused only by 0x2 skips the listener
        // work.
        if ((dirtyFlags & 0x5L) != 0) {



                if (model != null) {
                    // read model.actionHandlers
                    modelActionHandlers = model.getActionHandlers();
                }


                // When the handlers are null, all three listener locals stay null, and the
                // setOnClickListener calls below clear the buttons' listeners. setValue would also
                // return null for null handlers.
                if (modelActionHandlers != null) {
                    // read model.actionHandlers::voyagerSetup
                    modelActionHandlersVoyagerSetupBeepGatewayFragmentVoyagerSetupAndroidViewViewOnClickListener = (((mVoyagerSetupListener == null) ? (mVoyagerSetupListener = new OnClickListenerImpl()) : mVoyagerSetupListener).setValue(modelActionHandlers));
                }


                if (modelActionHandlers != null) {
                    // read model.actionHandlers::gotoWebHelp
                    modelActionHandlersGotoWebHelpBeepGatewayFragmentVoyagerSetupAndroidViewViewOnClickListener = (((mGotoWebHelpListener == null) ? (mGotoWebHelpListener = new OnClickListenerImpl1()) : mGotoWebHelpListener).setValue(modelActionHandlers));
                }


                if (modelActionHandlers != null) {
                    // read model.actionHandlers::showAlternatePowerOnInstructions
                    modelActionHandlersShowAlternatePowerOnInstructionsBeepGatewayFragmentVoyagerSetupAndroidViewViewOnClickListener = (((mShowAlternateListener == null) ? (mShowAlternateListener = new OnClickListenerImpl2()) : mShowAlternateListener).setValue(modelActionHandlers));
                }
        }
        if ((dirtyFlags & 0x5L) != 0) {

            // Both next buttons share one listener instance, so they run the same voyagerSetup
            // handler.
            this.accessoryNextButton.setOnClickListener(modelActionHandlersVoyagerSetupBeepGatewayFragmentVoyagerSetupAndroidViewViewOnClickListener);
            this.accessoryNextButtonSecondary.setOnClickListener(modelActionHandlersVoyagerSetupBeepGatewayFragmentVoyagerSetupAndroidViewViewOnClickListener);
            this.dontSeeLightsButton.setOnClickListener(modelActionHandlersShowAlternatePowerOnInstructionsBeepGatewayFragmentVoyagerSetupAndroidViewViewOnClickListener);
            this.moreHelp.setOnClickListener(modelActionHandlersGotoWebHelpBeepGatewayFragmentVoyagerSetupAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // The two flags are always opposites, so exactly one ring animates: animateRing true
            // gives the primary (mboundView1) true and the secondary false.
            PowerOnAnimationAdapters.animateAttentionRing(this.deviceImageLayoutSecondary, animateRingSecondaryJavaLangBooleanFalse);
            PowerOnAnimationAdapters.animateAttentionRing(this.mboundView1, animateRing);
        }
    }

    /**
     * Uses the default DataBindingComponent set on DataBindingUtil.
     */
    public static LayoutPowerOnFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static LayoutPowerOnFragmentBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return DataBindingUtil.<LayoutPowerOnFragmentBinding>inflate(inflater, R.layout.layout_power_on_fragment, root, attachToRoot, bindingComponent);
    }
    public static LayoutPowerOnFragmentBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Only a root tagged by this layout is accepted; a view from any other layout throws
        // before the constructor maps it.
        if (!"layout/layout_power_on_fragment_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new LayoutPowerOnFragmentBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): model
        flag 1 (0x2L): model.animateRing
        flag 2 (0x4L): invalidate all
    flag mapping end*/
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private SetupActivityActionHandlers value;
        /**
         * Returning null for null handlers means the button gets no listener at all, rather than
         * one whose onClick would dereference null.
         */
        public OnClickListenerImpl setValue(SetupActivityActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Passes the clicked view through to the handler; the other two listener classes
            // differ only in the handler method they call.
            this.value.voyagerSetup(arg0);
        }
    }
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private SetupActivityActionHandlers value;
        public OnClickListenerImpl1 setValue(SetupActivityActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.gotoWebHelp(arg0);
        }
    }
    public static class OnClickListenerImpl2 implements android.view.View.OnClickListener{
        private SetupActivityActionHandlers value;
        public OnClickListenerImpl2 setValue(SetupActivityActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.showAlternatePowerOnInstructions(arg0);
        }
    }
}
