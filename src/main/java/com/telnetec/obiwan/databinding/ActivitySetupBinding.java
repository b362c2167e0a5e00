/*
 * Binds the setup screen's container to a SetupActivityViewModel so the frame shown in
 * voyagerViewContainer follows the model's current setup page. setSetupActivityModel or a property
 * change sets bits in mDirtyFlags and requests a rebind. executeBindings takes a snapshot of those
 * bits and clears them. If the model, its currentSetupPage or the full-invalidate bit changed, it
 * reads the page and passes it to SetupActivityAdapter.setFrame along with the binding component.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;

public class ActivitySetupBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final CoordinatorLayout setupRoot;
    public final Toolbar toolbarSetup;
    public final RelativeLayout toolbarSetupRoot;
    public final TextView toolbarSetupTitle;
    public final FrameLayout voyagerViewContainer;
    // variables
    private com.telnetec.obiwan.views.setup.SetupActivityViewModel mSetupActivityModel;
    private com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers mActionHandlers;

    static {
        // Views without binding expressions occupy slots 2 to 4; slots 0 and 1 are the tagged,
        // bound views.
        sViewsWithIds.put(R.id.toolbar_setup, 2);
        sViewsWithIds.put(R.id.toolbar_setup_root, 3);
        sViewsWithIds.put(R.id.toolbar_setup_title, 4);
    }

    public ActivitySetupBinding(DataBindingComponent bindingComponent, View root) {
        // One observed local field, the setup model, under local id 0.
        super(bindingComponent, root, 1);
        // Fills five slots from the root's view tree.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.setupRoot = (CoordinatorLayout) bindings[0];
        this.setupRoot.setTag(null);
        this.toolbarSetup = (Toolbar) bindings[2];
        this.toolbarSetupRoot = (RelativeLayout) bindings[3];
        this.toolbarSetupTitle = (TextView) bindings[4];
        this.voyagerViewContainer = (FrameLayout) bindings[1];
        this.voyagerViewContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-invalidate bit; it lies inside mask 0xd, so the next pass
                // recomputes the frame.
                mDirtyFlags = 0x8L;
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
            // 24 is the binding id of setupActivityModel, 1 that of actionHandlers
            if (24 == variableId) {
                setSetupActivityModel((com.telnetec.obiwan.views.setup.SetupActivityViewModel) variable);
            }
            else if (1 == variableId) {
                setActionHandlers((com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    public void setSetupActivityModel(com.telnetec.obiwan.views.setup.SetupActivityViewModel SetupActivityModel) {
        // Subscribes to the new model's property changes as local field 0.
        updateRegistration(0, SetupActivityModel);
        this.mSetupActivityModel = SetupActivityModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Tells observers of this binding that its setupActivityModel variable changed.
        notifyPropertyChanged(24);
        super.requestRebind();
    }
    public com.telnetec.obiwan.views.setup.SetupActivityViewModel getSetupActivityModel() {
        return mSetupActivityModel;
    }
    public void setActionHandlers(com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers ActionHandlers) {
        this.mActionHandlers = ActionHandlers;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeSetupActivityModel((com.telnetec.obiwan.views.setup.SetupActivityViewModel) object, fieldId);
        }
        return false;
    }
    // fieldId values are the binding ids of the view model's properties
    private boolean onChangeSetupActivityModel(com.telnetec.obiwan.views.setup.SetupActivityViewModel SetupActivityModel, int fieldId) {
        // Property id 0 sets 0x1 and id 8 (currentSetupPage) sets 0x4; any other id is ignored and
        // causes no rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock so changes that arrive during binding schedule
            // another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.telnetec.obiwan.routers.setup.SetupFlowEscapement.SetupPageEnum currentSetupPage = null;
        com.telnetec.obiwan.views.setup.SetupActivityViewModel setupActivityModel = mSetupActivityModel;

        // 0xd = 0x8 | 0x4 | 0x1; for example, a currentSetupPage change sets 0x4 and matches.
        if ((dirtyFlags & 0xdL) != 0) {


            if ((dirtyFlags & 0xdL) != 0) {

                    // read setupActivityModel == null ? null : setupActivityModel.getCurrentSetupPage()
                    currentSetupPage = (setupActivityModel == null) ? null : setupActivityModel.getCurrentSetupPage();
            }
        }

        if ((dirtyFlags & 0xdL) != 0) {

                // The cast requires this binding to have been created with a
                // SetupActivityComponent; any other component type throws ClassCastException on
                // the first pass.
                com.telnetec.obiwan.presenters.setup.SetupActivityAdapter.setFrame((com.telnetec.obiwan.interactors.setup.SetupActivityComponent) mBindingComponent, this.voyagerViewContainer, currentSetupPage);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): setupActivityModel
        flag 1 (0x2L): actionHandlers
        flag 2 (0x4L): setupActivityModel.currentSetupPage
        flag 3 (0x8L): null
    flag mapping end*/
    public static ActivitySetupBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // runtime flag check
        final Object tag = view.getTag();
        // Only a root tagged with this layout's marker is accepted; anything else throws.
        if(!"layout/activity_setup_0".equals(tag)) {
            throw new RuntimeException("view tag isn't correct on view:" + tag);
        }
        return new ActivitySetupBinding(bindingComponent, view);
    }}
