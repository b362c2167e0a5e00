package com.telnetec.obiwan.presenters.util;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one contact row, kept as the row's tag so a recycled row skips the lookups.
 * The add and remove icons are set only by the lists that show them.
 */
public class ContactsViewHolder {

    private TextView contactAvatarDefault;
    private ImageView contactAvatar;
    private TextView contactName;
    private ImageView addContact;
    private ImageView removeContact;

    public TextView getContactAvatarDefault() {
        return contactAvatarDefault;
    }

    public void setContactAvatarDefault(TextView contactAvatarDefault) {
        this.contactAvatarDefault = contactAvatarDefault;
    }

    public ImageView getContactAvatar() {
        return contactAvatar;
    }

    public void setContactAvatar(ImageView contactAvatar) {
        this.contactAvatar = contactAvatar;
    }

    public TextView getContactName() {
        return contactName;
    }

    public void setContactName(TextView contactName) {
        this.contactName = contactName;
    }

    public ImageView getAddContact() {
        return addContact;
    }

    public void setAddContact(ImageView addContact) {
        this.addContact = addContact;
    }

    public ImageView getRemoveContact() {
        return removeContact;
    }

    public void setRemoveContact(ImageView removeContact) {
        this.removeContact = removeContact;
    }
}
