/*
 * Maps a layout with a RelativeLayout root and one text view, exposing only the text view to
 * callers. There are no variables, so the dirty-flag cycle only marks and clears a pending rebind.
 * Callers obtain an instance through inflate, which goes through DataBindingUtil with either the
 * default or a given component, or through bind on an existing view carrying this layout's tag.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnetec.obiwan.R;

/**
 * Binding for the leaders title drawn above the right-drawer member list. It has no variables and
 * only exposes the edit action text.
 */
public class LayoutLeaderListLeadersTitleBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot 1 is found by id, so editActionText keeps its tag; only the root, found by tag, has
        // its tag cleared.
        sViewsWithIds.put(R.id.edit_action_text, 1);
    }
    // views
    public final android.widget.TextView editActionText;
    /**
     * Kept private: callers reach the root through the binding's root, not a field.
     */
    private final android.widget.RelativeLayout mboundView0;
    /**
     * Every bit is set until invalidateAll in the constructor sets it to 1.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public LayoutLeaderListLeadersTitleBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Two slots: 0 for the root, 1 for editActionText.
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.editActionText = (android.widget.TextView) bindings[1];
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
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

    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Every id is accepted and ignored, returning true.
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
        // Only clears the flags; there is nothing to push to the views.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    public static LayoutLeaderListLeadersTitleBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the process-wide default component; the four-argument form takes a specific one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static LayoutLeaderListLeadersTitleBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout and builds this binding through the layout's
        // registered mapping.
        return DataBindingUtil.<LayoutLeaderListLeadersTitleBinding>inflate(inflater, R.layout.layout_leader_list_leaders_title, root, attachToRoot, bindingComponent);
    }
    public static LayoutLeaderListLeadersTitleBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // A view carrying another layout's tag throws instead of being mapped.
        if (!"layout/layout_leader_list_leaders_title_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new LayoutLeaderListLeadersTitleBinding(bindingComponent, view);
    }
}
