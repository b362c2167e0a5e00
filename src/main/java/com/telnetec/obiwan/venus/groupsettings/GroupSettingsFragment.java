/*
 * Shows a group's settings screen as the view half of a presenter pairing and passes the user's
 * edits to that presenter. onViewCreated builds a GroupSettingsPresenter with this fragment and
 * the injected coordinators; the controls forward changes only after setPresenter has stored a
 * presenter and wired the listeners. The presenter pushes values in through the setters, and each
 * setter detaches its control's listener while writing so the update is not sent back. setEditable
 * switches every control between read-only and edit mode. Picking an icon runs from a
 * storage-permission request through the gallery to onActivityResult, which hands a resized file
 * to the presenter, and exits go to the host activity.
 */
package com.telnetec.obiwan.venus.groupsettings;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.component.BadgeView;
import com.telnetec.obiwan.component.PreferenceHeader;
import com.telnetec.obiwan.component.PreferenceRadioButton;
import com.telnetec.obiwan.component.PreferenceSwitch;
import com.telnetec.obiwan.component.SimpleDialogFragment;
import com.telnetec.obiwan.coordinator.GroupsCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.DataUtil;
import com.squareup.picasso.Picasso;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

public class GroupSettingsFragment extends Fragment implements GroupSettingsContract.View {

    private Toolbar toolbar;
    private BadgeView badgeView;
    private TextView groupMessageTextView;
    private EditText groupNameEditText;
    private RadioGroup talkPermissionRadioGroup;
    private RadioGroup invitationPermissionRadioGroup;
    private PreferenceSwitch singleSpeakerPreferenceSwitch;
    private PreferenceSwitch groupAccessPermissionPreferenceSwitch;
    private PreferenceSwitch shareLinkPreferenceSwitch;
    private TextView deleteGroupTextView;
    private PreferenceHeader talkPermissionHeader;
    private PreferenceHeader invitationPermissionHeader;
    private ProgressDialog progressDialog;
    /**
     * The EditText's original underline background, captured in onCreateView before
     * setEditable(false) replaces it with a transparent colour, so edit mode can put it back.
     */
    private Drawable groupNameBackground;

    /**
     * Assigned by the Dagger members injector during onAttach; field injection needs non-private
     * fields, and onViewCreated passes both coordinators to the presenter.
     */
    protected GroupsCoordinator groupsCoordinator;
    protected UserCoordinator userCoordinator;

    /**
     * Stays null until setPresenter runs, yet every listener, onDestroyView and onBackPressed
     * dereference it.
     */
    private GroupSettingsContract.Presenter presenter;
    /**
     * The host activity itself, cast in onAttach; all exits are reported through it.
     */
    private GroupSettingsListener listener;

    public static GroupSettingsFragment newInstance() {
        return new GroupSettingsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((TelneTec) context.getApplicationContext()).getApplicationComponent().inject(this);
        // Throws ClassCastException if the host does not implement GroupSettingsListener.
        listener = (GroupSettingsListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_settings, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.group_settings));
        badgeView = (BadgeView) view.findViewById(R.id.badge_view);
        groupMessageTextView = (TextView) view.findViewById(R.id.group_message_text_view);
        groupNameEditText = (EditText) view.findViewById(R.id.group_name_edit_text);
        // Must be read before setEditable first runs, because read-only mode overwrites the
        // background.
        groupNameBackground = groupNameEditText.getBackground();
        talkPermissionRadioGroup = (RadioGroup) view.findViewById(R.id.talk_permission_radio_group);
        invitationPermissionRadioGroup = (RadioGroup) view.findViewById(R.id.invitation_permission_radio_group);
        singleSpeakerPreferenceSwitch = (PreferenceSwitch) view.findViewById(R.id.single_speaker_preference_switch);
        groupAccessPermissionPreferenceSwitch = (PreferenceSwitch) view.findViewById(R.id.group_access_permission_preference_switch);
        shareLinkPreferenceSwitch = (PreferenceSwitch) view.findViewById(R.id.share_link_preference_switch);
        deleteGroupTextView = (TextView) view.findViewById(R.id.delete_group_text_view);
        talkPermissionHeader = (PreferenceHeader) view.findViewById(R.id.talk_permission_header);
        invitationPermissionHeader = (PreferenceHeader) view.findViewById(R.id.invitation_permission_header);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The new presenter is not stored here; the presenter field is set only when setPresenter
        // is called with one.
        new GroupSettingsPresenter(this, groupsCoordinator, userCoordinator);
        // The screen always opens read-only; this runs after onCreateView has found every view
        // that setEditable touches.
        setEditable(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tells the presenter that the views are going away.
        presenter.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked; the only request started here is the gallery pick with
        // code 0.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri == null) {
                Timber.e("Uri is null");

            } else {
                Bitmap bitmap;

                try {
                    // The full image is decoded only for the on-screen preview; the upload goes
                    // through a file path found below.
                    bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);
                } catch (IOException e) {
                    Timber.e(e, "Error getting bitmap from uri: %s", uri.toString());
                    return;
                }

