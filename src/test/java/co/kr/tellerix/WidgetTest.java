/*
 * Exercises the mail and schedule home-screen widgets the way the widget host would. It binds a
 * widget and runs its configure activity, builds list rows through each RemoteViewsService
 * factory, and delivers intents to the two providers. Before each test the launcher settings are
 * stored and the AppWidgetManager is fetched. Configure tests unlock the screen with the app
 * password in a dialog, pick values in list dialogs and confirm, then read the row count and
 * refresh time back from pref by widget id. Factory tests run onDataSetChanged on a separate
 * thread while idling the main looper, then inspect the rows, the server's recorded widget
 * requests, or the factory's private error text. Row taps are followed into MainActivity, where
 * the portal page runs the stored script.
 */
package co.kr.tellerix;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import kr.co.telnonor.iwoxmobile.webview.HybridView;
import kr.co.telnonor.iwoxmobile.widget.MailWidgetConfig;
import kr.co.telnonor.iwoxmobile.widget.MailWidgetProvider;
import kr.co.telnonor.iwoxmobile.widget.MailWidgetService;
import kr.co.telnonor.iwoxmobile.widget.ScheWidgetProvider;
import kr.co.telnonor.iwoxmobile.widget.ScheWidgetConfig;
import kr.co.telnonor.iwoxmobile.widget.ScheWidgetService;
import kr.co.telnonor.iwoxmobile.widget.ScheWidgetViewsFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mail and schedule widgets against the groupware stand-in, as the widget host runs them. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = TestSupport.RecordingWebView.class)
public class WidgetTest extends TestSupport {

    /**
     * Fetched again before every test; its shadow creates widget ids bound to a provider and
     * layout.
     */
    private AppWidgetManager widgets;

    @Before
    public void setUpWidgets() {
        // Runs before every test: the launcher settings go in first, then the manager for the
        // application context is fetched for shadow access.
        storeLauncherSettings();
        widgets = AppWidgetManager.getInstance(app);
    }

    /** The host calls onDataSetChanged off the main thread while the main looper runs. */
    private static void refresh(RemoteViewsService.RemoteViewsFactory factory) throws Exception {
        // onCreate runs on the test thread first, since the host calls it before any data refresh.
        factory.onCreate();
        // onDataSetChanged gets its own thread, and the main looper is idled every 20 ms while
        // that thread lives, so anything posted to the main thread still runs before the loop sees
        // the thread end.
        Thread host = new Thread(factory::onDataSetChanged);
        host.start();
        while (host.isAlive()) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, Intent intent) {
        // setupService takes the service through its creation lifecycle, and onGetViewFactory
        // returns the factory the host would get for this intent and its widget id.
        return Robolectric.setupService(service).onGetViewFactory(intent);
    }

