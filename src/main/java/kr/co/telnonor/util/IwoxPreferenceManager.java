/*
 * Wraps the app's default SharedPreferences as one shared instance holding server address, lock,
 * push, JavaScript-to-run, font, login-form and widget settings. Account ID and password are asked
 * of AccountMng first. Getters read with fixed defaults. Setters stage values on a single editor
 * made in the constructor and return commit's result, so any earlier uncommitted put is written
 * along with them. getServerInfo joins protocol, host and port into a base URL. removePreference
 * wipes the account table and every key in the file.
 */
package kr.co.telnonor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class IwoxPreferenceManager {

	private static IwoxPreferenceManager mInstance = null;
	private Context mContext;
	private SharedPreferences mSharedPref;
	/**
	 * This one editor lives as long as the object, so a put staged by any method stays pending
	 * until some method calls commit.
	 */
	private SharedPreferences.Editor mEditor;
	private AccountMng mAccoutMng;

	/* client info */
	public static final String DEFAULT_HTTP_PROTOCOL = "http";
	public static final String DEFAULT_HTTPS_PROTOCOL = "https";
	public static final String DEFAULT_HOST = "m.groupware.example";
	public static final String DEFAULT_HTTP_PORT = "80";
	public static final String DEFAULT_HTTPS_PORT = "443";
	/* client info */

	/* post data */
	public static final String POST_VARS = "post_vars";

	// Client Info setting
	public final String CLIENT_PROTOCOL_INFO = "https";
	public final String CLIENT_HOST_INFO = "m.client.example";

	// lock
	private final String DEVICE_LOCK_FLAG = "DEVICE_LOCK_FLAG";
	private final String DEVICE_LOCK_TIME = "DEVICE_LOCKING_TIME";
	private final String DEVICE_LOCK_TIME_MILI = "DEVICE_LOCKING_TIME_MILI";
	private final String DEVICE_UNLOCK_TIME = "DEVICE_UNLOCK_TIME";
	private final String DEVICE_LOCK_DURATION_TIME = "DEVICE_LOCK_DURATION_TIME";
	// encryption key
	private final String ENCRYPT_KEY = "ENCRYPT_KEY";
	private final String ENCRYPT_KEYOLD = "ENCRYPT_KEYOLD";
	private final String LOGIN_URL = "LOGIN_URL";
	private final String LOGOUT_URL = "LOGOUT_URL";
	// push
	private final String PUSH_KEY = "push_regi_key";
	private final String PUSH_USABLE = "push_usable";

	/**
	 * These hold the names of the login form fields, written together by setLoginFieldNameInfo.
	 */
	private final String LOGIN_FLD_INFO_ID = "login_fld_info_username";
	private final String LOGIN_FLD_INFO_PASSWORD = "login_fld_info_password";

	private final String PATH_FOR_LOGIN_SUCCESS_CHECK = "url_to_check_login_success";

	// app version storage
	private final String PROPERTY_APP_VERSION = "appVersion";

	// preference name
	public static final String SET_SERVER_INFO = "SET_SERVER_INFO";
	public static final String SET_ACCOUNT_INFO = "SET_ACCOUNT_INFO";
	public static final String SET_PUSH_NOTI_DIALOG = "SET_PUSH_NOTI_DIALOG";
	public static final String SET_PUSH_NOTI_TOAST = "SET_PUSH_NOTI_TOAST";
	private final String SET_PUSH_BADGE_DISPLAY = "SET_PUSH_BADGE_DISPLAY";
	private final String SET_PULL_TO_REFRESH_USABLE = "SET_PULL_TO_REFRESH_USABLE";
	public static final String SET_AUTO_LOGIN = "setting_access_auto";
	// apprun password
	public static final String SET_APP_RUN_PASSWORD = "SET_APP_RUN_PASSWORD";
	public static final String SET_APP_RUN_PASSWORD_USE = "setting_device_password_use";
	// font size
	public static final String SET_FONT_SIZE = "setting_font_size";
	// push silent mode
	public static final String SET_PUSH_SILENT_USE = "setting_push_silent_mode_usable";
	// device_id
	public static final String SET_DEVICE_ID = "setting_device_id";
	// device regi_num
	public static final String SET_DEVICE_REGI_NUM = "SET_DEVICE_REGI_NUM";
	/**
	 * These are the fallback keys for user ID and password, read only when AccountMng gives back
	 * an empty value.
	 */
	private final String USER_I = "setting_access_uid";
	private final String USER_P = "setting_access_password";

	// Share class
	Share share = Share.getInstance();
	
	// js code to execute
	private final String TO_EXECUTE_JS_CODE = "ToExcuteJSCode";
	private final String IS_ENABLE_JS_EXECUTE = "IsEnablJSExcute"; 
	
	private static final String WIDGET_POST_FULL_PATH = "widget_post_full_path";
	
	private final String TO_EXECUTE_JS_CODE_FROM_NOTI = "TO_EXECUTE_JS_CODE_FROM_NOTI";
	
	// widget config
	final String refreshTimeKeyPrefix = "RefreshTime_";
	/**
	 * Each flag is set to true by its matching set...WidgetConfig method and can be set back to
	 * false through disableWidget.
	 */
	final String installMailWidgetKey = "INSTALL_MAIL_WIDGET";
	final String installScheWidgetKey = "INSTALL_SCHE_WIDGET";
	final String installCounterWidgetKey = "INSTALL_COUNTER_WIDGET";

	/**
	 * Uses the default preferences file of the given context and takes the editor once, here, for
	 * every setter to reuse.
	 */
	private IwoxPreferenceManager(Context context) {
		mContext = context;
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mSharedPref.edit();
	}

	/**
	 * Creates the instance lazily. Later calls ignore their context, so the first caller's Context
	 * is the one kept for AccountMng lookups.
	 */
	public static IwoxPreferenceManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new IwoxPreferenceManager(context);
		}

		return mInstance;
	}

	// protocol
	public String getProtocol() {
		// A missing key gives CLIENT_PROTOCOL_INFO, but a stored empty string, as
		// setServerInfo("", ...) would leave, is swapped for DEFAULT_HTTPS_PROTOCOL below.
		String valRet = mSharedPref.getString("setting_host_protocol", CLIENT_PROTOCOL_INFO);
		
		if(valRet.isEmpty())
		{
			share.toLog("d", getClass().getName() + " - getProtocol - is empty");
			valRet = DEFAULT_HTTPS_PROTOCOL;
		}
		
		share.toLog("d", getClass().getName() + " - getProtocol - protocol :  " + valRet);
		
		return valRet;
	}

	// server address
	public String getHost() {
		// A missing key gives CLIENT_HOST_INFO, while a stored empty string is swapped for
		// DEFAULT_HOST.
		String valRet = mSharedPref.getString("setting_host_server", CLIENT_HOST_INFO);
		
		if(valRet.isEmpty())
		{
			share.toLog("d", getClass().getName() + " - getHost - is empty");
			valRet = DEFAULT_HOST;
		}
		
		share.toLog("d", getClass().getName() + " - getHost - host :  " + valRet);
		
		return valRet;
	}

	// port
	public String getPort() {
		// Defaults to "80", which getServerInfoByUrlPattern leaves out of the URL. Unlike protocol
		// and host, a stored empty port comes back as is and yields a URL ending in ":".
		return mSharedPref.getString("setting_port", DEFAULT_HTTP_PORT);
	}

	public String getServerInfo() {
		String protocol = getProtocol();
		String host = getHost();
		String port = getPort();

		return getServerInfoByUrlPattern(protocol, host, port);
	}

	public String getServerInfoByUrlPattern(String pProtocol, String pHost, String pPort) {
		
		String retUrl = "";
		
		if(pPort.equalsIgnoreCase(DEFAULT_HTTP_PORT) ||
				pPort.equalsIgnoreCase(DEFAULT_HTTPS_PORT)
				)
		{
			retUrl = pProtocol + "://" + pHost; 
		}else
		{
			retUrl = pProtocol + "://" + pHost + ":" + pPort; 
		}
		
		return retUrl;
	}

	public String getUserID() {
		String retUserID = "";

		// The account store wins whenever its ID is non-empty, and the preference key is read only
		// otherwise.
		mAccoutMng = AccountMng.getInstance(mContext);
		retUserID = mAccoutMng.getUserID();
		
		if(!retUserID.isEmpty())
			return retUserID;

		return mSharedPref.getString(USER_I, "");
	}

	public void disableWidget(String pWidgetKey) {
		// Writes false under whatever key is passed. Given one of the install keys, it reverses
		// the true stored by the matching widget config method.
		mEditor.putBoolean(pWidgetKey, false);
		mEditor.commit();
	}

	public String getUserPasswd() {
		String retPD = "";
		// Uses the same precedence as getUserID: the AccountMng password first, then the stored
		// one.
		mAccoutMng = AccountMng.getInstance(mContext);
		retPD = mAccoutMng.getPasswd();
		
		if(!retPD.isEmpty())
			return retPD;

		return mSharedPref.getString(USER_P, "");
	}

	public boolean getAutoLoginUse() {
		boolean valRet = false;
		valRet = mSharedPref.getBoolean(SET_AUTO_LOGIN, valRet);
		return valRet;
	}

	public boolean getPushUsable() {
		boolean valRet = false;
		valRet = mSharedPref.getBoolean(PUSH_USABLE, valRet);
		return valRet;
	}

	public boolean getPushNotiDialogUsable() {
		boolean valRet = false;
		valRet = mSharedPref.getBoolean(SET_PUSH_NOTI_DIALOG, valRet);
		return valRet;
	}

	public boolean getPushNotiToastUsable() {
		boolean valRet = false;
		valRet = mSharedPref.getBoolean(SET_PUSH_NOTI_TOAST, valRet);
		return valRet;
	}

	public boolean getBadgeCountDisplayUsable() {
		// Unlike most flags here, badge display defaults to on when never stored. Silent push mode
		// below does the same.
		boolean valRet = true;
		valRet = mSharedPref.getBoolean(SET_PUSH_BADGE_DISPLAY, valRet);
		return valRet;
	}

	public boolean getPullToRefreshUsable() {
		boolean valRet = false;
		valRet = mSharedPref.getBoolean(SET_PULL_TO_REFRESH_USABLE, valRet);
		return valRet;
	}

	public String getPushTokenKey() {
		return mSharedPref.getString(PUSH_KEY, "");
	}

	public String getEncryptKey() {
		return mSharedPref.getString(ENCRYPT_KEY, "");
	}

	public boolean getIsLockMode() {
		boolean valRet = false;
		valRet = mSharedPref.getBoolean(DEVICE_LOCK_FLAG, valRet);
		return valRet;
	}

	public String getLockTime() {
		return mSharedPref.getString(DEVICE_LOCK_TIME, "");
	}

	public String getUnlockTime() {
		return mSharedPref.getString(DEVICE_UNLOCK_TIME, "");
	}

	public int getLockDurationTime() {
		// Returns 5 when no duration has been stored, and getFontSize likewise returns 2.
		int valRet = 5;
		valRet = mSharedPref.getInt(DEVICE_LOCK_DURATION_TIME, valRet);

		return valRet;
	}

	public String getLoginFieldNameID() {
		return mSharedPref.getString(LOGIN_FLD_INFO_ID, "");
	}

	public String getLoginFieldNamePassword() {
		return mSharedPref.getString(LOGIN_FLD_INFO_PASSWORD, "");
	}

	public String getCheckPathForLoginSuccess() {
		return mSharedPref.getString(PATH_FOR_LOGIN_SUCCESS_CHECK, "");
	}

	public int getFontSize() {
		int valRet = 2;
		valRet = mSharedPref.getInt(SET_FONT_SIZE, valRet);
		return valRet;
	}

	public String getDeviceRegiID() {
		return mSharedPref.getString(SET_DEVICE_ID, "");
	}

	public boolean getPushSilentMode() {
		boolean valRet = true;
		valRet = mSharedPref.getBoolean(SET_PUSH_SILENT_USE, valRet);
		return valRet;
	}

	public boolean isEmptyAppRunPassword() {
		// The device password key is a literal shared by this method, getAppRunPassword and
		// setAppRunPassword. A stored empty value counts the same as none.
		String passwd = mSharedPref.getString("setting_device_password", "");
		return passwd.isEmpty();
	}

	public String getAppRunPassword() {
		return mSharedPref.getString("setting_device_password", "");
	}

	public boolean getAppRunPasswordUse() {
		boolean valRet = false;
		valRet = mSharedPref.getBoolean(SET_APP_RUN_PASSWORD_USE, valRet);
		return valRet;
	}

	public String getLoginUrl() {
		return mSharedPref.getString(LOGIN_URL, "");
	}

	public String getLogoutUrl() {
		return mSharedPref.getString(LOGOUT_URL, "");
	}

	public boolean setUserAccountInfo(String pUid, String pPasswd) {
		// Only the ID is logged. The method returns true whatever saveAccountInfo does.
		share.toLog("d", getClass().getName() + " - setUserAccountInfo - id : " + pUid);
		mAccoutMng = AccountMng.getInstance(mContext);
		mAccoutMng.saveAccountInfo(pUid, pPasswd);
		
		return true;
	}

	public boolean setServerInfo(String pProtocol, String pServer, String pPort) {
		mEditor.putString("setting_host_protocol", pProtocol);
		mEditor.putString("setting_host_server", pServer);
		mEditor.putString("setting_port", pPort);
		// All three parts go in one commit, so getServerInfo never sees a new protocol with an old
		// host.
		return mEditor.commit();
	}

	public boolean setPushUsable(boolean pValue) {
		mEditor.putBoolean(PUSH_USABLE, pValue);
		return mEditor.commit();
	}

	public boolean setPushTokenKey(String pValue) {
		mEditor.putString(PUSH_KEY, pValue);
		return mEditor.commit();
	}

	public boolean setLoginUrl(String pValue) {
		mEditor.putString(LOGIN_URL, pValue);
		return mEditor.commit();
	}

	public boolean setLogoutUrl(String pValue) {
		mEditor.putString(LOGOUT_URL, pValue);
		return mEditor.commit();
	}

	public boolean setEncryptKey(String pValue) {
		// Keeps the replaced value under ENCRYPT_KEYOLD. With "A" stored, setEncryptKey("B")
		// stores "B" and old "A". Calling again with "B" returns false without writing, so the old
		// key stays "A".
		String oldKey = getEncryptKey();

		if (oldKey.equals(pValue)) {
			return false;
		}

		mEditor.putString(ENCRYPT_KEY, pValue);
		mEditor.putString(ENCRYPT_KEYOLD, oldKey);
		return mEditor.commit();
	}

	public boolean setPropertyAppVer(int pValue) {
		mEditor.putInt(PROPERTY_APP_VERSION, pValue);
		return mEditor.commit();
	}

	public int getPropertyAppVer() {
		// Integer.MIN_VALUE marks a version never stored, so it differs from any real version a
		// caller compares it with.
		int valRet = Integer.MIN_VALUE;
		valRet = mSharedPref.getInt(PROPERTY_APP_VERSION, valRet);
		return valRet;
	}

	public boolean setLoginFieldNameInfo(String pID, String pPW) {
		mEditor.putString(LOGIN_FLD_INFO_ID, pID);
		mEditor.putString(LOGIN_FLD_INFO_PASSWORD, pPW);
		return mEditor.commit();
	}

	public boolean setCheckPathForLoginSuccess(String pURL) {
		mEditor.putString(PATH_FOR_LOGIN_SUCCESS_CHECK, pURL);
		return mEditor.commit();
	}

	public boolean setAppRunPassword(String pValue) {
		mEditor.putString("setting_device_password", pValue);
		return mEditor.commit();
	}

	public boolean setAppRunPasswordUse(boolean pValue) {
		mEditor.putBoolean(SET_APP_RUN_PASSWORD_USE, pValue);
		return mEditor.commit();
	}

	public boolean setFontSize(int pValue) {
		mEditor.putInt(SET_FONT_SIZE, pValue);
		return mEditor.commit();
	}

	public boolean setDeviceRegiID(String pValue) {
		mEditor.putString(SET_DEVICE_ID, pValue);
		return mEditor.commit();
	}

	public boolean setLockStatus(boolean pValue) {
		mEditor.putBoolean(DEVICE_LOCK_FLAG, pValue);
		return mEditor.commit();
	}

	public boolean setLockTime(String pValue) {
		mEditor.putString(DEVICE_LOCK_TIME, pValue);
		return mEditor.commit();
	}

	public boolean setUnLockTime(String pValue) {
		mEditor.putString(DEVICE_UNLOCK_TIME, pValue);
		return mEditor.commit();
	}

	public boolean setLockDurationTime(int pValue) {
		mEditor.putInt(DEVICE_LOCK_DURATION_TIME, pValue);
		return mEditor.commit();
	}

	public boolean removeIsEnableJsExecute() {
		mEditor.remove(IS_ENABLE_JS_EXECUTE);
		return mEditor.commit();
	}

	public boolean resetLockAndUnlockTime() {
		// Clears the lock flag and times, so afterwards getIsLockMode is false and the time
		// getters return empty strings. The lock duration stays stored.
		mEditor.remove(DEVICE_LOCK_FLAG);
		mEditor.remove(DEVICE_LOCK_TIME);
		mEditor.remove(DEVICE_LOCK_TIME_MILI);
		mEditor.remove(DEVICE_UNLOCK_TIME);
		return mEditor.commit();
	}

	public boolean removePreference() {
		
		// Deletes the account table, then clears every key in this file. After commit, server
		// info, widget config and post vars all fall back to their getter defaults.
		mAccoutMng = AccountMng.getInstance(mContext);
		mAccoutMng.deleteTable();
		mEditor.clear();
		
		return mEditor.commit();
	}

	public boolean setWidgetPostPath(String pFilePath) {
		mEditor.putString(WIDGET_POST_FULL_PATH, pFilePath);
		return mEditor.commit();
	}

	public String getWidgetPostPath() {
		return mSharedPref.getString(WIDGET_POST_FULL_PATH, "");
	}

	/**
	 * Stores the JS-execute flag, which reads as false again once removeIsEnableJsExecute deletes
	 * it.
	 */
	public boolean setIsEnableJsExecute(boolean pIsEnable) {
		mEditor.putBoolean(IS_ENABLE_JS_EXECUTE, pIsEnable);
		return mEditor.commit();
	}

	public boolean removeToExecuteJsCode() {
		mEditor.remove(TO_EXECUTE_JS_CODE);
		return mEditor.commit();
	}

	public boolean setToExecuteJsCode(String pJsCode) {
		mEditor.putString(TO_EXECUTE_JS_CODE, pJsCode);
		return mEditor.commit();
	}

	/**
	 * Kept apart from TO_EXECUTE_JS_CODE, so removeToExecuteJsCode leaves notification code in
	 * place.
	 */
	public boolean setToExecuteJsCodeForNoti(String pJsCode) {
		mEditor.putString(TO_EXECUTE_JS_CODE_FROM_NOTI, pJsCode);
		return mEditor.commit();
	}

	public boolean getIsEnableJsExecute() {
		boolean valRet = false;
		valRet = mSharedPref.getBoolean(IS_ENABLE_JS_EXECUTE, valRet);
		return valRet;
	}

	public String getToExecuteJsCode() {
		return mSharedPref.getString(TO_EXECUTE_JS_CODE, "");
	}

	public String getToExecuteJsCodeForNoti() {
		return mSharedPref.getString(TO_EXECUTE_JS_CODE_FROM_NOTI, "");
	}

	public boolean setPushNotiDialogUsable(boolean pUsable) {
		mEditor.putBoolean(SET_PUSH_NOTI_DIALOG, pUsable);
		return mEditor.commit();
	}

	public boolean setPushNotiToastUsable(boolean pUsable) {
		mEditor.putBoolean(SET_PUSH_NOTI_TOAST, pUsable);
		return mEditor.commit();
	}

	/**
	 * The caller's key is used unchanged in the same file, so it shares a namespace with every
	 * other key here.
	 */
	public String getPostVars(String pKey) {
		return mSharedPref.getString(pKey, "");
	}

	public boolean setPostVars(String pKey, String pVal) {
		mEditor.putString(pKey, pVal);
		return mEditor.commit();
	}

	// widget setting

	public boolean setScheWidgetConfig(int pWidgetId, String pRowCount, String pRefreshTime) {
		// The row count is stored per widget id, so id 12 writes "sche_row_count_12", and mail
		// widgets use "mail_row_count_" the same way.
		mEditor.putString("sche_row_count_" + pWidgetId, pRowCount);
		// The refresh-time key carries no widget type, so schedule, mail and counter widgets with
		// the same id share one entry.
		mEditor.putString(refreshTimeKeyPrefix + pWidgetId, pRefreshTime);
		mEditor.putBoolean(installScheWidgetKey, true);
		return mEditor.commit();
	}

	public String getScheWidgetDispRowCount(int pWidgetId) {
		return mSharedPref.getString("sche_row_count_" + pWidgetId, "");
	}

	public boolean setMailWidgetConfig(int pWidgetId, String pRowCount, String pRefreshTime) {
		mEditor.putString("mail_row_count_" + pWidgetId, pRowCount);
		mEditor.putString(refreshTimeKeyPrefix + pWidgetId, pRefreshTime);
		mEditor.putBoolean(installMailWidgetKey, true);
		return mEditor.commit();
	}

	public boolean setCounterWidgetConfig(int pWidgetId, String pRefreshTime) {
		mEditor.putString(refreshTimeKeyPrefix + pWidgetId, pRefreshTime);
		mEditor.putBoolean(installCounterWidgetKey, true);
		return mEditor.commit();
	}

	public String getMailWidgetDispRowCount(int pWidgetId) {
		return mSharedPref.getString("mail_row_count_" + pWidgetId, "");
	}

}
