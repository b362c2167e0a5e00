/*
 * Renders one titled section of group members inside a sectioned RecyclerView. The header shows
 * the section's title, plus a leader message in the leaders section. Each row shows a member's
 * avatar, name, organization and a leader icon. Swiping a row to reveal a remove action, and
 * clicking the leader icon, are wired only after setIsCurrentUserLeader(true). Both actions go to
 * the DataChangeListener with this section's type and the member's Profile. The last row that
 * finished opening is kept in previousItemholder, so starting to open another row closes it.
 */
package com.telnetec.obiwan.presenters.editgroup;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SwipeLayout;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.frameworks.util.Util;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GroupMembersSection extends StatelessSection {


    /**
     * Each constant carries the label that HeaderViewHolder puts in the section title through
     * getMembersType.
     */
    public enum GroupMembersType {
        LEADERS("Leaders"),
        OTHER_MEMBERS("Other Members");

        public String getMembersType() {
            return membersType;
        }

        private final String membersType;

        GroupMembersType(String membersType) {
            this.membersType = membersType;
        }
    }


    private List<Profile> profiles;
    private GroupMembersType groupMembersType;
    /**
     * Read at bind time to decide whether a row can swipe and gets action listeners. The
     * leader-icon click checks it again. It defaults to false, so a section is read-only until the
     * owner sets it.
     */
    private boolean isCurrentUserLeader = false;
    /**
     * Shared by every row of this section; it names the one row allowed to stay open.
     */
    private ItemViewHolder previousItemholder;

    private DataChangeListener listener;

    public void setListener(DataChangeListener listener) {
        this.listener = listener;
    }

    public void setIsCurrentUserLeader(boolean isCurrentUserLeader) {
        this.isCurrentUserLeader = isCurrentUserLeader;
    }

    /**
     * The two layout ids are the header and item layouts. The list is kept by reference, so the
     * row count follows whatever list this field currently points to.
     */
    public GroupMembersSection(GroupMembersType groupMembersType, List<Profile> profiles) {
        super(R.layout.group_members_header_view_holder, R.layout.group_member_item);
        this.profiles = profiles;
        this.groupMembersType = groupMembersType;
    }

    @Override
    public int getContentItemsTotal() {
        // After setFilteredList this is the size of the filtered list.
        return profiles.size();
    }


    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        // The item layout's root must be a RelativeLayout, or this cast throws.
        return new ItemViewHolder((RelativeLayout) view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        Context c = itemViewHolder.rootView.getContext();
        // Holders are recycled, so every view state below is set explicitly on each bind rather
        // than assumed from inflation.
        final Profile profile = profiles.get(position);
        itemViewHolder.memberOrg.setText(profile.getOrganizationName());
        itemViewHolder.memberName.setText(profile.getName());

        // Picasso fetches the avatar URL from getAvatars().getX120() asynchronously into the row's
        // image view.
        Picasso.with(c)
                .load(profile.getAvatars().getX120())
                .into(itemViewHolder.groupMemberImageView);

        setLeaderImage(itemViewHolder, position);

        // A recycled holder may still carry the tint from an earlier reveal or be left open, so
        // the row is reset to white and closed immediately before swipe is decided.
        itemViewHolder.groupMemberLayout.setBackgroundColor(Color.WHITE);
        // Reset this item's swipe layout to closed
        itemViewHolder.swipeLayout.close(true);

        if (!isCurrentUserLeader) {
            // If current user is not a leader, disable swiping
            itemViewHolder.swipeLayout.setSwipeEnabled(false);
        } else {
            itemViewHolder.swipeLayout.setSwipeEnabled(true);
            // setLeaderImage has already run above, so the clickable check below sees this row's
            // current icon state.
            setSwipeMode(itemViewHolder, position);
            setSwipeLayoutListener(itemViewHolder);
            setRemoveButtonClickListener(itemViewHolder, position);

            // Set leader image click listener only if needed
            if (itemViewHolder.leaderImgView.isClickable()) {
                setLeaderImageClickListener(itemViewHolder, position);
            }

        }
    }

    /**
     * The profile is captured at bind time. A click hands it to the listener together with this
     * section's type, so the listener can tell which section the member was in.
     */
    private void setLeaderImageClickListener(final ItemViewHolder itemViewHolder, final int position) {
        final Profile profile = profiles.get(position);
        itemViewHolder.leaderImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && isCurrentUserLeader)
                    listener.changeMemberStatus(groupMembersType, profile);
            }
        });
    }

    /**
     * The bottom view is revealed from the right edge in LayDown mode.
     */
    private void setSwipeMode(final ItemViewHolder itemViewHolder, int position) {
        // Set show mode
        itemViewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        // Set drag edge
        itemViewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, itemViewHolder.rootView.findViewById(R.id.clickable_bottom_view));


        // Add revealListener
        itemViewHolder.swipeLayout.removeAllRevealListeners(R.id.clickable_bottom_view);
        itemViewHolder.swipeLayout.addRevealListener(R.id.clickable_bottom_view, new SwipeLayout.OnRevealListener() {
            @Override
            public void onReveal(View child, SwipeLayout.DragEdge edge, float fraction, int distance) {
                int mNormalBackgroundColor = Color.parseColor("#ffffff");
                int mTouchedBackgroundColor = Color.parseColor("#" + "BDC5CE");
                // The drag fraction is blended by Util.evaluateColor between the normal and
                // touched colors, so the row's tint follows the swipe.
                int color = Util.evaluateColor(fraction, mNormalBackgroundColor, mTouchedBackgroundColor);
                itemViewHolder.groupMemberLayout.setBackgroundColor(color);
            }
        });

    }

    /**
     * Examples: a LEADERS row gets the leaderless icon and is clickable. An OTHER_MEMBERS row with
     * an organization id gets the leadership icon and is clickable. One without an organization id
     * gets the leader icon and is not clickable.
     */
    private void setLeaderImage(final ItemViewHolder itemViewHolder, int position) {
        Context context = itemViewHolder.rootView.getContext();
        Profile profile = profiles.get(position);
        switch (groupMembersType) {
            case LEADERS:
                itemViewHolder.leaderImgView.setBackground(context.getResources().getDrawable(R.drawable.grp_icon_leaderless));
                itemViewHolder.leaderImgView.setClickable(true);
                break;
            case OTHER_MEMBERS:
                if (profile.getOrganizationId() != null) {
                    // Set promote button
                    itemViewHolder.leaderImgView.setBackground(context.getResources().getDrawable(R.drawable.grp_icon_leadership));
                    itemViewHolder.leaderImgView.setClickable(true);
                } else {
                    // Set locked icon
                    itemViewHolder.leaderImgView.setBackground(context.getResources().getDrawable(R.drawable.grp_icon_leader));
                    itemViewHolder.leaderImgView.setClickable(false);
                }

                break;
        }
    }

    /**
     * The profile is looked up with profiles.get(position) when the click happens, so it reads
     * whatever list the section holds at that moment.
     */
    private void setRemoveButtonClickListener(final ItemViewHolder itemViewHolder, final int position) {
        // Set remove button click listener
        itemViewHolder.swipeLayout.findViewById(R.id.group_members_bottom_view)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.removeMember(groupMembersType, profiles.get(position));
                    }
                });
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        // The header needs the section type to pick its title and to decide whether the leader
        // message is shown.
        return new HeaderViewHolder(view, groupMembersType);
    }


    /**
     * Caches the view lookups for one member row; the inflated item layout must contain every id
     * found here.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout rootView;
        private final ImageView groupMemberImageView;
        private final ImageView leaderImgView;
        private final TextView memberOrg;
        private final TextView memberName;
        private final RelativeLayout groupMemberLayout;
        private final SwipeLayout swipeLayout;
        private final TextView removeLabel;
        private final RelativeLayout removedLabelLayout;
        private boolean isRemoved = false;

        public ItemViewHolder(RelativeLayout view) {
            super(view);
            rootView = view;
            groupMemberImageView = (ImageView) view.findViewById(R.id.image_group_member);
            leaderImgView = (ImageView) view.findViewById(R.id.imgview_group_member_leader);
            memberName = (TextView) view.findViewById(R.id.group_member_name);
            memberOrg = (TextView) view.findViewById(R.id.group_member_org);
            groupMemberLayout = (RelativeLayout) view.findViewById(R.id.group_member_layout);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.group_member_swipe_layout);
            removeLabel = (TextView) view.findViewById(R.id.group_members_remove_label);
            removedLabelLayout = (RelativeLayout) view.findViewById(R.id.group_members_removed_label);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView textViewTitle;
        private final TextView textViewMessage;

        public HeaderViewHolder(View view, GroupMembersType groupMembersType) {
            super(view);
            textViewTitle = (TextView) view.findViewById(R.id.group_members_header_title);
            textViewMessage = (TextView) view.findViewById(R.id.group_member_lead_msg_id);
            // The lead message shows only for LEADERS. For other sections it is GONE so it takes
            // no space.
            textViewMessage.setVisibility(groupMembersType == GroupMembersType.LEADERS ? View.VISIBLE : View.GONE);
            textViewTitle.setText(groupMembersType.getMembersType());
        }
    }

    /**
     * The section never edits its own list for these actions, so the implementer must change the
     * data and refresh the adapter.
     */
    public interface DataChangeListener {
        void changeMemberStatus(GroupMembersType groupMembersType, Profile member);

        void removeMember(GroupMembersType groupMembersType, Profile member);
    }


    /**
     * Only the reference is swapped; nothing here notifies the adapter, so the caller must refresh
     * the view.
     */
    public void setFilteredList(List<Profile> filteredList) {
        profiles = filteredList;
    }

    private void setSwipeLayoutListener(final ItemViewHolder itemViewHolder) {
        // Old swipe listeners are removed because the holder is reused; otherwise each bind would
        // add another.
        itemViewHolder.swipeLayout.removeAllSwipeListener();
        itemViewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {
                // When a different row was the last one opened, it is closed with animation as
                // this one starts opening, so one row at most stays open.
                if (previousItemholder != null && !itemViewHolder.equals(previousItemholder)) {
                    previousItemholder.swipeLayout.close(true, true);
                }
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // Shakes the remove icon for 500 ms after a 100 ms delay, then records this row as
                // the open one.
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .delay(100)
                        .playOn(itemViewHolder.swipeLayout.findViewById(R.id.group_members_remove_icon));
                previousItemholder = itemViewHolder;
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                // The reveal listener leaves the last blended tint on the row, so it is reset to
                // white once the row closes.
                itemViewHolder.groupMemberLayout.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });
    }
}