                badgeView.setImageBitmap(bitmap);

                // The content URI is queried for its DATA column to get a file path. If the column
                // is absent (index -1) or there are no rows, photoPath is null and nothing is sent
                // to the presenter, even though the preview already shows the new picture.
                Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    String photoPath = cursor.moveToFirst() && index >= 0 ? cursor.getString(index) : null;
                    cursor.close();

                    // Only the resized file returned by DataUtil reaches the presenter; a null
                    // result skips the update silently.
                    File resizedFile = photoPath == null ? null : DataUtil.getResizedFile(getContext(), photoPath);
                    if (resizedFile != null) {
                        presenter.onGroupIconChanged(resizedFile);
                    }
                }
            }
        }
    }

    @Override
    public void setPresenter(GroupSettingsContract.Presenter presenter) {
        this.presenter = presenter;
        // init must come after the assignment, because the listeners it attaches call the stored
        // presenter.
        init();
    }

    @Override
    public void setEditable(boolean editable) {
        // One switch drives every control. Read-only mode also clears the badge and delete click
        // listeners, so those views stop responding, not just looking disabled.
        toolbar.setTitle(editable ? getString(R.string.edit_group) : getString(R.string.group_settings));
        groupMessageTextView.setVisibility(editable ? View.VISIBLE : View.GONE);
        badgeView.setBadgeVisibility(editable ? View.VISIBLE : View.GONE);
        badgeView.setOnClickListener(editable ? badgeViewOnClickListener : null);
        groupNameEditText.setEnabled(editable);
        deleteGroupTextView.setOnClickListener(editable ? deleteGroupOnClickListener : null);
        deleteGroupTextView.setVisibility(editable ? View.VISIBLE : View.GONE);

        // Editable mode restores and tints the original underline background. Read-only mode replaces the
        // background with a transparent colour so the name reads as plain text.
        if(editable) {
            groupNameEditText.setBackgroundDrawable(groupNameBackground);
            groupNameEditText.getBackground().setColorFilter(getResources().getColor(R.color.colorEditTextBackground), PorterDuff.Mode.SRC_ATOP);
        } else {
            groupNameEditText.setBackgroundColor(Color.TRANSPARENT);
        }

        singleSpeakerPreferenceSwitch.setEnabled(editable);
        groupAccessPermissionPreferenceSwitch.setEnabled(editable);
        shareLinkPreferenceSwitch.setEnabled(editable);

        // Disabling a RadioGroup does not disable its children, so each button is disabled one by
        // one.
        for(int i = 0; i < talkPermissionRadioGroup.getChildCount(); i++) {
            talkPermissionRadioGroup.getChildAt(i).setEnabled(editable);
        }

        for(int i = 0; i < invitationPermissionRadioGroup.getChildCount(); i++) {
            invitationPermissionRadioGroup.getChildAt(i).setEnabled(editable);
        }
    }

    @Override
    public void hideAdvancedSettings() {
        // Hides both permission groups, the three switches and both headers; the name, icon and
        // delete controls are left as they are.
        talkPermissionRadioGroup.setVisibility(View.GONE);
        singleSpeakerPreferenceSwitch.setVisibility(View.GONE);
        invitationPermissionRadioGroup.setVisibility(View.GONE);
        shareLinkPreferenceSwitch.setVisibility(View.GONE);
        groupAccessPermissionPreferenceSwitch.setVisibility(View.GONE);
        talkPermissionHeader.setVisibility(View.GONE);
        invitationPermissionHeader.setVisibility(View.GONE);
    }

    @Override
    public void setGroupName(String groupName) {
        // The watcher is removed while the text is set, so a name pushed by the presenter is not
        // echoed back through presenter.setGroupName, then added again for user typing.
        groupNameEditText.removeTextChangedListener(onGroupNameChangeListener);
        groupNameEditText.setText(groupName);
        groupNameEditText.addTextChangedListener(onGroupNameChangeListener);
    }

    @Override
    public void setGroupIcon(String url) {
        // Scales and crops the image to the badge's main icon and shows the default group drawable
        // both while loading and if the load fails.
        Picasso.with(getContext())
               .load(url)
               .fit().centerCrop()
               .placeholder(R.drawable.ic_default_group_none)
               .error(R.drawable.ic_default_group_none)
               .into(badgeView.getMainIconImageView());
    }

    @Override
    public void setTalkPermission(int index) {
        // The index is a child position, matching what the listener reports. The child at that
        // index must be a PreferenceRadioButton, and the listener is detached so setting it does
        // not call onTalkPermissionChanged.
        talkPermissionRadioGroup.setOnCheckedChangeListener(null);
        ((PreferenceRadioButton) talkPermissionRadioGroup.getChildAt(index)).setChecked(true);
        talkPermissionRadioGroup.setOnCheckedChangeListener(talkPermissionOnCheckedChangeListener);
    }

    @Override
    public void setSingleSpeaker(boolean singleSpeaker) {
        // Detaching first keeps a presenter-driven value from firing onSingleSpeakerChanged; the
        // two switch setters below follow the same pattern.
        singleSpeakerPreferenceSwitch.setOnCheckedChangeListener(null);
        singleSpeakerPreferenceSwitch.setChecked(singleSpeaker);
        singleSpeakerPreferenceSwitch.setOnCheckedChangeListener(singleSpeakerOnCheckedChangeListener);
    }

    @Override
    public void setGroupAccessPermission(boolean groupAccessAllowed) {
        groupAccessPermissionPreferenceSwitch.setOnCheckedChangeListener(null);
        groupAccessPermissionPreferenceSwitch.setChecked(groupAccessAllowed);
        groupAccessPermissionPreferenceSwitch.setOnCheckedChangeListener(groupAccessPermissionOnCheckedChangeListener);
    }

    @Override
    public void setInvitationPermission(int index) {
        // Same detach-set-reattach pattern as setTalkPermission, using a child position.
        invitationPermissionRadioGroup.setOnCheckedChangeListener(null);
        ((PreferenceRadioButton) invitationPermissionRadioGroup.getChildAt(index)).setChecked(true);
        invitationPermissionRadioGroup.setOnCheckedChangeListener(invitationPermissionOnCheckedChangeListener);
    }

    @Override
    public void setShareLink(boolean shareLinkAllowed) {
        shareLinkPreferenceSwitch.setOnCheckedChangeListener(null);
        shareLinkPreferenceSwitch.setChecked(shareLinkAllowed);
        shareLinkPreferenceSwitch.setOnCheckedChangeListener(shareLinkOnCheckedChangeListener);
    }

    @Override
    public void showProgressDialog() {
        // Indeterminate and not cancelable (last argument false). Each call creates a new dialog
        // and overwrites the stored reference.
        progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.please_wait_a_moment), true, false);
    }

    @Override
    public void dismissProgressDialog() {
        // Makes dismissing safe to call when no dialog was shown or it is already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void exit(int result) {
        // The result code is passed unchanged to the host activity.
        listener.exit(result);
    }

    public boolean onBackPressed() {
        // The presenter decides whether the back press is consumed; the host uses the returned
        // flag.
        return presenter.onBackPressed();
    }

    private void init() {
        // The toolbar's navigation button goes through the activity's back handling, the same path
        // as the system back key.
        toolbar.setNavigationOnClickListener(view -> getActivity().onBackPressed());
        talkPermissionRadioGroup.setOnCheckedChangeListener(talkPermissionOnCheckedChangeListener);
        invitationPermissionRadioGroup.setOnCheckedChangeListener(invitationPermissionOnCheckedChangeListener);
        singleSpeakerPreferenceSwitch.setOnCheckedChangeListener(singleSpeakerOnCheckedChangeListener);
        groupAccessPermissionPreferenceSwitch.setOnCheckedChangeListener(groupAccessPermissionOnCheckedChangeListener);
        shareLinkPreferenceSwitch.setOnCheckedChangeListener(shareLinkOnCheckedChangeListener);
        groupNameEditText.addTextChangedListener(onGroupNameChangeListener);
    }

    /**
     * Runs only in edit mode. requestEach emits one result for the single permission, and that
     * result picks one of three branches: open the gallery, explain the permission, or point the
     * user to app settings.
     */
    private View.OnClickListener badgeViewOnClickListener = view -> {
        RxPermissions rxPermissions = new RxPermissions(getActivity());

        rxPermissions
                .requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(permission -> {
                    if (permission.granted) {
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Request code 0; onActivityResult reacts to any RESULT_OK and does not
                        // check it.
                        startActivityForResult(galleryIntent, 0);

                    } else if (permission.shouldShowRequestPermissionRationale) {
                        // Denied, but the system allows a rationale: the dialog only explains, and
                        // OK just closes it without asking again.
                        new SimpleDialogFragment.Builder(getFragmentManager(), R.layout.dialog_fragment_simple)
                                .setTitle(getString(R.string.permission_read_external_storage))
                                .setMessage(getString(R.string.permission_read_external_storage_explanation))
                                .setTitleColor(ContextCompat.getColor(getContext(), R.color.colorDialogTitle))
                                .setMessageColor(ContextCompat.getColor(getContext(), R.color.colorDialogMessage))
                                .setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) -> {

                                })
                                .show();

                    } else {
                        // Denied with no rationale allowed, which is how Android reports a request
                        // that will not be shown again. The positive button opens this app's
                        // details page in system settings so the user can grant the permission
                        // there.
                        new SimpleDialogFragment.Builder(getFragmentManager(), R.layout.dialog_fragment_simple)
                                .setTitle(getString(R.string.change_permissions))
                                .setMessage(getString(R.string.explain_how_to_change_storage_permissions))
                                .setTitleColor(ContextCompat.getColor(getContext(), R.color.colorDialogTitle))
                                .setMessageColor(ContextCompat.getColor(getContext(), R.color.colorDialogMessage))
                                .setPositiveButton(getString(R.string.settings), (dialogInterface, i) -> {
                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                })
                                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {

                                })
                                .show();
                    }
                });
    };

    private RadioGroup.OnCheckedChangeListener talkPermissionOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Turns the checked button's view id into its child position, so the presenter gets
            // the same index scheme setTalkPermission takes: checking the third button sends 2.
            View view = radioGroup.findViewById(i);
            int index = radioGroup.indexOfChild(view);
            presenter.onTalkPermissionChanged(index);
        }
    };

    private RadioGroup.OnCheckedChangeListener invitationPermissionOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Same id-to-position conversion as for talk permission, sent to
            // onInvitationPermissionChanged.
            View view = radioGroup.findViewById(i);
            int index = radioGroup.indexOfChild(view);
            presenter.onInvitationPermissionChanged(index);
        }
    };

    private CompoundButton.OnCheckedChangeListener singleSpeakerOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            presenter.onSingleSpeakerChanged(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener groupAccessPermissionOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            presenter.onGroupAccessPermissionChanged(isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener shareLinkOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            presenter.onShareLinkChanged(isChecked);
        }
    };

    /**
     * A click only asks for confirmation; the group is deleted only from the dialog's positive
     * button.
     */
    private View.OnClickListener deleteGroupOnClickListener = view -> {
        showConfirmDeleteDialog();
    };

    private void showConfirmDeleteDialog() {
        // Uses the child fragment manager, while the permission dialogs use getFragmentManager.
        new SimpleDialogFragment.Builder(getChildFragmentManager(), R.layout.dialog_fragment_simple)
                .setTitle(getString(R.string.delete_group_dialog_title))
                .setMessage(getString(R.string.delete_group_dialog_message))
                .setTitleColor(ContextCompat.getColor(getContext(), R.color.colorDialogTitle))
                .setMessageColor(ContextCompat.getColor(getContext(), R.color.colorDialogMessage))
                .setPositiveButton(getString(R.string.delete), (dialogInterface, i) -> presenter.deleteGroup())
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss())
                .show();
    }

    private TextWatcher onGroupNameChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change sends the whole current text, so the presenter sees each keystroke and
            // not just the final name.
            presenter.setGroupName(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Contract the host activity must implement. onAttach casts the context to it, and exit passes
     * the presenter's result code through it.
     */
    public interface GroupSettingsListener {
        void exit(int resultCode);
    }
}
