/*
 * Feeds an AdapterView menu from a list of LeftMenuItem entries. Each row shows an icon chosen by
 * matching the entry's name against localized menu labels, the name text, and a counter badge.
 * Rows are inflated once and reused through a ViewHolder stored in the view's tag. The profile row
 * shows the local user's profile name, fetched through the hosting activity's state manager, in
 * place of its label. setData swaps the whole list and asks the view to redraw.
 */
package com.telnetec.obiwan.presenters.main;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.routers.TelneTecActivity;

import java.util.List;

class LeftMenuAdapter extends BaseAdapter {
    /**
     * Never null-checked: getCount, getItem and getView all dereference it, so a null list throws
     * NullPointerException.
     */
    private List<LeftMenuItem> data;
    private final TelneTecActivity mActivity;

    /**
     * Stores the caller's list reference as is, so later edits to that list appear only after
     * another notifyDataSetChanged.
     */
    public void setData(List<LeftMenuItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LeftMenuAdapter(Activity activity, List<LeftMenuItem> data) {
        // The activity must be an TelneTecActivity; any other Activity makes this cast throw
        // ClassCastException.
        mActivity = (TelneTecActivity) activity;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public LeftMenuItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the entry, when setData
        // reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LeftMenuItem entry = data.get(position);

        View vi = convertView;
        // A null convertView means there is no row to reuse yet: inflate one and cache its three
        // child views in a ViewHolder, so reused rows skip findViewById.
        if (vi == null) {
            // Inflated with a null parent, so the layout params on the root of left_menu_item are
            // not resolved against the list.
            vi = LayoutInflater.from(mActivity.getBaseContext()).inflate(R.layout.left_menu_item, null);
            final TextView itemNameHolder = (TextView) vi.findViewById(R.id.itemText);
            final ImageView itemIconHolder = (ImageView) vi.findViewById(R.id.itemIcon);
            final TextView itemNotificationCounterHolder = (TextView) vi.findViewById(R.id.notificationsCounter);
            vi.setTag(new ViewHolder(itemNameHolder, itemIconHolder, itemNotificationCounterHolder));
        }

        ViewHolder viewHolder = null;
        if (viewHolder == null && vi != null) {
            // Recover the holder from the tag; a tag of any other type leaves viewHolder null and
            // the row is returned without being filled in.
            final Object tag = vi.getTag();
            if (tag instanceof ViewHolder) {
                viewHolder = (ViewHolder) tag;
            }
        }


        if (entry != null && viewHolder != null) {
            if (viewHolder.itemIconHolder != null) {
                viewHolder.itemIconHolder.setImageResource(getImageResource(entry.getName()));
            }

            if (viewHolder.itemNameHolder != null) {

                final Resources res = vi.getResources();
                // The profile row is recognised by comparing its name with the localized profile
                // label, the same test getImageResource uses; if the user or profile is null,
                // setText is not called and the text view keeps its current text.
                if (res.getString(R.string.left_navigation_menu_profile).equals(entry.getName())) {
                    try {
                        User user = mActivity.getStateManager().getLocalUser();
                        if (user != null) {
                            if (user.getProfile() != null) {
                                viewHolder.itemNameHolder.setText(user.getProfile().getName());
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception from the state manager or user lookup is logged, and the
                        // row falls back to the plain profile label.
                        OBLog.e(LeftMenuAdapter.class, "Error retrieving user name");
                        ex.printStackTrace();
                        viewHolder.itemNameHolder.setText(res.getString(R.string.left_navigation_menu_profile));
                    }
                } else {
                    viewHolder.itemNameHolder.setText(entry.getName());
                }

            }

            if(viewHolder.itemNotificationCounterHolder != null){
                // A count of zero or less hides the badge with GONE, so it takes no space; a count
                // of 3 shows the text "3".
                if(entry.getCounter() > 0){
                    viewHolder.itemNotificationCounterHolder.setVisibility(View.VISIBLE);
                    viewHolder.itemNotificationCounterHolder.setText(entry.getCounter() + "");
                } else
                    viewHolder.itemNotificationCounterHolder.setVisibility(View.GONE);
            }
        }
        return vi;
    }

    /**
     * Maps a menu label to a drawable name. Later matches overwrite earlier ones, and a label that
     * matches none keeps the default ic_notif. getIdentifier then resolves the name in the app's
     * package at runtime and returns 0 when no drawable of that name exists.
     */
    private int getImageResource(String src) {
        String imageResourceFileName = "ic_notif";

        final Resources res = mActivity.getResources();
        if (res.getString(R.string.left_navigation_menu_profile).equals(src)) {
            imageResourceFileName = "ic_profile";
        }
        if (res.getString(R.string.left_navigation_menu_current_group).equals(src)) {
            imageResourceFileName = "ic_current_group";
        }
        if (res.getString(R.string.left_navigation_menu_groups).equals(src)) {
            imageResourceFileName = "ic_groups";
        }
        if (res.getString(R.string.left_navigation_menu_contacts).equals(src)) {
            imageResourceFileName = "ic_contacts";
        }
        if (res.getString(R.string.left_navigation_menu_faq_help_and_support).equals(src)) {
            imageResourceFileName = "ic_profile";
        }
        if (res.getString(R.string.left_navigation_menu_feedback).equals(src)) {
            imageResourceFileName = "ic_feedback";
        }
        if (res.getString(R.string.left_navigation_menu_settings).equals(src)) {
            imageResourceFileName = "ic_settings";
        }

        return mActivity.getResources().getIdentifier(imageResourceFileName, "drawable", mActivity.getApplicationContext().getPackageName());
    }


    /**
     * Caches a row's child views. Any of them may be null if the layout lacks that id, which
     * getView checks before each use.
     */
    private static class ViewHolder {

        /**
         * Holder for a text (name) associated with an item
         */
        public final TextView itemNameHolder;

        /**
         * Holder for an image associated with the item
         */
        public final ImageView itemIconHolder;

        /**
         * Holder for a text (notification counter) associated with an item
         */
        public final TextView itemNotificationCounterHolder;


        public ViewHolder(TextView mItemNameHolder, ImageView mItemIconHolder, TextView mItemNotificationCounterHolder) {
            this.itemNameHolder = mItemNameHolder;
            this.itemIconHolder = mItemIconHolder;
            this.itemNotificationCounterHolder = mItemNotificationCounterHolder;
        }
    }
}
