/*
 * Drives the screen for the joined group. It binds to OBEventService, waits for the GoogleMap from
 * the MapView, and joins both in one Rx chain. That chain fans a shared stream of user statuses
 * out to the member list, the map markers, the invitable flag and the activity's leader list.
 * Marker state lives in mapMarkersById, which that chain, the map-centering code and the speaker
 * receiver all share, while local-broadcast receivers react to PTT, mute, location, Bluetooth and
 * echo tutorial events. The lifecycle methods pair up: receivers registered in onStart are removed
 * in onStop, map-dependent ones and the status subscription are released in onDestroyView, and
 * onResume and onPause switch the event channel between active and passive verbosity.
 */
package com.telnetec.obiwan.presenters.activegroup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.util.SortedList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.component.PttButton;
import com.telnetec.obiwan.coordinator.location.LocationCoordinator;
import com.telnetec.obiwan.core.Avatars;
import com.telnetec.obiwan.core.Location;
import com.telnetec.obiwan.core.TelneTecEvent;
import com.telnetec.obiwan.core.UserStatusAndAvatar;
import com.telnetec.obiwan.databinding.FragmentActiveGroupBinding;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.CircleTransform;
import com.telnetec.obiwan.frameworks.util.LocationUtil;
import com.telnetec.obiwan.frameworks.util.MsgUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PermissionsUtil;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.ServiceUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.telnetec.obiwan.interactors.activegroup.ActiveGroupComponent;
import com.telnetec.obiwan.interactors.activegroup.DaggerActiveGroupComponent;
import com.telnetec.obiwan.interactors.application.ApplicationComponent;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.interactors.background.OBBluetoothService;
import com.telnetec.obiwan.internalptt.AppTalkPttDevice;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.presenters.uicomponents.EchoChamberPanel;
import com.telnetec.obiwan.presenters.uicomponents.EchoChamberTutorialManager;
import com.telnetec.obiwan.routers.TelneTecFragment;
import com.telnetec.obiwan.views.main.ActiveGroupFragmentViewModel;
import com.telnetec.obiwan.views.main.MapMarkerCircle;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Emitter;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Represents the currently joined group.
 * <p> Displays group name, group members and updates their realtime locations on a Google Map. User can push to talk to
 * a particular group if a supported Push-To-Talk accessory is paired to the device.</p>
 *
 *  'ptt' is used in names and methods, it stands for 'push-to-talk'.
 */
@SuppressWarnings("WeakerAccess")
public class ActiveGroupFragment extends TelneTecFragment
{
    /**
     * Set only by updateMapCenter, which animates the map with it right after computing it.
     */
    private CameraUpdate cameraUpdate;
    private static final String TAG = ActiveGroupFragment.class.getSimpleName();

    private FragmentActiveGroupBinding binding;
    /**
     * Created once in onCreate; updateMapCenter adds every usable marker position to it to build
     * the bounds used when several markers are shown.
     */
    private LatLngBounds.Builder mLatLngBuilder;
    /**
     * Local user's id, compared with each status id to recognise the user's own status in the
     * stream.
     */
    private String userId;

    /**
     * Last local-user position applied by LocationMessageReceiver. Both values start at 0 and are
     * compared after rounding, so repeated fixes at the same rounded spot are ignored.
     */
    private double mLastKnownLat = 0;
    private double mLastKnownLong = 0;
    /**
     * Camera target that moveGoogleMapToSF uses at zoom 3 before any marker-based centering
     * happens.
     */
    private static final LatLng DEFAULT_LAT_LONG = new LatLng(39.50, -98.35);

    // Variables holding name of receiver holding IntentFilters
    private BroadcastReceiver mSingleSpeakerMessageReceiver;
    /**
     * Each of these receivers is created again in registerMostBroadcastReceivers on every onStart
     * and unregistered in onStop, so a new instance replaces the old one each time the fragment
     * becomes visible.
     */
    private BroadcastReceiver mLocationMessageReceiver;
    private BroadcastReceiver mPttMessageReceiver;

    private BroadcastReceiver mBluetoothStateReceiver;
    private BroadcastReceiver mMuteStatusReceiver;
    
    private BroadcastReceiver mEchoChamberReceiver;

    /**
     * Markers keyed by user id, taken from the view model in onCreateView. The status chain puts
     * and removes entries on the main thread, and updateMapCenter and SingleSpeakerMessageReceiver
     * read them.
     */
    private Map<String, Marker> mapMarkersById;

    /**
     * One shared Gson instance parses the JSON carried in the broadcast-msg extra of incoming
     * intents.
     */
    private static final Gson gson = new Gson();
    private SharedPreferences mSharedPrefs;
    
	/**
	 * Fetched lazily from MainActivity by the tutorial code. While it is null, tutorial steps are
	 * not pushed to the panel.
	 */
	private OBBluetoothService mOBBluetoothService = null;

    protected View mEchoChamberBlackOverlay;
	protected EchoChamberPanel mEchoChamberPanel;
	/**
	 * Set once the echo tutorial reaches its last step, hits a transmit error past STEP_1, or the
	 * group or device does not use the tutorial; after that updateTutorialStep does nothing.
	 */
	private boolean mTutorialFinished = false;
    /**
     * We can't show the tutorial on every background resume, so we need to track what happens on pause.
     */
    private boolean mTutorialBackgrounded = false;
	/**
	 * Read from the activeGroupType preference in onCreate; only the value echo enables the
	 * tutorial.
	 */
	private String mGroupType = "regular";
    private LocationCoordinator locationCoordinator;

    @Inject
    public ActiveGroupActionHandlers activeGroupActionHandlers;
	/**
	 * Created in onCreateView; holds the sorted user list and the marker map that the Rx
	 * subscribers update.
	 */
	private ActiveGroupFragmentViewModel activeGroupFragmentViewModel;

	/**
	 * Null until the bind in onActivityCreated delivers the service; onResume and onPause skip the
	 * verbosity change while it is null.
	 */
	@Nullable
	private OBEventService obEventService;
    /**
     * Inner status-to-map subscription produced by the combineLatest callback. Unsubscribing it
     * also unbinds the event service through closeConnection.
     */
    @Nullable
	private Subscription mapSubscription;

    private Snackbar locationServicesSnackbar;

    private Snackbar locationPermissionSnackbar;
    @Inject public PttDeviceSwitcher pttDeviceSwitcher;
    /**
     * Location-services watch started in onResume when location reporting is on, and disposed in
     * onPause.
     */
    private Disposable locationServicesObserver;
    private PttButton pttButton;
    /**
     * Watches AppTalk's tx-allowed state to enable or disable the PTT button; it is live only
     * between onResume and onPause in AppTalk mode.
     */
    private Disposable txAllowedDisposable;
    private DrawerLayout.DrawerListener drawerListener;
    /**
     * Subscription created when the service binds and disposed in onDestroyView.
     */
    private Disposable eventChannelRunningDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        final ApplicationComponent applicationComponent =
                ((TelneTec) activity.getApplication()).getApplicationComponent();
        locationCoordinator = applicationComponent.getLocationCoordinator();
        final ActiveGroupComponent activeGroupComponent =
                DaggerActiveGroupComponent.builder().applicationComponent(applicationComponent).build();
        // Injection fills activeGroupActionHandlers and pttDeviceSwitcher here, before
        // onCreateView builds the view model from the handlers.
        activeGroupComponent.inject(this);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu get called for this
        // fragment.
        setHasOptionsMenu(true);

        mLatLngBuilder = new LatLngBounds.Builder();
        // Maps must be initialised before BitmapDescriptorFactory and the map view are used by the
        // marker code.
        MapsInitializer.initialize(activity.getApplicationContext());

