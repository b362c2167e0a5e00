package com.telnetec.obiwan.venus.groupsettings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the phone's picture gallery, served as the media provider (MediaStore.AUTHORITY).
 * A picture a test puts in it answers content://media/external/images/media/{n}: its row holds the
 * file's path in the DATA column, and opening it reads the file.
 */
public class Gallery extends ContentProvider {
    private static final List<File> pictures = new ArrayList<>();

    /** Puts the picture file in the gallery; returns the address the gallery gives it. */
    public static Uri add(File picture) {
        pictures.add(picture);
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(pictures.size() - 1));
    }

    private static File picture(Uri uri) throws FileNotFoundException {
        int n = Integer.parseInt(uri.getLastPathSegment());
        if (n < 0 || n >= pictures.size()) {
            throw new FileNotFoundException(uri.toString());
        }
        return pictures.get(n);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA});
        try {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), picture(uri).getAbsolutePath()});
        } catch (FileNotFoundException e) {
            // no such picture: no rows
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(picture(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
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
