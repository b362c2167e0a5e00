/*
 * Runs the accessory setup page. It builds the data binding with the setup component as its
 * binding component, sets the action handlers, starts every LED in the layout's LED container at
 * white, and clears the scanning, LED-clicked and found-devices flags. While resumed it listens on
 * the setup component's local broadcast manager for the bluetooth-enabled event, then asks the
 * hosting SetupActivity for fine-location permission if it is not yet granted. getNextColor gives
 * the next LED drawable in the white, red, green cycle.
 */
package com.telnetec.obiwan.views.setup;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.ObservableArrayMap;
import android.databinding.ObservableMap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.databinding.AccessorySetupBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.interactors.setup.SetupActivityComponent;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;
import com.telnetec.obiwan.routers.setup.SetupActivity;

/**
 * The fragment from which the user sets up the Voyager
 */
public class VoyagerSetupFragment extends Fragment {

    /**
     * Taken from the setup component in onCreateView; onResume registers with it, so onCreateView
     * must have run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AccessorySetupBinding binding;

    /**
     * Steps through three values: R.drawable.led_white gives R.drawable.led_red, which gives R.drawable.led_green; that value
     * or any other gives R.drawable.led_white, so the cycle repeats.
     */
    public static int getNextColor(int oldRes) {
        int newRes;
        switch (oldRes) {
            case R.drawable.led_red:
                newRes = R.drawable.led_green;
                break;
            case R.drawable.led_white:
                newRes = R.drawable.led_red;
                break;
            default:
                newRes = R.drawable.led_white;
                break;
        }
        return newRes;
    }

    public VoyagerSetupFragment() {
        // default constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SetupActivity activity = (SetupActivity) container.getContext();
        TelneTec TelneTec = (TelneTec) activity.getApplication();
        SetupActivityComponent setupActivityComponent = TelneTec
            .getOrCreateSetupActivityComponent(activity);

        // The component is passed as the data binding component, so the layout's binding adapters
        // are resolved through it.
        binding = AccessorySetupBinding.inflate(inflater, container, false,
            setupActivityComponent);
        SetupActivityActionHandlers actionHandlers = setupActivityComponent.getActionHandlers();
        localBroadcastManager = setupActivityComponent.getLocalBroadcastManager();
        binding.setActionHandlers(actionHandlers);
        // Must follow the inflate above: getInitLedStates reads binding.ledContainer, so calling
        // it before binding is set throws.
        binding.setLedStateMap(getInitLedStates());
        binding.setIsScanning(false);
        binding.setLedClicked(false);
        binding.setScanFoundDevices(false);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            // Registration happens on each resume and is paired with the unregister call in
            // onPause.
            localBroadcastManager
                .registerReceiver(mUserEnabledBluetoothBroadcastReceiver,
                    new IntentFilter("evt-bluetooth-enabled-by-user"));
        }
        // Hidden each time the page resumes, so the status area is not shown on return until code
        // elsewhere makes it visible.
        binding.accessoryStatusContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity activity = getActivity();
        if (activity != null) {
            Util.unregisterBroadcastReceiver(activity, mUserEnabledBluetoothBroadcastReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity();
    }

    BroadcastReceiver mUserEnabledBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null || intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                // Once the user has turned Bluetooth on, fine location is the next requirement;
                // the request goes through the activity only if the permission is missing and the
                // fragment is still attached.
                case "evt-bluetooth-enabled-by-user":
                    if (!PermissionsUtil
                        .isPermissionAvailable(getActivity(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        SetupActivity setupActivity = (SetupActivity) getActivity();
                        if (setupActivity != null) {
                            setupActivity.requestOrionPermission(
                                android.Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Keys are the ids of the container's direct children, each mapped to the white LED drawable.
     * Children sharing an id collapse into one entry, and children without an id all land under
     * View.NO_ID. An empty container gives an empty map.
     */
    private ObservableMap<Integer, Integer> getInitLedStates() {

        ObservableMap<Integer, Integer> whiteLedColorStateMap = new ObservableArrayMap<>();

        LinearLayout ledContainer = binding.ledContainer;
        for (int i = 0; i < ledContainer.getChildCount(); i++) {
            whiteLedColorStateMap.put(ledContainer.getChildAt(i).getId(), R.drawable.led_white);
        }

        return whiteLedColorStateMap;
    }

}
