/*
 * Publishes one push-to-talk transmission. initializeTransportStream opens an asynchronous chunked
 * HTTP PUT to TelneTec.currentStream. When OkHttp asks for the body, writeTo keeps the sink, posts
 * the PTT event through the API client, then blocks while feeding the sink packets from the
 * observable. The stream starts with the magic string and ends at the first empty packet; each
 * write is retried with pauses, and once one packet runs out of retries the rest are dropped. When
 * the server responds, closeTransportStreams closes the streams, records the byte totals in the
 * shared tx stat and queues that stat as JSON with the StateManager, while PostPttResponseCallback
 * retries the PTT event post on its own.
 */
package com.telnetec.obiwan.frameworks.audio.tx;

import android.content.Context;
import android.media.AudioRecord;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.core.TelneTecEvent;
import com.telnetec.obiwan.core.OrionPacket;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.StateManager;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.audio.rx.OrionPacketCreator;
import com.telnetec.obiwan.frameworks.util.DataUtil;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;

import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Streams Orion packets to the server over a chunked HTTP PUT and posts the PTT event for the active group.
 */
public class VoyagerStreamPublisher extends Thread {

    private final static String TAG = VoyagerStreamPublisher.class.getSimpleName();
    private Context mContext;
    protected Analytics analytics;
    private String activeGroupId;
    protected OkHttpClient okHttpClient;
    protected PhoneUtil phoneUtil;
    /**
     * OkHttp's request body sink, assigned in writeTo; it stays null until OkHttp starts sending
     * the body, which is why closeTransportStreams checks it.
     */
    private BufferedSink sink;
    /**
     * Response body stream of the PUT, set in onResponse just before closeTransportStreams closes
     * it.
     */
    private InputStream inputStream;
    /**
     * Sum of the lengths of every packet handed to writePacketToSink, the magic string header
     * included.
     */
    private long totalTxBytes = 0;
    private PostPttResponseCallback pttPostResponseCallback;
    /**
     * Retry count of the most recent packet write, one higher once its attempts are exhausted.
     * writePacketToSink resets it to 0 for each packet, so it reflects only the last packet.
     */
    private int writeToSinkAttempts;
    /**
     * Source of the audio packets; writePacketQueueToSink subscribes to it, and a packet whose
     * full-packet byte array is empty ends the upload.
     */
    private Observable<OrionPacket> orionPacketObservable;
    private boolean isStreamEncrypted;
    /**
     * Stream key carried by the PTT event; set it before the transport starts, because
     * sendPostPttMessage reads it from inside writeTo.
     */
    private String pttSourceStreamKey;
    /**
     * Number of OrionPackets the observable emitted during the last upload; the magic string
     * header is not counted because it is inserted after the counting step.
     */
    private int packetEmittedCount;
    private AudioRecord audioRecorder = null;

    /**
     * The context's application must be TelneTec, whose component injects okHttpClient, analytics
     * and phoneUtil; activeGroupId is read once here for the tx stat, whereas sendPostPttMessage
     * reads the preference again on every post.
     */
    public VoyagerStreamPublisher(final Context context, final Observable<OrionPacket> orionPacketObservable, final boolean isStreamEncrypted) {
        mContext = context;
        pttPostResponseCallback = new PostPttResponseCallback();
        activeGroupId = PreferenceManager.getDefaultSharedPreferences(context).getString("activeGroupId", null);
        this.orionPacketObservable = orionPacketObservable;
        this.isStreamEncrypted = isStreamEncrypted;
        ((TelneTec) context.getApplicationContext()).getApplicationComponent().inject(VoyagerStreamPublisher.this);
    }

    public void setPttSourceStreamKey(final String sourceStreamKey){
        pttSourceStreamKey = sourceStreamKey;
    }

