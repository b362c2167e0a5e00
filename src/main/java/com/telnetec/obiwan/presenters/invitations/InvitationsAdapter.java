package com.telnetec.obiwan.presenters.invitations;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.Memo;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.ServiceUtil;
import com.telnetec.obiwan.frameworks.util.UserUtil;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.presenters.groups.GroupsFragment;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.squareup.okhttp.RequestBody;

import java.util.List;
import java.util.ListIterator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class InvitationsAdapter extends ArrayAdapter<Memo> {

	private LayoutInflater inflater=null;
	private Activity activity;
	private List<Memo> data;
	private SharedPreferences mSharedPrefs;
	private TelneTecApi apiManager;
	private NoMoreMemosListener noMoreMemosListener;
	private PttDeviceSwitcher pttDeviceSwitcher;

	private enum InvitationType{INVITATION_ACCEPT_DECLINE, INVITATION_JOIN, INVITATION_DECLINE};

	public InvitationsAdapter(Activity act, int resId, List<Memo> userMemos, NoMoreMemosListener memosListener, PttDeviceSwitcher pttSwitchDevice){
		super(act,resId,userMemos);
		data=userMemos;
		activity = act;

		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		apiManager = TelneTec.getApiClient();

		noMoreMemosListener = memosListener;

		pttDeviceSwitcher = pttSwitchDevice;
	}

	public int getCount() {
		return data.size();
	}

	public Memo getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View invitationCellView=convertView;
		InviteViewHolder holder = new InviteViewHolder();

		if(inflater==null){
			inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		final Memo uMemo = data.get(position);

		if (convertView == null) {
			invitationCellView = inflater.inflate(R.layout.invite_cell, parent, false);

			holder.setThumbnail((TextView) invitationCellView.findViewById(R.id.txtViewGroupThumbnail));
			holder.setInviteText((TextView) invitationCellView.findViewById(R.id.txtViewInvite));
			holder.setProgressSpinner((ProgressBar)invitationCellView.findViewById(R.id.invitesProgress));

			holder.setGroupActionBtns(invitationCellView.findViewById(R.id.groupActionBtns));
			holder.setGroupActionAccept((Button)invitationCellView.findViewById(R.id.groupActionAccept));
			holder.setGroupActionDecline((Button)invitationCellView.findViewById(R.id.groupActionDecline));
			holder.setGroupActionJoin(invitationCellView.findViewById(R.id.groupActionJoin));
			holder.setGroupActionInviteJoinArrow((ImageView)invitationCellView.findViewById(R.id.groupActionInviteJoinArrow));
			holder.setGroupActionJoinText((TextView)invitationCellView.findViewById(R.id.groupActionJoinText));

			invitationCellView.setTag(holder);
		} else {
			holder = (InviteViewHolder) invitationCellView.getTag();
		}


		if ("group_invite".equals(uMemo.getType())) {
			setGroupInviteViews(uMemo, holder, InvitationType.INVITATION_ACCEPT_DECLINE);
		}
		return invitationCellView;
	}

	private void setGroupInviteViews(Memo uMemo, InviteViewHolder holder, InvitationType invModeSwitch) {
		View joinGroupView = holder.getGroupActionJoin();
		View btnsView = holder.getGroupActionBtns();
		switch(invModeSwitch) {
		case INVITATION_ACCEPT_DECLINE:
			setAcceptDeclineViews(uMemo, holder);
			joinGroupView.setVisibility(View.GONE);
			btnsView.setVisibility(View.VISIBLE);
			break;

		case INVITATION_JOIN:
			setJoinGroupViews(uMemo, holder);
			joinGroupView.setVisibility(View.VISIBLE);
			btnsView.setVisibility(View.GONE);
			break;

		case INVITATION_DECLINE:
			setDeclinedGroupViews(uMemo, holder);
			joinGroupView.setVisibility(View.GONE);
			btnsView.setVisibility(View.GONE);
			break;
		}
	}

	private void setAcceptDeclineViews(Memo uMemo, InviteViewHolder holder) {
		String invitationTemplate = activity.getString(R.string.invitations_template);
		String invitorName = uMemo.getPayload().getInvitor().getName();
		String groupName = uMemo.getPayload().getGroup().getName();
		invitorName = String.format(invitationTemplate, invitorName, activity.getApplicationContext().getString(R.string.invitationWantsToJoin), groupName);
		Spanned spannedInvitation = Html.fromHtml(invitorName);

		holder.getThumbnail().setText(uMemo.getPayload().getGroup().getSymbol());
		holder.getInviteText().setText(spannedInvitation);

		View.OnClickListener btnAcceptListener = getGroupActionAcceptOnClickListener(uMemo, holder); 
		View.OnClickListener btnDeclineListener = getGroupActionDeclineOnClickListener(uMemo, holder);

		holder.getGroupActionAccept().setOnClickListener(btnAcceptListener);
		holder.getGroupActionDecline().setOnClickListener(btnDeclineListener);
	}

	private void setJoinGroupViews(Memo uMemo, InviteViewHolder holder) {
		String invitationTemplate = activity.getString(R.string.invitations_template_join);
		String groupName = uMemo.getPayload().getGroup().getName();
		groupName = String.format(invitationTemplate, activity.getApplicationContext().getString(R.string.invitationAcceptedToJoin), groupName);
		Spanned spannedInvitation = Html.fromHtml(groupName);

		holder.getThumbnail().setText(uMemo.getPayload().getGroup().getSymbol());
		holder.getInviteText().setText(spannedInvitation);

		View.OnClickListener joinGroupListener = getJoinGroupOnClickListener(uMemo.getPayload().getGroup(), holder);
		holder.getGroupActionJoinText().setOnClickListener(joinGroupListener);
		holder.getGroupActionInviteJoinArrow().setOnClickListener(joinGroupListener);
	}
	
	private void setDeclinedGroupViews(Memo uMemo, InviteViewHolder holder) {
		holder.getProgressSpinner().setVisibility(View.GONE);
		String declinedTemplate = activity.getString(R.string.invitations_template_join);
		String groupName = uMemo.getPayload().getGroup().getName();
		groupName = String.format(declinedTemplate, activity.getApplicationContext().getString(R.string.invitationWasDeclined), groupName);
		Spanned spannedInvitation = Html.fromHtml(groupName);
		
		holder.getThumbnail().setText(uMemo.getPayload().getGroup().getSymbol());
		holder.getInviteText().setText(spannedInvitation);
	}

	private View.OnClickListener getJoinGroupOnClickListener(final Group aGroup, final InviteViewHolder holder) {
		View.OnClickListener localJoinGroupListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				holder.getGroupActionJoinText().setSelected(true);
				holder.getGroupActionInviteJoinArrow().setSelected(true);

				OBLog.d(InvitationsAdapter.class, "Group Action listener.. Joining Group");

				if(pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.APPTALK || 
						pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.HWPTT) {
					int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
					if(result != PackageManager.PERMISSION_GRANTED){

						((MainActivity)activity).loadGroupsListWithRefresh();

						return;
					}else{
						pttDeviceSwitcher.getCurrentPttDevice().setReady(true);
					}
				}
				if (pttDeviceSwitcher.getCurrentPttDevice().isReady() && aGroup != null) {
					GroupsFragment.loadedGroups = null;//Clear out the cache in the groups fragment
					joinGroup(aGroup);
				}
				else {
					Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.ptt_device_not_ready), Toast.LENGTH_SHORT).show();
				}
			}
		};
		return localJoinGroupListener;
	}

	private View.OnClickListener getGroupActionAcceptOnClickListener(final Memo inviteMemo, final InviteViewHolder holder) {
		View.OnClickListener localOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OBLog.d(InvitationsAdapter.class, "User Action listener..... Accept Invitation");
				Callback<Response> localCallback = new Callback<Response>() {

					@Override
					public void success(Response response, Response response2) {
						OBLog.d(InvitationsAdapter.class, "     Accept group invite SUCCESS");
						showSpinner(holder, false);
						setGroupInviteViews(inviteMemo, holder, InvitationType.INVITATION_JOIN);

						int numNotifications = ((MainActivity)activity).getNotificationMapCounter(
								activity.getApplicationContext().getString(R.string.invitationNotificationType));

						updateNotificationCounter(--numNotifications);
					}

					@Override
					public void failure(RetrofitError error) {
						showSpinner(holder, false);
						OBLog.e(InvitationsAdapter.class, "     Accept group invite FAILURE");
					}
				};
				showSpinner(holder, true);
				apiManager.postUserMemoExecute(TelneTec.getToken(), TelneTec.getUserId_2(), inviteMemo.getId(), RequestBody.create(null, new byte[0]), localCallback);
			}

		};
		return localOnClickListener;
	}

	private View.OnClickListener getGroupActionDeclineOnClickListener(final Memo inviteMemo, final InviteViewHolder holder) {
		View.OnClickListener localOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OBLog.d(InvitationsAdapter.class, "User Action listener..... Decline Invitation");
				Callback<Response> localCallback = new Callback<Response>() {

					@Override
					public void success(Response response, Response response2) {
						OBLog.d(InvitationsAdapter.class, "     Decline group invite SUCCESS");
						showSpinner(holder, false);

						int numNotifications = ((MainActivity)activity).getNotificationMapCounter(
								activity.getApplicationContext().getString(R.string.invitationNotificationType));

						updateNotificationCounter(--numNotifications);

						setGroupInviteViews(inviteMemo, holder, InvitationType.INVITATION_DECLINE);
					}
					@Override
					public void failure(RetrofitError error) {
						showSpinner(holder, false);
						OBLog.e(InvitationsAdapter.class, "     Decline group invite FAILURE");
					}
				};
				showSpinner(holder, true);
				apiManager.deleteUserMemoExecute(TelneTec.getToken(), TelneTec.getUserId_2(), inviteMemo.getId(), localCallback);
			}

		};
		return localOnClickListener;
	}

	private void showSpinner(InviteViewHolder holder, boolean showSpinner) {
		if (showSpinner) {
			holder.getProgressSpinner().setVisibility(View.VISIBLE);
			holder.getInviteText().setVisibility(View.GONE);
			holder.getGroupActionBtns().setVisibility(View.GONE);
			holder.getGroupActionJoin().setVisibility(View.GONE);
		} else {
			holder.getProgressSpinner().setVisibility(View.GONE);
			holder.getInviteText().setVisibility(View.VISIBLE);
		}
	}
	
	private void joinGroup(Group newGroup) {
		
		UserUtil.saveGroup(mSharedPrefs, newGroup, "regular");
		updateLocalGroupList(newGroup);
		OBLog.i(InvitationsAdapter.class, "Ready to listen to new group: " + mSharedPrefs.getString("activeGroupId", null));
		Timber.d("AND-2224 stopping service because user is joining a different group via invitation");
		ServiceUtil.stopService(activity.getApplicationContext(), OBEventService.class);
		removeInviteFromList(newGroup);
		((MainActivity)activity).loadStoredGroup();
	}
	
	private void updateLocalGroupList(Group newGroup) {
		if (activity == null) return;
		StateManager stateManager = ((TelneTec)activity.getApplicationContext()).getStateManager();
		if (stateManager == null || stateManager.getLocalUser() == null || stateManager.getLocalUser().getGroups() == null) return;
		Group[] oldGroups = stateManager.getLocalUser().getGroups();
		if (oldGroups == null) {
			Group[] updatedGroups = new Group[1];
			int index = 1;
			updatedGroups[index] = newGroup;
			stateManager.getLocalUser().setGroups(updatedGroups);
		} else {
			Group[] updatedGroups = new Group[oldGroups.length + 1];
			int index = 0;
			for (Group group : oldGroups) {
				updatedGroups[index++] = group;
			}
			updatedGroups[index] = newGroup;
			stateManager.getLocalUser().setGroups(updatedGroups);
		}
	}

	private void updateNotificationCounter(int notificationCount) {
		if (notificationCount < 0) {
			notificationCount = 0;
		}

		((MainActivity)activity).setNotificationMapCounter(
				activity.getApplicationContext().getString(R.string.invitationNotificationType), notificationCount);
		activity.invalidateOptionsMenu();
		((MainActivity)activity).setMenuAdapter();

	}

	private void removeInviteFromList(final Group joinedGroup){
		for (final ListIterator<Memo> iter = data.listIterator(); iter.hasNext(); ) {
		    final Memo memoInLoop = iter.next();
		    if(memoInLoop.getPayload() != null && memoInLoop.getPayload().getGroup() != null && joinedGroup.getName() != null
					&& joinedGroup.getName().equals(memoInLoop.getPayload().getGroup().getName())){
		    	OBLog.d(InvitationsAdapter.class, "Removing group: ** " + joinedGroup.getName() +" ** from Invitations list");
		        iter.remove();
		    }
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}


	public interface NoMoreMemosListener {
	};

	private class InviteViewHolder {
		private View groupActionBtns;
		private View groupActionJoin;

		private TextView thumbnail;
		private TextView inviteText;
		private ImageView groupActionInviteJoinArrow;
		private Button groupActionAccept;
		private Button groupActionDecline;
		private TextView groupActionJoinText;
		private ProgressBar progressSpinner;

		public View getGroupActionBtns() {
			return groupActionBtns;
		}

		public void setGroupActionBtns(View groupActionBtns) {
			this.groupActionBtns = groupActionBtns;
		}

		public View getGroupActionJoin() {
			return groupActionJoin;
		}

		public void setGroupActionJoin(View groupActionJoin) {
			this.groupActionJoin = groupActionJoin;
		}

		public TextView getThumbnail() {
			return thumbnail;
		}

		public void setThumbnail(TextView thumbnail) {
			this.thumbnail = thumbnail;
		}

		public TextView getInviteText() {
			return inviteText;
		}

		public void setInviteText(TextView inviteText) {
			this.inviteText = inviteText;
		}

		public ImageView getGroupActionInviteJoinArrow() {
			return groupActionInviteJoinArrow;
		}

		public void setGroupActionInviteJoinArrow(ImageView groupActionInviteJoinArrow) {
			this.groupActionInviteJoinArrow = groupActionInviteJoinArrow;
		}

		public Button getGroupActionAccept() {
			return groupActionAccept;
		}

		public void setGroupActionAccept(Button groupActionAccept) {
			this.groupActionAccept = groupActionAccept;
		}

		public Button getGroupActionDecline() {
			return groupActionDecline;
		}

		public void setGroupActionDecline(Button groupActionDecline) {
			this.groupActionDecline = groupActionDecline;
		}

		public TextView getGroupActionJoinText() {
			return groupActionJoinText;
		}

		public void setGroupActionJoinText(TextView groupActionJoinText) {
			this.groupActionJoinText = groupActionJoinText;
		}

		public ProgressBar getProgressSpinner() {
			return progressSpinner;
		}

		public void setProgressSpinner(ProgressBar progressSpinner) {
			this.progressSpinner = progressSpinner;
		}

	};


}
