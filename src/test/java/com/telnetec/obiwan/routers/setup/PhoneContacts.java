package com.telnetec.obiwan.routers.setup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the phone's address book, served as the system contacts provider
 * (ContactsContract.AUTHORITY) from the people a test puts in it. E-mail rows answer
 * data/emails, number rows data/phones; "data1" is the address or the number.
 */
public class PhoneContacts extends ContentProvider {
    private static final List<String[]> people = new ArrayList<>();

    /** The phone's contacts from now on: one person (name, e-mail, phone). */
    public static void hold(String name, String email, String phone) {
        people.clear();
        people.add(new String[]{name, email, phone});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int kind = uri.getPathSegments().contains("emails") ? 1 : uri.getPathSegments().contains("phones") ? 2 : -1;
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] person : people) {
            if (kind < 0 || person[kind] == null) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = ContactsContract.Data.DATA1.equals(projection[i]) ? person[kind]
                        : ContactsContract.Contacts.DISPLAY_NAME.equals(projection[i]) ? person[0] : null;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
