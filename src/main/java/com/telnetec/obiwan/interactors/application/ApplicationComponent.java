package com.telnetec.obiwan.interactors.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.coordinator.location.LocationCoordinator;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.audio.rx.VoyagerStreamSubscriber;
import com.telnetec.obiwan.frameworks.audio.tx.VoyagerStreamPublisher;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.telnetec.obiwan.interactors.background.OBBluetoothService;
import com.telnetec.obiwan.interactors.network.OBNetworkMonitorService;
import com.telnetec.obiwan.internalptt.GalmerioUtil;
import com.telnetec.obiwan.presenters.groups.AddGroupActivity;
import com.telnetec.obiwan.presenters.groups.GroupsFragment;
import com.telnetec.obiwan.presenters.groups.ModifyGroupActivity;
import com.telnetec.obiwan.presenters.invitations.InvitationsFragment;
import com.telnetec.obiwan.presenters.main.MainActivity;
import com.telnetec.obiwan.presenters.preferences.OrionAccessoryActivity2;
import com.telnetec.obiwan.presenters.preferences.PreferencesActivity;
import com.telnetec.obiwan.presenters.preferences.TalkPreferencesActivity;
import com.telnetec.obiwan.presenters.profile.ProfileFragment;
import com.telnetec.obiwan.routers.setup.SetupFlowEscapement;
import com.telnetec.obiwan.venus.SingleFragmentActivity;
import com.telnetec.obiwan.venus.groupsettings.GroupSettingsFragment;

/**
 * Component exposing the objects provided by the application modules
 * ({@link AppModule}, {@link ManagerModule}).
 * <p/>
 * It can be injected into our {@link TelneTec application}.
 */
public interface ApplicationComponent {

    /**
     * Provides access to the {@link Application application}.
     *
     * @return application {@link Application}
     */
    Application getApplication();

    /**
     * Provides access to the application {@link Resources}.
     *
     * @return application {@link Resources}
     */
    Resources getResources();

    /**
     * Provides access to the TelneTec specific {@link SharedPreferences}.
     *
     * @return TelneTec specific {@link SharedPreferences}
     */
    SharedPreferences getSharedPreferences();

    /**
     * Provides access to the application specific {@link StateManager}.
     *
     * @return application specific {@link StateManager}
     */
    StateManager getStateManager();

    /**
     * Provides access to the application specific {@link Gson} instance.
     *
     * @return application specific {@link Gson}
     */
    Gson getGson();

    /**
     * Provides access to managing of input methods.
     *
     * @return {@link InputMethodManager input method manager}
     */
    InputMethodManager getInputMethodManager();

    /**
     * Provides access to TelneTec RESTful API.
     *
     * @return TelneTec {@link TelneTecApi REST API}
     */
    TelneTecApi getTelneTecApi();

    /**
     * Exposes CredsUtil to code that holds the component instead of an injected field.
     */
    CredsUtil getCredsUtil();

    /**
     * Provides access to managing TelneTec accounts.
     *
     * @return creating and managing TelneTec accounts
     */
    OBAccountManager getOBAccountManager();
    /**
     * Accessors for callers that read bindings straight from the component; each returns whatever
     * the component holds for that type.
     */
    BluetoothCoordinator getBluetoothCoordinator();
    Analytics getAnalytics();
    LocationCoordinator getLocationCoordinator();
    /**
     * Returns the SetupFlowEscapement binding; the method name does not match the type name.
     */
    SetupFlowEscapement getSetupFlowRegistry();
    PttDeviceSwitcher getPttDeviceSwitcher();
    GalmerioUtil getGalmerioUtil();

    /**
     * Called when TelneTec is launched
     */
    void inject(TelneTec app);
    /**
     * Member injection for the stream subscriber and publisher. Until inject runs on an instance,
     * its injected fields stay null.
     */
    void inject(VoyagerStreamSubscriber subscriber);
    void inject(VoyagerStreamPublisher publisher);
    /**
     * Each service must call inject on itself before it uses any injected field.
     */
    void inject(OBEventService obEventService);
    void inject(OBBluetoothService obBluetoothService);
    void inject(OBNetworkMonitorService obNetworkMonitorService);

    /**
     * Called when the interface for adding a new group is launched.
     *
     * @param activity interface for adding a new group
     */
    void inject(com.telnetec.obiwan.presenters.groups.AddGroupActivity activity);

    /**
     * Called when the list of groups is launched.
     *
     * @param fragment list of groups interface
     */
    void inject(com.telnetec.obiwan.presenters.groups.GroupsFragment fragment);

    /**
     * Called when the interface for modifying a group is launched.
     *
     * @param activity interface for modifying a group
     */
    void inject(com.telnetec.obiwan.presenters.groups.ModifyGroupActivity activity);

    /**
     * Called when the list of invitations are launched.
     *
     * @param fragment list of invitations
     */
    void inject(InvitationsFragment fragment);

    /**
     * Called when the main interface is launched.
     *
     * @param activity main interface
     */
    void inject(MainActivity activity);

    /**
     * Called when the Orion accessory flow is launched.
     *
     * @param activity Orion accessory flow interface
     */
    void inject(OrionAccessoryActivity2 activity);

    /**
     * Called when the preferences are being accessed.
     *
     * @param fragment preferences
     */
    void inject(PreferencesActivity.PrefsFragment fragment);

    /**
     * Called when the preferences are being accessed.
     *
     * @param activity preferences
     */
    void inject(TalkPreferencesActivity activity);

    /**
     * Called when the interface for modifying the user profile is launched.
     *
     * @param fragment interface for modifying the user profile
     */
    void inject(ProfileFragment fragment);

    /**
     * Injection is chosen by the parameter's declared type. A subclass passed here gets only the
     * fields SingleFragmentActivity declares, so a subclass with its own injected fields needs its
     * own overload.
     */
    void inject(SingleFragmentActivity activity);

    /**
     * Called when the interface for modifying group settings is launched.
     *
     * @param fragment interface for modifying group settings
     */
    void inject(GroupSettingsFragment fragment);
}
