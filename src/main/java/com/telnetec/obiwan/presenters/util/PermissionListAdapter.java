package com.telnetec.obiwan.presenters.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the permissions (or settings actions) the app is about to ask for, one per row, in a
 * pre-permission dialog.
 */
public class PermissionListAdapter extends ArrayAdapter<String> {

    /**
     * The resource argument is not used: every row is a plain one-line text item.
     */
    public PermissionListAdapter(Context context, int resource, ArrayList<String> permissions) {
        super(context, android.R.layout.simple_list_item_1, permissions);
    }

    /**
     * A permission is shown by its system label. Names that are not permissions, such as the
     * battery-optimisation settings action, are shown as they are.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        String name = getItem(position);
        try {
            PackageManager packageManager = getContext().getPackageManager();
            row.setText(packageManager.getPermissionInfo(name, 0).loadLabel(packageManager));
        } catch (PackageManager.NameNotFoundException e) {
            row.setText(name);
        }
        return row;
    }
}
