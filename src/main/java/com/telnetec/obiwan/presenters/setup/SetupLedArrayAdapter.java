/*
 * Drives the accessory LED display during a Bluetooth scan. When animateBleScan becomes true on an
 * LED container that is not yet visible, it asks the Bluetooth coordinator for the closest
 * device's name. It converts that device's LED pairing sequence into drawable values and writes
 * one per LED view into the binding's LED state map. An empty seed array, and any sequence whose
 * length doesn't match the LED count, play the DEVICE_VERIFY_IN animation instead. The binding's
 * scanning flag is set true once subscribed and false on completion or error, and detaching the
 * container ends the subscription.
 */
package com.telnetec.obiwan.presenters.setup;

import android.databinding.BindingAdapter;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.telnetec.obiwan.bluetooth.BluetoothAccessory;
import com.telnetec.obiwan.databinding.AccessorySetupBinding;
import com.telnetec.obiwan.frameworks.util.VoyagerPairingUiUtil;
import com.telnetec.obiwan.interactors.setup.SetupActivityComponent;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Binding adapter to animate LEDs on the accessory.
 */
public class SetupLedArrayAdapter {

    private static final String TAG = SetupLedArrayAdapter.class.getSimpleName();

    /**
     * Data binding calls this when either attribute changes. The scan starts only when
     * shouldAnimate is true and the container is not yet visible, so a container already shown is
     * not scanned again.
     */
    @BindingAdapter(value = {"setupActivityComponent", "animateBleScan"})
    public static void setAnimateBleScan(final SetupActivityComponent setupActivityComponent, ViewGroup ledContainer,
                                         Boolean shouldAnimate) {
        Log.d(TAG, "Animating LEDs");
        final AccessorySetupBinding accessorySetupBinding = DataBindingUtil.findBinding(ledContainer);

        if (shouldAnimate == true && ledContainer.getVisibility() != View.VISIBLE) {

            // LED views sit at the odd child indices of the container
            final int ledEffectCount = ledContainer.getChildCount() / 2;
            final ObservableMap<Integer, Integer> ledStateMap = accessorySetupBinding.getLedStateMap();

            Log.d(TAG, "Searching for LEDs of closest accessory");
            final Subscription s = defineDotsObservable(setupActivityComponent, ledContainer, accessorySetupBinding, ledEffectCount, ledStateMap)
                    .subscribe(
                            drawableDots -> {
                                // Only a five-value LED sequence marks devices as found; the empty
                                // arrays from the fallback branch set it to false.
                                accessorySetupBinding.setScanFoundDevices((drawableDots.length == 5));
                                Timber.d("Got LED count: " + drawableDots.length);
                            },
                            onError -> {
                                Timber.e(onError, "Error getting LED values");
                                accessorySetupBinding.setIsScanning(false);
                                // On error the verify animation still runs, so the device and LEDs
                                // become visible.
                                SetupAnimatorManager.AnimationType.DEVICE_VERIFY_IN.composeAnimation(accessorySetupBinding).start();
                            },
                            () -> {
                                Timber.d("Finished getting LED values");
                                accessorySetupBinding.setIsScanning(false);
                            }

                    );

            accessorySetupBinding.setIsScanning(true);

            // Detaching the container cancels the scan, so no later emissions reach the binding of
            // a detached view.
            ledContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (null != s && !s.isUnsubscribed()) {
                        s.unsubscribe();
                    }
                }
            });
        }

    }

    private static Observable<int[]> defineDotsObservable(final SetupActivityComponent setupActivityComponent,
                                                          final ViewGroup ledContainer, final AccessorySetupBinding accessorySetupBinding,
                                                          final int ledEffectCount, final ObservableMap<Integer, Integer> ledStateMap) {
        return setupActivityComponent.getBluetoothCoordinator().getClosestBluetoothDeviceName()
                .map(deviceName -> VoyagerPairingUiUtil.getIntLedDrawableArrayFromSequenceString(BluetoothAccessory.getLedPairingSequenceString(deviceName)))
                .observeOn(Schedulers.computation())
                .delay(512, TimeUnit.MILLISECONDS)
                .startWith(new int[0])
                .switchMap(ints -> (ints.length != ledEffectCount) ?
                        Observable.just(1)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(integer -> SetupAnimatorManager.AnimationType.DEVICE_VERIFY_IN.composeAnimation(accessorySetupBinding).start())
                                .map(animatorSet -> new int[0])
                        :
                        Observable.just(ints)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(ints1 -> {
                                    // LED states are written only while the user hasn't clicked an
                                    // LED, each keyed by the id of the LED view at odd index 2j+1.
                                    if (!accessorySetupBinding.getLedClicked()) {
                                        for (int j = 0; j < ledEffectCount; ++j) {
                                            ledStateMap.put(ledContainer.getChildAt(j * 2 + 1).getId(), ints1[j]);
                                        }
                                    }
                                })
                )
                .defaultIfEmpty(new int[0])
                .observeOn(AndroidSchedulers.mainThread());
    }


}
