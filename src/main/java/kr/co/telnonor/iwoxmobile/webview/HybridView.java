/*
 * A WebView that hosts the server's pages and talks to them in both directions. javaScript() runs
 * a named page function through the iWoxApp bridge and keeps a callback keyed by that function's
 * name until HybridJavaScript returns the value, while callScript() runs a script and expects no
 * result. loadLauncher() pulls server settings (lock mode, keys, URLs, post variables, hosts) from
 * the page into IwoxPreferenceManager and static fields, then sends device details through
 * PhoneRegi. loadUrl() appends the stored device ID parameter to open, edit and logout URLs unless
 * urlRedirectOFF is "yes". Other methods start permission requests, downloads, uploads, address
 * sync and the password screen through the hosting Activity, which initView requires the context
 * to be.
 */
package kr.co.telnonor.iwoxmobile.webview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import co.kr.tellerix.ActivityStorage;
import co.kr.tellerix.IsAppRunning;
import co.kr.tellerix.MainActivity;
import co.kr.tellerix.PasswordActivity;
import co.kr.tellerix.R;
import co.kr.tellerix.SettingsActivity;

import java.util.HashMap;

import kr.co.telnonor.iwoxmobile.addr.Addr;
import kr.co.telnonor.iwoxmobile.widget.WidgetConst;
import kr.co.telnonor.util.Download;
import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;
import kr.co.telnonor.util.StringUtil;
import kr.co.telnonor.util.Upload;

public class HybridView extends WebView{

    final Share share = Share.getInstance();
    private IwoxPreferenceManager mIwoxPref;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    public String _encSeedKey;
    public Activity active;
    public String _deviceID;
    public String mDeviceIDParam;
    public String _lockTime;

    /**
     * Set only by the two-argument constructor used for XML inflation, so a view built with the
     * one-argument constructor does not become the current one.
     */
    public static HybridView CurrentHybridView;

    private Context mContext;
    
    // HashMap<a, b>
    // a key values start from '0' and is increased one by one 
    // b post var value (e.g. 'httpBasicRequired=False')
    public static HashMap<Integer, String> postVarsHash = new HashMap<Integer, String>();
    
    /**
     * Filled by the GetUploadURL callback in loadLauncher and stays empty until that result
     * arrives.
     */
    public static String uploadUrl = "";
    
    /**
     * Replaced by the comma-split GetServiceHosts result in loadLauncher.
     */
    public static String[] allwHostVars = {""};
    //start_url
    public static String _home_url = null;
    /**
     * A relative path that loadUri prefixes with the server address; replaced by the page's
     * GetLogoutURL result. Being static, the value is shared by every instance.
     */
    private static String URL_Logout = "/iwoxhmobile_logout.html";
    private final String HybridViewAgentName = "iWOX_Android";
    private final String JInterfaceName = "iWoxApp";
    /**
     * Prefix that calls a method on the bridge object registered under JInterfaceName;
     * javaScript() appends callScript(...) to it.
     */
    private final String JScript = "javascript:window." + JInterfaceName + ".";
    public static final String EXTRA_MESSAGE = "message";
    private final String URL_Starter = "/iwoxhmobile_launcher.html";
    private final String URL_Help = "/iwoxhmobile_help.html";

    public ViewGroup progressStatusBar = null;
    public ProgressBar progressBar = null;
    public boolean progressMode = false;
    
    final String className = getClass().getName();
    
    /* 파일 다운로드 시 필요한 정보값 설정 */
    private final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    /**
     * Shared download helper; fileDownload stores the URL here before any permission check.
     */
    final Download downloader = Download.getInstance(getContext());
    
	private final ActivityStorage activityStorage = ActivityStorage.getInstance();
    
    /**
     * Read by loadLogin: true fills the login form, false skips a single fill and resets the flag
     * to true. loadLogout sets it.
     */
    public boolean _isLogin = true;
    public boolean _passPotal = false;
    
