/*
 * Data-binding adapter for the rightDrawerLocked attribute: true locks the right drawer container
 * closed, false unlocks it.
 */
package com.telnetec.obiwan.presenters.main;

import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.support.v4.widget.DrawerLayout;

import com.telnetec.obiwan.databinding.ActivityMainBinding;

public class MainActivityRightDrawerAdapter {

    @BindingAdapter("rightDrawerLocked")
    public static void setRightDrawerLocked(DrawerLayout rightDrawer, boolean locked) {
        // findBinding returns a binding only for the root of a layout bound to
        // ActivityMainBinding; otherwise mainBinding is null and reading its container throws.
        final ActivityMainBinding mainBinding = DataBindingUtil.findBinding(rightDrawer);
        if (locked) {
            rightDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mainBinding.rightDrawerLayoutContainer);
        } else {
            rightDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mainBinding.rightDrawerLayoutContainer);
        }
    }

}
