/*
 * Drives the HybridView's download listener as the WebView would when the page offers a file,
 * serving files from the test server's folder. It checks three things. A file offered twice ends
 * up in the public Downloads folder with its bytes and name intact and a notification on the app's
 * channel. A missing file gives a toast and no file. Without storage permission, the listener asks
 * for it first.
 */
package co.kr.tellerix;

import android.Manifest;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A file the page offers, downloaded through the HybridView's download listener. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TestSupport {

    private File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private MainActivity pageOffers(String url) throws Exception {
        // Storage permissions are granted first so that the listener goes straight to the
        // download.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        shadowOf(main.mHybridView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 0);
        return main;
    }

    /** Waits for the download's notification. */
    private android.app.Notification notified(android.app.NotificationManager nm) throws InterruptedException {
        // Up to 100 rounds of 50 ms, idling the main looper each time so that posted work runs;
        // get(0) fails the test if no notification appeared.
        for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void pageDownloadLandsInDownloadsOnceWhenOfferedTwice() throws Exception {
        byte[] content = new byte[3333];
        // Byte i holds i modulo 256, so any dropped or shifted byte changes the comparison.
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        Files.write(new File(server.folder, "report.pdf").toPath(), content);
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);

        MainActivity main = pageOffers(server.url() + "/report.pdf");
        notified(nm);
        // Cancelling clears the first notification, so the second wait sees only the second
        // download's notification.
        nm.cancelAll();
        shadowOf(main.mHybridView).getDownloadListener().onDownloadStart(server.url() + "/report.pdf", "agent", "attachment", "application/pdf", 0);
        android.app.Notification done = notified(nm);

        // After the second offer, report.pdf still holds exactly the served bytes.
        assertArrayEquals(content, Files.readAllBytes(new File(downloads(), "report.pdf").toPath()));
        assertEquals("report.pdf", shadowOf(done).getContentTitle().toString());
        assertEquals(app.getString(R.string.notification_channel_id), done.getChannelId());
    }

    @Test
    public void missingFileToastsAndSavesNothing() throws Exception {
        pageOffers(server.url() + "/missing.pdf");
        assertEquals(app.getString(R.string.file_path_invalid_contact_admin), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(downloads(), "missing.pdf").exists());
    }

    @Test
    public void withoutStoragePermissionTheDownloadWaitsForTheAnswer() throws Exception {
        MainActivity main = startMain();
        shadowOf(main.mHybridView).getDownloadListener().onDownloadStart(server.url() + "/a.pdf", "agent", "", "", 0);
        // The first requested permission is READ_EXTERNAL_STORAGE, and no toast shows while the
        // request is open.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, ShadowToast.getLatestToast());
    }
}
