/*
 * Binds the help bottom sheet's three actions, call, email and online help, to a
 * HelpDialogActionHandlers object. Each action is reachable from two views, an icon and a
 * TextView, and both share one listener instance. setActionHandlers stores the handlers and marks
 * bit 0x1 dirty. executeBindings then points each listener at the current handlers and installs
 * it, or clears all six click listeners when the handlers are null. The handlers are not observed,
 * so only setActionHandlers or invalidateAll trigger a rebind. inflate creates the views from the
 * bottom_sheet_help layout, and bind checks the root tag before wrapping it.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;

public class BottomSheetHelpBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * No unbound views with ids: every slot in the bindings array is a tagged, bound view.
     */
    private static final SparseIntArray sViewsWithIds = null;
    public final RelativeLayout bottomSheetHelp;
    public final ImageView callButton;
    public final ImageView emailButton;
    public final ImageView viewGuideButton;
    // views
    private final TextView mboundView2;
    private final TextView mboundView4;
    private final TextView mboundView6;
    // variables
    private com.telnetec.obiwan.presenters.HelpDialogActionHandlers mActionHandlers;
    /**
     * One cached listener per action, reused across rebinds: Impl calls callUs, Impl1 onlineHelp,
     * Impl2 emailUs.
     */
    private OnClickListenerImpl mActionHandlersCallUsAndroidViewViewOnClickListener;
    private OnClickListenerImpl2 mActionHandlersEmailUsAndroidViewViewOnClickListener;
    private OnClickListenerImpl1 mActionHandlersOnlineHelpAndroidViewViewOnClickListener;

    public BottomSheetHelpBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observed local fields, since the handlers are a plain variable.
        super(bindingComponent, root, 0);
        // Seven slots, indices 0 to 6, all filled from tagged views.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.bottomSheetHelp = (RelativeLayout) bindings[0];
        this.bottomSheetHelp.setTag(null);
        this.callButton = (ImageView) bindings[5];
        this.callButton.setTag(null);
        this.emailButton = (ImageView) bindings[3];
        this.emailButton.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView6 = (TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.viewGuideButton = (ImageView) bindings[1];
        this.viewGuideButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the full-invalidate bit and lies within mask 0x3, so every listener is
                // reapplied.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
            // 1 is the binding id of actionHandlers
            if (1 == variableId) {
                setActionHandlers((com.telnetec.obiwan.presenters.HelpDialogActionHandlers) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    public void setActionHandlers(com.telnetec.obiwan.presenters.HelpDialogActionHandlers ActionHandlers) {
        this.mActionHandlers = ActionHandlers;
        synchronized(this) {
            // Marks the handlers dirty; without this flag executeBindings would skip the listener
            // update.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is registered for observation, so no field change can require a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Snapshot and clear under the lock so a concurrent setActionHandlers schedules
            // another pass.
            mDirtyFlags = 0;
        }
        com.telnetec.obiwan.presenters.HelpDialogActionHandlers actionHandlers = mActionHandlers;
        android.view.View.OnClickListener actionHandlersEmailUsAndroidViewViewOnClickListener = null;
        android.view.View.OnClickListener actionHandlersOnlineHelpAndroidViewViewOnClickListener = null;
        android.view.View.OnClickListener actionHandlersCallUsAndroidViewViewOnClickListener = null;

        if ((dirtyFlags & 0x3L) != 0) {
                // With null handlers this block is skipped and the three listener locals stay
                // null.
                if ((dirtyFlags & 0x3L) != 0 && actionHandlers != null) {


                    OnClickListenerImpl tmpActionHandlersCallUsAndroidViewViewOnClickListener = null;
                    OnClickListenerImpl1 tmpActionHandlersOnlineHelpAndroidViewViewOnClickListener = null;
                    OnClickListenerImpl2 tmpActionHandlersEmailUsAndroidViewViewOnClickListener = null;
                    // Each listener is created once and then only retargeted to the current
                    // handlers.
                    tmpActionHandlersCallUsAndroidViewViewOnClickListener = (mActionHandlersCallUsAndroidViewViewOnClickListener == null) ? (mActionHandlersCallUsAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mActionHandlersCallUsAndroidViewViewOnClickListener;
                    tmpActionHandlersCallUsAndroidViewViewOnClickListener.setValue(actionHandlers);
                    tmpActionHandlersOnlineHelpAndroidViewViewOnClickListener = (mActionHandlersOnlineHelpAndroidViewViewOnClickListener == null) ? (mActionHandlersOnlineHelpAndroidViewViewOnClickListener = new OnClickListenerImpl1()) : mActionHandlersOnlineHelpAndroidViewViewOnClickListener;
                    tmpActionHandlersOnlineHelpAndroidViewViewOnClickListener.setValue(actionHandlers);
                    tmpActionHandlersEmailUsAndroidViewViewOnClickListener = (mActionHandlersEmailUsAndroidViewViewOnClickListener == null) ? (mActionHandlersEmailUsAndroidViewViewOnClickListener = new OnClickListenerImpl2()) : mActionHandlersEmailUsAndroidViewViewOnClickListener;
                    tmpActionHandlersEmailUsAndroidViewViewOnClickListener.setValue(actionHandlers);

                        // read actionHandlers != null ? listener calling actionHandlers.callUs(View) : null
                    actionHandlersCallUsAndroidViewViewOnClickListener = (((actionHandlers) != (null)) ? (tmpActionHandlersCallUsAndroidViewViewOnClickListener) : null);
                        // read actionHandlers != null ? listener calling actionHandlers.onlineHelp(View) : null
                    actionHandlersOnlineHelpAndroidViewViewOnClickListener = (((actionHandlers) != (null)) ? (tmpActionHandlersOnlineHelpAndroidViewViewOnClickListener) : null);
                        // read actionHandlers != null ? listener calling actionHandlers.emailUs(View) : null
                    actionHandlersEmailUsAndroidViewViewOnClickListener = (((actionHandlers) != (null)) ? (tmpActionHandlersEmailUsAndroidViewViewOnClickListener) : null);
                }
        }
        // Runs even when the handlers are null, so a null setting clears every click listener.
        if ((dirtyFlags & 0x3L) != 0) {

                // Icon and TextView of each action share a listener: call on callButton and
                // mboundView6, email on emailButton and mboundView4, online help on mboundView2
                // and viewGuideButton.
                this.callButton.setOnClickListener(actionHandlersCallUsAndroidViewViewOnClickListener);
                this.emailButton.setOnClickListener(actionHandlersEmailUsAndroidViewViewOnClickListener);
                this.mboundView2.setOnClickListener(actionHandlersOnlineHelpAndroidViewViewOnClickListener);
                this.mboundView4.setOnClickListener(actionHandlersEmailUsAndroidViewViewOnClickListener);
                this.mboundView6.setOnClickListener(actionHandlersCallUsAndroidViewViewOnClickListener);
                this.viewGuideButton.setOnClickListener(actionHandlersOnlineHelpAndroidViewViewOnClickListener);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.telnetec.obiwan.presenters.HelpDialogActionHandlers value;
        public OnClickListenerImpl setValue(com.telnetec.obiwan.presenters.HelpDialogActionHandlers value) {
            this.value = value;
            // Returning null for null handlers lets callers skip installing a listener that has
            // nothing to call.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // value is set to non-null handlers before this listener is installed.
            this.value.callUs(arg0);
        }
    }
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private com.telnetec.obiwan.presenters.HelpDialogActionHandlers value;
        public OnClickListenerImpl1 setValue(com.telnetec.obiwan.presenters.HelpDialogActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onlineHelp(arg0);
        }
    }
    public static class OnClickListenerImpl2 implements android.view.View.OnClickListener{
        private com.telnetec.obiwan.presenters.HelpDialogActionHandlers value;
        public OnClickListenerImpl2 setValue(com.telnetec.obiwan.presenters.HelpDialogActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.emailUs(arg0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): actionHandlers
        flag 1 (0x2L): null
    flag mapping end*/
    public static BottomSheetHelpBinding inflate(android.view.LayoutInflater inflater) {
        // Uses the default binding component registered with DataBindingUtil.
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static BottomSheetHelpBinding inflate(android.view.LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflated with no parent, so the root's layout parameters are not applied until a
        // container attaches it.
        return bind(inflater.inflate(R.layout.bottom_sheet_help, null, false), bindingComponent);
    }
    public static BottomSheetHelpBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // runtime flag check
        final Object tag = view.getTag();
        // Rejects any view not tagged as this layout's root, throwing with the tag found.
        if(!"layout/bottom_sheet_help_0".equals(tag)) {
            throw new RuntimeException("view tag isn't correct on view:" + tag);
        }
        return new BottomSheetHelpBinding(bindingComponent, view);
    }
}
