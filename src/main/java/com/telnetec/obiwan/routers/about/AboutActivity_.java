/*
 * Binds AboutActivity's version text and routes taps on the terms, privacy and third-party items
 * to the matching open methods. onCreate registers this activity on its own notifier during the
 * parent's onCreate, restores the previous one and then sets the layout. Each setContentView
 * variant fires the notifier. onViewChanged then looks up the views, attaches the listeners and
 * calls afterViewsLoaded. The three link items are never stored in fields; they are only given
 * listeners.
 */
package com.telnetec.obiwan.routers.about;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for AboutActivity. The parent's
 * view fields stay null unless this subclass is the activity actually started.
 * A tap on the version counts towards reveal; a long press shows the commit id.
 */
public final class AboutActivity_
    extends AboutActivity
    implements HasViews, OnViewChangedListener {

  /**
   * Only this activity is registered on it, so notifying it never binds another component.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_about);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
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
    textVersion = ((TextView) hasViews.internalFindViewById(R.id.textVersion));
    // Looked up as plain views because only their click listener is needed.
    View view_openTermsUrl = hasViews.internalFindViewById(R.id.openTermsUrl);
    View view_openPrivacyUrl = hasViews.internalFindViewById(R.id.openPrivacyUrl);
    View view_openThirdPartyUrl = hasViews.internalFindViewById(R.id.openThirdPartyUrl);
    if (view_openTermsUrl != null) {
      view_openTermsUrl.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          AboutActivity_.this.openTermsUrl();
        }

      }
      );
    }
    if (view_openPrivacyUrl != null) {
      view_openPrivacyUrl.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          AboutActivity_.this.openPrivacyUrl();
        }

      }
      );
    }
    if (view_openThirdPartyUrl != null) {
      view_openThirdPartyUrl.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          AboutActivity_.this.openThirdPartyUrl();
        }

      }
      );
    }
    // The version text gets two listeners, one for a tap and one for a long press.
    if (textVersion != null) {
      textVersion.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          AboutActivity_.this.reveal();
        }

      }
      );
    }
    if (textVersion != null) {
      textVersion.setOnLongClickListener(new View.OnLongClickListener() {


        @Override
        public boolean onLongClick(View view) {
          AboutActivity_.this.showCommitId();
          // Returning true consumes the long press, so the ordinary click does not also fire after
          // it.
          return true;
        }

      }
      );
    }
    // Runs after every view is bound and all listeners are attached, and again after any later
    // setContentView.
    afterViewsLoaded();
  }

}
