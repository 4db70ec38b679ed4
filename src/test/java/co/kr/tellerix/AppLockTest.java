/*
 * Checks PasswordActivity's unlock flow with a stored password of 1234. A right entry finishes
 * with RESULT_OK, and each wrong one counts down from five tries. The count survives opening a new
 * instance, and the fifth miss locks the app for the stored number of minutes, during which even
 * the right password is refused.
 */
package co.kr.tellerix;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PasswordActivity, as MainActivity, the settings button and autolock open it. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest extends TestSupport {

    private PasswordActivity open() {
        // Set before the activity is built, so it checks entries against this password.
        pref.setAppRunPassword("1234");
        return Robolectric.buildActivity(PasswordActivity.class).setup().get();
    }

    private static void enter(PasswordActivity lock, String password) {
        ((EditText) lock.findViewById(R.id.edit_dialog_password)).setText(password);
        lock.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void rightPasswordReturnsOk() {
        PasswordActivity lock = open();
        enter(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void wrongPasswordShowsTriesLeft() {
        PasswordActivity lock = open();
        enter(lock, "0000");
        assertFalse(lock.isFinishing());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.linear_remain_area).getVisibility());
        // One miss out of five tries leaves 4.
        assertEquals("4", ((TextView) lock.findViewById(R.id.remaining_password_cnt2)).getText().toString());
        assertEquals(app.getString(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongTriesCountOnAcrossAReopen() {
        PasswordActivity lock = open();
        for (int i = 0; i < 4; i++) enter(lock, "0000");
        // A fresh instance carries on from four misses, so one more wrong entry reaches the lock.
        PasswordActivity again = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        enter(again, "0000");
        assertTrue(pref.getIsLockMode());
    }

    @Test
    public void fifthWrongPasswordLocksForTheStoredLockTimeEvenAcrossARestart() throws Exception {
        pref.setLockDurationTime(3);
        PasswordActivity lock = open();
        for (int i = 0; i < 5; i++) enter(lock, "0000");
        assertTrue(pref.getIsLockMode());
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(PasswordActivity.TIME_FORMAT);
        // A lock duration of 3 means unlock time minus lock time is 3 × 60 × 1000 = 180000 ms,
        // with both times parsed using the activity's TIME_FORMAT.
        assertEquals(3 * 60 * 1000, format.parse(pref.getUnlockTime()).getTime() - format.parse(pref.getLockTime()).getTime());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(" 3 "));
        assertEquals("0", ((TextView) lock.findViewById(R.id.remaining_password_cnt2)).getText().toString());

        PasswordActivity again = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.remaining_locking_time).getVisibility());
        // While the app is locked, the right password does not finish the activity; a toast
        // reports the lock instead.
        enter(again, "1234");
        assertFalse(again.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.label_prefix_password_locked)));
    }
}
