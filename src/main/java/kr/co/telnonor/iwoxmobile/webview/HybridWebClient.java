package kr.co.telnonor.iwoxmobile.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import co.kr.tellerix.MainActivity;
import co.kr.tellerix.PushShare;
import co.kr.tellerix.R;

import java.net.URLDecoder;

import kr.co.telnonor.util.AppBadgeCountMng;
import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

/**
 * Every callback casts its WebView to HybridView, so this client must be attached only to a
 * HybridView or the casts fail at runtime.
 */
public class HybridWebClient extends WebViewClient {
	final String 					logTag 				= getClass().getName();
	
	// 웹뷰 커스텀 프로토콜 접두어
	public static final String PREFIX_IWOX = "toiwoxhybrid://";

	final Share 					share 				= Share.getInstance();

	@SuppressWarnings("unused")
	private Float 					lContentLength;
	/**
	 * Holds the result of one allow-list check inside the host loops; on a match it is reset to
	 * false before returning, so it is false outside those loops.
	 */
	private boolean 				mAllowHosts			= false;	// 접근 가능 Host
	private Context mContext		 					= null; 	// The Context
	private IwoxPreferenceManager 	mIwoxPref 			= null; 	// 환경설정

	public HybridWebClient(Context context) {
		this.mContext = context;
		mIwoxPref = IwoxPreferenceManager.getInstance(mContext);
	}	

	private String 		mimeType 					= "";
	private String 		contentLength 				= "";

	private String 		fileDownloadURLFrom			= "";
	private String 		toDowloadedFileName 		= "";

	// URL의 호스트가 허용 호스트(또는 그 하위 도메인)와 일치하는지 확인
	private static boolean isHostAllowed(String url, String allowed) {
		// A null URL, a null allowed entry or an empty allowed entry never matches.
		if (url == null || allowed == null || allowed.equals("")) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		String allowedHost = allowed.contains("://") ? Uri.parse(allowed).getHost() : allowed;
		if (host == null || allowedHost == null) {
			return false;
		}
		// Bare entries can still carry a path or port: "example.com:8080/path" is cut at the slash
		// and then at the colon, leaving "example.com".
		int slash = allowedHost.indexOf('/');
		if (slash >= 0) {
			allowedHost = allowedHost.substring(0, slash);
		}
		int colon = allowedHost.indexOf(':');
		if (colon >= 0) {
			allowedHost = allowedHost.substring(0, colon);
		}
		if (allowedHost.equals("")) {
			return false;
		}
		host = host.toLowerCase();
		allowedHost = allowedHost.toLowerCase();
		// The suffix is matched with a leading dot, so "a.example.com" matches "example.com" but
		// "badexample.com" does not; case is ignored on both sides.
		return host.equals(allowedHost) || host.endsWith("." + allowedHost);
	}
	
	/**
	 * In portal mode, back is disabled only on a page whose URL contains "/h_portal", and home is
	 * enabled. Otherwise back and forward follow the WebView history and home is disabled.
	 */
	private void navigationMenuHandling(HybridView view) {
    	// 네비게이션(전진,후퇴,홈) 메뉴 제어
		if(view._passPotal) {
			if(view.getUrl().contains("/h_portal")) {
				MainActivity.MENU_BACK.setImageResource(R.drawable.ic_menu_back_disable);
				MainActivity.MENU_BACK.setEnabled(false);
			}else {
				MainActivity.MENU_BACK.setImageResource(R.drawable.ic_menu_back);
				MainActivity.MENU_BACK.setEnabled(true);
			}
			
			if(view.canGoForward()) {
				MainActivity.MENU_FORWARD.setImageResource(R.drawable.ic_menu_forward);
				MainActivity.MENU_FORWARD.setEnabled(true);
			}else {
				MainActivity.MENU_FORWARD.setImageResource(R.drawable.ic_menu_forward_disable);
				MainActivity.MENU_FORWARD.setEnabled(false);
			}

			MainActivity.MENU_HOME.setImageResource(R.drawable.ic_menu_home);
			MainActivity.MENU_HOME.setEnabled(true);
		} else {
			
			if(view.canGoForward()) {
				MainActivity.MENU_FORWARD.setImageResource(R.drawable.ic_menu_forward);
				MainActivity.MENU_FORWARD.setEnabled(true);
			}else {
				MainActivity.MENU_FORWARD.setImageResource(R.drawable.ic_menu_forward_disable);
				MainActivity.MENU_FORWARD.setEnabled(false);
			}
			
			if(view.canGoBack()) {
				MainActivity.MENU_BACK.setImageResource(R.drawable.ic_menu_back);
				MainActivity.MENU_BACK.setEnabled(true);
			}else {
				MainActivity.MENU_BACK.setImageResource(R.drawable.ic_menu_back_disable);
				MainActivity.MENU_BACK.setEnabled(false);
			}

			MainActivity.MENU_HOME.setImageResource(R.drawable.ic_menu_home_disable);
			MainActivity.MENU_HOME.setEnabled(false);
		}
    }

