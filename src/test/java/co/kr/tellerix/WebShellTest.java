/*
 * Starts MainActivity with its HybridView under Robolectric and checks the shell around the page.
 * This covers the start URL and mixed-content mode, the refresh, home and preference buttons, and
 * the status and progress bars during a load. It also covers the back key on and off the portal,
 * where links and schemes go, the device id added to document URLs, and the text zoom. Page events
 * come from calling the view's web client and chrome client directly. Results are read from
 * RecordingWebView.urls, the shadow view's last loaded URL, and the activity's next started
 * intent. HybridView keeps its home URL in a static field, which tests either set or expect to be
 * set.
 */
package co.kr.tellerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import kr.co.telnonor.iwoxmobile.webview.HybridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity with its HybridView: the start page, the toolbar, page progress, links and leaving. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class WebShellTest extends TestSupport {

    @Test
    public void loadsTheLauncherPageAndTheToolbarWorks() {
        MainActivity main = startMain();
        assertTrue(RecordingWebView.urls.contains(server.url() + "/iwoxhmobile_launcher.html"));
        // Mixed content is expected to be refused outright, not allowed and not left to
        // compatibility mode.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.mHybridView.getSettings().getMixedContentMode());

        main.findViewById(R.id.refresh).performClick();
        // Exactly one reload, so refresh reloads the current page instead of loading a URL.
        assertEquals(1, shadowOf(main.mHybridView).getReloadInvocations());

        HybridView._home_url = server.url() + "/h_portal";
        main.findViewById(R.id.home).performClick();
        assertEquals(HybridView._home_url, shadowOf(main.mHybridView).getLastLoadedUrl());

        main.findViewById(R.id.preference).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Once the app run password is in use, the same preference button goes through
        // PasswordActivity first instead of opening SettingsActivity.
        pref.setAppRunPasswordUse(true);
        main.findViewById(R.id.preference).performClick();
        assertEquals(PasswordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void progressBarFollowsThePageLoad() {
        MainActivity main = startMain();
        HybridView view = main.mHybridView;
        View statusBar = main.findViewById(R.id.statusBar);
        android.widget.ProgressBar bar = main.findViewById(R.id.progressBar);

        // onPageStarted shows the status bar and resets the bar to 0. The chrome client's progress
        // is copied into the bar as is, so 40 stays 40, and onPageFinished hides the status bar
        // with GONE.
        client(view).onPageStarted(view, server.url() + "/page", null);
        assertEquals(View.VISIBLE, statusBar.getVisibility());
        assertEquals(0, bar.getProgress());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(40, bar.getProgress());
        client(view).onPageFinished(view, server.url() + "/page");
        assertEquals(View.GONE, statusBar.getVisibility());
    }

    @Test
    public void backOnThePortalHomeLogsOutAndTheLoginFormClosesTheApp() throws Exception {
        MainActivity main = startMain();
        HybridView view = main.mHybridView;
        view.loadUrl(server.url() + "/h_portal");
        // The view's own current URL is passed so that the page reporting mportal below is the one
        // just loaded.
        client(view).onPageFinished(view, view.getUrl());
        pageAnswers(view, "GetFormType", "mportal");
        assertEquals(server.url() + "/h_portal", HybridView._home_url);

        // Back on the portal home asks first; the positive button loads the server's logout page
        // instead of closing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(server.url() + "/iwoxhmobile_logout.html", shadowOf(view).getLastLoadedUrl());

        // After logout, the login form reporting in is what finishes the activity.
        client(view).onPageFinished(view, server.url() + "/login");
        pageAnswers(view, "GetFormType", "login");
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAwayFromThePortalAsksBeforeLeaving() {
        MainActivity main = startMain();
        // The start page is the launcher, not the portal, so back shows a leave dialog, and the
        // negative button keeps the activity open.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
    }

    @Test
    public void linksOutsideTheServerAndServiceHostsGoToOtherApps() {
        MainActivity main = startMain();
        HybridView view = main.mHybridView;
        // The static allowed-host list is replaced with a single entry, which decides which of the
        // hosts below stays in the view.
        HybridView.allwHostVars = new String[] {"partner.example"};

        // A true result means the client handled the URL itself; for an allowed host that means
        // loading it into the same view, so no activity starts.
        assertTrue(client(view).shouldOverrideUrlLoading(view, "http://partner.example/a"));
        assertEquals("http://partner.example/a", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());

        client(view).shouldOverrideUrlLoading(view, "http://elsewhere.example/b");
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://elsewhere.example/b", browser.getDataString());

        // sms: goes out as ACTION_SENDTO, while tel: keeps its URI as the intent data.
        client(view).shouldOverrideUrlLoading(view, "sms:0101234");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
        client(view).shouldOverrideUrlLoading(view, "tel:0101234");
        assertEquals("tel:0101234", shadowOf(main).getNextStartedActivity().getDataString());

        // A page starting on a foreign host is stopped and handed to the browser too
        client(view).onPageStarted(view, "http://elsewhere.example/c", null);
        assertEquals("http://elsewhere.example/c", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void openUrlsCarryTheDeviceIdUnlessRedirectIsOff() {
        pref.setDeviceRegiID("DEV-1");
        MainActivity main = startMain();
        WebView view = main.mHybridView;
        view.loadUrl(server.url() + "/doc?OpenDocument");
        // An OpenDocument URL gets &uuid= and the stored device id appended, while the
        // ReadViewEntries URL below loads unchanged.
        assertEquals(server.url() + "/doc?OpenDocument&uuid=DEV-1", shadowOf(view).getLastLoadedUrl());
        view.loadUrl(server.url() + "/list?ReadViewEntries");
        assertEquals(server.url() + "/list?ReadViewEntries", shadowOf(view).getLastLoadedUrl());
        // Setting urlRedirectOFF to yes stops the appending, so the same OpenDocument URL loads
        // exactly as given.
        main.mHybridView.urlRedirectOFF = "yes";
        view.loadUrl(server.url() + "/doc?OpenDocument");
        assertEquals(server.url() + "/doc?OpenDocument", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void fontSizeSettingAppliesOnResume() {
        // Font size 4 is expected to become a text zoom of 200; setup() runs the lifecycle through
        // onResume, where the method name says the setting applies.
        pref.setFontSize(4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(200, main.mHybridView.getSettings().getTextZoom());
    }
}
