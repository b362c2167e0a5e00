/*
 * Binds the import-contacts layout to two variables, a handler object and an image URL, and
 * applies them to the views when the framework runs executeBindings. Each setter stores its value,
 * sets its dirty bit under the lock and requests a rebind. executeBindings then takes and clears
 * the bits together and, depending on which bits were set, reattaches the search button's click
 * listener, reloads the image, or both. The constructor maps the views from the inflated root and
 * ends with invalidateAll, so the first rebind applies both variables whatever has been set by
 * then.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;
import com.telnetec.obiwan.presenters.setup.SetupPicassoAdapter;

/**
 * Binds the contact-import page to SetupActivityActionHandlers and loads the user's avatar from
 * contactsImageUrl. Dirty bits: 0x1 handlers, 0x2 contactsImageUrl, 0x4 full invalidation.
 */
public class FragmentSetupImportContactsPageBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    public final ImageView contactsImage;
    public final RelativeLayout content;
    public final TextView hiUser;
    /**
     * Cached listener that is reused across rebinds, so changing the handlers only changes its
     * target and no new listener is built.
     */
    private OnClickListenerImpl mActionHandlersSearchForContactsAndroidViewViewOnClickListener;
    /**
     * Starts with every bit set; the constructor's invalidateAll replaces it with 4 before any
     * rebind reads it.
     */
    private long mDirtyFlags = -1L;
    public final Button searchContactsButton;

    private SetupActivityActionHandlers mActionHandlers;
    private String mContactsImageUrl;

    static {
        // Slot 3 is found by id. Slots 0 to 2 are found by tag.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.hi_user, 3);
    }

    public FragmentSetupImportContactsPageBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Four slots, 0 to 3. The returned array is indexed by the slot numbers given in the
        // layout and in sViewsWithIds.
        Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.contactsImage = ((ImageView) bindings[1]);
        // Clears the tag that mapBindings used to locate this view. hiUser, found by id, keeps its
        // tag.
        this.contactsImage.setTag(null);
        this.content = ((RelativeLayout) bindings[0]);
        this.content.setTag(null);
        this.hiUser = ((TextView) bindings[3]);
        this.searchContactsButton = ((Button) bindings[2]);
        this.searchContactsButton.setTag(null);
        // Stores this binding on the root, so DataBindingUtil can later find the binding from the
        // view.
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // 0x4 lies in both masks of executeBindings, so the listener and the image are both
            // rebound.
            this.mDirtyFlags = 4L;
        }
        requestRebind();
    }

    /**
     * True from any setter or invalidateAll until the next executeBindings clears the flags.
     */
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any other id returns false and leaves all state untouched.
     */
    public boolean setVariable(int variableId, Object variable) {
        boolean bool = true;
        switch (variableId) {
            default:
                bool = false;
                break;
            case 1:
                // 1 is the binding id of actionHandlers, 4 that of contactsImageUrl
                setActionHandlers((SetupActivityActionHandlers) variable);
                break;
            case 4:
                setContactsImageUrl((String) variable);
        }
        return bool;
    }

    public void setActionHandlers(SetupActivityActionHandlers actionHandlers) {
        this.mActionHandlers = actionHandlers;
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }
        // Order is value stored, then bit set, then observers told, then rebind requested; the
        // rebind reads the field, so the value must be stored first.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void setContactsImageUrl(String contactsImageUrl) {
        this.mContactsImageUrl = contactsImageUrl;
        synchronized (this) {
            this.mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    protected void executeBindings() {
        long dirtyFlags = 0L;
        // Copying and zeroing the flags in one locked step means a setter that runs during this
        // pass sets a fresh bit and gets its own rebind instead of being lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        SetupActivityActionHandlers actionHandlers = this.mActionHandlers;
        OnClickListenerImpl searchForContactsAndroidViewViewOnClickListener = null;
        String contactsImageUrl = this.mContactsImageUrl;
        if (((dirtyFlags & 0x5) != 0L) && (actionHandlers != null)) {
            OnClickListenerImpl impl = mActionHandlersSearchForContactsAndroidViewViewOnClickListener;
            if (mActionHandlersSearchForContactsAndroidViewViewOnClickListener == null) {
                impl = new OnClickListenerImpl();
                mActionHandlersSearchForContactsAndroidViewViewOnClickListener = impl;
            }
            searchForContactsAndroidViewViewOnClickListener = impl.setValue(actionHandlers);
        }
        // 0x6 matches the url bit or the full bit. Flags of 1 (handlers only) therefore skip
        // reloading the image.
        if ((dirtyFlags & 0x6) != 0L) {
            // A null url shows the placeholder avatar.
            SetupPicassoAdapter.setImageForPicasso(contactsImage, contactsImageUrl);
        }
        if ((dirtyFlags & 0x5) != 0L) {
            searchContactsButton.setOnClickListener(searchForContactsAndroidViewViewOnClickListener);
        }
    }

    public static FragmentSetupImportContactsPageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentSetupImportContactsPageBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (FragmentSetupImportContactsPageBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_setup_import_contacts_page, root, attachToRoot, bindingComponent);
    }

    public static FragmentSetupImportContactsPageBinding bind(View view, DataBindingComponent bindingComponent) {
        // The tag is the one left on the root at inflation; a view from any other layout throws.
        if (!"layout/fragment_setup_import_contacts_page_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentSetupImportContactsPageBinding(bindingComponent, view);
    }

    /**
     * Forwards clicks to searchForContacts on the stored handlers. setValue returns null for null
     * handlers, so no listener is attached then.
     */
    public static class OnClickListenerImpl
            implements View.OnClickListener {
        private SetupActivityActionHandlers value;

        public OnClickListenerImpl setValue(SetupActivityActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }

        public void onClick(View view) {
            // value is non-null here, because executeBindings attaches this listener only after
            // setValue has returned it.
            this.value.searchForContacts(view);
        }
    }

}
