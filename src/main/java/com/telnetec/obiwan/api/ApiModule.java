/*
 * Builds the networking stack for the back-end calls: a certificate pinner from certificates
 * bundled as raw resources, an OkHttp client that applies that pinner and adds an Authorization
 * header to each request, a Retrofit ApiService on that client, and a LiveApiCoordinator wrapping
 * the service. Each provider takes the previous one's product as a parameter, so objects are built
 * in the order pinner, client, service, coordinator, with a token store feeding both the client
 * and the coordinator.
 */
package com.telnetec.obiwan.api;

import android.content.Context;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * Module for dependencies needed in order to make remote API calls into our back-end service.
 */
public class ApiModule {

    ApiCoordinator provideApiCoordinator(final ApiService apiService,
                                         final TokenStore tokenStore) {
        return new LiveApiCoordinator(apiService, tokenStore);
    }

    /**
     * Retrofit resolves the relative ApiService paths, such as "api/users/{user_id}", against this
     * base URL and rejects a base URL not ending in "/". The call adapter runs each request on the
     * RxJava io scheduler when its Single is subscribed.
     */
    ApiService provideApiService(final OkHttpClient okHttpClient, final URL apiServerUrl) {
        return new Retrofit.Builder()
                .baseUrl(apiServerUrl.toString())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(okHttpClient)
                .build()
                .create(ApiService.class);
    }

    OkHttpClient provideOkHttpClient(final TokenStore tokenStore,
                                     final CertificatePinner certificatePinner) {
        final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        // The token is read from the store inside the interceptor, so it is fetched anew for every
        // request and a token set later applies to later requests without rebuilding the client.
        okHttpClientBuilder.addInterceptor(chain -> {
            final String tokenString = tokenStore.getToken();
            final Request request = chain.request();

            final Request newRequest;
            newRequest = request.newBuilder().addHeader("Authorization", tokenString).build();
            return chain.proceed(newRequest);
        });

        okHttpClientBuilder.certificatePinner(certificatePinner);

        return okHttpClientBuilder.build();
    }

    TokenStore provideTokenStore() {
        return new DefaultTokenStore();
    }

    /**
     * Each pin is derived from the public key of a bundled certificate. A host matching several
     * entries, such as the repeated api and relay hosts or a subdomain also covered by the
     * wildcard, is accepted when the server chain matches any one of its pins.
     */
    CertificatePinner provideCertificatePinner(final Context context) {
        return new CertificatePinner.Builder()
                .add("api.talkgroup.example", CertificatePinner.pin(getCertificate(R.raw.rapidssl_023a71, context)))
                .add("relay.talkgroup.example", CertificatePinner.pin(getCertificate(R.raw.rapidssl_023a71, context)))
                .add("ecc.talkgroup.example", CertificatePinner.pin(getCertificate(R.raw.ecc_orionlabs_io_intermediate, context)))
                .add("relay-rx.cdn.example", CertificatePinner.pin(getCertificate(R.raw.fastly_digicert_chain, context)))
                .add("relay-rx.cdn.example", CertificatePinner.pin(getCertificate(R.raw.freetlsglobalfastlynet, context)))
                .add("*.talkgroup.example", CertificatePinner.pin(getCertificate(R.raw.cloudsslsha2g3, context)))
                .add("observatory.talkgroup.example", CertificatePinner.pin(getCertificate(R.raw.cloudsslsha2g3, context)))
                .add("api.talkgroup.example", CertificatePinner.pin(getCertificate(R.raw.rapidssl_rsa_ca_2018, context)))
                .add("relay.talkgroup.example", CertificatePinner.pin(getCertificate(R.raw.rapidssl_rsa_ca_2018, context)))
                .build();
    }

    /**
     * Parses one raw resource as an X.509 certificate; try-with-resources closes the stream, and a
     * read or parse failure is logged and yields null instead of throwing.
     */
    private static Certificate getCertificate(final int resId, final Context context) {
        Certificate certificate = null;
        try (InputStream inputStream = context.getResources().openRawResource(resId)) {
            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            certificate = certFactory.generateCertificate(inputStream);
        } catch (final CertificateException | IOException exception) {
            Timber.e(exception, "Error trying to get or generate certificate");
        }

        return certificate;
    }
}
