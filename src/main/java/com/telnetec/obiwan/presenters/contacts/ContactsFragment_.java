package com.telnetec.obiwan.presenters.contacts;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for ContactsFragment. The parent's
 * view fields stay null unless this subclass is the fragment actually created.
 * The invite button sends the invitation filled in on the invite form.
 */
public final class ContactsFragment_
    extends ContactsFragment
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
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
    mContactsSearchView = ((View) hasViews.internalFindViewById(R.id.mContactsSearchView));
    mSwipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.mSwipeRefreshLayout));
    mInviteButton = ((View) hasViews.internalFindViewById(R.id.mInviteButton));
    mContactsInviteView = ((View) hasViews.internalFindViewById(R.id.mContactsInviteView));
    mContactsList = ((SwipeMenuListView) hasViews.internalFindViewById(R.id.mContactsList));
    mInviteFormEmail = ((TextView) hasViews.internalFindViewById(R.id.mInviteFormEmail));
    mInviteFormContent = ((TextView) hasViews.internalFindViewById(R.id.mInviteFormContent));
    mSearchEmailEditText = ((EditText) hasViews.internalFindViewById(R.id.mSearchEmailEditText));
    mContactSearch = ((EditText) hasViews.internalFindViewById(R.id.mContactSearch));
    if (mInviteButton != null) {
      mInviteButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          ContactsFragment_.this.sendInvitation();
        }

      }
      );
    }
    afterViewsLoaded();
  }

}
