package com.telnetec.obiwan.presenters.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.databinding.AccessorySetupBinding;
import com.telnetec.obiwan.databinding.BottomSheetHelpBinding;
import com.telnetec.obiwan.databinding.FragmentSetupCreateAccountPartOnePageBinding;
import com.telnetec.obiwan.databinding.FragmentSetupCreateAccountPartTwoPageBinding;
import com.telnetec.obiwan.databinding.FragmentSetupImportContactsPageBinding;
import com.telnetec.obiwan.databinding.LayoutPowerOnFragmentBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.util.JobScheduler.Jobs.ImportContactsOneShotJobReceiver;
import com.telnetec.obiwan.frameworks.util.JobScheduler.OBJobScheduler;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.frameworks.util.VoyagerPairingUiUtil;
import com.telnetec.obiwan.presenters.HelpDialogActionHandlers;
import com.telnetec.obiwan.routers.setup.SetupActivity;
import com.telnetec.obiwan.views.setup.VoyagerSetupFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.val;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

import static android.databinding.DataBindingUtil.findBinding;
import static com.telnetec.obiwan.frameworks.util.DataUtil.isProperEmailFormat;
import static com.telnetec.obiwan.frameworks.util.DataUtil.isProperPhoneFormat;
import static com.telnetec.obiwan.frameworks.util.DataUtil.isValidPassword;

/**
 * Use this presenter when handling all the events/behaviours in {@link SetupActivity}
 */
public class SetupActivityActionHandlers {
  /**
   * Counts popup dismissals across every popup this handler shows, so every second dismissal can
   * route the user to help.
   */
  private static final String TAG = SetupActivityActionHandlers.class.getSimpleName();
  private BluetoothCoordinator bluetoothCoordinator;
  private SharedPreferences sharedPreferences;
  private int connectionRetries = 0;
  private StateManager stateManager;
  private final Analytics analytics;
  private Resources resources;
  /**
   * Set once any LED is clicked and never cleared here; reported to analytics when pairing starts.
   */
  private boolean userManuallySetLeds;

  public SetupActivityActionHandlers(SharedPreferences sharedPreferences, StateManager stateManager,
                                     Resources resources, BluetoothCoordinator bluetoothCoordinator,
                                     Analytics analytics) {
    this.sharedPreferences = sharedPreferences;
    this.stateManager = stateManager;
    this.resources = resources;
    this.bluetoothCoordinator = bluetoothCoordinator;
    this.analytics = analytics;
  }

  /**
   * Handling the checking of User information for moving on to next page
   *
   * @param v        the view of interaction
   * @param actionId the action id for the button clicked
   * @param event    the key event that triggered this call
   * @return true if an accepted action was handled, false otherwise
   */
  public boolean checkForAcceptedEvent(TextView v, int actionId, KeyEvent event) {
    // Proceeds only for an accepted action, once per key press; anything else is left to the
    // system.
    if (Util.isAcceptedKeyboardActionKey(actionId)
            && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
      createAccountWithInfo(v);
      return true;
    }
    return false;
  }

  /**
   * Starting logic for collection creating account information
   * Reads the user's entries from the Data Bindings
   * checks to make sure information is valid.
   * If so, continue account creation with that information.
   * Otherwise Error will be shown
   *
   * @param view the current view
   */
  public void createAccountWithInfo(View view) {
    Timber.d("saving details");
    // Assumes the view belongs to the account part-one page; any other binding fails this cast.
    val fragmentBinding = (FragmentSetupCreateAccountPartOnePageBinding) findBinding(view);
    val context = (SetupActivity) view.getContext();
    val name = fragmentBinding.textName.getText().toString();
    val phone = fragmentBinding.textPhone.getText().toString();
    val email = fragmentBinding.textEmail.getText().toString();
    // Validation marks the offending fields itself; the toast is only a general notice.
    if (isValidInformation(context, fragmentBinding, name, phone, email)) {
      context.continueCreateAccount(name, phone, email);
    } else {
      Toast.makeText(context, "unable to parse information", Toast.LENGTH_SHORT).show();
    }

  }

