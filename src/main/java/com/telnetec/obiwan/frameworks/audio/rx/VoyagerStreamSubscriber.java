/*
 * Turns one push-to-talk event's media URL into a sequence of Orion packets published on a
 * ReplaySubject. run() checks the URL, sends an asynchronous authorized GET, and on response wraps
 * the body in a buffered stream. processVoyagerStream reads that stream in chunks into an
 * OrionPacketCreator, checks the four-byte magic string once, then emits every complete packet.
 * Failures report through reportError and end the subject with onError; end of stream or
 * stopStream ends it with onComplete. Because it is a ReplaySubject, a subscriber that arrives
 * late still receives every packet already emitted.
 */
package com.telnetec.obiwan.frameworks.audio.rx;

import android.content.Context;

import com.telnetec.obiwan.analytics.Analytics;
import com.telnetec.obiwan.core.TelneTecEvent;
import com.telnetec.obiwan.core.OrionPacket;
import com.telnetec.obiwan.core.PttDevice;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.telnetec.obiwan.frameworks.util.Util;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.reactivex.Observable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.subjects.ReplaySubject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import timber.log.Timber;

public class VoyagerStreamSubscriber {

    /**
     * Assigned by the injector inside the constructor and package-private so the injector can
     * reach them; run() and reportError use both.
     */
    OkHttpClient okHttpClient;
    Analytics analytics;

    private final TelneTecEvent pttTelneTecEvent;
    private final PttDevice currentPttDevice;
    private final Context context;
    /**
     * Can end only once; the hasComplete/hasThrowable checks before onComplete keep a second
     * terminal event from being sent.
     */
    private ReplaySubject<OrionPacket> orionPacketReplaySubject;
    /**
     * Reset at the start of each processVoyagerStream call and used only for the closing log line.
     */
    private int packetEmittedCount;

    public VoyagerStreamSubscriber(TelneTecEvent event, Context context, PttDevice currentPttDevice) {
        if (event == null) {
            throw new IllegalStateException("Ptt TelneTecEvent cannot be null");
        }
        this.pttTelneTecEvent = event;
        this.context = context;
        this.currentPttDevice = currentPttDevice;
        // The next statement injects okHttpClient and analytics, so the application context must
        // be a TelneTec and context must not be null.
        orionPacketReplaySubject = ReplaySubject.create();
        ((TelneTec)this.context.getApplicationContext()).getApplicationComponent().inject(this);
    }

    public void run() {
        String streamUrlStr = pttTelneTecEvent.getMedia();
        try {
            // The URL object only validates the string; a malformed URL ends the subject with
            // onError before any request is made.
            new URL(streamUrlStr);
        } catch (MalformedURLException malformedException) {
            Timber.e(malformedException, "Invalid PTT stream url");
            reportError("Malformed URL", true);
            orionPacketReplaySubject.onError(malformedException);
            return;
        }

        TelneTec.getRxStat().setStreamUrl(pttTelneTecEvent.getMedia());
        // This is a process-wide system property, so it applies beyond this one request.
        System.setProperty("http.keepAlive", "false");
        Request webRequest = new Request.Builder()
                .url(streamUrlStr)
                .addHeader("Authorization", TelneTec.getToken())
                .get()
                .build();

        // enqueue returns at once and runs the callbacks on an OkHttp worker thread, so the whole
        // read loop below runs off the caller's thread.
        okHttpClient.newCall(webRequest).enqueue(
            new Callback() {

                @Override
                public void onFailure(Request request, IOException exception) {
                    Timber.e(exception, "Error trying to GET media web request");
                    reportError("Error opening connection", true);
                    orionPacketReplaySubject.onError(exception);
                }

                @Override
                public void onResponse(Response response) {
                    try {
                        TelneTec.getRxStat().setStartRequest();
                        if (response.body().byteStream() == null) {
                            reportError("Error getting stream", true);
                            orionPacketReplaySubject.onError(new RuntimeException("Byte stream is null"));
                            Timber.e("Byte stream is null");
                            return;
                        }
                    } catch (IOException ioException) {
                        Timber.e(ioException, "Error reading byte stream");
                        reportError("Error opening connection", true);
                        orionPacketReplaySubject.onError(ioException);
                        return;
                    }
                    // Null when the phone is offline or the body stream throws; the body is then
                    // closed here because no stream will own it.
                    BufferedInputStream byteStream = parseResponseIntoStream(response);
                    if (byteStream == null) {
                        try {
                            response.body().close();
                        } catch (IOException closeException) {
                            Timber.e(closeException, "Error closing response body");
                        }
                        orionPacketReplaySubject.onError(new RuntimeException("Input stream is null"));
                        Timber.e("Input stream is null");
                        return;
                    }
                    // The start broadcast is sent only once a stream exists; processVoyagerStream
                    // then blocks this callback thread until the stream ends, and closeStreams
                    // broadcasts stop.
                    Util.broadcastMessage(context, "evt-ptt-audio-in-start", TelneTec.getGson().toJson(pttTelneTecEvent));
                    processVoyagerStream(byteStream);
                    closeStreams(byteStream);
                }
        });
    }

