/*
 * Backs a list of contacts that can be added to or removed from a group: each row shows a name, an
 * avatar, and either an add or a remove icon, depending on whether that contact is already in the
 * group. A prefix filter narrows the rows. On first use it snapshots the full list into
 * originalValues and then always filters copies of that snapshot. publishResults swaps the
 * displayed list `data` for the result and reports it to an optional DataChangeListener. The row
 * methods read `data` rather than the superclass storage, so the filtered list is what the view
 * shows.
 */
package com.telnetec.obiwan.presenters.groups;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.GroupUser;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.CircleTransform;
import com.telnetec.obiwan.presenters.util.ContactsViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Adapter representing the contact list with add/remove icons next to contacts.
 * 
 */
public class ModifyGroupContactAdapter extends ArrayAdapter<GroupUser> {

    /**
     * Rows currently shown; it starts as the constructor's list and is replaced by each filter
     * result, which is why getCount, getItem and getView all read it.
     */
    private List<GroupUser> data;
    /**
     * Static, so one inflater is shared by every instance; it is created lazily on the first
     * getView call.
     */
    private static LayoutInflater inflater = null;
    private MatchProfileNameFilter filter;
    /**
     * Full unfiltered list, copied from data on the first filter pass and not refreshed
     * afterwards; an empty prefix restores exactly this snapshot.
     */
    private List<GroupUser> originalValues;
    /**
     * Guards copying into and out of originalValues, because performFiltering runs on the Filter's
     * worker thread.
     */
    private final Object lock = new Object();
    /**
     * Optional receiver of each new filtered list, set through setListener; when it is null,
     * notifications are skipped.
     */
    private ModifyGroupActivity.DataChangeListener dataChangeListener;

    ModifyGroupContactAdapter(Context context, int textViewResourceId,
                              List<GroupUser> objects) {
        super(context, textViewResourceId, objects);
        data = objects;
    }

    public int getCount() {
        return data.size();
    }

    public GroupUser getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so the same contact gets a different id once filtering
        // moves it.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // A fresh holder is built each call but only kept when a new row is inflated; recycled
        // rows reuse the holder stored in their tag.
        ContactsViewHolder contactViewHolder = new ContactsViewHolder();
        if (inflater == null)
            inflater = (LayoutInflater) getContext()
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {

            view = inflater.inflate(R.layout.contacts_pick_list_row, parent,
                    false);
            contactViewHolder.setContactAvatarDefault(((TextView) view
                    .findViewById(R.id.row_contact_avatar_default)));

            contactViewHolder.setContactAvatar(((ImageView) view
                    .findViewById(R.id.row_contact_avatar)));

            contactViewHolder.setContactName(((TextView) view
                    .findViewById(R.id.row_contact_name)));

            contactViewHolder.setAddContact((ImageView) view
                    .findViewById(R.id.row_contact_add));

            contactViewHolder.setRemoveContact((ImageView) view
                    .findViewById(R.id.row_contact_remove));

            view.setTag(contactViewHolder);

        } else {
            contactViewHolder = (ContactsViewHolder) view.getTag();
        }
        GroupUser contact = data.get(position);

