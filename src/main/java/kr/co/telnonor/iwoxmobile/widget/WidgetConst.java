/*
 * Keeps one HTTP session with the widget's server and defines the request parameter names,
 * response tag names and integer result codes used around it. init must run first: it reads the
 * click variable pair and base URL from preferences, creates the shared HttpClient and checks
 * connectivity. requestLogin, requestLogout and requestPost then reuse that same client instance,
 * so any session state it holds spans these calls. Each request sends a form-encoded POST and
 * reports its outcome as an int code; requestPost wraps the code and response body in a Handler
 * Message instead. The click pair, base URL and name/value list are instance state that these
 * calls rewrite.
 */
package kr.co.telnonor.iwoxmobile.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WidgetConst {
	/**
	 * Used here only for debug logging through toLog.
	 */
	Share share=Share.getInstance();
	private Context mContext;
	private IwoxPreferenceManager mIwoxPref;

	// 기본 표시 데이터 (메일 10개, 일정 10개)
	private final String DEFAULT_DISP_ROW_COUNT = "10";

	// http post 클라이언트
	private HttpClient mHttp;

	/**
	 * Set by init from a "name=value" setting and sent as the first form field of every login and
	 * widget post; both become empty strings when that setting is missing or malformed.
	 */
	private String mClickVarName; // click var name
	private String mClickVarValue; // click var value

	/**
	 * Base server URL, empty until init passes its checks; login appends its path with no
	 * separator, logout adds "/".
	 */
	private String mMainURL = "";

	// post var list
	private ArrayList<NameValuePair> mNameValuePairs;

	/**
	 * Lazily created on the first getInstance call; the Context from that call is kept and later
	 * ctx arguments are ignored.
	 */
	private static WidgetConst mWidgetConstInstance;

	public static WidgetConst getInstance(Context ctx) {
		if (mWidgetConstInstance == null)
			mWidgetConstInstance = new WidgetConst(ctx);
		return mWidgetConstInstance;
	}

	/**
	 * Does not create mHttp, so requests made before init fail with a null client, which each
	 * request's catch turns into its exception code.
	 */
	public WidgetConst(Context context) {
		mContext = context;
		mIwoxPref = IwoxPreferenceManager.getInstance(mContext);
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; no active
	 * network gives false.
	 */
	public boolean checkNetworkConnectionStatus() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

	    // 활성 네트워크 정보 얻기
	    NetworkInfo mobile = cm.getActiveNetworkInfo(); 
	    
	    if (mobile != null) 
	    { 
	        return mobile.isConnected(); 
	    }

		return false;
	}

	// 업무 중 초기 사전작업을 위함
	public int init() {
		// 로그 기록 (배포시 삭제!)
		share.toLog("d",getClass().getName() + " - init - 1");

		// 사용할 http 클라이언트 객체 설정
		mHttp = new DefaultHttpClient();

		// Example: "click=1" gives name "click" and value "1"; "" or "click" gives CODE_INIT_FAIL.
		String postVars = mIwoxPref.getPostVars("post_vars_0");

		if ("".equals(postVars) || postVars.split("=").length < 2) {
			mClickVarName = "";
			mClickVarValue = "";
			return CODE_INIT_FAIL;
		} else {
			// Expects "name=value". Text after a second '=' is dropped ("a=b=c" gives value "b");
			// a setting with no value after '=' failed the check above.
			mClickVarName = postVars.split("=")[0];
			mClickVarValue = postVars.split("=")[1];

			// Protocol and host are only checked for being non-empty before the server URL is
			// read.
			if (mIwoxPref.getProtocol().equals(""))
				return CODE_INIT_FAIL;

			if (mIwoxPref.getHost().equals(""))
				return CODE_INIT_FAIL;

			// 메인 서버 경로 전역변수 할당
			mMainURL = mIwoxPref.getServerInfo();
		}

		// Connectivity is checked last, so with valid settings but no network the result is 10
		// rather than 1200, and mMainURL is already assigned.
		if (checkNetworkConnectionStatus() == false)
			return CODE_EXCEPTION_OCCUR_FROM_DEVICE_NETWORK_STATUS;

		// 성공코드 반환
		return CODE_INIT_SUCCESS;
	}

	// 로그인 업무 (성공시 세션유지 및 쿠키저장)
	public int requestLogin() {
		// 로그 기록 (배포시 삭제!)
		share.toLog("d",getClass().getName() + " - requestLogin - 1");

		String loginURL = mIwoxPref.getLoginUrl();
		String loginName = mIwoxPref.getUserID();
		String loginPND = mIwoxPref.getUserPasswd();

		// 로그인 경로 관련 테스트 로그 (배포시 삭제!)
		share.toLog("d",getClass().getName() + " - requestLogin - 2 - loginURL : "
				+ loginURL);
		share.toLog("d",getClass().getName() + " - requestLogin - 2 - userID : "
				+ loginName);
		share.toLog("d",getClass().getName() + " - requestLogin - 2 - passwd : "
				+ "******");

		String usernameFldName = mIwoxPref.getLoginFieldNameID();
		String passwordFldName = mIwoxPref.getLoginFieldNamePassword();

		String loginSuccessCheckURL = mIwoxPref
				.getCheckPathForLoginSuccess();

		String loginFullpath = mMainURL + loginURL;

		// 로그인 관련 변수들 테스트 로그 (배포시 삭제!)
		share.toLog("d",getClass().getName() + " - requestLogin - 2 - usernameFldName : "
				+ usernameFldName);
		share.toLog("d",getClass().getName() + " - requestLogin - 2 - passwordFldName : "
				+ passwordFldName);
		share.toLog("d",
				getClass().getName() + " - requestLogin - 2 - loginSuccessCheckURL : " + loginSuccessCheckURL);
		share.toLog("d",getClass().getName() + " - requestLogin - 2 - loginFullpath : "
				+ loginFullpath);

		try {

			// post 변수들 설정 (공통적인 부분)
			mNameValuePairs = new ArrayList<NameValuePair>();
			// 클릭 변수 (업무에 따라 있기도 없기도 함)
			mNameValuePairs.add(new BasicNameValuePair(mClickVarName,
					mClickVarValue));
			// 로그인시 username, password
			mNameValuePairs.add(new BasicNameValuePair(usernameFldName,
					loginName));
			mNameValuePairs.add(new BasicNameValuePair(passwordFldName,
					loginPND));
			// 로그인 성공후 리다이렉션 시킬 경로 - ex> http://localhost/index.nsf/iwoxmobilechk
			mNameValuePairs.add(new BasicNameValuePair("RedirectTo",
					loginSuccessCheckURL));

			// Form fields go in order: click pair, user ID, password, then RedirectTo with the
			// success-check path.
			HttpPost post = new HttpPost(loginFullpath);
			post.setEntity(new UrlEncodedFormEntity(mNameValuePairs, "UTF-8"));
			post.setHeader("Content-type", "application/x-www-form-urlencoded");

			// Success is decided only by the body containing "<UserName>"; the HTTP status code is
			// not inspected.
			String httpResultMsg = EntityUtils.toString(mHttp.execute(post)
					.getEntity());

			// 응답 메시지로 로그인 성공 실패여부 판별
			// ex> <UserName>사용자아이디</UserName>
			if (httpResultMsg == null || httpResultMsg.indexOf("<UserName>") <= -1)
				return CODE_LOGIN_FAIL;

		} catch (Exception e) {
			// 로그 기록 (배포시 삭제!)
			e.printStackTrace();
			// Any exception, including a null client or a network error, maps to 2300.
			return CODE_EXCEPTION_OCCUR_FROM_LOGIN;
		}

		return CODE_LOGIN_SUCCESS;
	}

	// 로그아웃 업무
	public int requestLogout() {
		// 로그 기록 (배포시 삭제!)
		share.toLog("d",getClass().getName() + " - requestLogout - 1");

		String logoutURL = mIwoxPref.getLogoutUrl();
		String logoutFullPath = mMainURL + "/" + logoutURL;

		HttpPost post;
		String httpResultMsg;

		try {
			post = new HttpPost(logoutFullPath);
			post.setHeader("Content-type", "application/x-www-form-urlencoded");

			// Any body that EntityUtils returns counts as logout success; status is not checked.
			httpResultMsg = EntityUtils.toString(mHttp.execute(post)
					.getEntity());

		} catch (Exception e) {
			// 로그 기록 (배포시 삭제!)
			e.printStackTrace();
			return CODE_EXCEPTION_OCCUR_FROM_LOGOUT;
		}

		// 현재는 받은 데이터가 있으면 로그아웃 성공 처리 진행하기로함
		if (httpResultMsg != null)
			return CODE_LOGOUT_SUCCESS;

		// Reached only when the body string comes back null.
		return CODE_LOGOUT_FAIL;
	}

	// 업무상 Post 데이터 Request
	// params - messageReceiver, widgetId, widgetType, widgetAppCode, (일정인 경우) date
	public Message requestPost(Object... params) {
		share.toLog("d",getClass().getName() + " - params length : " + params.length);

		// These casts run before the try, so fewer than four params or wrong types throw to the
		// caller instead of producing a code.
		Handler messageReceiver = (Handler) params[0];
		int widgetId = (Integer) params[1];
		String widgetType = (String) params[2];
		String widgetAppCode = (String) params[3];

		// The Message is only filled and returned; the caller decides when to send it to
		// messageReceiver.
		Message msg = messageReceiver.obtainMessage();
		int msgCode = CODE_POST_SUCCESS;

		String widgetPostPath = mIwoxPref.getWidgetPostPath();
		// "SCHE" matched case-insensitively picks the schedule row count; every other app code
		// uses the mail row count.
		String dispRowCountForWidget = widgetAppCode.equalsIgnoreCase(WIDGET_APPCODE_SCHE)
				? mIwoxPref.getScheWidgetDispRowCount(widgetId)
				: mIwoxPref.getMailWidgetDispRowCount(widgetId);

		// An empty stored count falls back to "10".
		if (dispRowCountForWidget.isEmpty())
			dispRowCountForWidget = DEFAULT_DISP_ROW_COUNT;

		// The post path is used as a complete URL, not prefixed with mMainURL; an empty path gives
		// 3200 without any request.
		if (!widgetPostPath.isEmpty()) {

			try {
				// post 변수들 설정 (공통적인 부분)
				mNameValuePairs = new ArrayList<NameValuePair>();
				mNameValuePairs.add(new BasicNameValuePair(mClickVarName,
						mClickVarValue));
				mNameValuePairs.add(new BasicNameValuePair(
						PARAMNAME_WIDGET_TYPE_FOR_DISPLAY, widgetType));
				mNameValuePairs.add(new BasicNameValuePair(
						PARAMNAME_WIDGET_APP_CODE, widgetAppCode));
				mNameValuePairs.add(new BasicNameValuePair(
						PARAMNAME_WIDGET_LINE_COUNT_FOR_DISPLAY,
						dispRowCountForWidget));
				mNameValuePairs.add(new BasicNameValuePair(
						PARAMNAME_WIDGET_ID, Integer.toString(widgetId)));

				if (widgetAppCode.equalsIgnoreCase(WIDGET_APPCODE_SCHE)) {
					// Read inside the try, so a schedule request with no fifth param ends as
					// CODE_EXCEPTION_OCCUR_FROM_POST.
					String date = (String) params[4];
					mNameValuePairs.add(new BasicNameValuePair(
							PARAMNAME_WIDGET_DATE, date));
				}

				HttpPost post = new HttpPost(widgetPostPath);
				post.setEntity(new UrlEncodedFormEntity(mNameValuePairs,
						"UTF-8"));
				post.setHeader("Content-type",
						"application/x-www-form-urlencoded");

				String httpResultMsg = EntityUtils.toString(mHttp
						.execute(post).getEntity());

				// 서버가 에러 메시지 리턴할경우 대비해야함
				if (httpResultMsg != null) {
					msgCode = CODE_POST_SUCCESS;
					// obj carries the response body only on success; on every failure code it is
					// left as obtained.
					msg.obj = httpResultMsg;
				} else {
					msgCode = CODE_POST_FAIL_2;
				}

			} catch (Exception e) {
				e.printStackTrace();
				msgCode = CODE_EXCEPTION_OCCUR_FROM_POST;
			}
		} else {
			msgCode = CODE_POST_FAIL_1;
		}

		msg.what = msgCode;

		return msg;
	}

	// ---------------------------------------------------------------------------------------
	// 싹다 public static final 로 구분함 (관리상택)

	public static final String PARAMNAME_WIDGET_TYPE_FOR_DISPLAY = "WidgetTypeForDisplay";
	/**
	 * Form field names sent by requestPost alongside the click pair.
	 */
	public static final String PARAMNAME_WIDGET_APP_CODE = "WidgetAppCode";
	public static final String PARAMNAME_WIDGET_LINE_COUNT_FOR_DISPLAY = "LineCntForDisplay";
	public static final String PARAMNAME_WIDGET_ID = "WidgetID";
	public static final String PARAMNAME_WIDGET_DATE = "Date";
	public static final String WIDGET_APPCODE_MAIL = "MAIL";
	public static final String WIDGET_APPCODE_SCHE = "SCHE";
	public static final String MAIL_WIDGET_DISPLAY_ROW_COUNT = "mail_row_count_";
	public static final String SCHE_WIDGET_DISPLAY_ROW_COUNT = "sche_row_count_";
	public static final String TAG_APP_ID = "m.customer.example";
	public static final String TAG_RETURN_CODE = "return_code";
	public static final String TAG_MAIL_COUNT = "mail_cnt";
	public static final String TAG_BBS_COUNT = "bbs_cnt";
	public static final String TAG_APRV_COUNT = "aprv_cnt";
	public static final String TAG_SCHE_COUNT = "sche_cnt";
	public static final String TAG_BBS_NAME = "bbs_name";
	public static final String TAG_COUNT = "count";
	public static final String TAG_MENU_ID = "menu_id";
	public static final String TAG_SUBJECT = "subject";
	public static final String TAG_FROM = "from";
	public static final String TAG_DATETIME = "datetime";
	public static final String TAG_TIME = "time";
	public static final String TAG_ALL_DAY = "all_day";
	public static final String TAG_EVENT_TYPE = "event_type";
	public static final String TAG_IMPORTANT = "important";
	public static final String TAG_IMPORTANT_LEVEL = "important_level";
	public static final String TAG_ATTACH = "attach";
	public static final String RUN_JS_MAIL_WIDGET = "MAIL_WIDGET";
	public static final String RUN_JS_SCHE_WIDGET = "SCHE_WIDGET";
	public static final String TAG_UNID = "unid";
	public static final String TAG_ETC1 = "etc1";

	// PUBLIC 에러코드
	public static final int CODE_ERROR_RETURN_FROM_SERVER = 900;
	/**
	 * Returned by init when no connected network is found.
	 */
	public static final int CODE_EXCEPTION_OCCUR_FROM_DEVICE_NETWORK_STATUS = 10;
	public static final int CODE_RETURN_ACCOUNT_ERROR = 100;
	public static final int CODE_RETURN_DB_ERROR = 200;
	public static final int CODE_RETURN_VIEW_ERROR = 300;
	public static final int CODE_RETURN_PROFILE_ERROR = 400;
	public static final int CODE_RETURN_AGENT_ERROR = 500;
	public static final int CODE_RETURN_UNKNOWN_ERROR = 999;

	// INITIALIZE 관련 코드
	public static final int CODE_REQUEST_INIT = 1000;
	/**
	 * Codes are grouped by thousands per step (1xxx init, 2xxx login, 3xxx post, 4xxx logout);
	 * within a group x000 is the request, x100 success, x200 failure and x300 an exception.
	 */
	public static final int CODE_INIT_SUCCESS = 1100;
	public static final int CODE_INIT_FAIL = 1200;

	// LOGIN 관련 코드
	public static final int CODE_REQUEST_LOGIN = 2000;
	public static final int CODE_LOGIN_SUCCESS = 2100;
	public static final int CODE_LOGIN_FAIL = 2200;
	public static final int CODE_EXCEPTION_OCCUR_FROM_LOGIN = 2300;
	public static final int CODE_EXCEPTION_CONNECT_FAIL = 2400;

	// POST REQUEST 관련 코드
	public static final int CODE_REQUEST_HTTPPOST = 3000;
	public static final int CODE_POST_SUCCESS = 3100;
	public static final int CODE_POST_FAIL_1 = 3200;
	public static final int CODE_POST_FAIL_2 = 3210; // 요청은 처리되었지만, 응답 전문 자체가
														// 리턴되지 않은 경우.
	public static final int CODE_EXCEPTION_OCCUR_FROM_POST = 3300;

	// LOGOUT 관련 코드
	public static final int CODE_REQUEST_LOGOUT = 4000;
	public static final int CODE_LOGOUT_SUCCESS = 4100;
	public static final int CODE_LOGOUT_FAIL = 4200;
	public static final int CODE_EXCEPTION_OCCUR_FROM_LOGOUT = 4300;

	// TIME OVER 관련 코드
	public static final int CODE_TIME_OVER = 5000;
}
