/*
 * Shows and edits the signed-in user's profile: name, email, phone, organization and avatar image.
 * Fields are first filled from cached preferences, then replaced by a fresh user fetch whose ETag
 * response header is stored for the next update request. The done action validates each field into
 * one ProfileUpdate and sends it. If a preview image was picked, a resized copy is also uploaded
 * as the avatar, and each success triggers a refetch. Picking an avatar needs storage permission
 * and comes back through onActivityResult, with the "obActiveFragment" preference naming this
 * screen while the picker is open. signOut and getUserProfileInfo use the client field that
 * afterViewsLoaded, updateProfileInformation or loadImageFromResult assigns.
 */
package com.telnetec.obiwan.presenters.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.UserResponseBody;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.core.Email;
import com.telnetec.obiwan.core.Phone;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.ProfileUpdate;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.CircleTransform;
import com.telnetec.obiwan.frameworks.util.Constants;
import com.telnetec.obiwan.frameworks.util.DataUtil;
import com.telnetec.obiwan.frameworks.util.MsgUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.ServiceUtil;
import com.telnetec.obiwan.interactors.application.OBAccountManager;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.interactors.background.OBBluetoothService;
import com.telnetec.obiwan.presenters.login.WelcomeActivity_;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.routers.TelneTecActivity;
import com.telnetec.obiwan.routers.TelneTecFragment;
import com.squareup.okhttp.RequestBody;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import timber.log.Timber;

public class ProfileFragment extends TelneTecFragment {

    /**
     * Views of the fragment_profile layout. getUserProfileInfo fills them, and the update methods
     * read them back.
     */
    ImageView avatarImageView;

    TextView avatarDefaultView;

    TextView organizationTextView;

    LinearLayout organizationContainer;

    EditText nameTextView;

    EditText emailTextView;

    EditText phoneTextView;

    ImageView cameraImageView;

    /**
     * onAttach calls the application component's inject on this fragment. This field and the two
     * coordinators below have no other assignment here.
     */
    OBAccountManager obAccountManager;

    UserCoordinator userCoordinator;

    AccessoryCoordinator accessoryCoordinator;

    private TelneTecApi mTelneTecApiManager;

    private User mUser;

    /**
     * Request body for updateUser, created in afterViewsLoaded and filled by updateName,
     * updateEmails and updatePhones. It is not recreated between submissions, so a field keeps its
     * last value unless a later submission overwrites or nulls it.
     */
    private ProfileUpdate mProfileUpdate;

    /**
     * Set by showAvatarPreview only when the picked file exists. While it is non-null, the next
     * submission uploads a resized copy. mPostAvatarCallback sets it back to null on success and
     * on failure.
     */
    private String mAvatarImagePreviewPath = null;

    private SharedPreferences sharedPrefs;

    /**
     * When false, the next successful fetch calls updateAvatar and then sets it to true. Later
     * refetches leave the image alone until an avatar upload resets it to false.
     */
    private boolean mLoadedImageOnce = false;

    /**
     * Resized copy made for the avatar upload. mPostAvatarCallback deletes it whether the upload
     * succeeds or fails.
     */
    private File mFile;

    @Override
    public void onAttach(Activity activity) {
        // Injection runs right after attach, so the injected fields are set before onCreate and
        // the view callbacks.
        super.onAttach(activity);
        ((TelneTec) activity.getApplicationContext()).getApplicationComponent().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Without this, onCreateOptionsMenu is not called and the done action that submits the
        // profile never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onResume() {
        // The order is: drop this screen's active-fragment marker, then consume any pending
        // storage-permission result, which may open the avatar dialog, then refresh integrations.
        // It also resets MainActivity.MENU_CURRENT to 0.
        super.onResume();
        clearSelfFromActiveFragmentPref();
        handlePermissionResult();
        handleUserIntegrations();
        MainActivity.MENU_CURRENT = 0;

    }

