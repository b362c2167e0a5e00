/*
 * Produces the PttDeviceSwitcher from five collaborators: the Voyager, internal and AppTalk PTT
 * devices, the BluetoothCoordinator and Analytics. Each comes from a provider captured at
 * construction and is passed to MainModule.providePttDeviceSwitcher, and the result is checked to
 * be non-null. The PhoneUtil and PttCoordinator factories in this package both take a
 * Provider<PttDeviceSwitcher>, which is the type this class implements.
 */
package com.telnetec.obiwan.coordinator;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.bluetooth.VoyagerPttDevice;
import com.telnetec.obiwan.internalptt.AppTalkPttDevice;
import com.telnetec.obiwan.internalptt.InternalPttDevice;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MainModule_ProvidePttDeviceSwitcherFactory implements Factory<PttDeviceSwitcher> {
  private final MainModule module;
  private final Provider<VoyagerPttDevice> voyagerPttDeviceProvider;
  private final Provider<InternalPttDevice> internalPttDeviceProvider;
  private final Provider<AppTalkPttDevice> appTalkPttDeviceProvider;
  private final Provider<BluetoothCoordinator> bluetoothCoordinatorProvider;
  private final Provider<Analytics> analyticsProvider;

  /**
   * Each argument is checked by an assert that runs only with assertions enabled. Without them a
   * null provider is stored silently and fails only when get() calls it.
   */
  public MainModule_ProvidePttDeviceSwitcherFactory(MainModule module,
      Provider<VoyagerPttDevice> voyagerPttDeviceProvider,
      Provider<InternalPttDevice> internalPttDeviceProvider,
      Provider<AppTalkPttDevice> appTalkPttDeviceProvider,
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider,
      Provider<Analytics> analyticsProvider) {
    assert module != null;
    this.module = module;
    assert voyagerPttDeviceProvider != null;
    this.voyagerPttDeviceProvider = voyagerPttDeviceProvider;
    assert internalPttDeviceProvider != null;
    this.internalPttDeviceProvider = internalPttDeviceProvider;
    assert appTalkPttDeviceProvider != null;
    this.appTalkPttDeviceProvider = appTalkPttDeviceProvider;
    assert bluetoothCoordinatorProvider != null;
    this.bluetoothCoordinatorProvider = bluetoothCoordinatorProvider;
    assert analyticsProvider != null;
    this.analyticsProvider = analyticsProvider;
  }

  @Override
  public PttDeviceSwitcher get() {
    // All five providers are resolved left to right before the module method runs, so a provider
    // that throws stops the call before later ones are touched. A null switcher raises
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(module.providePttDeviceSwitcher(
        voyagerPttDeviceProvider.get(), internalPttDeviceProvider.get(), appTalkPttDeviceProvider.get(),
            bluetoothCoordinatorProvider.get(), analyticsProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor. It returns the Factory interface type, so
   * callers see only get().
   */
  public static Factory<PttDeviceSwitcher> create(MainModule module,
      Provider<VoyagerPttDevice> voyagerPttDeviceProvider,
      Provider<InternalPttDevice> internalPttDeviceProvider,
      Provider<AppTalkPttDevice> appTalkPttDeviceProvider,
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider,
      Provider<Analytics> analyticsProvider) {
    return new MainModule_ProvidePttDeviceSwitcherFactory(module, voyagerPttDeviceProvider,
        internalPttDeviceProvider, appTalkPttDeviceProvider, bluetoothCoordinatorProvider, analyticsProvider);
  }
}
