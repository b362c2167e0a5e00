/*
 * Holds the bindable state of the main activity: the current group's name, id, avatar URI and
 * leader flag, whether the user is in a managed group, and the sorted list of that group's users.
 * Each setter stores its value and then calls notifyPropertyChanged so bound views refresh. The
 * action handlers are created once with the model and handed out by reference.
 */
package com.telnetec.obiwan.views.main;

import android.databinding.BaseObservable;
import android.support.v7.util.SortedList;

import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.presenters.main.MainActivityActionHandlers;

/**
 * The view model for the MainActivity
 */
public class MainActivityViewModel extends BaseObservable {

    private boolean leaderOfCurrentGroup = false;
    private String currentGroupName;
    String currentGroupAvatartX120Uri;
    /**
     * Starts true and has no setter here, so the getter keeps returning true for the life of the
     * model.
     */
    Boolean initializeRightDrawerListAdapter = true;
    String currentGroupId;
    SortedList<UserStatusAndAvatar> usersInManagedGroup;

    /**
     * Built in the field initializer, so each model owns its own handler instance from
     * construction on, and getActionHandlers returns that same instance every time.
     */
    private MainActivityActionHandlers actionHandlers = new MainActivityActionHandlers();

    boolean isInManagedGroup = false;

    public MainActivityViewModel() {
    }

    public SortedList<UserStatusAndAvatar> getUsersInManagedGroup() {
        return this.usersInManagedGroup;
    }

    public void setUsersInManagedGroup(SortedList<UserStatusAndAvatar> usersInManagedGroup) {
        this.usersInManagedGroup = usersInManagedGroup;
        notifyPropertyChanged(26);
    }

    public Boolean getInitializeRightDrawerListAdapter() {
        return initializeRightDrawerListAdapter;
    }

    public MainActivityActionHandlers getActionHandlers() {
        return this.actionHandlers;
    }

    public String getCurrentGroupName() {
        return currentGroupName;
    }

    public void setCurrentGroupName(String currentGroupName) {
        this.currentGroupName = currentGroupName;
        notifyPropertyChanged(7);
    }

    public String getCurrentGroupAvatartX120Uri() {
        return currentGroupAvatartX120Uri;
    }

    public void setCurrentGroupAvatartX120Uri(String currentGroupAvatartX120Uri) {
        this.currentGroupAvatartX120Uri = currentGroupAvatartX120Uri;
        notifyPropertyChanged(5);
    }

    public void setCurrentGroupId(String currentGroupId) {
        this.currentGroupId = currentGroupId;
        notifyPropertyChanged(6);
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws
     * NullPointerException before any notification is sent.
     */
    public void setIsInManagedGroup(Boolean isInManagedGroup) {
        this.isInManagedGroup = isInManagedGroup;
        notifyPropertyChanged(10);
    }

    public boolean isInManagedGroup() {
        return this.isInManagedGroup;
    }

    public boolean isLeaderOfCurrentGroup() {
        return leaderOfCurrentGroup;
    }

    /**
     * Same unboxing as setIsInManagedGroup: a null argument throws instead of clearing the flag.
     */
    public void setLeaderOfCurrentGroup(Boolean leaderOfCurrentGroup) {
        this.leaderOfCurrentGroup = leaderOfCurrentGroup;
        notifyPropertyChanged(16);
    }

}
