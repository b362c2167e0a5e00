/*
 * Gives typed access to the single ListView of the permission alert dialog list layout. With no
 * variables and no observed fields, a bind only clears the dirty bit set by invalidateAll.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

public class PermissionAlertDialogListViewBinding extends ViewDataBinding {
    
    
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No id-only views exist, so there is no id-to-slot map.
        sViewsWithIds = null;
    }
    // views
    public final android.widget.ListView permissionAlertDialogListView;
    private long mDirtyFlags = 0xffffffffffffffffL;

    public PermissionAlertDialogListViewBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Zero observed-field slots, because nothing in this layout is observed.
        super(bindingComponent, root, 0);
        // One slot, holding the root ListView at index 0.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.permissionAlertDialogListView = (android.widget.ListView) bindings[0];
        this.permissionAlertDialogListView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only flag, the invalidate-all bit.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable) {
        // Returns true for any id without storing anything.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are registered, so every change report returns false.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only clears the flags, after which hasPendingBindings returns false.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static PermissionAlertDialogListViewBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // A view whose tag is not this layout's root tag throws instead of being bound.
        if (!"layout/permission_alert_dialog_list_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new PermissionAlertDialogListViewBinding(bindingComponent, view);
    }
}
