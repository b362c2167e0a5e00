/*
 * Shows the members of the active group as a horizontal row of round avatars, kept in a SortedList
 * ordered by presence and then first name. The list's callbacks turn each insert, removal, move or
 * change into the matching RecyclerView notification. The same list instance goes to the
 * fragment's view model, which also holds the selected position and the map markers keyed by user
 * id. Tapping an avatar selects or deselects it and pans the map to that user's marker. Every bind
 * animates a row's alpha so that only the selected row stays fully opaque while a selection
 * exists.
 */
package com.telnetec.obiwan.presenters.activegroup;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.databinding.FragmentActiveGroupBinding;
import com.telnetec.obiwan.databinding.LayoutListItemAvatarBinding;
import com.telnetec.obiwan.frameworks.util.CircleTransform;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.OrderedStringsUtil;
import com.telnetec.obiwan.frameworks.util.ResourcesUtils;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.views.main.ActiveGroupFragmentViewModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class UserAvatarListAdapter extends RecyclerView.Adapter {

    // sort order of the presence values, used as the first-level sort key
    private enum Presence
    {
        /**
         * Presence.valueOf in compare needs the presence string to be exactly one of these
         * constant names; any other value throws IllegalArgumentException and a null one throws
         * NullPointerException.
         */
        online(0), muted(1), offline(2);

        final private int order;
        Presence(int order) { this.order = order; }
    }

    /**
     * Null until setGoogleMapObject is called; a click before then throws inside the try and is
     * only logged.
     */
    private GoogleMap googleMapObject;

    public GoogleMap getGoogleMapObject() {
        return googleMapObject;
    }

    public void setGoogleMapObject(GoogleMap googleMapObject) {
        this.googleMapObject = googleMapObject;
    }

    /**
     * The RecyclerView must belong to a layout bound as FragmentActiveGroupBinding, because the
     * binding found on it is cast and its view model is read in the constructor.
     */
    public static void initializeAvatarListAdapter(RecyclerView recyclerView, final Boolean initialize) {
        recyclerView.setAdapter(new UserAvatarListAdapter((FragmentActiveGroupBinding) DataBindingUtil.findBinding(recyclerView)));
    }

    private final FragmentActiveGroupBinding parentBinding;
    private final ActiveGroupFragmentViewModel parentViewModel;
    private SortedList<UserStatusAndAvatar> activeGroupUsers;

    /**
     * The binding must already hold its view model, or the constructor fails when it hands over
     * the sorted list.
     */
    private UserAvatarListAdapter(final FragmentActiveGroupBinding localParentBinding) {
        parentBinding = localParentBinding;
        parentViewModel = parentBinding.getActiveGroupViewModel();
        final RecyclerView userList = localParentBinding.userList;

        activeGroupUsers = new SortedList<>(UserStatusAndAvatar.class, new SortedList.Callback<UserStatusAndAvatar>() {
            @Override
            public int compare(UserStatusAndAvatar one, UserStatusAndAvatar two) {
                // If either side is null the two compare as equal.
                int response = 0;
                if ((one != null) && (two != null)) {
                    // sort by presence order first, then by the upper-cased first name
                    Presence oneOrderPresence = Presence.valueOf(one.getPresence());
                    Presence twoOrderPresence = Presence.valueOf(two.getPresence());
                    // Upper-casing makes the name order ignore case; getFirstName must not return
                    // null.
                    List<Character> oneFirstName = Util.asList(one.getFirstName().toUpperCase());
                    List<Character> twoFirstName = Util.asList(two.getFirstName().toUpperCase());
                    // Two online users both pass order 0, so their upper-cased names decide. An
                    // online and an offline user pass 0 and 2, so presence decides before the
                    // names are looked at.
                    response = OrderedStringsUtil.compareOrderThenAlphaBetaCharacters(oneOrderPresence.order, twoOrderPresence.order, oneFirstName, twoFirstName);
                }
                return response;
            }

            @Override
            public void onInserted(int pos, int count) {
                UserAvatarListAdapter.this.notifyItemRangeInserted(pos, count);
            }

            @Override
            public void onRemoved(int pos, int count) {
                UserAvatarListAdapter.this.notifyItemRangeRemoved(pos, count);
            }

            @Override
            public void onMoved(int fromPos, int toPos) {
                // keep the first completely visible item in place after the move
                LinearLayoutManager layoutManager = ((LinearLayoutManager) userList.getLayoutManager());
                // The first fully visible row is read before notifying, because the move can shift
                // the visible window. Scrolling back to it with offset 0 pins it to the start
                // edge.
                final int oldFirstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
                UserAvatarListAdapter.this.notifyItemMoved(fromPos, toPos);
                layoutManager.scrollToPositionWithOffset(oldFirstVisible, 0);
            }

            @Override
            public void onChanged(int pos, int count) { UserAvatarListAdapter.this.notifyItemRangeChanged(pos, count); }

            @Override
            public boolean areContentsTheSame(UserStatusAndAvatar oldUser, UserStatusAndAvatar newUser) {
                // When this returns false, SortedList reports the row through onChanged and it is
                // bound again.
                return ((oldUser != null) && (oldUser.equals(newUser)));
            }

            @Override
            public boolean areItemsTheSame(UserStatusAndAvatar user1, UserStatusAndAvatar user2) {
                // Identity is the user id, which is also the key used to look up the user's map
                // marker.
                return ((user1 != null) && (user1.getId().equals(user2.getId())));
            }
        });

        // The view model gets this very list, so edits made through it run the callbacks above.
        parentViewModel.setActiveGroupUsers(activeGroupUsers);

        userList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // whatever the scroll state change, the last selected position is reset
                parentViewModel.setLastSelectedPosition(-1);
                UserAvatarListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public class BindingHolder extends RecyclerView.ViewHolder {

        private final LayoutListItemAvatarBinding binding;
        /**
         * Set on every bind; records the position this row was last bound at.
         */
        private int position;
        private final View.OnClickListener listener;

        public BindingHolder(View rootView) {
            super(rootView);

            // Attaches the generated item binding to the inflated row so onBindViewHolder can
            // reach its views.
            binding = DataBindingUtil.bind(rootView);
            listener = getOnClickListener();
            // The whole row is the click target, not only the avatar image.
            rootView.setOnClickListener(listener);
            rootView.setClickable(true);
        }

        private View.OnClickListener getOnClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View contactImageFromListItem) {
                    Context context = contactImageFromListItem.getContext();
                    final int adapterPosition = getAdapterPosition();
                    // NO_POSITION occurs while a layout is pending or after the row was removed;
                    // returning early avoids activeGroupUsers.get(-1).
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    UserStatusAndAvatar actualItem = activeGroupUsers.get(adapterPosition);
                    ImageView userActionRequestIcon = parentBinding.userPanelImport.userActionRequest;
                    TextView userActionRequestTextView = parentBinding.userPanelImport.userActionRequestText;

                    // if true, we're deselecting the currently selected item
                    boolean deselectCurrentItem = (getAdapterPosition() == parentViewModel.getLastSelectedPosition());

                    // The action panel switches to the clear-all icon and text on every tap,
                    // whether it selects or deselects.
                    userActionRequestIcon.setColorFilter(context.getResources().getColor(R.color.all_white_opaque));
                    userActionRequestIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_clear_white_24dp));
                    userActionRequestTextView.setText(context.getString(R.string.message_action_help_clear_all));

                    try {
                        // Markers are keyed by user id; when there is no marker the camera stays
                        // where it is.
                        Marker concernedIndicator = (Marker) parentViewModel.getMapMarkers().get(actualItem.getId());
                        if (concernedIndicator != null) {
                            // Moves the camera to the marker at zoom level 12.
                            googleMapObject.animateCamera(CameraUpdateFactory.newLatLngZoom(concernedIndicator.getPosition(), 12));
                        }
                    }
                    catch (Exception e) {
                        // no marker for this user, or no map yet
                        OBLog.w(ActiveGroupFragment.class, "user has clicked on a user avatar with no marker, or there is no map; generating error: " + e.getMessage());
                        e.printStackTrace();
                        // Also records the failure as a custom "Warning" event through Answers.
                        Answers.getInstance().logCustom(new CustomEvent("Warning").putCustomAttribute("CurrentGroupFragment", "user has clicked on a user avatar with no marker, or there is no map"));
                    }

                    // This toggles the selection. With row 2 selected, tapping row 2 stores -1 and
                    // every row returns to full alpha; tapping row 4 stores 4 and dims all the
                    // others.
                    parentViewModel.setLastSelectedPosition(deselectCurrentItem ? -1 : getAdapterPosition());
                    // A full rebind is needed because every row's alpha depends on the new
                    // selection, not only the tapped row's.
                    UserAvatarListAdapter.this.notifyDataSetChanged();
                }
            };
        }

        public LayoutListItemAvatarBinding getBinding() {
            return binding;
        }

        /**
         * Only stores the bound position; the click handler reads getAdapterPosition instead.
         */
        public void setListenerForPosition(int position) {
            this.position = position;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int i) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        return new BindingHolder(LayoutInflater.from(vg.getContext()).inflate(R.layout.layout_list_item_avatar, vg, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rHolder, int position) {
        // The payload-free bind passes an empty list so both overloads run the same code.
        onBindViewHolder(rHolder, position, new ArrayList<>());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rHolder, int position, List payloads) {
        if (rHolder instanceof BindingHolder) {
            UserStatusAndAvatar user = activeGroupUsers.get(position);
            String presence = user.getPresence();
            LayoutListItemAvatarBinding itemBinding = ((BindingHolder) rHolder).getBinding();
            View rootView = itemBinding.getRoot();
            Context localContext = rootView.getContext();
            Resources localResources = localContext.getResources();
            // This view receives the circle-cropped x100 avatar below; its border is white70pc for
            // offline, white54pc for muted and plain white for any other presence.
            ImageView contactImage = itemBinding.contactImage;

            // The animation starts on each bind, so rows bound again after notifyDataSetChanged
            // fade from their current alpha to the new target.
            getAnimationForSelectOrEntrance(rootView, position, parentViewModel.getLastSelectedPosition(), localResources).start();

            // avatar border color depends on the presence
            Picasso.with(localContext)
                    .load(user.getAvatars().getX100())
                    .transform(new CircleTransform(localContext, localResources.getColor("offline".equals(presence) ? R.color.white70pc : "muted".equals(presence) ? R.color.white54pc : R.color.white)))
                    .into(contactImage);

            itemBinding.contactName.setText(user.getFirstName());
            // INVISIBLE rather than GONE keeps the marker's space, so rows without it are laid out
            // the same.
            itemBinding.leaderMarker.setVisibility(user.isLeader() ? View.VISIBLE : View.INVISIBLE);

            ((BindingHolder) rHolder).setListenerForPosition(position);
        }
    }

    /**
     * The target alpha is 1.0 when there is no selection (-1) or this row is the selected one, and
     * the itemIneligibleVisibility dimension otherwise. With row 3 selected, row 5 is dimmed while
     * row 3 stays at 1.0.
     */
    private AnimatorSet getAnimationForSelectOrEntrance(View animatedImage, int currentPosition, int lastSelectedPosition, Resources resources) {
        // items other than the selected one are dimmed while a selection exists
        return defineAlphaAnimatorForImage(
                animatedImage,
                (long) ResourcesUtils.getFloatDimen(R.dimen.mediumAnimation, resources),
                (lastSelectedPosition != -1) && (lastSelectedPosition != currentPosition) ? ResourcesUtils.getFloatDimen(R.dimen.itemIneligibleVisibility, resources) : 1.0f
        );
    }

    /**
     * Given a single value, ObjectAnimator animates from the view's current alpha to that value.
     * The duration arrives as a float dimension cast to long, so any fractional part is dropped.
     */
    private AnimatorSet defineAlphaAnimatorForImage(View image, long duration, float alpha) {
        AnimatorSet alphaAnimation = new AnimatorSet();
        alphaAnimation.playTogether(
                ObjectAnimator.ofFloat(
                        image,
                        View.ALPHA,
                        alpha
                )
        );

        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setDuration(duration);

        return alphaAnimation;
    }

    @Override
    public int getItemCount() {
        // The row count always follows the sorted list, so the callbacks' notifications agree with
        // it.
        return activeGroupUsers.size();
    }
}
