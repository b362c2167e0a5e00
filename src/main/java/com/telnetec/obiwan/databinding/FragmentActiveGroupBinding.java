/*
 * Binds the active-group fragment's layout to an ActiveGroupFragmentViewModel and to an included
 * user panel binding. Setting the view model, or a property change the model reports, ORs a bit
 * into mDirtyFlags and requests a rebind. executeBindings later takes and clears those bits, reads
 * only the model values whose bits are set, and pushes them into the invite button, the user list
 * adapter and the panel. The panel gets the action handlers, local user id, location and current
 * selection, then runs its own pending bindings at the end of each pass. The click listener
 * wrapper is cached, so each rebind reuses one instance.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.component.PttButton;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupActionHandlers;
import com.telnetec.obiwan.presenters.activegroup.UserAvatarListAdapter;
import com.telnetec.obiwan.presenters.uicomponents.EchoChamberPanel;
import com.telnetec.obiwan.views.main.ActiveGroupFragmentViewModel;

public class FragmentActiveGroupBinding extends ViewDataBinding {
    /**
     * Describes the one included layout: slot 0, the root, holds user_panel, whose binding is
     * placed at slot 4 of the bindings array.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the layout ids of views that take no bound values to slots 5 through 9, so mapBindings
     * finds them by id rather than by binding tag.
     */
    private static final SparseIntArray sViewsWithIds;
    public final View echoChamberBlackOverlay;
    public final EchoChamberPanel echoChamberTutorialPanel;
    /**
     * Reused across rebinds; setValue only swaps the handlers it points to.
     */
    private OnClickListenerImpl mActiveGroupViewModelActiveGroupActionHandlersInviteUserAndroidViewViewOnClickListener;
    /**
     * Bit set of pending updates: 0x1 model replaced or wholly changed, 0x2 user panel changed,
     * 0x4 invitable, 0x8 initializeAdapter, 0x10 localUserId, 0x20 localUserLatLng, 0x40
     * lastSelectedPosition, 0x80 full invalidation; 0x100 to 0x800 are set only inside a pass.
     */
    private long mDirtyFlags = -1L;
    public final LinearLayout inviteButton;
    public final ImageView inviteImage;
    public final MapView mapView;
    private final RelativeLayout mboundView0;
    private final FrameLayout mboundView2;
    public final PttButton pttButton;
    public final RecyclerView userList;
    public final UserPanelBinding userPanelImport;

    private ActiveGroupFragmentViewModel mActiveGroupViewModel;

    static {
        // Ten slots in all: tagged views 0 to 3, the include at 4, id-only views 5 to 9.
        ViewDataBinding.IncludedLayouts includedLayouts = new ViewDataBinding.IncludedLayouts(10);
        includedLayouts.setIncludes(0, new String[] { "user_panel" }, new int[] { 4 }, new int[] { R.layout.user_panel });
        sIncludes = includedLayouts;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.invite_image, 5);
        sViewsWithIds.put(R.id.map_view, 6);
        sViewsWithIds.put(R.id.ptt_button, 7);
        sViewsWithIds.put(R.id.echo_chamber_black_overlay, 8);
        sViewsWithIds.put(R.id.echo_chamber_tutorial_panel, 9);
    }

    public FragmentActiveGroupBinding(DataBindingComponent bindingComponent, View root) {
        // The 2 is the number of observable fields tracked, matching local field ids 0 (view
        // model) and 1 (user panel) handled in onFieldChange.
        super(bindingComponent, root, 2);
        // Walks the view tree once and fills the array by binding tag, include position and view
        // id; each cast below relies on its slot number matching the layout.
        Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.echoChamberBlackOverlay = ((View) bindings[8]);
        this.echoChamberTutorialPanel = ((EchoChamberPanel) bindings[9]);
        this.inviteButton = ((LinearLayout) bindings[1]);
        // Only views located by tag, slots 0 to 3, have their tag reset here.
        this.inviteButton.setTag(null);
        this.inviteImage = ((ImageView) bindings[5]);
        this.mapView = ((MapView) bindings[6]);
        this.mboundView0 = ((RelativeLayout) bindings[0]);
        this.mboundView0.setTag(null);
        this.mboundView2 = ((FrameLayout) bindings[2]);
        this.mboundView2.setTag(null);
        this.pttButton = ((PttButton) bindings[7]);
        this.userList = ((RecyclerView) bindings[3]);
        this.userList.setTag(null);
        this.userPanelImport = ((UserPanelBinding) bindings[4]);
        setContainedBinding(this.userPanelImport);
        setRootTag(root);
        // Makes the first pass bind every value.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // 0x80 is part of every mask tested in executeBindings, so this alone makes the next
            // pass refresh all bound values; the panel is invalidated separately because its flags
            // live in its own binding.
            this.mDirtyFlags = 128L;
        }
        this.userPanelImport.invalidateAll();
        requestRebind();
    }

    /**
     * True while either this binding or the included panel still holds unapplied changes.
     */
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        if (this.userPanelImport.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean bool = true;
        switch (variableId) {
            default:
                bool = false;
                break;
            case 2:
                setActiveGroupViewModel((ActiveGroupFragmentViewModel) variable);
        }
        return bool;
    }

    /**
     * Registering at local field 0 routes the model's change notifications into onFieldChange; bit
     * 0x1 is in every property mask, so a new model re-reads all of its values.
     */
    public void setActiveGroupViewModel(ActiveGroupFragmentViewModel activeGroupViewModel) {
        updateRegistration(0, activeGroupViewModel);
        this.mActiveGroupViewModel = activeGroupViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    public ActiveGroupFragmentViewModel getActiveGroupViewModel() {
        return this.mActiveGroupViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        boolean changed = false;
        switch (localFieldId) {
            default:
                break;
            case 0:
                changed = onChangeActiveGroupViewModel((ActiveGroupFragmentViewModel) object, fieldId);
                break;
            case 1:
                changed = onChangeUserPanelImport((UserPanelBinding) object, fieldId);
                break;
        }
        return changed;
    }

    /**
     * Translates a model property id into its dirty bit, with id 0 treated as a whole-object
     * change. Example: a notification for id 13 sets 0x4, and the next pass reads only isInvitable
     * and updates the invite button's visibility. Unrecognized ids return false and schedule
     * nothing.
     */
    private boolean onChangeActiveGroupViewModel(ActiveGroupFragmentViewModel object, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
                return true;
            }
        }
        if (fieldId == 13) {
            synchronized (this) {
                this.mDirtyFlags |= 0x4;
                return true;
            }
        }
        if (fieldId == 11) {
            synchronized (this) {
                this.mDirtyFlags |= 0x8;
                return true;
            }
        }
        if (fieldId == 19) {
            synchronized (this) {
                this.mDirtyFlags |= 0x10;
                return true;
            }
        }
        if (fieldId == 20) {
            synchronized (this) {
                this.mDirtyFlags |= 0x20;
                return true;
            }
        }
        if (fieldId == 15) {
            synchronized (this) {
                this.mDirtyFlags |= 0x40;
                return true;
            }
        }
        return false;
    }

    /**
     * Only a whole-object change of the panel, field id 0, is tracked; it sets 0x2.
     */
    private boolean onChangeUserPanelImport(UserPanelBinding userPanelBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2L;
                return true;
            }
        }
        return false;
    }

    protected void executeBindings() {
        long dirtyFlags = 0L;
        // Taking and zeroing the flags under the lock means a change arriving mid-pass sets fresh
        // bits for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        int invitableViewVISIBLEViewGONE = 0;
        boolean lastSelectedPositionInt1 = false;
        boolean invitable = false;
        ActiveGroupActionHandlers activeGroupActionHandlers = null;
        String localUserId = null;
        int lastSelectedPosition = 0;
        SortedList<UserStatusAndAvatar> activeGroupUsers = null;
        UserStatusAndAvatar mostRecentSelection = null;
        boolean initializeAdapter = false;
        View.OnClickListener inviteUserOnClickListener = null;
        LatLng localUserLatLng = null;
        ActiveGroupFragmentViewModel activeGroupViewModel = this.mActiveGroupViewModel;
        // 0xFD is every bit except 0x2, so a pass caused only by the user panel skips all model
        // reads and just runs the panel's bindings at the end.
        if ((0xFD & dirtyFlags) != 0L) {
            if ((dirtyFlags & 0x81) != 0L) {
                // With a null model every value keeps its default; position stays 0, so 0x400 is
                // later set but activeGroupUsers stays null and no selection is looked up.
                if (activeGroupViewModel != null) {
                    activeGroupActionHandlers = activeGroupViewModel.getActiveGroupActionHandlers();
                }
                if (activeGroupActionHandlers != null) {
                    OnClickListenerImpl impl = mActiveGroupViewModelActiveGroupActionHandlersInviteUserAndroidViewViewOnClickListener;
                    if (mActiveGroupViewModelActiveGroupActionHandlersInviteUserAndroidViewViewOnClickListener == null) {
                        impl = new OnClickListenerImpl();
                        mActiveGroupViewModelActiveGroupActionHandlersInviteUserAndroidViewViewOnClickListener = impl;
                    }
                    // setValue returns null for null handlers, so the view's click listener is
                    // then cleared.
                    inviteUserOnClickListener = impl.setValue(activeGroupActionHandlers);
                }
            }
            if ((dirtyFlags & 0x85) != 0L) {
                if (activeGroupViewModel != null) {
                    invitable = activeGroupViewModel.isInvitable();
                }
                if ((dirtyFlags & 0x85) != 0L) {
                    if (invitable) {
                        dirtyFlags |= 0x200;
                    } else {
                        dirtyFlags |= 0x100;
                    }
                }
                if (invitable) {
                    invitableViewVISIBLEViewGONE = 0;
                } else {
                    // 8 and 0 are View.GONE and View.VISIBLE: a group that is not invitable hides
                    // the invite button without keeping its space.
                    invitableViewVISIBLEViewGONE = 8;
                }
            }
            if (((dirtyFlags & 0x89) != 0L) &&
                    (activeGroupViewModel != null)) {
                initializeAdapter = activeGroupViewModel.isInitializeAdapter();
            }
            if ((dirtyFlags & 0xC1) != 0L) {
                if (activeGroupViewModel != null) {
                    lastSelectedPosition = activeGroupViewModel.getLastSelectedPosition();
                }
                // -1 means nothing is selected
                lastSelectedPositionInt1 = lastSelectedPosition == -1;
                if ((dirtyFlags & 0xC1) != 0L) {
                    // 0x800 marks no selection and 0x400 a selection; only 0x400 leads to the list
                    // lookup below.
                    if (lastSelectedPositionInt1) {
                        dirtyFlags |= 0x800;
                    } else {
                        dirtyFlags |= 0x400;
                    }
                }
            }
            if (((dirtyFlags & 0xA1) != 0L) &&
                    (activeGroupViewModel != null)) {
                localUserLatLng = activeGroupViewModel.getLocalUserLatLng();
            }
            if (((dirtyFlags & 0x91) != 0L) &&
                    (activeGroupViewModel != null)) {
                localUserId = activeGroupViewModel.getLocalUserId();
            }
        }
        if ((dirtyFlags & 0x400) != 0L) {
            if (activeGroupViewModel != null) {
                activeGroupUsers = activeGroupViewModel.getActiveGroupUsers();
            }
            if (activeGroupUsers != null) {
                // lastSelectedPosition must lie in 0..size()-1 of the user list, because
                // SortedList.get throws IndexOutOfBoundsException for any other index.
                mostRecentSelection = activeGroupUsers.get(lastSelectedPosition);
            }
        }
        if ((dirtyFlags & 0xC1) != 0L) {
            if (lastSelectedPositionInt1) {
                mostRecentSelection = null;
            }
        }
        // Each view is updated only when its bits are set in this pass, using the values read
        // above.
        if ((dirtyFlags & 0x85) != 0L) {
            inviteButton.setVisibility(invitableViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x81) != 0L) {
            mboundView2.setOnClickListener(inviteUserOnClickListener);
            userPanelImport.setActionHandlers(activeGroupActionHandlers);
        }
        if ((dirtyFlags & 0x89) != 0L) {
            // Re-runs the adapter setup with the current flag whenever bit 0x8, 0x1 or 0x80 is
            // set.
            UserAvatarListAdapter.initializeAvatarListAdapter(userList, initializeAdapter);
        }
        if ((dirtyFlags & 0x91) != 0L) {
            userPanelImport.setLocalUserId(localUserId);
        }
        if ((dirtyFlags & 0xA1) != 0L) {
            userPanelImport.setLocalUserLatLng(localUserLatLng);
        }
        if ((dirtyFlags & 0xC1) != 0L) {
            userPanelImport.setMostRecentSelection(mostRecentSelection);
        }
        // Runs the panel's pending bindings in the same pass, so the values handed to it above
        // reach its views together with this layout's.
        executeBindingsOn(userPanelImport);
    }

    public static FragmentActiveGroupBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static FragmentActiveGroupBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, DataBindingComponent bindingComponent) {
        return (FragmentActiveGroupBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_active_group, root, attachToRoot, bindingComponent);
    }

    public static FragmentActiveGroupBinding bind(View view, DataBindingComponent bindingComponent) {
        // The root must carry this layout's binding tag; any other view, including one with no
        // tag, fails with a RuntimeException.
        if (!"layout/fragment_active_group_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new FragmentActiveGroupBinding(bindingComponent, view);
    }

    /**
     * Forwards clicks to ActiveGroupActionHandlers.inviteUser; the binding keeps one instance and
     * repoints it on each rebind.
     */
    public static class OnClickListenerImpl
            implements View.OnClickListener {
        private ActiveGroupActionHandlers value;

        public OnClickListenerImpl setValue(ActiveGroupActionHandlers value) {
            this.value = value;
            // Returning null for null handlers lets the caller clear the view's listener in one
            // step.
            return value == null ? null : this;
        }

        public void onClick(View view) {
            this.value.inviteUser(view);
        }
    }
}
