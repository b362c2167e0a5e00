/*
 * Builds and holds the application's object graph with Dagger. initialize wraps each module
 * factory in a ScopedProvider, so each object is made on its first get() and the same instance is
 * returned on every later get() for the life of this component. The accessor methods each hand out
 * one of those shared objects. Each inject overload passes its target to a MembersInjector that
 * fills it from the same providers. The Builder collects module instances, and build() rejects a
 * missing AppModule, RestAdapterModule or ManagerModule before the private constructor runs
 * initialize once; no provided object is created at that point, only on first request.
 */
package com.telnetec.obiwan.interactors.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.telnetec.obiwan.PttCoordinator;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.api.ApiCoordinator;
import com.telnetec.obiwan.api.ApiModule;
import com.telnetec.obiwan.api.ApiModule_ProvideApiCoordinatorFactory;
import com.telnetec.obiwan.api.ApiModule_ProvideApiServiceFactory;
import com.telnetec.obiwan.api.ApiModule_ProvideCertificatePinnerFactory;
import com.telnetec.obiwan.api.ApiModule_ProvideOkHttpClientFactory;
import com.telnetec.obiwan.api.ApiModule_ProvideTokenStoreFactory;
import com.telnetec.obiwan.api.ApiService;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.bluetooth.BluetoothModule;
import com.telnetec.obiwan.bluetooth.BluetoothModule_ProvideAudioSinkWriterFactory;
import com.telnetec.obiwan.bluetooth.BluetoothModule_ProvideAudioSourceDefragmenterFactory;
import com.telnetec.obiwan.bluetooth.BluetoothModule_ProvideAudioSourceReaderFactory;
import com.telnetec.obiwan.bluetooth.BluetoothModule_ProvideBluetoothCoordinatorFactory;
import com.telnetec.obiwan.bluetooth.BluetoothModule_ProvideBluetoothReaderFactoryFactory;
import com.telnetec.obiwan.bluetooth.BluetoothModule_ProvideGattHelperFactory;
import com.telnetec.obiwan.bluetooth.BluetoothModule_ProvideVoyagerFirmwareProgrammerFactory;
import com.telnetec.obiwan.bluetooth.BluetoothModule_ProvideVoyagerPttDeviceFactory;
import com.telnetec.obiwan.bluetooth.VoyagerPttDevice;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.GroupsCoordinator;
import com.telnetec.obiwan.coordinator.LegacyEventWrapper;
import com.telnetec.obiwan.coordinator.LocalStorage;
import com.telnetec.obiwan.coordinator.MainModule;
import com.telnetec.obiwan.coordinator.MainModule_ProvideAccessoryCoordinatorFactory;
import com.telnetec.obiwan.coordinator.MainModule_ProvideGroupsCoordinatorFactory;
import com.telnetec.obiwan.coordinator.MainModule_ProvideLocalStorageFactory;
import com.telnetec.obiwan.coordinator.MainModule_ProvideLocationCoordinatorFactory;
import com.telnetec.obiwan.coordinator.MainModule_ProvideNotificationCoordinatorFactory;
import com.telnetec.obiwan.coordinator.MainModule_ProvidePhoneUtilFactory;
import com.telnetec.obiwan.coordinator.MainModule_ProvidePttCoordinatorFactory;
import com.telnetec.obiwan.coordinator.MainModule_ProvidePttDeviceSwitcherFactory;
import com.telnetec.obiwan.coordinator.MainModule_ProvideRxBusFactory;
import com.telnetec.obiwan.coordinator.MainModule_ProvideUserCoordinatorFactory;
import com.telnetec.obiwan.coordinator.NotificationCoordinator;
import com.telnetec.obiwan.coordinator.ObServerModule;
import com.telnetec.obiwan.coordinator.ObServerModule_ProvideURLFactory;
import com.telnetec.obiwan.coordinator.eventbus.RxBus;
import com.telnetec.obiwan.coordinator.location.LocationCoordinator;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.TelneTec_MembersInjector;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.api.TelneTecApiModule_GetTelneTecApiFactory;
import com.telnetec.obiwan.frameworks.audio.rx.VoyagerStreamSubscriber;
import com.telnetec.obiwan.frameworks.audio.rx.VoyagerStreamSubscriber_MembersInjector;
import com.telnetec.obiwan.frameworks.audio.tx.VoyagerStreamPublisher;
import com.telnetec.obiwan.frameworks.audio.tx.VoyagerStreamPublisher_MembersInjector;
import com.telnetec.obiwan.frameworks.gcm.GcmUtil;
import com.telnetec.obiwan.frameworks.network.GsonModule_GetGsonFactory;
import com.telnetec.obiwan.frameworks.network.RestAdapterModule;
import com.telnetec.obiwan.frameworks.network.RestAdapterModule_ProvideAuthenticationHandlingOkClientFactory;
import com.telnetec.obiwan.frameworks.network.RestAdapterModule_ProvideOkHttp2CertificatePinnerFactory;
import com.telnetec.obiwan.frameworks.network.RestAdapterModule_ProvideOkHttpClientWithCertPinningFactory;
import com.telnetec.obiwan.frameworks.network.RestAdapterModule_ProvideRestAdapterFactory;
import com.telnetec.obiwan.frameworks.opus.OpusCodec;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.UtilsModule;
import com.telnetec.obiwan.frameworks.util.UtilsModule_GetCredsUtilFactory;
import com.telnetec.obiwan.frameworks.util.UtilsModule_GetGcmUtilFactory;
import com.telnetec.obiwan.frameworks.util.UtilsModule_GetGoogleCloudMessagingFactory;
import com.telnetec.obiwan.frameworks.util.UtilsModule_GetPackageInfoFactory;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService_MembersInjector;
import com.telnetec.obiwan.interactors.background.OBBluetoothService;
import com.telnetec.obiwan.interactors.background.OBBluetoothService_MembersInjector;
import com.telnetec.obiwan.interactors.network.OBNetworkMonitorService;
import com.telnetec.obiwan.interactors.network.OBNetworkMonitorService_MembersInjector;
import com.telnetec.obiwan.internalptt.AppTalkPttDevice;
import com.telnetec.obiwan.internalptt.InternalPttDevice;
import com.telnetec.obiwan.internalptt.InternalPttModule;
import com.telnetec.obiwan.internalptt.InternalPttModule_ProvideAppTalkPttDeviceFactory;
import com.telnetec.obiwan.internalptt.InternalPttModule_ProvideAudioPlayerFactory;
import com.telnetec.obiwan.internalptt.InternalPttModule_ProvideAudioRecorderFactory;
import com.telnetec.obiwan.internalptt.InternalPttModule_ProvideInternalPttDeviceFactory;
import com.telnetec.obiwan.internalptt.InternalPttModule_ProvideGalmerioUtilFactory;
import com.telnetec.obiwan.internalptt.InternalPttModule_ProvideOpusCodecFactory;
import com.telnetec.obiwan.internalptt.InternalPttModule_ProvideOpusDecoderFactory;
import com.telnetec.obiwan.internalptt.InternalPttModule_ProvideOpusEncoderFactory;
import com.telnetec.obiwan.internalptt.GalmerioUtil;
import com.telnetec.obiwan.internalptt.audio.AudioPlayer;
import com.telnetec.obiwan.internalptt.audio.AudioRecorder;
import com.telnetec.obiwan.internalptt.audio.OpusDecoder;
import com.telnetec.obiwan.internalptt.audio.OpusEncoder;
import com.telnetec.obiwan.presenters.groups.AddGroupActivity;
import com.telnetec.obiwan.presenters.groups.AddGroupActivity_MembersInjector;
import com.telnetec.obiwan.presenters.groups.GroupsFragment;
import com.telnetec.obiwan.presenters.groups.GroupsFragment_MembersInjector;
import com.telnetec.obiwan.presenters.groups.ModifyGroupActivity;
import com.telnetec.obiwan.presenters.groups.ModifyGroupActivity_MembersInjector;
import com.telnetec.obiwan.presenters.invitations.InvitationsFragment;
import com.telnetec.obiwan.presenters.invitations.InvitationsFragment_MembersInjector;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.presenters.main.MainActivity_MembersInjector;
import com.telnetec.obiwan.presenters.preferences.OrionAccessoryActivity2;
import com.telnetec.obiwan.presenters.preferences.OrionAccessoryActivity2_MembersInjector;
import com.telnetec.obiwan.presenters.preferences.PreferencesActivity;
import com.telnetec.obiwan.presenters.preferences.PreferencesActivity$PrefsFragment_MembersInjector;
import com.telnetec.obiwan.presenters.preferences.TalkPreferencesActivity;
import com.telnetec.obiwan.presenters.preferences.TalkPreferencesActivity_MembersInjector;
import com.telnetec.obiwan.presenters.profile.ProfileFragment;
import com.telnetec.obiwan.presenters.profile.ProfileFragment_MembersInjector;
import com.telnetec.obiwan.routers.setup.SetupFlowEscapement;
import com.telnetec.obiwan.routers.setup.SetupFlowEscapementModule_GetSetupFlowRegisterFactory;
import com.telnetec.obiwan.venus.SingleFragmentActivity;
import com.telnetec.obiwan.venus.SingleFragmentActivity_MembersInjector;
import com.telnetec.obiwan.venus.groupsettings.GroupSettingsFragment;
import com.telnetec.obiwan.venus.groupsettings.GroupSettingsFragment_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.Preconditions;
import dagger.internal.ScopedProvider;

