/*
 * Loads the active group from the API, shows its members through a GroupMembersAdapter, and runs a
 * toolbar with search and save actions. onViewCreated sets up the toolbar and calls
 * fetchCurrentGroupInfo, which reads the group id from the default SharedPreferences, shows a
 * progress dialog and builds the adapter from the response. A failed or unparseable response shows
 * an error layout whose reload button repeats the fetch. The search action toggles a custom search
 * bar with circular-reveal animations and forwards its text changes to the adapter. The adapter
 * calls back through FragmentActionBarChangesListener to enable saving and to finish the activity
 * with a refresh flag.
 */
package com.telnetec.obiwan.presenters.editgroup;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.routers.TelneTecFragment;
import com.telnetec.obiwan.routers.editgroup.GroupLeadersActivity;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

@EFragment
public class EditGroupLeadersFragment extends TelneTecFragment implements TextView.OnEditorActionListener,
        FragmentActionBarChangesListener {

    /**
     * True while the custom search bar is shown; only handleSearch flips it.
     */
    private boolean isSearchOpened = false;
    private RecyclerView recyclerView;
    private GroupMembersAdapter groupMembersAdapter;
    private Group currentGroup = null;
    /**
     * Inflated once in onCreateOptionsMenu and reused for every open and close of the search bar.
     */
    private View customActionBarView;
    /**
     * Null until onCreateOptionsMenu runs; handleSearch and the animation listeners dereference it
     * without a check.
     */
    private Menu menu;
    /**
     * Filled in by AndroidAnnotations after the view is created, through the
     * EditGroupLeadersFragment_ subclass.
     */
    @ViewById(R.id.error_layout)
    RelativeLayout errorLayout;
    @ViewById(R.id.reload_all)
    Button reload;
    private ProgressDialog progressDialog;
    private TextWatcher searchTextWatcher;

    public static EditGroupLeadersFragment newInstance() {
        return new EditGroupLeadersFragment_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_manage_group_leaders, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Without this call, onCreateOptionsMenu is never called and menu stays null.
        setHasOptionsMenu(true);

        ((GroupLeadersActivity) getActivity()).configureToolbarWithBackButton(
                getString(R.string.title_manage_leaders), R.drawable.ic_done);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        fetchCurrentGroupInfo(view.getContext());
    }

    @Override
    public void onDestroyView() {
        // Dismisses a dialog left by an unfinished request so it does not outlive the fragment's
        // view.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void fetchCurrentGroupInfo(final Context context){
        // A reload while a fetch is still running dismisses the earlier dialog instead of stacking
        // a second one.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(context, "Please wait", "loading...", true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when no active group has been stored; the value is passed to the API call
        // unchanged.
        String activeGroupId = sharedPreferences.getString("activeGroupId", null);

        Callback<Response> callback = new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                // The response can arrive after the view is destroyed; returning early keeps the
                // callback from touching views that are gone.
                if (getView() == null) {
                    return;
                }
                progressDialog.dismiss();
                try {
                    // The callback receives a raw Response, so the body is converted to a Group
                    // here with the app's shared Gson instance.
                    GsonConverter converter = new GsonConverter(TelneTec.getGson());
                    currentGroup = (Group) converter.fromBody(response.getBody(), Group.class);

                    // Each successful fetch builds a new adapter; the listener lets it toggle the
                    // save button and finish the activity.
                    groupMembersAdapter = new GroupMembersAdapter(context, currentGroup);
                    groupMembersAdapter.setFragmentActionBarChangesListener(EditGroupLeadersFragment.this);
                    recyclerView.setAdapter(groupMembersAdapter);

                    errorLayout.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getView() == null) {
                    return;
                }
                progressDialog.dismiss();
                errorLayout.setVisibility(View.VISIBLE);
            }
        };

        TelneTec.getApiClient().getGroup(TelneTec.getToken(), activeGroupId, callback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_search:
                // Search and save do nothing until a fetch has produced an adapter.
                if (groupMembersAdapter != null) {
                    groupMembersAdapter.onSearchButtonClick();
                    handleSearch();
                }
                break;
            case R.id.actionsave:
                if (groupMembersAdapter != null) {
                    groupMembersAdapter.onSaveButtonClick();
                }
                break;
            case android.R.id.home:
                // Home finishes without calling setResult, unlike finishActivity.
                getActivity().finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Click(R.id.reload_all)
    protected void reloadDataButtonClick(View v){
        fetchCurrentGroupInfo(v.getContext());
    }

    private void handleSearch(){
        // Assumes the host activity is a GroupLeadersActivity; any other host throws
        // ClassCastException.
        ActionBar actionBar = ((GroupLeadersActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            if (isSearchOpened) {
                //hide custom action bar view
                groupMembersAdapter.searchViewHidden();
                hideCustomActionBarView(actionBar);
                isSearchOpened = false;
            } else {
                //show custom action bar view
                groupMembersAdapter.searchViewShown();
                showCustomViewOnActionBar(actionBar);
                // Search and save are hidden while the search bar is open.
                menu.findItem(R.id.action_search).setVisible(false);
                menu.findItem(R.id.actionsave).setVisible(false);
                isSearchOpened = true;
            }
        }
    }

    private void hideCustomActionBarView(ActionBar actionBar){
        InputMethodManager inputManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the search bar's window token before the closing animation
        // starts.
        inputManager.hideSoftInputFromWindow(customActionBarView.getWindowToken(), 0);

        hideSearchView(actionBar);
    }

    private void showCustomViewOnActionBar(ActionBar actionBar){
        // setDisplayOptions replaces every display flag, so title and home are cleared before the
        // reveal.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(customActionBarView);

        animateSearchView(actionBar);
    }

    private void hideSearchView(final ActionBar actionBar) {
        // The circle is centred 56dp from the right edge and 23dp from the top, and shrinks from
        // the view's diagonal down to 0; for a 1080px-wide bar at density 3 the centre is at x
        // 912, y 69.
        Animator animatorHide =
                ViewAnimationUtils.createCircularReveal(
                        customActionBarView,
                        customActionBarView.getWidth() - dpToPx(customActionBarView.getContext(), 56),
                        dpToPx(customActionBarView.getContext(), 23),
                        (float) Math.hypot(customActionBarView.getWidth(), customActionBarView.getHeight()),
                        0);

        animatorHide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                EditText editText = (EditText) customActionBarView.findViewById(R.id.action_bar_search_edit_text);
                //clear the search box
                editText.setText(null);

                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(false);
                // Asks for the menu to be rebuilt, which runs onCreateOptionsMenu again and
                // disables save.
                getActivity().invalidateOptionsMenu();

                menu.findItem(R.id.action_search).setVisible(true);
                // Save stays hidden after search closes, even though the search icon comes back.
                menu.findItem(R.id.actionsave).setVisible(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animatorHide.setDuration(300);
        animatorHide.start();
    }

    private void animateSearchView(final ActionBar actionBar) {
        // The opening reveal uses the same centre as the closing one, but grows from 0 out to the
        // diagonal.
        Animator animator =
                ViewAnimationUtils.createCircularReveal(customActionBarView,
                        customActionBarView.getWidth() - dpToPx(customActionBarView.getContext(), 56),
                        dpToPx(customActionBarView.getContext(), 23),
                        0,
                        (float) Math.hypot(customActionBarView.getWidth(), customActionBarView.getHeight())
                );

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                EditText editText = (EditText) customActionBarView.findViewById(R.id.action_bar_search_edit_text);
                // The watcher is attached only after the reveal ends, so typing reaches the
                // adapter only once the bar is fully open.
                setTextChangeListener(editText);

                View clearSearchButton = customActionBarView.findViewById(R.id.action_bar_back_button);
                // The search bar's back button closes search through the same toggle as the menu
                // item.
                backButtonOnClickSearchView(clearSearchButton);

                //search view is opened, show only the search box
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is forced open so the user can type at once.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                customActionBarView.requestFocus();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example 23dp at density 2.75 is
     * 63.25, which rounds to 63.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * scale);
    }

    private void setTextChangeListener(EditText editText){
        // Removing the previous watcher keeps only one attached, so each text change reaches the
        // adapter once even after several opens.
        if (searchTextWatcher != null) {
            editText.removeTextChangedListener(searchTextWatcher);
        }
        searchTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                groupMembersAdapter.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                groupMembersAdapter.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                groupMembersAdapter.afterTextChanged(s);
            }
        };
        editText.addTextChangedListener(searchTextWatcher);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manage_group_leaders, menu);
        this.menu = menu;

        // Inflated only once because onCreateOptionsMenu runs again on every
        // invalidateOptionsMenu.
        if (customActionBarView == null) {
            customActionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_search_action_bar, null);
        }
        // Save starts disabled each time the menu is built; the adapter enables it through
        // setSaveButtonEnabled.
        setSaveButtonEnabled(false);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns false so the system's default editor action handling still applies.
        return false;
    }

    protected void backButtonOnClickSearchView(View view){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSearch();
            }
        });
    }

    @Override
    public void setSaveButtonEnabled(boolean isEnabled) {
        // Calls made before the menu exists are ignored.
        if(menu != null) {
            menu.findItem(R.id.actionsave).setEnabled(isEnabled);
            // Alpha 90 out of 255 dims the icon to show that save is disabled.
            menu.findItem(R.id.actionsave).getIcon().setAlpha(isEnabled ? 255 : 90);
        }
    }

    @Override
    public void finishActivity() {
        // Returns RESULT_OK with refresh_all_groups set to true, so the calling screen can reload
        // its groups.
        Intent returnIntent = new Intent();

        Bundle bundle = new Bundle();
        bundle.putBoolean("refresh_all_groups", true);
        returnIntent.putExtras(bundle);

        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }
}
