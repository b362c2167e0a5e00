/*
 * Maps one list row, a LinearLayout root with an avatar image and two text views, each found by
 * id, and exposes those three views. The single variable, firstOfGroup, is stored and read back
 * through its getter but never reaches a view. For that reason setting it raises no dirty bit and
 * requests no rebind, and executeBindings only clears the flags that the constructor's
 * invalidateAll set.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.telnetec.obiwan.R;

/**
 * Binding for one row of the right-drawer member list. Its views are found by id and filled by
 * the adapter; firstOfGroup is only stored, for the item decorations to read.
 */
public class LayoutLeaderListUserItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 1 to 3 are found by id, so these views keep their tags; slot 0, the root, is found
        // by tag.
        sViewsWithIds.put(R.id.user_avatar, 1);
        sViewsWithIds.put(R.id.user_name, 2);
        sViewsWithIds.put(R.id.user_org_name, 3);
    }
    // views
    private final android.widget.LinearLayout mboundView0;
    public final android.widget.ImageView userAvatar;
    public final android.widget.TextView userName;
    public final android.widget.TextView userOrgName;
    // variables
    private boolean mFirstOfGroup;
    /**
     * Every bit is set until the constructor's invalidateAll sets it to 2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public LayoutLeaderListUserItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Four slots: 0 for the root and 1 to 3 for the views listed above.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.userAvatar = (android.widget.ImageView) bindings[1];
        this.userName = (android.widget.TextView) bindings[2];
        this.userOrgName = (android.widget.TextView) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Sets 2 rather than 1. executeBindings tests no bit, so the value only matters to
                // hasPendingBindings.
                mDirtyFlags = 0x2L;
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
        boolean variableSet = true;
            // 9 is the binding id of firstOfGroup
            if (9 == variableId) {
                // The cast unboxes a Boolean, so a null or non-Boolean value for this id throws.
                setFirstOfGroup((boolean) variable);
            }
            else {
                variableSet = false;
            }
            // Any id other than 9 returns false and changes nothing.
            return variableSet;
    }

    public void setFirstOfGroup(boolean FirstOfGroup) {
        // No view reads it, so it is only stored, with no dirty flag or rebind.
        this.mFirstOfGroup = FirstOfGroup;
    }
    /**
     * Returns the last value given to setFirstOfGroup, false by default.
     */
    public boolean getFirstOfGroup() {
        return mFirstOfGroup;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only clears the flags; the adapter fills these views itself.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static LayoutLeaderListUserItemBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // A view from another layout throws.
        if (!"layout/layout_leader_list_user_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new LayoutLeaderListUserItemBinding(bindingComponent, view);
    }
}
