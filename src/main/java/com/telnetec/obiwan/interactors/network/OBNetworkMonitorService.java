package com.telnetec.obiwan.interactors.network;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.telnetec.obiwan.PttDeviceSwitcher;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.Constants;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.ServiceUtil;
import com.telnetec.obiwan.interactors.application.helpers.OBEventService;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import timber.log.Timber;

/**
 * When started, the service waits and checks whether the network and the server are back.
 * If they are and the event channel is still down, the event service is restarted.
 * If the network is not available, the service stops trying.
 */
public class OBNetworkMonitorService extends IntentService {

    // Necessary for the re-try mechanizm
    private static long attemptFrequency = 1000 * 5;  // re-try delay in milliseconds
    /**
     * These fields are injected in onHandleIntent, not onCreate, so they are null until the first
     * intent arrives.
     */
    protected OkHttpClient okHttpClient;
    protected PttDeviceSwitcher pttDeviceSwitcher;

    /**
     * retryAttempt's parameter of the same name hides this field. retryAttempt copies it here on
     * entry; later assignments inside retryAttempt change only the local. updateRetryTimeout reads
     * this field.
     */
    private boolean keepTrying = false;

    /**
     * The name is the worker thread's name. Intents are handled one at a time on that thread, so
     * the blocking sleep and HTTP call stay off the main thread.
     */
    public OBNetworkMonitorService() {
        super("NetworkMonitorService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ((TelneTec) getApplicationContext()).getApplicationComponent().inject(this);

        Timber.d("onHandleIntent() with base URL:" + Constants.TELNETEC_BASE_URL);

        // In case the Ptt device is ready, we should attempt to reconnect
        if (pttDeviceSwitcher.getCurrentPttDevice().isReady()) {
            retryAttempt(true);
        }
    }

    /**
     * Waits, checks the server and restarts the event service once the server is reachable.
     *
     * @param keepTrying whether to start the retry loop
     */
    private void retryAttempt(boolean keepTrying) {

        Timber.d("retryAttempt()");
        this.keepTrying = keepTrying;

        // This is read once, before the loop. If it is null, the loop ends on its first pass with
        // no wait and no request.
        String activeGroupId = PreferenceManager.getDefaultSharedPreferences(this).getString("activeGroupId", null);

        // Device readiness is rechecked on every pass. IOException and InterruptedException keep
        // the loop going with an updated delay.
        while (keepTrying && pttDeviceSwitcher.getCurrentPttDevice().isReady()) {

            Timber.v("retryAttempt iteration");

            try {

                // We cannot hit the API until we have the groupId.
                if (activeGroupId == null) {
                    Timber.d("breaking retryAttempt loop because we don't have an activeGroupId available");
                    break;
                }

                Timber.d("Attempt to reconnect in: " + attemptFrequency / 1000 + " seconds (attemptFreq =  " + attemptFrequency + ")");

                // The wait comes before every check, so at the default the first request goes out
                // 5 seconds after start.
                Thread.sleep(attemptFrequency);

                Timber.d("Try to reconnect to group: " + activeGroupId);

                // Only logged. The reachability request below targets the base URL.
                String listeningUrl = Constants.TELNETEC_BASE_URL + "/ptt/" + activeGroupId;

                Timber.d("Listening on: " + listeningUrl);

                boolean isNetworkConnected = PhoneUtil.isConnected(getApplicationContext());

                Timber.d("Is network available:  " + isNetworkConnected);

                if (isNetworkConnected) {

                    // Test the connection with a request
                    Request request = new Request.Builder()
                            .url(Constants.TELNETEC_BASE_URL)
                            .addHeader("Authorization", TelneTec.getToken())
                            .build();

                    Response response = okHttpClient.newCall(request).execute();
                    response.body().close();

                    // A non-success response leaves the method entirely, so this intent makes no
                    // more attempts.
                    if (response != null && response.isSuccessful()) {
                        Timber.d("Server is back online, we should retry");
                    } else {
                        Timber.e("Error from server: " + response.code());
                        updateRetryTimeout();
                        return;
                    }

                } else {
                    // Reset everything
                    Timber.d("Not available, reset and return");
                    keepTrying = false;
                    // attemptFrequency is static, so the delay carries over between intents and
                    // instances. It is reset here.
                    attemptFrequency = 1000 * 5;
                    return;
                }

                // If the channel is already open nothing is restarted, and the loop still ends.
                if (TelneTec.isApiChannelStateOpen()) {
                    Timber.d("Event channel is up already, skipping.");
                } else {
                    Timber.d("Event channel is still down proceed with restart");
                    // This should stop the TelneTecEventService from running
                    Timber.d("Stopping TelneTecEventService due to previous internet connection lost");

                    Timber.d("AND-2224 Stopping TelneTecEventService due to previous internet connection lost");
                    // The stop comes first so the start below creates a fresh service. If the
                    // channel had timed out, the service stays stopped.
                    ServiceUtil.stopService(getApplicationContext(), OBEventService.class);
                    if (!TelneTec.hasChannelTimedOut()) {
                        Timber.d("AND-2224 Restarting OBEventService");
                        ServiceUtil.startService(getApplicationContext(), OBEventService.class);
                    } else {
                        Timber.d("TelneTecEventService was not started, application timed out previously");
                    }
                }

                // The server is reachable again, stop retrying
                keepTrying = false;

                attemptFrequency = 1000 * 5;

            } catch (IOException ioException) {
                Timber.e(ioException, "Error on retry attempt");
                updateRetryTimeout();
            } catch (InterruptedException interruptedException) {
                // The interrupt is logged and the loop continues with the next wait.
                Timber.e(interruptedException, "Error on retry attempt");
                updateRetryTimeout();
            }
        }
    }

    /**
     * Updates the frequency at which we retry.
     */
    private void updateRetryTimeout() {
        Timber.d("updateRetryTimeout()");
        if (keepTrying == true) {
            // Doubling goes 5 s, 10, 20, 40, then 80. Since 80 s exceeds 50 s it is reset to 5 s,
            // so 40 s is the longest wait used.
            attemptFrequency = attemptFrequency * 2;
        } else {
            attemptFrequency = 1000 * 5;
        }

        // Start over once the delay exceeds 50 seconds
        if (attemptFrequency > (10000 * 5)) {
            Timber.d("We reset retry frequency back to default after 2 minutes");
            attemptFrequency = 1000 * 5;
        }

        Timber.d("Will try again after: " + attemptFrequency / 1000 + " seconds");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Timber.d("Application removed from recent apps, cleaning up");
        // Ends this service when the user removes the app's task.
        stopSelf();
    }
}
