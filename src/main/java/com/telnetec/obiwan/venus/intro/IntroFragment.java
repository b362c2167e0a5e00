/*
 * Hosts the intro screens as five scenes that share one container, switching between them with
 * inflated transitions when the presenter asks. Each scene's enter action runs after that scene's
 * layout is placed in the container; it finds the layout's buttons, routes their clicks to the
 * presenter and then tells the presenter which scene is showing. The presenter is created in
 * onViewCreated, registers itself through setPresenter and immediately shows the splash, so the
 * scenes and transitions built in onCreateView must already exist. Requests to open the contacts
 * screen are passed to the host, which must implement IntroFragmentListener.
 */
package com.telnetec.obiwan.venus.intro;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.transition.Scene;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.component.ProgressButton;

public class IntroFragment extends Fragment implements IntroContract.View {

  /**
   * Host activity, set in onAttach and cleared in onDetach.
   */
  private IntroFragmentListener listener;
  private IntroContract.Presenter presenter;

  /**
   * Found only when the welcome scene is entered; it is null before that.
   */
  private TextView textViewVersion;

  private Scene sceneSplash;
  private Scene sceneWelcome;
  private Scene sceneLogin;
  private Scene sceneSignUp;
  private Scene scenePassword;

  private Transition transitionSplash;
  private Transition transitionWelcome;
  /**
   * Used for the first entry to the welcome scene from the splash; transitionWelcome is used for
   * later returns.
   */
  private Transition transitionWelcomeStart;

  private Transition transitionLogin;
  private Transition transitionSignUp;
  private Transition transitionPassword;

  public static IntroFragment newInstance() {
    return new IntroFragment();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState
  ) {
    View view = inflater.inflate(R.layout.fragment_intro, container, false);

    // Every scene uses this container as its root, so entering one scene replaces the layout of
    // the scene before.
    ViewGroup mainContainer = (ViewGroup) view.findViewById(R.id.container);

    sceneSplash = Scene.getSceneForLayout(
        mainContainer, R.layout.scene_splash, getContext()
    );

    sceneWelcome = Scene.getSceneForLayout(
        mainContainer, R.layout.scene_sign, getContext()
    );

    sceneLogin = Scene.getSceneForLayout(
        mainContainer, R.layout.scene_login, getContext()
    );

    sceneSignUp = Scene.getSceneForLayout(
        mainContainer, R.layout.scene_signup, getContext()
    );

    scenePassword = Scene.getSceneForLayout(
        mainContainer, R.layout.scene_password, getContext()
    );

    transitionSplash = TransitionInflater.from(getContext())
        .inflateTransition(R.transition.transition_splash);

    transitionWelcome = TransitionInflater.from(getContext())
        .inflateTransition(R.transition.transition_sign);

    transitionWelcomeStart = TransitionInflater.from(getContext())
        .inflateTransition(R.transition.transition_sign_start);

    transitionLogin = TransitionInflater.from(getContext())
        .inflateTransition(R.transition.transition_login);

    transitionSignUp = TransitionInflater.from(getContext())
        .inflateTransition(R.transition.transition_signup);

    transitionPassword = TransitionInflater.from(getContext())
        .inflateTransition(R.transition.transition_password);

    // Each enter action wires the views of the layout just entered; views from an earlier layout
    // are not reused.
    sceneSplash.setEnterAction(this::splashSceneLoaded);
    sceneWelcome.setEnterAction(this::welcomeSceneLoaded);
    sceneLogin.setEnterAction(this::loginSceneLoaded);
    sceneSignUp.setEnterAction(this::signUpSceneLoaded);
    scenePassword.setEnterAction(this::passwordSceneLoaded);

    return view;
  }

  /**
   * Runs after onCreateView, so the scenes exist when the presenter's constructor shows the
   * splash.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The presenter registers itself with this view through setPresenter.
    new IntroPresenter(this);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clears the presenter's view reference, so its delayed callbacks do nothing once the view is
    // gone.
    presenter.onDestroyView();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Throws ClassCastException if the host does not implement IntroFragmentListener.
    listener = (IntroFragmentListener) context;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void setPresenter(IntroContract.Presenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void setVersionNumber(String version) {
    // Relies on textViewVersion being set; welcomeSceneLoaded sets it just before asking the
    // presenter for this call.
    textViewVersion.setText(version);
  }

  @Override
  public void showSplashScene() {
    TransitionManager.go(sceneSplash, transitionSplash);
  }

  @Override
  public void showWelcomeScene(boolean start) {
    // start is true only on the first entry from the splash, which picks the start transition.
    TransitionManager.go(
        sceneWelcome, start ? transitionWelcomeStart : transitionWelcome
    );
  }

  @Override
  public void showSignUpScene() {
    TransitionManager.go(sceneSignUp, transitionSignUp);
  }

  @Override
  public void showLoginScene() {
    TransitionManager.go(sceneLogin, transitionLogin);
  }

  @Override
  public void showPasswordScene() {
    TransitionManager.go(scenePassword, transitionPassword);
  }

  @Override
  public void showContactsActivity() {
    listener.showContactsActivity();
  }

  /**
   * Called by the host: true means the presenter moved to another scene, false means the host
   * should handle back itself.
   */
  public boolean onBackPressed() {
    return presenter.onBackPressed();
  }

