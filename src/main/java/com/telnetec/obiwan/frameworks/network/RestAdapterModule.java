/*
 * Supplies the HTTP stack for injection. It builds an OkHttpClient with certificate pinning and
 * 30-second timeouts, wraps it with an authenticator in an OkClient, and gives that to the
 * RestAdapter. Pins come from certificates loaded from raw resources by getCertificate.
 * provideRestAdapter takes the server from the "obServer" preference, falling back to the URL
 * given to the constructor. It writes that choice into the static Constants.TELNETEC_BASE_URL,
 * which the constructor also sets, so the last writer wins.
 */
package com.telnetec.obiwan.frameworks.network;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.telnetec.obiwan.R;
import com.telnetec.obiwan.frameworks.api.OBAuthenticator;
import com.telnetec.obiwan.frameworks.util.Constants;
import com.telnetec.obiwan.frameworks.util.CredsUtil;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.PhoneUtil;
import com.squareup.okhttp.CertificatePinner;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import timber.log.Timber;

/**
 * Builds the HTTP stack. The base URL in use is mirrored into Constants.TELNETEC_BASE_URL.
 */
public class RestAdapterModule {

	private String telneTecBaseUrl;

	public RestAdapterModule(String telneTecBaseUrl) {
		this.telneTecBaseUrl = telneTecBaseUrl;
		Constants.TELNETEC_BASE_URL = telneTecBaseUrl;
	}

	RestAdapter provideRestAdapter(Application context,
                                             OkClient okClient,
                                             Gson gson,
                                             SharedPreferences sharedPrefs,
                                             PhoneUtil phoneUtil) {

        // Extract the base url on reboot
        String obApiUrl = sharedPrefs.getString("obServer", telneTecBaseUrl);
        Timber.d("Requested base url was: %s", obApiUrl);
        if (obApiUrl.equals(telneTecBaseUrl)) {
            obApiUrl = telneTecBaseUrl;
        }

        // Overwrites the value the constructor stored, so once this provider has run, Constants
        // holds a saved server override if one exists.
        Constants.TELNETEC_BASE_URL = obApiUrl;

		// The endpoint is the chosen server plus "/api". Every request gets the User-Agent from
		// PhoneUtil. BASIC log lines go through censorPassword before they reach Timber and the
		// OBLog HTTP queue.
		return new RestAdapter.Builder().
                setEndpoint(obApiUrl + "/api").
                setClient(okClient).
                setRequestInterceptor(request -> request.addHeader("User-Agent", phoneUtil.getCustomUserAgent())).
                setLogLevel(RestAdapter.LogLevel.BASIC).
                setLog(message -> {
                    String censoredMsg = censorPassword(message);
                    Timber.v(censoredMsg);
                    OBLog.addHttpLineToQueue(censoredMsg); }).
                setConverter(new GsonConverter(gson)).build();
	}

	OkClient provideAuthenticationHandlingOkClient(Context context, OkHttpClient okHttpClient, CredsUtil credsUtil,
			Gson gson, SharedPreferences sharedPrefs) {
		// Changes the injected client itself, so anything holding the same OkHttpClient instance
		// also gets this authenticator.
		okHttpClient.setAuthenticator(new OBAuthenticator(okHttpClient, credsUtil, gson, sharedPrefs, context));
		return new OkClient(okHttpClient);
	}

	OkHttpClient provideOkHttpClientWithCertPinning(Context context, CertificatePinner certificatePinner) {
		OkHttpClient client = new OkHttpClient();
		client.setCertificatePinner(certificatePinner);
		client.setConnectTimeout(30, TimeUnit.SECONDS);
		client.setReadTimeout(30, TimeUnit.SECONDS);
		client.setWriteTimeout(30, TimeUnit.SECONDS);
		return client;
	}

	CertificatePinner provideOkHttp2CertificatePinner(Context context) {
		// Some hosts are added more than once, each time with a different certificate. Each
		// getCertificate call opens and parses its resource again, even for a resource that is
		// used twice.
		return new CertificatePinner.Builder()
				.add("one.backend.example", CertificatePinner.pin(getCertificate(R.raw.all_orionlabs_io, context)))
				.add("two.backend.example", CertificatePinner.pin(getCertificate(R.raw.all_orionlabs_io, context)))
				.add("three.backend.example", CertificatePinner.pin(getCertificate(R.raw.ecc_orionlabs_io, context)))
				.add("cdn-edge.example",
						CertificatePinner.pin(getCertificate(R.raw.comodoecccertificationauthority, context)))
				.add("cdn-edge.example",
						CertificatePinner.pin(getCertificate(R.raw.comodoeccpkicertificationauthority, context)))
				.add("*.backend.example", CertificatePinner.pin(getCertificate(R.raw.wildcard_orionlabs_io, context)))
				.add("four.backend.example", CertificatePinner.pin(getCertificate(R.raw.wildcard_orionlabs_io, context)))
				.add("one.backend.example", CertificatePinner.pin(getCertificate(R.raw.startssl, context)))
				.add("two.backend.example", CertificatePinner.pin(getCertificate(R.raw.startssl, context))).build();
	}

	/**
	 * Parses one X.509 certificate from a raw resource. On CertificateException it logs and
	 * returns null. The stream is closed in finally, and errors on close are ignored.
	 */
	private static Certificate getCertificate(int rawResourceId, Context context) {
		Certificate certificate = null;
		InputStream caInput = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			caInput = context.getResources().openRawResource(rawResourceId);
			certificate = cf.generateCertificate(caInput);
        } catch (CertificateException e) {
            Timber.e(e, "Error trying to get or generate certificate");
        } finally {
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException ignored) {
                }
            }
        }
        return certificate;
    }

    private static String censorPassword(String message) {
	    String messageCopy = message;
        // Any message containing "password" in any letter case is replaced whole. For example, a
        // body line {"Password":"x"} is logged as the fixed notice.
        if (message.toLowerCase().contains("password")) {
	        messageCopy = "BODY CONTAINS PASSWORD; CENSORED";
        }
        return messageCopy;
    }
}
