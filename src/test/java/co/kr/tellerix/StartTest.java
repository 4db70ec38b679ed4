/*
 * Follows the launcher intent: the package's launch intent must name IntroActivity, and running it
 * must lead to MainActivity and create the notification channel whose id comes from the string
 * resources.
 */
package co.kr.tellerix;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {

    @Test
    public void launcherIntentLeadsToMainActivity() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();

        Intent next = null;
        // Polls up to 50 times at 100 ms, about five seconds, idling the main looper each time, so
        // a start that arrives after setup is still seen.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            next = shadowOf(intro).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(app.getSystemService(android.app.NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.notification_channel_id)));
    }
}