import java.net.URL;

import javax.inject.Provider;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * Exactly one instance of this class should back the app, because every cached object lives in its
 * ScopedProviders. A second component built from the same Builder gets its own fresh caches, so it
 * would hold a second BluetoothCoordinator, RxBus and HTTP clients beside the first.
 */
public final class DaggerApplicationComponent implements ApplicationComponent {

	  /**
	   * Yields the Application from appModule. It is a separate cached entry from
	   * provideContextProvider, which yields a plain Context; each factory below takes whichever
	   * of the two it is given in initialize.
	   */
	  private Provider<Application> GetContextProvider;
	  private Provider<CredsUtil> getCredsUtilProvider;
	  private Provider<Gson> getGsonProvider;
	  private Provider<Resources> getResourcesProvider;
	  /**
	   * Context source for most Bluetooth, PTT, coordinator and okhttp factories, while CredsUtil,
	   * Resources, SharedPreferences, PackageInfo, InputMethodManager and the RestAdapter take the
	   * Application instead.
	   */
	  private Provider<Context> provideContextProvider;
	  private Provider<SharedPreferences> getSharedPreferencesProvider;
	  private Provider<GoogleCloudMessaging> getGoogleCloudMessagingProvider;
	  /**
	   * The com.squareup.okhttp pinner and client feed the retrofit RestAdapter stack. The okhttp3
	   * CertificatePinner and OkHttpClient a few fields down feed ApiService. The two stacks are
	   * built and cached independently.
	   */
	  private Provider<com.squareup.okhttp.CertificatePinner> provideOkHttp2CertificatePinnerProvider;
	  /**
	   * Shared directly with OBEventService, VoyagerStreamSubscriber, VoyagerStreamPublisher and
	   * OBNetworkMonitorService through their injectors, as well as wrapped by the
	   * authentication-handling OkClient.
	   */
	  private Provider<com.squareup.okhttp.OkHttpClient> provideOkHttpClientWithCertPinningProvider;
	  private Provider<OkClient> provideAuthenticationHandlingOkClientProvider;
	  /**
	   * Held as a raw Provider. It is only passed on to the okhttp3 client and ApiCoordinator
	   * factories and is never read through get() in this class.
	   */
	  private Provider provideTokenStoreProvider;
	  private Provider<CertificatePinner> provideCertificatePinnerProvider;
	  private Provider<OkHttpClient> provideOkHttpClientProvider;
	  private Provider<URL> provideURLProvider;
	  private Provider<ApiService> provideApiServiceProvider;
	  private Provider<ApiCoordinator> provideApiCoordinatorProvider;
	  /**
	   * These raw Providers are inputs to the BluetoothCoordinator factory only. Since they are
	   * scoped, each part exists once even if another factory later starts using it.
	   */
	  private Provider provideAudioSinkWriterProvider;
	  private Provider provideAudioSourceDefragmenterProvider;
	  private Provider provideAudioSourceReaderProvider;
	  private Provider provideGattHelperProvider;
	  private Provider provideBluetoothReaderFactoryProvider;
	  private Provider provideVoyagerFirmwareProgrammerProvider;
	  private Provider<BluetoothCoordinator> provideBluetoothCoordinatorProvider;
	  private Provider<NotificationCoordinator> provideNotificationCoordinatorProvider;
	  private Provider<RxBus> provideRxBusProvider;
	  private Provider<VoyagerPttDevice> provideVoyagerPttDeviceProvider;
	  private Provider<AudioRecorder> provideAudioRecorderProvider;
	  private Provider<AudioPlayer> provideAudioPlayerProvider;
	  private Provider<OpusCodec> provideOpusCodecProvider;
	  private Provider<OpusEncoder> provideOpusEncoderProvider;
	  private Provider<OpusDecoder> provideOpusDecoderProvider;
	  private Provider<InternalPttDevice> provideInternalPttDeviceProvider;
	  private Provider<AppTalkPttDevice> provideAppTalkPttDeviceProvider;
	  private Provider<Analytics> provideAnalyticsProvider;
	  private Provider<PttDeviceSwitcher> providePttDeviceSwitcherProvider;
	  private Provider<PttCoordinator> providePttCoordinatorProvider;
	  private Provider<AccessoryCoordinator> provideAccessoryCoordinatorProvider;
	  private Provider<PhoneUtil> providePhoneUtilProvider;
	  private Provider<RestAdapter> provideRestAdapterProvider;
	  private Provider<TelneTecApi> getTelneTecApiProvider;
	  private Provider<PackageInfo> getPackageInfoProvider;
	  private Provider<GcmUtil> getGcmUtilProvider;
	  private Provider<StateManager> getStateManagerProvider;
	  private Provider<LocationCoordinator> provideLocationCoordinatorProvider;
	  private Provider<LocalStorage> provideLocalStorageProvider;
	  private Provider<UserCoordinator> provideUserCoordinatorProvider;
	  private Provider<OBAccountManager> getOBAccountManagerProvider;
	  private Provider<SetupFlowEscapement> getSetupFlowRegisterProvider;
	  private Provider<InputMethodManager> getInputMethodManagerProvider;
	  private Provider<GalmerioUtil> provideGalmerioUtilProvider;
	  /**
	   * The MembersInjector fields are plain objects created once in initialize and not cached
	   * behind ScopedProvider. Every injectMembers call reads the scoped providers, so injecting
	   * two targets of one type gives them the same coordinator instances.
	   */
	  private MembersInjector<OBBluetoothService> oBBluetoothServiceMembersInjector;
	  private Provider<LegacyEventWrapper> provideLegacyEventWrapperProvider;
	  private MembersInjector<TelneTec> telneTecMembersInjector;
	  private MembersInjector<OrionAccessoryActivity2> orionAccessoryActivity2MembersInjector;
	  private Provider<GroupsCoordinator> provideGroupsCoordinatorProvider;
	  private MembersInjector<OBEventService> oBEventServiceMembersInjector;
	  private MembersInjector<GroupsFragment> groupsFragmentMembersInjector;
	  private MembersInjector<PreferencesActivity.PrefsFragment> prefsFragmentMembersInjector;
	  private MembersInjector<VoyagerStreamSubscriber> voyagerStreamSubscriberMembersInjector;
	  private MembersInjector<OBNetworkMonitorService> oBNetworkMonitorServiceMembersInjector;
	  private MembersInjector<VoyagerStreamPublisher> voyagerStreamPublisherMembersInjector;
	  private MembersInjector<GroupSettingsFragment> groupSettingsFragmentMembersInjector;
	  private MembersInjector<TalkPreferencesActivity> talkPreferencesActivityMembersInjector;
	  private MembersInjector<ProfileFragment> profileFragmentMembersInjector;
	  private MembersInjector<MainActivity> mainActivityMembersInjector;
	  private MembersInjector<InvitationsFragment> invitationsFragmentMembersInjector;
	  private MembersInjector<ModifyGroupActivity> modifyGroupActivityMembersInjector;
	  private MembersInjector<AddGroupActivity> addGroupActivityMembersInjector;
	  private MembersInjector<SingleFragmentActivity> singleFragmentActivityMembersInjector;

