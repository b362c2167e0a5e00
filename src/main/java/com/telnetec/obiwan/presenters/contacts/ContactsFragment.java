/*
 * Shows the signed-in user's contacts from the TelneTec API in a swipe list, with pull-to-refresh,
 * swipe-to-delete, adding a contact by email search, and an email invite when the search finds
 * nobody. The static loadedContacts list is the shared cache: getUserContacts reuses it or fetches
 * it, and loadContacts builds the adapter and swipe menu over it. switchViews moves between three
 * states: the list (1 or any other id), the search form (2) and the invite form (3). The view
 * fields must be bound, and onCreateOptionsMenu must have stored the add and save items, before
 * afterViewsLoaded or switchViews run, because both use them. While the fragment is resumed, a
 * local "evt-contact-refresh" broadcast clears the cache and reloads.
 */
package com.telnetec.obiwan.presenters.contacts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.ContactsListResponseBody;
import com.telnetec.obiwan.api.SingleProfileResponseBody;
import com.telnetec.obiwan.core.AddRemoveContacts;
import com.telnetec.obiwan.core.FindContact;
import com.telnetec.obiwan.core.InviteEmailRequest;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.Constants;
import com.telnetec.obiwan.frameworks.util.DataUtil;
import com.telnetec.obiwan.frameworks.util.MsgUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.routers.TelneTecFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Contacts tab fragment. It registers itself as the back-press listener only while the search or
 * invite form is showing, so doBack can close those forms.
 */
public class ContactsFragment extends TelneTecFragment implements MainActivity.OnBackPressedListener {

    // UI references
    protected View mContactsSearchView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected View mInviteButton, mContactsInviteView;
    protected SwipeMenuListView mContactsList;

    protected TextView mInviteFormEmail, mInviteFormContent;
    protected EditText mSearchEmailEditText, mContactSearch;


    private InputMethodManager mInputMethodManager;

    private MenuItem mAddBtn, mSaveBtn;
    /**
     * Static, so it is shared by every instance and survives recreation. Null means the contacts
     * have not been fetched, so getUserContacts goes to the network. An empty list means they were
     * fetched and there is nothing to show. It must stay resizable, because the pull-to-refresh
     * callback calls clear and addAll on it.
     */
    public static List<Profile> loadedContacts;
    /**
     * Built only by loadContacts, and only when loadedContacts has rows. It stays null after an
     * empty load, and the search filter and refresh callback check for that.
     */
    private SimpleContactAdapter mContactAdapter;
    private TelneTecApi mApiManager;

    /**
     * A new instance is made in each onResume and unregistered in onPause, so it only receives
     * broadcasts while the fragment is resumed.
     */
    private ContactRefreshReceiver mContactRefreshReceiver;

