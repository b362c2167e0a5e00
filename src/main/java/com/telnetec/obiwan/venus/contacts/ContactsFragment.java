/*
 * Contacts screen view in a view/presenter pair: it inflates the layout, starts an arrow reveal
 * animation, creates ContactsPresenter, and forwards button clicks and Back to it. The presenter
 * answers by calling the View methods here, which pass each request to the host activity through
 * ContactsFragmentListener or show an exit confirmation dialog. Button fields are set in
 * onCreateView and must exist before the presenter is created, because setPresenter wires their
 * listeners.
 */
package com.telnetec.obiwan.venus.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.component.SimpleDialogFragment;

public class ContactsFragment extends Fragment implements ContactsContract.View {

    /**
     * Host activity, set in onAttach and cleared in onDetach; the show and exit methods call it
     * without a null check.
     */
    private ContactsFragmentListener listener;
    private ContactsContract.Presenter presenter;

    private CardView buttonConnect;
    private TextView buttonHelp;
    private TextView buttonLogout;
    private TextView buttonSkip;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // ContactsFragmentListener.
        listener = (ContactsFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        buttonConnect = (CardView) v.findViewById(R.id.button_connect);
        buttonHelp = (TextView) v.findViewById(R.id.button_help);
        buttonLogout = (TextView) v.findViewById(R.id.button_logout);
        buttonSkip = (TextView) v.findViewById(R.id.button_skip);

        ImageView revealImage = (ImageView) v.findViewById(R.id.reveal_arrows);
        Animation animationArrowsReveal = AnimationUtils.loadAnimation(getContext(), R.anim.reveal_animation);
        revealImage.startAnimation(animationArrowsReveal);
        revealImage.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // the presenter registers itself through setPresenter
        new ContactsPresenter(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the presenter's view reference so that later clicks or Back do nothing. After
        // that, onBackPressed returns false and the activity uses default Back.
        presenter.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void setPresenter(ContactsContract.Presenter presenter) {
        this.presenter = presenter;
        // init attaches listeners to the buttons, so this is only valid after onCreateView has
        // assigned them.
        init();
    }

    @Override
    public void showIntroActivity() {
        listener.showIntroActivity();
    }

    @Override
    public void showPairingActivity() {
        listener.showPairingActivity();
    }

    @Override
    public void showExitDialog() {
        showConfirmExitDialog();
    }

    @Override
    public void exit() {
        listener.exit();
    }

    /**
     * Passes back pressed event from Activity to presenter. If event is consumed, returns true. If not, then false.
     * @return true if event consumed, false otherwise
     */
    public boolean onBackPressed() {
        // Throws NullPointerException if called before onViewCreated has created the presenter.
        return presenter.onBackPressed();
    }

    private void init() {
        // Each button only notifies the presenter, which decides the navigation; Connect and Skip
        // both lead to pairing.
        buttonConnect.setOnClickListener(view -> presenter.onConnectClicked());
        buttonLogout.setOnClickListener(view -> presenter.onLogoutClicked());
        buttonSkip.setOnClickListener(view -> presenter.onSkipClicked());
        buttonHelp.setOnClickListener(view -> presenter.onHelpClicked());
    }

    private void showConfirmExitDialog() {
        // Shown through the child fragment manager; OK asks the presenter to exit, and Cancel only
        // dismisses the dialog.
        SimpleDialogFragment.Builder builder = new SimpleDialogFragment.Builder(getChildFragmentManager(), R.style.AlertDialogStyle)
                .setTitle(getString(R.string.exit_app))
                .setMessage(getString(R.string.exit_app_description))
                .setTitleColor(ContextCompat.getColor(getContext(), R.color.red))
                .setMessageColor(ContextCompat.getColor(getContext(), R.color.grey))
                .setPositiveButton(getString(R.string.ok), (dialogInterface, which) -> presenter.onExitClicked())
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, which) -> dialogInterface.dismiss());
        builder.show();
    }

    /**
     * Interface that host Activity should implement
     */
    public interface ContactsFragmentListener {
        /**
         * Show IntroActivity (when user wants to go back to login or register)
         */
        void showIntroActivity();

        /**
         * Show PairingActivity. Called when Connect PTT button clicked or Skip button clicked.
         */
        void showPairingActivity();

        /**
         * Close the activity
         */
        void exit();
    }
}
