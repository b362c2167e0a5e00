/*
 * Shows a list of Profile rows, each with the contact's name and either a round downloaded avatar
 * or an initials badge, and narrows the list by a typed prefix. Every read (getCount, getItem,
 * getView) goes through the data field, not ArrayAdapter's own storage. data starts as the
 * constructor's list and is replaced whenever the filter publishes results. The first filter run
 * snapshots the full list into mOriginalValues, and every later query runs against that snapshot,
 * so an empty query brings the whole list back. Android runs performFiltering on a worker thread
 * and publishResults on the UI thread, which is why the snapshot copies are taken under mLock.
 */
package com.telnetec.obiwan.presenters.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.frameworks.util.CircleTransform;
import com.telnetec.obiwan.presenters.util.ContactsViewHolder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SimpleContactAdapter extends ArrayAdapter<Profile> {

    /**
     * Looked up lazily on the first getView call and reused for every later row.
     */
    private LayoutInflater inflater = null;
    /**
     * The list currently shown: the constructor's list until the first filter result, then
     * whatever the filter last published.
     */
    private List<Profile> data;
    /**
     * Guards the copies made from mOriginalValues, which are taken on the filter's worker thread.
     */
    private final Object mLock = new Object();
    private ProfileFilter mFilter;
    /**
     * Stays null until the first filter run, then holds a copy of data from that moment; profiles
     * added to the constructor's list afterwards are not seen by later queries.
     */
    private List<Profile> mOriginalValues;

    public SimpleContactAdapter(Context context, int resource, List<Profile> contactsList) {
        super(context, resource, contactsList);
        data = contactsList;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Profile getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a profile's id changes whenever filtering changes its
        // position.
        return position;
    }

    @Override
    public View getView(int position, View vi, ViewGroup parent) {
        // This fresh holder is used only for a newly inflated row; a recycled row swaps it for the
        // holder stored in its tag.
        ContactsViewHolder contactHolder = new ContactsViewHolder();

        if (inflater == null)
            inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row looks up its child views once and keeps them in the tag, so recycled rows skip
        // findViewById.
        if (vi == null) {
            vi = inflater.inflate(R.layout.contact_item, parent, false);
            contactHolder.setContactAvatarDefault((TextView) vi.findViewById(R.id.contact_default_avatar));
            contactHolder.setContactAvatar((ImageView) vi.findViewById(R.id.contact_avatar_view));
            contactHolder.setContactName((TextView) vi.findViewById(R.id.contact_name));
            ImageView addContactButton = (ImageView) vi.findViewById(R.id.action_add);
            // INVISIBLE rather than GONE keeps the button's space, so the row layout stays the
            // same as where the button is shown.
            addContactButton.setVisibility(View.INVISIBLE);
            contactHolder.setAddContact(addContactButton);
            vi.setTag(contactHolder);
        } else {
            contactHolder = (ContactsViewHolder) vi.getTag();
        }

        final Profile contact = data.get(position);
        contactHolder.getContactName().setText(contact.getName());


        // Falls back to the initials badge when there are no avatars or getX100() is null;
        // otherwise the image is loaded from that value.
        if (contact.getAvatars() == null || contact.getAvatars().getX100() == null) {
            setDefaultAvatar(contact, contactHolder);
        } else {
            setAvatar(contact, contactHolder);
        }
        return vi;
    }

    private void setAvatar(final Profile contact, final ContactsViewHolder contactHolder) {

        CircleTransform myTransform = new CircleTransform(getContext(), getContext().getResources().getColor(R.color.background_primary));

        contactHolder.getContactAvatarDefault().setVisibility(View.GONE);
        contactHolder.getContactAvatar().setVisibility(View.VISIBLE);

        // The loaded image is resized to the initials badge's layout size, so both kinds of avatar
        // take up the same space.
        final int width = contactHolder.getContactAvatarDefault().getLayoutParams().width;
        final int height = contactHolder.getContactAvatarDefault().getLayoutParams().height;

        // Picasso loads asynchronously and shows avatar_default while loading and on error;
        // targeting the same ImageView again cancels that view's earlier request, which matters
        // for recycled rows.
        Picasso.with(getContext())
                .load(contact.getAvatars().getX100())
                .resize(width, height)
                .transform(myTransform)
                .centerCrop()
                .placeholder(R.drawable.avatar_default)
                .error(R.drawable.avatar_default)
                .into(contactHolder.getContactAvatar());
    }

    private void setDefaultAvatar(Profile contact, ContactsViewHolder contactHolder) {
        contactHolder.getContactAvatar().setVisibility(View.GONE);
        contactHolder.getContactAvatarDefault().setVisibility(View.VISIBLE);
        contactHolder.getContactAvatarDefault().setText(contact.getInitials());

        if (contact != null && contact.getId() != null && contact.getStatus() != null)
            contactHolder.getContactAvatarDefault().setBackgroundResource(R.drawable.avatar_default);
        else
            contactHolder.getContactAvatarDefault().setBackgroundResource(R.drawable.avatar_default);
    }

    /**
     * An {@link android.widget.Filter} used for finding the contacts whose name, or a word of it,
     * starts with the typed prefix.
     */
    @Override
    public android.widget.Filter getFilter() {
        // A single filter instance is created on first use and reused for every query.
        if (mFilter == null) {
            mFilter = new ProfileFilter();
        }
        return mFilter;
    }

    private class ProfileFilter extends android.widget.Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<Profile>(data);
                }
            }

            if (prefix != null && prefix.length() != 0) {
                // Both sides are lowercased, so matching ignores case: with prefix "jo", "John
                // Smith" matches on the whole name and "Anna Jones" on the word "jones", while
                // "Bojo Lee" does not match.
                final String prefixString = prefix.toString().toLowerCase();

                ArrayList<Profile> values;
                synchronized (mLock) {
                    // The snapshot is copied under the lock so the loop below never iterates a
                    // list that another thread is copying.
                    values = new ArrayList<Profile>(mOriginalValues);
                }

                final ArrayList<Profile> newValues = new ArrayList<>();

                for (Profile value : values) {
                    // Null profiles and profiles without a name never match a non-empty prefix.
                    if (value != null && value.getName() != null) {
                        final String valueText = value.getName().toLowerCase();
                        // First match against the whole, non-splitted value
                        if (valueText.startsWith(prefixString)) {
                            newValues.add(value);
                        } else {
                            // Splits on single spaces only; the break keeps a profile from being
                            // added once for each matching word.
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

            } else {
                // A null or empty prefix returns a copy of the full snapshot, undoing any earlier
                // narrowing.
                synchronized (mLock) {
                    ArrayList<Profile> list = new ArrayList<>(mOriginalValues);
                    results.values = list;
                    results.count = list.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the filter result; zero matches invalidates the data
            // rather than just notifying a change.
            data = (List<Profile>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
