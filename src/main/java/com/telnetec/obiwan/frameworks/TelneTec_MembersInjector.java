/*
 * Keeps one provider per injected coordinator field and, on each injectMembers call, asks every
 * provider for a value and writes it into the matching field of the given TelneTec. The static
 * create method forwards to the constructor with the same argument order, so callers get an
 * injector without naming the constructor.
 */
package com.telnetec.obiwan.frameworks;

import com.telnetec.obiwan.PttCoordinator;
import com.telnetec.obiwan.api.ApiCoordinator;
import com.telnetec.obiwan.coordinator.AccessoryCoordinator;
import com.telnetec.obiwan.coordinator.LegacyEventWrapper;
import com.telnetec.obiwan.coordinator.LocalStorage;
import com.telnetec.obiwan.coordinator.user.UserCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector that assigns TelneTec's protected coordinator fields from their providers.
 * The fields need non-private access for this assignment to compile.
 */
public final class TelneTec_MembersInjector implements MembersInjector<TelneTec> {
    /**
     * Consulted again on every injectMembers call, so whether a repeated injection gets the same
     * objects depends on each provider's scope.
     */
    private final Provider<AccessoryCoordinator> accessoryCoordinatorProvider;
    private final Provider<LegacyEventWrapper> legacyEventWrapperProvider;
    private final Provider<ApiCoordinator> apiCoordinatorProvider;
    private final Provider<PttCoordinator> pttCoordinatorProvider;
    private final Provider<UserCoordinator> userCoordinatorProvider;
    private final Provider<LocalStorage> localStorageProvider;

    public TelneTec_MembersInjector(
            Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
            Provider<LegacyEventWrapper> legacyEventWrapperProvider,
            Provider<ApiCoordinator> apiCoordinatorProvider,
            Provider<PttCoordinator> pttCoordinatorProvider,
            Provider<UserCoordinator> userCoordinatorProvider,
            Provider<LocalStorage> localStorageProvider) {  
        // These asserts run only when Java assertions are enabled; otherwise a null provider is
        // stored and fails later in injectMembers with a NullPointerException.
        assert accessoryCoordinatorProvider != null;
        this.accessoryCoordinatorProvider = accessoryCoordinatorProvider;
        assert legacyEventWrapperProvider != null;
        this.legacyEventWrapperProvider = legacyEventWrapperProvider;
        assert apiCoordinatorProvider != null;
        this.apiCoordinatorProvider = apiCoordinatorProvider;
        assert pttCoordinatorProvider != null;
        this.pttCoordinatorProvider = pttCoordinatorProvider;
        assert userCoordinatorProvider != null;
        this.userCoordinatorProvider = userCoordinatorProvider;
        assert localStorageProvider != null;
        this.localStorageProvider = localStorageProvider;
    }

    /**
     * Arguments are matched by position; the six provider types all differ, so a swapped pair does
     * not compile.
     */
    public static MembersInjector<TelneTec> create(
            Provider<AccessoryCoordinator> accessoryCoordinatorProvider,
            Provider<LegacyEventWrapper> legacyEventWrapperProvider,
            Provider<ApiCoordinator> apiCoordinatorProvider,
            Provider<PttCoordinator> pttCoordinatorProvider,
            Provider<UserCoordinator> userCoordinatorProvider,
            Provider<LocalStorage> localStorageProvider) {  
        return new TelneTec_MembersInjector(
                accessoryCoordinatorProvider,
                legacyEventWrapperProvider,
                apiCoordinatorProvider,
                pttCoordinatorProvider,
                userCoordinatorProvider,
                localStorageProvider);
    }

    @Override
    public void injectMembers(TelneTec instance) {  
        // Rejects a null target with a descriptive message before any provider is asked, so no
        // dependency is created.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // TelneTec.onCreate reads accessoryCoordinator, userCoordinator and localStorage right after
        // injection, so all of these must be assigned before it returns.
        instance.accessoryCoordinator = accessoryCoordinatorProvider.get();
        // Assigned in a fixed order with one get() per field; a provider that throws leaves the
        // later fields unset.
        instance.legacyEventWrapper = legacyEventWrapperProvider.get();
        instance.apiCoordinator = apiCoordinatorProvider.get();
        instance.pttCoordinator = pttCoordinatorProvider.get();
        instance.userCoordinator = userCoordinatorProvider.get();
        instance.localStorage = localStorageProvider.get();
    }
}
