/*
 * Binds ProfileFragment's views once the fragment's view exists and routes avatar and sign-out
 * taps to the parent. onCreate registers this fragment on its own notifier while the parent's
 * onCreate runs. onCreateView keeps the view the parent returns, and onViewCreated fires the
 * notifier. onViewChanged then looks up every field through that kept view, attaches the listeners
 * and calls afterViewsLoaded. onDestroyView drops the kept view, so lookups return null until the
 * next onCreateView.
 */
package com.telnetec.obiwan.presenters.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for ProfileFragment. The parent's
 * view fields stay null unless this subclass is the fragment actually created.
 */
public final class ProfileFragment_
    extends ProfileFragment
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Root view from the latest onCreateView; null before it and after onDestroyView.
   */
  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Unlike the activities, no layout is set here; binding waits until the fragment's view is
    // created.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Null until onCreateView has returned the fragment's view.
    if (contentView_ == null) {
      return null;
    }
    // Searches only within the fragment's own view tree.
    return ((T) contentView_.findViewById(id));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent inflates its own layout; that view is kept for lookups.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cleared after the parent's teardown; the bound fields keep their old references until the
    // next onViewCreated rebinds them.
    contentView_ = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The parent's onViewCreated runs before any view field is bound.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // If the parent's onCreateView returned null, every lookup returns null and all fields and
    // listeners stay unset.
    avatarImageView = ((ImageView) hasViews.internalFindViewById(R.id.avatarImageView));
    avatarDefaultView = ((TextView) hasViews.internalFindViewById(R.id.avatarDefaultView));
    organizationTextView = ((TextView) hasViews.internalFindViewById(R.id.organizationTextView));
    organizationContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.organizationContainer));
    nameTextView = ((EditText) hasViews.internalFindViewById(R.id.nameTextView));
    emailTextView = ((EditText) hasViews.internalFindViewById(R.id.emailTextView));
    phoneTextView = ((EditText) hasViews.internalFindViewById(R.id.phoneTextView));
    cameraImageView = ((ImageView) hasViews.internalFindViewById(R.id.cameraImageView));
    // avatar and signOut are only given listeners and are not kept in fields.
    View view_avatar = hasViews.internalFindViewById(R.id.avatar);
    View view_signOut = hasViews.internalFindViewById(R.id.signOut);
    if (view_avatar != null) {
      view_avatar.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          ProfileFragment_.this.avatarClick();
        }

      }
      );
    }
    if (view_signOut != null) {
      view_signOut.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          ProfileFragment_.this.signOut();
        }

      }
      );
    }
    // Called on each view creation, so it runs again whenever the fragment's view is recreated.
    afterViewsLoaded();
  }

}
