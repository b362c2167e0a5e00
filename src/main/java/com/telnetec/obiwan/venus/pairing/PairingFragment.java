/*
 * Hosts the pairing screen and forwards its button clicks to a presenter, which calls back into
 * this fragment's show methods. The presenter is created in onViewCreated, where its constructor
 * registers itself through setPresenter, and onDestroyView tells it to drop its view reference.
 * The hosting context must implement PairingFragmentListener; it is cast in onAttach, cleared in
 * onDetach, and used by showIntroActivity. The done button toggles a PairingWidget, which is given
 * three named colour states.
 */
package com.telnetec.obiwan.venus.pairing;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.component.PairingWidget;
import com.telnetec.obiwan.component.ProgressButton;
import com.telnetec.obiwan.component.ResetHelpDialogFragment;

import java.util.LinkedHashMap;

public class PairingFragment extends Fragment implements PairingContract.View {

    private PairingFragmentListener listener;
    private PairingContract.Presenter presenter;
    public static PairingFragment newInstance() {
        return new PairingFragment();
    }

    public interface PairingFragmentListener {
        void showIntroActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement
        // PairingFragmentListener, so every host activity must implement it.
        listener = (PairingFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pairing, container, false);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_connecting_waves);

        ProgressButton welcomeDone = (ProgressButton) root.findViewById(R.id.btn_done);
        ProgressButton welcomeNoLights = (ProgressButton) root.findViewById(R.id.btn_next);
        TextView resetSign = (TextView) root.findViewById(R.id.tv_reset_sign);
        TextView logoutSign = (TextView) root.findViewById(R.id.tv_logout_sign);

        // These lambdas read the presenter field at click time, so wiring them here works even
        // though the presenter is only assigned later, in onViewCreated.
        welcomeNoLights.setOnClickListener(view -> presenter.onNoLightsClicked());
        logoutSign.setOnClickListener(view -> presenter.onLogoutClicked());
        // Tapping the reset sign goes through onHelpClicked, which the presenter turns into
        // showHelp.
        resetSign.setOnClickListener(view -> presenter.onHelpClicked());

        // Toggles the pairing widget between its collapsed and expanded states
        PairingWidget test = (PairingWidget) root.findViewById(R.id.test);
        View.OnClickListener temp = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(test.isCollapsed())
                        test.setExpanded();
                else
                    test.setCollapsed();
            }
        };

        // LinkedHashMap keeps insertion order, so the widget receives the states as White, Red,
        // Blue; a plain HashMap would not guarantee that order.
        LinkedHashMap<Object, Integer> statesMap = new LinkedHashMap<>();
        statesMap.put("White", Color.WHITE);
        statesMap.put("Red",Color.RED);
        statesMap.put("Blue",Color.BLUE);
        test.setButtonStates(statesMap);

        welcomeDone.setOnClickListener(temp);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The instance is not stored here; the presenter's constructor calls setPresenter(this),
        // which is how the presenter field gets set.
        new PairingPresenter(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the presenter drop its view reference, so its later click handlers skip their view
        // calls.
        presenter.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Released so the fragment keeps no reference to the host after detaching.
        listener = null;
    }

    @Override
    public void setPresenter(PairingContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showIntroActivity() {
        listener.showIntroActivity();
    }

    @Override
    public void showResetDialog() {
        showResetOnyxDialog();
    }

    @Override
    public void showHelp() {
        showHelpSheet();
    }

    private void showHelpSheet() {
    }

    /**
     * The dialog is shown on the child fragment manager, tying it to this fragment; OK only
     * dismisses, while the help button routes back through presenter.onHelpClicked to showHelp.
     */
    private void showResetOnyxDialog() {
        ResetHelpDialogFragment.Builder builder = new ResetHelpDialogFragment.Builder(getChildFragmentManager(), R.style.Telnetec_Dialog)
            .setTitle(getString(R.string.pairingOptions_title))
            .setMessage(getString(R.string.pairingOptions_body))
            .setTitleColor(ContextCompat.getColor(getContext(), R.color.white))
            .setMessageColor(ContextCompat.getColor(getContext(),R.color.white))
            .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> dialog.dismiss())
            .setNegativeButton(getString(R.string.pairingOptions_help), (dialog, which) -> presenter.onHelpClicked());

        builder.show();
    }


    /**
     * Not a Fragment override, so the host must call it; PairingPresenter returns false here in
     * every case, telling the caller the press was not consumed.
     */
    public boolean onBackPressed() {
        return presenter.onBackPressed();
    }

}
