package com.telnetec.obiwan.presenters.groups;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.telnetec.obiwan.presenters.uicomponents.GroupSearchEditText;
import com.telnetec.obiwan.presenters.uicomponents.NotificationPanel;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for GroupsFragment. The parent's
 * view fields stay null unless this subclass is the fragment actually created.
 */
public final class GroupsFragment_
    extends GroupsFragment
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
    groupsListView = ((SwipeMenuListView) hasViews.internalFindViewById(R.id.groupsListView));
    groupsMessageView = ((View) hasViews.internalFindViewById(R.id.groupsMessageView));
    groupSearchEditText = ((GroupSearchEditText) hasViews.internalFindViewById(R.id.groupSearchEditText));
    notificationPanel = ((NotificationPanel) hasViews.internalFindViewById(R.id.notificationPanel));
    swipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.swipeRefreshLayout));
    afterViewsLoaded();
  }

}
