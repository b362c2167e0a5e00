/*
 * Binds the technical details layout to TechnicalDetailsActivity's serial, firmware and hardware
 * text fields. onCreate registers this activity on its own notifier while the parent's onCreate
 * runs, restores the previous notifier and then sets the layout. Each setContentView variant fires
 * the notifier, and onViewChanged looks up the three views. No click listener is attached and
 * nothing is called after binding.
 */
package com.telnetec.obiwan.presenters.preferences;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for TechnicalDetailsActivity. The parent's
 * view fields stay null unless this subclass is the activity actually started.
 */
public final class TechnicalDetailsActivity_
    extends TechnicalDetailsActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Restored below, so a notifier that was current before this activity is not left replaced.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Called after super.onCreate, so the three fields are still null while the parent's onCreate
    // runs.
    setContentView(R.layout.activity_technical_details);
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
    // An id missing from the current layout leaves its field null; nothing checks for it here.
    serialNumber = ((TextView) hasViews.internalFindViewById(R.id.serialNumber));
    firmwareNumber = ((TextView) hasViews.internalFindViewById(R.id.firmwareNumber));
    hardwareNumber = ((TextView) hasViews.internalFindViewById(R.id.hardwareNumber));
  }

}
