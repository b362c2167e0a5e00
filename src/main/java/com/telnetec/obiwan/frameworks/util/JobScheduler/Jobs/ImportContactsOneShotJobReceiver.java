/*
 * Reads the phone's contact e-mail and phone columns through readColumn and, unless both are
 * empty, uploads them in one request. The upload callback starts pollAddedContacts, which re-posts
 * itself until the server stops answering 202 or the poll limit is reached. Every path after
 * goAsync ends in exactly one pendingResult.finish(): upload failure, poll failure, or the final
 * poll. The token, user id and transaction id are fixed at upload time and carried unchanged into
 * every poll.
 */
package com.telnetec.obiwan.frameworks.util.JobScheduler.Jobs;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.telnetec.obiwan.core.ContactUpload;
import com.telnetec.obiwan.core.Transaction;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.frameworks.api.TelneTecApi;
import com.telnetec.obiwan.frameworks.util.OBLog;
import com.telnetec.obiwan.frameworks.util.Util;

import java.util.LinkedHashSet;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives the broadcast for the one-shot contact import job (id 1003). It reads every e-mail
 * address and phone number in the phone's contacts, uploads them so the server can add the
 * matching users as contacts, polls the upload's transaction until the server has finished
 * (202 means still working), then broadcasts "evt-contact-refresh" so the contacts screen
 * reloads.
 */
public class ImportContactsOneShotJobReceiver extends BroadcastReceiver {

    /**
     * Polls run at counts 1 to 10 with a 2000 ms wait between them, so there are at most 9 waits
     * (about 18 s plus request time) before the import is treated as finished.
     */
    private static final long POLL_INTERVAL_MS = 2000;
    private static final int MAX_POLLS = 10;

    @Override
    public void onReceive(Context context, Intent intent) {
        OBLog.i(ImportContactsOneShotJobReceiver.class, "Scheduled contact import running");

        final Context appContext = context.getApplicationContext();
        final ContentResolver resolver = appContext.getContentResolver();
        String[] emails = readColumn(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.ADDRESS);
        String[] phones = readColumn(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.NUMBER);

        // Returning here, before goAsync, means there is no pending result to finish and no
        // network call is made.
        if (emails.length == 0 && phones.length == 0) {
            OBLog.i(ImportContactsOneShotJobReceiver.class, "No contact e-mails or phones to import");
            return;
        }

        // goAsync keeps the broadcast open after onReceive returns so the async callbacks can run;
        // each callback path below must call finish once.
        final PendingResult pendingResult = goAsync();
        final TelneTecApi api = TelneTec.getApiClient();
        final String token = TelneTec.getToken();
        final String userId = TelneTec.getUserId_2();

        api.uploadContacts(token, userId, new ContactUpload(emails, phones), new Callback<Transaction>() {
            @Override
            public void success(Transaction transaction, Response response) {
                // The first poll is count 1 and goes out at once, with no delay.
                pollAddedContacts(appContext, api, token, userId, transaction.getTx_Id(), 1, pendingResult);
            }

            @Override
            public void failure(RetrofitError error) {
                OBLog.e(ImportContactsOneShotJobReceiver.class, "Contact upload failed: " + error.getMessage());
                pendingResult.finish();
            }
        });
    }

    private static void pollAddedContacts(final Context context, final TelneTecApi api, final String token,
                                          final String userId, final String txId, final int pollCount,
                                          final PendingResult pendingResult) {
        api.getAddedContacts(token, userId, txId, new Callback<Response>() {
            @Override
            public void success(Response response, Response ignored) {
                // When count 10 still gets a 202, the code falls through to the refresh anyway, so
                // contacts may reload before the server is done.
                if (response.getStatus() == 202 && pollCount < MAX_POLLS) {
                    // The retry is posted on the main looper with the same arguments and pollCount
                    // + 1.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> pollAddedContacts(context, api, token,
                            userId, txId, pollCount + 1, pendingResult), POLL_INTERVAL_MS);
                    return;
                }
                OBLog.i(ImportContactsOneShotJobReceiver.class, "Contact import finished, refreshing contacts");
                Util.broadcastMessage(context, "evt-contact-refresh");
                pendingResult.finish();
            }

            @Override
            public void failure(RetrofitError error) {
                OBLog.e(ImportContactsOneShotJobReceiver.class, "Polling added contacts failed: " + error.getMessage());
                pendingResult.finish();
            }
        });
    }

    /**
     * Distinct, non-empty values of one column, in the provider's order.
     */
    private static String[] readColumn(ContentResolver resolver, Uri uri, String column) {
        Set<String> values = new LinkedHashSet<>();
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            // A null cursor ends the loop immediately, giving an empty array; try-with-resources
            // skips closing a null resource.
            while (cursor != null && cursor.moveToNext()) {
                String value = cursor.getString(0);
                if (value != null && !value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        // An empty set becomes a zero-length array, which is what onReceive checks for.
        return values.toArray(new String[0]);
    }
}
