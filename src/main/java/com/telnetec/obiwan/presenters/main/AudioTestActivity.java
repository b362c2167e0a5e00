/*
 * A test screen whose button decodes an Opus file from the AudioTests folder on external storage
 * into raw 16-bit PCM samples written little-endian, then plays that file on the voice-call stream
 * at 16 kHz mono. Decoding and playback both run synchronously inside the click handler, which
 * executes on the main thread.
 */
package com.telnetec.obiwan.presenters.main;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.opus.OpusCodec;
import com.telnetec.obiwan.frameworks.util.AudioUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;

public class AudioTestActivity extends Activity {

	private static final File externalStorage = Environment.getExternalStorageDirectory();
	private static final File dir = new File(externalStorage.getAbsolutePath() + "/AudioTests");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_test);
	}

	@Override
	protected void onResume() {
		super.onResume();

		final Button encoderButton = (Button) findViewById(R.id.pcm_to_opus);
		// The listener is set again on each resume. This replaces the previous one rather than
		// adding another.
		encoderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				testPcmToOpus();
			}
		});

	}

	private final void testPcmToOpus() {
		OBLog.d(AudioTestActivity.class, "testPcmToOpus()");
		// Opus file --> PCM file
		generateWavFromOpusFile("rx_opus.opuss", "rx_opus.raw");

		// rx_opus.raw --> AudioTrack Play
		playGeneratedFile("rx_opus.raw");
	}



	private void generateWavFromOpusFile(final String sourceOpusFileName, final String destRawFileName) {
		// The decoder's 16000 Hz mono setting matches the AudioTrack in playGeneratedFile. The
		// decoder is released in the finally block.
		OpusCodec opusTranscoder = new OpusCodec(16000, OpusCodec.Channels.MONO);

		OBLog.d(AudioTestActivity.class, "generateWavFromOpusFile():" + sourceOpusFileName);
		File generatedOpusFile = new File(dir, sourceOpusFileName);

		final OutputStream rawFromOpusFileStream = getFileOS(destRawFileName);
		FileInputStream opusFileInputStream = null;

		try {
			opusFileInputStream = new FileInputStream(generatedOpusFile);
			byte[] opusReadBuffer = new byte[28];
			int opusBytesRead;

			// Each read of up to 28 bytes is passed to the decoder as one packet, along with the
			// actual byte count, so a short final read is handled too.
			while ((opusBytesRead = opusFileInputStream.read(opusReadBuffer)) != -1) {
				short[] rawDecodedArray = new short[AudioUtil.TRACK_BUFFER_SIZE];
				int decoderResult = opusTranscoder.decodeOpus(opusReadBuffer, opusBytesRead, rawDecodedArray, 320);

				// A negative result is logged and skipped, and decoding continues with the next
				// read.
				if (decoderResult < 0) {
					OBLog.d(AudioTestActivity.class, "generateWavFromOpusFile Decoder error: " + decoderResult);
				} else {
					// chop off the end and write out the decoder.decodedPcm as an array of bytes.
					short[] finalFileArray = new short[decoderResult];
					// A non-negative result is the number of decoded samples. Only that many are
					// copied from the oversized buffer before they are converted to bytes.
					System.arraycopy(rawDecodedArray, 0, finalFileArray, 0, decoderResult);

					byte[] rawFileOutputBuffer = new byte[decoderResult];
					rawFileOutputBuffer = AudioUtil.shortToByteArray(ByteOrder.LITTLE_ENDIAN, finalFileArray);

					rawFromOpusFileStream.write(rawFileOutputBuffer);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(opusFileInputStream);
			closeQuietly(rawFromOpusFileStream);
			opusTranscoder.destroy();
		}
	}

	/**
	 * Null is accepted and ignored, so cleanup works even when a stream never opened.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private OutputStream getFileOS(String fileName) {
		FileOutputStream fileOutputStream = null;

		File dir = new File(externalStorage.getAbsolutePath() + "/AudioTests");
		dir.mkdirs();
		File audioFile = new File(dir, fileName);
		// A non-empty old file is deleted first. The stream is opened in append mode, so this
		// keeps the output from an earlier run out of the new file. If opening fails, the method
		// returns null.
		if (audioFile.length() > 0) {
			audioFile.delete();
			audioFile = new File(dir, fileName);
		}
		try {
			fileOutputStream = new FileOutputStream(audioFile, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return fileOutputStream;
	}

	private void playGeneratedFile(String fileName) {
		try {
			InputStream fileInputStream = new FileInputStream(new File(dir, fileName));
			AudioTrack audioTrack = new AudioTrack(
				AudioManager.STREAM_VOICE_CALL,
				16000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				AudioUtil.TRACK_BUFFER_SIZE,
				AudioTrack.MODE_STREAM);

			audioTrack.play();
			// The raw file is fed to the stream-mode track in chunks of up to 320 bytes, and each
			// write blocks until the data is queued. The track is stopped only after the whole
			// file has been written.
			byte[] inputRawFileBuffer = new byte[320];
			int bytesRead;
			while ((bytesRead = fileInputStream.read(inputRawFileBuffer)) != -1) {
				audioTrack.write(inputRawFileBuffer, 0, bytesRead);
			}
			fileInputStream.close();

			audioTrack.stop();
			audioTrack.release();

		} catch (Exception e) {
			OBLog.e(AudioTestActivity.class, "Error reading file...");
		}
	}

}
