/*
 * Adapts the list of groups for a ListView. Each row shows a name, a symbol or avatar, online and
 * offline member bars, the time since last activity, and a join hint while the current PTT device
 * isn't ready. Rows read from mGroupsList instead of the superclass's storage. ProfileFilter
 * snapshots that list into mOriginalValues on its first run and then replaces mGroupsList with the
 * matches, so getCount, getItem and getView all follow the filtered list. Avatar loads use Picasso
 * Targets kept in view tags, so a recycled row can cancel a stale load and restore its symbol
 * background.
 */
package com.telnetec.obiwan.presenters.groups;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.frameworks.util.DataUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class GroupAdapter extends ArrayAdapter<Group> {
    /** An instance of the private {@link LayoutInflater} for use in this object. */
    private static LayoutInflater sInflater = null;
    /**
     * Asked on every row whether the current device is ready, which decides if the join hint is
     * shown.
     */
    private final PttDeviceSwitcher pttDeviceSwitcher;

    /** A lock guarding copies of the group lists made while filtering. */
    private final Object mLock = new Object();

    /** A list of all the groups to display in their respective list items. */
    private List<Group> mGroupsList;

    /** A list of all the groups originally provided to the list of results. */
    private List<Group> mOriginalValues;

    /** An instance of the private {@link ProfileFilter} for use in this object. */
    private ProfileFilter mFilter;

    /** A private interface to all shared preferences. */
    private SharedPreferences mSharedPrefs;

    private Context context;


    /**
     * {@inheritDoc}
     *
     * @see {@link ArrayAdapter#ArrayAdapter(Context, int, List)}
     */
    public GroupAdapter(final Context context, final int textViewResourceId, final List<Group> groups, PttDeviceSwitcher pttDeviceSwitcher) {

        super(context, textViewResourceId, groups);

        this.mGroupsList = groups;
        this.mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.context = context;
        this.pttDeviceSwitcher = pttDeviceSwitcher;
    }

    /**
     * Returns the size of the group list as finally filtered (At this point,
     * {@link #mGroupsList} does not really contain the original data list).
     * @return The size of the group list.
     */
    @Override
    public int getCount() {
        return mGroupsList.size();
    }

    /**
     * {@inheritDoc}
     *
     * @see {@link ArrayAdapter#getItem(int)}.
     */
    @Override
    public Group getItem(final int position) {
        return mGroupsList.get(position);
    }

    /**
     * {@inheritDoc}
     *
     * @see {@link ArrayAdapter#getItemId(int)}.
     */
    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, so the same group gets a different id once the list is
        // filtered.
        return position;
    }

    /**
     * {@inheritDoc}
     *
     * @see {@link ArrayAdapter#getView(int, View, ViewGroup)}.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View listItem = convertView;

        if (sInflater == null) {
            sInflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (convertView == null) {
            listItem = sInflater.inflate(R.layout.group_list_item, parent, false);
        }

        final Group group = mGroupsList.get(position);

        int onlineUsersCount = group.getOnlineUserCount();
        // Offline is derived from the totals: 12 members with 5 online gives 7 offline.
        int offlineUsersCount = group.getMembercount() - group.getOnlineUserCount();

        RelativeLayout onlineUsers = (RelativeLayout) listItem.findViewById(R.id.group_item_online_users);
        RelativeLayout offlineUsers = (RelativeLayout) listItem.findViewById(R.id.group_item_offline_users);

        // Each bar's width comes from getViewWidth by mutating the existing layout params, capped
        // at ten tiles.
        onlineUsers.getLayoutParams().width = getViewWidth(onlineUsersCount);
        offlineUsers.getLayoutParams().width = getViewWidth(offlineUsersCount);


        final TextView groupName = (TextView) listItem.findViewById(R.id.group_name);
        final TextView groupIcon = (TextView) listItem.findViewById(R.id.group_symbol);
        if (convertView == null) {
            // A newly inflated row stores its original symbol background under the group_symbol
            // tag, so a later rebind without an avatar can restore it after the row showed an
            // image.
            groupIcon.setTag(R.id.group_symbol, groupIcon.getBackground());
        }
        final TextView joinText = (TextView) listItem.findViewById(R.id.group_join);
        final ImageView joinIcon = (ImageView) listItem.findViewById(R.id.group_icon);

        // The join hint is hidden when the device is ready; otherwise it is shown in the
        // unavailable color.
        if (pttDeviceSwitcher.getCurrentPttDevice().isReady()) {
            joinText.setVisibility(View.INVISIBLE);
            joinIcon.setVisibility(View.INVISIBLE);
        } else {
            int orange = listItem.getContext().getResources().getColor(R.color.color_guy_contact_footer_text_unavailable);
            joinText.setTextColor(orange);
            joinText.setVisibility(View.VISIBLE);
            joinIcon.setVisibility(View.VISIBLE);
        }


        TextView otherOnline = (TextView) listItem.findViewById(R.id.group_other_online);
        TextView otherOffline = (TextView) listItem.findViewById(R.id.group_other_offline);
        TextView lastJoinedText = (TextView) listItem.findViewById(R.id.group_last_joined_time);

        // Only ten tiles are drawn, so any excess appears as text: 14 online shows "+4", and 10 or
        // fewer shows nothing.
        if (onlineUsersCount > 10) {
            otherOnline.setText("+" + (onlineUsersCount - 10));
        } else {
            otherOnline.setText("");
        }

        if (offlineUsersCount > 10) {
            otherOffline.setText("+" + (offlineUsersCount - 10));
        } else {
            otherOffline.setText("");
        }

        if (group.getLastActivity() != 0) {
            // The last-activity value is in seconds and is multiplied by 1000L into milliseconds
            // for Date; 0 leaves the field blank.
            final Date date = new Date(group.getLastActivity() * 1000L);
            String lastJoined = DataUtil.getTimeElapsed(date);

            lastJoinedText.setText(lastJoined);
        } else {
            lastJoinedText.setText("");
        }

        groupName.setText(group.getName());
        groupIcon.setText(group.getSymbol());

        // The avatar loads only when its URL is non-null and non-empty. The Target is stored in a
        // tag because Picasso holds Targets only weakly, and without the tag it could be dropped
        // before the bitmap arrives.
        if (group.getAvatars() != null && group.getAvatars().getX120() != null && !group.getAvatars().getX120().isEmpty()) {
            Target target = loadGroupImage(groupIcon);
            groupIcon.setTag(R.id.group_icon, target);
            Picasso.with(context)
                    .load(group.getAvatars().getX120())
                    .into(target);
        } else {
            // With no URL, any load still pending from an earlier use of this recycled view is
            // cancelled so it cannot paint over this row, and the stored symbol background is
            // restored.
            Object pending = groupIcon.getTag(R.id.group_icon);
            if (pending instanceof Target) {
                Picasso.with(context).cancelRequest((Target) pending);
            }
            groupIcon.setBackground((Drawable) groupIcon.getTag(R.id.group_symbol));
        }

        return listItem;
    }

    /**
     * On success the symbol text is cleared and the bitmap becomes the view's background. On
     * failure the row keeps its symbol and only a log line is written.
     */
    private Target loadGroupImage(final TextView textView) {
        return new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                if (context != null) {
                    textView.setText("");
                    final Drawable drawableImage = new BitmapDrawable(
                            context.getResources(), bitmap);
                    textView.setBackground(drawableImage);
                }
            }

            @Override
            public void onBitmapFailed(final Drawable errorDrawable) {
                final String nameText = textView.getText().toString();
                OBLog.d(GroupAdapter.class,
                        "Failed to load image for " + nameText);
            }

            @Override
            public void onPrepareLoad(final Drawable placeHolderDrawable) {
                // No logic here
            }
        };
    }

    private int getViewWidth(int users) {

        // Width is the user count times the tile width of the circle drawable, capped at ten
        // tiles. For example, with a 24 px tile, 3 users give 72 and 15 users give 240.
        Bitmap bgTile = BitmapFactory.decodeResource(context.getResources(), R.drawable.group_icon_circle);

        float bgTileWidth = bgTile.getWidth();


        int value = users <= 10 ? Math.round(users * bgTileWidth) : Math.round(10 * bgTileWidth);


        return value;
    }


    /**
     * {@inheritDoc}
     *
     * @see {@link ArrayAdapter#getFilter()}.
     */
    @Override
    public Filter getFilter() {
        // Created once and reused, so the snapshot in mOriginalValues persists across searches.
        if (mFilter == null) {
            mFilter = new ProfileFilter();
        }
        return mFilter;
    }

    /**
     * ProfileFilter is an extension of the {@link Filter} class to handle
     * searching through the list of groups.
     */
    private class ProfileFilter extends Filter {
        /**
         * {@inheritDoc}
         *
         * @see {@link Filter#performFiltering(CharSequence)}.
         */
        @Override
        protected FilterResults performFiltering(final CharSequence prefix) {

            FilterResults results = new FilterResults();

            // The first run copies the current list under the lock, and this copy serves as the
            // full data set from then on.
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<Group>(mGroupsList);
                }
            }

            // A null or empty prefix returns a copy of the full snapshot, which clears the filter.
            if ((prefix == null) || (prefix.length() == 0)) {
                List<Group> list;
                synchronized (mLock) {
                    list = new ArrayList<Group>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                // Matching ignores case: a group matches when its whole name or any
                // space-separated word starts with the prefix. For example, "al" matches "Alpha
                // Team" and "North Alpha" but not "Halo". Groups with a null name are skipped.
                String prefixString = prefix.toString().toLowerCase();

                List<Group> values;
                synchronized (mLock) {
                    values = new ArrayList<Group>(mOriginalValues);
                }

                List<Group> newValues = new ArrayList<Group>();
                for (Group value : values) {
                    if (value != null && value.getName() != null) {
                        String valueText = value.getName().toLowerCase();

                        if (valueText.startsWith(prefixString)) {
                            newValues.add(value);
                        } else {
                            final String[] words = valueText.split(" ");
                            for (final String word : words) {
                                if (word.startsWith(prefixString)) {
                                    newValues.add(value);
                                    // Stopping at the first matching word keeps a group from being
                                    // added once per matching word.
                                    break;
                                }
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * {@inheritDoc}
         *
         * @see {@link Filter#publishResults(CharSequence, Filter.FilterResults)}
         */
        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // The filtered list replaces the reference the rows read from. An empty result
            // invalidates the data set instead of only reporting a change.
            mGroupsList = (List<Group>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
