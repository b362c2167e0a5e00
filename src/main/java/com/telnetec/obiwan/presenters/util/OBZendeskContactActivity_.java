/*
 * Binds the feedback layout to OBZendeskContactActivity's message field and send button. onCreate
 * registers this activity on its own notifier for the length of the parent's onCreate, restores
 * the previous notifier and sets the layout. Each setContentView variant fires the notifier.
 * onViewChanged then looks up both views and sends taps on the button to sendButtonClick. There is
 * no after-views hook here, so binding ends once the listener is attached.
 */
package com.telnetec.obiwan.presenters.util;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for OBZendeskContactActivity. The parent's
 * view fields stay null unless this subclass is the activity actually started.
 */
public final class OBZendeskContactActivity_
    extends OBZendeskContactActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout fires this activity's own notifier, which binds the two fields.
    setContentView(R.layout.activity_ob_zendesk_contact);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast: a mismatched view type fails at the caller's cast.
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
    feedbackMessage = ((EditText) hasViews.internalFindViewById(R.id.feedbackMessage));
    sendButton = ((Button) hasViews.internalFindViewById(R.id.sendButton));
    // If the layout lacks sendButton, nothing calls sendButtonClick; if it lacks feedbackMessage,
    // that field stays null.
    if (sendButton != null) {
      sendButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          OBZendeskContactActivity_.this.sendButtonClick();
        }

      }
      );
    }
  }

}
