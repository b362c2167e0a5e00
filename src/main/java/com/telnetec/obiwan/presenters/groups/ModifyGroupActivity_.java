/*
 * Connects ModifyGroupActivity to activity_modify_group. In onCreate the activity registers itself
 * on a private notifier and then sets the layout. Every setContentView overload notifies it, so
 * onViewChanged binds the three view fields before afterViewsLoaded runs.
 */
package com.telnetec.obiwan.presenters.groups;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for ModifyGroupActivity. The parent's
 * view fields stay null unless this subclass is the activity actually started.
 * The fields are bound to the ids named by their BindView annotations.
 */
public final class ModifyGroupActivity_
    extends ModifyGroupActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // init_ attaches the listener to this notifier only while it is current. Restoring the
    // previous one afterwards keeps the registration, since notifications go through the field
    // directly.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_modify_group);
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
    // Each call, including any made by the parent, rebinds the fields and reruns afterViewsLoaded.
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
    // Field names and ids differ here: noContactsTextView reads no_contacts and
    // searchContactsEditText reads search. A missing id leaves the field null.
    contactsListView = ((ListView) hasViews.internalFindViewById(R.id.contactsListView));
    noContactsTextView = ((TextView) hasViews.internalFindViewById(R.id.no_contacts));
    searchContactsEditText = ((EditText) hasViews.internalFindViewById(R.id.search));
    afterViewsLoaded();
  }

}