	@Override
	// 3. The page finished 페이지가 가져와서 로딩 완료 직전
	public void onPageFinished(WebView view, String url) {
		share.toLog("d",logTag + " - onPageFinished - url : " + url);
        
		try {
			String urlOrig = url;
			// The lowercased copy is used for the edit-screen checks, while the logout check below
			// matches "h_logout" case-sensitively on the original URL.
			url = urlOrig.toLowerCase();
			
			// 작성/편집 화면에서는 당겨서 새로고침 비활성화
			if(url.contains("m_mail_memo") || url.contains("?editdocument") || url.contains("m_bbs_doc?openform")) {
				MainActivity.mRefreshLayout.setEnabled(false);
			}
			else {
				MainActivity.mRefreshLayout.setEnabled(true);
			}
			
			// Runs on every finished page, so the buttons reflect the history and portal flag
			// after each navigation.
			this.navigationMenuHandling((HybridView) view);
			
			//로그아웃처리
			if(urlOrig.contains("h_logout")) {
				((HybridView) view)._isLogin = false;
			}
			
			//푸시뱃지 카운트
			((HybridView)view).javaScript("GetBadgeCount()", new HybridView.onJSResult() {	
				@Override
				public String onResult(HybridView view, String str) {
					share.toLog("d","GetBadgeCount - 1");
					
					// An empty result leaves the badge untouched; a non-numeric string would make
					// parseInt throw.
					if(str!=null && !str.equals("")) {
						int badgeNum = Integer.parseInt(str);
						// Caps the count at seven digits: 10000000 or more becomes 9999999.
						if(badgeNum >= 10000000) {
							badgeNum = 9999999;
						}
						share.toLog("d","GetBadgeCount - 3 - badgeNum : "+badgeNum);
						AppBadgeCountMng.getInstance(view.active.getApplicationContext()).generateBadgeCount(view.active.getApplicationContext(), badgeNum);
					}else {
						share.toLog("d","GetBadgeCount - 2");
					}
					return null;
				}
			});
			
			((HybridView)view).javaScript("GetFormType()", new HybridView.onJSResult() {	
				@Override
				public String onResult(HybridView view, String str) {
					share.toLog("d", logTag + " - GetFormType - str : "+str);
					// The form type reported by the page picks the next screen; a type that
					// matches no branch does nothing.
					if(str.equalsIgnoreCase("login")) {
						// 500ms 기다린다.
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// 로그인되지 않은 상태로 포털을 거친 경우 화면을 종료한다.
						if(view._isLogin==false && view._passPotal==true) {
							view.active.finish();	
						}else {
							if(view._isLogin) {
								view.loadLogin();
							}
						}
					}else if(str.equalsIgnoreCase("regi")){
						view.loadRegistration();
					}else if(str.equalsIgnoreCase("launcher")){
						view.loadLauncher();
					}else if(str.equalsIgnoreCase("regidone")){
						view.loadRegiDone();
					}else if(str.equalsIgnoreCase("first")){
						view.loadFirst();
					}else if(str.equalsIgnoreCase("init")) {
						view.callScript("GoiWOXMPortalForH()");
					}else if(str.equalsIgnoreCase("mportal")) {
						// Records the current page as the home URL used by the "gohome" command
						// and turns on portal mode for navigationMenuHandling.
						HybridView._home_url = view.getUrl();
						view._passPotal = true;
						view.loadMPortal();
						view.getURLRedirectOFF();
					}else if(str.equalsIgnoreCase("pushregi")) {
						view.loadSetPushToken();
					}
					return null;
				}
			});
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		// 4. Instruct a status bar has been completed.
		HybridView hybridView = (HybridView) view;
		// The status bar shown in onPageStarted is hidden here only when progress mode is on.
		if (hybridView.progressMode)
			hybridView.progressStatusBar.setVisibility(View.GONE);
	}

	@Override
	// 2. Write to the progress screen to download the page
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		share.toLog("d",logTag + " - onPageStarted - url : " + url);
		share.toLog("d",logTag + " - onPageStarted - host : " + mIwoxPref.getHost());

		// HOST를 포함하는 URL이면 그대로 진행
		if(isHostAllowed(url, mIwoxPref.getHost())) {
			share.toLog("d",logTag + " - onPageStarted - 1");
		}
		// 로딩하려는 URL이 커스텀 프로토콜인 경우
		else if(url.startsWith(PREFIX_IWOX)) {
			share.toLog("d",logTag + " - onPageStarted - 2");
		}
		// 로컬 파일은 그대로 진행
		else if(url.startsWith("file:///")) {
		}
		else {
			share.toLog("d",logTag + " - onPageStarted - 3");
			// 허용된 url or 신뢰할 수 있는 url이면
			for (int i=0; i< HybridView.allwHostVars.length ; i++) {
				mAllowHosts = isHostAllowed(url, HybridView.allwHostVars[i]);
				
				if(mAllowHosts) {
					mAllowHosts = false;
					// Returning here for an allow-listed host skips the progress-bar reset below.
					return;
				}
			}
	
			// 그 외에는 모두 외부브라우저 호출
			HybridView hybridView = (HybridView) view;
			hybridView.callBrowser(url);
			hybridView.stopLoading();
		}
		
		// 1. Instruct and start a progress bar.
		// 2. Initialize a progress bar.
		HybridView hybridView = (HybridView) view;
		if (hybridView.progressMode) {
			hybridView.progressBar.setProgress(0);
			hybridView.progressStatusBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	// 1. Expression error page. (Disconnection between network problems, not found, etc.)
	public void onReceivedError(WebView view, int errorCode,						
    			String description, String failingUrl) {
		
		// Shows the error description with a retry message; the failing URL and error code are not
		// used.
		share.toToast(((HybridView) view).active.getApplicationContext(), description,R.string.network_error_try_to_refresh);
	}
	
	@Override
	public boolean shouldOverrideKeyEvent (final WebView view, final KeyEvent event) {
		// D-pad left and right move through the history. Returning true consumes the key;
		// returning false lets the WebView handle it, including when there is no history in that
		// direction.
		int keyCode = event.getKeyCode();
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:				
				if (view.canGoBack()) {
					view.goBack();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (view.canGoForward()) {
					view.goForward();
					return true;
				}
				break;
		    }
		return false;
	}

	@Override
	// Start a new URL
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		share.toLog("d",logTag + " - shouldOverrideUrlLoading - url : " + url);
		// The URL must both start with the server-info string and have a host matching it before
		// it loads in this WebView.
		if(url.startsWith(mIwoxPref.getServerInfo()) && isHostAllowed(url, mIwoxPref.getServerInfo())) {
			share.toLog("d",logTag + " - shouldOverrideUrlLoading - 1");
			view.loadUrl(url);
			return true;
		}
		else if (url.startsWith(PREFIX_IWOX)) {
			share.toLog("d",logTag + " - shouldOverrideUrlLoading - 2");
			try {
				share.toLog("d",logTag + " - shouldOverrideUrlLoading - 2 - decode : "+URLDecoder.decode(url, "UTF-8"));
				url = URLDecoder.decode(url, "UTF-8");
			}catch(Exception e) {
				e.printStackTrace();
			}

			String protocolArray[] = url.substring(PREFIX_IWOX.length()).split(":::");
			if (protocolArray != null) {
				for(String temp : protocolArray) {
					share.toLog("d",logTag + " - shouldOverrideUrlLoading - 3 - tokens " + temp);
				}
				for(int i=0; i<protocolArray.length; i++) {
					share.toLog("d",logTag + " - shouldOverrideUrlLoading - 3 - tokens[" + i + "] : "+protocolArray[i]);
				}
				String serviceName = protocolArray[0];
				if (serviceName.equalsIgnoreCase("gourl")) {					
					HybridView hybridView = ((HybridView) view);
					// The relative path in token 2 is appended to the server info, so "/m/list"
					// loads the server-info string followed by "/m/list".
					String q = mIwoxPref.getServerInfo() + protocolArray[2];

					hybridView.loadUrl(q);

				} else if(serviceName.equalsIgnoreCase("wipeout")) {

					//PushShare 사용시 wipeout 처리
					PushShare.getInstance(((HybridView) view).active.getApplicationContext()).wipeout();
				} else if(serviceName.equalsIgnoreCase("autolock")) {
					((HybridView) view).callPassword();
				} else if(serviceName.equalsIgnoreCase("gohome") || serviceName.equalsIgnoreCase("gohome_n_refresh")) {
					HybridView hybridView = ((HybridView) view);
					// Uses the home URL recorded when the page reported the "mportal" form type.
					hybridView.loadUrl(HybridView._home_url);
				} else if(serviceName.equalsIgnoreCase("fileupload")) {
					((HybridView) view).fileUpload(protocolArray[2]);
				} else if(serviceName.equalsIgnoreCase("addrdownload")) {
					//주소록 다운로드 (다섯 번째 토큰이 없으면 빈 문자열 사용)
					if(protocolArray.length>=5) {
						((HybridView) view).addrDownload(protocolArray[2], protocolArray[3], protocolArray[4]);
					}else {
						((HybridView) view).addrDownload(protocolArray[2], protocolArray[3], "");
					}

				} else if(serviceName.equalsIgnoreCase("addrupload")) {
					((HybridView) view).addrUpload();
				} else if(serviceName.equalsIgnoreCase("filedownload")) {
					// "filedownload" and "openbrowser" behave the same: a toast, then token 2 is
					// opened in the external browser.
					Toast.makeText(((HybridView) view).active, ((HybridView) view).active.getString(R.string.attach_file_download_from_web), Toast.LENGTH_LONG).show();
					((HybridView) view).callBrowser(protocolArray[2]);
				} else if(serviceName.equalsIgnoreCase("openbrowser")) {
					Toast.makeText(((HybridView) view).active, ((HybridView) view).active.getString(R.string.attach_file_download_from_web), Toast.LENGTH_LONG).show();
					((HybridView) view).callBrowser(protocolArray[2]);
				} else if(serviceName.equalsIgnoreCase("idpwdchange")) {
					// Token 3 is masked as "****" in the log.
					share.toLog("d",logTag + " - shouldOverrideUrlLoading - 4 - tokens[1] : " + protocolArray[1] + " tokens[2] : "+protocolArray[2] + " tokens[3] : "+"****");
					// Tokens 2 and 3 are stored as the user's account info.
					mIwoxPref.setUserAccountInfo(protocolArray[2], protocolArray[3]);
				}			
			}			
			// Custom-scheme URLs are always consumed, even for an unknown service name, so the
			// WebView never tries to load them.
			return true;
		} else if (url.startsWith("sms:")) {
			share.toLog("d",logTag + " - shouldOverrideUrlLoading - 3");
			// ACTION_SENDTO with the "sms:" URI hands the message to a messaging app.
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			((HybridView) view).active.startActivity(sendIntent);
			return true;			
		}else if (url.startsWith("tel:")) {
			share.toLog("d",logTag + " - shouldOverrideUrlLoading - 4");
			// ACTION_VIEW with the "tel:" URI opens the dialer with the number.
			Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
			((HybridView) view).active.startActivity(intent);
			return true;
		} else {
			share.toLog("d",logTag + " - shouldOverrideUrlLoading - 5");
			// 허용된 url이면
			for (int i=0; i< HybridView.allwHostVars.length ; i++) {
				// Only allow-listed hosts load inside the WebView.
				share.toLog("d",logTag + " - shouldOverrideUrlLoading - 6" + " - HybridView.allwHostVars[" + i + "] : "+HybridView.allwHostVars[i]);
				mAllowHosts = isHostAllowed(url, HybridView.allwHostVars[i]);

				if(mAllowHosts) {
					share.toLog("d",logTag + " - shouldOverrideUrlLoading - 7");
					mAllowHosts = false;
					view.loadUrl(url);
					return true;
				}
				share.toLog("d",logTag + " - shouldOverrideUrlLoading - 8");

			}
			share.toLog("d",logTag + " - shouldOverrideUrlLoading - 9");
			// 그 외에는 모두 외부브라우저 호출
			HybridView hybridView = (HybridView) view;
			// Any URL not matched above opens externally instead of loading here.
			hybridView.callBrowser(url);
			
		}

		// Every path returns true, so the WebView never loads a URL by itself; each in-app load
		// goes through an explicit loadUrl call.
		return true;
	}	
}
