package com.telnetec.obiwan;

/**
 * Binding ids of the layout variables and observable properties, in alphabetical order. The
 * bindings and view models use these values as literals, so each value must stay as it is. No
 * binding or view model uses 25.
 */
public class BR {
        public static final int _all = 0;
        public static final int actionHandlers = 1;
        public static final int activeGroupViewModel = 2;
        public static final int animateRing = 3;
        public static final int contactsImageUrl = 4;
        public static final int currentGroupAvatartX120Uri = 5;
        public static final int currentGroupId = 6;
        public static final int currentGroupName = 7;
        public static final int currentSetupPage = 8;
        public static final int firstOfGroup = 9;
        public static final int inManagedGroup = 10;
        public static final int initializeAdapter = 11;
        public static final int initializeRightDrawerListAdapter = 12;
        public static final int invitable = 13;
        public static final int isScanning = 14;
        public static final int lastSelectedPosition = 15;
        public static final int leaderOfCurrentGroup = 16;
        public static final int ledClicked = 17;
        public static final int ledStateMap = 18;
        public static final int localUserId = 19;
        public static final int localUserLatLng = 20;
        public static final int model = 21;
        public static final int mostRecentSelection = 22;
        public static final int scanFoundDevices = 23;
        public static final int setupActivityModel = 24;
        public static final int usersInManagedGroup = 26;
        public static final int viewModel = 27;
}