	  /**
	   * Reached only from Builder.build(), which passes itself after filling defaults. The assert
	   * fires only when the JVM runs with assertions enabled.
	   */
	  private DaggerApplicationComponent(Builder builder) {  
	    assert builder != null;
	    initialize(builder);
	  }

	  /**
	   * Start of the only way to get a component: builder(), then the setters, then build().
	   */
	  public static Builder builder() {  
	    return new Builder();
	  }

	  /**
	   * Order matters here. Each factory keeps the Provider references it is handed at create
	   * time, so a provider field must be assigned before any line that passes it on. Moving a
	   * line above its inputs would hand a null to the factory, and assigning the field later
	   * would not reach that factory. Nothing is built yet; each ScopedProvider calls its factory
	   * on the first get() and caches the result.
	   */
	  private void initialize(final Builder builder) {  
	    // Every later entry that needs the Application depends on this, so it comes first.
	    this.GetContextProvider = ScopedProvider.create(AppModule_GetContextFactory.create(builder.appModule));
	    this.getCredsUtilProvider = ScopedProvider.create(UtilsModule_GetCredsUtilFactory.create(builder.utilsModule, GetContextProvider));
	    this.getGsonProvider = ScopedProvider.create(GsonModule_GetGsonFactory.create());
	    this.getResourcesProvider = ScopedProvider.create(AppModule_GetResourcesFactory.create(builder.appModule, GetContextProvider));
	    // Factory for the plain Context used by most entries below. It is read from appModule and
	    // not derived from the Application entry above.
	    this.provideContextProvider = ScopedProvider.create(AppModule_ProvideContextFactory.create(builder.appModule));
	    // Takes no module instance, only the Application provider, so it works whatever
	    // ManagerModule or UtilsModule were supplied.
	    this.getSharedPreferencesProvider = ScopedProvider.create(SharedPreferencesModule_GetSharedPreferencesFactory.create(GetContextProvider));
	    this.getGoogleCloudMessagingProvider = ScopedProvider.create(UtilsModule_GetGoogleCloudMessagingFactory.create(builder.utilsModule, GetContextProvider));
	    // First step of the retrofit HTTP stack: pinner, then pinned client, then the
	    // authenticating OkClient, then the RestAdapter further down.
	    this.provideOkHttp2CertificatePinnerProvider = ScopedProvider.create(RestAdapterModule_ProvideOkHttp2CertificatePinnerFactory.create(builder.restAdapterModule, provideContextProvider));
	    this.provideOkHttpClientWithCertPinningProvider = ScopedProvider.create(RestAdapterModule_ProvideOkHttpClientWithCertPinningFactory.create(builder.restAdapterModule, provideContextProvider, provideOkHttp2CertificatePinnerProvider));
	    // The authenticating OkClient combines the pinned client with credentials, Gson and
	    // SharedPreferences. Its first get() therefore also creates CredsUtil, the Gson instance
	    // and the SharedPreferences entry if no one has asked for them yet.
	    this.provideAuthenticationHandlingOkClientProvider = ScopedProvider.create(RestAdapterModule_ProvideAuthenticationHandlingOkClientFactory.create(builder.restAdapterModule, provideContextProvider, provideOkHttpClientWithCertPinningProvider, getCredsUtilProvider, getGsonProvider, getSharedPreferencesProvider));
	    // One token store serves both the okhttp3 client and ApiCoordinator. Because both read the
	    // same cached instance, a token set through one is the one the other sees.
	    this.provideTokenStoreProvider = ScopedProvider.create(ApiModule_ProvideTokenStoreFactory.create(builder.apiModule));
	    this.provideCertificatePinnerProvider = ScopedProvider.create(ApiModule_ProvideCertificatePinnerFactory.create(builder.apiModule, provideContextProvider));
	    // The okhttp3 stack for ApiService is separate from the retrofit stack, with its own
	    // pinner built from the plain Context.
	    this.provideOkHttpClientProvider = ScopedProvider.create(ApiModule_ProvideOkHttpClientFactory.create(builder.apiModule, provideTokenStoreProvider, provideCertificatePinnerProvider));
	    // obServerModule is always the default instance created in build(), because the Builder
	    // has no setter for it.
	    this.provideURLProvider = ScopedProvider.create(ObServerModule_ProvideURLFactory.create(builder.obServerModule));
	    // ApiService is built from the okhttp3 client and the server URL. Its first get() creates
	    // the token store, the pinner and the client along the way.
	    this.provideApiServiceProvider = ScopedProvider.create(ApiModule_ProvideApiServiceFactory.create(builder.apiModule, provideOkHttpClientProvider, provideURLProvider));
	    // ApiCoordinator's first get() builds ApiService and, through it, the whole okhttp3 stack.
	    this.provideApiCoordinatorProvider = ScopedProvider.create(ApiModule_ProvideApiCoordinatorFactory.create(builder.apiModule, provideApiServiceProvider, provideTokenStoreProvider));
	    this.provideAudioSinkWriterProvider = ScopedProvider.create(BluetoothModule_ProvideAudioSinkWriterFactory.create(builder.bluetoothModule));
	    this.provideAudioSourceDefragmenterProvider = ScopedProvider.create(BluetoothModule_ProvideAudioSourceDefragmenterFactory.create(builder.bluetoothModule));
	    // The reader depends on the defragmenter, so the defragmenter entry is assigned on the
	    // line before.
	    this.provideAudioSourceReaderProvider = ScopedProvider.create(BluetoothModule_ProvideAudioSourceReaderFactory.create(builder.bluetoothModule, provideAudioSourceDefragmenterProvider));
	    this.provideGattHelperProvider = ScopedProvider.create(BluetoothModule_ProvideGattHelperFactory.create(provideContextProvider));
	    this.provideBluetoothReaderFactoryProvider = ScopedProvider.create(BluetoothModule_ProvideBluetoothReaderFactoryFactory.create(builder.bluetoothModule, provideContextProvider));
	    this.provideVoyagerFirmwareProgrammerProvider = ScopedProvider.create(BluetoothModule_ProvideVoyagerFirmwareProgrammerFactory.create(builder.bluetoothModule));
	    // One BluetoothCoordinator is shared by VoyagerPttDevice, PttDeviceSwitcher,
	    // AccessoryCoordinator, LegacyEventWrapper, several injectors and
	    // getBluetoothCoordinator(). Its first get() creates the sink writer, the defragmenter and
	    // reader, the GATT helper, the reader factory and the firmware programmer.
	    this.provideBluetoothCoordinatorProvider = ScopedProvider.create(BluetoothModule_ProvideBluetoothCoordinatorFactory.create(builder.bluetoothModule, provideContextProvider, provideAudioSinkWriterProvider, provideAudioSourceReaderProvider, provideGattHelperProvider, provideBluetoothReaderFactoryProvider, provideVoyagerFirmwareProgrammerProvider));
	    this.provideNotificationCoordinatorProvider = ScopedProvider.create(MainModule_ProvideNotificationCoordinatorFactory.create(builder.mainModule, provideContextProvider));
	    // One RxBus instance is handed to PttCoordinator, AccessoryCoordinator, UserCoordinator
	    // and GroupsCoordinator, so all of them hold the same bus object.
	    this.provideRxBusProvider = ScopedProvider.create(MainModule_ProvideRxBusFactory.create(builder.mainModule));
	    // The Voyager device wraps the shared BluetoothCoordinator instead of making its own.
	    this.provideVoyagerPttDeviceProvider = ScopedProvider.create(BluetoothModule_ProvideVoyagerPttDeviceFactory.create(builder.bluetoothModule, provideBluetoothCoordinatorProvider));
	    this.provideAudioRecorderProvider = ScopedProvider.create(InternalPttModule_ProvideAudioRecorderFactory.create(builder.internalPttModule));
	    this.provideAudioPlayerProvider = ScopedProvider.create(InternalPttModule_ProvideAudioPlayerFactory.create(builder.internalPttModule, provideContextProvider));
	    this.provideOpusCodecProvider = ScopedProvider.create(InternalPttModule_ProvideOpusCodecFactory.create(builder.internalPttModule));
	    // Encoder and decoder both take the same cached OpusCodec, so one codec object backs
	    // encoding and decoding.
	    this.provideOpusEncoderProvider = ScopedProvider.create(InternalPttModule_ProvideOpusEncoderFactory.create(builder.internalPttModule, provideOpusCodecProvider));
	    this.provideOpusDecoderProvider = ScopedProvider.create(InternalPttModule_ProvideOpusDecoderFactory.create(builder.internalPttModule, provideOpusCodecProvider));
	    // InternalPttDevice and AppTalkPttDevice on the next line receive the same recorder,
	    // player, encoder and decoder instances. Both devices therefore share one set of audio
	    // objects and not two.
	    this.provideInternalPttDeviceProvider = ScopedProvider.create(InternalPttModule_ProvideInternalPttDeviceFactory.create(builder.internalPttModule, provideContextProvider, provideAudioRecorderProvider, provideAudioPlayerProvider, provideOpusEncoderProvider, provideOpusDecoderProvider));
	    // Takes the same four audio inputs as InternalPttDevice but in a different argument order:
	    // player, decoder, recorder, encoder.
	    this.provideAppTalkPttDeviceProvider = ScopedProvider.create(InternalPttModule_ProvideAppTalkPttDeviceFactory.create(builder.internalPttModule, provideContextProvider, provideAudioPlayerProvider, provideOpusDecoderProvider, provideAudioRecorderProvider, provideOpusEncoderProvider));
	    this.provideAnalyticsProvider = ScopedProvider.create(AppModule_ProvideAnalyticsFactory.create(builder.appModule, provideContextProvider));
	    // Example of one first call: getPttDeviceSwitcher() creates the BluetoothCoordinator and
	    // its six parts, the Voyager device, the recorder, player, OpusCodec, encoder and decoder,
	    // both internal PTT devices and Analytics, then caches the switcher.
	    this.providePttDeviceSwitcherProvider = ScopedProvider.create(MainModule_ProvidePttDeviceSwitcherFactory.create(builder.mainModule, provideVoyagerPttDeviceProvider, provideInternalPttDeviceProvider, provideAppTalkPttDeviceProvider, provideBluetoothCoordinatorProvider, provideAnalyticsProvider));
	    // The PTT coordinator sits on top of the device switcher and the shared RxBus, so its
	    // first get() also triggers the whole switcher chain.
	    this.providePttCoordinatorProvider = ScopedProvider.create(MainModule_ProvidePttCoordinatorFactory.create(builder.mainModule, providePttDeviceSwitcherProvider, provideContextProvider, provideRxBusProvider));
	    // Pulls together the two largest chains: ApiCoordinator with the okhttp3 stack, and
	    // PttCoordinator with Bluetooth and every PTT device. This is why PhoneUtil, and through
	    // it the RestAdapter, is costly on first use.
	    this.provideAccessoryCoordinatorProvider = ScopedProvider.create(MainModule_ProvideAccessoryCoordinatorFactory.create(builder.mainModule, provideContextProvider, provideApiCoordinatorProvider, provideBluetoothCoordinatorProvider, provideNotificationCoordinatorProvider, provideRxBusProvider, providePttCoordinatorProvider, provideAnalyticsProvider));
	    // PhoneUtil must be assigned before the RestAdapter entry below, which takes it as an
	    // input.
	    this.providePhoneUtilProvider = ScopedProvider.create(MainModule_ProvidePhoneUtilFactory.create(builder.mainModule, provideAccessoryCoordinatorProvider, providePttDeviceSwitcherProvider));
	    // RestAdapter depends on PhoneUtil, which depends on AccessoryCoordinator and the device
	    // switcher. As a result, the first get() on TelneTecApi also builds the HTTP stacks, the
	    // Bluetooth coordinator, all three PTT devices, the PTT coordinator and the accessory
	    // coordinator.
	    this.provideRestAdapterProvider = ScopedProvider.create(RestAdapterModule_ProvideRestAdapterFactory.create(builder.restAdapterModule, GetContextProvider, provideAuthenticationHandlingOkClientProvider, getGsonProvider, getSharedPreferencesProvider, providePhoneUtilProvider));
	    // TelneTecApi is a thin cached layer over the RestAdapter. getTelneTecApi(), GcmUtil,
	    // UserCoordinator and OBAccountManager all receive this same instance.
	    this.getTelneTecApiProvider = ScopedProvider.create(TelneTecApiModule_GetTelneTecApiFactory.create(provideRestAdapterProvider));
	    // PackageInfo is read through the Application provider and is needed only by GcmUtil on
	    // the next line.
	    this.getPackageInfoProvider = ScopedProvider.create(UtilsModule_GetPackageInfoFactory.create(builder.utilsModule, GetContextProvider));
	    // Depends on TelneTecApi, so creating GcmUtil brings in the whole chain described above.
	    this.getGcmUtilProvider = ScopedProvider.create(UtilsModule_GetGcmUtilFactory.create(builder.utilsModule, getSharedPreferencesProvider, getGoogleCloudMessagingProvider, getTelneTecApiProvider, getPackageInfoProvider));
	    // StateManager comes only from managerModule, which build() requires to be set, and it has
	    // no other inputs.
	    this.getStateManagerProvider = ScopedProvider.create(ManagerModule_GetStateManagerFactory.create(builder.managerModule));
	    this.provideLocationCoordinatorProvider = ScopedProvider.create(MainModule_ProvideLocationCoordinatorFactory.create(builder.mainModule, provideContextProvider));
	    this.provideLocalStorageProvider = ScopedProvider.create(MainModule_ProvideLocalStorageFactory.create(builder.mainModule, provideContextProvider));
	    // UserCoordinator depends on both TelneTecApi and ApiCoordinator. Its first get()
	    // therefore builds both HTTP stacks plus the PTT chain reached through PhoneUtil.
	    this.provideUserCoordinatorProvider = ScopedProvider.create(MainModule_ProvideUserCoordinatorFactory.create(builder.mainModule, provideLocationCoordinatorProvider, getTelneTecApiProvider, provideApiCoordinatorProvider, provideRxBusProvider, provideLocalStorageProvider));
	    // The widest entry in the graph. Its first get() creates GcmUtil, StateManager, CredsUtil,
	    // TelneTecApi and UserCoordinator with everything they need. ProfileFragment injection and
	    // getOBAccountManager() both cause this.
	    this.getOBAccountManagerProvider = ScopedProvider.create(ManagerModule_GetOBAccountManagerFactory.create(builder.managerModule, provideContextProvider, getCredsUtilProvider, getGcmUtilProvider, getStateManagerProvider, getSharedPreferencesProvider, getTelneTecApiProvider, provideUserCoordinatorProvider, provideAnalyticsProvider));
	    // This factory takes neither a module nor other providers.
	    this.getSetupFlowRegisterProvider = ScopedProvider.create(SetupFlowEscapementModule_GetSetupFlowRegisterFactory.create());
	    this.getInputMethodManagerProvider = ScopedProvider.create(ManagerModule_GetInputMethodManagerFactory.create(builder.managerModule, GetContextProvider));
	    this.provideGalmerioUtilProvider = ScopedProvider.create(InternalPttModule_ProvideGalmerioUtilFactory.create(builder.internalPttModule, provideContextProvider));
	    // The Bluetooth service receives only the shared BluetoothCoordinator.
	    this.oBBluetoothServiceMembersInjector = OBBluetoothService_MembersInjector.create(provideBluetoothCoordinatorProvider);
	    // Must stay above the TelneTec injector, which is handed this provider. It shares the same
	    // BluetoothCoordinator and device switcher as everything else.
	    this.provideLegacyEventWrapperProvider = ScopedProvider.create(AppModule_ProvideLegacyEventWrapperFactory.create(builder.appModule, provideContextProvider, provideBluetoothCoordinatorProvider, providePttDeviceSwitcherProvider));
	    // Fills the application object with six coordinators. Injecting it therefore creates
	    // AccessoryCoordinator, ApiCoordinator, PttCoordinator, UserCoordinator, LocalStorage and
	    // LegacyEventWrapper, unless the injector reads them lazily.
	    this.telneTecMembersInjector = TelneTec_MembersInjector.create(provideAccessoryCoordinatorProvider, provideLegacyEventWrapperProvider, provideApiCoordinatorProvider, providePttCoordinatorProvider, provideUserCoordinatorProvider, provideLocalStorageProvider);
	    this.orionAccessoryActivity2MembersInjector = OrionAccessoryActivity2_MembersInjector.create(provideAccessoryCoordinatorProvider, provideBluetoothCoordinatorProvider, provideUserCoordinatorProvider, provideAnalyticsProvider);
	    // GroupsCoordinator is first needed by the OBEventService injector on the next line, so it
	    // is assigned just before it. It shares ApiCoordinator, LocalStorage and RxBus with the
	    // other coordinators.
	    this.provideGroupsCoordinatorProvider = ScopedProvider.create(MainModule_ProvideGroupsCoordinatorFactory.create(builder.mainModule, provideApiCoordinatorProvider, provideLocalStorageProvider, provideRxBusProvider));
	    // The event service gets the widest set of inputs of any injector, including the pinned
	    // retrofit-side client as well as the PTT and Bluetooth objects.
	    this.oBEventServiceMembersInjector = OBEventService_MembersInjector.create(provideAccessoryCoordinatorProvider, provideBluetoothCoordinatorProvider, provideOkHttpClientWithCertPinningProvider, provideGroupsCoordinatorProvider, provideUserCoordinatorProvider, providePttCoordinatorProvider, providePttDeviceSwitcherProvider, providePhoneUtilProvider);
	    this.groupsFragmentMembersInjector = GroupsFragment_MembersInjector.create(provideAccessoryCoordinatorProvider, providePttDeviceSwitcherProvider, provideAnalyticsProvider, provideBluetoothCoordinatorProvider);
	    this.prefsFragmentMembersInjector = PreferencesActivity$PrefsFragment_MembersInjector.create(provideAccessoryCoordinatorProvider, provideLocationCoordinatorProvider, provideUserCoordinatorProvider, providePttDeviceSwitcherProvider);
	    // Both Voyager stream classes receive the pinned retrofit-side client, not the okhttp3 one
	    // used by ApiService.
	    this.voyagerStreamSubscriberMembersInjector = VoyagerStreamSubscriber_MembersInjector.create(provideOkHttpClientWithCertPinningProvider, provideAnalyticsProvider);
	    this.oBNetworkMonitorServiceMembersInjector = OBNetworkMonitorService_MembersInjector.create(provideOkHttpClientWithCertPinningProvider, providePttDeviceSwitcherProvider);
	    this.voyagerStreamPublisherMembersInjector = VoyagerStreamPublisher_MembersInjector.create(provideOkHttpClientWithCertPinningProvider, provideAnalyticsProvider, providePhoneUtilProvider);
	    this.groupSettingsFragmentMembersInjector = GroupSettingsFragment_MembersInjector.create(provideGroupsCoordinatorProvider, provideUserCoordinatorProvider);
	    this.talkPreferencesActivityMembersInjector = TalkPreferencesActivity_MembersInjector.create(provideUserCoordinatorProvider);
	    // Handing this injector the OBAccountManager provider ties ProfileFragment to the widest
	    // chain in the graph.
	    this.profileFragmentMembersInjector = ProfileFragment_MembersInjector.create(provideUserCoordinatorProvider, provideAccessoryCoordinatorProvider, getOBAccountManagerProvider);
	    this.mainActivityMembersInjector = MainActivity_MembersInjector.create(providePttDeviceSwitcherProvider, provideAnalyticsProvider);
	    this.invitationsFragmentMembersInjector = InvitationsFragment_MembersInjector.create(providePttDeviceSwitcherProvider);
	    this.modifyGroupActivityMembersInjector = ModifyGroupActivity_MembersInjector.create(provideAnalyticsProvider);
	    this.addGroupActivityMembersInjector = AddGroupActivity_MembersInjector.create(provideAnalyticsProvider);
	    // SingleFragmentActivity gets only the device switcher, the same shared instance
	    // MainActivity and InvitationsFragment receive.
	    this.singleFragmentActivityMembersInjector = SingleFragmentActivity_MembersInjector.create(providePttDeviceSwitcherProvider);
	  }

