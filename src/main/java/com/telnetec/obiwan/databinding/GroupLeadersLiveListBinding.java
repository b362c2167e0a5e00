/*
 * Maps a layout whose single bound view is its root RecyclerView and hands that view to callers,
 * who fill it themselves. With no variables, the dirty-flag cycle only records that a rebind was
 * asked for; executeBindings has nothing to apply and just clears the flag.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Binding for a layout that has no variables. It only exposes its RecyclerView.
 */
public class GroupLeadersLiveListBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    public final android.support.v7.widget.RecyclerView groupLeadersLiveList;
    /**
     * Every bit is set until the constructor's invalidateAll narrows it to 1.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public GroupLeadersLiveListBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // One slot, holding only the root.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds);
        this.groupLeadersLiveList = (android.support.v7.widget.RecyclerView) bindings[0];
        this.groupLeadersLiveList.setTag(null);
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
     * Accepts any id, stores nothing and always returns true.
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
        // Only clears the flags, which is what makes hasPendingBindings turn false after the
        // rebind pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static GroupLeadersLiveListBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Throws when the view was not inflated from this layout.
        if (!"layout/group_leaders_live_list_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new GroupLeadersLiveListBinding(bindingComponent, view);
    }
}
