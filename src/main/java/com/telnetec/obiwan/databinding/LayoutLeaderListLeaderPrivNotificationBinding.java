/*
 * Maps a layout whose only bound view is its root TextView and keeps that view private, so callers
 * reach it only through the binding's root. No variables exist: setters are absent, and the
 * dirty-flag cycle just marks and clears a pending rebind that changes nothing on screen.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Binding for a layout that has no variables and no views besides its root TextView.
 */
public class LayoutLeaderListLeaderPrivNotificationBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    private final android.widget.TextView mboundView0;
    /**
     * Every bit is set until the constructor's invalidateAll sets it to 1.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public LayoutLeaderListLeaderPrivNotificationBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        // Slot 0 is the root; its lookup tag is cleared right after the cast.
        this.mboundView0 = (android.widget.TextView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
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

    /**
     * Any id is accepted and ignored; the result is always true.
     */
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Taking and clearing the flags is the whole rebind, since no view depends on a variable.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static LayoutLeaderListLeaderPrivNotificationBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Guards against binding a view inflated from a different layout.
        if (!"layout/layout_leader_list_leader_priv_notification_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new LayoutLeaderListLeaderPrivNotificationBinding(bindingComponent, view);
    }
}