    /**
     * Maps dialog buttons: positive opens the invite form (state 3); negative only logs and leaves
     * the view as it is.
     */
    final DialogInterface.OnClickListener inviteClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int buttonId) {
            switch (buttonId) {
                case DialogInterface.BUTTON_POSITIVE:
                    switchViews(3); //switch to invite form
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    OBLog.d(ContactsFragment.class, "Cancel invite...");
                    break;
            }
        }
    };
    /**
     * Used by getUserContacts for a full load. It replaces loadedContacts with a new list and
     * rebuilds the adapter. If the fragment is no longer added it returns at once, so the spinner
     * is left untouched.
     */
    private Callback<ContactsListResponseBody> contactsCallback = new Callback<ContactsListResponseBody>() {

        @Override
        public void success(ContactsListResponseBody contactsListResponseBody, Response response) {
            if (!isAdded())
                return;
            // Arrays.asList returns a fixed-size view, so the array is copied into an ArrayList; a
            // later refresh can then clear and refill the same list.
            Profile[] contacts = contactsListResponseBody.toContacts();

            try {
                loadedContacts = new ArrayList<>(Arrays.asList(contacts));
                if (isAdded())
                    dismissProgressDialog();

                loadContacts();
            } catch (Exception ex) {
                OBLog.e(ContactsFragment.class, "Error loading contacts...");
                ex.printStackTrace();

                showMessage(MsgUtil.MSG.ERR_USERS_LOAD);
            } finally {
                // Runs after success or after the catch, so the progress dialog and the
                // pull-to-refresh spinner always end once the response is handled.
                dismissProgressDialog();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        // All UI work here is guarded by isAdded, because the response can arrive after the
        // fragment has left its activity.
        @Override
        public void failure(RetrofitError retrofitError) {
            OBLog.e(ContactsFragment.class, "Network error...");
            if (isAdded()) {
                dismissProgressDialog();
                mSwipeRefreshLayout.setRefreshing(false);
                showMessage(MsgUtil.MSG.ERR_NETWORK);
            }
        }
    };
    /**
     * The email from the last search. switchViews(3) uses it to prefill the invite form, and
     * sendInvitation uses it as the fallback target.
     */
    private String mNewContactEmail = "";

    public ContactsFragment() {
        OBLog.d(ContactsFragment.class, "created");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // setHasOptionsMenu makes the system call onCreateOptionsMenu, which stores mAddBtn and
        // mSaveBtn for switchViews.
        super.onCreate(savedInstanceState);
        // tell the system you've got options
        setHasOptionsMenu(true);

        mApiManager = TelneTec.getApiClient();

        // Runs on every onCreate; askUserForContactPermission's preference marker keeps it from
        // prompting twice in a row.
        askUserForContactPermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    /**
     * Entry point once the views are bound. It sets the toolbar title, shows the cached contacts
     * or starts a fetch, and wires up pull-to-refresh and the search filter.
     */
    public void afterViewsLoaded() {
        setTitle(getString(R.string.label_tab_contacts));
        setSubtitle(null);

        getUserContacts();
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Reassigned even though onCreate already set it, so the refresh listener and later calls
        // use the client returned at this point.
        mApiManager = TelneTec.getApiClient();


        // Unlike getUserContacts, pulling down always fetches, even when loadedContacts is cached.
        // The results go into the existing list instead of a new one.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Local callback for pull-to-refresh only. It keeps the current list object, so an
                // adapter already built over it just needs notifyDataSetChanged.
                Callback<ContactsListResponseBody> contactsCallack = new Callback<ContactsListResponseBody>() {
                    @Override
                    public void success(ContactsListResponseBody contactsListResponseBody, Response response) {
                        Profile[] contacts = contactsListResponseBody.toContacts();

                        try {
                            if (ContactsFragment.loadedContacts == null) {
                                ContactsFragment.loadedContacts = new ArrayList<>();
                                mContactAdapter = null;
                            }
                            OBLog.d(ContactsFragment.class, "Contacts before refresh: " + ContactsFragment.loadedContacts.size());
                            // The list is cleared and refilled in place rather than reassigned, so
                            // the same object handed to SimpleContactAdapter in loadContacts
                            // receives the new rows. If loadedContacts is still null, an empty
                            // list is created and the adapter is rebuilt after filling it.
                            ContactsFragment.loadedContacts.clear();

                            // Copy into a resizable list before addAll; the array from toContacts
                            // is not added directly.
                            ArrayList<Profile> tmp = new ArrayList<>(Arrays.asList(contacts));
                            ContactsFragment.loadedContacts.addAll(tmp);
                            OBLog.d(ContactsFragment.class, "Contacts after refresh: " + ContactsFragment.loadedContacts.size());
                            // A null adapter means no adapter was built over the list. For
                            // example, a first load returned 0 contacts, so loadContacts skipped
                            // the adapter; a refresh that returns 3 now builds it and attaches the
                            // swipe menu.
                            if (mContactAdapter == null)
                                loadContacts();
                            else
                                mContactAdapter.notifyDataSetChanged();
                            OBLog.d(ContactsFragment.class, "Pull to refresh success");
                            if (isAdded()) dismissProgressDialog();
                        } catch (Exception ex) {
                            OBLog.e(ContactsFragment.class, "Pull to refresh exception");
                            ex.printStackTrace();
                            showMessage(MsgUtil.MSG.ERR_GENERIC);
                        } finally {
                            // Repeats the dismissal on every path, including the catch path, and
                            // always stops the spinner.
                            if (isAdded()) dismissProgressDialog();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        OBLog.e(ContactsFragment.class, "Network error");
                        showMessage(MsgUtil.MSG.ERR_NETWORK);
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (isAdded()) dismissProgressDialog();
                    }
                };

                // Every value the request needs is checked first; if one is missing, no request is
                // sent, an error is shown and the spinner is stopped so it does not keep running.
                User user = getLocalUser();
                String token = TelneTec.getToken();
                if (token != null && user != null && user.getProfile() != null && TelneTec
                        .getUserId_2() != null && mApiManager != null) {
                    mApiManager.getUserContacts(TelneTec.getToken(),
                            TelneTec.getUserId_2(), contactsCallack);
                    if (isAdded())
                        showProgressDialog(getString(R.string.msg_contacts_loading), true);
                } else {
                    showMessage(MsgUtil.MSG.ERR_GENERIC);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Each keystroke filters the adapter by the typed text. Input typed before any adapter
        // exists is ignored.
        mContactSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (mContactAdapter != null && mContactAdapter.getFilter() != null && s != null) mContactAdapter.getFilter().filter(s);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        this.mContactRefreshReceiver = new ContactRefreshReceiver();

        // Registers only the single action that ContactRefreshReceiver checks for, and only when
        // an activity is attached.
        if (getActivity() != null)
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mContactRefreshReceiver, new IntentFilter("evt-contact-refresh"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no receiver stays registered while the
        // fragment is paused.
        Util.unregisterBroadcastReceiver(getActivity(), mContactRefreshReceiver);
    }

    //-----PRIVATE METHODS-----//

    /**
     * Makes a call to retrieve the user's contacts
     */
    private void getUserContacts() {
        // When a cached list exists, the adapter is rebuilt from it without a network call,
        // progress dialog or spinner.
        if (loadedContacts != null)
            loadContacts();
        else {
            // The spinner and progress dialog stay up until contactsCallback's finally or failure
            // branch clears them.
            mSwipeRefreshLayout.setRefreshing(true);
            mApiManager.getUserContacts(TelneTec.getToken(),
                    TelneTec.getUserId_2(), contactsCallback);
            if (isAdded())
                showProgressDialog(getString(R.string.msg_contacts_loading), true);
        }
    }


    /**
     * Setting the shared cache to null is what forces getUserContacts to fetch. This affects every
     * instance, because the field is static.
     */
    private void refreshContacts() {
        loadedContacts = null;
        getUserContacts();
    }


    /**
     * Builds a new adapter over loadedContacts on every call and reattaches the swipe menu and
     * listeners. With a null or empty list it only logs, and any earlier adapter stays on the list
     * view.
     */
    private void loadContacts() {
        if (loadedContacts != null && loadedContacts.size() != 0) {
            OBLog.d(ContactsFragment.class, "Show contacts ");
            OBLog.d(ContactsFragment.class, "Contacts: " + loadedContacts.size());
            mContactAdapter = new SimpleContactAdapter(getActivity(), 0, loadedContacts);
            mContactsList.setAdapter(mContactAdapter);

            // Each row gets one red delete item, 90dp wide, converted to pixels for the current
            // screen.
            SwipeMenuCreator creator = new SwipeMenuCreator() {

                @Override
                public void create(SwipeMenu menu) {
                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                    // set item background
                    deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.OB_red1)));
                    // set item title
                    deleteItem.setTitle(getResources().getString(R.string.label_delete));
                    // set item title text color
                    deleteItem.setTitleColor(getResources().getColor(R.color.white));
                    // set item title fontsize
                    deleteItem.setTitleSize(20);
                    // set item width
                    deleteItem.setWidth(PhoneUtil.dp2px(getActivity().getResources(), 90));
                    // add to menu
                    menu.addMenuItem(deleteItem);
                }
            };

            // set creator
            mContactsList.setMenuCreator(creator);
            mContactsList.setCloseInterpolator(new AccelerateInterpolator());
            mContactsList.setOpenInterpolator(new AccelerateInterpolator());

            // Pull-to-refresh is disabled while a row is being swiped, so the refresh layout does
            // not react to that gesture; it is enabled again when the swipe ends.
            mContactsList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
                @Override
                public void onSwipeStart(int s) {
                    mSwipeRefreshLayout.setEnabled(false);
                }

                @Override
                public void onSwipeEnd(int s) {
                    mSwipeRefreshLayout.setEnabled(true);
                }
            });


            mContactsList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    OBLog.d(ContactsFragment.class, "Menu clicked at: " + position + " index:" + index);
                    // Index 0 is the delete item, the only item the menu creator adds.
                    switch (index) {
                        case 0:
                            // remove a contact if clicked on the menu delete
                            final Profile aProfile = mContactAdapter.getItem(position);
                            removeContact(aProfile);
                            break;
                    }
                    // false : close the menu; true : not close the menu
                    return false;
                }
            });
        } else OBLog.d(ContactsFragment.class, "Show no contacts message");
    }


    /**
     * Sends the single profile id to the delete endpoint. On success the row is removed from the
     * adapter locally, with no refetch. A null profile does nothing.
     */
    private void removeContact(final Profile profile) {
        if (profile != null) {
            OBLog.d(ContactsFragment.class, "Profile to remove: " + profile.getName());
            AddRemoveContacts addOrRemoveContact = new AddRemoveContacts();
            String[] idOfUserToAddOrRemove = {profile.getId()};
            addOrRemoveContact.setUserIds(idOfUserToAddOrRemove);
            mApiManager.deleteUserContacts(TelneTec.getToken(), TelneTec
                    .getUserId_2(), addOrRemoveContact, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    OBLog.d(ContactsFragment.class, "Contact removed");
                    mContactAdapter.remove(profile);
                    mContactAdapter.notifyDataSetChanged();

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    OBLog.d(ContactsFragment.class, "Failed to remove contact");
                    // On failure the row stays in the list and only a short toast is shown.
                    Toast.makeText(getActivity(), getString(R.string.err_remove_contact), Toast.LENGTH_SHORT)
                            .show();

                }
            });
        }
    }


    /**
     * Inflates the tab menu and stores the add and save items that switchViews shows and hides.
     * Add opens the search form. Save checks the typed email, and when the search form is visible
     * it starts findContact behind a progress dialog that the search callbacks dismiss.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // inflate the menu
        inflater.inflate(R.menu.menu_tabs, menu);
        MenuItem badgeNotification = menu.findItem(R.id.action_notification);
        if (badgeNotification != null) updateNotificationBadge(menu, badgeNotification);

        mSaveBtn = menu.findItem(R.id.action_done_add_contact);
        mAddBtn = menu.findItem(R.id.action_add_contact);
        mAddBtn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                OBLog.d(ContactsFragment.class, "CLicked on add contact");
                // Opens the search form only from the list or invite state, where the search view
                // is GONE; a second tap while it is open does nothing.
                if (mContactsSearchView.getVisibility() == View.GONE)
                    switchViews(2);

                return false;
            }
        });

        mSaveBtn.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                OBLog.d(ContactsFragment.class, "Clicked on save button");

                String email = mSearchEmailEditText.getText().toString();
                // An invalid address gets a toast and no request; a valid one goes on only while
                // the search form is visible.
                if (DataUtil.isProperEmailFormat(email)) {

                    OBLog.d(ContactsFragment.class, "Loaded contacts " + (loadedContacts != null ? loadedContacts.size() : 0));
                    if (mContactsSearchView.getVisibility() == View.VISIBLE) {
                        showProgressDialog(getString(R.string.msg_contact_search), false);
                        findContact(email);
                    }
                } else
                    Toast.makeText(getActivity(), getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();

                return false;
            }
        });
    }

    /**
     * Switches the visible view of the fragment
     *
     * @param viewId The id of the view to be switched
     */
    private void switchViews(int viewId) {
        // Case 2 is the search form and case 3 is the invite form; 1 and any other id fall to
        // default. The default state returns to the list, removes the back listener, hides the
        // keyboard and clears the search email.
        switch (viewId) {
            default: {
                // getString throws when the fragment is not attached, so the title update is
                // wrapped in try/catch and the rest of the reset still runs.
                try {
                    setTitle(getString(R.string.label_tab_contacts));
                } catch (Exception ex) {
                    OBLog.e(ContactsFragment.class, "Activity may be already detached");
                    ex.printStackTrace();
                }

                if(getActivity() != null){
                    ((MainActivity) getActivity()).setOnBackPressedListener(null);
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null)
                        mInputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                mContactsSearchView.setVisibility(View.GONE);
                mContactsInviteView.setVisibility(View.GONE);
                // mAddBtn and mSaveBtn come from onCreateOptionsMenu; calling this before the menu
                // is created would fail here.
                mAddBtn.setVisible(true);
                mSaveBtn.setVisible(false);
                mSearchEmailEditText.setText("");
                break;
            }
            case 2: {
                setTitle(getString(R.string.contacts_search_title));
                ((MainActivity) getActivity()).setOnBackPressedListener(this);

                mContactsSearchView.setVisibility(View.VISIBLE);
                mContactsInviteView.setVisibility(View.GONE);
                // Clears the list filter text, which the TextWatcher passes to the adapter filter,
                // so the list is unfiltered behind the search form.
                mContactSearch.setText("");
                mAddBtn.setVisible(false);
                mSaveBtn.setVisible(true);
                break;
            }

            case 3: {
                setTitle(getString(R.string.contacts_invite_title));
                ((MainActivity) getActivity()).setOnBackPressedListener(this);

                mContactsSearchView.setVisibility(View.GONE);
                mContactsInviteView.setVisibility(View.VISIBLE);
                mAddBtn.setVisible(false);
                mSaveBtn.setVisible(false);
                // Prefills the invite form with the email that the last search did not find.
                mInviteFormEmail.setText(mNewContactEmail);
                break;
            }

        }

    }

    /**
     * Find a contact on telneTec by searching using an email address
     *
     * @param email The email to be searched
     */
    private void findContact(String email) {


        // Stored before the request so that, on a 404, the invite form opened from the dialog
        // already has this address.
        mNewContactEmail = email;
        try {
            FindContact findContact = new FindContact();
            findContact.setEmail(email);
            mApiManager.findContact(TelneTec.getToken(), findContact, new Callback<SingleProfileResponseBody>() {
                @Override
                public void success(SingleProfileResponseBody singleProfileResponseBody, Response response) {

                    Profile profile = singleProfileResponseBody.toProfile();

                    // A profile that is already a contact gets a toast built from two strings
                    // around its name. Any other profile is added, and addFoundContact closes the
                    // progress dialog.
                    if (profile.isContact()) {
                        dismissProgressDialog();
                        if (isAdded())
                            Toast.makeText(getActivity(), getString(R.string.err_contact_exists) + profile
                                .getName() + getString(R.string.err_contact_exists2), Toast.LENGTH_LONG)
                                .show();
                    } else
                        addFoundContact(profile);

                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    dismissProgressDialog();
                    // Only a 404 response leads to the invite dialog. Other errors, or responses
                    // with no HTTP reply, just close the progress dialog with no message.
                    if (isAdded() && retrofitError.getResponse() != null && retrofitError.getResponse()
                            .getStatus() == 404) {
                        OBLog.e(ContactsFragment.class, "Contact not found....");

                        showDialog(getActivity(), getString(R.string.err_no_contact), getString(R.string.contact_invite_msg));

                    }
                }
            });

        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Contact search failed. " + getString(R.string.err_generic), Toast.LENGTH_LONG)
                    .show();
            OBLog.e(ContactsFragment.class, "Contact search failed");
            ex.printStackTrace();
        }
    }

    /**
     * Adds a found contact to the user's contacts
     *
     * @param newContact The new contact to be added
     */
    private void addFoundContact(final Profile newContact) {

        // Posts the single found id to the contacts endpoint. On success it clears the cache and
        // refetches, so the new contact shows up from the server's own list.
        AddRemoveContacts newContactsToAdd = new AddRemoveContacts();
        String[] idOfUserToAdd = {newContact.getId()};
        newContactsToAdd.setUserIds(idOfUserToAdd);

        mApiManager.postUserContacts(TelneTec.getToken(), TelneTec
                .getUserId_2(), newContactsToAdd, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                OBLog.d(ContactsFragment.class, "Contact added");

                refreshContacts();

                dismissProgressDialog();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                OBLog.d(ContactsFragment.class, "Contact was not added");
                Toast.makeText(getActivity(), getString(R.string.err_add_contact), Toast.LENGTH_LONG)
                        .show();
                dismissProgressDialog();
            }
        });

    }

    /**
     * Modifies the back button behavior to close modal frames if any available
     */
    @Override
    public void doBack() {
        // Called by MainActivity while this fragment is the back listener. It only checks the
        // search view; in the invite form the search view is GONE, so nothing changes here.
        OBLog.d(ContactsFragment.class, "Do back..");
        if (mContactsSearchView.getVisibility() != View.GONE && !isDetached())
            switchViews(1);

    }


    /**
     * Sends invitation request and displays appropriate result message
     */
    protected void sendInvitation() {
        // Builds and sends an invite email. The target is first the last searched email, then the
        // form's text; if that text is not a valid email, no request is sent and focus returns to
        // the field.
        OBLog.d(ContactsFragment.class, "Send invite...");

        InviteEmailRequest emailRequest = new InviteEmailRequest();
        emailRequest.setTargetEmail(mNewContactEmail);

        String inviteEmail = mInviteFormEmail.getText().toString();

        if (DataUtil.isProperEmailFormat(inviteEmail)) {
            emailRequest.setTargetEmail(inviteEmail);

            // An empty message box sends the default invite_message text instead of empty content.
            if (mInviteFormContent.getText().length() == 0)
                emailRequest.setSuppliedContent(getString(R.string.invite_message));
            else
                emailRequest.setSuppliedContent(mInviteFormContent.getText().toString());

            mApiManager.sendEmailInvite(TelneTec.getToken(), emailRequest, new Callback<Response>() {
                @Override
                public void success(Response response, Response response2) {
                    OBLog.d(ContactsFragment.class, "Invitation sent");
                    Toast.makeText(getActivity(), getString(R.string.msg_contacts_invite_sent), Toast.LENGTH_LONG)
                            .show();
                    // The form closes on success and on failure alike; only the toast shows which
                    // one happened.
                    switchViews(1);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    OBLog.e(ContactsFragment.class, "Invitation Request failed");
                    Toast.makeText(getActivity(), getString(R.string.err_invite_send), Toast.LENGTH_LONG)
                            .show();
                    switchViews(1);
                }
            });
        } else {
            Toast.makeText(getActivity(), getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
            mInviteFormEmail.requestFocus();
        }
    }

    /**
     * Shows a dialog modal in the fragment with specified message and buttons
     *
     * @param context The context to create the alert dialog  with
     * @param title   The title for the dialog modal
     * @param message The message for the dialog modal
     */
    public void showDialog(Context context, String title, CharSequence message) {

        // The OK button opens the invite form (state 3); Cancel returns to the list (state 1).
        // findContact calls this after a 404.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null) builder.setTitle(title);

        builder.setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switchViews(3); //switch to invite form
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switchViews(1);
                    }

                });
        // Create and show the AlertDialog
        builder.show();

    }

    /**
     * Uses the "obActiveFragment" preference as a one-shot marker. When READ_CONTACTS is missing,
     * it saves the CONTACTS name and asks MainActivity to request the permission. The next time
     * this runs with the marker set, it only clears the marker. For example, the first onCreate
     * without permission stores the marker and prompts; the next onCreate finds the marker,
     * removes it and skips the prompt.
     */
    private void askUserForContactPermission(){

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPrefs != null && sharedPrefs.edit() != null) {

            SharedPreferences.Editor editor = sharedPrefs.edit();

            String activeFragment = sharedPrefs.getString("obActiveFragment", null);

            if(activeFragment != null && activeFragment.equals(Constants.FRAGMENT.CONTACTS.name())){
                // Putting null for a SharedPreferences string removes the key, so the marker is
                // gone for the next check.
                editor.putString("obActiveFragment", null);
                editor.apply();
            }else if (!PermissionsUtil.isPermissionAvailable(getActivity(), Manifest.permission.READ_CONTACTS)
                    && getActivity() != null && !getActivity().isFinishing()) {

                final MainActivity mainActivity = ((MainActivity) getActivity());

                //request permission
                if (mainActivity != null) {
                    // The marker is written before the permission request, so it is saved whatever
                    // happens to the request.
                    editor.putString("obActiveFragment", Constants.FRAGMENT.CONTACTS.name());
                    editor.apply();
                    mainActivity.requestOrionPermission(Manifest.permission.READ_CONTACTS);
                }
            }
        }


    }

    //-----BROADCAST RECEIVER CLASS-----//
    private class ContactRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.getAction().equals("evt-contact-refresh")) {
                OBLog.d(ContactRefreshReceiver.class, "Contact refresh intent received");
                if (mSwipeRefreshLayout != null && mApiManager != null) {
                    OBLog.d(ContactRefreshReceiver.class, "\t\trefreshing contacts");

                    // Closes any open progress dialog first, because refreshContacts goes through
                    // getUserContacts, which shows its own loading dialog.
                    dismissProgressDialog();

                    refreshContacts();
                }
            }
        }
    }
}
