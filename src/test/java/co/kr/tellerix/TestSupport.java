package co.kr.tellerix;

import android.app.Application;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;

import kr.co.telnonor.iwoxmobile.webview.HybridView;
import kr.co.telnonor.iwoxmobile.widget.WidgetConst;
import kr.co.telnonor.util.AccountMng;
import kr.co.telnonor.util.AppBadgeCountMng;
import kr.co.telnonor.util.Download;
import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;
import kr.co.telnonor.util.UploadShare;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.GroupwareServer;
import stub.PhoneMediaStore;

import static org.robolectric.Shadows.shadowOf;

/** Resets the app's singletons and statics, and runs the groupware stand-in for each test. */
public abstract class TestSupport {

    protected Application app;
    protected GroupwareServer server;
    protected IwoxPreferenceManager pref;

    @Before
    public void resetApp() throws Exception {
        for (Object[] f : new Object[][] {
                {IwoxPreferenceManager.class, "mInstance"}, {AccountMng.class, "mInstance"},
                {Download.class, "downloadInstance"}, {WidgetConst.class, "mWidgetConstInstance"},
                {PushShare.class, "mInstance"}, {AppBadgeCountMng.class, "mInstance"}}) {
            setStatic((Class<?>) f[0], (String) f[1], null);
        }
        setStatic(ActivityStorage.class, "activityStorage", create(ActivityStorage.class));
        setStatic(Share.class, "share", create(Share.class));
        for (String js : new String[] {"jsCode", "jsCodeForNotification", "jsCodeForMailWidget", "jsCodeForScheWidget"}) {
            setStatic(ActivityStorage.class, js, "");
        }
        setStatic(UploadShare.class, "isUploadView", false);
        HybridView.postVarsHash = new HashMap<Integer, String>();
        HybridView.uploadUrl = "";
        HybridView.allwHostVars = new String[] {""};
        HybridView._home_url = null;
        HybridView.CurrentHybridView = null;
        setStatic(HybridView.class, "URL_Logout", "/iwoxhmobile_logout.html");
        SettingsActivity.APP_PASSWORD_REQUIRED = false;
        RecordingWebView.urls.clear();
        PushDialog.isRun = false;

        app = RuntimeEnvironment.getApplication();
        File folder = Files.createTempDirectory("groupware").toFile();
        server = new GroupwareServer("kim", "secret", folder);
        pref = IwoxPreferenceManager.getInstance(app);
        // The settings screen's server dialog stores these, as a user would
        pref.setServerInfo("http", "127.0.0.1", Integer.toString(server.port()));
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What the launcher page's Get*() calls give, stored the way HybridView.loadLauncher does. */
    protected void storeLauncherSettings() {
        pref.setLoginUrl(GroupwareServer.LOGIN_PATH);
        pref.setLogoutUrl(GroupwareServer.LOGOUT_PATH);
        pref.setWidgetPostPath(server.url() + GroupwareServer.WIDGET_PATH);
        pref.setLoginFieldNameInfo(GroupwareServer.USER_FIELD, GroupwareServer.PASSWORD_FIELD);
        pref.setPostVars("post_vars_0", "Click=1");
    }

    /** An account, auto login and a device id, as the settings screen and registration store them. */
    protected void storeAccount(String password) {
        pref.setUserAccountInfo("kim", password);
        pref.setDeviceRegiID("DEV-1");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(IwoxPreferenceManager.SET_AUTO_LOGIN, true).commit();
    }

    /** The page answering a HybridView.javaScript call, through the registered iWoxApp interface. */
    protected static void pageAnswers(HybridView view, String function, String value) throws Exception {
        Object bridge = Shadows.shadowOf(view).getJavascriptInterface("iWoxApp");
        bridge.getClass().getMethod("callScript", String.class, String.class).invoke(bridge, value, function);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static WebViewClient client(HybridView view) {
        return Shadows.shadowOf(view).getWebViewClient();
    }

    protected MainActivity startMain() {
        return org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper until the activity finishes, for work done on its own threads. */
    protected static void waitForFinish(android.app.Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The phone's media store stand-in, with the picker's item standing for this file. */
    protected static void installMediaStore(String pickedFile) {
        PhoneMediaStore.pickedFile = pickedFile;
        PhoneMediaStore.inserted = null;
        org.robolectric.Robolectric.setupContentProvider(PhoneMediaStore.class, android.provider.MediaStore.AUTHORITY);
    }

    /** WebView's shadow that also keeps every URL the view loads, javascript: ones included. */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class RecordingWebView extends org.robolectric.shadows.ShadowWebView {
        public static final java.util.List<String> urls = new java.util.ArrayList<>();

        @org.robolectric.annotation.Implementation
        @Override
        protected void loadUrl(String url, java.util.Map<String, String> headers) {
            urls.add(url);
            if (!url.startsWith("javascript:")) pageUrl = url;
            super.loadUrl(url, headers);
        }

        private String pageUrl;

        /** As on a phone, a javascript: URL runs in the page and leaves the page's URL as it was. */
        @org.robolectric.annotation.Implementation
        @Override
        protected String getUrl() {
            return pageUrl;
        }
    }

    /** Presses a dialog button; the dialog runs its listener through the main looper. */
    protected static void press(android.app.Dialog dialog, int which) {
        android.view.View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static <T> T create(Class<T> c) throws Exception {
        Constructor<T> ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }
}
