/*
 * Runs the intro flow as a small state machine. currentScene is set by each scene-loaded callback
 * (splash 0, welcome 1, login 2, sign-up 3, password 4), and it decides where submit, navigate and
 * back lead. Clicks take effect after a 150 ms delay posted on a Handler, and the splash moves to
 * the welcome scene after 2000 ms. Each delayed action re-checks the view, which onDestroyView
 * clears.
 */
package com.telnetec.obiwan.venus.intro;

import android.os.Handler;

public class IntroPresenter implements IntroContract.Presenter {

  private IntroContract.View view;

  /**
   * Changed only by the scene-loaded callbacks, so it reflects the scene last entered, not the one
   * requested.
   */
  private int currentScene;

  public IntroPresenter(IntroContract.View view) {
    this.view = view;
    this.view.setPresenter(this);
    this.view.showSplashScene();
  }

  @Override
  public void onDestroyView() {
    view = null;
  }

  @Override
  public void onSubmitClick() {
    // The Handler uses the looper of the calling thread, the main thread for click events, and the
    // view is checked again when the action runs.
    if (view != null) {
      (new Handler()).postDelayed(() -> {
        if (view == null) return;

        // Example: on welcome (1) submit opens sign-up; on login (2) or sign-up (3) it opens
        // contacts; on password (4) it returns to login. While the splash (0) is showing, it
        // throws.
        switch (currentScene) {
          case 1:
            // sign up
            view.showSignUpScene();
            break;
          case 2:
            view.showContactsActivity();
            break;
          case 3:
            view.showContactsActivity();
            break;
          case 4:
            view.showLoginScene();
            break;
          default:
            throw new RuntimeException("Unhandled case: " + currentScene);
        }

      }, 150);

    }
  }

  @Override
  public void onNavigateClick() {
    if (view != null) {
      (new Handler()).postDelayed(() -> {
        if (view == null) return;

        // Switches between login and sign-up: welcome and sign-up go to login, while login and
        // password go to sign-up.
        switch (currentScene) {
          case 1:
            view.showLoginScene();
            break;
          case 2:
            view.showSignUpScene();
            break;
          case 3:
            view.showLoginScene();
            break;
          case 4:
            view.showSignUpScene();
            break;
          default:
            throw new RuntimeException("Unhandled case: " + currentScene);
        }

      }, 150);
    }
  }

  @Override
  public void onFacebookClick() {

  }

  @Override
  public void onForgotPasswordClick() {
    (new Handler()).postDelayed(() -> {
      if (view != null) view.showPasswordScene();
    }, 150);
  }

  @Override
  public void onHelpClick() {

  }

  @Override
  public boolean onBackPressed() {
    boolean handled = false;

    if (view != null) {
      // Back from login or sign-up returns to welcome without the start transition, and back from
      // password returns to login. On splash or welcome it returns false.
      switch (currentScene) {
        case 2:
          view.showWelcomeScene(false);
          break;
        case 3:
          view.showWelcomeScene(false);
          break;
        case 4:
          view.showLoginScene();
          break;
        default:
          return false;
      }
      handled = true;
    }

    return handled;
  }

  @Override
  public void onSplashSceneLoaded() {
    currentScene = 0;
    (new Handler()).postDelayed(() -> {
      if (view != null) view.showWelcomeScene(true);
    }, 2000);
  }

  @Override
  public void onWelcomeSceneLoaded() {
    currentScene = 1;
    if (view != null) view.setVersionNumber("v5.0.0");
  }

  @Override
  public void onLoginSceneLoaded() {
    currentScene = 2;
  }

  @Override
  public void onSignUpSceneLoaded() {
    currentScene = 3;
  }

  @Override
  public void onPasswordLoaded() {
    currentScene = 4;
  }
}
