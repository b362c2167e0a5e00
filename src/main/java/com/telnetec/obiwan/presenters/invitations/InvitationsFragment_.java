package com.telnetec.obiwan.presenters.invitations;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telnetec.obiwan.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that binds views and click handlers for InvitationsFragment. The parent's
 * view fields stay null unless this subclass is the fragment actually created.
 */
public final class InvitationsFragment_
    extends InvitationsFragment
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
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    // The parent's own view wins; the annotated layout is inflated only when it returns none.
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_invitation_list, container, false);
    }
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
    mInvitationList = ((ListView) hasViews.internalFindViewById(R.id.frag_invite_list));
    mNoInvitesText = ((TextView) hasViews.internalFindViewById(R.id.invitation_no_invites_txt));
    mSwipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.invitations_swiperefresh_relative_layout));
    afterViewsLoaded();
  }

}
