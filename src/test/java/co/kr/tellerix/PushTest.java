/*
 * Checks push handling by building a RemoteMessage from a Bundle with Text, BadgeCount, Custom and
 * an optional Action key, then handing it to a newly set up FCMService. Outcomes are read back
 * through Robolectric shadows: the notification posted under id 1234, the badge broadcast, the
 * JavaScript stored for the notification, toasts, and the PushDialog that starts when the popup
 * setting is on. Tapping a notification fires its PendingIntent, which must open IsAppRunning.
 * Each test then builds that activity to see whether it starts IntroActivity or runs the
 * JavaScript in an open MainActivity. Each test sets the preference flags it needs before
 * delivering.
 */
package co.kr.tellerix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import kr.co.telnonor.iwoxmobile.webview.HybridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages delivered to FCMService the way firebase-messaging delivers them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class PushTest extends TestSupport {

    /**
     * Each call sets up a fresh FCMService instance. A null action leaves the Action key out of
     * the bundle instead of storing a null under it.
     */
    private void deliver(String text, String badge, String custom, String action) {
        Bundle data = new Bundle();
        data.putString("Text", text);
        data.putString("BadgeCount", badge);
        data.putString("Custom", custom);
        if (action != null) data.putString("Action", action);
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));
        // Idling the main looper runs anything the service posted there, such as a toast or an
        // activity start, before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    /** Taps the push notification: its PendingIntent opens IsAppRunning. */
    private void tapNotification() throws Exception {
        // The service must post under id 1234. Any other id makes getNotification return null, and
        // the next line then fails.
        Notification posted = shadowOf(notifications()).getNotification(1234);
        posted.contentIntent.send();
        // Sending the PendingIntent records the started activity on the application's shadow,
        // which is where getNextStartedActivity reads it.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(IsAppRunning.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(IsAppRunning.class, opened).setup();
    }

    @Test
    public void newTokenIsStored() {
        // One onNewToken call must both save the token and switch push usability on.
        Robolectric.setupService(FCMService.class).onNewToken("TOKEN-2");
        assertEquals("TOKEN-2", pref.getPushTokenKey());
        assertTrue(pref.getPushUsable());
    }

    @Test
    public void messagePostsTheNotificationAndZeroClearsIt() {
        // The badge arrives as the string "3" and must come out as the int 3, both as the
        // notification's number and as the broadcast's badge_count extra. The -1 default makes a
        // missing extra fail.
        deliver("Two new mails", "3", "OpenMail('M1')", null);
        Notification posted = shadowOf(notifications()).getNotification(1234);
        assertEquals(app.getString(R.string.label_noti_new_notifications), shadowOf(posted).getContentTitle().toString());
        assertEquals("Two new mails", shadowOf(posted).getContentText().toString());
        assertEquals(3, posted.number);
        assertEquals("OpenMail('M1')", pref.getToExecuteJsCodeForNoti());
        assertEquals(3, shadowOf(app).getBroadcastIntents().get(0).getIntExtra("badge_count", -1));

        // A badge of "0" must cancel the posted notification, leaving the manager with none.
        deliver("", "0", "", null);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void tapWithTheAppClosedStartsIt() throws Exception {
        deliver("A notice", "1", "OpenNotice()", null);
        tapNotification();
        // No MainActivity was built in this test, so IsAppRunning is expected to go on to
        // IntroActivity.
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapWithTheAppRunningRunsTheJsAtThePortal() throws Exception {
        // MainActivity is built before the message arrives, so the tap must reach the running
        // screen instead of restarting the app.
        MainActivity main = startMain();
        deliver("A notice", "1", "OpenNotice()", null);
        tapNotification();
        HybridView view = main.mHybridView;
        // The Custom code runs only after the page finishes at /h_portal and answers GetFormType
        // with mportal. It then appears as a javascript: URL in RecordingWebView's list.
        client(view).onPageFinished(view, server.url() + "/h_portal");
        pageAnswers(view, "GetFormType", "mportal");
        assertTrue(RecordingWebView.urls.contains("javascript:OpenNotice()"));
    }

    @Test
    public void toastSettingShowsTheText() {
        pref.setPushNotiToastUsable(true);
        deliver("Meeting moved", "1", "", null);
        assertEquals("Meeting moved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Turns the popup setting on, delivers with the given Action and always OpenApproval() as
     * Custom, then builds PushDialog from the intent the service started.
     */
    private PushDialog popupFor(String action) {
        pref.setPushNotiDialogUsable(true);
        deliver("Approval needed", "1", "OpenApproval()", action);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PushDialog.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PushDialog.class, started).setup().get();
    }

    @Test
    public void popupShowsTheMessageAndItsViewButtonSetsTheJs() {
        PushDialog popup = popupFor("0");
        assertEquals("Approval needed", ((TextView) popup.findViewById(R.id.push_msg)).getText().toString());
        // With Action "0", the view button must finish the popup and leave the code in
        // ActivityStorage, with PUSH as the activity that runs it.
        popup.findViewById(R.id.btn_push_view).performClick();
        assertTrue(popup.isFinishing());
        assertEquals("OpenApproval()", ActivityStorage.getInstance().getJSCode());
        assertEquals("PUSH", ActivityStorage.getInstance().getActivityNameToRunJS());
    }

    @Test
    public void openAppActionViewStartsTheAppWhenNoScreenIsOpen() {
        PushDialog popup = popupFor("4");
        // With Action "4", the view button starts IntroActivity from the popup itself.
        popup.findViewById(R.id.btn_push_view).performClick();
        assertTrue(popup.isFinishing());
        assertEquals(IntroActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void popupWhileShowingTakesTheNextMessage() {
        PushDialog popup = popupFor("3");
        // A second message while the popup is showing must change the text of this same PushDialog
        // instance.
        deliver("Second message", "2", "", "3");
        assertEquals("Second message", ((TextView) popup.findViewById(R.id.push_msg)).getText().toString());
        // The wake lock taken most recently must no longer be held once the third message has been
        // delivered.
        android.os.PowerManager.WakeLock screenOn = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        deliver("Third message", "3", "", "3");
        assertFalse(screenOn.isHeld());
    }

    @Test
    public void wipeoutActionClearsSettingsAndAccount() {
        // storeAccount fills in a user id, a device id and auto login, so the wipe triggered by
        // Action "1" has values to clear.
        storeAccount("secret");
        popupFor("1");
        assertEquals("", pref.getUserID());
        assertEquals("", pref.getDeviceRegiID());
        assertEquals("https://m.client.example", pref.getServerInfo());
        assertEquals("com.google.android.gms", shadowOf(app).getNextStartedService().getPackage());
    }

    @Test
    public void pageWipeoutCommandClearsTheAccount() {
        storeAccount("secret");
        HybridView view = startMain().mHybridView;
        // The page can trigger the same wipe with this URL, and it must clear the password as well
        // as the user id.
        client(view).shouldOverrideUrlLoading(view, "toiwoxhybrid://wipeout");
        assertEquals("", pref.getUserID());
        assertEquals("", pref.getUserPasswd());
    }
}