  /**
   * Check the password edit element for keyboard button clicks
   *
   * @param view     the active view
   * @param actionId the id of the button clicked
   * @param event    information on what triggered this call
   * @return true if a button was clicked, false otherwise
   */
  public boolean confirmPasswordEdit(TextView view, int actionId, KeyEvent event) {
    val context = (SetupActivity) view.getContext();
    // Any other action returns false so the system can handle it as usual.
    if (Util.isAcceptedKeyboardActionKey(actionId)) {
      Util.hideSoftKeyboard(context);
      FragmentSetupCreateAccountPartTwoPageBinding binding =
              (FragmentSetupCreateAccountPartTwoPageBinding) findBinding(view);
      createAccount(context, binding);
      return true;
    }
    return false;
  }

  /**
   * Starting logic for collection creating account Password
   * Checks to make sure information is valid.
   * Once information is verified,
   * we start doing actual account creation
   *
   * @param view the current view
   */
  public void createAccountWithPassword(View view) {
    FragmentSetupCreateAccountPartTwoPageBinding binding =
            (FragmentSetupCreateAccountPartTwoPageBinding) findBinding(view);
    val context = (SetupActivity) view.getContext();
    createAccount(context, binding);
  }

  /**
   * Logic for connecting to Voyager after page one is completed.
   * <p>
   * Scans for the accessory matching the selected LED sequence
   * Connects to its GATT server
   * Finally hands the characteristic observable to the Activity to take care of the rest (via
   * completeVoyagerSetup())
   *
   * @param view the current view
   */
  public void connectToVoyager(View view) {
    Log.d(TAG, "Confirm Match button clicked; Connecting to accessory");
    val context = (SetupActivity) view.getContext();
    AccessorySetupBinding binding = DataBindingUtil.findBinding(view);
    binding.setIsScanning(true);
    String ledPairingSequence = VoyagerPairingUiUtil.getLedParingSequenceStringFromLedIntMap(
            binding.getLedStateMap());
    // An empty sequence means no LED pattern was chosen, so no scan is started.
    if (ledPairingSequence.isEmpty()) {
      Timber.e("Pairing sequence string null or empty");
      showPopUp(context, view, SCAN_RESULT.NO_MATCHES);
    } else {
      // Show that we're actually doing things...
      binding.accessoryStatusContainer.setVisibility(View.VISIBLE);
      binding.setLedClicked(false);
      // The scan stream yields the strongest signal first, so when two devices share a pattern the
      // nearer one wins.
      Observable<BluetoothGattCharacteristic> gattCharacteristicObservable = bluetoothCoordinator
              .getBluetoothDeviceAndPairingSequenceStringPairsWithHighestRssiFirst()
              .observeOn(AndroidSchedulers.mainThread())
              .defaultIfEmpty(null)
              .filter(pair -> {
                boolean scanResultIsNull = pair == null;
                if (scanResultIsNull) Log.w(TAG, "Pair of LED pairing string and BluetoothDevice is null");
                return !scanResultIsNull;
              })
              .takeFirst(pair -> pair.first.equals(ledPairingSequence))
              .map(pair -> pair.second)
              .onErrorResumeNext(error -> {
                boolean isAssertionError = (error instanceof AssertionError);
                return isAssertionError ? Observable.empty() : Observable.error(error);
              })
              .defaultIfEmpty(null)
              .ambWith(Observable.timer(resources.getInteger(R.integer.duration_scanning_for_accessory),
                      TimeUnit.MILLISECONDS, Schedulers.newThread()).map(aLong -> null))
              .observeOn(AndroidSchedulers.mainThread())
              .filter(bluetoothDevice -> {
                // Null means timeout, no match or a swallowed AssertionError; all show the same
                // not-found popup.
                boolean bluetoothDeviceIsNull = bluetoothDevice == null;
                if (bluetoothDeviceIsNull) {
                  Timber.d("No accessory found matching LED pattern; showing popup");
                  showPopUp(context, view, SCAN_RESULT.NOT_FOUND);
                  binding.accessoryStatusContainer.setVisibility(View.INVISIBLE);
                }
                return !bluetoothDeviceIsNull;
              })
              .flatMap(bluetoothDevice -> bluetoothCoordinator.connectToGattServerOnBluetoothDevice(bluetoothDevice))
              .observeOn(AndroidSchedulers.mainThread())
              .filter(bluetoothGattCharacteristic -> {
                boolean bluetoothGattCharacteristicIsNotNull = (bluetoothGattCharacteristic != null);
                if (!bluetoothGattCharacteristicIsNotNull) {
                  Timber.e("We emitted null gatt char. Why?");
                  binding.accessoryStatusContainer.setVisibility(View.INVISIBLE);
                  showPopUp(context, view, SCAN_RESULT.NOT_FOUND);
                  Toast.makeText(context, context.getString(R.string.lost_connect_to_accessory), Toast.LENGTH_SHORT)
                          .show();
                }
                return bluetoothGattCharacteristicIsNotNull;
              })
              .doOnNext(bluetoothGattCharacteristic -> {
                binding.accessoryStatusText.setText(R.string.accessory_connected_dialog_info_label);
                if (bluetoothGattCharacteristic.getProperties() != 0) {
                  Integer intValue = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0);
                  int chassisOverlayDrawableId = VoyagerPairingUiUtil.getChassisOverlayDrawableId(intValue);
                  binding.accessoryStatusImg.setImageResource(chassisOverlayDrawableId);
                }
              })
              .delay(resources.getInteger(R.integer.time_to_wait_for_overlay),
                      TimeUnit.MILLISECONDS, Schedulers.newThread())
              .take(1)
              .observeOn(AndroidSchedulers.mainThread())
              .doOnNext(ignored -> {
                binding.accessoryStatusContainer.setVisibility(View.INVISIBLE);
                binding.setIsScanning(false);
              });
      // Only the chain is handed over here; work is driven by whoever subscribes to it in the
      // activity.
      context.completeVoyagerSetup(gattCharacteristicObservable);
      analytics.trackAccessoryPairingStarted(userManuallySetLeds);
    }
  }

  /**
   * Startup FaceBook callbacks
   *
   * @param view the active view
   */
  public void signUpWithFaceBook(View view) {
    val context = (SetupActivity) view.getContext();
    // Read permissions requested through the Facebook login manager; the login result arrives
    // through the activity.
    List<String> permissions = new ArrayList<>();
    permissions.add("email");
    permissions.add("public_profile");
    permissions.add("user_friends");
    LoginManager.getInstance().logInWithReadPermissions(context, permissions);
  }

  /**
   * Logic for when a Accessory setup LED is clicked.
   * <p/>
   * Changes the clicked LED to its next color in sequence
   *
   * @param view the active view
   */
  public void ledClicked(View view) {
    AccessorySetupBinding binding = DataBindingUtil.findBinding(view);
    // Editing the pattern by hand ends the scanning state so the LEDs can be changed.
    binding.setIsScanning(false);
    binding.setLedClicked(true);
    Integer ledColorRes = binding.getLedStateMap().get(view.getId());
    // Replaces the clicked LED's entry with the next color in the cycle, keyed by the LED view's
    // id.
    binding.getLedStateMap().put(view.getId(), VoyagerSetupFragment.getNextColor(ledColorRes));
    userManuallySetLeds = true;
  }

  /**
   * Enables BLE mode and begins device setup once location and BLE are enabled
   *
   * @param view the active view
   */
  public void voyagerSetup(View view) {
    // BLE mode is switched on before the check, even if location or BLE end up disabled.
    TelneTec.setBleMode(true);
    val context = (SetupActivity) view.getContext();
    context.getIsLocationAndBleEnabled().subscribe(
            locationOn -> {
              // A false emission does nothing; setup begins only once both are enabled.
              if (locationOn) {
                context.beginDeviceSetup();
              }
            },
            error -> Timber.e(error, "Error in enabling ble location"));
  }

  /**
   * Logic for handling user clicking "No" in complete setup page to show alternate pairing
   * instructions
   *
   * @param view the active view
   */
  public void showAlternatePowerOnInstructions(View view) {
    LayoutPowerOnFragmentBinding binding = (LayoutPowerOnFragmentBinding) findBinding(view);
    ActionBar supportActionBar = ((SetupActivity) view.getContext()).getSupportActionBar();
    if (supportActionBar == null) {
      Timber.e("Actionbar is null");
    } else {
      supportActionBar.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_toolbar_close));
    }
    SetupAnimatorManager.AnimationType.ALTERNATE_INSTRUCTIONS_ENTER.composeAnimation(binding).start();
  }

  /**
   * Skips user creation and moves onto next page
   *
   * @param view the view that called this method
   */
  public void skipUserCreation(View view) {
    val setupActivity = (SetupActivity) view.getContext();
    setupActivity.skipUserCreation();
  }

  /**
   * Check read contacts permissions and search for contacts,
   * requesting the permission if not yet given
   *
   * @param view the view that called this method
   */
  public void searchForContacts(View view) {
    val binding = (FragmentSetupImportContactsPageBinding) findBinding(view);

    val context = (SetupActivity) view.getContext();
    // With permission, the import runs as a one-shot background job, so the page finishes without
    // waiting for it.
    if (PermissionsUtil.isPermissionAvailable(context, Manifest.permission.READ_CONTACTS)) {
      //permission already granted
      OBJobScheduler.scheduleJobOneShot(context.getApplicationContext(),
              ImportContactsOneShotJobReceiver.class,
              1003, 1500);
      context.contactImportFinished(view);

    } else {
      //request permission
      context.setUserInitiatedContactPermission(true);
      context.requestOrionPermission(Manifest.permission.READ_CONTACTS);
    }
    // Runs in both branches, even while the permission answer is still pending.
    showSuccessMessage(context, binding);
  }

  /**
   * Helper method to
   * Use {@link HelpDialogActionHandlers} as handler for the help sheet
   * Show the bottom sheet dialog for help
   *
   * @param view calling action view
   */
  public void gotoWebHelp(View view) {
    final Activity context = (Activity) view.getContext();
    final BottomSheetHelpBinding sheetHelpBinding =
            BottomSheetHelpBinding.inflate(context.getLayoutInflater());
    sheetHelpBinding.setActionHandlers(new HelpDialogActionHandlers());
    final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
    bottomSheetDialog.setTitle(R.string.get_help);
    bottomSheetDialog.setContentView(sheetHelpBinding.getRoot());
    bottomSheetDialog.show();
  }

  /**
   * Show the user that sync is complete for user without needing to click a sync button again
   * Add Image to show that sync is complete
   *
   * @param context the Setup Activity
   * @param binding the Contacts' Page Binding
   */
  private void showSuccessMessage(SetupActivity context,
                                  FragmentSetupImportContactsPageBinding binding) {
    // Forces the options menu to be rebuilt for the new page state.
    context.invalidateOptionsMenu();
    User localUser = stateManager.getLocalUser();
    // The avatar is set only when the whole chain is present; otherwise the image is left as it
    // was.
    if (localUser != null
            && localUser.getProfile() != null
            && localUser.getProfile().getAvatars() != null
            && localUser.getProfile().getAvatars().getX200() != null) {
      Timber.d("User Avatar exists. Loading with Picasso");
      binding.setContactsImageUrl(localUser.getProfile().getAvatars().getX200());
    }
  }

  /**
   * Make sure that all account information is valid
   * <p/>
   * If not, show Input Error on the offending field
   *
   * @return true if everything is valid, false otherwise
   */
  private boolean isValidInformation(SetupActivity context,
                                     FragmentSetupCreateAccountPartOnePageBinding binding,
                                     String name, String phone, String email) {
    boolean isValid = false;
    // Presence and length are checked before any format check, so every empty field gets an error
    // at once.
    if (name.isEmpty() || email.isEmpty() || phone.isEmpty() || phone.length() < 5) {
      if (name.isEmpty()) {
        //trigger edit text error
        binding.textName.setError(context.getString(R.string.error_input));
      }
      if (email.isEmpty()) {
        //trigger edit text error
        binding.textEmail.setError(context.getString(R.string.error_input));
      }
      if (phone.isEmpty()) {
        //trigger edit text error
        binding.textPhone.setError(context.getString(R.string.error_input));
      }
      // An empty phone also fails this check, so the length message replaces the earlier
      // empty-input message on that field.
      if (phone.length() < 5) {
        binding.textPhone.setError(context.getString(R.string.error_input_invalid_length));
      }
    } else if (!isProperEmailFormat(email)) {
      //trigger edit text error
      binding.textEmail.setError(context.getString(R.string.error_email));
    } else if (!isProperPhoneFormat(phone)) {
      //trigger edit text error
      binding.textPhone.setError(context.getString(R.string.error_phone));
    } else {
      isValid = true;
    }
    return isValid;
  }

  /**
   * Logic for creating account by making sure password is valid
   * and passing the entered password on to the activity
   *
   * @param context   the calling activity
   * @param binding the current binding with settings
   */
  private void createAccount(SetupActivity context,
                             FragmentSetupCreateAccountPartTwoPageBinding binding) {
    if (isValidPWInformation(context, binding)) {
      String password = binding.textPassword.getText().toString();
      context.finallyCreateAccount(password);
    }
  }

  /**
   * Workhorse for Password page check
   * <p/>
   * * Make sure password is valid
   * * Confirm that two fields match
   *
   * @return true if password is valid, false otherwise
   */
  private boolean isValidPWInformation(SetupActivity context,
                                       FragmentSetupCreateAccountPartTwoPageBinding binding) {
    boolean isValid = false;
    String password = binding.textPassword.getText().toString();
    String confirmPass = binding.textConfirmPassword.getText().toString();
    // Password rules are checked before the match, so a mismatch is reported only for an otherwise
    // valid password.
    if (!isValidPassword(password)) {
      Toast.makeText(context, context.getString(R.string.error_password), Toast.LENGTH_SHORT).show();
      //trigger edit text error
      binding.textPassword.setError(context.getString(R.string.error_password));
    } else if (!password.equals(confirmPass)) {
      //trigger edit text error
      binding.textPassword.setError(context.getString(R.string.error_password_confirm));
      // A mismatch marks both fields, since either one may hold the typo.
      binding.textConfirmPassword.setError(context.getString(R.string.error_password_confirm));
      Toast.makeText(context, context.getString(R.string.error_password_confirm), Toast.LENGTH_SHORT).show();
    } else {
      isValid = true;
    }

    return isValid;
  }

  private enum SCAN_RESULT {
    NOT_FOUND,
    NO_MATCHES,
    SUCCESS
  }

  /**
   * Private helper method for showing an error pop-up
   *
   * @param context        activity to show the dialog in (SetupActivity)
   * @param scanButton     the scan button view
   * @param scanResultType the kind of scan failure to report
   */
  private void showPopUp(SetupActivity context, final View scanButton,
                         final SCAN_RESULT scanResultType) {
    // A dialog must not be shown on a finishing activity, since it has no usable window.
    if (context.isFinishing()) {
      Timber.d("Cancelling dialog because Activity has finished");
      return;
    }
    String title;
    String message;
    switch (scanResultType) {
      case NO_MATCHES:
        title = resources.getString(R.string.no_suggestions_title);
        message = resources.getString(R.string.no_suggestions_description);
        break;
      case NOT_FOUND:
        title = resources.getString(R.string.accessory_not_found_label);
        message = resources.getString(R.string.accessory_not_found_dialog_info_label);
        break;
      // Any other value, including SUCCESS, shows the not-found text.
      default:
        title = resources.getString(R.string.accessory_not_found_label);
        message = resources.getString(R.string.accessory_not_found_dialog_info_label);
        break;
    }
    // Not cancelable, so the button is the only way out and every dismissal is counted.
    new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.user_has_no_accessory_button_label),
                    (dialogInterface, which) -> {
                      // every second dismissal sends the user to help
                      if (connectionRetries++ % 2 == 1) {
                        // The check uses the value before incrementing. For counts 0, 1, 2, 3 help
                        // opens on the 2nd and 4th dismissals.
                        context.userNeedsHelp();
                      }
                    })
            .create()
            .show();
  }


}
