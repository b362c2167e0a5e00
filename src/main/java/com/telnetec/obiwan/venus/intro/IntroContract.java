/*
 * Defines the two sides of the intro flow. The view moves between the splash, welcome, sign-up,
 * login and password scenes and can open the contacts screen. The presenter receives click events
 * and a notice each time a scene finishes loading, which it uses to track the current scene.
 */
package com.telnetec.obiwan.venus.intro;

import com.telnetec.obiwan.venus.BasePresenter;
import com.telnetec.obiwan.venus.BaseView;

interface IntroContract {

    interface View extends BaseView<Presenter> {

        void setVersionNumber(String version);

        void showSplashScene();

        /**
         * start selects the transition used when arriving from the splash.
         */
        void showWelcomeScene(boolean start);

        void showSignUpScene();

        void showLoginScene();

        void showPasswordScene();

        void showContactsActivity();
    }

    interface Presenter extends BasePresenter<View> {

        void onSubmitClick();

        void onNavigateClick();

        void onFacebookClick();

        void onForgotPasswordClick();

        void onHelpClick();

        void onSplashSceneLoaded();

        void onWelcomeSceneLoaded();

        void onLoginSceneLoaded();

        void onSignUpSceneLoaded();

        void onPasswordLoaded();
    }
}
