/*
 * Binds the welcome screen's layout to WelcomeActivity's view fields and wires its login and setup
 * buttons. onCreate installs this object's own notifier and registers itself on it. It then runs
 * the parent's onCreate, restores the previous notifier and sets the layout. Every setContentView
 * variant fires the notifier, which calls onViewChanged to look up the views, attach the click
 * listeners and call afterViews. As a result the parent's onCreate sees unbound fields, and
 * binding runs again each time content is set.
 */
package com.telnetec.obiwan.presenters.login;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for WelcomeActivity. The parent's
 * view fields stay null unless this subclass is the activity actually started.
 * The login and setup buttons call the parent's loginButtonClicked and setupButtonClicked.
 */
public final class WelcomeActivity_
    extends WelcomeActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Notifier private to this instance; only this activity is registered on it, so notifying it
   * binds no other component.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier returns the notifier that was current before, so it can be put back once the
    // parent's onCreate has run.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Runs after the previous notifier is restored; the override below still notifies this
    // instance's own notifier.
    setContentView(R.layout.activity_welcome);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast: a view of another type under this id fails with ClassCastException at the
    // caller's cast.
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
    // An id missing from the layout leaves its field null, and a missing button gets no listener.
    mExploreContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.mExploreContainer));
    mBuild = ((TextView) hasViews.internalFindViewById(R.id.mBuild));
    mLoginBtn = ((Button) hasViews.internalFindViewById(R.id.mLoginBtn));
    mSetupBtn = ((Button) hasViews.internalFindViewById(R.id.mSetupBtn));
    if (mLoginBtn != null) {
      mLoginBtn.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          WelcomeActivity_.this.loginButtonClicked();
        }

      }
      );
    }
    if (mSetupBtn != null) {
      mSetupBtn.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          WelcomeActivity_.this.setupButtonClicked();
        }

      }
      );
    }
    // Runs after the fields are bound, and again on every later setContentView.
    afterViews();
  }

}
