/*
 * Declares what the setup component offers: injecting a SetupActivity and four getters for shared
 * objects. Extending DataBindingComponent lets the component be passed wherever data binding
 * expects one.
 */
package com.telnetec.obiwan.interactors.setup;

import android.content.SharedPreferences;
import android.databinding.DataBindingComponent;
import android.support.v4.content.LocalBroadcastManager;

import com.telnetec.obiwan.bluetooth.BluetoothCoordinator;
import com.telnetec.obiwan.presenters.setup.SetupActivityActionHandlers;
import com.telnetec.obiwan.routers.setup.SetupActivity;

public interface SetupActivityComponent extends DataBindingComponent {

  public void inject(SetupActivity setupActivity);

  public SetupActivityActionHandlers getActionHandlers();

  public LocalBroadcastManager getLocalBroadcastManager();

  public BluetoothCoordinator getBluetoothCoordinator();

  public SharedPreferences getSharedPreferences();

}
