/*
 * Runs as a sticky Android service that keeps one long-lived HTTP connection to the server's
 * per-group PTT endpoint, reads it line by line and dispatches each JSON event by its type. PTT
 * events pass through a static FIFO queue with at most one current event: setAudioNotPlaying
 * clears it and broadcasts a stop-playback message, and PlaybackReceiver then polls the next
 * entry. User-status events flow into statusEventObservable, a replayed stream that
 * getUserStatusAndAvatar joins with group data fetched from the API and with profiles cached in
 * ACTIVE_GROUP_PROFILES. onCreate wires receivers and accessory subscriptions, onStartCommand
 * reads the active group, rebuilds the status stream and opens the channel, and shutDownChannel
 * plus several local broadcasts tear it down.
 */
package com.telnetec.obiwan.interactors.application.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.telnetec.obiwan.PttCoordinator;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.api.UserResponseBody;
import com.telnetec.obiwan.bluetooth.AccessoryConnectedEvent;
import com.telnetec.obiwan.bluetooth.AccessoryDisconnectedEvent;
import com.telnetec.obiwan.bluetooth.AccessoryMutedEvent;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.bluetooth.VoyagerPttTxStartEvent;
import com.telnetec.obiwan.bluetooth.VoyagerPttTxStopEvent;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.GroupsCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.core.Avatars;
import com.telnetec.obiwan.core.Divert;
import com.telnetec.obiwan.core.Group;
import com.telnetec.obiwan.core.GroupUserStatus;
import com.telnetec.obiwan.core.Location;
import com.telnetec.obiwan.core.TelneTecEvent;
import com.telnetec.obiwan.core.TelneTecUserStatusEvent;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.PttDevice;
import com.telnetec.obiwan.core.RxCompleteEvent;
import com.telnetec.obiwan.core.RxStat;
import com.telnetec.obiwan.core.TxStat;
import com.telnetec.obiwan.core.User;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.Constants;
import com.telnetec.obiwan.frameworks.util.LocationUtil;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.StatsUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.frameworks.util.location.GmsLocationListener;
import com.telnetec.obiwan.interactors.network.OBNetworkMonitorService;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;

import rx.Emitter;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func5;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * A service for handling events coming back from the server on the "events" channel.
 */
