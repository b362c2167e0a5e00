/*
 * Click handler that opens GroupSettingsActivity for a result with request code 1000; the clicked
 * view's context must be MainActivity itself, or the cast throws.
 */
package com.telnetec.obiwan.presenters.main;

import android.content.Intent;
import android.view.View;

import com.telnetec.obiwan.venus.groupsettings.GroupSettingsActivity;

public class MainActivityActionHandlers {

    public void editGroup(View view){
        Intent intent = new Intent(view.getContext(), GroupSettingsActivity.class);
        ((MainActivity) view.getContext()).startActivityForResult(intent, 1000);
    }

}
