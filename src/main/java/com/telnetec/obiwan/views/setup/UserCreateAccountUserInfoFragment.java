/*
 * Inflates the first create-account page and binds it to the setup component's action handlers.
 * Each time the page becomes visible, it shows an error on the email field based on the email and
 * error code held by the hosting SetupActivity.
 */
package com.telnetec.obiwan.views.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.databinding.FragmentSetupCreateAccountPartOnePageBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.interactors.setup.SetupActivityComponent;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;
import com.telnetec.obiwan.routers.setup.SetupActivity;

import java.net.HttpURLConnection;

/**
 * The first fragment the user sees in the create account flow
 */
public class UserCreateAccountUserInfoFragment extends Fragment {

    private FragmentSetupCreateAccountPartOnePageBinding binding;

    public UserCreateAccountUserInfoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = FragmentSetupCreateAccountPartOnePageBinding.inflate(inflater,
            container, false);

        SetupActivity activity = (SetupActivity) container.getContext();
        TelneTec TelneTec = (TelneTec) activity.getApplication();
        SetupActivityComponent setupActivityComponent = TelneTec
            .getOrCreateSetupActivityComponent((SetupActivity) getActivity());

        SetupActivityActionHandlers actionHandlers = setupActivityComponent.getActionHandlers();

        binding.setActionHandlers(actionHandlers);

        return binding.getRoot();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Acts only when the page becomes visible while attached to an activity; hiding the page
        // leaves any error already shown.
        if (isVisibleToUser && (getActivity() != null)) {

            // The code below writes to the binding created in onCreateView, so this path needs the
            // view to exist first.
            String email = ((SetupActivity) getActivity()).getEmail();
            int voyagerErrorCode = ((SetupActivity) getActivity()).getError();

            // Needs both an email and an error code other than -1; with -1 the field is left
            // untouched.
            if (email != null && voyagerErrorCode != -1) {
                // A 400 shows the rejected-email message and a 403 the taken-email message, so
                // getError() returning 403 with a stored email sets the taken text. Other codes
                // leave the field as it was.
                switch (voyagerErrorCode) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        binding.textEmail.setError(getString(R.string.error_email_rejected));
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        binding.textEmail.setError(getString(R.string.error_email_taken));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