    /**
     * Ends the subject but does not close the network stream; if a read loop is still running, the
     * stop broadcast can also come later from closeStreams.
     */
    public void stopStream() {
        if (!orionPacketReplaySubject.hasComplete() && !orionPacketReplaySubject.hasThrowable())
            orionPacketReplaySubject.onComplete();
        notifyAudioDoneStreaming();
    }

    public Observable<OrionPacket> getOrionPacketObservable() {
        return orionPacketReplaySubject;
    }

    /**
     * Closing the BufferedInputStream also closes the wrapped body stream.
     */
    private void closeStreams(BufferedInputStream byteStream) {
        TelneTec.getRxStat().setEndPlayback();
        if (byteStream != null) {
            try {
                byteStream.close();
            } catch (IOException ioException) {
                Timber.e(ioException, "Error closing stream");
            }
        }
        notifyAudioDoneStreaming();
    }

    /**
     * A false flag makes this a no-op, as on the invalid magic string path.
     */
    private void reportError(String message, boolean notifyDeveloper) {
        if (notifyDeveloper) {
            analytics.trackRxFail(TelneTec.currentStream, message);
            Util.notifyUser(context, message, pttTelneTecEvent);
        }
    }

    /**
     * Returns a stream with a 1024-byte buffer only when the device reports a connection,
     * otherwise null; the IOException branch also records setStartResponse.
     */
    private BufferedInputStream parseResponseIntoStream(Response response) {
        if (PhoneUtil.isConnected(context)) {
            try {
                return new BufferedInputStream(response.body().byteStream(), 1024);
            } catch (IOException ioException) {
                Timber.e(ioException, "Trying to retrieve byte stream from response body");
                TelneTec.getRxStat().setStartResponse();
            }
        } else {
            Timber.e("Either phone is not connected to cell/wifi, or we've reached max attempts");
        }
        return null;
    }

    private void processVoyagerStream(BufferedInputStream byteStream) {

        // A new creator per stream, so the magic string is checked once per stream; later calls
        // return the cached type.
        OrionPacketCreator orionPacketCreator = new OrionPacketCreator();
        packetEmittedCount = 0;

        int tempBufferLength = 256;
        byte[] tempBuffer = new byte[tempBufferLength];
        int bytesReadCount = 0;
        int totalReadByteCount = 0;
        
        try {

            // Each read adds up to 256 bytes; at end of stream (-1), any partial packet still
            // buffered in the creator is dropped.
            while ((bytesReadCount = byteStream.read(tempBuffer)) != -1) {

                totalReadByteCount += bytesReadCount;
                orionPacketCreator.add(tempBuffer, 0, bytesReadCount);

                OrionPacketCreator.MagicStringType magicStringType = orionPacketCreator.verifyAndRemoveMagicString();

                // For example, a first read of 3 bytes returns NOT_ENOUGH_DATA and skips packet
                // extraction; the next read brings the total to at least 4, so the magic string is
                // checked and removed.
                if (magicStringType == OrionPacketCreator.MagicStringType.NOT_ENOUGH_DATA) {
                    continue;

                } else if (magicStringType == OrionPacketCreator.MagicStringType.INVALID) {
                    // The finally block still runs, but the subject has already failed, so no
                    // onComplete follows.
                    orionPacketReplaySubject.onError(new RuntimeException("Invalid stream: invalid magic stream"));
                    reportError("Orion stream has invalid magic stream", false);
                    Timber.e("Invalid magic string found in VoyagerStreamSubscriber");
                    return;
                }

                // There is a valid magic string. Try to retrieve all of the complete packets
                // from the stream as they become available.

                while (true) {

                    // Drains every complete packet now buffered: a leading length byte of 0x05
                    // needs 6 bytes present, otherwise null ends this drain until more data
                    // arrives.
                    OrionPacket currentOrionPacket = orionPacketCreator.getNextPacket();
                    if (currentOrionPacket == null) {
                        break;

                    } else {
                        orionPacketReplaySubject.onNext(currentOrionPacket);
                        packetEmittedCount++;
                    }
                }
            }

        } catch (IOException readException) {
            // A read error is reported but does not call onError; the finally block completes the
            // subject, so subscribers see normal completion with fewer packets.
            Timber.e(readException, "Can not download the Ptt RX file in VoyagerStreamSubscriber");
            reportError("Error reading incoming buffer", true);

        } catch (UndeliverableException undeliverableException) {
            Timber.e(undeliverableException, "VoyagerStreamSubscriber was Interrupted by call to stopStream() method.");

        } finally {
            // Sends exactly one terminal event whichever way the loop ended.
            if (!orionPacketReplaySubject.hasComplete() && !orionPacketReplaySubject.hasThrowable())
                orionPacketReplaySubject.onComplete();
        }

        Timber.d("Total bytes read from server: %d", totalReadByteCount);
        Timber.d("Total orion packets emitted: %d", packetEmittedCount);
    }

    private void notifyAudioDoneStreaming() {
        // The stop broadcast carries the media URL when the event has one.
        if (pttTelneTecEvent.getMedia() != null) {
            Util.broadcastMessage(context, "evt-ptt-audio-in-stop", pttTelneTecEvent.getMedia());
        } else {
            Util.broadcastMessage(context, "evt-ptt-audio-in-stop");
        }
    }
}
