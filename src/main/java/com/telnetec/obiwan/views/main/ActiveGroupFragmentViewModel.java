/*
 * Holds the bindable state of the active group screen: the action handlers given at construction,
 * two flags, the local user's id and position, the sorted list of group users and the markers
 * placed on the map. Setters that call notifyPropertyChanged tell bound views to re-read that
 * property. The user list and the marker map are handed out by reference, so callers change them
 * in place.
 */
package com.telnetec.obiwan.views.main;

import android.databinding.BaseObservable;
import android.support.v7.util.SortedList;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.presenters.activegroup.ActiveGroupActionHandlers;

import java.util.HashMap;
import java.util.Map;

/**
 * The view model for the active group fragment
 */
public class ActiveGroupFragmentViewModel extends BaseObservable {

    final ActiveGroupActionHandlers activeGroupActionHandlers;
    boolean invitable = true;
    boolean initializeAdapter = true;
    /**
     * Starts at -1 until setLastSelectedPosition is called; the setter notifies bound views on
     * every call, even when the position is unchanged.
     */
    int lastSelectedPosition = -1;
    String localUserId;
    LatLng localUserLatLng;
    SortedList<UserStatusAndAvatar> activeGroupUsers;

    /**
     * Final and returned live by getMapMarkers, so callers add and remove String-keyed markers
     * directly in this one map.
     */
    final Map<String, Marker> mapMarkers = new HashMap<>();

    public ActiveGroupFragmentViewModel(ActiveGroupActionHandlers activeGroupActionHandlers) {
        super();
        this.activeGroupActionHandlers = activeGroupActionHandlers;
    }

    public ActiveGroupActionHandlers getActiveGroupActionHandlers() {
        return this.activeGroupActionHandlers;
    }

    public boolean isInitializeAdapter() {
        return this.initializeAdapter;
    }

    public int getLastSelectedPosition() {
        return this.lastSelectedPosition;
    }

    public void setLastSelectedPosition(int lastSelectedPosition) {
        this.lastSelectedPosition = lastSelectedPosition;
        notifyPropertyChanged(15);
    }

    public String getLocalUserId() {
        return localUserId;
    }

    public void setLocalUserId(String localUserId) {
        this.localUserId = localUserId;
        notifyPropertyChanged(19);
    }

    public LatLng getLocalUserLatLng() {
        return localUserLatLng;
    }

    public void setLocalUserLatLng(LatLng localUserLatLng) {
        this.localUserLatLng = localUserLatLng;
        notifyPropertyChanged(20);
    }

    public SortedList<UserStatusAndAvatar> getActiveGroupUsers() {
        return this.activeGroupUsers;
    }

    /**
     * Unlike the other setters this sends no change notification, so bound views pick up a new
     * list only when they next read it.
     */
    public void setActiveGroupUsers(SortedList<UserStatusAndAvatar> activeGroupUsers) {
        this.activeGroupUsers = activeGroupUsers;
    }

    public Map<String, Marker> getMapMarkers() {
        return mapMarkers;
    }

    public void setInvitable(boolean invitable) {
        // Notifies only when the value actually changes, so setting the same flag twice causes one
        // rebinding, not two.
        if (this.invitable != invitable) {
            this.invitable = invitable;
            notifyPropertyChanged(13);
        }
    }

    public boolean isInvitable() {
        return this.invitable;
    }

}
