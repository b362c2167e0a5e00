/*
 * Binds the main screen's drawer layout to a MainActivityViewModel through Android data binding.
 * The constructor picks the views out of the inflated root, clears their lookup tags and marks
 * everything dirty. After that, setViewModel and property-change callbacks set bits in mDirtyFlags
 * and request a rebind. executeBindings takes a snapshot of those bits and clears them, then calls
 * only the view model getters whose bits are set. It pushes the results into the drawer lock, the
 * edit-group click listener, the avatar image, the group name and the right-drawer list. Each
 * property bit pairs with the views that depend on it, while the viewModel bit (0x1) or the
 * full-invalidate bit (0x40) refreshes all of them.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.design.internal.ScrimInsetsFrameLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;

import com.telnetec.obiwan.views.RoundedRectImageView;

public class ActivityMainBinding extends ViewDataBinding {
    /**
     * No included layouts, so mapBindings has no sub-bindings to create.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps resource ids of views that carry no binding expression to their slot in the bindings
     * array; slots 0 to 4 are the tagged, bound views.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final LinearLayout container;
    public final FrameLayout contentFrame;
    public final DrawerLayout drawerLayout;
    public final ImageView editGroupActionIcon;
    public final RoundedRectImageView groupAvatar;
    public final TextView groupName;
    public final ListView leftDrawer;
    public final RelativeLayout rightDrawerHeader;
    public final ScrimInsetsFrameLayout rightDrawerLayoutContainer;
    public final RecyclerView rightDrawerLeaderList;
    public final Toolbar toolbar;
    // variables
    private com.telnetec.obiwan.views.main.MainActivityViewModel mViewModel;
    /**
     * Kept across rebinds so the same listener object is reused and only its target handlers
     * change.
     */
    private OnClickListenerImpl mViewModelActionHandlersEditGroupAndroidViewViewOnClickListener;

    static {
        // Slots 5 to 10 follow the bound views in the 11-slot array built by the constructor.
        sViewsWithIds.put(R.id.container, 5);
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(R.id.content_frame, 7);
        sViewsWithIds.put(R.id.left_drawer, 8);
        sViewsWithIds.put(R.id.right_drawer_layout_container, 9);
        sViewsWithIds.put(R.id.right_drawer_header, 10);
    }

    public ActivityMainBinding(DataBindingComponent bindingComponent, View root) {
        // The third argument is the count of observed local fields; here only one, the view model,
        // with local field id 0.
        super(bindingComponent, root, 1);
        // Walks the view tree once and fills all 11 slots, using tags for bound views and
        // sViewsWithIds for the rest.
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        this.container = (LinearLayout) bindings[5];
        this.contentFrame = (FrameLayout) bindings[7];
        this.drawerLayout = (DrawerLayout) bindings[0];
        // Clears the tag that mapBindings used to locate this view, now that the reference is held
        // in a field.
        this.drawerLayout.setTag(null);
        this.editGroupActionIcon = (ImageView) bindings[3];
        this.editGroupActionIcon.setTag(null);
        this.groupAvatar = (RoundedRectImageView) bindings[1];
        this.groupAvatar.setTag(null);
        this.groupName = (TextView) bindings[2];
        this.groupName.setTag(null);
        this.leftDrawer = (ListView) bindings[8];
        this.rightDrawerHeader = (RelativeLayout) bindings[10];
        this.rightDrawerLayoutContainer = (ScrimInsetsFrameLayout) bindings[9];
        this.rightDrawerLeaderList = (RecyclerView) bindings[4];
        this.rightDrawerLeaderList.setTag(null);
        this.toolbar = (Toolbar) bindings[6];
        // Stores this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40 is contained in every mask tested in executeBindings, so the next pass
                // refreshes every view; all other bits are dropped.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any recorded change has not yet been applied by executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
            // 27 is the binding id of viewModel
            if (27 == variableId) {
                setViewModel((com.telnetec.obiwan.views.main.MainActivityViewModel) variable);
            }
            else {
                // Unknown ids report false so the caller knows this layout has no such variable.
                variableSet = false;
            }
            return variableSet;
    }

    public void setViewModel(com.telnetec.obiwan.views.main.MainActivityViewModel ViewModel) {
        // Registers for the new view model's property changes as local field 0, so later
        // notifications reach onFieldChange.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x1 is in every mask, so replacing the view model refreshes all dependent views.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding itself that its viewModel variable changed.
        notifyPropertyChanged(27);
        super.requestRebind();
    }
    public com.telnetec.obiwan.views.main.MainActivityViewModel getViewModel() {
        return mViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the view model, is ever registered.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.telnetec.obiwan.views.main.MainActivityViewModel) object, fieldId);
        }
        return false;
    }
    // fieldId values are the binding ids of the view model's properties
    private boolean onChangeViewModel(com.telnetec.obiwan.views.main.MainActivityViewModel ViewModel, int fieldId) {
        // Maps property ids to bits: 0 sets 0x1 (refresh all), 10 isInManagedGroup to 0x2, 5
        // avatar URI to 0x4, 7 group name to 0x8, 1 actionHandlers to 0x10, 12 right-drawer
        // adapter flag to 0x20.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 10) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 5) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 1) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 12) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        // Any other property id needs no refresh and causes no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear under the lock, so a change that arrives while binding sets fresh
            // bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are what the views receive when the view model is null.
        java.lang.Boolean viewModelInitializeRightDrawerListAdapter = null;
        boolean viewModelIsInManagedGroup = false;
        boolean isRightDrawerLockedViewModelIsInManagedGroupViewModel = false;
        com.telnetec.obiwan.views.main.MainActivityViewModel viewModel = mViewModel;
        android.view.View.OnClickListener viewModelActionHandlersEditGroupAndroidViewViewOnClickListener = null;
        com.telnetec.obiwan.presenters.main.MainActivityActionHandlers viewModelActionHandlers = null;
        java.lang.String viewModelCurrentGroupName = null;
        java.lang.String viewModelCurrentGroupAvatartX120Uri = null;

        // 0x7f covers all seven bits; nothing is read unless at least one is set.
        if ((dirtyFlags & 0x7fL) != 0) {


            // Example: isInManagedGroup fires id 10, which sets 0x2 and matches 0x43, so locked
            // becomes its negation; a null view model gives locked = true.
            if ((dirtyFlags & 0x43L) != 0) {

                    // read viewModel == null ? false : viewModel.isInManagedGroup()

                    // read !(viewModel == null ? false : viewModel.isInManagedGroup())
                    isRightDrawerLockedViewModelIsInManagedGroupViewModel = !(viewModel == null ? false : viewModel.isInManagedGroup());
            }
            if ((dirtyFlags & 0x61L) != 0) {


                    // read viewModel == null ? null : viewModel.getInitializeRightDrawerListAdapter()
                    viewModelInitializeRightDrawerListAdapter = (viewModel == null) ? null : viewModel.getInitializeRightDrawerListAdapter();
            }
            // When actionHandlers is null the listener local stays null, and the click listener is
            // cleared below.
            if ((dirtyFlags & 0x51L) != 0) {


                    // read viewModel == null ? null : viewModel.getActionHandlers()
                    viewModelActionHandlers = (viewModel == null) ? null : viewModel.getActionHandlers();


                    // read viewModelActionHandlers != null ? listener calling viewModelActionHandlers.editGroup(View) : null
                    if (viewModelActionHandlers != null) {
                        // Creates the listener on first use, then only retargets it; setValue
                        // returns the listener itself because the handlers are non-null here.
                        viewModelActionHandlersEditGroupAndroidViewViewOnClickListener = ((mViewModelActionHandlersEditGroupAndroidViewViewOnClickListener == null) ? (mViewModelActionHandlersEditGroupAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mViewModelActionHandlersEditGroupAndroidViewViewOnClickListener).setValue(viewModelActionHandlers);
                    }
            }
            if ((dirtyFlags & 0x49L) != 0) {


                    // read viewModel == null ? null : viewModel.getCurrentGroupName()
                    viewModelCurrentGroupName = (viewModel == null) ? null : viewModel.getCurrentGroupName();
            }
            if ((dirtyFlags & 0x45L) != 0) {


                    // read viewModel == null ? null : viewModel.getCurrentGroupAvatartX120Uri()
                    viewModelCurrentGroupAvatartX120Uri = (viewModel == null) ? null : viewModel.getCurrentGroupAvatartX120Uri();
            }
        }

        // Views are written only after all reads, each under the same mask as its read, so a view
        // is touched only if its input may have changed.
        if ((dirtyFlags & 0x43L) != 0) {

                com.telnetec.obiwan.presenters.main.MainActivityRightDrawerAdapter.setRightDrawerLocked(this.drawerLayout, isRightDrawerLockedViewModelIsInManagedGroupViewModel);
        }
        if ((dirtyFlags & 0x51L) != 0) {

                this.editGroupActionIcon.setOnClickListener(viewModelActionHandlersEditGroupAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x45L) != 0) {

                com.telnetec.obiwan.presenters.setup.SetupPicassoAdapter.setImageForPicasso(this.groupAvatar, viewModelCurrentGroupAvatartX120Uri);
        }
        if ((dirtyFlags & 0x49L) != 0) {

                android.databinding.adapters.TextViewBindingAdapter.setText(this.groupName, viewModelCurrentGroupName);
        }
        if ((dirtyFlags & 0x61L) != 0) {

                // The Boolean passed here is null when the view model is null.
                com.telnetec.obiwan.presenters.main.LeaderListAdapterReadOnly.initializeRightDrawerListAdapter(this.rightDrawerLeaderList, viewModelInitializeRightDrawerListAdapter);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): viewModel.isInManagedGroup
        flag 2 (0x4L): viewModel.currentGroupAvatartX120Uri
        flag 3 (0x8L): viewModel.currentGroupName
        flag 4 (0x10L): viewModel.actionHandlers
        flag 5 (0x20L): viewModel.initializeRightDrawerListAdapter
        flag 6 (0x40L): null
    flag mapping end*/
    public static ActivityMainBinding bind(android.view.View view, DataBindingComponent bindingComponent) {
        // runtime flag check
        final Object tag = view.getTag();
        // Only a root carrying this layout's marker tag is accepted; any other view makes bind
        // throw.
        if(!"layout/activity_main_0".equals(tag)) {
            throw new RuntimeException("view tag isn't correct on view:" + tag);
        }
        return new ActivityMainBinding(bindingComponent, view);
    }
    /**
     * Forwards clicks to editGroup on whatever handlers were last set; setValue returns null for
     * null handlers so that no listener is installed.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.telnetec.obiwan.presenters.main.MainActivityActionHandlers value;
        public OnClickListenerImpl setValue(com.telnetec.obiwan.presenters.main.MainActivityActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // value is non-null whenever this listener is attached, because executeBindings
            // installs it only for non-null handlers.
            this.value.editGroup(arg0);
        }
    }
}
