/*
 * Checks SettingsActivity by building it and tapping its preference rows through the ListView. tap
 * finds a row by its key and clicks that position. A dialog opened by a row is fetched as the
 * newest dialog, filled by view id and confirmed with TestSupport.press, so each step acts on
 * whatever dialog is newest at that moment. back sends a BACK key-down, which the tests use to see
 * when leaving is refused. Results are checked both in IwoxPreferenceManager and in the summaries
 * the screen shows. One test also hands the result to MainActivity to see it load the new server.
 */
package co.kr.tellerix;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivity, as the toolbar's settings button opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class SettingsTest extends TestSupport {

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the settings row with this key, as a user does. */
    private static void tap(SettingsActivity settings, String key) {
        // The adapter can hold items that are not preferences, so the loop checks the type before
        // comparing keys. The position i is passed as both position and id.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                // Idling lets the dialog or activity start that the click posted happen before the
                // caller looks for it.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing key fails with the key in the message, instead of a later null dialog.
        throw new AssertionError("no row " + key);
    }

    private static AlertDialog dialog() {
        // The cast assumes the newest dialog is the support-library AlertDialog, as the row
        // dialogs are here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void back(Activity activity) {
        // Only a key-down event is sent, so what happens depends on the activity's onKeyDown
        // alone.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void autoLoginSwitchIsWhatTheAppReadsAndPushPopupRowOpensItsScreen() {
        SettingsActivity settings = open();
        // The first tap switches auto login on and sets the summary to btn_enable. The second tap
        // switches it back off.
        tap(settings, app.getString(R.string.KEY_SETTINGS_SET_AUTO_LOGIN));
        assertTrue(pref.getAutoLoginUse());
        assertEquals(app.getString(R.string.btn_enable),
                settings.findPreference(app.getString(R.string.KEY_SETTINGS_SET_AUTO_LOGIN)).getSummary());
        tap(settings, app.getString(R.string.KEY_SETTINGS_SET_AUTO_LOGIN));
        assertFalse(pref.getAutoLoginUse());

        // Both push rows use literal keys, not string resources.
        tap(settings, "SET_PUSH_NOTI_DIALOG");
        assertEquals(SettingPushNotiDialogActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        tap(settings, "SET_PUSH_NOTI_TOAST");
        assertEquals(SettingPushNotiToastActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverChangeReturnsToMainActivityWhichLoadsTheNewServer() {
        MainActivity main = startMain();
        // Opening settings from MainActivity's button gives an intent started for a result, which
        // is later delivered back to the same MainActivity.
        main.findViewById(R.id.preference).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();

        tap(settings, app.getString(R.string.KEY_SETTINGS_SET_SERVER_INFO));
        fill(dialog(), R.id.edit_host_server, "gw.example");
        fill(dialog(), R.id.edit_port, "80");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://gw.example", pref.getServerInfo());
        assertEquals("http://gw.example", settings.findPreference(app.getString(R.string.KEY_SETTINGS_SET_SERVER_INFO)).getSummary());

        tap(settings, app.getString(R.string.KEY_SETTINGS_SET_SERVER_INFO));
        fill(dialog(), R.id.edit_port, "8443");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://gw.example:8443", pref.getServerInfo());

        // Going back finishes with SERVER_SET_CHANGED true. Passing that result to MainActivity
        // must make it load the stored server URL.
        back(settings);
        assertTrue(settings.isFinishing());
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.getBooleanExtra(SettingsActivity.SERVER_SET_CHANGED, false));
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), result);
        assertEquals("https://gw.example:8443", shadowOf(main.mHybridView).getLastLoadedUrl());
    }

    @Test
    public void runPasswordEntriesMustMatchAndBackNeedsAPasswordWhenUseIsOn() {
        SettingsActivity settings = open();
        // With password use switched on but no password set, back must be refused and a toast must
        // ask for the password.
        tap(settings, app.getString(R.string.KEY_SETTINGS_SET_APP_RUN_PASSWORD_USE));
        assertTrue(((SwitchPreference) settings.findPreference(app.getString(R.string.KEY_SETTINGS_SET_APP_RUN_PASSWORD_USE))).isChecked());
        back(settings);
        assertFalse(settings.isFinishing());
        assertEquals(app.getString(R.string.app_passowrd_is_set_so_enter_it), ShadowToast.getTextOfLatestToast());

        tap(settings, app.getString(R.string.KEY_SETTINGS_SET_APP_RUN_PASSWORD));
        AlertDialog first = dialog();
        fill(first, R.id.edit_device_passwd, "1111");
        fill(first, R.id.edit_device_passconfirm, "2222");
        // Entries 1111 and 2222 do not match. A toast appears, a new dialog replaces the first one
        // and stays showing, and no password is stored.
        press(first, DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
        assertTrue(pref.isEmptyAppRunPassword());

        // Matching entries store 1111, after which back is allowed to finish.
        fill(dialog(), R.id.edit_device_passwd, "1111");
        fill(dialog(), R.id.edit_device_passconfirm, "1111");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1111", pref.getAppRunPassword());
        back(settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void requiredRunPasswordKeepsTheScreenUntilTheSwitchIsOn() {
        // The static flag is set before the screen opens and is reset by TestSupport before every
        // test.
        SettingsActivity.APP_PASSWORD_REQUIRED = true;
        SettingsActivity settings = open();
        back(settings);
        assertFalse(settings.isFinishing());
        assertEquals(app.getString(R.string.setting_title_device_password_enforce), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountIsStoredEncryptedAndReadBack() throws Exception {
        SettingsActivity settings = open();
        tap(settings, app.getString(R.string.KEY_SETTINGS_SET_ACCOUNT_INFO));
        // An apostrophe in the id and a double quote and backslash in the password test both
        // storage and escaping.
        fill(dialog(), R.id.edit_access_uid, "o'brien.k");
        fill(dialog(), R.id.edit_access_password, "pa\"ss\\1");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("o'brien.k", pref.getUserID());
        assertEquals("pa\"ss\\1", pref.getUserPasswd());
        assertEquals("o'brien.k", settings.findPreference(app.getString(R.string.KEY_SETTINGS_SET_ACCOUNT_INFO)).getSummary());
        // Reads the account table of iWOX.db directly: the stored id and password must not equal
        // the plain text.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("iWOX.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT userid, passwd FROM account", null)) {
            assertTrue(c.moveToFirst());
            assertNotEquals("o'brien.k", c.getString(0));
            assertFalse(c.getString(1).contains("pa\"ss"));
        } finally {
            db.close();
        }
        // Turns auto login on, so MainActivity fills the login page once it answers GetFormType
        // with login.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(kr.co.telnonor.util.IwoxPreferenceManager.SET_AUTO_LOGIN, true).commit();
        kr.co.telnonor.iwoxmobile.webview.HybridView view = startMain().mHybridView;
        client(view).onPageFinished(view, server.url() + "/page");
        pageAnswers(view, "GetFormType", "login");
        // In the JavaScript, each quote and backslash gets a backslash before it: o\'brien.k and
        // pa\"ss\\1, then true.
        assertEquals("javascript:SetLoginInfo('o\\'brien.k','pa\\\"ss\\\\1',true)",
                RecordingWebView.urls.get(RecordingWebView.urls.size() - 1));

        // Choosing the largest radio button and confirming must store FONT_SIZE_LARGEST.
        tap(settings, app.getString(R.string.KEY_SETTINGS_SET_FONT_SIZE));
        ((android.widget.RadioGroup) dialog().findViewById(R.id.select_font_size)).check(R.id.font_largest);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.FONT_SIZE_LARGEST, pref.getFontSize());
    }
}
