/*
 * Connects the views of the second account-creation page to the handlers. The constructor maps
 * four views from the inflated layout and marks everything dirty. A later setActionHandlers sets a
 * dirty bit and schedules a rebind. executeBindings then takes and clears the dirty bits, and
 * (re)points the button's click listener and the confirmation field's editor-action listener at
 * the current handlers. Both listener objects are created once and only retargeted afterwards.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;

/**
 * Binds the second account-creation page (password twice) to SetupActivityActionHandlers. Dirty
 * bit 0x1 means the handlers were replaced and 0x2 means full invalidation.
 */
public class FragmentSetupCreateAccountPartTwoPageBinding extends ViewDataBinding {
    /**
     * This layout includes no other layouts, so there is nothing to bind for includes.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    public final RelativeLayout content;
    public final Button createAccountButton;
    /**
     * This listener and the one below are cached, so later rebinds reuse them instead of
     * allocating new ones.
     */
    private OnClickListenerImpl mActionHandlersCreateAccountWithPasswordAndroidViewViewOnClickListener;
    private OnEditorActionListenerImpl mActionHandlersConfirmPasswordEditAndroidWidgetTextViewOnEditorActionListener;
    /**
     * All bits start set, but the constructor's invalidateAll replaces them with 2 before any
     * binding runs.
     */
    private long mDirtyFlags = -1L;
    public final EditText textConfirmPassword;
    public final EditText textPassword;

    private SetupActivityActionHandlers mActionHandlers;

    static {
        // Slot 3 is found by id. Slots 0 to 2 are found by tag.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.text_password, 3);
    }

    public FragmentSetupCreateAccountPartTwoPageBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Four slots are filled. The root, the confirmation field and the button are found by
        // their binding tags, and the password field by its id, in slot 3.
        Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.content = ((RelativeLayout) bindings[0]);
        // The binding tags are cleared once read. textPassword is found by id and carries no such
        // tag, so it is left alone.
        this.content.setTag(null);
        this.createAccountButton = ((Button) bindings[2]);
        this.createAccountButton.setTag(null);
        this.textConfirmPassword = ((EditText) bindings[1]);
        this.textConfirmPassword.setTag(null);
        this.textPassword = ((EditText) bindings[3]);
        setRootTag(root);
        // Schedules the first executeBindings, which installs listeners (or nulls) even before any
        // handlers are set.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, dropping any pending bits. That is harmless because
            // executeBindings treats bits 0x1 and 0x2 alike.
            this.mDirtyFlags = 2L;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable) {
        boolean bool = true;
        switch (variableId) {
            default:
                // Unknown variable ids return false, so the caller knows this layout does not use
                // them.
                bool = false;
                break;
            case 1:
                // 1 is the binding id of actionHandlers
                setActionHandlers((SetupActivityActionHandlers) variable);
        }
        return bool;
    }

    public void setActionHandlers(SetupActivityActionHandlers actionHandlers) {
        this.mActionHandlers = actionHandlers;
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }
        // 1 is the binding id of actionHandlers, so observers of this binding hear about the
        // change.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The layout observes no fields, so no field change ever triggers a rebind.
        return false;
    }

    protected void executeBindings() {
        long dirtyFlags = 0L;
        synchronized (this) {
            // The flags are read and cleared under the lock, so a handler change arriving during
            // this pass sets fresh bits and schedules another pass.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        TextView.OnEditorActionListener confirmPasswordEditAndroidWidgetTextViewOnEditorActionListener = null;
        SetupActivityActionHandlers actionHandlers = this.mActionHandlers;
        OnClickListenerImpl createAccountWithPasswordAndroidViewViewOnClickListener = null;
        // Null handlers leave both listeners null, which clears them from the views.
        if (((dirtyFlags & 0x3) != 0L) && (actionHandlers != null)) {
            OnClickListenerImpl impl = mActionHandlersCreateAccountWithPasswordAndroidViewViewOnClickListener;
            // The listener is created lazily on the first non-null handlers and kept for every
            // later rebind.
            if (mActionHandlersCreateAccountWithPasswordAndroidViewViewOnClickListener == null) {
                impl = new OnClickListenerImpl();
                mActionHandlersCreateAccountWithPasswordAndroidViewViewOnClickListener = impl;
            }
            createAccountWithPasswordAndroidViewViewOnClickListener = impl.setValue(actionHandlers);
            OnEditorActionListenerImpl impl1 = mActionHandlersConfirmPasswordEditAndroidWidgetTextViewOnEditorActionListener;
            if (mActionHandlersConfirmPasswordEditAndroidWidgetTextViewOnEditorActionListener == null) {
                impl1 = new OnEditorActionListenerImpl();
                mActionHandlersConfirmPasswordEditAndroidWidgetTextViewOnEditorActionListener = impl1;
            }
            confirmPasswordEditAndroidWidgetTextViewOnEditorActionListener = impl1.setValue(actionHandlers);
        }
        // When bits 0x1 or 0x2 are set, the views are updated even with null handlers, which
        // removes the previous listeners.
        if ((dirtyFlags & 0x3) != 0L) {
            createAccountButton.setOnClickListener(createAccountWithPasswordAndroidViewViewOnClickListener);
            // Only the confirmation field gets the editor-action listener.
            textConfirmPassword.setOnEditorActionListener(confirmPasswordEditAndroidWidgetTextViewOnEditorActionListener);
        }
    }

    public static FragmentSetupCreateAccountPartTwoPageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default DataBindingComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentSetupCreateAccountPartTwoPageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (FragmentSetupCreateAccountPartTwoPageBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_setup_create_account_part_two_page, root, attachToRoot, bindingComponent);
    }

    public static FragmentSetupCreateAccountPartTwoPageBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only a view inflated from this layout's root carries this tag. Any other view, including
        // one with a null tag, throws.
        if (!"layout/fragment_setup_create_account_part_two_page_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentSetupCreateAccountPartTwoPageBinding(bindingComponent, view);
    }

    public static class OnEditorActionListenerImpl implements TextView.OnEditorActionListener {
        private SetupActivityActionHandlers value;

        public OnEditorActionListenerImpl setValue(SetupActivityActionHandlers value) {
            this.value = value;
            // Null handlers make setValue return null, so the view gets no listener instead of one
            // that would call a null handler.
            return value == null ? null : this;
        }

        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // The handler's boolean result is what the editor-action listener returns, i.e.
            // whether the action was consumed.
            return this.value.confirmPasswordEdit(textView, actionId, keyEvent);
        }
    }

    public static class OnClickListenerImpl
            implements View.OnClickListener {
        private SetupActivityActionHandlers value;

        public OnClickListenerImpl setValue(SetupActivityActionHandlers value) {
            this.value = value;
            // Same null rule as the editor-action listener: with no handlers the button gets no
            // click listener.
            return value == null ? null : this;
        }

        public void onClick(View view) {
            this.value.createAccountWithPassword(view);
        }
    }

}