  private void splashSceneLoaded() {
    presenter.onSplashSceneLoaded();
  }

  /**
   * Looks up the views in the welcome scene's root and wires submit, Facebook, navigate and help.
   * It stores the version label before notifying the presenter, which then sets the version text.
   */
  private void welcomeSceneLoaded() {
    ProgressButton buttonSubmit
        = (ProgressButton) sceneWelcome.getSceneRoot().findViewById(R.id.button_submit);

    ProgressButton buttonFacebook
        = (ProgressButton) sceneWelcome.getSceneRoot().findViewById(R.id.button_facebook);

    TextView buttonHelp
        = (TextView) sceneWelcome.getSceneRoot().findViewById(R.id.button_help);

    TextView buttonNavigate
        = (TextView) sceneWelcome.getSceneRoot().findViewById(R.id.button_login_signup);

    buttonSubmit.setOnClickListener(view -> presenter.onSubmitClick());

    buttonFacebook.setOnClickListener(view -> presenter.onFacebookClick());

    buttonNavigate.setOnClickListener(view -> presenter.onNavigateClick());

    buttonHelp.setOnClickListener(view -> presenter.onHelpClick());

    textViewVersion = (TextView) sceneWelcome.getSceneRoot().findViewById(R.id.version);

    presenter.onWelcomeSceneLoaded();
  }

  private void loginSceneLoaded() {
    ProgressButton buttonSubmit
        = (ProgressButton) sceneLogin.getSceneRoot().findViewById(R.id.button_submit);

    ProgressButton buttonFacebook
        = (ProgressButton) sceneLogin.getSceneRoot().findViewById(R.id.button_facebook);

    TextView buttonHelp
        = (TextView) sceneLogin.getSceneRoot().findViewById(R.id.button_help);

    TextView buttonNavigate
        = (TextView) sceneLogin.getSceneRoot().findViewById(R.id.button_login_signup);

    TextView buttonForgotPassword
        = (TextView) sceneLogin.getSceneRoot().findViewById(R.id.button_forgot_password);

    buttonFacebook.setOnClickListener(view -> presenter.onFacebookClick());

    buttonNavigate.setOnClickListener(view -> presenter.onNavigateClick());

    buttonForgotPassword.setOnClickListener(view -> presenter.onForgotPasswordClick());

    buttonHelp.setOnClickListener(view -> presenter.onHelpClick());

    // Login submit also flips the button's active state before forwarding the click; the other
    // scenes forward submit directly.
    buttonSubmit.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            buttonSubmit.setActive(!buttonSubmit.isActive());
            presenter.onSubmitClick();
          }

        }
    );

    presenter.onLoginSceneLoaded();
  }

  private void signUpSceneLoaded() {
    ProgressButton buttonSubmit
        = (ProgressButton) sceneSignUp.getSceneRoot().findViewById(R.id.button_submit);

    ProgressButton buttonFacebook
        = (ProgressButton) sceneSignUp.getSceneRoot().findViewById(R.id.button_facebook);

    TextView buttonHelp
        = (TextView) sceneSignUp.getSceneRoot().findViewById(R.id.button_help);

    TextView buttonNavigate
        = (TextView) sceneSignUp.getSceneRoot().findViewById(R.id.button_login_signup);

    buttonSubmit.setOnClickListener(view -> presenter.onSubmitClick());

    buttonFacebook.setOnClickListener(view -> presenter.onFacebookClick());

    buttonNavigate.setOnClickListener(view -> presenter.onNavigateClick());

    buttonHelp.setOnClickListener(view -> presenter.onHelpClick());

    presenter.onSignUpSceneLoaded();
  }

  /**
   * Has no Facebook button. Submit, navigate and help are wired before the presenter records this
   * scene.
   */
  private void passwordSceneLoaded() {
    ProgressButton buttonSubmit
        = (ProgressButton) scenePassword.getSceneRoot().findViewById(R.id.button_submit);

    TextView buttonHelp
        = (TextView) sceneWelcome.getSceneRoot().findViewById(R.id.button_help);

    TextView buttonNavigate
        = (TextView) sceneWelcome.getSceneRoot().findViewById(R.id.button_login_signup);

    buttonSubmit.setOnClickListener(view -> presenter.onSubmitClick());

    buttonNavigate.setOnClickListener(view -> presenter.onNavigateClick());

    buttonHelp.setOnClickListener(view -> presenter.onHelpClick());

    presenter.onPasswordLoaded();
  }

  /**
   * Must be implemented by the activity hosting this fragment; onAttach casts its context to this
   * type.
   */
  public interface IntroFragmentListener {

    void showContactsActivity();

  }

}
