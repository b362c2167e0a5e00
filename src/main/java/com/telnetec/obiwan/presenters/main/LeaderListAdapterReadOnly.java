/*
 * A RecyclerView adapter for the right drawer that lists the users of the active managed group.
 * Leaders come first, then everyone else, each ordered by name. A SortedList backs the adapter,
 * and its callback turns every insert, remove, move and change into the matching adapter
 * notification. The same SortedList instance is handed to MainActivityViewModel. Rows pick one of
 * two holder types by leader flag, and bindings mark the first row of each section so the item
 * decorations can draw section titles and dividers.
 */
package com.telnetec.obiwan.presenters.main;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.databinding.ActivityMainBinding;
import com.telnetec.obiwan.databinding.LayoutLeaderListUserItemBinding;
import com.telnetec.obiwan.frameworks.util.OrderedStringsUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.views.drawerLayouts.LeaderDrawerDividerItemDecoration;
import com.telnetec.obiwan.views.drawerLayouts.LeaderDrawerLeaderTitleItemDecoration;
import com.telnetec.obiwan.views.drawerLayouts.LeaderDrawerOtherTitleDecoration;
import com.telnetec.obiwan.views.main.MainActivityViewModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LeaderListAdapterReadOnly extends RecyclerView.Adapter {

    private SortedList<UserStatusAndAvatar> activeGroupUsers;

    public static void initializeRightDrawerListAdapter(RecyclerView rightDrawerLeaderList, Boolean readOnly) {
        // The RecyclerView must sit inside a layout bound as ActivityMainBinding, because the
        // adapter reads the list view and the view model from that binding.
        final ActivityMainBinding binding = DataBindingUtil.findBinding(rightDrawerLeaderList);
        rightDrawerLeaderList.setAdapter(new LeaderListAdapterReadOnly(binding));
    }


    private LeaderListAdapterReadOnly(ActivityMainBinding binding) {


        final RecyclerView rightDrawerLeaderList = binding.rightDrawerLeaderList;
        final MainActivityViewModel mainActivityViewModel = binding.getViewModel();
        final Context context = rightDrawerLeaderList.getContext();

        activeGroupUsers = new SortedList<>(UserStatusAndAvatar.class, new SortedList.Callback<UserStatusAndAvatar>() {
            @Override
            public int compare(UserStatusAndAvatar o1, UserStatusAndAvatar o2) {
                int compareResult = 0;
                if (o1 != null && o2 != null) {
                    // Leaders map to rank 0 and others to rank 1. The ranks and the case-folded
                    // names are passed to OrderedStringsUtil to decide the order. If either item
                    // is null, the comparison returns 0.
                    int pos1 = o1.isLeader() ? 0 : 1;
                    int pos2 = o2.isLeader() ? 0 : 1;
                    compareResult = OrderedStringsUtil.compareOrderThenAlphaBetaCharacters(
                            pos1, pos2,
                            Util.asList(o1.getName().toUpperCase().toLowerCase()),
                            Util.asList(o2.getName().toUpperCase().toLowerCase()));
                }
                return compareResult;
            }

            @Override
            public void onInserted(int position, int count) {
                LeaderListAdapterReadOnly.this.notifyItemRangeInserted(position, count);
                // Any insert marks the view model as being in a managed group. Nothing in this
                // callback clears the flag on removal.
                if (LeaderListAdapterReadOnly.this.activeGroupUsers.size() != 0) {
                    mainActivityViewModel.setIsInManagedGroup(true);
                }
            }

            @Override
            public void onRemoved(int position, int count) {
                LeaderListAdapterReadOnly.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) rightDrawerLeaderList.getLayoutManager();
                // The first fully visible position is recorded before the move and scrolled back
                // to afterwards, so a reorder does not shift the user's view. The cast requires a
                // LinearLayoutManager.
                final int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                LeaderListAdapterReadOnly.this.notifyItemMoved(fromPosition, toPosition);
                layoutManager.scrollToPositionWithOffset(first, 0 /* offset */);
            }

            @Override
            public void onChanged(int position, int count) {
                LeaderListAdapterReadOnly.this.notifyItemRangeChanged(position, count);
            }

            @Override
            public boolean areContentsTheSame(UserStatusAndAvatar oldItem, UserStatusAndAvatar newItem) {
                // SortedList uses equality to decide whether a row needs a change notification,
                // and the id match below to decide whether an added item replaces an existing row.
                return oldItem != null && oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(UserStatusAndAvatar item1, UserStatusAndAvatar item2) {
                return item1 != null && item1.getId().equals(item2.getId());
            }
        });

        // The view model holds this same list object.
        mainActivityViewModel.setUsersInManagedGroup(activeGroupUsers);

        // Add Decoration for Group Users to show section header above each group type
        LeaderDrawerLeaderTitleItemDecoration leaderTitleItemDecoration = new LeaderDrawerLeaderTitleItemDecoration(context);
        // The decorations are added in the order divider, leader title, then other-user title.
        rightDrawerLeaderList.addItemDecoration(new LeaderDrawerDividerItemDecoration(context));
        rightDrawerLeaderList.addItemDecoration(leaderTitleItemDecoration);
        rightDrawerLeaderList.addItemDecoration(new LeaderDrawerOtherTitleDecoration(context));
    }

    public interface BindingHolder {
        LayoutLeaderListUserItemBinding getBinding();
    }

    /**
     * UserLeader ItemHolder
     */
    public class LeaderItemHolder extends RecyclerView.ViewHolder implements BindingHolder {

        private final LayoutLeaderListUserItemBinding binding;

        public LeaderItemHolder(final View itemView) {
            super(itemView);
            binding = DataBindingUtil.bind(itemView);
            // The section flag starts false and is set properly each time the holder is bound.
            binding.setFirstOfGroup(false);
        }

        @Override
        public LayoutLeaderListUserItemBinding getBinding() {
            return binding;
        }
    }

    /**
     * Non-Leader ItemHolder
     */
    public class OtherUserItemHolder extends RecyclerView.ViewHolder implements BindingHolder {

        private final LayoutLeaderListUserItemBinding binding;

        public OtherUserItemHolder(final View itemView) {
            super(itemView);
            binding = DataBindingUtil.bind(itemView);
            binding.setFirstOfGroup(false);
        }

        @Override
        public LayoutLeaderListUserItemBinding getBinding() {
            return binding;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Leader rows use the layout id as their view type, and all other rows use 0. Both inflate
        // the same layout and differ only in holder class, which onBindViewHolder checks.
        return viewType == R.layout.layout_leader_list_user_item ?
               // Return a new holder instance
               new LeaderItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_list_user_item, parent, false)) :
               // Return second new holder instance of DIFFERENT HOLDER TYPE
               new OtherUserItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_list_user_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A bind without payloads forwards an empty list. The payload-aware overload binds every
        // field regardless of payloads.
        onBindViewHolder(holder, position, new ArrayList<>());
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position, final List payloads) {
        boolean holderIsOtherUser = holder instanceof OtherUserItemHolder;

        if (holderIsOtherUser || holder instanceof LeaderItemHolder) {
            final UserStatusAndAvatar userStatusAndAvatar = activeGroupUsers.get(position);
            final LayoutLeaderListUserItemBinding binding = ((BindingHolder) holder).getBinding();
            final Context context = binding.getRoot().getContext();
            final ImageView avatar = binding.userAvatar;

            // Picasso loads the 60-size avatar asynchronously into the row's image view.
            Picasso.with(context)
                   .load(userStatusAndAvatar.getAvatars().getX60())
                   .into(avatar);

            binding.userName.setText(userStatusAndAvatar.getName());
            binding.userOrgName.setText(userStatusAndAvatar.getOrgName());

            // Example: for [leader Ann, leader Bob, other Cat], Ann and Cat are marked first of
            // their group and Bob is not. If there are no leaders, only position 0 is marked.
            binding.setFirstOfGroup(position == 0 ||
                                    (holderIsOtherUser && activeGroupUsers.get(position - 1).isLeader()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The leader flag alone decides the view type, which keeps holder type and section logic
        // in step with the sort order.
        return activeGroupUsers.get(position).isLeader() ? R.layout.layout_leader_list_user_item : 0;
    }

    @Override
    public int getItemCount() {
        return activeGroupUsers.size();
    }
}