    /**
     * Fetches the list of integrations for the current user. The list is stored in the state
     * manager only when the status is 200 and the fragment still has an activity. Failures are
     * ignored.
     */
    private void handleUserIntegrations() {

        Callback<ArrayList<String>> callback = new Callback<ArrayList<String>>() {
            @Override
            public void success(ArrayList<String> integrations, Response response) {
                if(getActivity() != null && response.getStatus() == 200) {
                    getStateManager().setIntegrations(integrations);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        };

        TelneTec.getApiClient().getIntegrationsForUser(TelneTec.getToken(), TelneTec.getUserId_2(), callback);
    }

    /**
     * Prepares a fresh ProfileUpdate and the API client, clears the action bar subtitle, then
     * starts the profile fetch. The fetch relies on the client assigned two lines earlier.
     */
    public void afterViewsLoaded() {
        mProfileUpdate = new ProfileUpdate();
        mTelneTecApiManager = TelneTec.getApiClient();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(null);
        }

        getUserProfileInfo(TelneTec.getUserId_2(), TelneTec.getToken());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Marks this screen as active again before handling the picked image. showAvatarPreview
        // clears the marker once the preview loads or fails.
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("obActiveFragment",
                Constants.FRAGMENT.PROFILE.name());
        editor.apply();
        loadImageFromResult(requestCode, resultCode, data);
    }

    /**
     * Sends a logout request and, on success, tears the session down in this order: forget the
     * current accessory, stop the event service, unbind from the activity's service, stop the
     * Bluetooth service and clean up the account. It then opens WelcomeActivity_ and finishes this
     * activity. The activity is captured when the call is made, so the callback uses it even if
     * the fragment has detached. On failure it only logs, and the user stays signed in.
     */
    public void signOut() {
        final Activity activity = getActivity();
        Callback<Response> callback = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Timber.d("Log out successful");
                accessoryCoordinator.disconnectAndForgetCurrentAccessory();
                ServiceUtil.stopService(activity.getApplicationContext(), OBEventService.class);
                ((TelneTecActivity) activity).unbindOrionService();
                ServiceUtil.stopService(activity.getApplicationContext(), OBBluetoothService.class);
                obAccountManager.cleanupAfterLogout(activity.getApplicationContext());

                Intent intent = new Intent(activity, WelcomeActivity_.class);
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Timber.e(error, "Failed to log out");
            }
        };