	  @Override
	public Application getApplication() {  
	    // Returns the cached Application from appModule. Repeated calls return the same object.
	    return GetContextProvider.get();
	  }

	  @Override
	public CredsUtil getCredsUtil() {  
	    return getCredsUtilProvider.get();
	  }

	  @Override
	public Gson getGson() {  
	    return getGsonProvider.get();
	  }

	  @Override
	public Resources getResources() {  
	    return getResourcesProvider.get();
	  }

	  /**
	   * The first call may build most of the graph; see the OBAccountManager entry in initialize.
	   */
	  @Override
	public OBAccountManager getOBAccountManager() {  
	    return getOBAccountManagerProvider.get();
	  }

	  /**
	   * The first call builds the retrofit stack and, through PhoneUtil, the Bluetooth and PTT
	   * objects as well.
	   */
	  @Override
	public TelneTecApi getTelneTecApi() {  
	    return getTelneTecApiProvider.get();
	  }

	  /**
	   * Returns the single shared coordinator, the same object held by the PTT devices, the
	   * switcher and the injected services.
	   */
	  @Override
	public BluetoothCoordinator getBluetoothCoordinator() {  
	    return provideBluetoothCoordinatorProvider.get();
	  }

	  @Override
	public SharedPreferences getSharedPreferences() {  
	    return getSharedPreferencesProvider.get();
	  }

