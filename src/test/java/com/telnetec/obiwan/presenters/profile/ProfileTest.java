/*
 * Tests of the Profile screen, opened from the left drawer after login. openProfile stores the
 * main activity in the main field and waits until the screen shows the account's email and the
 * user etag has been read again. Edits are saved from the toolbar's done action and checked
 * against the server through a separate OnServer session. The tests also cover a picture picked
 * from the gallery through a registered content stream, a save refused after a change made
 * elsewhere, a second save adding no duplicates, sign-out ending the session, and a slow gallery
 * stream not blocking the result handling.
 */
package com.telnetec.obiwan.presenters.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.api.UserResponseBody;
import com.telnetec.obiwan.core.Profile;
import com.telnetec.obiwan.core.UserIdTokenResponse;
import com.telnetec.obiwan.frameworks.TelneTec;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.presenters.contacts.OnServer;
import com.telnetec.obiwan.presenters.login.WelcomeActivity_;
import com.telnetec.obiwan.presenters.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Profile screen, opened from the left drawer after logging in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ProfileTest {

    /**
     * Set by openProfile, and read by field and by the tests.
     */
    private MainActivity main;

    @Test
    public void profileIsEditedGivenAPictureFromTheGalleryThenSignedOut() throws IOException {
        String ann = AppRun.createAccount("Ann Lee", "secret1");
        UserIdTokenResponse annOnServer = OnServer.logIn(ann, "secret1");
        // Storage permission is granted before a picture is picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openProfile(ann);

        // The timestamp keeps the new address different from those used in other runs against the
        // same server.
        String newEmail = "n" + System.nanoTime() + "@example.org";
        field(R.id.nameTextView).setText("Ann Marie Lee");
        field(R.id.emailTextView).setText(newEmail);
        field(R.id.phoneTextView).setText("+15551234567");

        main.findViewById(R.id.avatar).performClick();
        AlertDialog choice = AppRun.await(ShadowAlertDialog::getLatestAlertDialog);
        // Item 1 of the avatar choice starts ACTION_PICK, as the next lines check, so it is the
        // gallery entry.
        shadowOf(choice).clickOnItem(1);
        // The request is kept so that receiveResult can answer exactly this started-for-result
        // intent.
        Intent pick = AppRun.await(() -> shadowOf(main).getNextStartedActivityForResult()).intent;
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver's shadow will serve the JPEG bytes when the app opens this URI.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The picture shows once the phone has copied it.
        AppRun.await(() -> main.findViewById(R.id.avatarImageView).getVisibility() == android.view.View.VISIBLE);

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // The server is polled until both the new name and a 200 px avatar are saved, because the
        // picture can be stored after the text fields.
        Profile saved = AppRun.await(() -> {
            Profile p = user(annOnServer);
            return "Ann Marie Lee".equals(p.getName()) && p.getAvatars().getX200() != null ? p : null;
        });
        // The new email and phone must be the first entries of their lists.
        assertEquals(newEmail, saved.getEmails()[0].getBody());
        assertEquals("+15551234567", saved.getPhones()[0].getBody());

        // The token is kept so it can be tried again after signing out.
        String token = TelneTec.getToken();
        main.findViewById(R.id.signOut).performClick();
        AppRun.follow(main, WelcomeActivity_.class);
        assertTrue(main.isFinishing());
        assertNull(TelneTec.getToken());
        Object stale = OnServer.<UserResponseBody>answer(cb -> TelneTec.getApiClient().getUser(token, annOnServer.getId(), cb));
        // The old token is rejected with 401, so signing out also ends the session on the server.
        assertEquals(401, ((RetrofitError) stale).getResponse().getStatus());
    }

    @Test
    public void anEditOnAProfileChangedElsewhereIsRefused() {
        String eve = AppRun.createAccount("Eve Hart", "secret1");
        UserIdTokenResponse eveOnServer = OnServer.logIn(eve, "secret1");
        openProfile(eve);

        // A change made through the API after the screen has read the profile, so the screen's
        // copy is out of date.
        com.telnetec.obiwan.core.ProfileUpdate other = new com.telnetec.obiwan.core.ProfileUpdate();
        other.setName("Eve Elsewhere");
        OnServer.<retrofit.client.Response>call(cb -> TelneTec.getApiClient().updateUser(eveOnServer.getToken(), null,
                eveOnServer.getId(), other, cb));

        field(R.id.nameTextView).setText("Eve Here");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // The save must fail with the update-error toast, and the server keeps the other change.
        AppRun.await(() -> main.getString(R.string.profile_label_update_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Eve Elsewhere", user(eveOnServer).getName());
    }

    @Test
    public void aSecondSaveDoesNotAddTheNewEmailAndPhoneAgain() {
        String joe = AppRun.createAccount("Joe Park", "secret1");
        UserIdTokenResponse joeOnServer = OnServer.logIn(joe, "secret1");
        openProfile(joe);
        String newEmail = "n" + System.nanoTime() + "@example.org";
        field(R.id.emailTextView).setText(newEmail);
        field(R.id.phoneTextView).setText("+15551234567");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // Forgotten so that its return shows the screen has read the saved profile again.
        TelneTec.setUserEtag(null);
        // Waiting for the etag to come back shows the first save finished and the profile was read
        // again before the second edit.
        AppRun.await(() -> TelneTec.getUserEtag() != null);

        field(R.id.nameTextView).setText("Joe Parker");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        Profile saved = AppRun.await(() -> {
            Profile p = user(joeOnServer);
            return "Joe Parker".equals(p.getName()) ? p : null;
        });
        // Exactly one email and one phone after two saves, so the second save did not post them
        // again.
        assertEquals(1, saved.getEmails().length);
        assertEquals(1, saved.getPhones().length);
    }

    @Test
    public void aPictureStillComingFromTheGalleryDoesNotHoldTheScreen() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openProfile(AppRun.createAccount("Kim Lo", "secret1"));
        main.findViewById(R.id.avatar).performClick();
        shadowOf(AppRun.await(ShadowAlertDialog::getLatestAlertDialog)).clickOnItem(1);
        Intent pick = AppRun.await(() -> shadowOf(main).getNextStartedActivityForResult()).intent;
        // The gallery's picture arrives only when the test lets it, or after 10 s.
        CountDownLatch arrives = new CountDownLatch(1);
        AtomicBoolean late = new AtomicBoolean();
        Uri picked = Uri.parse("content://media/external/images/media/8");
        // The first stream blocks in read until the latch opens or 10 s pass, then reports end of
        // stream so the sequence moves on to the JPEG. late records whether the wait timed out.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new SequenceInputStream(new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    late.set(!arrives.await(10, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return -1;
            }
        }, new ByteArrayInputStream(jpeg())));
        // If handling the result read the picture on this thread, the call would block until the
        // timeout and late would end up true.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        arrives.countDown();
        AppRun.await(() -> main.findViewById(R.id.avatarImageView).getVisibility() == android.view.View.VISIBLE);
        assertFalse(late.get());
    }

    private void openProfile(String email) {
        main = (MainActivity) AppRun.logIn(email, "secret1", MainActivity.class);
        // Forgotten here so that its return shows the profile screen's own read has come back.
        TelneTec.setUserEtag(null);
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
        // Both conditions are needed: the email shows the fields are filled, and the returned etag
        // shows the screen's own read has come back.
        AppRun.await(() -> email.equals(field(R.id.emailTextView).getText().toString()) && TelneTec.getUserEtag() != null);
    }

    private EditText field(int id) {
        return main.findViewById(id);
    }

    /**
     * Reads the profile from the server with that session's token and id.
     */
    private static Profile user(UserIdTokenResponse user) {
        return OnServer.<UserResponseBody>call(cb -> TelneTec.getApiClient().getUser(user.getToken(), user.getId(), cb))
                .toUser().getProfile();
    }

    /** A picture as the gallery holds it. */
    private static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 640 by 480 RGB image encoded as JPEG in memory.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
