/*
 * Lets the user pick a push-to-talk mode (hold, latched, or timed with a 2 to 5 second duration)
 * and saves it to the user's profile. Three checkboxes act as mutually exclusive options, and a
 * radio group of durations is visible only while timed is selected. Once the current user loads,
 * the view is set from the stored setting and the listeners are attached. Each selection goes
 * through setSelectedPTTSetting, which adjusts the other boxes and sends the choice through
 * UserCoordinator behind a progress dialog. A failed save redraws the view from the last saved
 * setting.
 */
package com.telnetec.obiwan.presenters.preferences;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.component.PreferenceCheckbox;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.frameworks.TelneTec;

import javax.inject.Inject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import timber.log.Timber;

public class TalkPreferencesActivity extends AppCompatActivity {


    /**
     * Filled by the application component's inject call in onCreate, before anything uses it.
     */
    @Inject UserCoordinator userCoordinator;

    private Toolbar toolbar;

    private RadioGroup radioGroup;
    private PreferenceCheckbox defautCheckbox;
    private PreferenceCheckbox latchedCheckbox;
    private PreferenceCheckbox timedCheckbox;
    private ProgressDialog progressDialog;
    /**
     * The last setting confirmed by the profile, used to roll the view back when an update fails;
     * it is null until the current user loads.
     */
    private Profile.PttSetting savedPttSetting;
    /**
     * Holds the update subscriptions so that onDestroy can drop their callbacks.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TelneTec) getApplication()).getApplicationComponent().inject(this);
        setContentView(R.layout.talk_preferences);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.title_settings));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        defautCheckbox = (PreferenceCheckbox)findViewById(R.id.holdRadio);
        latchedCheckbox = (PreferenceCheckbox)findViewById(R.id.latchedRadio);
        timedCheckbox = (PreferenceCheckbox)findViewById(R.id.timedRadio);
        radioGroup =(RadioGroup)findViewById(R.id.talkoptions);


        // Listeners are attached only after the stored selection has been applied, so drawing the
        // initial state is not taken as a user choice and does not trigger a save.
        userCoordinator.getCurrentUser()
            .subscribe(currentUser -> {

                setInitialSelectedView(currentUser.getProfile().getPttSetting());
                savedPttSetting = currentUser.getProfile().getPttSetting();
                defautCheckbox.setOnCheckedChangeListener(defaultCheckBoxOnCheckedChangeListener);
                latchedCheckbox.setOnCheckedChangeListener(latchedCheckBoxOnCheckedChangeListener);
                timedCheckbox.setOnCheckedChangeListener(timedCheckBoxOnCheckedChangeListener);
                radioGroup.setOnCheckedChangeListener(radioGroupOnCheckedChangeListener);

        }, error -> Timber.e(error, "Error getting current user"));
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar's up arrow behaves like the back key.
        onBackPressed();
        return true;
    }

    /**
     * Each checkbox listener ignores the new checked state and always passes its own box's id. A
     * selected box is made unclickable, so it cannot be unchecked by a tap.
     */
    private CompoundButton.OnCheckedChangeListener defaultCheckBoxOnCheckedChangeListener= new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            setSelectedPTTSetting(defautCheckbox.getId());
        }
    };

    private CompoundButton.OnCheckedChangeListener latchedCheckBoxOnCheckedChangeListener= new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            setSelectedPTTSetting(latchedCheckbox.getId());

        }
    };


    private CompoundButton.OnCheckedChangeListener timedCheckBoxOnCheckedChangeListener= new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            setSelectedPTTSetting(timedCheckbox.getId());

        }
    };

    /**
     * A change in the radio group passes the checked duration button's id straight in.
     */
    RadioGroup.OnCheckedChangeListener radioGroupOnCheckedChangeListener =
            (radioGroup, checkedId) -> setSelectedPTTSetting(checkedId);



    /**
     * Checkbox listeners are removed while the other boxes are unchecked, so those setChecked
     * calls do not re-enter this method; the listeners are reattached at the end, while the radio
     * group listener stays attached throughout. Example: tapping latched unchecks hold and timed,
     * leaves only latched unclickable, hides the durations and saves LATCHED.
     */
    private void setSelectedPTTSetting(int pttSelectionResourceId) {
        defautCheckbox.setOnCheckedChangeListener(null);
        latchedCheckbox.setOnCheckedChangeListener(null);
        timedCheckbox.setOnCheckedChangeListener(null);

        switch (pttSelectionResourceId) {
            case R.id.holdRadio:
                latchedCheckbox.setChecked(false);
                timedCheckbox.setChecked(false);

                defautCheckbox.setClickable(false);
                latchedCheckbox.setClickable(true);
                timedCheckbox.setClickable(true);

                radioGroup.setVisibility(View.GONE);
                onPttSettingSelected(Profile.PttSetting.HOLD);
                break;
            case R.id.latchedRadio:
                defautCheckbox.setChecked(false);
                timedCheckbox.setChecked(false);

                defautCheckbox.setClickable(true);
                latchedCheckbox.setClickable(false);
                timedCheckbox.setClickable(true);

                radioGroup.setVisibility(View.GONE);
                onPttSettingSelected(Profile.PttSetting.LATCHED);

                break;
            case R.id.timedRadio:
                latchedCheckbox.setChecked(false);
                defautCheckbox.setChecked(false);

                defautCheckbox.setClickable(true);
                latchedCheckbox.setClickable(true);
                timedCheckbox.setClickable(false);

                radioGroup.setVisibility(View.VISIBLE);
                // The actual timed setting comes from the selected duration button
                setSelectedPTTSetting(radioGroup.getCheckedRadioButtonId());
                break;
            // Duration cases only save the setting; the checkbox state was already set when timed
            // was selected.
            case R.id.radio2Sec:
                onPttSettingSelected(Profile.PttSetting.TIMED_2_SEC);
                break;
            case R.id.radio3Sec:
                onPttSettingSelected(Profile.PttSetting.TIMED_3_SEC);
                break;
            case R.id.radio4Sec:
                onPttSettingSelected(Profile.PttSetting.TIMED_4_SEC);
                break;
            case R.id.radio5Sec:
                onPttSettingSelected(Profile.PttSetting.TIMED_5_SEC);
                break;
            default:
                throw new IllegalArgumentException("PTT selection not found");
        }

        defautCheckbox.setOnCheckedChangeListener(defaultCheckBoxOnCheckedChangeListener);
        latchedCheckbox.setOnCheckedChangeListener(latchedCheckBoxOnCheckedChangeListener);
        timedCheckbox.setOnCheckedChangeListener(timedCheckBoxOnCheckedChangeListener);

    }

    /**
     * Checks the box for the given setting and makes it unclickable, and for timed settings it
     * also shows the durations and checks the matching button. It never unchecks the other boxes,
     * so callers must start from a cleared or freshly loaded view.
     */
    private void setInitialSelectedView(Profile.PttSetting currentPttSetting) {
        switch (currentPttSetting) {
            case HOLD:

                defautCheckbox.setChecked(true);

                defautCheckbox.setClickable(false);


                break;

            case LATCHED:

                latchedCheckbox.setChecked(true);
                latchedCheckbox.setClickable(false);
                break;

            case TIMED_2_SEC:

                timedCheckbox.setChecked(true);
                timedCheckbox.setClickable(false);
                radioGroup.setVisibility(View.VISIBLE);
                radioGroup.check(R.id.radio2Sec);
                break;

            case TIMED_3_SEC:

                timedCheckbox.setChecked(true);
                timedCheckbox.setClickable(false);
                radioGroup.setVisibility(View.VISIBLE);
                radioGroup.check(R.id.radio3Sec);

                break;

            case TIMED_4_SEC:

                timedCheckbox.setChecked(true);
                timedCheckbox.setClickable(false);

                radioGroup.setVisibility(View.VISIBLE);
                radioGroup.check(R.id.radio4Sec);

                break;

            case TIMED_5_SEC:

                timedCheckbox.setChecked(true);
                timedCheckbox.setClickable(false);

                radioGroup.setVisibility(View.VISIBLE);

                radioGroup.check(R.id.radio5Sec);

                break;

            default:
                throw new IllegalArgumentException("PTT selection not found");
        }
    }

    private void onPttSettingSelected(Profile.PttSetting newPttSetting) {

        // The dialog is indeterminate and not cancelable, so it stays up until the update succeeds
        // or fails.
        progressDialog = ProgressDialog.show(this, null, "Updating talk preference...", true,false);


        disposables.add(userCoordinator.setUsersPttSetting(newPttSetting)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(updatedProfile -> {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // savedPttSetting moves only on a confirmed update, taking the value from the
                // profile the call returns.
                savedPttSetting = updatedProfile.getPttSetting();
                Timber.d("Profile updated with PTT Setting: %s", updatedProfile.getPttSetting());

            }, throwable -> {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Timber.e(throwable, "Failed to update user's PTT setting.");
                // On failure, the view is redrawn from the last saved setting.
                restoreSavedPttView();
            }));
    }

    @Override
    protected void onDestroy() {
        // Clearing disposes pending updates, so their callbacks cannot touch the views or the
        // dialog after destruction.
        disposables.clear();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void restoreSavedPttView() {
        // Before the user loads there is no saved setting, so nothing is redrawn.
        if (savedPttSetting == null) {
            return;
        }
        // All four listeners, including the radio group's, are removed so that redrawing the view
        // cannot start another save.
        defautCheckbox.setOnCheckedChangeListener(null);
        latchedCheckbox.setOnCheckedChangeListener(null);
        timedCheckbox.setOnCheckedChangeListener(null);
        radioGroup.setOnCheckedChangeListener(null);

        // Every box is reset to unchecked and clickable and the durations are hidden, because
        // setInitialSelectedView only sets the chosen option.
        defautCheckbox.setChecked(false);
        latchedCheckbox.setChecked(false);
        timedCheckbox.setChecked(false);
        defautCheckbox.setClickable(true);
        latchedCheckbox.setClickable(true);
        timedCheckbox.setClickable(true);
        radioGroup.setVisibility(View.GONE);
        setInitialSelectedView(savedPttSetting);

        defautCheckbox.setOnCheckedChangeListener(defaultCheckBoxOnCheckedChangeListener);
        latchedCheckbox.setOnCheckedChangeListener(latchedCheckBoxOnCheckedChangeListener);
        timedCheckbox.setOnCheckedChangeListener(timedCheckBoxOnCheckedChangeListener);
        radioGroup.setOnCheckedChangeListener(radioGroupOnCheckedChangeListener);
    }
}
