/*
 * Binds the first create-account setup page to a SetupActivityActionHandlers object, wiring its
 * two buttons, the Facebook image and the email field to handler methods. Setting the handlers
 * sets dirty bit 0x1 and requests a rebind; executeBindings then points four cached listener
 * wrappers at the handlers and attaches them to the views. The handlers object is not observed, so
 * nothing is rebound until setActionHandlers or invalidateAll is called again. Null handlers clear
 * all four listeners.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;

import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;

public class FragmentSetupCreateAccountPartOnePageBinding extends ViewDataBinding {
    /**
     * This layout includes no other layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Id-only views go in slots 5 to 9; slots 0 to 4 are found by binding tag.
     */
    private static final SparseIntArray sViewsWithIds;
    public final RelativeLayout content;
    public final Button createAcccountButton;
    public final RelativeLayout createAccntRelContainer;
    public final ImageView facebookLogin;
    public final TextView loginOrTextView;
    private OnClickListenerImpl1 mActionHandlersCreateAccountWithInfoAndroidViewViewOnClickListener;
    private OnEditorActionListenerImpl mActionHandlersCheckForAcceptedEventAndroidWidgetTextViewOnEditorActionListener;
    private OnClickListenerImpl mActionHandlersSkipUserCreationAndroidViewViewOnClickListener;
    private OnClickListenerImpl2 mActionHandlersSignUpWithFaceBookAndroidViewViewOnClickListener;
    /**
     * Bit 0x1 means handlers were set and 0x2 a full invalidation; executeBindings acts on either.
     */
    private long mDirtyFlags = -1L;
    public final TextView pageTitle;
    public final Button skipButton;
    public final EditText textEmail;
    public final EditText textName;
    public final EditText textPhone;

    private SetupActivityActionHandlers mActionHandlers;

    static {
        SparseIntArray viewsWithIds = new SparseIntArray();
        sViewsWithIds = viewsWithIds;
        viewsWithIds.put(R.id.page_title, 5);
        sViewsWithIds.put(R.id.login_or_text_view, 6);
        sViewsWithIds.put(R.id.create_accnt_rel_container, 7);
        sViewsWithIds.put(R.id.text_name, 8);
        sViewsWithIds.put(R.id.text_phone, 9);
    }

    public FragmentSetupCreateAccountPartOnePageBinding(DataBindingComponent bindingComponent, View root) {
        // Zero observable fields are tracked, which is why onFieldChange below just returns false.
        super(bindingComponent, root, 0);
        // Ten slots: tagged views 0 to 4 plus the five id-only views; the casts below rely on this
        // numbering.
        Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.content = ((RelativeLayout) bindings[0]);
        this.content.setTag(null);
        this.createAcccountButton = ((Button) bindings[3]);
        this.createAcccountButton.setTag(null);
        this.createAccntRelContainer = ((RelativeLayout) bindings[7]);
        this.facebookLogin = ((ImageView) bindings[1]);
        this.facebookLogin.setTag(null);
        this.loginOrTextView = ((TextView) bindings[6]);
        this.pageTitle = ((TextView) bindings[5]);
        this.skipButton = ((Button) bindings[4]);
        this.skipButton.setTag(null);
        this.textEmail = ((EditText) bindings[2]);
        this.textEmail.setTag(null);
        this.textName = ((EditText) bindings[8]);
        // textName and textPhone are looked up by id and get no listener from this binding.
        this.textPhone = ((EditText) bindings[9]);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // 0x2 lies inside the 0x3 mask, so the next pass reattaches every listener even if no
            // handlers were ever set.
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

    /**
     * Variable id 1 is the action handlers; any other id is rejected with false.
     */
    public boolean setVariable(int variableId, Object variable) {
        boolean bool = true;
        switch (variableId) {
            default:
                bool = false;
                break;
            case 1:
                setActionHandlers((SetupActivityActionHandlers) variable);
        }
        return bool;
    }

    /**
     * No change registration is made, so later changes inside the handlers object do not trigger
     * rebinds.
     */
    public void setActionHandlers(SetupActivityActionHandlers actionHandlers) {
        this.mActionHandlers = actionHandlers;
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        long dirtyFlags = 0L;
        // Snapshot and reset under the lock, so a set arriving mid-pass is kept for the next pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        TextView.OnEditorActionListener checkForAcceptedEventAndroidWidgetTextViewOnEditorActionListener = null;
        OnClickListenerImpl skipUserCreationAndroidViewViewOnClickListener = null;
        SetupActivityActionHandlers actionHandlers = this.mActionHandlers;
        OnClickListenerImpl1 createAccountWithInfoAndroidViewViewOnClickListener = null;
        OnClickListenerImpl2 signUpWithFaceBookAndroidViewViewOnClickListener = null;
        // With null handlers this block is skipped and all four listener variables stay null.
        if (((dirtyFlags & 0x3) != 0L) && (actionHandlers != null)) {
            // Each wrapper is created once and kept in its field; later passes only swap the
            // handlers it points to. Example: two calls to setActionHandlers with different
            // objects allocate four wrappers on the first pass and none on the second.
            OnClickListenerImpl impl = mActionHandlersSkipUserCreationAndroidViewViewOnClickListener;
            if (mActionHandlersSkipUserCreationAndroidViewViewOnClickListener == null) {
                impl = new OnClickListenerImpl();
                mActionHandlersSkipUserCreationAndroidViewViewOnClickListener = impl;
            }
            skipUserCreationAndroidViewViewOnClickListener = impl.setValue(actionHandlers);
            OnClickListenerImpl1 impl1 = mActionHandlersCreateAccountWithInfoAndroidViewViewOnClickListener;
            if (mActionHandlersCreateAccountWithInfoAndroidViewViewOnClickListener == null) {
                impl1 = new OnClickListenerImpl1();
                mActionHandlersCreateAccountWithInfoAndroidViewViewOnClickListener = impl1;
            }
            createAccountWithInfoAndroidViewViewOnClickListener = impl1.setValue(actionHandlers);
            OnEditorActionListenerImpl impl2 = mActionHandlersCheckForAcceptedEventAndroidWidgetTextViewOnEditorActionListener;
            if (mActionHandlersCheckForAcceptedEventAndroidWidgetTextViewOnEditorActionListener == null) {
                impl2 = new OnEditorActionListenerImpl();
                mActionHandlersCheckForAcceptedEventAndroidWidgetTextViewOnEditorActionListener = impl2;
            }
            checkForAcceptedEventAndroidWidgetTextViewOnEditorActionListener = impl2.setValue(actionHandlers);
            OnClickListenerImpl2 impl3 = mActionHandlersSignUpWithFaceBookAndroidViewViewOnClickListener;
            if (mActionHandlersSignUpWithFaceBookAndroidViewViewOnClickListener == null) {
                impl3 = new OnClickListenerImpl2();
                mActionHandlersSignUpWithFaceBookAndroidViewViewOnClickListener = impl3;
            }
            signUpWithFaceBookAndroidViewViewOnClickListener = impl3.setValue(actionHandlers);
        }
        // Runs even when the handlers are null, so listeners attached by an earlier pass are then
        // removed.
        if ((dirtyFlags & 0x3) != 0L) {
            createAcccountButton.setOnClickListener(createAccountWithInfoAndroidViewViewOnClickListener);
            facebookLogin.setOnClickListener(signUpWithFaceBookAndroidViewViewOnClickListener);
            skipButton.setOnClickListener(skipUserCreationAndroidViewViewOnClickListener);
            // Only the email field gets an editor-action listener.
            textEmail.setOnEditorActionListener(checkForAcceptedEventAndroidWidgetTextViewOnEditorActionListener);
        }
    }

    public static FragmentSetupCreateAccountPartOnePageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentSetupCreateAccountPartOnePageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (FragmentSetupCreateAccountPartOnePageBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_setup_create_account_part_one_page, root, attachToRoot, bindingComponent);
    }

    public static FragmentSetupCreateAccountPartOnePageBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry this page's binding tag; any other view, including one with no tag,
        // fails with a RuntimeException.
        if (!"layout/fragment_setup_create_account_part_one_page_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentSetupCreateAccountPartOnePageBinding(bindingComponent, view);
    }

    /**
     * Routes a click on the Facebook image to signUpWithFaceBook.
     */
    public static class OnClickListenerImpl2
            implements View.OnClickListener {
        private SetupActivityActionHandlers value;

        public OnClickListenerImpl2 setValue(SetupActivityActionHandlers value) {
            this.value = value;
            // Null handlers yield null, so the view's listener is cleared instead of set.
            return value == null ? null : this;
        }

        public void onClick(View view) {
            this.value.signUpWithFaceBook(view);
        }
    }

    public static class OnEditorActionListenerImpl implements TextView.OnEditorActionListener {
        private SetupActivityActionHandlers value;

        public OnEditorActionListenerImpl setValue(SetupActivityActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }

        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // The handler's result is returned unchanged; under TextView.OnEditorActionListener,
            // true means the action was consumed.
            return this.value.checkForAcceptedEvent(textView, actionId, keyEvent);
        }
    }

    /**
     * Routes a click on the create-account button to createAccountWithInfo.
     */
    public static class OnClickListenerImpl1
            implements View.OnClickListener {
        private SetupActivityActionHandlers value;

        public OnClickListenerImpl1 setValue(SetupActivityActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }

        public void onClick(View view) {
            this.value.createAccountWithInfo(view);
        }
    }

    /**
     * Routes a click on the skip button to skipUserCreation.
     */
    public static class OnClickListenerImpl
            implements View.OnClickListener {
        private SetupActivityActionHandlers value;

        public OnClickListenerImpl setValue(SetupActivityActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }

        public void onClick(View view) {
            this.value.skipUserCreation(view);
        }
    }

}