        userId = TelneTec.getUserId_2();

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getTelneTecActivity());
		// The group type is read once here, so a later change to the preference is not seen while
		// this fragment instance lives.
		mGroupType = mSharedPrefs.getString(
				"activeGroupType",
				"regular");

        // Replaces the injected switcher with the application component's instance.
        pttDeviceSwitcher = applicationComponent.getPttDeviceSwitcher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceBundle)
    {
        binding = FragmentActiveGroupBinding.inflate(inflater, container, false);
        // Relies on onCreate having injected activeGroupActionHandlers first.
        activeGroupFragmentViewModel = new ActiveGroupFragmentViewModel(activeGroupActionHandlers);
	    activeGroupFragmentViewModel.setLocalUserId(getStateManager().getLocalUser().getId());
        // This is the same map object the view model keeps, so markers put here are the ones the
        // view model sees.
        mapMarkersById = activeGroupFragmentViewModel.getMapMarkers();

        binding.setActiveGroupViewModel(activeGroupFragmentViewModel);

        // MapView needs each lifecycle call forwarded by hand; here it is created without a saved
        // state bundle.
        binding.mapView.onCreate(null);

        // initialize echo chamber stuff
        mEchoChamberBlackOverlay = binding.echoChamberBlackOverlay;
        mEchoChamberPanel = binding.echoChamberTutorialPanel;

        // The PTT button lives in the inflated layout; onResume shows it only in AppTalk mode.
        pttButton = (PttButton) binding.getRoot().findViewById(R.id.ptt_button);

        DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawerLayout);
        // The activity's drawer outlives this view, so onDestroyView removes this listener.
        drawerListener = new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // Any drawer movement clears the button's pressed state, whatever the slide
                // offset.
                if(pttButton.isPressed()) {
                    pttButton.setPressed(false);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {

            }

            @Override
            public void onDrawerClosed(View drawerView)
            {

            }

            @Override
            public void onDrawerStateChanged(int newState)
            {

            }
        };
        // Added here and removed in onDestroyView with the same listener instance.
        mDrawerLayout.addDrawerListener(drawerListener);

        return binding.getRoot();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host is MainActivity, whose methods are used throughout this
        // fragment.
        MainActivity mainActivity = (MainActivity) getActivity();
        /*
        TODO: handle potential concurrency problems, perhaps we really don't want a service running on multiple FragmentActivity instances at once?
                and therefore, perhaps throwing accidental subscriptions to objects no longer in view forever

        TODO: handle rotation
         */
        if (ServiceUtil.isServiceRunning(mainActivity, OBEventService.class)) {
            // An already running instance is stopped before the start below, so this fragment
            // starts the service itself and then binds to it.
            Timber.d("AND-2224 stopping service because service was started in background");
            ServiceUtil.stopService(mainActivity, OBEventService.class);
        }

        ServiceUtil.startService(mainActivity, OBEventService.class);

        // Emits one pair, the ServiceConnection and the bound service, then completes. Keeping the
        // connection lets the inner chain unbind it when it is unsubscribed.
        final Observable<Pair<ServiceConnection, OBEventService>> userStatusAndAvatarObservable =
                Observable.fromEmitter(bindToEventServiceAndPairConnectionWithUserStats(mainActivity), Emitter.BackpressureMode.BUFFER)
                        .subscribeOn(Schedulers.computation())
                        .doOnNext(storeReferenceToEventService())
                        .doOnSubscribe(logSubscriptionSideEffects("binding to OBEventService",
                                "starting OBEventService", "retrieving user status observable"));

        // Emits the GoogleMap once, after main-thread steps store it, move the camera, set the
        // my-location layer and register the map receivers. The last step turns the map into the
        // marker subscriber.
        final Observable<Subscriber<Pair<UserStatusAndAvatar, Bitmap>>> userStatusMapSubscriberObservable =
                Observable.fromEmitter(emitGoogleMap(binding), Emitter.BackpressureMode.BUFFER)
                        .subscribeOn(AndroidSchedulers.mainThread()) //<- do UI work on UI thread
                        .doOnSubscribe(logSubscriptionSideEffects("getting GoogleMap instance (on main thread)", "defining subscriber with googleMap in closure (in computation)"))
                        .doOnNext(storeGoogleMapInMemory())
                        .doOnNext(moveGoogleMapToSF())
                        .doOnNext(assignGoogleMapToCallbacks())
                        .observeOn(Schedulers.computation()) //<- from now on, off the UI thread
                        .map(defineUserStatusMapSubscriber()); //<- builds the subscriber that puts user markers on the google map

        // todo compare contents in observable instead of system identity hash code
        Observable.combineLatest(userStatusAndAvatarObservable,
                userStatusMapSubscriberObservable,
                new Func2<Pair<ServiceConnection, OBEventService>,
                        Subscriber<Pair<UserStatusAndAvatar, Bitmap>>,
                        Subscription>()
                {
                    // combineLatest fires once both single-item sources have emitted, so this
                    // callback runs once per subscription. It wires the shared status stream to
                    // every consumer and returns the map subscription, which the outer subscriber
                    // stores.
                    @Override
                    public Subscription call(final Pair<ServiceConnection, OBEventService> userStatusAndAvatarObservable,
                                             final Subscriber<Pair<UserStatusAndAvatar, Bitmap>> statusAndAvatarPopulator)
                    {

                        //todo test this... with all wacky rem user scenarios
                        final Observable<UserStatusAndAvatar> autoConnectUserStatusObservable =
                               userStatusAndAvatarObservable.second.getUserStatusAndAvatar()
                                       .publish()
                                       .autoConnect(5);
                        // autoConnect(5) connects the upstream only when the fifth subscriber
                        // arrives, so every consumer sees the first status. This callback
                        // subscribes four chains itself and passes the stream to
                        // subscribeLeaderListPopulator; upstream stays unconnected until five
                        // subscriptions exist. This first consumer looks up each status in the
                        // sorted list on the main thread and adds, updates or removes the row.
                        autoConnectUserStatusObservable.doOnSubscribe(logSubscriptionSideEffects("Subscribing user list subscriber"))
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMap(pairWithPositiveIndexIfObjectExistsIn(activeGroupFragmentViewModel.getActiveGroupUsers()))
                                .subscribe((Subscriber<? super Pair<UserStatusAndAvatar, Integer>>) defineUserListPopulator());

                        // Takes the first non-delete status, or null if the stream completes with
                        // none, waits 1500 ms, then scrolls the list to the top and centres the
                        // map on the markers present by then.
                        autoConnectUserStatusObservable.filter(filterNullAvatarOfDeleteStatuses())
                                .firstOrDefault(null)
                                .delay(1500, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(defineUserListScrollerAndMapMover());

                        // Every non-delete status updates whether the group allows invitations, so
                        // the latest status decides.
                        autoConnectUserStatusObservable.filter(filterNullAvatarOfDeleteStatuses())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(defineInvitableSetter());

                        mainActivity.subscribeLeaderListPopulator(autoConnectUserStatusObservable);
                        final OBEventService obEventService = userStatusAndAvatarObservable.second;
                        Timber.d("AND-2224 about to subscribe to stream; OBEventService: %d", System.identityHashCode(obEventService));
                        Timber.d("AND-2224 about to subscribe to stream whose source is obEventService.statusEventObservable: %d", System.identityHashCode(obEventService.statusEventObservable));
                        // Step order matters. The self-status hook and the marker removal must run
                        // before the null-avatar, offline and location filters, because a delete
                        // status is recognised only by its null avatars, and a status is dropped
                        // once filtered, leaving the user's old marker. They run on the main
                        // thread because they touch the sorted list and map markers. The
                        // chain then moves to the io scheduler for the blocking avatar download,
                        // and back to the main thread to add the marker.
                        return autoConnectUserStatusObservable
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(storeAvatarAndUpdateMuteStateIfSelfEmitted())
                                .doOnNext(removeMarkerFromListAndMapIfNullAvatars(mapMarkersById))
                                .filter(filterNullAvatarOfDeleteStatuses())
                                .observeOn(Schedulers.io())
                                .filter(filterOutOfflineUsers())
                                .filter(filterOutBadLocations())
                                .doOnSubscribe(logSubscriptionSideEffects("Subscribing map-based subscriber to user status observable"))
                                .doOnUnsubscribe(closeConnection(mainActivity, userStatusAndAvatarObservable.first))
                                .map(pairWithOwnX100Bitmap(mainActivity))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(statusAndAvatarPopulator);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .doOnSubscribe(logSubscriptionSideEffects("subscriber onNext to assign inner mapSubscription instance to local field"))
                .doOnUnsubscribe(logSubscriptionSideEffects("outer subs unsubscribed"))
                .subscribe(new Subscriber<Subscription>()
                {
                    // Called when the single combined result has been delivered and both sources
                    // have completed; the inner map subscription keeps running.
                    @Override public void onCompleted()
                    {
                        OBLog.i(ActiveGroupFragment.class, "outer subs completed");
                    }

                    @Override public void onError(Throwable e)
                    {
                        // Errors from binding, map retrieval or the combining callback land here.
                        // Errors in the status stream itself go to the marker subscriber instead.
                        Util.logException(e, ActiveGroupFragment.class, "user status mapSubscription generated error");
                    }

                    @Override public void onNext(Subscription subscription)
                    {
                        // Each new inner subscription replaces the previous one, which is
                        // unsubscribed if still live.
                        assignSubscriptionToInstance(subscription);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 1000 is the request code showEnableLocationWarning passes when asking to enable location
        // services, so its result triggers a fresh check whatever the result code is.
        if(requestCode == 1000) {
            checkLocationRequirements();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Action1<Pair<ServiceConnection, OBEventService>> storeReferenceToEventService()
    {
        // obEventService is kept for onResume and onPause. Whenever the service reports its event
        // channel is running while this fragment is resumed, verbosity is set back to "active";
        // while paused it stays "passive". onDestroyView disposes the subscription.
        return serviceConnectionOBEventServicePair -> {
            obEventService = serviceConnectionOBEventServicePair.second;
            eventChannelRunningDisposable = obEventService.observeEventChannelIsRunning()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(isRunning -> {
                        if(isRunning && isResumed()) {
                            obEventService.changeChannelVerbosity("active");
                        }
                    });
        };
    }

    private static Action1<UserStatusAndAvatar> removeMarkerFromListAndMapIfNullAvatars(Map<String, Marker> mapMarkersById)
    {
        // Deletion statuses carry null avatars. For those, and for statuses that the offline and
        // location filters will drop, the user's marker is removed from both the map and
        // mapMarkersById before the filters drop the status.
        return userStatusAndAvatar -> {
            if (userStatusAndAvatar.getAvatars() == null || !filterOutOfflineUsers().call(userStatusAndAvatar)
                    || !filterOutBadLocations().call(userStatusAndAvatar)) {
                final String id = userStatusAndAvatar.getId();
                // remove returns null when the user has no marker yet, for example when the first
                // status received is already offline.
                final Marker possibleOldMarker = mapMarkersById.remove(id);
                if (possibleOldMarker != null) {
                    possibleOldMarker.remove();
                }
            }
        };
    }

    /**
     * Each status carrying the local user's id is kept as currentUserStatusAndAvatar. The list row
     * is then re-added with presence taken from the current PTT device's mute state.
     */
    private Action1<UserStatusAndAvatar> storeAvatarAndUpdateMuteStateIfSelfEmitted()
    {
        return userStatusAndAvatar -> {
            if (userId.equals(userStatusAndAvatar.getId())) {
                currentUserStatusAndAvatar = userStatusAndAvatar;
                updateLocalUserMuteAvatar(pttDeviceSwitcher.getCurrentPttDevice().isMuted());
            }
        };
    }

    /**
     * Stores the loaded <code>GoogleMap</code> on the user list adapter so it can be fetched again later.
     *
     * @return <code>Action1</code> that hands <code>googleMap</code> to the user list adapter
     */
    private Action1<GoogleMap> storeGoogleMapInMemory()
    {
        // The adapter holds the map; updateMapCenter reads it back from there, so this step must
        // run before any centering.
        return googleMap -> ((UserAvatarListAdapter) binding.userList.getAdapter()).setGoogleMapObject(googleMap);
    }


    /**
     * Runs on the io scheduler because Picasso's get() loads the image synchronously. The border
     * colour follows presence: online gives dark green, muted gray, and any other value red.
     * getAvatars() is non-null here because the null-avatar filter runs earlier in the chain.
     */
    private static Func1<UserStatusAndAvatar, Pair<UserStatusAndAvatar, Bitmap>> pairWithOwnX100Bitmap(Context context)
    {
        final Resources resources = context.getResources();
        return userStatusAndAvatar -> {
            final String presence = userStatusAndAvatar.getPresence();
            Bitmap avatarBitmapForMap;
            // Use the emitted user's avatar
            try {
                avatarBitmapForMap = Picasso.with(context).load(userStatusAndAvatar.getAvatars().getX100())
                        .placeholder(new MapMarkerCircle(100, presence, userStatusAndAvatar.getInitials(), resources))
                        .transform(new CircleTransform(context,
                                //Colorize the border by presence
                                resources.getColor("online".equals(presence) ? R.color.ob_new_green_dark_hex :
                                        "muted".equals(presence) ? R.color.ob_gray_hex :
                                                R.color.ob_red_hex)))
                        .get();
            } catch (IOException e) {
                // A failed download falls back to the bundled grey person circle, so the user
                // still gets a marker.
                OBLog.e(ActiveGroupFragment.class, "error in getting user avatar for map");
                avatarBitmapForMap = BitmapFactory.decodeResource(resources, R.drawable.ic_person_circle_grey_100dp);
            }
            return new Pair<UserStatusAndAvatar, Bitmap>(userStatusAndAvatar, avatarBitmapForMap);
        };
    }

    private void assignSubscriptionToInstance(Subscription subscription)
    {
        // Keeps one live map subscription. A previous one that is still subscribed is unsubscribed
        // first, which also unbinds its service connection through doOnUnsubscribe.
        if (mapSubscription != null && !mapSubscription.isUnsubscribed()) {
            mapSubscription.unsubscribe();
        }
        mapSubscription = subscription;
    }

    /**
     * Delete statuses are the ones with null avatars; this filter passes every status whose
     * avatars are set.
     */
    public static Func1<UserStatusAndAvatar, Boolean> filterNullAvatarOfDeleteStatuses()
    {
        return userStatusAndAvatar -> {
            boolean deleteUserStatus;
            deleteUserStatus = userStatusAndAvatar.getAvatars() == null;
            return !deleteUserStatus;
        };
    }

    /**
     * Pairs each status with its row index in the sorted list, or -1 when absent. Example: the
     * list holds a user as muted and the new status says online. The online lookup gives -1 and
     * the muted one gives, say, 4, so the pair is (status, 4). The offline lookup is never
     * subscribed, because firstOrDefault stops concat at the first match.
     */
    public static Func1<UserStatusAndAvatar, Observable<Pair<UserStatusAndAvatar, Integer>>> pairWithPositiveIndexIfObjectExistsIn(SortedList<UserStatusAndAvatar> userStatusAndAvatarsList)
    {
        // Look the user up under each presence in turn; the first index found is used, -1 if none
        return userStatusAndAvatar -> Observable.concat(
                Observable.fromCallable(() -> userStatusAndAvatarsList.indexOf(overridePresence(userStatusAndAvatar, "online"))),
                Observable.fromCallable(() -> userStatusAndAvatarsList.indexOf(overridePresence(userStatusAndAvatar, "muted"))),
                Observable.fromCallable(() -> userStatusAndAvatarsList.indexOf(overridePresence(userStatusAndAvatar, "offline")))
        )
                .firstOrDefault(-1, index -> !index.equals(-1))
                .map(index -> new Pair<>(userStatusAndAvatar, index));

    }

    private Action0 closeConnection(Context context, ServiceConnection serviceConnection)
    {
        // Unbinding with the same ServiceConnection that was passed to bindService ends this
        // fragment's binding; it runs when the map chain is unsubscribed.
        return () -> {
            //TODO make this context weak reference or turn off when idle
            context.unbindService(serviceConnection);
        };
    }

    /**
     * Builds, for one GoogleMap, the final subscriber of the status chain. It runs on the main
     * thread and keeps at most one marker per user id by removing the old marker before adding the
     * new one.
     */
    private Func1<GoogleMap, Subscriber<Pair<UserStatusAndAvatar, Bitmap>>> defineUserStatusMapSubscriber()
    {
        //todo push on a preamble sync to a different thread with Rx
        return googleMap -> new Subscriber<Pair<UserStatusAndAvatar, Bitmap>>()
        {
            @Override
            public void onCompleted()
            {
                // A normal end of the status stream asks the activity to load the groups list
                // without refresh.
                OBLog.i(ActiveGroupFragment.class, "User Status stream has completed.");
                ((MainActivity) getActivity()).loadGroupsListWithoutRefresh();
            }

            @Override
            public void onError(Throwable e)
            {
                // An OBGroupUnjoinException leads to a refreshed groups list; any other error is
                // logged and the list is loaded without refresh.
                if (e instanceof OBEventService.OBGroupUnjoinException) {
                    ((MainActivity) getActivity()).loadGroupsListWithRefresh();
                } else {
                    Util.logException(e, ActiveGroupFragment.class, "User status generated error");
                    ((MainActivity) getActivity()).loadGroupsListWithoutRefresh();
                }
            }

            @Override
            public void onNext(Pair<UserStatusAndAvatar, Bitmap> pairOfEmissions)
            {
                //shorthanding
                final UserStatusAndAvatar userStatusAndAvatar = pairOfEmissions.first;

                // Location is non-null and not (0, 0) here, because filterOutBadLocations ran
                // upstream.
                final Location location = userStatusAndAvatar.getLocation();

                final String presence = userStatusAndAvatar.getPresence();

                final String id = userStatusAndAvatar.getId();
                final Marker possibleOldMarker = mapMarkersById.remove(id);

                if(possibleOldMarker != null) //IMPORTANT: remove possible old map markers for the actual map
                {
                    possibleOldMarker.remove();
                }

                // The title is the first name, which SingleSpeakerMessageReceiver later puts into
                // the speaking subtitle; the snippet shows the presence.
                final Marker marker = googleMap.addMarker(
                        new MarkerOptions().position(new LatLng(location.getLat(), location.getLng()))
                                .title(userStatusAndAvatar.getFirstName())
                                .snippet(presence)
                                .icon(BitmapDescriptorFactory.fromBitmap(pairOfEmissions.second))
                );

                mapMarkersById.put(
                        id,
                        marker
                );


            }
        };
    }

    /**
     * Sets the invitable flag from each non-delete status, so the last one received decides it.
     */
    private Subscriber<UserStatusAndAvatar> defineInvitableSetter()
    {
        return new Subscriber<UserStatusAndAvatar>()
        {
            @Override
            public void onCompleted()
            {

            }

            @Override
            public void onError(Throwable e)
            {
                Util.logException(e, ActiveGroupFragment.class, "Error in determining invitability");
            }

            @Override
            public void onNext(UserStatusAndAvatar userStatusAndAvatar)
            {
                activeGroupFragmentViewModel.setInvitable(userStatusAndAvatar.isInInvitableGroup());
            }
        };
    }

    /**
     * Generate a Subscriber to which we can post data to populate the user list: unknown users are added,
     * known users are updated and users without avatars are removed.
     * @return the subscriber
     */
    private Subscriber<? super Pair<UserStatusAndAvatar, Integer>> defineUserListPopulator()
    {
        // The list is captured once, so every callback below works on the same SortedList the view
        // model exposes.
        final SortedList<UserStatusAndAvatar> activeGroupUsers = activeGroupFragmentViewModel.getActiveGroupUsers();
        return new Subscriber<Pair<UserStatusAndAvatar, Integer>>()
        {
            @Override
            public void onCompleted()
            {
                // On completion or error the list is cleared, so an ended stream leaves no members
                // shown.
                activeGroupUsers.clear();
            }


            @Override
            public void onError(Throwable e)
            {
                activeGroupUsers.clear();
                Util.logException(e, ActiveGroupFragment.class, "error populating user list");
            }

            @Override
            public void onNext(Pair<UserStatusAndAvatar, Integer> userStatusAndAvatarAndMaybeIndex)
            {
                // The index is -1 when no lookup matched, so compareTo(0) gives -1 only for
                // missing users. A missing user that is not a delete adds a row, and a missing
                // delete is ignored. A found user updates the row in place, or removes it for a
                // delete. Example: (status without avatars, 2) removes row 2.
                final boolean userNotFound = userStatusAndAvatarAndMaybeIndex.second.compareTo(0) == -1;
                final boolean deletionUser = userStatusAndAvatarAndMaybeIndex.first.getAvatars() == null;
                if (userNotFound)
                {
                    if (!deletionUser)
                    {
                        activeGroupUsers.add(userStatusAndAvatarAndMaybeIndex.first);
                    }
                }
                else
                {
                    if(!deletionUser)
                    {
                        activeGroupUsers.updateItemAt(userStatusAndAvatarAndMaybeIndex.second, userStatusAndAvatarAndMaybeIndex.first);
                    }
                    else
                    {
                        activeGroupUsers.removeItemAt(userStatusAndAvatarAndMaybeIndex.second);
                    }
                }
            }
        };
    }

    private Subscriber<UserStatusAndAvatar> defineUserListScrollerAndMapMover()
    {
        return new Subscriber<UserStatusAndAvatar>()
        {
            @Override
            public void onCompleted()
            {
            }

            @Override
            public void onError(Throwable e)
            {
                Util.logException(e, ActiveGroupFragment.class, "Error in waiting to scroll user list");
            }

            @Override
            public void onNext(UserStatusAndAvatar userStatusAndAvatar)
            {
                // Scrolls to the first row and centres the map on the markers present now; the
                // emitted value itself is unused and may be null.
                binding.userList.scrollToPosition(0);
                updateMapCenter();
            }
        };
    }

    private static Func1<? super UserStatusAndAvatar, Boolean> filterOutOfflineUsers()
    {
        return userStatusAndAvatar -> {
            // Drops statuses whose presence is exactly offline; any other value, including null,
            // passes.
            final boolean userOffline = ("offline".equals(userStatusAndAvatar.getPresence()));
            return !userOffline;
        };
    }

    private static Func1<UserStatusAndAvatar, Boolean> filterOutBadLocations()
    {
        return userStatusAndAvatar -> {
            // A missing location or the exact point (0.0, 0.0) counts as bad. (0.0, 12.5) passes,
            // because only both coordinates being zero is rejected.
            final boolean badLocation = userStatusAndAvatar.getLocation() == null
                    || (userStatusAndAvatar.getLocation().getLat() == 0.0
                    && userStatusAndAvatar.getLocation().getLng() == 0.0);
            return !badLocation;
        };
    }

    private static Action0 logSubscriptionSideEffects(String... keys)
    {
        // deepToString prints the varargs labels in order, e.g. [binding to OBEventService,
        // starting OBEventService, retrieving user status observable].
        return () -> OBLog.i(ActiveGroupFragment.class, "subscription side effects: " + Arrays.deepToString(keys));
    }

    private static Action1<GoogleMap> moveGoogleMapToSF()
    {
        return googleMap -> {
            // Starts the camera at DEFAULT_LAT_LONG with zoom 3 before markers arrive;
            // updateMapCenter moves it later.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LAT_LONG, 3));
        };
    }

    /**
     *
     * @param fragmentActiveGroupBinding the binding to extract <code>MapView</code> from so we can lazily emit the <code>GoogleMap</code> as an "Observable"
     * @return a lambda function matching the signature of a parameter in <code>Observable.fromEmitter</code>
     */
    private static Action1<Emitter<GoogleMap>> emitGoogleMap(FragmentActiveGroupBinding fragmentActiveGroupBinding)
    {
        // getMapAsync must be called on the main thread, which is why the caller subscribes this
        // on the main scheduler. The callback emits the map once and completes, and a failure of
        // the call itself becomes onError.
        return emitter -> {
            try {
                fragmentActiveGroupBinding.mapView.getMapAsync(googleMap -> {
                    emitter.onNext(googleMap);
                    emitter.onCompleted();
                });
            } catch (Exception e) {
                emitter.onError(e);
            }
        };
    }

    /**
     * @param context the <code>Context</code> in which we will bind to the <code>OBEventService</code>
     * @return an <code>Action1</code> for <code>Observable.fromEmitter</code> that binds to the <code>OBEventService</code>
     * and emits the connection paired with the bound service.
     */
    private static Action1<Emitter<Pair<ServiceConnection, OBEventService>>> bindToEventServiceAndPairConnectionWithUserStats(Context context)
    {
        return new Action1<Emitter<Pair<ServiceConnection, OBEventService>>>()
        {
            @Override
            public void call(Emitter<Pair<ServiceConnection, OBEventService>> emitter)
            {
                // BIND_AUTO_CREATE creates the service if needed. The connection is emitted
                // together with the service so that it can later be passed to unbindService.
                context.bindService(new Intent(context, OBEventService.class), new ServiceConnection()
                {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service)
                    {
                        OBEventService obEventService = ((OBEventService.OBEventServiceBinder) service).getService();
                        // this is the anonymous ServiceConnection, paired with the service for
                        // closeConnection.
                        emitter.onNext(new Pair<>(this, obEventService));
                        emitter.onCompleted();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName)
                    {
                        // A disconnect is only logged; nothing downstream is signalled.
                        OBLog.w(ActiveGroupFragment.class, "User status pipe has been closed");
                    }
                }, Context.BIND_AUTO_CREATE);
            }
        };
    }

    private Action1<GoogleMap> assignGoogleMapToCallbacks()
    {
        // Runs on the main thread inside the GoogleMap chain: it sets the my-location layer as
        // permissions and settings allow, then registers the receivers that need the map.
        return googleMap -> {
            showUserOnMap(googleMap);

            registerGoogleMapDependentBroadcastReceivers(googleMap);
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_active_group, menu);

        // The badge is refreshed only when the inflated menu contains the notification item.
        MenuItem badgeNotification = menu.findItem(R.id.action_notification);
        if (badgeNotification != null) {
            updateNotificationBadge(menu, badgeNotification);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem shareGroup= menu.findItem(R.id.action_share_group);
        // Share is shown unless the activeGroupShareEnabled preference is false; a missing
        // preference counts as enabled.
        boolean groupShareEnabled = mSharedPrefs.getBoolean("activeGroupShareEnabled", true);
        if(shareGroup!=null)
        {
            shareGroup.setVisible(groupShareEnabled);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered here and unregistered in onStop, so these receivers are active only while the
        // fragment is started.
        registerMostBroadcastReceivers();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Hardware PTT needs the audio recording permission. Without it the fragment leaves the
        // group screen, stops services and returns before the map view is resumed.
        if (pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.HWPTT) {
            int permissionAudio = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO);

            if (permissionAudio != PackageManager.PERMISSION_GRANTED) {
                ((MainActivity)getActivity()).selectItem(6);
                Timber.d("AND-2224 stopping service because audio permission not granted");
                ((MainActivity) getActivity()).turnOffServicesAndClearCurrentGroup();
                return;
            }
        }

        if(pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.HWPTT ||
                pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.APPTALK) {
            // set audio stream type so that Android sees us as a media app
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // Rebuilds the menu so that onPrepareOptionsMenu re-reads the share preference.
        getActivity().invalidateOptionsMenu();

        // A device that is not ready sends the user away from this screen, after an error message
        // when there is no network connection; the map view is not resumed on this path.
        if (!pttDeviceSwitcher.getCurrentPttDevice().isReady())
        {
            if (!PhoneUtil.isConnected(getActivity())) {
                showMessage(MsgUtil.MSG.ERR_NETWORK);
            }

            MainActivity.MENU_CURRENT = -1;

            ((MainActivity)getActivity()).selectItem(6);
            Log.w(TAG, "Resuming ActiveGroupFragment, current PTT device is not ready. How did this happen ?");
        }
        else
        {
            Log.d(TAG, "Resuming ActiveGroupFragment, current PTT device is ready");
            setSubtitle(null);
            // MapView must receive onResume to draw and update; it is resumed only on this ready
            // path.
            binding.mapView.onResume();
            Util.hideSoftKeyboard(getActivity());
            // The title comes from the activeGroupName preference read through the activity's
            // preferences.
            String mListeningGroupName = ((MainActivity)getActivity()).mSharedPrefs
                    .getString("activeGroupName", null);
            setTitle(mListeningGroupName);

            dismissProgressDialog();

            /*
             * Setup Echo Chamber if applicable
             */
			if ("echo".equals(mGroupType) &&
                    pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.VOYAGER)
            {
                // The tutorial panel is rebuilt on every resume of an echo group with a Voyager
                // device; setupTutorialPanel clears mTutorialBackgrounded.
                setupTutorialPanel();
                if (!mTutorialFinished && mTutorialBackgrounded)
                {
                    OBLog.d(ActiveGroupFragment.class, "Moving from tutorial step: " + EchoChamberTutorialManager.getCurrentStep());
                    EchoChamberTutorialManager.getCurrentStep();
                    OBLog.d(ActiveGroupFragment.class, " to tutorial step: " + EchoChamberTutorialManager.getCurrentStep());
                }
            }
            else
            {
                OBLog.i(ActiveGroupFragment.class, "Hiding panel, regular group or tutorial finished");
                // For any other group or device the panel is hidden and the tutorial marked
                // finished, so PTT events no longer move tutorial steps.
                EchoChamberTutorialManager.hidePanel(mEchoChamberPanel, mEchoChamberBlackOverlay);
                mTutorialFinished = true;
            }

            // Switch the event channel back to active and refresh the group info
            if(obEventService !=null) {
                obEventService.changeChannelVerbosity("active");
                obEventService.liveUpdateGroupInfo();
            } else {
                OBLog.w(ActiveGroupFragment.class, "did not need to update event service because event service has not yet been bound to a UI");
            }

            OBLog.i(ActiveGroupFragment.class, "Group Type is: " + mGroupType);

            if (mSharedPrefs == null)
            {
                mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }
            // The location checks run only while the in-app obLocationPref setting, true by
            // default, is on.
            boolean showMeOnMap = mSharedPrefs.getBoolean("obLocationPref", true);
            if (showMeOnMap)
            {
                listenForLocationServicesChanges();
                checkLocationRequirements();
            }

            // Showing AppTalk PTT button if AppTalk PTT mode is active
            if(pttDeviceSwitcher.getCurrentPttDeviceType() ==
                    PttDeviceSwitcher.PttDeviceType.APPTALK) {
                // In AppTalk mode the on-screen button drives PTT through pttButtonListener.
                pttButton.setVisibility(View.VISIBLE);
                pttButton.setOnPressListener(pttButtonListener);

                // The cast relies on the device type just checked being APPTALK.
                AppTalkPttDevice appTalkPttDevice = (AppTalkPttDevice) pttDeviceSwitcher.getCurrentPttDevice();

                // Disable PTT button until txAllowed is true
                txAllowedDisposable = appTalkPttDevice.observeTxAllowed()
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(allowed -> {
                            // Each emission enables or disables the button on the main thread.
                            pttButton.setEnabled(allowed);
                        }, throwable -> {
                            Timber.e(throwable, "Error observing Tx allowed");
                        });
            } else {
                // The txAllowed subscription is also disposed in onPause.
                pttButton.setVisibility(View.GONE);
                pttButton.setOnPressListener(null);
                if(txAllowedDisposable != null) {
                    txAllowedDisposable.dispose();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Forwarded so the MapView can write its own state into the bundle.
        binding.mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        // The map view is paused, and the channel is switched to passive verbosity until onResume
        // switches it back.
        binding.mapView.onPause();
        setSubtitle(null);
        if(obEventService !=null) {
            obEventService.changeChannelVerbosity("passive");
        }
        dismissProgressDialog();

        // Marks that the fragment went to the background, which onResume checks before logging a
        // tutorial step move.
        mTutorialBackgrounded = true;
        if(locationServicesObserver != null) {
            locationServicesObserver.dispose();
        }
        // onResume subscribes again while AppTalk mode is active.
        if(txAllowedDisposable != null) {
            txAllowedDisposable.dispose();
        }

        if(pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.HWPTT ||
                pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.APPTALK) {
            // on pause, let OS handle audio stream type again
            getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }

        super.onPause();
    }

    @Override
    public void onLowMemory()
    {
        // Forwarded to MapView, which also needs this callback.
        binding.mapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Indefinite Snackbars are dismissed here so they do not stay on the activity after the
        // fragment is detached.
        if(locationServicesSnackbar!=null && locationServicesSnackbar.isShown())
        {
            locationServicesSnackbar.dismiss();
        }
        if(locationPermissionSnackbar!=null &&locationPermissionSnackbar.isShown())
        {
            locationPermissionSnackbar.dismiss();
        }

        // Clear the framework's child fragment manager reference via reflection
        try {
            // Reflection clears the framework Fragment's private child manager field. If the field
            // does not exist on the running platform, the exception is logged and detaching
            // carries on.
            final Field childFragmentManager =  Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException nsfEx) {
            OBLog.e(ActiveGroupFragment.class, "NoSuchFieldException");
            nsfEx.printStackTrace();

        } catch (IllegalAccessException iaEx) {
            OBLog.e(ActiveGroupFragment.class, "IllegalAccessException");
            iaEx.printStackTrace();
        }
    }

    @Override
    public void onStop()
    {
        final Activity activity = getActivity();
        if(activity!=null)
        {
            // Unregisters the five receivers created in onStart. For a receiver that was never
            // registered, such as the Bluetooth one outside Voyager mode, LocalBroadcastManager's
            // unregister does nothing.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mLocationMessageReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mPttMessageReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMuteStatusReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBluetoothStateReceiver);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mEchoChamberReceiver);
        }

        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        // MapView is destroyed together with this fragment's view.
        binding.mapView.onDestroy();

        final Activity activity = getActivity();
        // Unsubscribing the map chain also unbinds the event service through closeConnection.
        if(mapSubscription!=null && !mapSubscription.isUnsubscribed())
        {
            mapSubscription.unsubscribe();
        }
        OBLog.d(ActiveGroupFragment.class, "attempted to unsubscribe in onDestroyView, success?: " + (mapSubscription==null || mapSubscription.isUnsubscribed()));
        if(eventChannelRunningDisposable != null) {
            eventChannelRunningDisposable.dispose();
        }
        if(activity!=null)
        {
            // The speaker receiver lives from map readiness to here rather than from onStart to
            // onStop, because it needs the map; one unregister drops all three of its actions.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mSingleSpeakerMessageReceiver);
            ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).removeDrawerListener(drawerListener);
        }

        super.onDestroyView();
    }

    /**
     * Update the map to center on current contacts in the group. Captures lat and lng of all members and finds the center.
     * If only a single user to focus on then simple zoom to the single marker.
     */
    private void updateMapCenter()
    {
        // Keeps the last marker visited, so the single-marker case can zoom on it.
        Marker markerOfLastIteration =null;
        try
        {
            //TODO- Optimize this
            int mapMarkersCount=0;
            for (Map.Entry<String, Marker> pairs : mapMarkersById.entrySet())
            {
                markerOfLastIteration = pairs.getValue();
                // Null markers and markers without a position are skipped and not counted.
                if(markerOfLastIteration!=null&&markerOfLastIteration.getPosition()!=null)
                {
                    mLatLngBuilder.include(markerOfLastIteration.getPosition());
                    mapMarkersCount++;
                }
            }
            // With no usable marker the method returns and the camera stays where it is.
            if(mapMarkersCount <=0)
            {
                return;
            }
            // Two or more markers fit into bounds with 200 px padding, and exactly one gets zoom
            // level 13 on its position. Example: three users on the map give a bounds update,
            // while a single user gives newLatLngZoom(position, 13).
            if (mapMarkersCount > 1)
            {
                LatLngBounds bounds = mLatLngBuilder.build();
                int padding = 200; // offset from edges of the map in pixels
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            }
            else if(markerOfLastIteration!=null)
            {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(markerOfLastIteration.getPosition(), 13);
            }
        }
        catch (Exception ex)
        {
            OBLog.e(ActiveGroupFragment.class, "Error setting map center");
            ex.printStackTrace();
        }

        // The map is read back from the adapter, where storeGoogleMapInMemory put it.
        GoogleMap googleMap =  ((UserAvatarListAdapter)binding.userList.getAdapter()).getGoogleMapObject();

        googleMap.animateCamera(cameraUpdate);

    }

    /**
     * Centers the map on a speaking contact's marker and shows its info window.
     * @param marker marker of the speaking contact
     */
    private void showContactMarker(Marker marker, GoogleMap googleMap)
    {
        if(googleMap!=null&&marker!=null)
        {
            // Keeps the current zoom and only pans to the marker before opening its info window.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), googleMap.getCameraPosition().zoom));
            marker.showInfoWindow();
        }

    }

    /**
     * Rewrites the local user's row as muted or online. The old entry is removed and a
     * presence-overriding wrapper is added, so the SortedList places the entry again. Before the
     * first own status arrives, the change is only logged.
     */
    private void updateLocalUserMuteAvatar(boolean mute) {
        final SortedList<UserStatusAndAvatar> statusAndAvatars =
                binding.getActiveGroupViewModel().getActiveGroupUsers();

        if(currentUserStatusAndAvatar != null) {
            statusAndAvatars.remove(currentUserStatusAndAvatar);
            currentUserStatusAndAvatar = overridePresence(currentUserStatusAndAvatar, (mute)? "muted" : "online");
            statusAndAvatars.add(currentUserStatusAndAvatar);
        } else {
            OBLog.w(ActiveGroupFragment.class, "mute state ignored");
        }
    }

    /**
     * Returns a wrapper that reports the given presence and delegates every other getter to the
     * wrapped status at call time, so later changes in that object show through. It is also used
     * to build lookup keys for indexOf in the sorted list.
     */
    private static UserStatusAndAvatar overridePresence(final UserStatusAndAvatar currentUserStatusAndAvatar, final String presence)
    {
        return new UserStatusAndAvatar()
        {
            @Override
            public String getId() { return currentUserStatusAndAvatar.getId(); }

            @Override
            public String getPresence() {  return presence; }

            @Override
            public String getName() {  return currentUserStatusAndAvatar.getName(); }

            @Override
            public String getFirstName() { return currentUserStatusAndAvatar.getFirstName(); }

            @Override
            public String getOrgName() { return currentUserStatusAndAvatar.getOrgName(); }

            @Override
            public boolean isContact() { return currentUserStatusAndAvatar.isContact(); }

            @Override
            public boolean isLeader() { return currentUserStatusAndAvatar.isLeader(); }

            @Override
            public boolean isInInvitableGroup() { return currentUserStatusAndAvatar.isInInvitableGroup(); }

            @Override
            public boolean isInManagedGroup() { return currentUserStatusAndAvatar.isInManagedGroup(); }

            @Override
            public Location getLocation() { return currentUserStatusAndAvatar.getLocation(); }

            @Override
            public Avatars getAvatars() { return currentUserStatusAndAvatar.getAvatars(); }


            @Override
            public String getInitials() { return currentUserStatusAndAvatar.getInitials(); }

        };
    }

    /**
     * Turns on the map's my-location layer only when fine location is granted, obLocationPref is
     * on (true by default) and GPS or network location is enabled. Without permission it returns
     * and leaves the layer as it was.
     */
    @SuppressLint("MissingPermission")
    private void showUserOnMap(GoogleMap googleMap)
    {
        if(googleMap == null) {
            Timber.e("Supplied GoogleMap is null");
            return;
        }

        final boolean locationPermissionGranted = PermissionsUtil.isPermissionAvailable(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        if(!locationPermissionGranted) {
            // permission was denied
            Timber.d("Location permission denied");
            return;
        } else {
            Timber.d("Location permission granted");
        }

        final boolean didUserEnableLocation = mSharedPrefs.getBoolean("obLocationPref", true);

        if(!didUserEnableLocation)
        {
            // location is explicitly disabled in-app
            Timber.d("In-app location reporting is disabled");

            // With in-app location off, the layer is turned off even when permission is granted.
            googleMap.setMyLocationEnabled(false);
        }
        else {
            // location is enabled in-app
            Timber.d("In-app location reporting is enabled");

            // Check if location services are enabled on the device
            if(getActivity() == null) {
                Timber.e("Activity is null");
                return;
            }

            LocationManager locationManager = (LocationManager) getActivity()
                    .getSystemService(Context.LOCATION_SERVICE);
            if(locationManager == null) {
                Timber.e("LocationManager is null");
                return;
            }

            // Either provider is enough; the layer is turned off only when both are disabled.
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                    !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // location is disabled
                Timber.d("Location services  disabled");

                googleMap.setMyLocationEnabled(false);
            } else {
                Timber.d("Location services enabled");

                googleMap.setMyLocationEnabled(true);
            }
        }
    }

    /**
     * Registers one receiver instance for three actions. LocalBroadcastManager keeps them under
     * that receiver, so onDestroyView removes all three with one call, and the receiver keeps this
     * map to pan to speakers.
     */
    private void registerGoogleMapDependentBroadcastReceivers(GoogleMap googleMap)
    {
        final Activity activity = getActivity();

        mSingleSpeakerMessageReceiver =  new SingleSpeakerMessageReceiver(googleMap);
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                mSingleSpeakerMessageReceiver,
                new IntentFilter("evt-ptt-audio-in-start"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                mSingleSpeakerMessageReceiver,
                new IntentFilter("evt-ptt-audio-in-stop"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(
                mSingleSpeakerMessageReceiver,
                new IntentFilter("evt-preamble-complete"));
    }

	/**
	 * Registers the broadcast receivers that don't depend on the GoogleMap.
	 */
	private void registerMostBroadcastReceivers() {
        final Activity activity = getActivity();

		if(activity != null) {
			// New instances are made on every start, and the fields are assigned only here, so
			// onStop unregisters exactly the ones registered now.
			mBluetoothStateReceiver = new BluetoothStateReceiver();
			mMuteStatusReceiver = new MuteStatusReceiver();
			mEchoChamberReceiver = new EchoChamberReceiver();
            mPttMessageReceiver = new PttMessageReceiver();
            mLocationMessageReceiver = new LocationMessageReceiver();

			// Location Message events
			LocalBroadcastManager.getInstance(activity).registerReceiver(
					mLocationMessageReceiver,
					new IntentFilter("evt-location-update-local-user"));
			// Tap To Talk Start/Stop Events
			LocalBroadcastManager.getInstance(activity).registerReceiver(
					mPttMessageReceiver,
					new IntentFilter("evt-ptt-in"));
			LocalBroadcastManager.getInstance(activity).registerReceiver(
					mPttMessageReceiver,
					new IntentFilter("evt-ptt-audio-out-started"));
			LocalBroadcastManager.getInstance(activity).registerReceiver(
					mPttMessageReceiver,
                    new IntentFilter("evt-ptt-out-stop"));

			// Muted status
			LocalBroadcastManager.getInstance(activity).registerReceiver(
					mMuteStatusReceiver, new IntentFilter("evt-muted"));
			LocalBroadcastManager.getInstance(activity).registerReceiver(
					mMuteStatusReceiver, new IntentFilter("evt-not-muted"));

			// only if voyager, do we send bluetooth status updates
			if(pttDeviceSwitcher.getCurrentPttDeviceType() == PttDeviceSwitcher.PttDeviceType.VOYAGER) {
				// Bluetooth events are listened for only with a Voyager device, and the device
				// type is read again at each start.
				LocalBroadcastManager.getInstance(activity).registerReceiver(
						mBluetoothStateReceiver,
						new IntentFilter("evt-bluetooth-on"));
				LocalBroadcastManager.getInstance(activity).registerReceiver(
						mBluetoothStateReceiver,
						new IntentFilter("evt-bluetooth-off"));
				LocalBroadcastManager.getInstance(activity).registerReceiver(
						mBluetoothStateReceiver,
						new IntentFilter("evt-bluetooth-connection-failed"));
			}

			// The echo receiver is registered whatever the group type is.
			LocalBroadcastManager.getInstance(activity).registerReceiver(
					mEchoChamberReceiver, new IntentFilter(
                            "evt-echo-chamber-hide-tutorial-panel"));
			LocalBroadcastManager.getInstance(activity).registerReceiver(
					mEchoChamberReceiver, new IntentFilter(
                            "evt-tx-error"));
		}
	}

	/**
	 * Resets the tutorial, wires the panel buttons, picks the starting step and shows the panel.
	 * If the fragment is detached or the panel view is missing, it stops right after the reset.
	 */
	private void setupTutorialPanel() {
        mTutorialBackgrounded = false;

		// Set-up echo chamber tutorial panel and listeners
		EchoChamberTutorialManager.reset();

		if (getActivity() == null || isDetached())	{
			OBLog.e(ActiveGroupFragment.class, "Fragment detached, failed to create echo chamber tutorial panel");
			return;
		}

		if (mEchoChamberPanel == null) {
			OBLog.e(ActiveGroupFragment.class, "Error creating echo chamber tutorial panel, view is null");
			return;
		}

		// Set listeners
		mEchoChamberPanel.setCloseButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EchoChamberTutorialManager.reset();
				EchoChamberTutorialManager.hidePanel(mEchoChamberPanel, mEchoChamberBlackOverlay);
			}
		});

		mEchoChamberPanel.setNextButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EchoChamberPanel.CURRENT_STEP step = EchoChamberTutorialManager.getCurrentStep();

				// Next advances STEP_0 and STEP_1 to STEP_2, and STEP_4 to STEP_5. On STEP_5 it
				// closes the panel and ends the tutorial, and on STEP_ERROR it only closes it;
				// STEP_2 and STEP_3 move on PTT events instead.
				switch (step) {
				case STEP_0:
				case STEP_1:
					// Next Step --> Step 2
                    OBLog.d(ActiveGroupFragment.class, "step 1 case");
					updateTutorialStep(EchoChamberPanel.CURRENT_STEP.STEP_2);

					break;
				case STEP_2:
				case STEP_3:
				default:
					break;
				case STEP_4:
					// Next step --> Step 5
					updateTutorialStep(EchoChamberPanel.CURRENT_STEP.STEP_5);

					break;
				case STEP_5:
					EchoChamberTutorialManager.reset();
					EchoChamberTutorialManager.hidePanel(mEchoChamberPanel, mEchoChamberBlackOverlay);

					// Tutorial is complete
					mTutorialFinished = true;

					break;
				case STEP_ERROR:
					EchoChamberTutorialManager.reset();
					EchoChamberTutorialManager.hidePanel(mEchoChamberPanel, mEchoChamberBlackOverlay);

					break;
				}
			}
		});

		// Update the current step
		if (mOBBluetoothService == null && getActivity() != null) {
			mOBBluetoothService = ((MainActivity) getActivity()).getBluetoothService();
		}
		if (mOBBluetoothService != null) {
			// INITIAL_LOAD makes the tutorial start at STEP_1, otherwise at STEP_2. Without the
			// Bluetooth service no step is set, but the panel is still shown below.
			if (OBEventService.INITIAL_LOAD) {
				EchoChamberTutorialManager.updateStep(mEchoChamberPanel, EchoChamberPanel.CURRENT_STEP.STEP_1, getActivity(), getVoyagerColorChassisId());
			} else {
				EchoChamberTutorialManager.updateStep(mEchoChamberPanel, EchoChamberPanel.CURRENT_STEP.STEP_2, getActivity(), getVoyagerColorChassisId());
			}
		}
        else
        {
            Timber.e("OBBluetoothService is null");
        }

		// Show the panel
		EchoChamberTutorialManager.showPanel(mEchoChamberPanel, mEchoChamberBlackOverlay);
	}

	/**
	 * Update the tutorial step only when group is echo, tutorial not finished and step should be updated
	 *
	 * @param step the step to move to
	 */
	private void updateTutorialStep(EchoChamberPanel.CURRENT_STEP step) {
		// Show the update step
		if ("echo".equalsIgnoreCase(mGroupType) &&
                !mTutorialFinished && step != null)	{
			// Stop any running timer so we can update the step and step timer
			EchoChamberTutorialManager.cancelTutorialTimer();

			// Update the current step
			if (mOBBluetoothService == null && getActivity() != null) {
				mOBBluetoothService = ((MainActivity) getActivity()).getBluetoothService();
			}
			if (mOBBluetoothService != null) {
				// Without the Bluetooth service the step content is not updated, but the show and
				// hide handling below still runs.
				EchoChamberTutorialManager.updateStep(mEchoChamberPanel, step, getActivity(), getVoyagerColorChassisId());
			}

			// Show the current step or hide if needed
			switch (step) {
			case STEP_1:
				EchoChamberTutorialManager.showPanel(mEchoChamberPanel, mEchoChamberBlackOverlay);

				break;
			// STEP_5 and STEP_ERROR both end the tutorial and hide the panel after
			// STEP_FIVE_WAIT_TIME, using the activity-based hidePanel overload.
			case STEP_5:
				// Tutorial has finished
				mTutorialFinished = true;

                EchoChamberTutorialManager.hidePanel(getActivity(), EchoChamberTutorialManager.STEP_FIVE_WAIT_TIME);
                break;
			case STEP_ERROR:
				// There was an error with the tutorial
				mTutorialFinished = true;

				EchoChamberTutorialManager.hidePanel(getActivity(), EchoChamberTutorialManager.STEP_FIVE_WAIT_TIME);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the stored accessory colour as an int, defaulting to the ordinal of ChassisColor.UNDEF
	 * when nothing is stored.
	 */
	private int getVoyagerColorChassisId() {
		if (mSharedPrefs == null) {
			mSharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
		}

		return mSharedPrefs.getInt("obBleDeviceColor",
				BluetoothAccessory.ChassisColor.UNDEF.ordinal());
	}

	/**
	 * Created when the map is ready and tied to that map; handles incoming-audio start and stop
	 * and preamble completion.
	 */
	private class SingleSpeakerMessageReceiver extends BroadcastReceiver
	{
		private GoogleMap googleMap;

        public SingleSpeakerMessageReceiver(GoogleMap googleMap)
        {
            this.googleMap = googleMap;
        }

        @Override
		public void onReceive(Context context, Intent intent) {

			// Intents without an action are ignored.
			if(intent.getAction() != null) {
				switch(intent.getAction()) {
					// Notifying the adapter redraws the avatars; the progress dialog is dismissed
					// only while the fragment is added to its activity.
					case "evt-preamble-complete":
						OBLog.i(ActiveGroupFragment.class, "Preamble event received....");

						// Update user list avatar icon when preamble complete
						binding.userList.getAdapter().notifyDataSetChanged();

						if(ActiveGroupFragment.this.isAdded())
						{
							dismissProgressDialog();
						}
						break;
					case "evt-ptt-audio-in-stop":
						// React on end of transfer
						setSubtitle(null);
						break;
					case "evt-ptt-audio-in-start":
						// The broadcast-msg extra holds a JSON TelneTecEvent whose sender id keys
						// the marker map. A speaker without a marker, for example one who is
						// offline or has no location, changes neither the subtitle nor the camera.
						String message = intent
								.getStringExtra("broadcast-msg");
						TelneTecEvent contactPttEvent = gson.fromJson(message,
								TelneTecEvent.class);

						Marker marker = mapMarkersById
								.get(contactPttEvent.getSender());

						if (marker != null) {
							OBLog.d(ActiveGroupFragment.class, "PTT Event Received Speaking: " + marker.getTitle());
							// Make label
							setSubtitle(marker.getTitle()
									+ getString(R.string.speaking));
							// Make contact center of map
							showContactMarker(marker, googleMap);
						}

						break;
				}
			}
		}
	}

	private class LocationMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            // Intents without an action are ignored before the switch.
            if(intent.getAction() == null) return;

	        switch(intent.getAction()) {
		        case "evt-location-update-local-user":
			        String message = intent
			                .getStringExtra("broadcast-msg");
			        Location location = gson.fromJson(message, Location.class);

			        OBLog.i(ActiveGroupFragment.class, "Received local user location update");
			        // Coordinates are compared after LocationUtil rounding, so a fix that rounds
			        // to the previous one is dropped before the view model is touched.
			        boolean sameAsLastPosition = LocationUtil
					        .roundCoordinate(mLastKnownLat).equals(LocationUtil
							        .roundCoordinate(location.getLat()))
					        && LocationUtil.roundCoordinate(mLastKnownLong)
					        .equals(LocationUtil.roundCoordinate(
							        location.getLng()));
			        if (sameAsLastPosition)
			        {
				        OBLog.i(ActiveGroupFragment.class, "Same as last position, just return...");
				        return;
			        }

			        // Raw, unrounded values are stored for the next comparison.
			        mLastKnownLat = location.getLat();
			        mLastKnownLong = location.getLng();
			        activeGroupFragmentViewModel.setLocalUserLatLng(new LatLng(mLastKnownLat, mLastKnownLong));

			        break;
		        default:
	        }
		}
	}

	private class PttMessageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Tutorial steps move only once past STEP_1. A PTT press or the end of a transmission
			// sets STEP_4, and the start of outgoing audio sets STEP_3. updateTutorialStep ignores
			// these unless an echo tutorial is still running.
			switch (intent.getAction()) {
				case "evt-ptt-in":
					OBLog.i(ActiveGroupFragment.class, "PTT Event Received");
					// show left image if not in step 1 or 2
					if ((EchoChamberTutorialManager.getCurrentStep() != EchoChamberPanel.CURRENT_STEP.STEP_0)
							&& (EchoChamberTutorialManager.getCurrentStep() != EchoChamberPanel.CURRENT_STEP.STEP_1)) {
						// Update the step to reflect both devices pushed
						// Also hides left image
						updateTutorialStep(EchoChamberPanel.CURRENT_STEP.STEP_4);
					}
					break;
				case "evt-ptt-audio-out-started":
					// The subtitle shows sending plus speaking while outgoing audio runs, and
					// evt-ptt-out-stop clears it.
					setSubtitle(getString(R.string.sending)
                            + getString(R.string.speaking));
					if ((EchoChamberTutorialManager.getCurrentStep() != EchoChamberPanel.CURRENT_STEP.STEP_0)
							&& (EchoChamberTutorialManager.getCurrentStep() != EchoChamberPanel.CURRENT_STEP.STEP_1)) {
						// Update the step to only show right image
						updateTutorialStep(EchoChamberPanel.CURRENT_STEP.STEP_3);
					}
					break;
				case "evt-ptt-out-stop":
					// React on end of transfer
					setSubtitle(null);
					// show left image if not in step 1 or 2
					if ((EchoChamberTutorialManager.getCurrentStep() != EchoChamberPanel.CURRENT_STEP.STEP_0)
							&& (EchoChamberTutorialManager.getCurrentStep() != EchoChamberPanel.CURRENT_STEP.STEP_1)) {
						// Update the step to reflect both devices pushed
						// Also hides left image
						updateTutorialStep(EchoChamberPanel.CURRENT_STEP.STEP_4);
					}
					break;
			}
		}
	}

	private class EchoChamberReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction()!=null) {
				switch (intent.getAction()) {
					// A hide request resets the tutorial state and hides the panel without marking
					// the tutorial finished.
					case "evt-echo-chamber-hide-tutorial-panel":
						EchoChamberTutorialManager.reset();
						EchoChamberTutorialManager.hidePanel(
								ActiveGroupFragment.this.mEchoChamberPanel, ActiveGroupFragment.this.mEchoChamberBlackOverlay);
						break;
					// A transmit error past STEP_1 ends the tutorial without hiding the panel;
					// errors at STEP_0 or STEP_1 are ignored.
					case "evt-tx-error":
						// Mark tutorial finished if user is on step beyond step 1
						if ((EchoChamberTutorialManager.getCurrentStep() != EchoChamberPanel.CURRENT_STEP.STEP_0) &&
                                (EchoChamberTutorialManager.getCurrentStep() != EchoChamberPanel.CURRENT_STEP.STEP_1)) {
							mTutorialFinished = true;
						}
						break;
				}
			}
		}
	}

	private class MuteStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only evt-muted and evt-not-muted are registered for this receiver, and each maps to
			// the local user's row presence.
			if(intent.getAction().equals("evt-muted")) {
				updateLocalUserMuteAvatar(true);
			} else if(intent.getAction().equals("evt-not-muted")) {
				updateLocalUserMuteAvatar(false);
			}
		}
	}
	
	//TODO move these
	private UserStatusAndAvatar currentUserStatusAndAvatar;

    /**
     * Listen for Bluetooth status events; leaves the active group when the accessory is off or failed to connect.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction() == null)
            {
                return;
            }
            // Bluetooth on is only logged, while Bluetooth off and a failed connection both leave
            // this screen.
            switch(intent.getAction()) {
                case "evt-bluetooth-on":
                    OBLog.i(ActiveGroupFragment.class, "Bluetooth turned on");
                    break;

                case "evt-bluetooth-off":
                    // Jumps us out of Active Group Fragment and into the groups list screen.
                    OBLog.i(ActiveGroupFragment.class, "Bluetooth turned off");

                    MainActivity.MENU_CURRENT = -1;

                    MainActivity main = (MainActivity) getActivity();
                    if(main != null) {
                        main.selectItem(6);
                    } else {
                        OBLog.i(ActiveGroupFragment.class, "Activity is null, can't call selectItem");
                    }
                    break;

                // A failed connection leaves the screen the same way Bluetooth off does, but does
                // nothing at all when the activity is null.
                case "evt-bluetooth-connection-failed":
                    OBLog.i(ActiveGroupFragment.class, "Bluetooth connection to accessory FAILED");
                    final Activity activity = getActivity();

                    if(activity!=null) {
                        MainActivity.MENU_CURRENT = -1;
                        ((MainActivity)activity).selectItem(6);
                    }
                    break;
            }
        }
    }

    private void listenForLocationServicesChanges()
    {
        // Each emission from the coordinator's location-services observable re-runs
        // checkLocationRequirements on the main thread, so the Snackbars follow the setting while
        // the fragment is resumed.
        locationServicesObserver =
                locationCoordinator.getLocationServicesEnabledObservable().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                        ignore -> checkLocationRequirements(),
                        throwable -> Timber.e(throwable, "Error observing  location services enabled"),
                        () -> Timber.d("Location services enabled observable completed"));
    }

    /**
     * Checks for permission grant and location services then displays appropriate Snackbar
     */
    private void checkLocationRequirements()
    {
        // Any Snackbar already shown is dismissed first, so at most one warning is on screen after
        // the check. A missing permission is reported before disabled location services, which are
        // checked only once permission is granted.
        if(locationServicesSnackbar!=null&&locationServicesSnackbar.isShown())
        {
            locationServicesSnackbar.dismiss();
        }

        if(locationPermissionSnackbar!=null&&locationPermissionSnackbar.isShown())
        {
            locationPermissionSnackbar.dismiss();
        }

        final boolean locationGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if(!locationGranted) {
            showLocationPermissionWarning();
        } else {
            if(!locationCoordinator.isLocationServicesEnabled(getActivity())) {
                showEnableLocationWarning();
            }
        }
    }

    /**
     * Shows Snackbar that informs user to enable location services
     */
    private void showEnableLocationWarning()
    {
        // Indefinite, so it stays until it is dismissed or replaced by the next check.
        locationServicesSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.location_services_disabled), Snackbar.LENGTH_INDEFINITE);

        // Request code 1000 brings the result back to onActivityResult, which checks again.
        locationServicesSnackbar.setAction(getString(R.string.snack_bar_button_text_enable), view -> locationCoordinator.requestLocationServicesEnabled(getActivity(), 1000));

        locationServicesSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_warning));
        locationServicesSnackbar.setActionTextColor(getResources().getColor(android.R.color.white));
        // snackbarCallback moves the PTT button out of the Snackbar's way while it is shown.
        locationServicesSnackbar.addCallback(snackbarCallback);
        locationServicesSnackbar.show();
    }

    /**
     * Shows Snackbar that informs user to grant fine location permission.
     * Opens the app settings when the permission can no longer be requested.
     */
    private void showLocationPermissionWarning()
    {
        locationPermissionSnackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.location_permission_denied), Snackbar.LENGTH_INDEFINITE);

        locationPermissionSnackbar.setAction(getString(R.string.snack_bar_button_text_enable), view -> {

            // The first tap ever requests the permission and clears the flag. Later taps request
            // only when the coordinator says a request is still possible; otherwise they open this
            // app's details page in system settings.
            if(mSharedPrefs.getBoolean("pref_first_time_location_permission", true))
            {
                mSharedPrefs.edit().putBoolean("pref_first_time_location_permission", false).apply();
                locationCoordinator.requestLocationPermission(getActivity(), 0);
            }
            else if(locationCoordinator.canRequestLocationPermission(getActivity()))
            {
                locationCoordinator.requestLocationPermission(getActivity(), 0);
            }
            else
            {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        locationPermissionSnackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_warning));
        locationPermissionSnackbar.setActionTextColor(getResources().getColor(android.R.color.white));
        locationPermissionSnackbar.addCallback(snackbarCallback);
        locationPermissionSnackbar.show();
    }

    /**
     * Moves the <code>PttButton</code> up while a <code>Snackbar</code> is shown so it does not cover the <code>Snackbar</code>
     * (i.e. Location Services/Location Permission Snackbars).
     */
    public Snackbar.Callback snackbarCallback = new Snackbar.Callback() {
        @Override
        public void onDismissed(Snackbar snackbar, int event)
        {
            // onDismissed sets the bottom margin to the top margin's value, and only while the
            // button is visible.
            if(pttButton.getVisibility() == View.VISIBLE)
            {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pttButton.getLayoutParams();
                layoutParams.setMargins(
                        layoutParams.leftMargin,
                        layoutParams.topMargin,
                        layoutParams.rightMargin,
                        layoutParams.topMargin
                );

                pttButton.setLayoutParams(layoutParams);
            }
        }

        @Override
        public void onShown(Snackbar snackbar)
        {
            if(pttButton.getVisibility() == View.VISIBLE)
            {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pttButton.getLayoutParams();

                // The Snackbar's height is added to the bottom margin to lift the button above it;
                // for example, bottom 16 plus height 48 gives 64.
                final int snackbarHeight = snackbar.getView().getHeight();

                layoutParams.setMargins(
                        layoutParams.leftMargin,
                        layoutParams.topMargin,
                        layoutParams.rightMargin,
                        layoutParams.bottomMargin + snackbarHeight
                );

                pttButton.setLayoutParams(layoutParams);
            }
        }
    };

    /**
     * Forwards press and release of the on-screen button as key-down and key-up broadcasts.
     */
    private PttButton.OnPressListener pttButtonListener = new PttButton.OnPressListener() {
        @Override
        public void onPress() {
            broadcastAppTalkPttButtonEvent(true);
        }

        @Override
        public void onRelease() {
            broadcastAppTalkPttButtonEvent(false);
        }
    };

    /**
     * Broadcast a Tx press or release event.
     * @param press True for press, false for release
     */
    private void broadcastAppTalkPttButtonEvent(boolean press) {
        Timber.d("Broadcasting AppTalk Button event");
        // These actions go out through the context's sendBroadcast, a system broadcast, not the
        // LocalBroadcastManager used by this fragment's receivers.
        String action = (press) ? "com.telnetec.obiwan.apptalk.PTT_KEY_DOWN" : "com.telnetec.obiwan.apptalk.PTT_KEY_UP";
        Intent intent = new Intent(action);
        getActivity().sendBroadcast(intent);
    }

}
