/*
 * Shows the power-on step of setup and gates it on Bluetooth Low Energy and location permission.
 * onCreateView binds a PowerOnViewModel built from the setup component's action handlers, and it
 * dims and disables the next button when BLE is missing. On every resume the fragment first runs
 * checkForPermissions, which acts on the first unmet requirement. It then reads the activity's
 * permission result map and, if fine location was denied, shows a dialog whose button asks the
 * activity to request it again.
 */
package com.telnetec.obiwan.views.setup;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.databinding.LayoutPowerOnFragmentBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.interactors.setup.SetupActivityComponent;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import java.util.HashMap;

import timber.log.Timber;

/**
 * The fragment the user sees during the power on phase of setup
 */
public class PowerOnFragment extends Fragment {

    /**
     * Listener for the fine-location post-permission dialog; a click re-requests the permission
     * through the hosting SetupActivity.
     */
    private PostPermissionClickListener mLocationPermissionClickListener =
        new PostPermissionClickListener(android.Manifest.permission.ACCESS_FINE_LOCATION);

    public PowerOnFragment() {
        // default constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LayoutPowerOnFragmentBinding binding = LayoutPowerOnFragmentBinding
            .inflate(inflater, container, false);

        // Assumes a non-null container whose context is a SetupActivity, otherwise the call or the
        // cast throws.
        SetupActivity activity = (SetupActivity) container.getContext();
        TelneTec TelneTec = (TelneTec) activity.getApplication();
        SetupActivityComponent setupActivityComponent = TelneTec
            .getOrCreateSetupActivityComponent((SetupActivity) getActivity());
        binding.setModel(new PowerOnViewModel(setupActivityComponent.getActionHandlers()));

        // Without BLE the screen stays visible but faded to 10% opacity, and the next button
        // ignores clicks, so setup cannot move on from here.
        if (!PhoneUtil.supportsBle(getActivity())) {
            binding.deviceImage.setAlpha(0.1f);
            binding.accessoryNextButton.setAlpha(0.1f);
            binding.accessoryNextButton.setClickable(false);
        }

        return binding.getRoot();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Rebuilt here; the field initializer already gives the post-permission dialog this
        // listener before the options menu is created.
        mLocationPermissionClickListener =
            new PostPermissionClickListener(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the requirement checks before consuming any stored permission result, so both
        // happen on each return to the fragment.
        checkForPermissions();
        handleLocationPermissionResult();
    }

    /**
     * Tests requirements in a fixed order and acts only on the first one unmet: no BLE, no
     * adapter, adapter off, then missing fine-location permission. With all of them met it does
     * nothing.
     */
    private void checkForPermissions() {

        if (getActivity() == null) {
            return;
        }

        if (!PhoneUtil.supportsBle(getActivity())) {
            Timber.e("This device does not support BLE, can't continue");
            // No BLE available on this device.
            Toast
                .makeText(getActivity(), getString(R.string.error_no_ble),
                    Toast.LENGTH_LONG).show();

        } else if (BluetoothAdapter.getDefaultAdapter() == null) {
            Timber.e("This device does not have a Bluetooth Adapter, can't continue");
            // Device does not support Bluetooth
            Toast
                .makeText(getActivity(), getString(R.string.error_no_bluetooth),
                    Toast.LENGTH_LONG).show();

        } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Timber.d("Bluetooth is OFF, sending request to activate it");

            // if bluetooth off, send user to enable it
            Activity activity = getActivity();
            if (activity != null) {
                // Started on the activity, not the fragment, so the result is delivered to the
                // activity's onActivityResult.
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableIntent, 3);
            }

        } else if (!PermissionsUtil
            .isPermissionAvailable(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // otherwise request needed permissions

            SetupActivity setupActivity = (SetupActivity) getActivity();
            if (setupActivity != null) {
                setupActivity
                    .requestOrionPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    private void handleLocationPermissionResult() {
        SetupActivity setupActivity = (SetupActivity) getActivity();
        // The map lives on the activity, and removing the entry means each recorded result is
        // handled once; a later resume without a new result shows nothing.
        HashMap<String, Boolean> permissionResultMap = setupActivity.getPermissionResultMap();
        if (permissionResultMap != null) {

            Boolean grantedResult = permissionResultMap
                .remove(android.Manifest.permission.ACCESS_FINE_LOCATION);
            // Only an explicit false shows the dialog; a missing entry (null) or true is ignored.
            if (grantedResult != null && !grantedResult) {
                String requirementExplanation = getString(R.string.location_permission_explanation);
                String requirementTitle = getString(R.string.location_permission_title);
                PermissionsUtil
                    .showPostPermissionDialog(getActivity(), requirementTitle, false,
                        requirementExplanation, mLocationPermissionClickListener);

            }
        }
    }

    private class PostPermissionClickListener implements DialogInterface.OnClickListener {

        private String mPermission;

        PostPermissionClickListener(String permission) {

            this.mPermission = permission;
        }

        /**
         * Ignores which button was pressed, so any button of the dialog triggers a new request; it
         * does nothing once the fragment is detached.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (getActivity() == null) {
                return;
            }

            SetupActivity setupActivity = (SetupActivity) getActivity();
            if (setupActivity != null) {
                setupActivity.requestOrionPermission(mPermission);
            }
        }

    }

}
