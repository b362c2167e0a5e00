package com.telnetec.obiwan.internalptt;

import android.content.Context;

import com.telnetec.obiwan.frameworks.opus.OpusCodec;
import com.telnetec.obiwan.internalptt.audio.AudioPlayer;
import com.telnetec.obiwan.internalptt.audio.AudioRecorder;
import com.telnetec.obiwan.internalptt.audio.OpusDecoder;
import com.telnetec.obiwan.internalptt.audio.OpusEncoder;

/**
 * Module providing {@link InternalPttDevice} and {@link InternalPttDevice}'s dependencies
 */
public class InternalPttModule {
    /**
     * Provides the {@link AudioPlayer} used by the module.
     *
     * @return an instance of {@link AudioPlayer}
     */
    AudioPlayer provideAudioPlayer(Context context) {
        return new AudioPlayer(context);
    }

    /**
     * Provides the {@link AudioRecorder} used by the module.
     *
     * @return an instance of {@link AudioRecorder}
     */
    AudioRecorder provideAudioRecorder() {
        return new AudioRecorder();
    }

    /**
     * Provides an instance of {@link InternalPttDevice}
     *
     * @return an instance of {@link InternalPttDevice}
     */
    InternalPttDevice provideInternalPttDevice(Context context, AudioRecorder audioRecorder,
                                               AudioPlayer audioPlayer, OpusEncoder opusEncoder,
                                               OpusDecoder opusDecoder) {
        return new InternalPttDevice(context, audioRecorder, audioPlayer, opusEncoder, opusDecoder);
    }

    /**
     * Provides the {@link OpusDecoder} used by the module.
     *
     * @return an instance of {@link OpusDecoder}
     */
    OpusDecoder provideOpusDecoder(OpusCodec opusCodec) {
        return new OpusDecoder(opusCodec);
    }


    /**
     * Provides the {@link OpusEncoder} used by the module.
     *
     * @return an instance of {@link OpusEncoder}
     */
    OpusEncoder provideOpusEncoder(OpusCodec opusCodec) {
        return new OpusEncoder(opusCodec);
    }

    /**
     * Provides the {@link OpusCodec} used by the module (16 kHz, mono).
     *
     * @return an instance of {@link OpusCodec}
     */
    OpusCodec provideOpusCodec() {
        return new OpusCodec(16000, OpusCodec.Channels.MONO);
    }

    AppTalkPttDevice provideAppTalkPttDevice(Context context, AudioPlayer audioPlayer, OpusDecoder opusDecoder,
                                             AudioRecorder audioRecorder, OpusEncoder opusEncoder) {
        return new AppTalkPttDevice(context, audioPlayer, opusDecoder, audioRecorder, opusEncoder);
    }

    GalmerioUtil provideGalmerioUtil(Context context) {
        return new GalmerioUtil(context);
    }
}