    /**
     * Compared case-insensitively with "yes" in loadUrl; loadLogin sets it to "no" and
     * getURLRedirectOFF stores the page's value.
     */
    public String urlRedirectOFF = "";
    
    
    public HybridView(Context context) {
        super(context);
        initView(context);
    }

    public HybridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

        CurrentHybridView = this;
    }
    
    /**
     * Casts the context to Activity, so the view must be created with an Activity context or the
     * cast throws ClassCastException.
     */
    private void initView(Context context){
        active = (Activity) context;
        this.mContext = context;
        _lockTime =  null;
        _encSeedKey =  null;

        mIwoxPref = IwoxPreferenceManager.getInstance(mContext);
        
        _deviceID = mIwoxPref.getDeviceRegiID();
        
        // Example: a stored ID "abc" gives "&uuid=abc", while an empty ID gives "" so loadUrl
        // appends nothing. getDeviceRegiID must not return null here.
        mDeviceIDParam = (_deviceID.equals("")) ? "" : "&uuid="+_deviceID;

        // webview setting start        
        final WebSettings settings = getSettings();
        
        // UserAgent setting
        StringBuilder sb = new StringBuilder();
        // Appends " iWOX_Android" to the default agent string so pages can tell that requests come
        // from this view.
        sb.append(settings.getUserAgentString());
        sb.append(" ").append(HybridViewAgentName);
        settings.setUserAgentString(sb.toString());
        
        // Zoom setting
        settings.setBuiltInZoomControls(true);
        
        // Display 상에 Zoom buttons 보이지 않게 처리 API level >= 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	settings.setDisplayZoomControls(false);
        }
        
        // Cache setting
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        // DB setting
        settings.setDatabaseEnabled(false);

        // Javascript setting
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setNeedInitialFocus(true);
        settings.setSaveFormData(false);
        
        settings.setDomStorageEnabled(true);
        
        settings.setAppCachePath("/data/data/" + context.getPackageName() + "/cache");
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // Mixed content setting
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
  
        
        // Maps the stored font setting to a WebView text size; any unknown value falls back to
        // NORMAL.
        switch (mIwoxPref.getFontSize()) {
		case SettingsActivity.FONT_SIZE_SMALLEST:
			settings.setTextSize(WebSettings.TextSize.SMALLEST);
			break;
		case SettingsActivity.FONT_SIZE_SMALLER:
			settings.setTextSize(WebSettings.TextSize.SMALLER);
			break;
		case SettingsActivity.FONT_SIZE_NORMAL:
			settings.setTextSize(WebSettings.TextSize.NORMAL);
			break;
		case SettingsActivity.FONT_SIZE_LARGER:
			settings.setTextSize(WebSettings.TextSize.LARGER);
			break;
		case SettingsActivity.FONT_SIZE_LARGEST:
			settings.setTextSize(WebSettings.TextSize.LARGEST);
			break;

		default:
			settings.setTextSize(WebSettings.TextSize.NORMAL);
			break;
		}
        
        // WebViewClient setting
        setWebViewClient(new HybridWebClient(context));
        
        // WebViewChromeClient setting
        setWebChromeClient(new HybridWebChrome());
        
        // JavascriptInterface
        addJavascriptInterface(new HybridJavaScript(this), JInterfaceName);

        // A file the page offers goes through the storage permission flow, then downloads
        setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                fileDownload(url);
            }
        });
        
        setFocusable(true);
        setFocusableInTouchMode(true);
        setVerticalScrollbarOverlay(true);
    }
    
    
    /**
     * Callback for javaScript(); HybridJavaScript ignores the returned String.
     */
    public interface onJSResult
    {
    	public String onResult(HybridView view, String value);
    }
    
    /**
     * Pending callbacks keyed by function name. A second request for the same name replaces the
     * pending callback, and the first result to arrive consumes whichever callback is stored at
     * that moment.
     */
    public HashMap<String, onJSResult> mJsResults = new HashMap<String, HybridView.onJSResult>();
    
    public void javaScript(String script, final onJSResult result)
    {
    	try
    	{
    		// The key is everything before the first '(': "GetLockTime()" gives "GetLockTime". A
    		// script without '(' makes substring throw; the catch logs it and nothing is sent.
    		String key = script.substring(0, script.indexOf("("));   		
    		mJsResults.put(key, result);
    		// Builds javascript:window.iWoxApp.callScript(GetLockTime() , "GetLockTime"), so the
    		// page evaluates the function and passes its value and the key back to the bridge.
    		// Calling super skips this class's logging and uuid suffix.
    		super.loadUrl(JScript + "callScript(" + script + " , \"" + key + "\")");
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public void callScript(String script) {
        try {
            // Calls super.loadUrl directly, skipping the override's logging and uuid suffix.
            super.loadUrl("javascript:" + script);
        } catch(Exception e){
            e.printStackTrace();
        }

    }

    // Escapes a value for use inside a quoted JavaScript string
    public static String escapeJsString(String value) {
        // Returns null for null, and string concatenation at the call sites turns that into the
        // text null, for example 'null'.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '%': sb.append("\\u0025"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public void setProgress(int newProgress){
        // Forwards to the Activity's window progress, not to progressBar.
        active.setProgress(newProgress);
    }

    public void setProgressBar(ViewGroup panelProgress, ProgressBar progress) {
        progressStatusBar = panelProgress;
        progressBar = progress;
        progressMode = true;

        // panelProgress must not be null; the panel starts hidden.
        progressStatusBar.setVisibility(View.GONE);
    }

    public void fileDownload(final String url)
    {
        /* 파일 다운로드 작업 권한 처리 */

        downloader.setUrlToDownload(url);

        // The download starts here only when read-storage permission is granted; otherwise the
        // user is asked and this call returns without downloading.
        if(ContextCompat.checkSelfPermission(active, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){

            share.toLog("d", getClass().getName() + " - fileDownload - 1");

            // READ_EXTERNAL_STORAGE 가 필요한 이유를 설명해야하는가?
            if(ActivityCompat.shouldShowRequestPermissionRationale(active, Manifest.permission.READ_EXTERNAL_STORAGE)){

                share.toLog("d", getClass().getName() + " - fileDownload - 2");
                MainActivity main = (MainActivity) active;
                // Casts the host to MainActivity, so this branch needs a MainActivity; request
                // code 2 lets the permission result be matched.
                main.showDialogReqPermission(PERMISSION_WRITE_EXTERNAL_STORAGE);

            }else {

                share.toLog("d", getClass().getName() + " - fileDownload - 3");
                // 필요한 이유를 설명할 필요없이 권한 요청
                ActivityCompat.requestPermissions(active,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_WRITE_EXTERNAL_STORAGE);
            }

        }else {
            share.toLog("d", getClass().getName() + " - fileDownload - 4");
            downloader.doFileDownload();
        }
    }


    /**
     * Queues eleven result requests and then calls callRegi, which does not wait for any of those
     * results. Each result is stored later, when HybridJavaScript delivers it.
     */
    public void loadLauncher(){


        javaScript("GetLockMode()", new onJSResult() {
            public String onResult(HybridView view, String str) {

                share.toLog("d", className + " - GetLockMode - str : " + str);

                boolean set = false;

                // Any letter case of "true" turns lock mode on. A null value throws inside the
                // callback, and the bridge only logs the exception.
                if (str.toLowerCase().equals("true")) {
                    set = true;
                }

                share.toLog("d", className + " - GetLockMode - set : " + set);

                if (set) {

               	 	SettingsActivity.APP_PASSWORD_REQUIRED = true;

               	 	share.toLog("d", className + " - GetLockMode - mIwoxPref.getAppRunPasswordUse() : " + mIwoxPref.getAppRunPasswordUse());

                    // With lock mode on but no app password set, this opens settings so the user
                    // can set one.
                    if (!mIwoxPref.getAppRunPasswordUse()) {
                        Intent intent = new Intent(mContext, SettingsActivity.class);
                        active.startActivity(intent);
                    }

                } else {
               	 	SettingsActivity.APP_PASSWORD_REQUIRED = false;
                }

                return null;
            }
        });

        javaScript("GetEncSeedKey()", new onJSResult() {
            public String onResult(HybridView view, String str) {
                mIwoxPref.setEncryptKey(str);
                return null;
            }
        });
        
        javaScript("GetLockTime()", new onJSResult() {
            public String onResult(HybridView view, String str) {
                // parseInt throws on a non-number such as "", the bridge logs the exception, and
                // the stored lock time stays unchanged.
                mIwoxPref.setLockDurationTime(Integer.parseInt(str));
                return null;
            }
        });

        javaScript("GetLogoutURL()", new onJSResult() {
            public String onResult(HybridView view, String str) {

                // Also updates the static path that loadLogout loads.
                URL_Logout = str;
            	mIwoxPref.setLogoutUrl(str);
                return null;
            }
        });

        javaScript("GetUploadURL()", new onJSResult() {
            public String onResult(HybridView view, String str) {
                share.toLog("d", getClass().getName() + " GetUploadURL - str - : " + str);
                uploadUrl = str;
                return null;
            }
        });
        
        javaScript("GetPostVars()", new onJSResult() {
            public String onResult(HybridView view, String str) {

                // clear the hash map
                postVarsHash.clear();
                
                // An empty or "undefined" result leaves the map cleared.
                if(str != null && !str.equals("") && !str.equals("undefined")) {

                    String temp[] = str.split(",");
                    StringUtil su = StringUtil.getInstance();
                    
                    for(int i = 0; i < temp.length; i++) {
                        // Each "name=value" piece is stored under its index 0, 1, ... and also
                        // saved to preferences as post_vars_0, post_vars_1, ...; the map entry
                        // joins the two parts StringUtil cuts around the '=' position with a
                        // comma.
                        postVarsHash.put(i, su.Left(temp[i], temp[i].indexOf("=")) + "," + su.Right(temp[i], temp[i].indexOf("=")));
                        share.toLog("d", className + " - postVars[" + i + "] : " + temp[i]);
                        mIwoxPref.setPostVars("post_vars_" + Integer.toString(i), temp[i]);
                    }
                    
                    
                }
                
                return null;
            }
        });

        javaScript("GetServiceHosts()", new onJSResult() {
            public String onResult(HybridView view, String str) {
                // Example: "a,b" gives {"a","b"}; a null result throws here.
                allwHostVars = str.split(",");

                return null;
            }
        });


        javaScript("GetLoginURL()", new onJSResult() {
            public String onResult(HybridView view, String str) {
                mIwoxPref.setLoginUrl(str);
                return null;
            }
        });


        javaScript("GetWidgetPostFormFullPath()", new onJSResult() {
            public String onResult(HybridView view, String str) {
                share.toLog("d", getClass().getName() + " - GetWidgetPostFormFullPath : " + str);
                mIwoxPref.setWidgetPostPath(str);
                return null;
            }
        });


        javaScript("GetDominoLoginFieldInfo()", new onJSResult() {
            public String onResult(HybridView view, String str) {

                // Expects at least two comma-separated fields; with only one, field[1] throws and
                // the bridge logs the exception.
                String field[] = str.split(",");

                mIwoxPref.setLoginFieldNameInfo(field[0], field[1]);
                return null;
            }
        });


        javaScript("GetResultForLoginSuccess()", new onJSResult() {
            public String onResult(HybridView view, String str) {
                mIwoxPref.setCheckPathForLoginSuccess(str);
                return null;
            }
        });


        callRegi();
    }
    /**
     * Sets urlRedirectOFF to "no" so that later open, edit and logout loads get the uuid suffix.
     * It then fills the login form with the stored ID, password and auto-login flag, unless
     * loadLogout(false) asked to skip this one fill.
     */
    public void loadLogin(){
        urlRedirectOFF = "no";
        if(_isLogin) {
            String autologin = (mIwoxPref.getAutoLoginUse()) ? "true" : "false";
            // Produces SetLoginInfo('user','pw',true), where the escaped values cannot end their
            // quoted strings early and the auto-login flag goes unquoted as a boolean.
            callScript("SetLoginInfo('"+escapeJsString(mIwoxPref.getUserID())+"','"+escapeJsString(mIwoxPref.getUserPasswd())+"',"+autologin+")");
        }else{
            _isLogin = true;
        }
    }

    private void callRegi() {
        share.toLog("d", className + " - callRegi ");

        String _pushTokenKey=mIwoxPref.getPushTokenKey();

        boolean isPlayServicesOK = _pushTokenKey != "";

        String deviceID = "";
        String simSerial = "";
        String deviceModel = "";
        String OS_version = "";
        String phone_n = "";
        String ver_name = "";
        String macAddr = "";

        // Any failure inside this block, such as a missing permission, replaces the ID, OS version
        // and number with fixed texts. The SIM serial, model, version name and MAC keep whatever
        // was set before the failure.
        try{
            ver_name = active.getPackageManager().getPackageInfo(active.getPackageName(), 0).versionName;

            TelephonyManager mgr = (TelephonyManager) active.getSystemService(Context.TELEPHONY_SERVICE);
            WifiManager wifiManager = (WifiManager) active.getSystemService(Context.WIFI_SERVICE);
            macAddr = wifiManager.getConnectionInfo().getMacAddress();

            deviceID = mgr.getDeviceId();
            // A null ID becomes "iWOX-Device-" followed by the Wi-Fi MAC string; the SIM serial
            // and number below follow the same pattern.
            if(deviceID == null){
                deviceID = "iWOX-Device-"+wifiManager.getConnectionInfo().getMacAddress();
            }

            simSerial = mgr.getSimSerialNumber();
            if(simSerial == null){
                simSerial = "iWOX-Sim-"+wifiManager.getConnectionInfo().getMacAddress();
            }

            deviceModel = android.os.Build.MODEL;
            OS_version = "Android "+android.os.Build.VERSION.RELEASE;
            phone_n= mgr.getLine1Number();
            if(phone_n == null){
                phone_n = "iWOX-Phone-"+wifiManager.getConnectionInfo().getMacAddress();
            }

        }catch(Exception e){
            e.printStackTrace();
            deviceID = "Unknown_Device_ANDROID";
            OS_version = "Unknown_OS_VERSION";
            phone_n = "Unknown_NUMBER";
        }

        share.toLog("d", className + " - callRegi - pushTokenKey : " + _pushTokenKey);

        // Sends nine arguments: isPlayServicesOK goes as the quoted text 'true' or 'false', and
        // every other argument is escaped.
        callScript("PhoneRegi('"+escapeJsString(deviceID)+"','"+escapeJsString(simSerial)+"','"+escapeJsString(deviceModel)+"','"+escapeJsString(OS_version)+"','"+escapeJsString(phone_n)+"','"+escapeJsString(ver_name)+"', '"+isPlayServicesOK+"','"+escapeJsString(_pushTokenKey)+"','"+escapeJsString(macAddr)+"')");

    }


    /**
     * Stores the page's answer on the view that received it; loadUrl skips the uuid suffix while
     * that answer is "yes" in any letter case.
     */
    public void getURLRedirectOFF()
    {
    	javaScript("GetURLRedirectOFF()", new onJSResult()
		{
			@Override
			public String onResult(HybridView view, String value)
			{
				view.urlRedirectOFF = value;
				return null;
			}
		});
    }

    /**
     * Runs one pending script, chosen by ActivityStorage's run-target name (push, app-running
     * notification, mail widget or schedule widget), and then removes that script. The target name
     * is cleared only after one of those four branches. The fallback branch returns without
     * clearing the name.
     */
    public void loadMPortal(){

    	if(activityStorage.getActivityNameToRunJS().equals("PUSH")) {

			// When running is disabled, the push script and the target name both stay stored for a
			// later call.
			if(!activityStorage.getEnableJSRun()) {
				return;
			}

    		String js = activityStorage.getJSCode();
            
            callScript(js);

            activityStorage.removeJSCode();
            
    	} else if(activityStorage.getActivityNameToRunJS().equals(IsAppRunning.RUN_JS_ISAPPRUNNING)) {
    		
            // Callback function to Native JS for notification
            String js = activityStorage.getJSCodeForNotification();
    		callScript(js);
    		
    		activityStorage.removeJSCodeForNotification();

    	} else if(activityStorage.getActivityNameToRunJS().equals(WidgetConst.RUN_JS_MAIL_WIDGET)) {

    		callScript(activityStorage.getJSCodeForMailWidget());
    		activityStorage.removeJSCodeForMailWidget();

    	} else if(activityStorage.getActivityNameToRunJS().equals(WidgetConst.RUN_JS_SCHE_WIDGET)) {

    		callScript(activityStorage.getJSCodeForScheWidget());
    		activityStorage.removeJSCodeForScheWidget();

    	} else {

            String js = "";

            if(mIwoxPref.getToExecuteJsCode() != "") {

                js = mIwoxPref.getToExecuteJsCode();

                // The saved script and its enable flag are removed only after the script runs;
                // while execution is disabled both stay stored.
                if(mIwoxPref.getIsEnableJsExecute()) {
                    callScript(js);

                    mIwoxPref.removeToExecuteJsCode();
                    mIwoxPref.removeIsEnableJsExecute();
                }
            }


    		return;
    	}

		activityStorage.removeActivityNameToRunJS();
    }

	public void blockTimeCheck(final boolean _isBlockTimeCheck)
	{
		callScript((_isBlockTimeCheck) ? "BlockTimeCheckOn(true)" : "BlockTimeCheckOn(false)" );
	}

	/**
	 * The passed url is never loaded as given. Every branch replaces it, either with the server
	 * address plus the launcher path or, for one particular server, with a fixed homepage address.
	 */
	public void loadStarter(String url) {

        share.toLog("d", className + " - loadStarter - mIwoxPref.getServerInfo() : " + mIwoxPref.getServerInfo());

        if(url != "") {
            url = mIwoxPref.getServerInfo() + URL_Starter;
        } else if (mIwoxPref.getServerInfo().contains("m.portal.example")) {
            url = "http://m.portal.example/portalg.nsf/homepage?Open";
        } else {
            url = mIwoxPref.getServerInfo() + URL_Starter;

        }

        // Goes through the override, so the homepage address, which contains "?Open", gets the
        // uuid suffix unless redirect is off.
        loadUrl(url);
    }

    /**
     * Sends the stored push token to the page. The callback does nothing, so the returned result
     * only clears the pending key.
     */
    public void loadSetPushToken() {
        String tokenKey = mIwoxPref.getPushTokenKey();
        share.toLog("d", className + " - loadSetPushToken - tokenKey : " + tokenKey);
        tokenKey.equals(null);


        javaScript("SetPushToken('" + escapeJsString(tokenKey) + "')", new onJSResult() {
            public String onResult(HybridView view, String str) {

                return null;
            }
        });

    }

    public void loadRegistration(){
        // Whatever GetPushFlag returns, its arrival triggers callRegi; the value itself is
        // ignored.
        javaScript("GetPushFlag()",  new onJSResult() {
            public String onResult(HybridView view, String str) {

                callRegi();
                return null;
            }
        });
    }

    /**
     * Stores the ID the page returns and rebuilds the uuid suffix from it. GetDeviceIDDone is
     * called right away, without waiting for that result.
     */
    public void loadRegiDone(){
        javaScript("GetDeviceID()", new onJSResult() {
            public String onResult(HybridView view, String str) {
                mIwoxPref.setDeviceRegiID(str);
                view._deviceID = str;
                // Unlike in initView, an empty ID here still yields "&uuid=" with nothing after
                // it.
                mDeviceIDParam = "&uuid="+_deviceID;
                return null;
            }
        });
        callScript("GetDeviceIDDone()");
    }

    /** Loads the logout page; pLogin says whether the login form that follows is filled in again. */
    public void loadLogout(boolean pLogin){
        _isLogin = pLogin;
        loadUri(URL_Logout);
    }

    public void loadFirst(){
        callScript("AfterFun('" + escapeJsString(_deviceID) +"')");
    }

    /**
     * Example: "/iwoxhmobile_logout.html" becomes the server address plus that path; any URL
     * containing "://" is loaded unchanged.
     */
    public void loadUri(String url){

        if(!url.contains("://")) {
            url = mIwoxPref.getServerInfo() + url;
        }

        loadUrl(url);
    }

    @Override
    public void loadUrl(String url) {
        share.toLog("d", getClass().getName() + " - loadUrl - url : " + url);

        // Example: ".../page?OpenForm" contains "?open" and, with ID "abc", becomes
        // ".../page?OpenForm&uuid=abc". A null urlRedirectOFF throws here, and after the catch
        // nothing is loaded.
        try {
            // Append the device ID parameter to open/edit/logout URLs unless redirect is turned off
            super.loadUrl((url.toLowerCase().contains("?open") || url.toLowerCase().contains("?edit")
                    || url.toLowerCase().contains("?logout")) && !urlRedirectOFF.toLowerCase().equals("yes")
                    ? url + mDeviceIDParam : url);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    public void callPassword() {
        //Start Password Activity
        Intent intent = new Intent(active, PasswordActivity.class);
        // The result returns to the Activity's onActivityResult with _REQUEST_PASSWORD2.
        active.startActivityForResult(intent, MainActivity._REQUEST_PASSWORD2);
    }


    public void fileUpload(String field) {
        Intent intent = new Intent(getContext(), Upload.class);

        // An empty field shows a non-cancelable error dialog, and no upload starts.
        if("".equals(field)) {
    		Dialog alert = new AlertDialog.Builder(active, R.style.iWOXThemeAlertDialog)
    				.setTitle(getResources().getString(R.string.file_attach_error))
        	        .setMessage(getResources().getString(R.string.file_attach_error_unknown_position))
        	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        	        {
        	            public void onClick(DialogInterface dialog, int which)
        	            {
        	                return;
        	            }
        	        })
        	        .create();
        	
        	alert.setCancelable(false);
        	alert.show();
        } else {
            
            intent.putExtra("position", field);

            // With FLAG_UPDATE_CURRENT, an existing matching pending intent gets this call's
            // "position" extra instead of keeping its old one.
            PendingIntent pending = PendingIntent.getActivity(getContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                pending.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }            
        }
    }

    public void addrDownload(final String xmlType, final String hashKey, String xmlData) {
        // The page's DownloadAddr result is passed to Addr under ADDR_RECEIVED_XML with ADDR_FLAG
        // 1. addrUpload uses flag 2, and both return with _REQUEST_ADDR_SYNC.
        javaScript("DownloadAddr('" + escapeJsString(xmlType) + "', '" + escapeJsString(hashKey) + "', '" + escapeJsString(xmlData) + "')", new onJSResult() {
            public String onResult(HybridView view, String str) {

                Intent intent = new Intent(active, Addr.class);
                intent.putExtra(Addr.ADDR_FLAG, 1);
                intent.putExtra(Addr.ADDR_RECEIVED_XML, str);
                active.startActivityForResult(intent, MainActivity._REQUEST_ADDR_SYNC);
                return null;
            }
        });        
    }

    public void addrUpload() {
        Intent intent = new Intent(active, Addr.class);
        intent.putExtra(Addr.ADDR_FLAG, 2);
        active.startActivityForResult(intent, MainActivity._REQUEST_ADDR_SYNC);
    }    

    public void callBrowser(String url) {

        // If no app can open the parsed URI, startActivity throws ActivityNotFoundException, which
        // is only logged.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            active.startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void setUploadedFileKey(String ext, String key, String size) {
        // SetUploadedFileKey(ext, key, size) callback
        
        // ext: Ext
        // key: Key
        // size: Size
        
        javaScript("SetUploadedFileKey('" + escapeJsString(ext) + "','" + escapeJsString(key) + "','" + escapeJsString(size) + "')", new onJSResult() {
                public String onResult(HybridView view, String str) {
                return null;
            }
        });

    }
}
