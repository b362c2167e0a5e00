/*
 * Maps one avatar item, a LinearLayout root holding a contact image, a leader marker image and a
 * name text, all found by id and exposed to the adapter. There are no variables: setVariable
 * accepts every id and ignores it. The dirty-flag cycle only marks and clears a pending rebind, so
 * executeBindings never changes what is shown.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.telnetec.obiwan.R;

/**
 * Binding for one avatar of the active group's member strip. It has no variables; the adapter
 * fills the views found by id.
 */
public class LayoutListItemAvatarBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots follow the layout's order (image 1, marker 2, name 3), not the field order, so the
        // constructor casts by slot number.
        sViewsWithIds.put(R.id.contact_image, 1);
        sViewsWithIds.put(R.id.leader_marker, 2);
        sViewsWithIds.put(R.id.contact_name, 3);
    }
    // views
    public final android.widget.ImageView contactImage;
    public final android.widget.TextView contactName;
    public final android.widget.ImageView leaderMarker;
    private final android.widget.LinearLayout mboundView0;
    /**
     * Every bit is set until the constructor's invalidateAll sets it to 1.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public LayoutListItemAvatarBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Four slots: the root at 0 and the three id-found views at 1 to 3.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.contactImage = (android.widget.ImageView) bindings[1];
        this.contactName = (android.widget.TextView) bindings[3];
        this.leaderMarker = (android.widget.ImageView) bindings[2];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Only the root, found by tag, has its tag cleared; the views found by id keep theirs.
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
     * Returns true for any id without storing anything.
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
        // Clearing the flags is all this rebind does.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static LayoutListItemAvatarBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Throws when the view was inflated from any other layout.
        if (!"layout/layout_list_item_avatar_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new LayoutListItemAvatarBinding(bindingComponent, view);
    }
}