        // The token comes from the "obToken" preference, not TelneTec.getToken(). It is null if that
        // key is absent. The request body is empty and has no media type.
        String token = sharedPrefs.getString("obToken", null);
        mTelneTecApiManager.logout(token, RequestBody.create(null, new byte[0]), callback);
    }

    /**
     * Collects name, email and phone into mProfileUpdate, then sends updateUser without waiting
     * for validation to pass. A field that fails validation only shows a toast, and its previous
     * value in mProfileUpdate is sent. The avatar upload starts right after and does not wait for
     * the update response. Each success path refetches the profile.
     */
    private void updateProfileInformation() {
        mTelneTecApiManager = TelneTec.getApiClient();

        Callback<Response> callback = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // isDetached is checked first, then isAdded is checked before getResources,
                // because resources need an attached host.
                if (!isDetached()) {
                    OBLog.d(ProfileFragment.class, "updateUser(): " + response.getStatus());
                    if (isAdded()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.profile_label_updated), Toast.LENGTH_SHORT).show();
                        getUserProfileInfo(TelneTec.getUserId_2(), TelneTec.getToken());

                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isDetached()) {
                    OBLog.e(ProfileFragment.class, "updateUser(): Error updating user info");
                    if (isAdded()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.profile_label_update_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        updateName();
        updateEmails();
        updatePhones();

        // The ETag stored by the last successful fetch goes with the request. It is null if no
        // fetch has finished or the response had no ETag header.
        mTelneTecApiManager.updateUser(TelneTec.getToken(), TelneTec.getUserEtag(), TelneTec.getUserId_2(),
                mProfileUpdate, callback);

        // The upload only happens when a preview was picked and DataUtil returns a resized file.
        // With a null result, the path stays set and the upload is tried again on the next
        // submission.
        if (mAvatarImagePreviewPath != null) {
            mFile = DataUtil.getResizedFile(getActivity(), mAvatarImagePreviewPath);
            if (mFile != null) {
                TypedFile typedFile = new TypedFile("image/jpeg", mFile);
                mTelneTecApiManager.postAvatar(TelneTec.getToken(), TelneTec.getUserId_2(),
                        typedFile, mPostAvatarCallback);
            }
        }
    }

    /**
     * Both outcomes reset the avatar state so the next fetch redraws the avatar from the server,
     * and both delete the resized file. Only failure shows a toast.
     */
    private Callback<Response> mPostAvatarCallback = new Callback<Response>() {
        @Override
        public void success(Response postResponse, Response response) {
            if (!isDetached()) {
                OBLog.d(ProfileFragment.class, "updateAvatar(): " + postResponse.getStatus());
                mLoadedImageOnce = false;
                mAvatarImagePreviewPath = null;
                // The refetch redraws the avatar, since mLoadedImageOnce was just reset to false.
                getUserProfileInfo(TelneTec.getUserId_2(), TelneTec.getToken());
                mFile.delete(); //delete the resized file
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isDetached()) {
                mLoadedImageOnce = false;
                mAvatarImagePreviewPath = null;
                mFile.delete(); //delete the resized file
                OBLog.e(ProfileFragment.class, "updateAvatar(): Error updating user avatar");
                if(isAdded()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.profile_label_update_error), Toast.LENGTH_SHORT).show();
                }

            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Only the done action is handled here. Every item is still passed to super.
        switch(item.getItemId()) {
            case R.id.action_done:
                updateProfileInformation();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Records this screen as active before any picker or permission flow leaves it. Without
     * storage permission it asks MainActivity, and onResume later picks up the result through
     * handlePermissionResult. With permission it opens the avatar dialog at once.
     */
    protected void avatarClick() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("obActiveFragment", Constants.FRAGMENT.PROFILE.name());
        editor.apply();

        if (!PermissionsUtil
                .isPermissionAvailable(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.requestOrionPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            DataUtil.showDialogToSetAvatarImage(this, getActivity());
        }
    }

    /**
     * Clears the marker only when it names this screen, so a marker set by another fragment is
     * kept. Putting a null string in a SharedPreferences editor removes the key.
     */
    private void clearSelfFromActiveFragmentPref() {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String activeFragment = sharedPrefs
                .getString("obActiveFragment", null);
        if (activeFragment != null && activeFragment.equals(Constants.FRAGMENT.PROFILE.name())) {
            editor.putString("obActiveFragment", null);
            editor.apply();
        }
    }

    /**
     * remove both reads and consumes the storage entry, so one grant opens the avatar dialog once.
     * A denied or absent entry does nothing. The host activity is cast to MainActivity.
     */
    private void handlePermissionResult() {
        if (getActivity() != null) {
            MainActivity setupActivity = (MainActivity) getActivity();
            if (setupActivity != null) {
                HashMap<String, Boolean> permissionMap = setupActivity.getPermissionResultMap();
                if (permissionMap != null) {
                    Boolean permission = permissionMap
                            .remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permission != null) {
                        boolean permissionGranted = permission.booleanValue();
                        if (permissionGranted) {
                            DataUtil.showDialogToSetAvatarImage(this, getActivity());
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the views from cached preferences, "obUser", "obFullName", "obPhone" and
     * "organization_name", so something shows before the network answers. It then fetches the user
     * and overwrites those views with server values.
     */
    private void getUserProfileInfo(String userId, String userToken) {
        Callback<UserResponseBody> callback = new Callback<UserResponseBody>() {
            @Override
            public void success(UserResponseBody userResponseBody, Response response) {
                // Stops work when the fragment is detached or has no activity, because the views
                // and the state manager both need the host.
                if (!isDetached() && getActivity() != null) {
                    dismissProgressDialog();

                    User user = userResponseBody.toUser();
                    // The fetched user goes to the user coordinator and, when a state manager
                    // exists, is also stored as the local user.
                    userCoordinator.setUser(user);
                    OBLog.d(ProfileFragment.class, "getUserID(): " + user.getProfile().getId());

                    mUser = user;

                    if (mUser != null && getStateManager() != null) {
                        getStateManager().setLocalUser(mUser);
                    }

                    List<Header> headers = response.getHeaders();
                    String eTag = null;

                    // Header name matching is exact and case-sensitive. If no header is named
                    // "ETag", null is stored and replaces any earlier ETag.
                    for (Header header : headers) {
                        if ("ETag".equals(header.getName())) {
                            eTag = header.getValue();
                            break;
                        }
                    }

                    TelneTec.setUserEtag(eTag);

                    if (!mLoadedImageOnce) {
                        updateAvatar();
                        mLoadedImageOnce = true;
                    }

                    if (mUser != null && mUser.getProfile() != null) {
                        Profile profile = mUser.getProfile();

                        // A null name leaves the cached name in the field. A null organization
                        // hides its row instead.
                        if (profile.getName() != null) {
                            nameTextView.setText(profile.getName());
                        }

                        if(profile.getOrganizationName() != null) {
                            organizationTextView.setText(profile.getOrganizationName());
                            organizationContainer.setVisibility(View.VISIBLE);
                        } else {
                            organizationContainer.setVisibility(View.GONE);
                        }

                        // Only the first email and first phone are shown. An empty or null array
                        // leaves the cached text in place.
                        if (profile.getEmails() != null && profile.getEmails().length > 0) {
                            emailTextView.setText(profile.getEmails()[0].getBody());
                        }

                        if (profile.getPhones() != null && profile.getPhones().length > 0) {
                            phoneTextView.setText(profile.getPhones()[0].getBody());
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isDetached()) {
                    OBLog.e(ProfileFragment.class, "Failed to load user info");
                    ProfileFragment.this.showMessage(MsgUtil.MSG.ERR_NETWORK);
                    dismissProgressDialog();
                }
            }
        };
        // Any exception while reading preferences or setting the views is logged and swallowed,
        // and the fetch below still runs.
        try {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            emailTextView.setText(sharedPrefs.getString("obUser", ""));
            nameTextView.setText(sharedPrefs.getString("obFullName", ""));
            phoneTextView.setText(sharedPrefs.getString("obPhone", ""));
            String orgName = sharedPrefs.getString("organization_name", "");
            // An empty cached organization name, which is also the default when the key is
            // missing, hides the organization row.
            if(orgName.length() > 0) {
                organizationTextView.setText(orgName);
                organizationContainer.setVisibility(View.VISIBLE);
            } else {
                organizationContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            OBLog.e(ProfileFragment.class, "Couldn't retrieve shared preferences");
        }
        mTelneTecApiManager.getUser(userToken, userId, callback);
    }

    /**
     * With a 200-size avatar URL and an activity, it loads the image into a circle with a green
     * tint for status "online" and blue otherwise, passing 50 to CircleTransform. Otherwise it
     * shows the profile initials on a green or blue background picked by the same status rule, and
     * blue when the status is null.
     */
    private void updateAvatar() {
        CircleTransform myTransform;
        int defaultAvatarResourceId;

        if (mUser.getProfile().getAvatars().getX200() != null && getActivity() != null) {
            if ("online".equals(mUser.getProfile().getStatus())) {
                myTransform = new CircleTransform(getActivity(),
                        getActivity().getResources().getColor(R.color.OB_green_01), 50);
                defaultAvatarResourceId = R.drawable.label_avatar_green_bg;
            } else {
                myTransform = new CircleTransform(getActivity(),
                        getActivity().getResources().getColor(R.color.OB_blue_01), 50);
                defaultAvatarResourceId = R.drawable.label_avatar_blue_bg;
            }

            avatarDefaultView.setVisibility(View.GONE);
            avatarImageView.setVisibility(View.VISIBLE);

            // Taking the size from the default label's layout params makes the loaded image match
            // the label it replaces.
            int width = avatarDefaultView.getLayoutParams().width;
            int height = avatarDefaultView.getLayoutParams().height;
            // skipMemoryCache keeps Picasso from reading its memory cache, so an image at an
            // unchanged URL is fetched again after an upload.
            Picasso.with(getActivity())
                    .load(mUser.getProfile().getAvatars().getX200())
                    .skipMemoryCache()
                    .resize(width, height)
                    .transform(myTransform)
                    .centerCrop()
                    .placeholder(defaultAvatarResourceId)
                    .error(defaultAvatarResourceId)
                    .into(avatarImageView);
        } else {
            avatarImageView.setVisibility(View.GONE);
            avatarDefaultView.setVisibility(View.VISIBLE);
            avatarDefaultView.setText(mUser.getProfile().getInitials());

            if (mUser.getProfile() != null && mUser.getProfile().getStatus() != null) {
                if ("online".equals(mUser.getProfile().getStatus())) {
                    avatarDefaultView.setBackgroundResource(R.drawable.label_avatar_green_bg);
                } else {
                    avatarDefaultView.setBackgroundResource(R.drawable.label_avatar_blue_bg);
                }
            } else {
                avatarDefaultView.setBackgroundResource(R.drawable.label_avatar_blue_bg);
            }
        }
    }

    /**
     * Accepts a name of at least two characters. For example, "Al" is set on mProfileUpdate and on
     * the local profile, while "A" only shows a toast. The keyboard is hidden either way.
     */
    private void updateName() {
        OBLog.d(ProfileFragment.class, "About to update user name");

        if (nameTextView.getText() != null) {
            nameTextView.clearFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameTextView.getWindowToken(), 0);

            if (!nameTextView.getText().toString().isEmpty() && nameTextView.getText().toString().length() >= 2) {
                final String newName = nameTextView.getText().toString();
                mProfileUpdate.setName(newName);
                Profile localProfile = getLocalUserProfile();
                if (localProfile != null) {
                    // Updates the locally kept profile so it matches before the server answers.
                    localProfile.setName(newName);
                } else {
                    OBLog.e(ProfileFragment.class, "localProfile == null in updateName()");
                }
            } else
                Toast.makeText(getActivity(), getResources().getString(R.string.profile_label_entername), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the first email is considered. An exact, case-sensitive match with the current one
     * clears any email change from the request. A different email is added, and the old one is listed for
     * deletion by its id.
     */
    private void updateEmails() {
        OBLog.d(ProfileFragment.class, "About to update emails");

        if (emailTextView.getText() != null) {
            emailTextView.clearFocus();
            boolean emailExist = mUser != null && mUser.getProfile() != null && mUser.getProfile()
                    .getEmails() != null && mUser.getProfile().getEmails().length > 0;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailTextView.getWindowToken(), 0);

            // An invalid email only shows a toast. Whatever emails and delete_emails
            // mProfileUpdate already holds are sent unchanged.
            if (!DataUtil.isProperEmailFormat(emailTextView.getText().toString()))
                Toast.makeText(getActivity(), getResources().getString(R.string.profile_label_entervalidemail), Toast.LENGTH_SHORT).show();
            else {
                String newEmail = emailTextView.getText().toString();
                if (emailExist && newEmail.compareTo(mUser.getProfile()
                        .getEmails()[0]
                        .getBody()) == 0) {
                    mProfileUpdate.setEmails(null);
                    mProfileUpdate.setDelete_emails(null);
                } else {
                    String[] emails = new String[1];
                    emails[0] = newEmail;
                    mProfileUpdate.setEmails(emails);
                    if (emailExist) {
                        String[] deleteEmails = new String[1];
                        deleteEmails[0] = mUser.getProfile().getEmails()[0].getId();
                        mProfileUpdate.setDelete_emails(deleteEmails);
                    }

                    Email localEmail = new Email();
                    localEmail.setBody(newEmail);
                    Email[] localEmails = new Email[1];
                    localEmails[0] = localEmail;
                    Profile localProfile = getLocalUserProfile();
                    if (localProfile != null) {
                        localProfile.setEmails(localEmails);
                    } else {
                        OBLog.e(ProfileFragment.class, "localProfile == null in updateEmails()");
                    }
                }
            }
        }
    }

    private void updatePhones() {
        OBLog.d(ProfileFragment.class, "About to update phones");

        if (phoneTextView.getText() != null) {
            phoneTextView.clearFocus();
            boolean phoneExist = mUser != null && mUser.getProfile() != null && mUser.getProfile()
                    .getPhones() != null && mUser.getProfile().getPhones().length > 0;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(phoneTextView.getWindowToken(), 0);

            // A phone shorter than Constants.PROFILE_PHONE_LENGTH is rejected before the format
            // check. Both failures show the same toast and leave mProfileUpdate's phone fields as
            // they were.
            if (phoneTextView.getText()
                    .toString().length() < Constants.PROFILE_PHONE_LENGTH)
                Toast.makeText(getActivity(), getResources().getString(R.string.profile_label_entervalidphone), Toast.LENGTH_SHORT).show();
            else if (!DataUtil.isProperPhoneFormat(phoneTextView.getText()
                    .toString()))
                Toast.makeText(getActivity(), getResources().getString(R.string.profile_label_entervalidphone), Toast.LENGTH_SHORT).show();
            else {
                String newPhone = phoneTextView.getText().toString();
                // Same rule as for email: an exact match nulls both phone fields. Any other value
                // is added, and the first stored phone's id is listed for deletion when one
                // exists.
                if (phoneExist && newPhone.compareTo(mUser.getProfile()
                        .getPhones()[0]
                        .getBody()) == 0) {
                    mProfileUpdate.setPhones(null);
                    mProfileUpdate.setDelete_phones(null);
                } else {
                    String[] phones = new String[1];
                    phones[0] = newPhone;
                    mProfileUpdate.setPhones(phones);
                    if (phoneExist) {
                        String[] deletePhones = new String[1];
                        deletePhones[0] = mUser.getProfile().getPhones()[0].getId();
                        mProfileUpdate.setDelete_phones(deletePhones);
                    }

                    Phone localPhone = new Phone();
                    localPhone.setBody(newPhone);
                    Phone[] localPhones = new Phone[1];
                    localPhones[0] = localPhone;
                    Profile localProfile = getLocalUserProfile();
                    if (localProfile != null) {
                        localProfile.setPhones(localPhones);
                    } else {
                        OBLog.e(ProfileFragment.class, "localProfile == null in updatePhones()");
                    }
                }
            }
        }
    }

    /**
     * Get image from camera or gallery
     */
    private void loadImageFromResult(int requestCode, int resultCode, Intent data) {
        // Assigns the API client here as well. Nothing else happens unless the result code is
        // RESULT_OK.
        mTelneTecApiManager = TelneTec.getApiClient();
        if (resultCode == Activity.RESULT_OK) {
            // Request code 37 looks for a file named "obTempCameraAvatar.jpg" directly in the
            // external storage root. If the directory cannot be listed or the file is missing, a
            // toast is shown.
            if (requestCode
                    == 37) // getting image from camera
            {
                File cameraFile = null;
                File[] files = new File(
                        Environment.getExternalStorageDirectory().toString()).listFiles();
                if (files != null) {
                    for (File temp : files) {
                        if (temp.getName().equals("obTempCameraAvatar.jpg")) {
                            cameraFile = temp;
                            break;
                        }
                    }
                }
                try {
                    if (cameraFile != null && cameraFile.exists()) {
                        showAvatarPreview(cameraFile.getAbsolutePath());
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.dialog_set_avatar_rotate_issue), Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == 38) {
                // Request code 38 reads the picked content Uri from the result intent.
                Uri selectedImageUri = data.getData();
                // The picked content is copied to "avatar.jpg" off the main thread. The preview
                // gets the finished file path when the copy ends, if the screen is still there.
                DataUtil.DownloadFileFromUriAsyncTask mTask = new DataUtil.DownloadFileFromUriAsyncTask(getActivity().getApplicationContext(), "avatar.jpg") {
                    @Override
                    protected void onPostExecute(File resultFile) {
                        if (!isAdded()) {
                            return;
                        }
                        if (resultFile != null) {
                            showAvatarPreview(resultFile.getPath());
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.dialog_set_avatar_rotate_issue), Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                mTask.execute(selectedImageUri.toString());
            }
        }
    }

    /**
     * Records the path only when the file exists, even if the activity is already gone. The
     * preview uses a blue circle and the profile placeholder, sized like the default label. Either
     * Picasso outcome clears the active-fragment marker, so the next onResume has nothing of this
     * screen's to clear.
     */
    private void showAvatarPreview(String path) {
        OBLog.d(ProfileFragment.class, "Show avatar preview");
        final File imgFile = new File(path);
        if (imgFile.exists()) {
            mAvatarImagePreviewPath = path;

            if (getActivity() != null) {
                CircleTransform myTransform;
                int defaultAvatarResourceId;

                myTransform = new CircleTransform(getActivity(), getActivity().getResources().getColor(R.color.OB_blue_01), 50);
                defaultAvatarResourceId = R.drawable.profile_avatar_placeholder;

                avatarImageView.setVisibility(View.VISIBLE);
                avatarDefaultView.setVisibility(View.GONE);

                int width = avatarDefaultView.getLayoutParams().width;
                int height = avatarDefaultView.getLayoutParams().height;
                Picasso.with(getActivity())
                        .load(imgFile)
                        .skipMemoryCache()
                        .resize(width, height)
                        .transform(myTransform)
                        .centerCrop()
                        .placeholder(defaultAvatarResourceId)
                        .error(defaultAvatarResourceId)
                        .into(avatarImageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("obActiveFragment",
                                        null);
                                editor.apply();
                            }

                            @Override
                            public void onError() {
                                // A failed load keeps mAvatarImagePreviewPath set, so the file is
                                // still uploaded on the next submission.
                                Toast.makeText(getActivity(), getString(R.string.dialog_set_avatar_rotate_issue), Toast.LENGTH_SHORT).show();
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putString("obActiveFragment",
                                        null);
                                editor.apply();
                            }
                        });
            }
        }
    }
}
