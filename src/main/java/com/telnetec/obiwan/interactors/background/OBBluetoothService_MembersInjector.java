/*
 * Sets the bluetoothCoordinator field of an OBBluetoothService from a single provider, which the
 * constructor or create stores and injectMembers reads once per call.
 */
package com.telnetec.obiwan.interactors.background;

import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OBBluetoothService_MembersInjector implements MembersInjector<OBBluetoothService> {
  private final Provider<BluetoothCoordinator> bluetoothCoordinatorProvider;

  public OBBluetoothService_MembersInjector(
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider) {
    assert bluetoothCoordinatorProvider != null;
    this.bluetoothCoordinatorProvider = bluetoothCoordinatorProvider;
  }

  public static MembersInjector<OBBluetoothService> create(
      Provider<BluetoothCoordinator> bluetoothCoordinatorProvider) {
    return new OBBluetoothService_MembersInjector(bluetoothCoordinatorProvider);
  }

  @Override
  public void injectMembers(OBBluetoothService instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // onStartCommand uses this field without a null check, so injection has to happen before the
    // service receives a start command.
    instance.bluetoothCoordinator = bluetoothCoordinatorProvider.get();
  }
}