public class OBEventService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * EventChannelHandler.create reads this flag and resets it. When it is true, the next channel
     * URL gets triggered=true and the flag goes back to false, so only one connection carries it.
     * Nothing in this class sets it to true.
     */
    public static boolean INITIAL_LOAD = false; // indicate when we are loading the group for first time

    // Profiles of the active group's members, keyed by user ID.
    public static final Map<String, Profile> ACTIVE_GROUP_PROFILES = new HashMap<>();
    // Tracks user IDs that existed in ACTIVE_GROUP_PROFILES but were removed.
    private Set<String> deletedProfileIds = new HashSet<>();

    /**
     * The handler for the latest connection attempt. listenToEventChannel replaces it, and
     * shutDownChannel nulls it together with eventChannelHttpClient.
     */
    private EventChannelHandler eventChannelHandler;

    /**
     * Reloaded from the activeGroupId preference on every onStartCommand. It is static so the
     * static filterBadListeningGroups lambda can read it. While it is null, onStartCommand opens
     * no channel and every status event is filtered out.
     */
    private static String activeGroupId;
    /**
     * handlePttEvent sets this, and only setAudioNotPlaying clears it. While it is non-null,
     * handlePttEvent returns without polling the queue, so no second PTT can start over a playing
     * one.
     */
    private static TelneTecEvent currentTelneTecEvent; // Stores a single event that is playing

    /**
     * PTT events waiting to be played, in arrival order. The queue is static, so every service
     * instance shares it. It is cleared on each new channel start, in shutDownChannel, on task
     * removal, and on a Bluetooth-off or device-disconnect broadcast.
     */
    private static Queue<TelneTecEvent> nonExpiredPttQueue = new LinkedList<>();

    /**
     * Local-broadcast receivers. They are registered in onCreate and unregistered in onDestroy,
     * and each one switches on the intent action it receives.
     */
    private BroadcastReceiver eventReceiver;
    private BroadcastReceiver locationPreferenceEnableReceiver;
    private BroadcastReceiver playbackReceiver;
    private BroadcastReceiver permissionBroadcastReceiver;
    private BluetoothStateReceiver bluetoothStateReceiver;

    /**
     * An RxJava 2 subject. The read loop emits true for every line it reads and false when it
     * exits, and observeEventChannelIsRunning exposes it with repeats removed.
     */
    private PublishSubject<Boolean> eventChannelIsRunningPublishSubject;

    // Subject we pump notifications into that force refreshes of the active group.
    private rx.subjects.PublishSubject<String> groupRefreshPublishSubject;

    // Presence/mute data.
    public ConnectableObservable<TelneTecUserStatusEvent> statusEventObservable;

    // Arbitrarily add observable Disposables to this list that can be cleared in onDestroy().
    private CompositeDisposable obEventServiceCompositeDisposable;

    /**
     * Guards against opening a second channel while one is still connecting. onStartCommand sets
     * it. It is cleared by the first non-empty line, a connect error, the end of the read loop,
     * and shutDownChannel.
     */
    public static boolean connecting = false;

    /**
     * A per-connection clone of the injected client with an unlimited read timeout. Its request is
     * tagged OrionEventChannelRequest so cancel can target the channel call alone.
     */
    private OkHttpClient eventChannelHttpClient;

    /**
     * setAudioPlaying sets this static flag and setAudioNotPlaying clears it.
     * handlePttEventNonExpired only starts the queue while it is false.
     */
    private static boolean isAudioPlaying = false;

    // Google's GMS location-related variables
    private GoogleApiClient googleApiClient;
    /**
     * requestLocationUpdates creates a new listener on each call. removeLocationUpdates
     * unregisters whichever instance is stored here, so it stays null until updates are first
     * requested.
     */
    private GmsLocationListener gmsLocationListener;

    // User status variables
    private UserStatusListener userStatusListener;
    /**
     * Receives the HTTP response and runs the blocking read loop inside onNext. It is unsubscribed
     * before a replacement is made and in shutDownChannel.
     */
    private Subscriber eventChannelSubscriber;
    private SharedPreferences sharedPrefs;

    /**
     * Taken from TelneTec.getApiClient in onCreate and used for the group and user lookups.
     */
    private TelneTecApi telneTecApiManager;
    /**
     * A partial wake lock keeps the CPU running while the screen is off, so the read loop can keep
     * consuming the channel. It is acquired in onCreate and released in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Replaced each time the PTT device changes, so only the current device's RxCompleteEvent ends
     * playback.
     */
    private Disposable rxCompleteDisposable;  //need to track this Disposable to avoid leak

    /**
     * A single binder instance is returned to every client that binds.
     */
    private OBEventServiceBinder obEventServiceBinder = new OBEventServiceBinder();

    // Injected dependencies
    protected AccessoryCoordinator accessoryCoordinator;
    protected BluetoothCoordinator bluetoothCoordinator;
    protected GroupsCoordinator groupsCoordinator;
    /**
     * Within this class the client is only cloned for the event channel, so its interceptors and
     * timeouts are the starting point for that connection.
     */
    protected OkHttpClient okHttpClient;
    protected PhoneUtil phoneUtil;
    protected PttCoordinator pttCoordinator;
    protected PttDeviceSwitcher pttDeviceSwitcher;
    protected UserCoordinator userCoordinator;

    /**
     * Only sets the flag; the caller assigns currentTelneTecEvent beforehand.
     */
    private static synchronized void setAudioPlaying(final TelneTecEvent event) {
        // Null TelneTecEvents are not accepted.
        if (event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }
        Timber.d("Set audio playing");
        // The caller assigns currentTelneTecEvent before this, so the flag and the event both mark
        // playback until setAudioNotPlaying resets them together.
        isAudioPlaying = true;
    }

    /**
     * Clearing currentTelneTecEvent and broadcasting evt-ptt-audio-in-stop-playback is what moves
     * the PTT queue forward through PlaybackReceiver. When nothing is current, no broadcast is
     * sent and no Rx stat is delivered, so an idle call does not start the next PTT.
     */
    private static synchronized void setAudioNotPlaying() {
        Timber.d("Set audio NOT playing");
        isAudioPlaying = false;
        // Example: handlePttEvent is playing event A and an RxCompleteEvent arrives. This branch
        // nulls A and broadcasts A's media URL, PlaybackReceiver calls handlePttEvent, and that
        // call polls event B from the queue.
        if (currentTelneTecEvent != null) {
            final String pttMediaUrl = currentTelneTecEvent.getMedia();
            Timber.d("Setting current TelneTecEvent to null");
            currentTelneTecEvent = null;
            // currentTelneTecEvent is cleared before the broadcast, so handlePttEvent, reached
            // through PlaybackReceiver, does not find a current event and return early.
            Util.broadcastMessage(TelneTec.getAppContext(), "evt-ptt-audio-in-stop-playback", pttMediaUrl);
            // The RxStat built in handlePttEvent when playback began is delivered here, at the end
            // of playback.
            TelneTec.deliverStat(TelneTec.getRxStat()); // Send off the Rx Stat once audio stops playing
        } else {
            Timber.w("Extra call to setAudioNotPlaying because currentTelneTecEvent is null");
        }
    }

    /**
     * Returns an action that copies the group's invite, share-link, share-enabled and managed
     * flags and its type into shared preferences. It uses commit, which writes synchronously
     * before the group moves further down the getUserStatusAndAvatar chain.
     */
    @SuppressLint("ApplySharedPref")
    private static Action1<Group> storeGroupParamsOnDisk(final SharedPreferences sharedPreferences) {
        return group -> {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("activeGroupInviteable", group.isInviteable());
            editor.putString("activeGroupShareLink", group.getShareLink());
            editor.putBoolean("activeGroupShareEnabled", group.isShareLinkEnabled());
            editor.putBoolean("activeGroupManagable", group.isManaged());
            // Any type other than REGULAR, including a null type, is stored as echo.
            if (Group.GroupType.REGULAR.equals(group.getType())) {
                editor.putString("activeGroupType", "regular");
            } else {
                editor.putString("activeGroupType", "echo");
            }
            editor.commit();
        };
    }

    /**
     * Parses the raw Retrofit response body into a Group with a fresh Gson converter. A conversion
     * failure becomes an error Observable instead of a thrown exception. It travels down the
     * flatMap and ends the getUserStatusAndAvatar stream.
     */
    private static Func1<Response, Observable<Group>> convertResponseToGroup() {
        return response -> {
            GsonConverter converter = new GsonConverter(new Gson());
            Observable<Group> groupObservable;
            try {
                groupObservable = Observable.just((Group) converter.fromBody(response.getBody(), Group.class))
                        .subscribeOn(Schedulers.computation());
            } catch (ConversionException e) {
                Timber.e(e, "Trying to convert response to Group object");
                groupObservable = Observable.error(e);
            }
            return groupObservable;
        };
    }

    /**
     * Bridges the callback-style getGroup call into an emitter: success emits the response and
     * completes, and failure becomes onError. The token is read when the emitter is subscribed,
     * not when this action is built.
     */
    private static Action1<Emitter<Response>> getGroupFromAPI(final String listeningGroup, final TelneTecApi telneTecApiManager) {
        return emitter -> telneTecApiManager.getGroup(TelneTec.getToken(), listeningGroup, new Callback<Response>() {
            @Override
            public void success(Response response, Response rawResponse) {
                emitter.onNext(response);
                emitter.onCompleted();
            }

            @Override
            public void failure(RetrofitError error) {
                emitter.onError(error);
            }
        });
    }

    /**
     * For each profile passed through, asks Picasso to prefetch the X100 avatar URI. A profile
     * without avatars passes a null URI.
     */
    private static Action1<Profile> primePicassoCacheForX100Avatar(final Context context) {
        return profile -> {
            Avatars avatars = profile.getAvatars();
            primePicassoCacheForURIInDaemon(context, avatars == null ? null : avatars.getX100());
        };
    }

    /**
     * Keeps only statuses whose presence, lowercased, is offline, online or muted. Any other value
     * is dropped before wrapping.
     */
    private static Func1<GroupUserStatus, Boolean> filterBadPresences() {
        return groupUserStatus -> {
            String presence = groupUserStatus.getPresence().toLowerCase();
            return "offline".equals(presence) || "online".equals(presence) || "muted".equals(presence);
        };
    }

    // Only keep statuses that belong to the active group
    private static Func1<GroupUserStatus, Boolean> filterBadListeningGroups() {
        // Reads the static activeGroupId at filter time, not when the pipeline was built. Statuses
        // are therefore matched against the group of the latest onStartCommand.
        return groupUserStatus -> activeGroupId != null && activeGroupId.equals(groupUserStatus.getGroupId());
    }

    /**
     * Runs first in the chain, so the filters after it can call getGroupId without a null check.
     */
    private static Func1<GroupUserStatus, Boolean> filterBadGroupIds() {
        return groupUserStatus -> groupUserStatus != null && groupUserStatus.getGroupId() != null;
    }

    private static Func1<User, Profile> extractProfileFromUser() {
        return User::getProfile;
    }

    /**
     * The same callback-to-emitter bridge as getGroupFromAPI, for a single user. The response body
     * is turned into a User with toUser before it is emitted.
     */
    private static Action1<Emitter<User>> getUserFromOBServer(final String id, final TelneTecApi telneTecApiManager) {
        return emitter -> telneTecApiManager.getUser(TelneTec.getToken(), id, new Callback<UserResponseBody>() {
            @Override
            public void success(UserResponseBody userResponseBody, Response response) {
                User user = userResponseBody.toUser();
                emitter.onNext(user);
                emitter.onCompleted();
            }

            @Override
            public void failure(RetrofitError error) {
                Timber.e("Failed to get user info");
                emitter.onError(error);
            }
        });
    }

    /**
     * Builds the combiner for combineLatest in getUserStatusAndAvatar. Id, presence and location
     * come from the captured userStatusEvent rather than the emitted one, but both come from the
     * same object there. Profile-based fields fall back to empty strings, false or null when the
     * profile is null, as happens for users listed in deletedProfileIds.
     */
    private static Func5<TelneTecUserStatusEvent, Profile, Boolean, Boolean, Boolean, UserStatusAndAvatar> combineStatusEventProfileAndIsLeader(final TelneTecUserStatusEvent userStatusEvent) {
        return (telneTecUserStatusEvent, profile, isLeader, isInInvitableGroup, isInManagedGroup) -> new UserStatusAndAvatar() {
            @Override
            public String getId() {
                return userStatusEvent.getId();
            }

            @Override
            public String getPresence() {
                return userStatusEvent.getPresence();
            }

            @Override
            public String getName() {
                return profile == null ? "" : profile.getName();
            }

            @Override
            public String getFirstName() {
                return profile == null ? "" : profile.getFirstName();
            }

            @Override
            public String getOrgName() {
                // A profile whose organization name is null also yields an empty string, not null.
                return profile != null && profile.getOrganizationName() != null ? profile.getOrganizationName() : "";
            }

            @Override
            public boolean isContact() {
                return profile != null && profile.isContact();
            }

            @Override
            public boolean isLeader() {
                return isLeader;
            }

            @Override
            public boolean isInInvitableGroup() {
                return isInInvitableGroup;
            }

            @Override
            public boolean isInManagedGroup() {
                return isInManagedGroup;
            }

            @Override
            public Location getLocation() {
                return userStatusEvent.getLocation();
            }

            @Override
            public Avatars getAvatars() {
                return profile == null ? null : profile.getAvatars();
            }

            @Override
            public String getInitials() {
                return profile == null ? "" : profile.getInitials();
            }
        };
    }

    // Wraps the status event so that its presence reflects the mute state, unless the user is offline
    private static Func1<GroupUserStatus, TelneTecUserStatusEvent> wrapOBStatusEventWithMuteInPresence(final TelneTecUserStatusEvent telneTecUserStatusEvent) {
        // Returns a mapper from one group entry of a status event to a view of the whole event.
        // Every method delegates to the event except getPresence, which uses the group entry. One
        // server event with three matching groups therefore yields three wrapped events sharing
        // one underlying object.
        return userStatus -> new TelneTecUserStatusEvent() {
            @Override
            public boolean isMuted() {
                return telneTecUserStatusEvent.isMuted();
            }

            @Override
            public String toString() {
                return telneTecUserStatusEvent.toString();
            }

            @Override
            public void setStreamKey(String streamKey) {
                telneTecUserStatusEvent.setStreamKey(streamKey);
            }

            @Override
            public byte[] getStreamKeyData() {
                return telneTecUserStatusEvent.getStreamKeyData();
            }

            @Override
            public String getId() {
                return telneTecUserStatusEvent.getId();
            }

            @Override
            public void setId(String id) {
                telneTecUserStatusEvent.setId(id);
            }

            @Override
            public String getPresence() {
                String presence = userStatus.getPresence();
                // Example: a group presence of online with isMuted true gives muted, and muted
                // with isMuted false gives online. offline is returned unchanged whatever the mute
                // flag says.
                if (!"offline".equals(presence)) {
                    if (telneTecUserStatusEvent.isMuted()) {
                        presence = "muted";
                    } else {
                        presence = "online";
                    }
                }
                return presence;
            }

            @Override
            public Location getLocation() {
                return telneTecUserStatusEvent.getLocation();
            }

            @Override
            public String getEventType() {
                return telneTecUserStatusEvent.getEventType();
            }

            @Override
            public String getPtt_id() {
                return telneTecUserStatusEvent.getPtt_id();
            }

            @Override
            public String getMediabase() {
                return telneTecUserStatusEvent.getMediabase();
            }

            @Override
            public String getMedia() {
                return telneTecUserStatusEvent.getMedia();
            }

            @Override
            public void setMedia(String media) {
                telneTecUserStatusEvent.setMedia(media);
            }

            @Override
            public String getMediabaseSecure() {
                return telneTecUserStatusEvent.getMediabaseSecure();
            }

            @Override
            public String getSender() {
                return telneTecUserStatusEvent.getSender();
            }

            @Override
            public void setSender(String sender) {
                telneTecUserStatusEvent.setSender(sender);
            }

            @Override
            public void setTs(Double ts) {
                telneTecUserStatusEvent.setTs(ts);
            }

            @Override
            public GroupUserStatus[] getGroups() {
                return telneTecUserStatusEvent.getGroups();
            }

            @Override
            public String getChronId() {
                return telneTecUserStatusEvent.getChronId();
            }

            @Override
            public String getVerbosity() {
                return telneTecUserStatusEvent.getVerbosity();
            }

            @Override
            public TelneTecEvent[] getPayload() {
                return telneTecUserStatusEvent.getPayload();
            }

            @Override
            public Double getPttSeqnum() {
                return telneTecUserStatusEvent.getPttSeqnum();
            }
        };
    }

    /**
     * Picasso's fetch downloads into its cache without a target. Later loads of the same URI can
     * then be served from the cache.
     */
    private static void primePicassoCacheForURIInDaemon(Context context, String... uris) {
        for (String uri : uris) {
            Picasso.with(context).load(uri).fetch();
        }
    }

    // Only keep groups that have at least one member
    private static Func1<Group, Boolean> filterInvalidGroups() {
        // A group with no members is dropped before it reaches the coordinator or the cache. An
        // empty member list therefore cannot empty ACTIVE_GROUP_PROFILES.
        return group -> group != null && group.getMembers() != null && group.getMembers().length >= 1;
    }

    /**
     * Injection must come first, because bluetoothCoordinator and pttDeviceSwitcher are used below
     * to subscribe to accessory and device events.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        ((TelneTec) getApplication()).getApplicationComponent().inject(this);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        Timber.d("AND-2224 Creating OBService: %d", System.identityHashCode(this));
        // Created before any subscription below, so each can be added and all of them disposed
        // together in onDestroy.
        obEventServiceCompositeDisposable = new CompositeDisposable();

        // Refresh info about the current group.
        groupRefreshPublishSubject = rx.subjects.PublishSubject.create();

        // Listen for Broadcast messages
        eventReceiver = new NetworkErrorEventBroadcastReceiver();
        locationPreferenceEnableReceiver = new LocationPreferenceEnableReceiver();
        playbackReceiver = new PlaybackReceiver();
        permissionBroadcastReceiver = new PermissionBroadcastReceiver();
        bluetoothStateReceiver = new BluetoothStateReceiver();

        // Each IntentFilter holds one action, so three receivers are registered twice. The single
        // unregisterReceiver call per receiver in onDestroy removes all of its registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("evt-channel-error"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver, new IntentFilter("evt-conn-expired"));
        LocalBroadcastManager.getInstance(this).registerReceiver(locationPreferenceEnableReceiver, new IntentFilter("evt-location-preference-disable"));
        LocalBroadcastManager.getInstance(this).registerReceiver(locationPreferenceEnableReceiver, new IntentFilter("evt-location-preference-enable"));
        LocalBroadcastManager.getInstance(this).registerReceiver(permissionBroadcastReceiver, new IntentFilter("evt-permission-granted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, new IntentFilter("evt-ptt-audio-in-stop-playback"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothStateReceiver, new IntentFilter("evt-bluetooth-off"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bluetoothStateReceiver, new IntentFilter("evt-dev-disconnected"));

        // Build the GoogleApiClient, used for fetching device location
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        telneTecApiManager = TelneTec.getApiClient();
        final PowerManager powerManager = (PowerManager) getSystemService(Service.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBWakelockTag");
        // Acquired without a timeout, so it stays held until onDestroy releases it.
        wakeLock.acquire();

        // Muting the accessory ends the current playback through setAudioNotPlaying. Its
        // stop-playback broadcast makes PlaybackReceiver try the next queued PTT, which
        // handlePttEvent skips while the device reports muted.
        Disposable accessoryMutedEventDisposable = bluetoothCoordinator.observeAccessoryEvents(AccessoryMutedEvent.class)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(accessoryMutedEvent -> {
                    // we have been muted
                    setAudioNotPlaying(); // Causes queue to try handle next event
                });
        obEventServiceCompositeDisposable.add(accessoryMutedEventDisposable);

        Disposable pttTxStartEventDisposable = bluetoothCoordinator.observeAccessoryEvents(VoyagerPttTxStartEvent.class)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(voyagerPttTxStartEvent -> {
                    // Each Tx start replaces the app-wide TxStat, so the stop handler below
                    // updates the stat of the latest button press.
                    final TxStat txStat = StatsUtil.getTxStat(getApplicationContext());
                    TelneTec.setTxStat(txStat);
                    TelneTec.getTxStat().setButtonPress();
                });
        obEventServiceCompositeDisposable.add(pttTxStartEventDisposable);

        Disposable pttTxStopEventDisposable = bluetoothCoordinator.observeAccessoryEvents(VoyagerPttTxStopEvent.class)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(voyagerPttTxStopEvent -> {
                    // Records end of recording and button release on the stat created by the
                    // latest start event.
                    TelneTec.getTxStat().setEndRecording();
                    TelneTec.getTxStat().setButtonRelease();
                });
        obEventServiceCompositeDisposable.add(pttTxStopEventDisposable);

        Disposable observeAccessoryDisconnectedEvent = bluetoothCoordinator.observeAccessoryEvents(AccessoryDisconnectedEvent.class)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(accessoryDisconnectedEvent -> {
                    // Ends playback only when one is active, which avoids the warning branch in
                    // setAudioNotPlaying.
                    if (currentTelneTecEvent != null) {
                        setAudioNotPlaying();
                    }
                });
        obEventServiceCompositeDisposable.add(observeAccessoryDisconnectedEvent);

        // When the user switches PTT device, the RxCompleteEvent subscription moves to the new
        // device.
        Disposable pttDeviceChangeDisposable = pttDeviceSwitcher.getPttDeviceChangedObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(pttDevice -> updatePttDeviceAndSubscribeToEvents(pttDevice));
        obEventServiceCompositeDisposable.add(pttDeviceChangeDisposable);

        // this is NOT a replay observable, so make sure to resubscribe if pttDeviceSwitcher changes
        updatePttDeviceAndSubscribeToEvents(pttDeviceSwitcher.getCurrentPttDevice());


        // Created last in onCreate. The read loop started from onStartCommand emits into it, so it
        // must exist before then.
        eventChannelIsRunningPublishSubject = PublishSubject.create();

        Timber.d("Service created");
    }

    /**
     * Connects location services, starts listening to the event channel if there is an active group,
     * and starts a new replay observable for the group's current presence data.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Connects on each start if the client is not connected. onConnected then starts location
        // updates when permitted.
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }

        Timber.d("AND-2224 Service started (%d); intent is null: %b; connecting flag is: %b; channel state is: %s", System.identityHashCode(this), intent == null, connecting, TelneTec.isApiChannelStateOpen() ? "open" : "closed");

        // Re-read on every start, so a group switch stored in preferences takes effect on the next
        // start.
        activeGroupId = sharedPrefs.getString("activeGroupId", null);

        // With the flag set to false, the check below can open a new channel. listenToEventChannel
        // then cancels the previous request if its handler and client still exist.
        if (TelneTec.isApiChannelStateOpen()) {
            // If we were already listening to events, mark the channel closed so it is reopened below
            TelneTec.setApiChannelState(false);

        }
        // connecting stays true from here until a non-empty line is read, the connect fails, the
        // read loop ends, or shutDownChannel runs, so repeated starts do not open parallel channels.
        boolean listen = false;
        // Requires an active group and no connection already in progress. Otherwise only the
        // status stream below is rebuilt.
        if (!TelneTec.isApiChannelStateOpen() && activeGroupId != null && !connecting) {
            connecting = true;
            Timber.d("Ready to listen to group: " + activeGroupId);

            // Clear the PTT queue
            nonExpiredPttQueue.clear();

            // Ensure that audio event is not playing
            setAudioNotPlaying();

            // Only HWPTT and APPTALK devices are forced ready here. Other device types keep their
            // own ready state, and while one is not ready, parseEventResponse queues PTTs without
            // playing them.
            if (pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.HWPTT || pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.APPTALK) {
                PttDevice currentPttDevice = pttDeviceSwitcher.getCurrentPttDevice();
                if (!currentPttDevice.isReady()) {
                    currentPttDevice.setReady(true); // Ensure that the PTT device is "ready" to accept a PTT command
                }
            }

            // Start listening to events, below, once the status listener exists
            listen = true;
        }

        Timber.d("AND-2224 (re)creating observable that was causing all the trouble");
        // A new replayed stream is built on every start and replaces the field. Subscribers
        // attached earlier keep the old instance. fromEmitter runs the action from
        // defineAndWrapUserStatusListener when the stream is connected, and that is what assigns
        // userStatusListener.
        statusEventObservable = Observable
                .fromEmitter((Action1<Emitter<TelneTecUserStatusEvent>>)
                        defineAndWrapUserStatusListener(), Emitter.BackpressureMode.BUFFER)
                .doOnTerminate(() -> {
                    // Runs when the listener completes on channel shutdown, or errors when the
                    // current user is removed. Completing groupRefreshPublishSubject ends every
                    // getUserStatusAndAvatar chain built on it, and this subject is only created
                    // in onCreate.
                    Timber.d("AND-2224 statusEventObservable (%d) received a terminating event, and will replay this later to other new subscribers", System.identityHashCode(statusEventObservable));
                    // Error thrown by statusEventObservable received through here.
                    groupRefreshPublishSubject.onCompleted();
                })
                // remove invalid group IDs
                .flatMap(telneTecUserStatusEvent -> Observable.from(telneTecUserStatusEvent.getGroups())
                        .subscribeOn(Schedulers.computation())
                        .filter(filterBadGroupIds())
                        .filter(filterBadListeningGroups())
                        .filter(filterBadPresences())
                        .map(wrapOBStatusEventWithMuteInPresence(telneTecUserStatusEvent)))
                        // Problem: any subscriber that comes will never get the old/buffered user statuses.
                        // Solution: be a replay observable!
                        .replay(600);
        // connect subscribes upstream right away, so statuses are buffered (up to 600 entries)
        // even before anyone calls getUserStatusAndAvatar. It must run before listenToEventChannel
        // so that parseEventResponse finds the new listener.
        statusEventObservable.connect();
        if (listen) {
            listenToEventChannel();
        }

        // The system recreates the service after killing it and calls onStartCommand again,
        // possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("AND-2224 Destroying OBService: %d", System.identityHashCode(this));
        Timber.d("Shutting down service");
        // Runs before the receivers are unregistered, so the stop-playback broadcast it may send
        // can still reach PlaybackReceiver.
        shutDownChannel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationPreferenceEnableReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionBroadcastReceiver);
        // Clears the static profile cache, so a later service instance starts from its own first
        // group fetch.
        ACTIVE_GROUP_PROFILES.clear();
        TelneTec.resetLastMessageReceived();
        removeLocationUpdates();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        eventReceiver = null;

        // shutDownChannel already called setAudioNotPlaying, so this call normally takes its
        // warning branch.
        setAudioNotPlaying();

        // Released only if still held, because releasing an unheld wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Disposes the RxJava 2 subscriptions added in onCreate and by
        // updatePttDeviceAndSubscribeToEvents.
        obEventServiceCompositeDisposable.dispose();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Timber.d("AND-2224 onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
        Timber.d("Application removed from recent apps, cleaning up");
        // The channel is closed before stopSelf. If stopSelf leads to onDestroy, shutDownChannel
        // runs again, finds eventChannelHttpClient null and skips the cancel.
        shutDownChannel();
        stopSelf();

        // Clear the PTT queue
        nonExpiredPttQueue.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the service object through OBEventServiceBinder and call
        // getUserStatusAndAvatar, liveUpdateGroupInfo and the other public methods directly.
        return obEventServiceBinder;
    }

    /**
     * Steps, in order: unsubscribe the channel subscriber, cancel the tagged request, stop audio
     * streams, clear playback and the queue, then complete the status listener. The synchronized
     * block on the class object keeps concurrent shutdowns from interleaving these steps.
     */
    public void shutDownChannel() {
        Timber.d("AND-2224 Shut down channel");
        synchronized (OBEventService.class) {
            if (eventChannelSubscriber != null) {
                eventChannelSubscriber.unsubscribe();
            }

            if (eventChannelHttpClient != null) {
                Timber.d("Cancelling eventChannelHttpClient request");
                // Cancelling by tag aborts the channel call. A read failing in runEventChannelLoop
                // while the channel flag is false is then treated as a deliberate close rather
                // than an error.
                eventChannelHttpClient.cancel("OrionEventChannelRequest");
                eventChannelHttpClient = null;
                eventChannelHandler = null;
            }


            // Whenever the channel is shut down, stop any ongoing audio streams
            pttCoordinator.stopAudioStreamSubscriber();

            // Force set audio not playing
            setAudioNotPlaying();

            // Clearing connecting lets the next onStartCommand open a fresh channel.
            TelneTec.setApiChannelState(false);
            connecting = false;

            // Clear the PTT queue
            nonExpiredPttQueue.clear();

            Timber.d("shutDownChannel()");

            // Completes the emitter of the current statusEventObservable, which fires its
            // doOnTerminate and completes the group refresh subject.
            if (userStatusListener != null) {
                userStatusListener.handleChannelShutdown();
            }
        }
    }

    /* Push notification to ensure latest active group state is propagated. */
    public void liveUpdateGroupInfo() {
        // The id only passes the filter in getUserStatusAndAvatar when it equals the group that
        // was active when that chain was built. After a group switch, older chains drop this
        // refresh.
        groupRefreshPublishSubject.onNext(activeGroupId);
    }

    // callback for receiving incoming Json messages from the
    // full-duplex event channel
    public void parseEventResponse(String line) {
        // Lines that parse to null or have no type are dropped. Status events are parsed a second
        // time below as TelneTecUserStatusEvent.
        TelneTecEvent telneTecEventResponse = TelneTec.getGson().fromJson(line, TelneTecEvent.class);

        if (telneTecEventResponse == null || telneTecEventResponse.getEventType() == null) {
            Timber.w("Event or event type is null");
            return;
        }

        switch (telneTecEventResponse.getEventType()) {
            //Sent in response to changeChannelVerbosity() call.
            case "configuration":
                Timber.d("Received 'config' event");
                handleConfigEvent(telneTecEventResponse);
                break;

            case "ptt":
                Timber.d("Received 'ptt' event");
                PttDevice currentPttDevice = pttDeviceSwitcher.getCurrentPttDevice();

                // A muted device reports a muted Rx stat at once and the event is not queued, so
                // it does not play after unmuting.
                if (currentPttDevice.isMuted()) {
                    reportMuteState();
                    userCoordinator.getCurrentUser()
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.schedulers.Schedulers.io())
                            .subscribe(user -> {
                                // Whether to give haptic feedback depends on the current user's
                                // profile setting. The lookup is asynchronous, so
                                // parseEventResponse returns before it finishes.
                                if (user.getProfile().isHapticSettingEnabled()) {
                                    Timber.d("Accessory is muted, but muted Rx enabled");
                                    // Notify via haptic feedback
                                    bluetoothCoordinator.notifyMutedRx();
                                } else {
                                    Timber.d("Accessory is muted, ignore transmission");
                                }
                            }, error -> Timber.e(error, "Error getting user"));
                    return;
                }

                boolean isReady = currentPttDevice.isReady();
                logState(isReady);
                // The event is queued even when the device isn't ready. It waits there until an
                // accessory connect, a stop-playback broadcast, or a later PTT on a ready device
                // polls it.
                nonExpiredPttQueue.add(telneTecEventResponse); // Enqueue PTT event

                if (!isReady) {
                    Timber.d("Current PTTDevice is not ready, returning before handlePttEvent");
                    return;
                }

                // handlePttEvent plays the head of the queue, which may be an older event. If
                // something is playing, it returns and this event waits for the stop-playback
                // broadcast.
                handlePttEvent();
                break;

            case "userstatus":
                Timber.d("Received 'user status' event");
                // The line is parsed again as the richer status type. userStatusListener was
                // assigned while onStartCommand connected statusEventObservable, before it opened
                // the channel.
                userStatusListener.handleUserStatusChange(
                        TelneTec.getGson().fromJson(line, TelneTecUserStatusEvent.class));
                break;
            case "floor":
                Timber.d("Received 'single speaker' event");
                // The parsed floor event is serialized back to JSON and broadcast for other
                // components to read.
                Util.broadcastMessage(getApplicationContext(), "evt-single-speaker", TelneTec.getGson().toJson(telneTecEventResponse));
                break;

            case "preamble_complete":
                Timber.d("Received 'preamble complete' event");
                Util.broadcastMessage(getApplicationContext(), "evt-preamble-complete", TelneTec.getGson().toJson(telneTecEventResponse));
                break;
            // Full PTT event on session connect
            case "ptt_events_nonexpired":
                Timber.d("Received 'ptt non expired' event");

                // Check to make sure the event is not null
                if(telneTecEventResponse == null || telneTecEventResponse.getPayload() == null) {
                    Timber.d("Event or event payload is null, return early");
                    return;
                }

                // Queue all of non-expired PTTs
                for (TelneTecEvent telneTecEvent : telneTecEventResponse.getPayload()) {
                    nonExpiredPttQueue.add(telneTecEvent);
                }

                isReady = pttDeviceSwitcher.getCurrentPttDevice().isReady();

                Timber.d("Handling: " + nonExpiredPttQueue.size() + " non expired PTTs");
                logState(isReady);

                // If the current PTT device is ready, handle the queued PTTs now. Otherwise they
                // are handled once an accessory connects.
                if (isReady) {
                    // Starts one event only when nothing is playing. The rest follow through
                    // PlaybackReceiver as each playback ends.
                    handlePttEventNonExpired();
                }
                break;

            case "leadership":
                Timber.d("Received 'leadership' event");
                // Triggers a group refetch so leader flags are recomputed. The refresh passes only
                // if the event's group id matches the group of the listening chain.
                groupRefreshPublishSubject.onNext(telneTecEventResponse.getGroupId());
                break;

            case "unjoin":
                Timber.d("Received 'unjoin' event");
                // The listener compares the id with the logged-in user's id. For the current user
                // the status stream ends with an error; for anyone else the group is refetched.
                userStatusListener.handleRemovalFromGroup(telneTecEventResponse.getId());
                break;

            case "group_config_change":
                Timber.d("Received 'group config change' event");
                final String changedGroupField = telneTecEventResponse.getChangedField();
                // Only these five group fields trigger a refetch. Any other field, or a missing
                // one, is only logged.
                if (changedGroupField != null &&
                        (changedGroupField.equals("floor_control")
                                || changedGroupField.equals("conversation_mode")
                                || changedGroupField.equals("join_link_disabled")
                                || changedGroupField.equals("invitation_mode")
                                || changedGroupField.equals("membership_restricted")
                )) {
                    groupRefreshPublishSubject.onNext(telneTecEventResponse.getGroupId());
                } else {
                    Timber.e("Unhandled 'group config change' event; changeField: %s", changedGroupField);
                }
                break;

            case "user_config_change":
                Timber.d("Received 'user config change' event");
                final String changedUserField = telneTecEventResponse.getChangedField();
                // For these user fields the profile is refetched. lookupUserProfile updates
                // userCoordinator only for the logged-in user and prefetches the avatar, and the
                // emitted profile itself is discarded.
                if (changedUserField != null &&
                        (changedUserField.equals("haptic_setting")
                                || changedUserField.equals("led_setting")
                                || changedUserField.equals("ptt_mode")
                                || changedUserField.equals("location_setting")
                        )) {

                    // Make sure the user object in memory is updated
                    lookupUserProfile(telneTecEventResponse.getUserId())
                            .subscribe(profile -> {
                            }, error -> Timber.e(error, "Error looking up user"));

                } else {
                    Timber.e("Unhandled 'user config change' event; changeField: %s", changedUserField);
                }

                break;

            default:
                Timber.e("Received unknown event: " + line);
                break;
        }
    }

    /**
     * Location updates can only be requested on a connected client, so setup waits for this
     * callback.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Timber.d("GoogleApiClient connection connected");
        initializeLocationServices();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.d("GoogleApiClient connection suspended; cause: %d", cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Timber.e("GoogleApiClient connection failed; status: %d; msg: %s", connectionResult.getErrorCode(), connectionResult.getErrorMessage());
    }

    /**
     * Our stream of user presence and avatar data.
     */
    public Observable<UserStatusAndAvatar> getUserStatusAndAvatar() {
        // Each call builds a new chain. startWith emits the current group id so the first fetch
        // happens at subscribe time, and every later matching id from groupRefreshPublishSubject
        // triggers a refetch. Each fetched group is saved to the coordinator, preferences and
        // profile cache. switchMap then drops the status subscription for the previous fetch, so
        // statuses are combined with the newest group data only.
        return groupRefreshPublishSubject
                // trigger new downloads of group info to refresh data
                .startWith(activeGroupId)
                .filter(filterGroupsDifferentThan(activeGroupId))
                .flatMap(defineGroupFetcher())
                .flatMap(convertResponseToGroup())
                .filter(filterInvalidGroups())
                .doOnNext(group -> {
                    groupsCoordinator.setCurrentGroup(group);
                })
                // store this group's settings in the shared prefs
                .doOnNext(storeGroupParamsOnDisk(sharedPrefs))
                // store this group's members in memory
                .concatMap(storeGroupMembersAndDeletionsInMemory())
                .switchMap(group -> {
                    // Leader ids go into a set for a quick lookup per status. A group with a null
                    // leader list yields no leaders.
                    final HashSet<String> ownerIds = new HashSet<>();
                    String[] leaderIds = group.getLeaderIds();

                    if (leaderIds != null) {
                        Collections.addAll(ownerIds, group.getLeaderIds());
                    }

                    final boolean groupIsInvitable = group.isInviteable();
                    final boolean groupIsManaged = group.isManaged();

                    // The field is read when each group arrives, so a stream rebuilt by a later
                    // onStartCommand is picked up on the next refetch. Because it replays, up to
                    // 600 earlier statuses are combined with this group's data before live ones
                    // arrive.
                    return statusEventObservable
                            .subscribeOn(Schedulers.computation())
                            .flatMap(userStatusEvent -> {
                                final String id = userStatusEvent.getId();
                                // Every input except the profile is a single value, so
                                // combineLatest emits one result per status once the profile
                                // arrives. A failed profile lookup ends the whole stream with its
                                // error.
                                return Observable.combineLatest(
                                        Observable.just(userStatusEvent),
                                        // 1. get user's profile containing name and avatar URIs,
                                        // first by checking the in-memory store, failing that we look up
                                        // the profile with a server call
                                        Observable.just(id)
                                                .flatMap(new Func1<String, Observable<Profile>>() {
                                                    @Override
                                                    public Observable<Profile> call(String profileId) {
                                                        Observable<Profile> profileObservable;
                                                        // The cache is checked first. It holds the group's
                                                        // member list and profiles stored by earlier
                                                        // lookups, so a member who rejoined is served from
                                                        // here even if their id is in deletedProfileIds.
                                                        if (ACTIVE_GROUP_PROFILES.containsKey(profileId)) {
                                                            profileObservable = Observable.just(ACTIVE_GROUP_PROFILES.get(profileId));
                                                        } else {
                                                            // Profiles that were dropped from the group are not looked up again.
                                                            if (deletedProfileIds.contains(profileId)) {
                                                                // A null profile is emitted so the status still
                                                                // appears, with empty name fields and no avatar.
                                                                profileObservable = Observable.just(null);
                                                            } else {
                                                                // Unknown users are fetched from the server and
                                                                // added to the cache, so later statuses for that
                                                                // user reuse the stored profile.
                                                                profileObservable = lookupUserProfile(profileId)
                                                                        .doOnNext(storeProfileInMemory());
                                                            }
                                                        }
                                                        return profileObservable;
                                                    }
                                                }),
                                        // 2. is this user a group leader?
                                        Observable.just(ownerIds.contains(id)),
                                        // 3. is this group invitable?
                                        Observable.just(groupIsInvitable),
                                        // 4. is this group managed?
                                        Observable.just(groupIsManaged),
                                        combineStatusEventProfileAndIsLeader(userStatusEvent)
                                );
                            });
                });
    }

    /*
        This can be used for observing when the event channel is disconnected and reconnected.
     */
    public io.reactivex.Observable<Boolean> observeEventChannelIsRunning() {
        // distinctUntilChanged turns the per-line stream of true into one true per connection and
        // one false when the loop ends.
        return eventChannelIsRunningPublishSubject.distinctUntilChanged();
    }

    /**
     * Sends a Divert request carrying the new verbosity and the current time in milliseconds as
     * its sequence number. StateManager records the new verbosity only when the server accepts it,
     * and nothing is sent while the channel flag is closed.
     */
    public void changeChannelVerbosity(final String verbosity) {
        final Callback<Response> callback = new Callback<Response>() {
            // The StateManager is looked up once, when the callback object is created, and both
            // outcomes use it.
            StateManager stateManager = ((TelneTec) getApplicationContext()).getStateManager();

            @Override
            public void success(Response res1, Response res2) {
                stateManager.setCurrentVerbosity(verbosity);
                Timber.i("changeChannelVerbosity() success changed to: " + verbosity);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Timber.e("changeChannelVerbosity() request failed, current: " + stateManager.getCurrentVerbosity());
                if (null != retrofitError.getResponse()) {
                    Timber.e("changeChannelVerbosity() request failed due to " + retrofitError.getResponse().getStatus());
                }
            }
        };

        ((TelneTec) getApplicationContext()).getStateManager();
        Timber.i("Request to change verbosity to: " + verbosity);
        if (TelneTec.isApiChannelStateOpen()) {
            Timber.d("Changing verbosity to " + verbosity);
            final Divert divertRequest = new Divert();
            divertRequest.setVerbosity(verbosity);
            divertRequest.setSequenceNumber(new Date().getTime());
            TelneTec.getApiClient().configEventChannelVerbosity(TelneTec.getToken(), divertRequest, callback);
        } else {
            Timber.e("Can't change verbosity");
        }

    }

    ////////////////////////////////////////////////////////
    // Private class implementation:

    private void updatePttDeviceAndSubscribeToEvents(final PttDevice newPttDevice) {
        // Disposing the previous device's subscription stops a replaced device's RxCompleteEvent
        // from ending playback.
        if (rxCompleteDisposable != null) {
            rxCompleteDisposable.dispose();
        }
        rxCompleteDisposable = newPttDevice.observePttDeviceEvents(RxCompleteEvent.class)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(rxCompleteEvent -> {
                    Timber.d("Received RxCompleteEvent from: %s", newPttDevice.getClass().toString());
                    setAudioNotPlaying();
                });
        obEventServiceCompositeDisposable.add(rxCompleteDisposable);
    }

    private void listenToEventChannel() {
        // The previous channel request is cancelled only when both handler and client exist. A new
        // handler is created afterwards in either case.
        if (eventChannelHandler != null && eventChannelHttpClient != null) {
            Timber.d("cancelling eventChannelHttpClient request");
            eventChannelHttpClient.cancel("OrionEventChannelRequest");
            eventChannelHttpClient = null;
        }
        eventChannelHandler = new EventChannelHandler();
        // create builds the URL and subscribes on a new thread, so this returns without waiting
        // for the connection.
        eventChannelHandler.create();
    }

    /**
     * The user id is read once, when the stream is built. The returned action runs when
     * statusEventObservable is connected and stores a listener that forwards into that stream's
     * emitter. Since onStartCommand replaces the stream, only the latest stream's emitter receives
     * events.
     */
    private Action1<Emitter<TelneTecUserStatusEvent>> defineAndWrapUserStatusListener() {
        final String currentUserId = sharedPrefs.getString("obUserId", "");
        return emitter -> {
            userStatusListener = new UserStatusListener() {
                public void handleUserStatusChange(TelneTecUserStatusEvent userStatusEvent) {
                    emitter.onNext(userStatusEvent);
                }

                public void handleChannelShutdown() {
                    // Completion ends the current stream. Subscribers that come later still get
                    // the replayed statuses, followed by completion.
                    emitter.onCompleted();
                }

                public void handleRemovalFromGroup(String userId) {
                    // only signal an error if the removed user is the logged in user
                    if (currentUserId.equals(userId)) {
                        // The error ends the status stream for the removed user. doOnTerminate
                        // then completes the group refresh subject.
                        emitter.onError(new OBGroupUnjoinException("User removed from group"));
                    } else {
                        // if another user was removed, then just refresh the presence list
                        groupRefreshPublishSubject.onNext(activeGroupId);
                    }
                }
            };
        };
    }

    /**
     * Enable or disable location updates based on user preferences
     */
    private void initializeLocationServices() {
        // Requires fine location permission. The obLocationPref preference defaults to true, so a
        // user who never changed it gets updates.
        if (PermissionsUtil.isPermissionAvailable(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {

            boolean didUserEnableLocation = sharedPrefs.getBoolean("obLocationPref", true);
            if (!didUserEnableLocation) {
                Timber.d("User location reporting disabled");
            } else {
                requestLocationUpdates();
            }
        }
    }

    private void requestLocationUpdates() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // Low-power priority, with updates at most every 300000 ms (5 minutes) and normally every
        // 3600000 ms (1 hour).
        locationRequest.setFastestInterval(300000L);
        locationRequest.setInterval(3600000L);

        // A new listener is made on each call, and removeLocationUpdates unregisters only the one
        // stored last.
        gmsLocationListener = new GmsLocationListener(getApplicationContext());
        // Either fine or coarse permission is enough here, unlike initializeLocationServices,
        // which checks fine only.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (googleApiClient != null && googleApiClient.isConnected() && gmsLocationListener != null) {
                Timber.d("Enabling location updates");
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, gmsLocationListener);
            } else {
                Timber.w("GoogleApiClient is null, not connected, or gmsLocationListener is null. Not requesting location updates");
            }
        }
    }

    private void removeLocationUpdates() {
        if (PermissionsUtil.isPermissionAvailable(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (googleApiClient != null && googleApiClient.isConnected() && gmsLocationListener != null) {
                Timber.d("Disabling location updates");
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, gmsLocationListener);
            } else {
                Timber.w("GoogleApiClient is null, not connected, or gmsLocationListener is null. Not removing location updates");
            }
        }
    }

    /**
     * Stores server settings from the configuration event in TelneTec statics: media base (secure
     * preferred), chron id, verbosity and PTT sequence number. Each one is overwritten only when
     * the event carries it.
     */
    private void handleConfigEvent(TelneTecEvent telneTecEventResponse) {
        if (telneTecEventResponse != null) {
            // Prioritize secure over insecure url
            if (telneTecEventResponse.getMediabaseSecure() != null) {
                TelneTec.currentMediaBase = telneTecEventResponse.getMediabaseSecure();
                Timber.d("config - media base secure set: " + TelneTec.currentMediaBase);
            } else if (telneTecEventResponse.getMediabase() != null) {
                TelneTec.currentMediaBase = telneTecEventResponse.getMediabase();
                Timber.d("config - media base insecure set: " + TelneTec.currentMediaBase);
            } else {
                Timber.e("config - Media base not found");
            }

            if (telneTecEventResponse.getChronId() != null) {
                TelneTec.chronId = (telneTecEventResponse.getChronId());
                Timber.d("config - verbosity chronId: " + TelneTec.chronId);
            }
            if (telneTecEventResponse.getVerbosity() != null) {
                StateManager stateManager = ((TelneTec) getApplicationContext()).getStateManager();
                stateManager.setCurrentVerbosity(telneTecEventResponse.getVerbosity());
                Timber.d("config - verbosity: " + stateManager.getCurrentVerbosity());
            }
            if (telneTecEventResponse.getPttSeqnum() != null) {
                TelneTec.currentStreamSequenceNum = telneTecEventResponse.getPttSeqnum();
                Timber.d("config - ptt sequence number: " + TelneTec.currentStreamSequenceNum);
            }

            // The event channel is marked active once any media base is known, including one set
            // by an earlier configuration event.
            if (TelneTec.currentMediaBase != null) {
                TelneTec.setEventChannelActive(true);
            }
        }
    }

    /**
     * Polls at most one event per call. A polled event that is skipped (sent by this user, device
     * muted, or id already seen) starts no playback and so triggers no stop-playback broadcast.
     * The next queued event then waits for another caller.
     */
    private synchronized void handlePttEvent() {
        // Returns before polling, so the queued event stays for the call that follows the end of
        // the current playback.
        if (currentTelneTecEvent != null) {
            Timber.e("Tried to handle ptt event but current TelneTecEvent is not null");
            return;
        }

        final TelneTecEvent telneTecEvent = nonExpiredPttQueue.poll(); // Shift PTT event from queue
        final PttDevice currentPttDevice = pttDeviceSwitcher.getCurrentPttDevice();
        final String userId = TelneTec.getUserId_2();

        // An empty queue yields a null event. A missing user id leaves the polled event unplayed
        // and not re-queued.
        if (telneTecEvent != null && userId != null) {
            String eventType = telneTecEvent.getEventType();
            // Events taken from a ptt_events_nonexpired payload must carry one of these two types,
            // otherwise this throws on the calling thread.
            if (!eventType.equals("ptt") && !eventType.equals("ptt_events_nonexpired")) {
                throw new IllegalArgumentException("Tried to handle event that was not PTT, but instead: " + eventType);
            }
            Timber.d("Handling PTT event: " + telneTecEvent.getMedia());
            Timber.d("Mute state: " + currentPttDevice.isMuted());

            /* If the user sent the PTT, ignore it.
               If the PTT was already handled, ignore it.
               If the PTT device is currently muted, ignore. */
            if (!userId.equals(telneTecEvent.getSender()) && !currentPttDevice.isMuted() && !TelneTec.pttIds.contains(telneTecEvent.getPtt_id())) {
                if (currentTelneTecEvent != null) {
                    throw new IllegalStateException("Trying to handle new PTT Event: " + telneTecEvent.getPtt_id() + ", but already in the middle of handling event: " + currentTelneTecEvent.getPtt_id());
                }
                // The current event is set before the broadcast and audio start, so an
                // RxCompleteEvent arriving right away finds it and advances the queue.
                currentTelneTecEvent = telneTecEvent; // we're now handling this PTT event, so set it
                // A fresh RxStat is created for each played PTT. setAudioNotPlaying delivers it
                // when playback ends.
                final RxStat stat = StatsUtil.getRxStat(getApplicationContext());
                stat.setGroupID(activeGroupId);
                TelneTec.setRxStat(stat);
                TelneTec.getRxStat().setPtt();

                Util.broadcastMessage(getApplicationContext(), "evt-ptt-in", TelneTec.getGson().toJson(telneTecEvent));
                setAudioPlaying(telneTecEvent);
                pttCoordinator.startAudioStreamSubscriber(telneTecEvent);
            } else if (currentPttDevice.isMuted()) {
                reportMuteState();
            }
            // Sequence number and PTT id are recorded for every polled event, played or skipped.
            // Example: an event with ptt_id p1 and seqnum 42 sent by this user is not played, yet
            // the next channel URL starts from ptt_seqnum 42 and a second delivery of p1 is
            // ignored.
            TelneTec.currentStreamSequenceNum = telneTecEvent.getPttSeqnum();
            TelneTec.pttIds.add(telneTecEvent.getPtt_id());
        } else {
            Timber.w("Trying to handle PTT Event but something is null: Ptt event: " + telneTecEvent + "; userID: " + userId + ";");
        }
    }

    /**
     * Report the muted state as soon as possible.
     */
    private void reportMuteState() {
        // Builds a separate RxStat marked muted and delivers it at once, instead of waiting for
        // playback to end as played PTTs do.
        final RxStat stat = StatsUtil.getRxStat(getApplicationContext());
        stat.setPtt();
        stat.setMuted(true);
        stat.setGroupID(activeGroupId);
        TelneTec.setRxStat(stat);
        TelneTec.deliverStat(stat);

    }

    /**
     * Reads events line by line from the event channel for as long as the channel stays open.
     */
    private void runEventChannelLoop(InputStream responseByteStream) {
        // Runs on the thread that delivers the HTTP response and blocks it until the stream ends
        // or fails.
        TelneTec.setApiChannelState(true);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(responseByteStream));
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Active only while the loop runs: each accessory connect tries to start the queued PTTs,
        // and the finally block disposes the subscription.
        Disposable accessoryConnectedEventDisposable = bluetoothCoordinator.observeAccessoryEvents(AccessoryConnectedEvent.class)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(accessoryConnectedEvent -> {
                    // Handle any queued PTTs when a newly registered accessory connects
                    Timber.d("Accessory connected, ptt queue has size " + (nonExpiredPttQueue.size()));
                    handlePttEventNonExpired();
                });

        String line;
        try {
            // readLine blocks until a line or end of stream arrives, and the flag is checked only
            // after that. Setting the flag false therefore ends the loop at the next line.
            while (null != (line = reader.readLine()) && TelneTec.isApiChannelStateOpen()) {
                // Notify anyone interested that the channel is still running
                eventChannelIsRunningPublishSubject.onNext(true);
                if (!line.isEmpty()) {
                    Timber.v("Event: %s", line);
                    TelneTec.setApiChannelState(true);
                    connecting = false; // we're connected
                    TelneTec.updateLastMessageReceived();
                    this.parseEventResponse(line);
                }
                // When obTimeoutPref is unset (default false) and the channel has timed out,
                // evt-conn-expired is broadcast and eventReceiver shuts the channel down.
                boolean stayConnectedChecked = sharedPreferences.getBoolean("obTimeoutPref", false);

                if (TelneTec.hasChannelTimedOut() && !stayConnectedChecked) {
                    Timber.w("No activity for the last 600 seconds, shutting down service");
                    Util.broadcastMessage(getApplicationContext(), "evt-conn-expired");
                }
            }
        } catch (IOException e) {
            // The channel flag separates an error from a deliberate shutdown. Only a read error
            // with the flag still true broadcasts evt-channel-error, which shuts down the channel,
            // starts the network monitor and stops the service.
            if (TelneTec.isApiChannelStateOpen()) {
                Timber.e(e, "Error trying to read line, but not caused by closed API channel");
                Util.broadcastMessage(getApplicationContext(), "evt-channel-error");
            } else {
                Timber.d("IOException but it must be because the API channel is not open, so ignore");
            }
        } finally {
            // Resets the connecting flag and emits false on every way out of the loop: end of
            // stream, closed flag, read error or runtime exception.
            connecting = false;
            eventChannelIsRunningPublishSubject.onNext(false);

            if (accessoryConnectedEventDisposable != null) {
                accessoryConnectedEventDisposable.dispose();
            }
        }
    }

    /**
     * Replaces the in-memory member profiles with the group's members, remembering the ones that were removed.
     */
    private Func1<Group, Observable<? extends Group>> storeGroupMembersAndDeletionsInMemory() {
        // Example: the group has members A and B, and the cache holds A and C. The collect removes
        // A from the cache and builds {A, B}; C is left over, added to deletedProfileIds, and the
        // cache becomes {A, B}. The member list is non-null here because filterInvalidGroups ran
        // earlier in the chain.
        return group -> Observable.from(group.getMembers())
                .doOnNext(profile -> {
                    Avatars avatars = profile.getAvatars();
                    primePicassoCacheForURIInDaemon(this, avatars == null ? null : avatars.getX100());
                })
                .collect(HashMap<String, Profile>::new,
                        (memberHashItems, profile) -> {
                            final String userId = profile.getId();
                            // Removing each current member from the cache while collecting leaves
                            // only former members in it, and those become deletedProfileIds below.
                            ACTIVE_GROUP_PROFILES.remove(userId);
                            memberHashItems.put(userId, profile);
                        })
                // Store info for the group's members.
                .doOnNext(updatedActiveGroupProfiles -> {
                    // Get full set of former users.
                    deletedProfileIds.addAll(ACTIVE_GROUP_PROFILES.keySet());
                    // Prepare fresh state for ACTIVE_GROUP_PROFILES table.
                    ACTIVE_GROUP_PROFILES.clear();
                    ACTIVE_GROUP_PROFILES.putAll(updatedActiveGroupProfiles);
                })
                .map(stringProfileHashMap -> group);
    }

    /**
     * Passes an id only when it equals listeningGroup. Example: with listeningGroup g1, a refresh
     * for g1 passes, while g2 or null is logged and dropped; with a null listeningGroup every id,
     * including the startWith value, is dropped.
     */
    private Func1<String, Boolean> filterGroupsDifferentThan(final String listeningGroup) {
        return groupIDToRefresh -> {
            boolean differentGroups = !(listeningGroup != null && listeningGroup.equals(groupIDToRefresh));
            if (differentGroups) {
                Timber.w("asked to refresh non-current group; ignoring");
            }
            return !differentGroups;
        };
    }

    private Func1<String, Observable<Response>> defineGroupFetcher() {
        // Each refresh id starts its own request on the io scheduler, and an error is broadcast
        // before it travels down the chain.
        return listeningGroup -> Observable.fromEmitter(getGroupFromAPI(listeningGroup, telneTecApiManager), Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .doOnError(broadcastEventChannelError());
    }

    private Action1<Throwable> broadcastEventChannelError() {
        // Any group fetch error leads, through eventReceiver, to a channel shutdown, the network
        // monitor service and stopSelf.
        return throwable -> Util.broadcastMessage(getApplicationContext(), "evt-channel-error");
    }

    private Action1<Profile> storeProfileInMemory() {
        return profile -> {
            // Keyed by the profile's own id, which is the same key the cache lookup in
            // getUserStatusAndAvatar uses.
            ACTIVE_GROUP_PROFILES.put(profile.getId(), profile);
        };
    }

    /**
     * Performs a user lookup and 1) extracts the Profile object, 2) stores it in coordinator, and 3) fetches its avatar.
     */
    private Observable<Profile> lookupUserProfile(String id) {
        // The request is made once per subscription, so each subscriber causes its own server
        // call.
        return Observable.fromEmitter(getUserFromOBServer(id, telneTecApiManager), Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .doOnNext(user -> {
                    // Only the logged-in user's lookup updates userCoordinator. Lookups of other
                    // members only produce their profile.
                    if (user.getId().equals(TelneTec.getUserId_2())) {
                        userCoordinator.setUser(user);
                    }
                })
                .map(extractProfileFromUser())
                .doOnNext(primePicassoCacheForX100Avatar(this));
    }

    /**
     * Used where playback may still be running (accessory connect and the non-expired payload). It
     * checks isAudioPlaying before polling so a playing event is not interrupted.
     */
    private synchronized void handlePttEventNonExpired() {
        if (!isAudioPlaying) {
            handlePttEvent();
        }
    }

    private Subscriber<com.squareup.okhttp.Response> createEventChannelSubscriber() {
        return new Subscriber<com.squareup.okhttp.Response>() {
            @Override
            public void onCompleted() {
                unsubscribe();
            }

            @Override
            public void onError(Throwable e) {
                Timber.e(e, "Error in eventChannelSubscriber");
                // A failed connect ends the attempt, so the next onStartCommand may try again
                connecting = false;
                unsubscribe();
            }

            @Override
            public void onNext(com.squareup.okhttp.Response response) {
                try {
                    // onNext returns only when the read loop ends, because the loop runs inside it
                    // for the whole connection.
                    runEventChannelLoop(response.body().byteStream());
                } catch (IOException e1) {
                    Timber.e(e1, "Error trying to get byte stream");
                    unsubscribe();
                }
            }
        };
    }

    /**
     * Builds the tagged request with user-agent and token headers, then makes a dedicated clone of
     * the shared client and enqueues the call. The response is pushed to the subscriber as onNext.
     */
    private Action1<Emitter<com.squareup.okhttp.Response>> eventToChannelEmitter(final String listeningUrl) {
        return subscriberEmitter -> {
            // Prepare request to listening to the event channel
            final com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                    .url(listeningUrl)
                    .tag("OrionEventChannelRequest")
                    .addHeader("User-Agent", phoneUtil.getCustomUserAgent())
                    .addHeader("Authorization", TelneTec.getToken())
                    .build();

            // Dedicated client for the long-lived event channel request
            eventChannelHttpClient = okHttpClient.clone();
            // OkHttp network interceptors see each redirect hop, so this one can restore the
            // Authorization header on redirects to the same host.
            eventChannelHttpClient.networkInterceptors().add(new AddAuthorizationToHeaderOnRedirectInterceptor());
            // Integer.MAX_VALUE milliseconds is about 24.8 days, so reads on an idle long-lived
            // stream effectively never time out.
            eventChannelHttpClient.setReadTimeout(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
            // Asynchronous call. A failure is passed as onError, which clears connecting and
            // unsubscribes; a response goes to onNext and starts the read loop.
            eventChannelHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                    subscriberEmitter.onError(e);
                }

                @Override
                public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                    subscriberEmitter.onNext(response);
                }
            });
        };
    }

    // Utility classes
    public static class OBGroupUnjoinException extends Exception {
        /**
         * Used as the error that ends statusEventObservable when the logged-in user is removed
         * from the group.
         */
        OBGroupUnjoinException(String msg) {
            super(msg);
        }
    }

    /**
     * Returns the service object itself, so bound components in the same process call its methods
     * directly.
     */
    public class OBEventServiceBinder extends Binder {
        public OBEventService getService() {
            return OBEventService.this;
        }
    }

    /**
     * Synchronized like the PTT handlers, so the logged values come from one consistent moment
     * between their calls.
     */
    private synchronized void logState(boolean isReady) {
        Timber.d("Ptt Event status: isAudioPlaying: " + isAudioPlaying + "; queue: " + nonExpiredPttQueue.size() + "; current TelneTecEvent: " + currentTelneTecEvent + "; pttDevice isReady: " + isReady);
    }

    /**
     * Holds the group and creation time of one channel connection. The group is used in the URL
     * and both appear in toString for logs.
     */
    private class EventChannelHandler {
        private String handlerGroupName;
        private long handlerCreateTime;

        @Override
        public String toString() {
            return "EventChannelHandler[" + handlerGroupName + "," + super.toString() + "@" + handlerCreateTime + "]";
        }

        EventChannelHandler() {
            Timber.d("created");
        }

        /**
         * Example: group g1, sequence number s and verbosity v give
         * BASE/api/ptt/g1?triggered=true&ptt_seqnum=s&verbosity=v while INITIAL_LOAD is true, and
         * BASE/api/ptt/g1?ptt_seqnum=s&verbosity=v otherwise.
         */
        public void create() {
            Timber.d("Event Channel listening thread started");

            handlerGroupName = activeGroupId;
            handlerCreateTime = System.currentTimeMillis();

            // Instantiate the ongoing listening URL
            String listeningUrl = Constants.TELNETEC_BASE_URL + "/api/ptt/" + handlerGroupName;

            if (INITIAL_LOAD) {
                Timber.d("First time we load this group");
                listeningUrl += "?triggered=true";

                listeningUrl += "&ptt_seqnum=" + TelneTec.currentStreamSequenceNum;
                INITIAL_LOAD = false; // only used once for one time notifications
            } else {
                listeningUrl += "?ptt_seqnum=" + TelneTec.currentStreamSequenceNum;
            }

            // Current verbosity
            listeningUrl += "&verbosity=" + ((TelneTec) getApplicationContext()).getStateManager().getCurrentVerbosity();

            Timber.d("joining group with listeningUrl " + listeningUrl);

            // The previous subscriber is unsubscribed and the field replaced, so shutDownChannel
            // acts on the newest connection.
            if (eventChannelSubscriber != null) {
                eventChannelSubscriber.unsubscribe();
            }

            eventChannelSubscriber = createEventChannelSubscriber();

            // The new thread only runs the emitter action, which enqueues the request. The read
            // loop later runs on OkHttp's callback thread.
            Observable.fromEmitter(eventToChannelEmitter(listeningUrl), Emitter.BackpressureMode.BUFFER)
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(eventChannelSubscriber);
        }
    }

    /**
     * Bridges the channel thread into statusEventObservable's emitter.
     * defineAndWrapUserStatusListener provides the one implementation.
     */
    private interface UserStatusListener {
        void handleUserStatusChange(TelneTecUserStatusEvent userStatusEvent);

        void handleChannelShutdown();

        void handleRemovalFromGroup(String userId);
    }

    private class NetworkErrorEventBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.d("Network Error receiver invoked: ");

            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "evt-conn-expired":
                        Timber.e("onReceive EVT_CONNECTION_EXPIRED");
                        // A timeout only closes the channel. The service keeps running, so a later
                        // onStartCommand can reopen it.
                        shutDownChannel();
                        break;
                    case "evt-channel-error":
                        // Shut down the channel and the service so the connection may be retried
                        shutDownChannel();
                        Timber.e("onReceive EVT_CHANNEL_ERROR");
                        Timber.i("Starting OBNetworkMonitorService because of EVT_EVENT_CHANNEL_ERROR");
                        // The received intent is reused with its component replaced, so
                        // OBNetworkMonitorService is started with the evt-channel-error action.
                        ComponentName comp = new ComponentName(context.getPackageName(), OBNetworkMonitorService.class.getName());
                        // Start monitoring the network
                        context.startService(intent.setComponent(comp));
                        // Stopping the service runs onDestroy, whose second shutDownChannel finds
                        // the client already cleared.
                        stopSelf();
                        break;
                }
            }
        }
    }


    // Handles the next queued PTT once playback stops
    private class PlaybackReceiver extends BroadcastReceiver {
        /**
         * Each stop-playback broadcast from setAudioNotPlaying makes this receiver try to play the
         * next queued PTT. When the queue is empty, handlePttEvent only logs.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {

            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {

                    case "evt-ptt-audio-in-stop-playback":

                        // The media URL is only used for the log. The next event comes from the
                        // queue head, not from this URL.
                        final String pttMediaUrl = intent.getStringExtra("broadcast-msg");

                        Timber.d("Stopped playback received with URL: %s; queue: %d; attempting to handle next event", pttMediaUrl, (nonExpiredPttQueue.size()));
                        // Will handle the top value in the queue

                        handlePttEvent();
                        break;
                    default:
                        Timber.e("PlaybackReceiver intent action didn't match any cases");
                        break;
                }
            } else {
                Timber.w("Intent null, return early");
            }
        }
    }

    // Enables or disables location updates when the user's location preference changes
    private class LocationPreferenceEnableReceiver extends BroadcastReceiver {
        /**
         * Enabling goes through initializeLocationServices, so the permission and the preference
         * are checked again. Disabling unregisters the stored listener.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String event = intent.getAction();

                switch (event) {
                    case "evt-location-preference-enable":
                        initializeLocationServices();
                        break;
                    case "evt-location-preference-disable":
                        removeLocationUpdates();
                        break;
                }
            }
        }
    }

    private class PermissionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "evt-permission-granted":

                        String newlyGrantedPermission = intent.getStringExtra("broadcast-msg");

                        // Only location permissions are acted upon
                        if (newlyGrantedPermission != null && !newlyGrantedPermission.isEmpty() && (Manifest.permission.ACCESS_COARSE_LOCATION.equals(newlyGrantedPermission) || Manifest.permission.ACCESS_FINE_LOCATION.equals(newlyGrantedPermission))) {
                            // The preference is updated before updates are requested.
                            // requestLocationUpdates then accepts either fine or coarse
                            // permission.
                            LocationUtil.enableLocationPreference(context, true);
                            requestLocationUpdates();
                        }

                        break;
                }
            }
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "evt-bluetooth-off":
                        // stopSelf does not end this method. The case falls through, so the queue
                        // is cleared as well.
                        stopSelf();
                        // falls through
                    case "evt-dev-disconnected":
                        // Dump queue as we no longer have an accessory to play them through
                        nonExpiredPttQueue.clear();
                        break;
                }
            } else {
                Timber.w("Intent null, return early");
            }
        }
    }

    // Re-adds the initial "Authorization" header when following redirects to the same host.
    private static class AddAuthorizationToHeaderOnRedirectInterceptor implements Interceptor {

        /**
         * State lives in the interceptor instance, and each cloned client gets a new instance, so
         * the first request on that client records the header and host.
         */
        private String initialAuthorizationHeader;
        private String initialHost;

        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            if (initialAuthorizationHeader == null) {
                initialAuthorizationHeader = request.header("Authorization");
                initialHost = request.url().getHost();
            } else if (initialHost != null && initialHost.equalsIgnoreCase(request.url().getHost())
                    && request.header("Authorization") == null) {
                // Example: the first request to host h1 carries the token. A redirect to H1
                // without the header gets it added, because hosts compare case-insensitively, and
                // a redirect to host h2 is sent without it.
                request = request.newBuilder().addHeader("Authorization", initialAuthorizationHeader).build();
            }
            return chain.proceed(request);
        }
    }
}