        contactViewHolder.getContactName().setText(contact.getName());
        Timber.d("Contact: " + contact.getName() + " isInGroup: " + contact.isInGroup());
        // Exactly one of the two icons is visible: remove for a member and add for a non-member.
        if (contact.isInGroup()) {
            contactViewHolder.getAddContact().setVisibility(View.GONE);
            contactViewHolder.getRemoveContact().setVisibility(View.VISIBLE);
        } else {
            contactViewHolder.getAddContact().setVisibility(View.VISIBLE);
            contactViewHolder.getRemoveContact().setVisibility(View.GONE);
        }
        // The remote image is used only when an x100 avatar URL exists; otherwise the row falls
        // back to initials.
        if (contact.getAvatars() != null && contact.getAvatars().getX100() != null) {
            setAvatar(contact, contactViewHolder);
        } else {
            setDefaultAvatar(contact, contactViewHolder);
        }
        return view;
    }

    public Filter getFilter() {
        // A single filter is created lazily and reused, so the originalValues snapshot carries
        // over between filter calls.
        if (filter == null) {
            filter = new MatchProfileNameFilter();
        }
        return filter;
    }

    private class MatchProfileNameFilter extends Filter implements
            Filter.FilterListener {

        @Override
        public FilterResults performFiltering(CharSequence prefix) {
            Timber.d("Performing filtering for prefix: %s", prefix);
            FilterResults results = new FilterResults();

            // The snapshot is taken only on the first call; later replacements of data by
            // publishResults never overwrite it.
            if (originalValues == null) {
                synchronized (lock) {
                    originalValues = new ArrayList<GroupUser>(data);
                }
            }

            // A null or empty prefix yields a copy of the whole snapshot, with no call to the
            // listener here.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    List<GroupUser> list = new ArrayList<GroupUser>(
                            originalValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Matching is case-insensitive because both prefix and names are lowercased.
                String prefixString = prefix.toString().toLowerCase();

                List<GroupUser> values;
                synchronized (lock) {
                    values = new ArrayList<GroupUser>(originalValues);
                }

                final List<GroupUser> newValues = new ArrayList<>();
                for (GroupUser value : values) {
                    // Null entries and entries without a name are left out of a filtered result,
                    // although an empty prefix keeps them.
                    if (value != null && value.getName() != null) {
                        final String valueText = value.getName().toLowerCase();
                        // First match against the whole, non-splitted value
                        if (valueText.startsWith(prefixString)) {
                            newValues.add(value);
                        } else {
                            // Falls back to matching each space-separated word. For example, the
                            // prefix "jo" matches "Anna Jones" through "jones", while "nes"
                            // matches nothing. The break adds a contact at most once.
                            final String[] words = valueText.split(" ");
                            for (String word : words) {
                                if (word.startsWith(prefixString)) {
                                    newValues.add(value);
                                    break;
                                }
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
                Timber.d("Count: " + results.count);
                // In the non-empty case the listener hears the new list here, on the worker
                // thread, and again in publishResults.
                if (dataChangeListener != null)
                    dataChangeListener.setUpdatedDataList((List<GroupUser>) results.values);
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            Timber.d("Publish results");
            // publishResults runs on the UI thread, so data is swapped there before the views are
            // refreshed.
            data = (List<GroupUser>) results.values;
            if (dataChangeListener != null)
                dataChangeListener.setUpdatedDataList(data);
            // With zero matches the set is invalidated rather than only marked as changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public void onFilterComplete(int count) {
            Timber.d("Filter complete");
        }
    }

    /**
     * Set specific profile avatar
     *
     * @param contact the contact to work with
     * @param cvh     the view holder with views to style
     */
    private void setAvatar(Profile contact, ContactsViewHolder cvh) {
        CircleTransform myTransform;
        int avatarColringResourceId;

        // The online border colour and placeholder are used when the status is "online" or the
        // contact is the current user.
        if ("online".equals(contact.getStatus()) || contact.getId().equals(TelneTec.getUserId_2())) {
            myTransform = new CircleTransform(getContext(), getContext().getResources().getColor(R.color.colorStatusOnline));
            avatarColringResourceId = R.drawable.circle_grey_online;
        } else {
            myTransform = new CircleTransform(getContext(), getContext().getResources().getColor(R.color.colorStatusOffline));
            avatarColringResourceId = R.drawable.circle_grey_offline;
        }

        // custom transformed avatar only
        cvh.getContactAvatarDefault().setVisibility(View.GONE);
        cvh.getContactAvatar().setVisibility(View.VISIBLE);
        // The image is sized from the initials view's layout params, so both avatar forms take up
        // the same box.
        int width = cvh.getContactAvatarDefault().getLayoutParams().width;
        int height = cvh.getContactAvatarDefault().getLayoutParams().height;
        // reload/resize the avatar URL
        Picasso.with(getContext())
                .load(contact.getAvatars().getX100())
                .resize(width, height)
                .transform(myTransform)
                .centerCrop()
                .placeholder(avatarColringResourceId)
                .error(avatarColringResourceId)
                .into(cvh.getContactAvatar());
    }

    /**
     * Sets default profile avatar
     *
     * @param contact the contact to work with
     * @param cvh     the view holder with views to style
     */
    private void setDefaultAvatar(Profile contact, ContactsViewHolder cvh) {

        cvh.getContactAvatar().setVisibility(View.GONE);
        cvh.getContactAvatarDefault().setVisibility(View.VISIBLE);
        // The initials are set before the status checks choose the circle background.
        cvh.getContactAvatarDefault().setText(contact.getInitials());

        // A contact with no id or no status always gets the offline circle.
        if (contact == null || contact.getId() == null || contact.getStatus() == null) {
            cvh.getContactAvatarDefault().setBackgroundResource(R.drawable.circle_grey_offline);
        } else if ("online".equals(contact.getStatus()) || contact.getId().equals(TelneTec.getUserId_2())) {
            cvh.getContactAvatarDefault().setBackgroundResource(R.drawable.circle_grey_online);
        } else {
            cvh.getContactAvatarDefault().setBackgroundResource(R.drawable.circle_grey_offline);
        }
    }

    /**
     * Replaces any earlier listener; passing null turns off notifications from both filter
     * methods.
     */
    public void setListener(ModifyGroupActivity.DataChangeListener dataUpdateListener) {
        this.dataChangeListener = dataUpdateListener;
    }

}
