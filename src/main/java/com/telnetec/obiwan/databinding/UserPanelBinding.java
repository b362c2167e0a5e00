/*
 * Keeps a user panel layout in step with a selected user, the local user's id and a set of action
 * handlers. Each setter stores its value, sets a dirty bit, notifies listeners and asks for a
 * rebind. executeBindings then takes and clears those bits, works out visibilities, texts, a
 * drawable and click listeners for the changed groups only, and writes them to the views. The low
 * bits mark inputs: 0x1 local user id, 0x4 handlers, 0x8 selection and 0x10 everything. The higher
 * bits are set during a pass to record which branch each condition took.
 */
package com.telnetec.obiwan.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupActionHandlers;

public class UserPanelBinding extends ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views found by resource id rather than by a binding tag, stored at binding slots 10 and 11.
     * That is why their tags are not cleared in the constructor.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.user_action_distance, 10);
        sViewsWithIds.put(R.id.user_action_container, 11);
    }
    // views
    public final android.widget.ImageView leaderIcon;
    public final android.widget.TextView leaderText;
    public final android.widget.RelativeLayout userActionAddContainer;
    public final android.widget.ImageView userActionContact;
    public final android.widget.TextView userActionContactAddText;
    public final android.widget.LinearLayout userActionContainer;
    public final android.widget.TextView userActionDistance;
    public final android.widget.TextView userActionName;
    public final android.widget.ImageView userActionRequest;
    public final android.widget.RelativeLayout userActionRequestContainer;
    public final android.widget.TextView userActionRequestText;
    public final android.widget.LinearLayout userActions;
    // variables
    private com.telnetec.obiwan.presenters.activegroup.ActiveGroupActionHandlers mActionHandlers;
    private com.google.android.gms.maps.model.LatLng mLocalUserLatLng;
    private java.lang.String mLocalUserId;
    /**
     * Listener holders are created on first need and reused on later passes, so each binding keeps
     * at most one instance of each kind.
     */
    private OnClickListenerImpl1 mActionHandlersPageUserAndroidViewViewOnClickListener;
    private com.telnetec.obiwan.core.UserStatusAndAvatar mMostRecentSelection;
    private OnClickListenerImpl mActionHandlersAddUserToContactsAndroidViewViewOnClickListener;
    private OnClickListenerImpl2 mActionHandlersRemoveUserFromContactsAndroidViewViewOnClickListener;
    /**
     * Starts with every bit set, then the constructor's invalidateAll replaces this with the
     * single all-dirty bit.
     */
    private long mDirtyFlags = -1L;

    public UserPanelBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Walks the view tree from root into 12 slots: indexes 0 to 9 come from layout tags and 10
        // and 11 from sViewsWithIds. Each tagged view's tag is then cleared once it has been
        // captured.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.leaderIcon = (android.widget.ImageView) bindings[2];
        this.leaderIcon.setTag(null);
        this.leaderText = (android.widget.TextView) bindings[3];
        this.leaderText.setTag(null);
        this.userActionAddContainer = (android.widget.RelativeLayout) bindings[7];
        this.userActionAddContainer.setTag(null);
        this.userActionContact = (android.widget.ImageView) bindings[8];
        this.userActionContact.setTag(null);
        this.userActionContactAddText = (android.widget.TextView) bindings[9];
        this.userActionContactAddText.setTag(null);
        this.userActionContainer = (android.widget.LinearLayout) bindings[11];
        this.userActionDistance = (android.widget.TextView) bindings[10];
        this.userActionName = (android.widget.TextView) bindings[1];
        this.userActionName.setTag(null);
        this.userActionRequest = (android.widget.ImageView) bindings[5];
        this.userActionRequest.setTag(null);
        this.userActionRequestContainer = (android.widget.RelativeLayout) bindings[4];
        this.userActionRequestContainer.setTag(null);
        this.userActionRequestText = (android.widget.TextView) bindings[6];
        this.userActionRequestText.setTag(null);
        this.userActions = (android.widget.LinearLayout) bindings[0];
        this.userActions.setTag(null);
        // Stores this binding on the root view so it can be found from that view later.
        setRootTag(root);
        // Marks everything dirty so the first executeBindings fills every bound view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is part of every input mask used in executeBindings (0x14, 0x18, 0x19,
                // 0x1c, 0x1d), so a full invalidation runs every section.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero value counts, including bits added during an earlier pass, because the
            // field is reset to zero before each pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the value to the typed setter for a known id and casts it to that setter's type, so an
     * object of the wrong type fails with a ClassCastException.
     */
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch(variableId) {
            // The binding ids of actionHandlers, localUserLatLng, localUserId and
            // mostRecentSelection. Any other id is rejected and reported as not set.
            case 1 :
                setActionHandlers((com.telnetec.obiwan.presenters.activegroup.ActiveGroupActionHandlers) variable);
                break;
            case 20 :
                setLocalUserLatLng((com.google.android.gms.maps.model.LatLng) variable);
                break;
            case 19 :
                setLocalUserId((java.lang.String) variable);
                break;
            case 22 :
                setMostRecentSelection((com.telnetec.obiwan.core.UserStatusAndAvatar) variable);
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    /**
     * Bit 0x4 feeds the page-user listener (mask 0x14) and the add or remove contact listener
     * (mask 0x1c).
     */
    public void setActionHandlers(com.telnetec.obiwan.presenters.activegroup.ActiveGroupActionHandlers ActionHandlers) {
        this.mActionHandlers = ActionHandlers;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public void setLocalUserLatLng(com.google.android.gms.maps.model.LatLng LocalUserLatLng) {
        this.mLocalUserLatLng = LocalUserLatLng;
    }
    /**
     * Bit 0x1 feeds the check of whether the selection is someone other than the local user, which
     * drives the contact and request visibility (mask 0x19).
     */
    public void setLocalUserId(java.lang.String LocalUserId) {
        this.mLocalUserId = LocalUserId;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(19);
        super.requestRebind();
    }
    /**
     * Bit 0x8 appears in every input mask, so a new selection recomputes the whole panel.
     */
    public void setMostRecentSelection(com.telnetec.obiwan.core.UserStatusAndAvatar MostRecentSelection) {
        this.mMostRecentSelection = MostRecentSelection;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(22);
        super.requestRebind();
    }
    public com.telnetec.obiwan.core.UserStatusAndAvatar getMostRecentSelection() {
        return mMostRecentSelection;
    }

    /**
     * No observable fields are registered with this binding, so no field change ever triggers a
     * rebind here.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Takes a snapshot of the flags and clears them under the lock. A setter that runs during
        // the pass then marks fresh bits for the next pass instead of having them wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        String displayedName = null;
        View.OnClickListener contactClickListener = null;
        String selectionFirstName = null;
        boolean selectionMuted = false;
        int requestVisibility = 0;
        boolean showContactActions = false;
        boolean selectionIsNull = false;
        boolean selectionIsLeader = false;
        boolean selectionIsContact = false;
        String localUserId = mLocalUserId;
        Drawable contactDrawable = null;
        View.OnClickListener addToContactsListener = null;
        ActiveGroupActionHandlers actionHandlers = mActionHandlers;
        int contactVisibility = 0;
        String contactText = null;
        int leaderVisibility = 0;
        int panelVisibility = 0;
        String selectionId = null;
        boolean selectionUnavailable = false;
        boolean selectionIsNotNull = false;
        View.OnClickListener pageUserListener = null;
        String selectionPresence = null;
        UserStatusAndAvatar mostRecentSelection = mMostRecentSelection;
        View.OnClickListener removeFromContactsListener = null;
        boolean selectionIsOtherUser = false;
        boolean selectionOffline = false;
        boolean useRemoveFromContacts = false;
        boolean selectionIsNotLeader = false;

        // With null handlers the listener stays null, so the request container ends up with a null
        // click listener.
        if ((dirtyFlags & 0x14L) != 0 && actionHandlers != null) {
            OnClickListenerImpl1 impl;
            if (mActionHandlersPageUserAndroidViewViewOnClickListener == null) {
                impl = new OnClickListenerImpl1();
                mActionHandlersPageUserAndroidViewViewOnClickListener = impl;
            } else {
                impl = mActionHandlersPageUserAndroidViewViewOnClickListener;
            }
            pageUserListener = impl.setValue(actionHandlers);
        }
        if ((dirtyFlags & 0x1dL) != 0) {
            if ((dirtyFlags & 0x18L) != 0) {
                selectionIsNull = mostRecentSelection == null;
                if ((dirtyFlags & 0x18L) != 0) {
                    if (selectionIsNull) {
                        // A null selection sets 0x40 and 0x10000000. A non-null one sets 0x20,
                        // which later allows reading the first name, and 0x8000000, which allows
                        // reading the leader flag.
                        dirtyFlags = dirtyFlags | 0x40L | 0x10000000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x20L | 0x8000000L;
                    }
                }
            }
            // A null selection counts as not a contact. Setting 0x100 for remove or 0x80 for add
            // decides which of the two listener holders is prepared further down.
            if ((dirtyFlags & 0x1cL) != 0) {
                if (mostRecentSelection != null) {
                    selectionIsContact = mostRecentSelection.isContact();
                }
                useRemoveFromContacts = selectionIsContact;
                if ((dirtyFlags & 0x1cL) != 0) {
                    if (useRemoveFromContacts) {
                        dirtyFlags |= 0x100L;
                    } else {
                        dirtyFlags |= 0x80L;
                    }
                }
            }
            // 0x1000 is set only for a non-null selection, and it later allows reading the
            // selection's id to compare with the local user.
            if ((dirtyFlags & 0x19L) != 0) {
                selectionIsNotNull = mostRecentSelection != null;
                if ((dirtyFlags & 0x19L) != 0) {
                    if (selectionIsNotNull) {
                        dirtyFlags |= 0x1000L;
                    } else {
                        dirtyFlags |= 0x800L;
                    }
                }
                if ((dirtyFlags & 0x18L) != 0) {
                    if (selectionIsNotNull) {
                        dirtyFlags = dirtyFlags | 0x10000L | 0x1000000L;
                    } else {
                        dirtyFlags = dirtyFlags | 0x8000L | 0x800000L;
                    }
                }
                if ((dirtyFlags & 0x18L) != 0) {
                    // INVISIBLE keeps the panel's space in the layout while nothing is selected.
                    panelVisibility = selectionIsNotNull ? View.VISIBLE : View.INVISIBLE;
                }
            }
        }
        if ((dirtyFlags & 0x18L) != 0) {
            // selectionIsContact is always fresh here, because mask 0x1c holds both bits of 0x18.
            // For example, a non-null contact gets the is-contact icon and the remove text, while
            // a null selection or a non-contact gets the add icon and the add text.
            boolean showAsContact = selectionIsNotNull ? selectionIsContact : false;
            if ((dirtyFlags & 0x18L) != 0) {
                if (showAsContact) {
                    dirtyFlags = dirtyFlags | 0x4000L | 0x100000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x2000L | 0x80000L;
                }
            }
            if (showAsContact) {
                contactDrawable = getDrawableFromResource(userActionContact, R.drawable.ic_user_is_contact);
            } else {
                contactDrawable = getDrawableFromResource(userActionContact, R.drawable.ic_user_add_contact);
            }
            if (showAsContact) {
                contactText = userActionContactAddText.getResources().getString(R.string.remove_from_contacts);
            } else {
                contactText = userActionContactAddText.getResources().getString(R.string.add_to_contacts);
            }
        }
        // Only one of 0x80 and 0x100 is set in a pass, so at most one contact listener is built.
        if ((dirtyFlags & 0x180L) != 0) {
            if ((dirtyFlags & 0x80L) != 0 && actionHandlers != null) {
                OnClickListenerImpl impl;
                if (mActionHandlersAddUserToContactsAndroidViewViewOnClickListener == null) {
                    impl = new OnClickListenerImpl();
                    mActionHandlersAddUserToContactsAndroidViewViewOnClickListener = impl;
                } else {
                    impl = mActionHandlersAddUserToContactsAndroidViewViewOnClickListener;
                }
                addToContactsListener = impl.setValue(actionHandlers);
            }
            if ((dirtyFlags & 0x100L) != 0 && actionHandlers != null) {
                OnClickListenerImpl2 impl;
                if (mActionHandlersRemoveUserFromContactsAndroidViewViewOnClickListener == null) {
                    impl = new OnClickListenerImpl2();
                    mActionHandlersRemoveUserFromContactsAndroidViewViewOnClickListener = impl;
                } else {
                    impl = mActionHandlersRemoveUserFromContactsAndroidViewViewOnClickListener;
                }
                removeFromContactsListener = impl.setValue(actionHandlers);
            }
        }
        // 0x8001020 is the union of the three branch bits that allow reading the first name, the
        // leader flag and the id.
        if ((dirtyFlags & 0x8001020L) != 0) {
            if ((dirtyFlags & 0x20L) != 0 && mostRecentSelection != null) {
                selectionFirstName = mostRecentSelection.getFirstName();
            }
            if ((dirtyFlags & 0x8000000L) != 0) {
                if (mostRecentSelection != null) {
                    selectionIsLeader = mostRecentSelection.isLeader();
                }
                // When the selection is null this block is skipped and the value stays false, but
                // hideLeader below checks selectionIsNull first, so the leader is still hidden.
                selectionIsNotLeader = !selectionIsLeader;
            }
            if ((dirtyFlags & 0x1000L) != 0) {
                if (mostRecentSelection != null) {
                    selectionId = mostRecentSelection.getId();
                }
                // TextUtils.equals treats two nulls as equal. For example, local "a" and selection
                // "b" give true, and a null local id with a null selection id gives false.
                selectionIsOtherUser = !TextUtils.equals(localUserId, selectionId);
            }
        }
        if ((dirtyFlags & 0x18L) != 0) {
            // A null selection shows an empty name rather than null.
            displayedName = selectionIsNull ? "" : selectionFirstName;
            boolean hideLeader = selectionIsNull ? true : selectionIsNotLeader;
            if ((dirtyFlags & 0x18L) != 0) {
                if (hideLeader) {
                    dirtyFlags |= 0x400000L;
                } else {
                    dirtyFlags |= 0x200000L;
                }
            }
            // GONE removes the leader icon and text from the layout. A non-null selection whose
            // isLeader is true is the only case that shows them.
            leaderVisibility = hideLeader ? View.GONE : View.VISIBLE;
        }
        if ((dirtyFlags & 0x1cL) != 0) {
            contactClickListener = useRemoveFromContacts ? removeFromContactsListener : addToContactsListener;
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // Contact actions appear only for a selected user who is not the local user. Otherwise
            // they are INVISIBLE, so they keep their space.
            showContactActions = selectionIsNotNull ? selectionIsOtherUser : false;
            if ((dirtyFlags & 0x19L) != 0) {
                if (showContactActions) {
                    dirtyFlags = dirtyFlags | 0x40000L | 0x40000000L;
                } else {
                    dirtyFlags = dirtyFlags | 0x20000L | 0x20000000L;
                }
            }
            contactVisibility = showContactActions ? View.VISIBLE : View.INVISIBLE;
        }
        // 0x40000000 is set only when contact actions are shown, so presence is read only in that
        // case.
        if ((dirtyFlags & 0x40000000L) != 0) {
            if (mostRecentSelection != null) {
                selectionPresence = mostRecentSelection.getPresence();
            }
            // Calling equals on the literal gives false when the presence is null.
            selectionOffline = "offline".equals(selectionPresence);
            if ((dirtyFlags & 0x40000000L) != 0) {
                if (selectionOffline) {
                    dirtyFlags |= 0x4000000L;
                } else {
                    dirtyFlags |= 0x2000000L;
                }
            }
        }
        // 0x2000000 means the user is not offline, so "muted" is checked only then.
        if ((dirtyFlags & 0x2000000L) != 0) {
            selectionMuted = "muted".equals(selectionPresence);
        }
        if ((dirtyFlags & 0x40000000L) != 0) {
            selectionUnavailable = selectionOffline ? true : selectionMuted;
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // For example, another user with presence "offline" or "muted" shows the request icon
            // and text. Any other presence, including null, hides them, as does a selection equal
            // to the local user.
            boolean showRequest = showContactActions ? selectionUnavailable : false;
            if ((dirtyFlags & 0x19L) != 0) {
                if (showRequest) {
                    dirtyFlags |= 0x400L;
                } else {
                    dirtyFlags |= 0x200L;
                }
            }
            requestVisibility = showRequest ? View.VISIBLE : View.INVISIBLE;
        }
        // View writes use the same masks as the values they depend on, so a change to one input
        // touches only the views derived from it.
        if ((dirtyFlags & 0x18L) != 0) {
            leaderIcon.setVisibility(leaderVisibility);
            leaderText.setVisibility(leaderVisibility);
            ImageViewBindingAdapter.setImageDrawable(userActionContact, contactDrawable);
            TextViewBindingAdapter.setText(userActionContactAddText, contactText);
            TextViewBindingAdapter.setText(userActionName, displayedName);
            userActions.setVisibility(panelVisibility);
        }
        if ((dirtyFlags & 0x1cL) != 0) {
            // With null handlers, or when the chosen listener was not built, this passes null.
            userActionAddContainer.setOnClickListener(contactClickListener);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            userActionContact.setVisibility(contactVisibility);
            userActionContactAddText.setVisibility(contactVisibility);
            userActionRequest.setVisibility(requestVisibility);
            userActionRequestText.setVisibility(requestVisibility);
        }
        if ((dirtyFlags & 0x14L) != 0) {
            userActionRequestContainer.setOnClickListener(pageUserListener);
        }
    }

    /**
     * Accepts only a root whose tag marks this layout, and throws a RuntimeException otherwise,
     * before any view mapping.
     */
    public static UserPanelBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        if (!"layout/user_panel_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new UserPanelBinding(bindingComponent, view);
    }

    /**
     * setValue returns null for null handlers so the view gets no listener. A click forwards the
     * clicked view to removeUserFromContacts.
     */
    public static class OnClickListenerImpl2 implements View.OnClickListener {
        private ActiveGroupActionHandlers value;

        public OnClickListenerImpl2 setValue(ActiveGroupActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            value.removeUserFromContacts(view);
        }
    }

    /**
     * Same holder pattern as above, forwarding clicks on the request container to pageUser.
     */
    public static class OnClickListenerImpl1 implements View.OnClickListener {
        private ActiveGroupActionHandlers value;

        public OnClickListenerImpl1 setValue(ActiveGroupActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            value.pageUser(view);
        }
    }

    /**
     * Same holder pattern, forwarding clicks to addUserToContacts while the selection is not a
     * contact.
     */
    public static class OnClickListenerImpl implements View.OnClickListener {
        private ActiveGroupActionHandlers value;

        public OnClickListenerImpl setValue(ActiveGroupActionHandlers value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View view) {
            value.addUserToContacts(view);
        }
    }
}