    private static int imageOf(View row, int id) {
        // Reads back the resource id the row image's drawable was created from, so icons compare
        // directly against R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a row (none when row is -1) in the header's dialog, then the given button. */
    private void chooseInDialog(int header, int row, int button) {
        widgetConfig.findViewById(header).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list click passes the row as both position and id; a row of -1 skips the tap and
        // leaves the current selection as it is.
        if (row >= 0) dialog.getListView().performItemClick(null, row, row);
        // BUTTON_POSITIVE keeps the tapped row and BUTTON_NEGATIVE cancels it.
        press(dialog, button);
    }

    private void chooseInDialog(int header, int row) {
        // The short form always confirms with the positive button.
        chooseInDialog(header, row, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The configure activity opened most recently, set by configure and by the mail config test,
     * and used by chooseInDialog and the confirm clicks.
     */
    private Activity widgetConfig;

    /** The host binds a widget and opens its configure screen; the app password is given. */
    private int configure(Class<? extends Activity> screen, Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        // The shadow manager creates a widget id for this provider and layout, as the host does
        // before opening the configure screen.
        int id = shadowOf(widgets).createWidget(provider, layout);
        Intent intent = new Intent(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        widgetConfig = Robolectric.buildActivity(screen, intent).setup().get();
        // The first header opens the password dialog; every caller stores 1234 as the app run
        // password, so this unlock succeeds.
        widgetConfig.findViewById(R.id.header_first_section).performClick();
        AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) auth.findViewById(R.id.userInputPassword)).setText("1234");
        auth.findViewById(R.id.config_ok).performClick();
        return id;
    }

    /** Taps another time and count but cancels, reopens the count and confirms it untouched. */
    private void cancelChoicesThenConfirm() {
        // Row 0 under the second header and row 2 under the third are tapped, then cancelled; the
        // third is reopened and confirmed with no tap, so the stored values must stay the
        // defaults.
        chooseInDialog(R.id.header_second_section, 0, DialogInterface.BUTTON_NEGATIVE);
        chooseInDialog(R.id.header_third_section, 2, DialogInterface.BUTTON_NEGATIVE);
        chooseInDialog(R.id.header_third_section, -1, DialogInterface.BUTTON_POSITIVE);
        widgetConfig.findViewById(R.id.widget_config_confirm).performClick();
    }

    @Test
    public void cancelledChoicesAreNotKeptInEitherWidgetsSettings() {
        storeAccount("secret");
        pref.setAppRunPassword("1234");
        int mail = configure(MailWidgetConfig.class, MailWidgetProvider.class, R.layout.widget_mail);
        cancelChoicesThenConfirm();
        int sche = configure(ScheWidgetConfig.class, ScheWidgetProvider.class, R.layout.widget_sche);
        cancelChoicesThenConfirm();
        // Both widgets go through the same helper, each with its own id, so the values are read
        // back per id: "720" and "3" are what remain after every choice was cancelled.
        assertEquals("720", pref.getPostVars("RefreshTime_" + mail));
        assertEquals("3", pref.getMailWidgetDispRowCount(mail));
        assertEquals("720", pref.getPostVars("RefreshTime_" + sche));
        assertEquals("3", pref.getScheWidgetDispRowCount(sche));
    }

    @Test
    public void deletedWidgetsSettingsGoEvenWithAutoLoginOff() {
        // Settings for ids 7 and 8 are written first so that their removal shows. No account is
        // stored here, yet the deleted broadcast must still clear each id's refresh time and row
        // count to the empty string.
        pref.setMailWidgetConfig(7, "5", "60");
        pref.setScheWidgetConfig(8, "5", "60");
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        new MailWidgetProvider().onReceive(app, deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        // The same intent is reused: the first provider has already received 7, and putExtra now
        // replaces the id, so the second provider sees 8.
        new ScheWidgetProvider().onReceive(app, deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        assertEquals("", pref.getPostVars("RefreshTime_7"));
        assertEquals("", pref.getMailWidgetDispRowCount(7));
        assertEquals("", pref.getPostVars("RefreshTime_8"));
        assertEquals("", pref.getScheWidgetDispRowCount(8));
    }

    @Test
    public void appIconTapWhileRunningWithNoScreenRecordedOpensNothing() {
        storeAccount("secret");
        // With Share's isExcute at 1 and no screen recorded, the APPRUN_ACTION tap must start no
        // activity from either provider.
        kr.co.telnonor.util.Share.getInstance().isExcute = 1;
        Intent tap = new Intent("com.akis.iwox.APPRUN_ACTION");
        new MailWidgetProvider().onReceive(app, tap);
        new ScheWidgetProvider().onReceive(app, tap);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mailWidgetConfigNeedsTheAppPasswordThenStoresItsChoices() {
        storeAccount("secret");
        pref.setAppRunPassword("1234");
        // The host binds the widget, then opens its configure screen
        int id = shadowOf(widgets).createWidget(MailWidgetProvider.class, R.layout.widget_mail);
        Intent intent = new Intent(app, MailWidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        widgetConfig = Robolectric.buildActivity(MailWidgetConfig.class, intent).setup().get();
        // This check box shows whether the app password was accepted.
        CheckBox checked = widgetConfig.findViewById(R.id.first_section_value);

        widgetConfig.findViewById(R.id.header_first_section).performClick();
        AlertDialog auth = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) auth.findViewById(R.id.userInputPassword)).setText("0000");
        auth.findViewById(R.id.config_ok).performClick();
        assertFalse(checked.isChecked());
        assertEquals(app.getString(R.string.widget_config_app_password_false), textOf(auth.getWindow().getDecorView(), R.id.config_result));
        widgetConfig.findViewById(R.id.widget_config_confirm).performClick();
        assertFalse(widgetConfig.isFinishing());

        ((EditText) auth.findViewById(R.id.userInputPassword)).setText("1234");
        auth.findViewById(R.id.config_ok).performClick();
        assertTrue(checked.isChecked());
        // These two choices come back below as row count "10" and refresh time "60".
        chooseInDialog(R.id.header_second_section, 1);
        chooseInDialog(R.id.header_third_section, 2);
        widgetConfig.findViewById(R.id.widget_config_confirm).performClick();

        assertEquals("10", pref.getMailWidgetDispRowCount(id));
        assertEquals("60", pref.getPostVars("RefreshTime_" + id));
        // The host needs RESULT_OK plus the widget id in the result intent to keep the widget it
        // bound.
        assertEquals(Activity.RESULT_OK, shadowOf(widgetConfig).getResultCode());
        assertEquals(id, shadowOf(widgetConfig).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Refresh time "60" is taken as minutes: the next alarm repeats every 60 * 60000 ms, which
        // is one hour.
        assertEquals(60 * 60000, shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().interval);
    }

    @Test
    public void mailListComesFromTheServer() throws Exception {
        storeAccount("secret");
        // Widget 7's row count "2" is sent to the server as LineCntForDisplay and limits the list
        // to two rows.
        pref.setMailWidgetConfig(7, "2", "60");
        Intent intent = new Intent(app, MailWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        RemoteViewsService.RemoteViewsFactory factory = factory(MailWidgetService.class, intent);
        refresh(factory);

        assertEquals(2, factory.getCount());
        RemoteViews item = factory.getViewAt(0);
        // The host marks list rows as collection children before it applies them
        RemoteViews.class.getMethod("addFlags", int.class).invoke(item, 2);
        View row = item.apply(app, null);
        assertEquals("Quarterly report", textOf(row, R.id.MailSubject));
        assertEquals("Kim Minsu", textOf(row, R.id.MailFrom));
        assertEquals("2026-12-17 09:10", textOf(row, R.id.MailDatetime));
        // The fill-in intent sits as a tag under the internal fillInIntent id, inside an object
        // that keeps it in the private mFillIntent field, so both are reached by reflection.
        int fillIn = Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null);
        Object response = row.findViewById(R.id.widget_mail_row_main).getTag(fillIn);
        java.lang.reflect.Field fillIntent = response.getClass().getDeclaredField("mFillIntent");
        fillIntent.setAccessible(true);
        Intent tap = (Intent) fillIntent.get(response);
        // Tapping the row would send the DocOpen script for this mail item as the item extra.
        assertEquals("DocOpen('','mail','M001');", tap.getStringExtra("com.akis.iwox.EXTRA_ITEM"));
        assertEquals("2", server.widgetRequests.get(0).get("LineCntForDisplay"));
    }

    @Test
    public void wrongStoredPasswordShowsTheLoginError() throws Exception {
        storeAccount("wrong");
        Intent intent = new Intent(app, MailWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        RemoteViewsService.RemoteViewsFactory factory = factory(MailWidgetService.class, intent);
        refresh(factory);
        // A wrong stored password fails before any widget request reaches the server, so the list
        // is empty and the private resultMsg holds code 2200 with the general error text.
        assertEquals(0, factory.getCount());
        assertTrue(server.widgetRequests.isEmpty());
        java.lang.reflect.Field shown = factory.getClass().getDeclaredField("resultMsg");
        shown.setAccessible(true);
        assertEquals("[CODE : 2200] " + app.getString(R.string.widget_error_occur), shown.get(factory));
    }

    @Test
    public void postVarsWithoutAValueFailTheInitWithItsCode() throws Exception {
        storeAccount("secret");
        // A post variable with no = and value makes the init fail, and resultMsg then shows code
        // 1200 with the server-setting error text.
        pref.setPostVars("post_vars_0", "Click");
        Intent intent = new Intent(app, MailWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        RemoteViewsService.RemoteViewsFactory factory = factory(MailWidgetService.class, intent);
        refresh(factory);
        java.lang.reflect.Field shown = factory.getClass().getDeclaredField("resultMsg");
        shown.setAccessible(true);
        assertEquals("[CODE : 1200] " + app.getString(R.string.widget_error_occur_server_setting), shown.get(factory));
    }

    @Test
    public void scheduleXmlWithLineBreaksAndAnotherDeclaredCharsetParses() {
        ScheWidgetViewsFactory factory = new ScheWidgetViewsFactory(app, new Intent());
        // The parser is called directly on text whose prolog declares EUC-KR and that has newlines
        // and indentation between elements; it must still yield one item whose subject equals the
        // given characters.
        factory.XMLScheParser("<?xml version=\"1.0\" encoding=\"EUC-KR\"?>\n<result>\n  <return_code>0</return_code>\n"
                + "  <count>1</count>\n  <data>\n    <subject>\uC8FC\uAC04 \uD68C\uC758</subject>\n  </data>\n</result>");
        assertEquals(1, factory.iWOXScheItems.size());
        assertEquals("\uC8FC\uAC04 \uD68C\uC758", factory.iWOXScheItems.get(0).subject);
    }

    /** The portal page loads in MainActivity's view and reports its form type. */
    private void portalLoads(MainActivity main) throws Exception {
        HybridView view = main.mHybridView;
        // Loads the portal URL, finishes that page and answers mportal, the sequence after which a
        // pending widget script is expected to run.
        view.loadUrl(server.url() + "/h_portal");
        client(view).onPageFinished(view, server.url() + "/h_portal");
        pageAnswers(view, "GetFormType", "mportal");
    }

    @Test
    public void mailItemTapWithTheAppClosedStartsItAndThePortalOpensTheMail() throws Exception {
        storeAccount("secret");
        Intent tap = new Intent(app, MailWidgetProvider.class).setAction("com.akis.iwox.MAIL_ITEM_TOUCH_ACTION")
                .putExtra("com.akis.iwox.EXTRA_ITEM", "DocOpen('','mailbox','VM-101')");
        // With the app closed, a mail tap starts IntroActivity and keeps the script; once the
        // portal reports in, the script runs and the mail-widget slot in ActivityStorage is
        // emptied.
        new MailWidgetProvider().onReceive(app, tap);
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        portalLoads(startMain());
        assertTrue(RecordingWebView.urls.contains("javascript:DocOpen('','mailbox','VM-101')"));
        assertEquals("", ActivityStorage.getInstance().getJSCodeForMailWidget());
    }

    @Test
    public void scheduleRowTapWithTheAppRunningGoesBackToThePortalAndOpensTheEntry() throws Exception {
        storeAccount("secret");
        org.robolectric.android.controller.ActivityController<MainActivity> running =
                Robolectric.buildActivity(MainActivity.class).setup();
        // The home URL is set so that the return to the portal can be checked against it.
        HybridView._home_url = server.url() + "/h_portal";
        Intent tap = new Intent(app, ScheWidgetProvider.class).setAction("com.akis.iwox.SCHE_ITEM_TOUCH_ACTION")
                .putExtra("com.akis.iwox.SHCE_EXTRA_ITEM", "DocOpen('','schedule','S-7')");
        new ScheWidgetProvider().onReceive(app, tap);
        // With the app running, the schedule tap brings MainActivity forward instead of starting
        // IntroActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Pausing and resuming the running activity makes it load the home URL; the portal then
        // reports in, and the schedule script runs.
        running.pause().resume();
        assertEquals(server.url() + "/h_portal", shadowOf(running.get().mHybridView).getLastLoadedUrl());
        portalLoads(running.get());
        assertTrue(RecordingWebView.urls.contains("javascript:DocOpen('','schedule','S-7')"));
    }

    @Test
    public void scheduleListIsThatDaysEntriesWithItsOwnRowCount() throws Exception {
        storeAccount("secret");
        // Widget 8's row count "2" and the CURRENT_DATE extra both reach the server, as
        // LineCntForDisplay and Date.
        pref.setScheWidgetConfig(8, "2", "60");
        Intent intent = new Intent(app, ScheWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8)
                .putExtra("CURRENT_DATE", "2026-12-17");
        RemoteViewsService.RemoteViewsFactory factory = factory(ScheWidgetService.class, intent);
        refresh(factory);

        assertEquals("2", server.widgetRequests.get(0).get("LineCntForDisplay"));
        assertEquals("2026-12-17", server.widgetRequests.get(0).get("Date"));
        assertEquals(2, factory.getCount());
        // Each row shows an event-type icon and stars for importance: the first row has the
        // meeting icon with a lit third star, and the second has the private icon with an unlit
        // second star.
        View meeting = factory.getViewAt(0).apply(app, null);
        assertEquals("Team meeting", textOf(meeting, R.id.ScheSubject));
        assertEquals(R.drawable.widget_meeting, imageOf(meeting, R.id.ScheEventTypeIcon));
        assertEquals(R.drawable.widget_star_on, imageOf(meeting, R.id.ScheImportantLevel_3));
        View dentist = factory.getViewAt(1).apply(app, null);
        assertEquals(R.drawable.widget_private, imageOf(dentist, R.id.ScheEventTypeIcon));
        assertEquals(R.drawable.widget_star_off, imageOf(dentist, R.id.ScheImportantLevel_2));
    }
}