	  /**
	   * The accessor is named registry while the field is named register; both refer to the one
	   * cached SetupFlowEscapement.
	   */
	  @Override
	public SetupFlowEscapement getSetupFlowRegistry() {  
	    return getSetupFlowRegisterProvider.get();
	  }

	  @Override
	public StateManager getStateManager() {  
	    return getStateManagerProvider.get();
	  }

	  @Override
	public InputMethodManager getInputMethodManager() {  
	    return getInputMethodManagerProvider.get();
	  }

	  @Override
	public LocationCoordinator getLocationCoordinator() {  
	    return provideLocationCoordinatorProvider.get();
	  }

	  /**
	   * Returns the one switcher shared with every injected screen and service. The first call
	   * follows the chain traced in initialize.
	   */
	  @Override
	public PttDeviceSwitcher getPttDeviceSwitcher() {  
	    return providePttDeviceSwitcherProvider.get();
	  }

	  @Override
	public GalmerioUtil getGalmerioUtil() {  
	    return provideGalmerioUtilProvider.get();
	  }

	  @Override
	public Analytics getAnalytics() {  
	    return provideAnalyticsProvider.get();
	  }

	  /**
	   * Each inject overload fills the target's fields from the shared providers, and the target's
	   * own lifecycle is left alone. Calling it again on a new instance of the same type gives the
	   * same dependency objects.
	   */
	  @Override
	public void inject(OBBluetoothService bluetoothService) {  
	    oBBluetoothServiceMembersInjector.injectMembers(bluetoothService);
	  }

