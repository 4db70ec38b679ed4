/*
 * Drives MainActivity's HybridView through its page-finished callback and the page's script
 * answers. It then checks the JavaScript the view sends back, the values written to pref and to
 * HybridView's static fields, and the activities or broadcasts that follow. Most tests go through
 * pageReports, which finishes a page load and answers GetFormType, so the form type decides which
 * further calls the app makes. Later pageAnswers calls supply those follow-up answers one by one.
 * RecordingWebView.urls collects every loaded URL and script, and lastJs reads from its end.
 */
package co.kr.tellerix;

import kr.co.telnonor.iwoxmobile.webview.HybridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's answers to GetFormType() and its toiwoxhybrid:// commands, through the iWoxApp bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class WebBridgeTest extends TestSupport {

    /**
     * Runs onPageFinished before answering GetFormType, the order a real page load takes. The view
     * is returned so the test can go on answering the calls that this form type triggers.
     */
    private HybridView pageReports(MainActivity main, String formType) throws Exception {
        HybridView view = main.mHybridView;
        client(view).onPageFinished(view, server.url() + "/page");
        pageAnswers(view, "GetFormType", formType);
        return view;
    }

    private String lastJs() {
        // The newest entry is the last URL or javascript: call the view loaded; an empty list
        // makes get(-1) throw IndexOutOfBoundsException.
        return RecordingWebView.urls.get(RecordingWebView.urls.size() - 1);
    }

    @Test
    public void loginFormGetsTheStoredAccount() throws Exception {
        storeAccount("secret");
        // The login form is expected to get the stored user id, this password and true in a single
        // SetLoginInfo call.
        pageReports(startMain(), "login");
        assertEquals("javascript:SetLoginInfo('kim','secret',true)", lastJs());
    }

    @Test
    public void registrationPageGetsThePhoneDetails() throws Exception {
        pref.setPushTokenKey("TOKEN-1");
        HybridView view = pageReports(startMain(), "regi");
        pageAnswers(view, "GetPushFlag", "Y");
        // PhoneRegi is checked only by its start and its trailing quoted arguments: the answer Y
        // to GetPushFlag comes back as 'true', followed by the stored token, while the earlier
        // arguments go unchecked.
        assertTrue(lastJs(), lastJs().startsWith("javascript:PhoneRegi('") && lastJs().contains("'true','TOKEN-1'"));
    }

    @Test
    public void launcherPageSettingsAreStored() throws Exception {
        HybridView view = pageReports(startMain(), "launcher");
        // A LinkedHashMap keeps insertion order, so the page answers these calls in exactly the
        // sequence listed.
        Map<String, String> answers = new java.util.LinkedHashMap<>();
        answers.put("GetLockMode", "false");
        answers.put("GetEncSeedKey", "seed-1");
        answers.put("GetLockTime", "3");
        answers.put("GetLogoutURL", "/logout");
        answers.put("GetUploadURL", "/upload");
        answers.put("GetPostVars", "Click=1,Mode=edit");
        answers.put("GetServiceHosts", "partner.example,cdn.example");
        answers.put("GetLoginURL", "/login");
        answers.put("GetWidgetPostFormFullPath", server.url() + "/widget");
        answers.put("GetDominoLoginFieldInfo", "Username,Password");
        answers.put("GetResultForLoginSuccess", "/ok");
        for (Map.Entry<String, String> a : answers.entrySet()) pageAnswers(view, a.getKey(), a.getValue());

        assertEquals("seed-1", pref.getEncryptKey());
        // The lock time answer "3" is expected back as the int 3.
        assertEquals(3, pref.getLockDurationTime());
        assertEquals("/logout", pref.getLogoutUrl());
        assertEquals("/upload", HybridView.uploadUrl);
        // The two comma-separated pairs are checked in different stores: pair 0 in
        // HybridView.postVarsHash with its = turned into a comma, and pair 1 as raw text in pref
        // under post_vars_1.
        assertEquals("Click,1", HybridView.postVarsHash.get(0));
        assertEquals("Mode=edit", pref.getPostVars("post_vars_1"));
        // The hosts answer is split on the comma, so the second host lands at index 1 of
        // allwHostVars.
        assertEquals("cdn.example", HybridView.allwHostVars[1]);
        assertEquals("/login", pref.getLoginUrl());
        assertEquals(server.url() + "/widget", pref.getWidgetPostPath());
        assertEquals("Password", pref.getLoginFieldNamePassword());
        assertEquals("/ok", pref.getCheckPathForLoginSuccess());
        // After the last launcher answer the view is expected to have moved on to a PhoneRegi
        // call.
        assertTrue(lastJs().startsWith("javascript:PhoneRegi("));
    }

    @Test
    public void lockModeFromTheLauncherRequiresTheRunPassword() throws Exception {
        MainActivity main = startMain();
        HybridView view = pageReports(main, "launcher");
        // Answering true here, where the previous test answered false, raises the SettingsActivity
        // flag and starts SettingsActivity from main.
        pageAnswers(view, "GetLockMode", "true");
        assertTrue(SettingsActivity.APP_PASSWORD_REQUIRED);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationDoneStoresTheDeviceId() throws Exception {
        HybridView view = pageReports(startMain(), "regidone");
        pageAnswers(view, "GetDeviceID", "DEV-9");
        assertEquals("DEV-9", pref.getDeviceRegiID());
        // GetDeviceIDDone must be the very last call, after the device id has reached pref.
        assertEquals("javascript:GetDeviceIDDone()", RecordingWebView.urls.get(RecordingWebView.urls.size() - 1));
    }

    @Test
    public void portalSetsHomeAndRunsPendingJs() throws Exception {
        // A script waiting in pref with execution enabled should run once the portal form reports
        // in, and should then be cleared to the empty string.
        pref.setToExecuteJsCode("WidgetAction('MAIL','WRITE');");
        pref.setIsEnableJsExecute(true);
        MainActivity main = startMain();
        // The test expects _home_url to take this loaded address once the page answers mportal.
        main.mHybridView.loadUrl(server.url() + "/h_portal");
        pageReports(main, "mportal");
        assertEquals(server.url() + "/h_portal", HybridView._home_url);
        assertTrue(RecordingWebView.urls.contains("javascript:WidgetAction('MAIL','WRITE');"));
        assertEquals("", pref.getToExecuteJsCode());
    }

    @Test
    public void firstInitAndPushRegiPagesGetTheirCalls() throws Exception {
        pref.setDeviceRegiID("DEV-1");
        pref.setPushTokenKey("TOKEN-1");
        MainActivity main = startMain();
        // One activity goes through three form types in turn, so contains is used instead of
        // lastJs because every step adds to the same recorded list.
        pageReports(main, "first");
        assertTrue(RecordingWebView.urls.contains("javascript:AfterFun('DEV-1')"));
        pageReports(main, "init");
        assertTrue(RecordingWebView.urls.contains("javascript:GoiWOXMPortalForH()"));
        pageReports(main, "pushregi");
        // For pushregi the token call is wrapped in callScript on the iWoxApp bridge, with the
        // function name passed as the second argument.
        assertTrue(RecordingWebView.urls.contains("javascript:window.iWoxApp.callScript(SetPushToken('TOKEN-1') , \"SetPushToken\")"));
    }

    @Test
    public void badgeCountFromThePageIsBroadcast() throws Exception {
        HybridView view = startMain().mHybridView;
        // No GetFormType answer is given here; the badge count is answered right after the page
        // finishes.
        client(view).onPageFinished(view, server.url() + "/page");
        pageAnswers(view, "GetBadgeCount", "7");
        // The newest broadcast from the application is the badge update; "7" arrives as the int
        // extra 7, and the -1 default would show a missing extra.
        android.content.Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(7, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void hybridCommandsDoTheirPart() throws Exception {
        MainActivity main = startMain();
        HybridView view = main.mHybridView;
        // Command parts are separated by :::. For gourl the part after x is a path, which the view
        // is expected to load against the server URL.
        client(view).shouldOverrideUrlLoading(view, "toiwoxhybrid://gourl:::x:::/mail/inbox");
        assertEquals(server.url() + "/mail/inbox", shadowOf(view).getLastLoadedUrl());

        // _home_url is static, so gohome is checked against a value set here directly instead of
        // one learned from a portal page.
        HybridView._home_url = server.url() + "/h_portal";
        client(view).shouldOverrideUrlLoading(view, "toiwoxhybrid://gohome");
        assertEquals(server.url() + "/h_portal", shadowOf(view).getLastLoadedUrl());

        client(view).shouldOverrideUrlLoading(view, "toiwoxhybrid://autolock");
        // autolock starts PasswordActivity for a result, so it is read with
        // getNextStartedActivityForResult.
        assertEquals(PasswordActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // idpwdchange carries the new user id and password as its third and fourth parts, and both
        // are written to pref.
        client(view).shouldOverrideUrlLoading(view, "toiwoxhybrid://idpwdchange:::x:::lee:::new-pw");
        assertEquals("lee", pref.getUserID());
        assertEquals("new-pw", pref.getUserPasswd());

        // openbrowser hands the URL after the x part to another activity instead of loading it in
        // the view.
        client(view).shouldOverrideUrlLoading(view, "toiwoxhybrid://openbrowser:::x:::http://docs.example/a.pdf");
        assertEquals("http://docs.example/a.pdf", shadowOf(main).getNextStartedActivity().getDataString());
    }
}
