/*
 * Shows the contacts-import step of setup. It binds the setup action handlers, greets the user by
 * the name stored under "obUser" in the component's shared preferences, and shows the next-page
 * menu item. Choosing that item hands control to the hosting SetupActivity through
 * contactImportFinished, passing this fragment's view.
 */
package com.telnetec.obiwan.views.setup;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.databinding.FragmentSetupImportContactsPageBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.interactors.setup.SetupActivityComponent;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;
import com.telnetec.obiwan.routers.setup.SetupActivity;

/**
 * The setup fragment from which the user imports contacts
 */
public class UserImportContactsFragment extends Fragment {

    private FragmentSetupImportContactsPageBinding binding;
    private SetupActivityActionHandlers actionHandlers;
    /**
     * The hosting activity, captured in onCreateView; onOptionsItemSelected relies on it, so that
     * method needs the view created first.
     */
    private SetupActivity context;

    public UserImportContactsFragment() {
        OBLog.d(UserImportContactsFragment.class, "Setup Wizard  : Import Contacts...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = FragmentSetupImportContactsPageBinding.inflate(inflater,
            container, false);

        context = (SetupActivity) container.getContext();
        TelneTec TelneTec = (TelneTec) context.getApplication();
        SetupActivityComponent setupActivityComponent = TelneTec
            .getOrCreateSetupActivityComponent(context);

        actionHandlers = setupActivityComponent.getActionHandlers();
        binding.setActionHandlers(actionHandlers);

        SharedPreferences preferences = setupActivityComponent.getSharedPreferences();
        // If no "obUser" value is stored, the empty default fills the greeting's format argument.
        binding.hiUser.setText(String.format(getString(R.string.import_contacts_greeting),
            preferences.getString("obUser", "")));

        // Without this the framework does not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);

        return binding.getRoot();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        OBLog.e(UserImportContactsFragment.class, "user visible hint called out of a pagerview");
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates nothing here: the item must already be in the menu, since findItem returns null
        // when it is absent and the next call would throw.
        MenuItem item = menu.findItem(R.id.next_device_setup_page_button);
        item.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // Consumes the next-button press by returning true; any other item falls to the
            // default handling.
            case R.id.next_device_setup_page_button:
                context.contactImportFinished(getView());
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

}