	  /**
	   * Injecting the application object can create most coordinators at once, so the call costs
	   * as much as their combined construction.
	   */
	  @Override
	public void inject(TelneTec telneTec) {  
	    telneTecMembersInjector.injectMembers(telneTec);
	  }

	  @Override
	public void inject(OrionAccessoryActivity2 target) {  
	    orionAccessoryActivity2MembersInjector.injectMembers(target);
	  }

	  /**
	   * Also creates GroupsCoordinator and PhoneUtil if they are not yet cached.
	   */
	  @Override
	public void inject(OBEventService eventService) {  
	    oBEventServiceMembersInjector.injectMembers(eventService);
	  }

	  @Override
	public void inject(GroupsFragment target) {  
	    groupsFragmentMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(PreferencesActivity.PrefsFragment target) {  
	    prefsFragmentMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(VoyagerStreamSubscriber target) {  
	    voyagerStreamSubscriberMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(OBNetworkMonitorService target) {  
	    oBNetworkMonitorServiceMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(VoyagerStreamPublisher target) {  
	    voyagerStreamPublisherMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(GroupSettingsFragment target) {  
	    groupSettingsFragmentMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(TalkPreferencesActivity target) {  
	    talkPreferencesActivityMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(ProfileFragment target) {  
	    profileFragmentMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(MainActivity target) {  
	    mainActivityMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(InvitationsFragment target) {  
	    invitationsFragmentMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(ModifyGroupActivity target) {  
	    modifyGroupActivityMembersInjector.injectMembers(target);
	  }

	  @Override
	public void inject(AddGroupActivity target) {  
	    addGroupActivityMembersInjector.injectMembers(target);
	  }

	  /**
	   * The last of the inject overloads. Each overload forwards to the MembersInjector built for
	   * its exact type in initialize.
	   */
	  @Override
	public void inject(SingleFragmentActivity target) {  
	    singleFragmentActivityMembersInjector.injectMembers(target);
	  }

	  /**
	   * Only four modules have setters. UtilsModule, ApiModule, ObServerModule, MainModule and
	   * InternalPttModule are always the default instances made in build(). Each setter keeps the
	   * last value passed.
	   */
	  public static final class Builder {
	    private AppModule appModule;
	    private UtilsModule utilsModule;
	    private RestAdapterModule restAdapterModule;
	    private ApiModule apiModule;
	    private ObServerModule obServerModule;
	    private BluetoothModule bluetoothModule;
	    private MainModule mainModule;
	    private InternalPttModule internalPttModule;
	    private ManagerModule managerModule;
	  
	    private Builder() {  
	    }
	  
	    /**
	     * Checks run in field order and default modules are written back into the Builder before
	     * later checks. Example: with only appModule and restAdapterModule set, utilsModule
	     * through internalPttModule are filled in, then the managerModule check throws. A later
	     * build() on the same Builder reuses those default module objects but still creates a new
	     * component with separate caches.
	     */
	    public ApplicationComponent build() {  
	      // AppModule is mandatory because both context providers and several other entries come
	      // from it.
	      if (appModule == null) {
	        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
	      }
	      // A missing UtilsModule is replaced by a new default instance instead of causing an
	      // error.
	      if (utilsModule == null) {
	        this.utilsModule = new UtilsModule();
	      }
	      // RestAdapterModule is mandatory; it supplies the whole retrofit stack.
	      if (restAdapterModule == null) {
	        throw new IllegalStateException(RestAdapterModule.class.getCanonicalName() + " must be set");
	      }
	      if (apiModule == null) {
	        this.apiModule = new ApiModule();
	      }
	      // The Builder has no setter for ObServerModule, so this default is always the one used.
	      if (obServerModule == null) {
	        this.obServerModule = new ObServerModule();
	      }
	      if (bluetoothModule == null) {
	        this.bluetoothModule = new BluetoothModule();
	      }
	      if (mainModule == null) {
	        this.mainModule = new MainModule();
	      }
	      if (internalPttModule == null) {
	        this.internalPttModule = new InternalPttModule();
	      }
	      // Checked last. A Builder missing only ManagerModule has already had its defaults filled
	      // in when this throws.
	      if (managerModule == null) {
	        throw new IllegalStateException(ManagerModule.class.getCanonicalName() + " must be set");
	      }
	      // The constructor runs initialize, which only wires providers; no module method runs
	      // until something calls get().
	      return new DaggerApplicationComponent(this);
	    }
	  
	    /**
	     * Preconditions.checkNotNull throws NullPointerException on null, so a null module is
	     * rejected here, not later in build().
	     */
	    public Builder appModule(AppModule appModule) {  
	      this.appModule = Preconditions.checkNotNull(appModule);
	      return this;
	    }
	  
	    /**
	     * Needed for StateManager, OBAccountManager and InputMethodManager; build() fails without
	     * it.
	     */
	    public Builder managerModule(ManagerModule managerModule) {  
	      this.managerModule = Preconditions.checkNotNull(managerModule);
	      return this;
	    }
	  
	    /**
	     * Optional. Without it build() uses a new BluetoothModule.
	     */
	    public Builder bluetoothModule(BluetoothModule bluetoothModule) {  
	      this.bluetoothModule = Preconditions.checkNotNull(bluetoothModule);
	      return this;
	    }
	  
	    /**
	     * Required. A null is rejected here, and leaving it unset makes build() throw
	     * IllegalStateException.
	     */
	    public Builder restAdapterModule(RestAdapterModule restAdapterModule) {  
	      this.restAdapterModule = Preconditions.checkNotNull(restAdapterModule);
	      return this;
	    }
	  }
	}
