/*
 * Tests the accessory's firmware update in three cases. A download whose SHA check fails is
 * retried and then installed. A cancel during a stalled install is not followed by a restart. A
 * second update with a too-short file sends the accessory no update info. The tests stall or mark
 * the Bluetooth link through PhoneGattStack.post, and use Accessories.awaitLong where the app's 2
 * s pauses between writes make waits long.
 */
package com.telnetec.obiwan.accessory;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.app.AlertDialog;

import com.telnetec.obiwan.R;
import com.telnetec.obiwan.host.AppRun;
import com.telnetec.obiwan.host.HostTelneTec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** J24: the accessory's firmware update, from the accessory screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneGattStack.class, qualifiers = "w360dp-h760dp")
public class FirmwareUpdateTest {

    @Before
    public void phone() {
        Accessories.phoneWithBluetooth();
    }

    @Test
    public void aDamagedDownloadIsRetriedThenTheNewFirmwareIsSentToTheAccessory() {
        VoyagerAccessory accessory = new VoyagerAccessory("Voyager 6E21", "00:11:22:33:44:99");
        accessory.switchOn();
        byte[] image = new byte[700];
        for (int i = 0; i < image.length; i++) {
            // The bytes cycle through all values as i * 7 wraps; i = 100 gives 700, which is
            // stored as 700 - 512 = 188 and read back as -68.
            image[i] = (byte) (i * 7);
        }
        byte[] file = VoyagerAccessory.firmwareFile("2.2.0", image);
        HostTelneTec.server().addFirmware("2.2.0", file, false);
        // Cloned before the bit flip below, so it holds the intact file the accessory must end up
        // with.
        byte[] sent = file.clone();
        // The file the server sends is damaged on its way (one bit).
        file[100] ^= 1;
        Activity screen = Accessories.accessoryScreen(accessory, AppRun.createAccount("Sam Oak", "secret1"));

        // The screen asks the server after a short pause.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AppRun.await(() -> screen.findViewById(R.id.button_update).isShown());
        screen.findViewById(R.id.button_update).performClick();
        String damaged = screen.getString(R.string.firmware_sha_error_msg);
        // Finds the newest dialog by its message, the SHA error, rather than by its title.
        AlertDialog retry = AppRun.await(() -> {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && damaged.equals(String.valueOf(shadowOf(dialog).getMessage())) ? dialog : null;
        });
        // Flipping bit 0 of byte 100 a second time restores the file, so the retried download is
        // intact.
        file[100] ^= 1;
        // The positive button starts the retry.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // awaitLong because the install waits through the app's pauses; the notification is looked
        // up by the id of its text resource.
        Notification done = Accessories.awaitLong(() -> shadowOf(notifications)
                .getNotification(R.string.notification_firmware_update_complete_detailed));
        assertEquals(screen.getString(R.string.notification_firmware_update_complete_detailed),
                String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The accessory received the intact bytes and now reports the new version.
        assertArrayEquals(sent, accessory.firmwareReceived);
        assertEquals("2.2.0", accessory.firmware);
        assertEquals(true, screen.findViewById(R.id.text_firmware_complete2).isShown());
    }

    @Test
    public void aCancelledInstallIsNotStartedAgain() throws InterruptedException {
        VoyagerAccessory accessory = new VoyagerAccessory("Voyager 6E23", "00:11:22:33:44:97");
        accessory.switchOn();
        HostTelneTec.server().addFirmware("2.2.0", VoyagerAccessory.firmwareFile("2.2.0", new byte[700]), false);
        Activity screen = Accessories.accessoryScreen(accessory, AppRun.createAccount("Sam Oak", "secret1"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        AppRun.await(() -> screen.findViewById(R.id.button_update).isShown());
        // The link to the accessory stalls, so the install is still running when the user cancels.
        CountDownLatch stalled = new CountDownLatch(1);
        // The posted task blocks on the latch, stalling the link so the install is still running
        // when the user cancels.
        PhoneGattStack.post(() -> {
            try {
                stalled.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // finally releases the stall even if an assert fails, so the blocked task does not stay
        // stuck after the test.
        try {
            screen.findViewById(R.id.button_update).performClick();
            AppRun.await(() -> screen.findViewById(R.id.button_cancel_firmware).isShown());
            screen.findViewById(R.id.button_cancel_firmware).performClick();
            // Longer than the first retry's 2 s pause.
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                assertFalse(Accessories.coordinator().isUpdating());
            }
        } finally {
            stalled.countDown();
        }
    }

    @Test
    public void aTooShortFileAfterAnUpdateSendsTheAccessoryNothing() {
        VoyagerAccessory accessory = new VoyagerAccessory("Voyager 6E22", "00:11:22:33:44:98");
        accessory.switchOn();
        Accessories.accessoryScreen(accessory, AppRun.createAccount("Sam Oak", "secret1"));
        AtomicBoolean done = new AtomicBoolean();
        // A complete update with a 300-byte image runs first, so the second call comes after an
        // update has finished.
        Accessories.coordinator().startFirmwareUpdate(VoyagerAccessory.firmwareFile("2.2.0", new byte[300]))
                .subscribe(status -> { }, error -> { }, () -> done.set(true));
        Accessories.awaitLong(done::get);
        // Cleared so that only writes from the second update are checked.
        accessory.writes.clear();

        AtomicBoolean flushed = new AtomicBoolean();
        // A 10-byte file; its status and errors are ignored.
        Accessories.coordinator().startFirmwareUpdate(new byte[10]).subscribe(status -> { }, error -> { });
        // A marker task posted after the update call; once it has run, the test checks the writes.
        PhoneGattStack.post(() -> flushed.set(true));
        AppRun.await(flushed::get);
        // No write named "FW Update Info" was recorded, so the accessory got nothing for the short
        // file.
        assertFalse(accessory.writes.contains("FW Update Info"));
    }
}
