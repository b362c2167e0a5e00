/*
 * Inflates the second create-account page and binds it to the action handlers of the setup
 * component that the application returns for the hosting SetupActivity.
 */
package com.telnetec.obiwan.views.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnetec.obiwan.databinding.FragmentSetupCreateAccountPartTwoPageBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.interactors.setup.SetupActivityComponent;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;
import com.telnetec.obiwan.routers.setup.SetupActivity;

/**
 * The second fragment the user sees in the create account flow
 */
public class UserCreateAccountPasswordFragment extends Fragment {

    /**
     * Set in onCreateView, so it is null before the view is created.
     */
    private FragmentSetupCreateAccountPartTwoPageBinding binding;

    public UserCreateAccountPasswordFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = FragmentSetupCreateAccountPartTwoPageBinding.inflate(inflater,
            container, false);

        // Requires a non-null container with a SetupActivity context, and the application must be
        // a TelneTec instance for the next cast.
        SetupActivity activity = (SetupActivity) container.getContext();
        TelneTec TelneTec = (TelneTec) activity.getApplication();
        SetupActivityComponent setupActivityComponent = TelneTec
            .getOrCreateSetupActivityComponent((SetupActivity) getActivity());
        SetupActivityActionHandlers actionHandlers = setupActivityComponent.getActionHandlers();

        // Binding the handlers is the only setup step; no view model is set for this page.
        binding.setActionHandlers(actionHandlers);

        return binding.getRoot();
    }

}
