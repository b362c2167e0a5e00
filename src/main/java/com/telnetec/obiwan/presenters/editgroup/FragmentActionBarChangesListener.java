package com.telnetec.obiwan.presenters.editgroup;

/**
 * Lets an adapter change the save button of the hosting fragment's menu and finish its activity.
 * Implemented in {@link EditGroupLeadersFragment}
 */
public interface FragmentActionBarChangesListener {

    /**
     * Turns the save item of the fragment's menu on or off.
     */
    void setSaveButtonEnabled(boolean enabled);

    void finishActivity();
}