    private void writePacketQueueToSink() {

        packetEmittedCount = 0;

        // Order matters: counting comes before startWith, so the header is not counted, and
        // takeWhile comes after it, so the header is written first and the first zero-length
        // packet ends the stream without being written. blockingForEach keeps the OkHttp writer
        // thread inside writeTo until the stream ends, which holds the PUT body open.
        orionPacketObservable
                .doOnNext(new Consumer<OrionPacket>() {
                    @Override
                    public void accept(OrionPacket orionPacket) {
                        packetEmittedCount++;
                    }
                })
                .map(new Function<OrionPacket, byte[]>() {
                    @Override
                    public byte[] apply(OrionPacket packet) {
                        return packet.getFullPacket();
                    }
                })
                .startWith(OrionPacketCreator.getMagicString(isStreamEncrypted))
                .takeWhile(new Predicate<byte[]>() {
                    @Override
                    public boolean test(byte[] packet) {
                        return packet.length != 0;
                    }
                })

                .blockingForEach(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] packet) {
                        /**
                         * Streams out the packets to the sink (server), blocking until an empty
                         * packet ends the stream. Packets are skipped once the write attempts are exhausted.
                         */
                        if (VoyagerStreamPublisher.this.writeToSinkAttempts <= 4) {
                            // Exhaustion leaves the counter at 5, above the limit of 4. Only
                            // writePacketToSink resets the counter, so every later packet of this
                            // upload is still read from the observable but never sent.
                            VoyagerStreamPublisher.this.writePacketToSink(packet);
                            VoyagerStreamPublisher.this.totalTxBytes += packet.length;
                        }
                    }
                });
    }

    private void writePacketToSink(byte[] packet) {
        // Reset for each packet, so failures on earlier packets do not count against this one.
        writeToSinkAttempts = 0;

        while (true) {

            try {
                // Flushing after each write pushes the packet to the server at once instead of
                // leaving it buffered in the sink.
                sink.write(packet, 0, packet.length);
                sink.flush();
                Timber.v("	Successfully wrote packet to sink");
                break;
            } catch (IOException e) {
                Timber.w(e,"Failed to write to sink on attempt: %d", writeToSinkAttempts);

                // Trace for a sink that keeps failing: attempts 0 through 3 each increment the
                // counter and pause 2 s, and attempt 4 passes this check. A packet therefore gets
                // five writes and about 8 s of pauses before reportError.
                if (writeToSinkAttempts > 3) {
                    String failReason = "PostPttEvent failed PUT failed";
                    Timber.e(e,"Write packet to sink failed after max attempts. Finishing writing packet to sink");
                    reportError(failReason);
                    // Incrementing to 5 here is what makes the caller skip the remaining packets.
                    writeToSinkAttempts++;
                    break;
                }

                writeToSinkAttempts++;

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interruptedException) {

                    // An interrupted pause is only logged; catching the exception clears the
                    // interrupt status, and the next write attempt runs at once.
                    Timber.e(interruptedException,"Error trying to sleep thread");
                }
            }
        }
    }

    /**
     * Does nothing without a current stream URL. Otherwise it starts the tx timing and stats and
     * hands the PUT to OkHttp's asynchronous dispatcher; the body, the PTT post and the packet
     * upload all run later on the call's thread, not in this method.
     */
    public void initializeTransportStream() {

        if (TelneTec.currentStream == null) {

            Log.e(TAG, "Stream URL is null, leaving");
            return;
        }

        analytics.startTimingForTxResult();
        TelneTec.getTxStat().setStartPtt();
        TelneTec.getTxStat().setStreamUrl(TelneTec.currentStream);

        TelneTec.getTxStat().setGroupID(activeGroupId);

        // contentLength is not overridden, so OkHttp treats the body length as unknown, which fits
        // the chunked Transfer-Encoding header below.
        RequestBody reqBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("audio/ogg");
            }

            @Override
            public void writeTo(final BufferedSink sink) {

                // The sink must be stored before any write, because writePacketToSink and
                // closeTransportStreams use the field, not this parameter.
                VoyagerStreamPublisher.this.sink = sink;
                // The PTT event is posted once the body starts, before the first packet is
                // written.
                afterTransportInit();
                writePacketQueueToSink();
            }
        };

        Request request = new Request.Builder()
                .url(TelneTec.currentStream)
                .addHeader("Authorization", TelneTec.getToken())
                .addHeader("Expect", "100-continue")
                .addHeader("Transfer-Encoding", "chunked")
                .addHeader("User-Agent", phoneUtil.getCustomUserAgent())
                .addHeader("connection", "close")
                .put(reqBody)
                .build();

        final Call call = okHttpClient.newCall(request);

        // On failure there is only a log entry: the streams are not closed here, and no stats are
        // recorded or queued.
        call.enqueue(new Callback() {
                         @Override
                         public void onFailure(Request request, IOException e) {
                             Timber.e(e,"Failed to post PTT to server");

                         }

                         @Override
                         public void onResponse(Response response) throws IOException {

                             // A non-success status is only logged; the body is still read, and
                             // the close-out and stat delivery still run.
                             if (!response.isSuccessful()) {
                                 Timber.e("Post response with code: %d", response.code());
                             }

                             inputStream = response.body().byteStream();

                             closeTransportStreams();
                         }
                     }
        );
        // Runs right after the call is queued, so it marks queuing, not a connected transport.
        TelneTec.getTxStat().setTransportReady();
    }

    /**
     * Called from writeTo, so both steps run on the OkHttp writer thread once the request body
     * starts.
     */
    private void afterTransportInit() {

        sendPostPttMessage();
        TelneTec.getTxStat().setStartTransport();
    }

    /**
     * An IOException while closing the sink closes the input stream and returns early, which skips
     * the stats and the queued PTT entry. An interrupted pause instead goes through closeAllConnections and
     * then carries on.
     */
    private void closeTransportStreams() {

        Timber.d("Closing transport stream");

        try {
            if (sink != null) {
                sink.close();
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            Timber.e(e,"Error trying to sleep thread");
            closeAllConnections(sink, audioRecorder);
        } catch (IOException e) {
            Timber.e(e,"Error trying to close sink");
            try {
                inputStream.close();
            } catch (IOException closeException) {
                Timber.e(closeException,"Error trying to close input stream");
            }
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            Timber.e(e,"Error trying to close input stream");
        }


        // Only an initialized recorder is stopped and released; stop on an uninitialized
        // AudioRecord throws IllegalStateException.
        if (audioRecorder != null && audioRecorder.getState() != AudioRecord.STATE_UNINITIALIZED) {
            audioRecorder.stop();
            audioRecorder.release();
        }

        Timber.d("Total orion packets received: %d", packetEmittedCount);
        Timber.d("Total bytes written to server: %d", totalTxBytes);
        // Reached whenever the sink closes without an IOException, whatever HTTP status was
        // logged.
        analytics.trackTxSuccess(TelneTec.currentStream, totalTxBytes);
        TelneTec.getTxStat().setBytes(totalTxBytes);
        // setBytes and setEndStream run before deliverStat and before the Gson serialization
        // below, so both carry the final byte count and the end of stream.
        TelneTec.getTxStat().setEndStream();
        TelneTec.deliverStat(TelneTec.getTxStat());



        StateManager stateManager = ((TelneTec) mContext.getApplicationContext()).getStateManager();
        // The whole tx stat object is queued as a JSON string.
        stateManager.addPttToQueue(TelneTec.getGson().toJson(TelneTec.getTxStat()));
    }

    /**
     * Steps run in order, and the first IOException or InterruptedException ends the sequence with
     * a log entry, so a failing flush leaves the close and the recorder steps undone.
     */
    private void closeAllConnections(BufferedSink sink, AudioRecord audioRecord) {
        try {
            sink.flush();
            sink.close();
            Thread.sleep(500);

            if (audioRecord != null && AudioRecord.RECORDSTATE_RECORDING == audioRecord.getState()) {
                audioRecord.stop();
                audioRecord.release();
            }
        } catch (IOException | InterruptedException e) {

            Log.e(TAG, "Error while closing all connections ", e);
        }
    }

    /**
     * Builds the event from the current stream URL, the group id read from preferences at this
     * moment, the user id, the time in seconds and the stream key. It posts with the one shared
     * callback instance, so every retry shares that instance's attempt counter.
     */
    private void sendPostPttMessage() {
        TelneTecEvent pttEvent = new TelneTecEvent();
        pttEvent.setMedia(TelneTec.currentStream);

        String activeGroupId = PreferenceManager.getDefaultSharedPreferences(mContext).getString("activeGroupId", null);
        pttEvent.setId(activeGroupId);
        pttEvent.setSender(TelneTec.getUserId_2());
        pttEvent.setTs(DataUtil.getSeconds());
        pttEvent.setStreamKey(pttSourceStreamKey);
        TelneTecApi telneTecApiManager = TelneTec.getApiClient();
        telneTecApiManager.postPtt(TelneTec.getToken(), activeGroupId, pttEvent, pttPostResponseCallback);
    }

    /**
     * Shared failure path for packet writes and PTT posts: a user notice, an analytics failure
     * entry and an evt-tx-error broadcast.
     */
    private void reportError(final String errorString) {
        Util.notifyUser(mContext, errorString);
        analytics.trackTxFail(TelneTec.currentStream, errorString);
        Util.broadcastMessage(mContext, "evt-tx-error");
    }

    /**
     * Retry policy for the PTT event post: 409 is ignored, 404 is reported without a retry, and
     * any other failure, including one with no response, is retried.
     */
    protected class PostPttResponseCallback implements retrofit.Callback<retrofit.client.Response> {

        /**
         * Retries done so far; the same instance serves every post of this publisher, and nothing
         * here resets the count.
         */
        private int attempt;


        @Override
        public void success(final retrofit.client.Response response, final retrofit.client.Response secondResponse) {

            TelneTec.getTxStat().setTransmitPtt();
        }

        @Override
        public void failure(final RetrofitError retrofitError) {

            if (retrofitError != null && retrofitError.getResponse() != null) {
                Log.e(TAG, "Error on PTT Post, code: " + retrofitError.getResponse().getStatus());

                // A 409 returns quietly, with no error report and no retry.
                if (retrofitError.getResponse().getStatus() == 409) {
                    return;
                } else if (retrofitError.getResponse().getStatus() == 404) {
                    retrofitError.printStackTrace();
                    String failReason = "PostPttEvent failed 404 Returned";
                    reportError(failReason);
                    return;
                }
            }

            // Trace: failures with attempt at 0, 1 and 2 each increment it, wait 2 s and post
            // again. The fourth failure sees 3 and reports, so the event is posted at most four
            // times.
            if (attempt >= 3) {
                Log.e(TAG, "PTT Post failed");
                String failReason = "PostPttEvent failed Max attempts reached";
                reportError(failReason);
                return;
            }

            // The pause blocks the thread that delivers this callback. If the pause is
            // interrupted, attempt has already been incremented, but no new post is sent and no
            // error is reported.
            try {
                attempt++;
                Thread.sleep(2000);
                sendPostPttMessage();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error sleeping thread", e);
            }
        }
    }
}
