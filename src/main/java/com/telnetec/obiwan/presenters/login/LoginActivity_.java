/*
 * Connects LoginActivity to activity_login. onCreate registers this object on its own notifier and
 * sets the layout, and each setContentView override then calls onViewChanged. That method fills
 * eight view fields, attaches click listeners to seven views that lead to six distinct parent
 * methods, and finally calls afterViewsLoaded. Each listener calls straight into a parent method,
 * so the parent decides what every tap does.
 */
package com.telnetec.obiwan.presenters.login;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for LoginActivity. The parent's
 * view fields stay null unless this subclass is the activity actually started.
 * Ids follow the field and click method names.
 */
public final class LoginActivity_
    extends LoginActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Making onViewChangedNotifier_ current before init_ is what lets
    // registerOnViewChangedListener attach this activity to it. Restoring the previous notifier
    // afterwards leaves any outer notifier as it was, while this instance keeps its listener.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Called after super.onCreate, so code in the parent's onCreate sees null view fields unless
    // it sets a content view itself. Any setContentView call rebinds every field, reattaches the
    // listeners and reruns afterViewsLoaded.
    setContentView(R.layout.activity_login);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Searches the activity's current content and returns null for an id not present in it.
    return ((T) this.findViewById(id));
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A missing id stores null with no check, unlike the click targets below, which are guarded.
    mLoginFormView = ((View) hasViews.internalFindViewById(R.id.mLoginFormView));
    mLoginStatusView = ((View) hasViews.internalFindViewById(R.id.mLoginStatusView));
    mEmailView = ((EditText) hasViews.internalFindViewById(R.id.mEmailView));
    mPasswordView = ((EditText) hasViews.internalFindViewById(R.id.mPasswordView));
    mForgotPassword = ((TextView) hasViews.internalFindViewById(R.id.mForgotPassword));
    mFacebookLoginButton = ((ImageView) hasViews.internalFindViewById(R.id.mFacebookLoginButton));
    mLoginStatusMessageView = ((TextView) hasViews.internalFindViewById(R.id.mLoginStatusMessageView));
    mAppVersion = ((TextView) hasViews.internalFindViewById(R.id.mAppVersion));
    // These seven views are used only to attach listeners and are not kept in fields.
    View view_showServer = hasViews.internalFindViewById(R.id.showServer);
    View view_sendFeedback = hasViews.internalFindViewById(R.id.sendFeedback);
    View view_signInButton = hasViews.internalFindViewById(R.id.signInButton);
    View view_createAccountButton = hasViews.internalFindViewById(R.id.createAccountButton);
    View view_requestPasswordReset = hasViews.internalFindViewById(R.id.requestPasswordReset);
    View view_obAppIconLogin = hasViews.internalFindViewById(R.id.obAppIconLogin);
    View view_obAppNameLogin = hasViews.internalFindViewById(R.id.obAppNameLogin);
    // A missing view skips its listener instead of throwing, so a layout without showServer simply
    // has no such action.
    if (view_showServer != null) {
      view_showServer.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          LoginActivity_.this.showServer();
        }

      }
      );
    }
    if (view_sendFeedback != null) {
      view_sendFeedback.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          LoginActivity_.this.sendFeedback();
        }

      }
      );
    }
    // Taps go to the parent's signInButtonClick, which is not named after the id.
    if (view_signInButton != null) {
      view_signInButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          LoginActivity_.this.signInButtonClick();
        }

      }
      );
    }
    if (view_createAccountButton != null) {
      view_createAccountButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          LoginActivity_.this.createAccountButtonClick();
        }

      }
      );
    }
    if (view_requestPasswordReset != null) {
      view_requestPasswordReset.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          LoginActivity_.this.requestPasswordReset();
        }

      }
      );
    }
    // Both the icon and the app name route to enableDevSettings, so a tap on either has the same
    // effect.
    if (view_obAppIconLogin != null) {
      view_obAppIconLogin.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          LoginActivity_.this.enableDevSettings();
        }

      }
      );
    }
    if (view_obAppNameLogin != null) {
      view_obAppNameLogin.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          LoginActivity_.this.enableDevSettings();
        }

      }
      );
    }
    // Runs last, once every field and listener is in place.
    afterViewsLoaded();
  }

}
