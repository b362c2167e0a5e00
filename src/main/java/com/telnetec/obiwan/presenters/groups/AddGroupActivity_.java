/*
 * Binds AddGroupActivity to activity_add_group. onCreate registers this object as the listener on
 * its own notifier and then sets the layout. Each setContentView overload fires that notifier, so
 * onViewChanged can fill the three view fields and call afterViewsLoaded.
 */
package com.telnetec.obiwan.presenters.groups;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for AddGroupActivity. The parent's
 * view fields stay null unless this subclass is the activity actually started.
 */
public final class AddGroupActivity_
    extends AddGroupActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap makes init_ register on onViewChangedNotifier_. The old notifier comes back after
    // super.onCreate, but the registration stays, because the overrides below notify the field
    // directly.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout after super.onCreate means the parent's onCreate runs with null fields
    // unless it sets a layout itself.
    setContentView(R.layout.activity_add_group);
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
    // findViewById returns null for an id absent from the layout, and the field keeps that null.
    mGroupNameText = ((EditText) hasViews.internalFindViewById(R.id.mGroupNameText));
    mCancelButton = ((ImageButton) hasViews.internalFindViewById(R.id.mCancelButton));
    mSendButton = ((ImageButton) hasViews.internalFindViewById(R.id.mSendButton));
    afterViewsLoaded();
  }

}
