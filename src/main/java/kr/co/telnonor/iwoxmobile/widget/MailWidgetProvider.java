/*
 * Drives a home-screen mail widget whose buttons and list items all send broadcasts back to this
 * same provider. updateWidget builds the layout, binds the list to MailWidgetService through a
 * per-widget data URI and attaches refresh, app-run, write and item-touch PendingIntents.
 * onReceive reloads the auto-login settings on each broadcast and dispatches those actions only
 * when the settings are present. Write and item touch hand JavaScript to ActivityStorage and
 * either cold-start IntroActivity or resume the recorded activity, update actions show a loading
 * state and rebuild, and boot re-registers the refresh alarms. Without credentials the broadcast
 * goes to the superclass and the widget shows a configuration error; onDisabled uses the
 * preferenceManager field that onReceive assigns before that hand-off.
 */
package kr.co.telnonor.iwoxmobile.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import co.kr.tellerix.ActivityStorage;
import co.kr.tellerix.IntroActivity;
import co.kr.tellerix.R;

import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

/**
 * 메일 위젯
 */

public class MailWidgetProvider extends AppWidgetProvider {
	
	static final int MAIL_WIDGET_REQUEST_CODE = 9119;
	/**
	 * Custom action strings are set on the widget's PendingIntents and compared with
	 * intent.getAction() in onReceive; this one and UNREAD_MAIL_COUNT_REFRESH_ACTION are accepted
	 * there but cause no work.
	 */
	static final String ERROR_OCCUR_ACTION = "com.akis.iwox.ERROR_OCCUR_FROM_MAIL_ACTION";
	static final String ERROR_MAIL_CONTENTS_KEY = "ERROR_MAIL_CONTENTS";
	static final String UNREAD_MAIL_COUNT_REFRESH_ACTION = "com.akis.iwox.UNREAD_MAIL_COUNT_REFRESH_ACTION";
	static final String APPRUN_ACTION = "com.akis.iwox.APPRUN_ACTION";
	static final String MAIL_WRITE_ACTION = "com.akis.iwox.MAIL_WRITE_ACTION";
	static final String MAIL_UPDATE_ACTION = "com.akis.iwox.MAIL_UPDATE_ACTION";
	static final String MAIL_UPDATE_ALL_ACTION = "com.akis.iwox.MAIL_UPDATE_ALL_ACTION";
	static final String MAIL_ITEM_TOUCH_ACTION = "com.akis.iwox.MAIL_ITEM_TOUCH_ACTION";
	/**
	 * Extra read on item touch as the JavaScript string passed to ActivityStorage and the
	 * preferences.
	 */
	static final String EXTRA_ITEM_KEY = "com.akis.iwox.EXTRA_ITEM";
	static final String WIDGET_ID_OF_UNREAD_MAIL = "WIDGET_ID_OF_UNREAD_MAIL";
	static final String COUNT_OF_UNREAD_MAIL = "COUNT_OF_UNREAD_MAIL";
	
	final String className = getClass().getName();
	final Share share = Share.getInstance();
	final ActivityStorage activityStorage = ActivityStorage.getInstance();
	/**
	 * Boolean key in the default shared preferences; when it is false or missing, onUpdate and the
	 * boot handler do nothing.
	 */
	final String INSTALL_FLAG_KEY = "INSTALL_MAIL_WIDGET";
	
	/**
	 * These fields are filled only at the start of onReceive, so preferenceManager is null and the
	 * strings are empty until a broadcast has been handled.
	 */
	IwoxPreferenceManager preferenceManager;
	boolean widgetReady = false;
	boolean autoLogin = false;
	String userId = "";
	String userPassword = "";
	
	static AppWidgetManager widgetManager;
	
	
	/**
	 * 메일함 위젯 업데이트
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		
		// 위젯 layout xml파일 로딩
	    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mail);
	    
	    // 컨텐츠 노출시켜줄 어답터 클래스 생성
	    // 새로운 Intent정의 및 어답터 클래스 명을 추가
	    Intent adapter = new Intent(context, MailWidgetService.class);
	    // 위젯의 ID 설정
	    adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    // Intent를 setData에 반드시 넣어줘야함
	    adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
	    // 어답터 설정
	    views.setRemoteAdapter(appWidgetId, R.id.widget_mail_contents, adapter);
	    
	    // setEmptyView 설정
	    views.setEmptyView(R.id.widget_mail_contents, R.id.empty_view);
	    
	    // Intent를 정의하고 MailWidgetProvider를 지정해 줌
	    Intent mail_item_touch_intent = new Intent(context, MailWidgetProvider.class);
	    // 액션은 MAIL_ITEM_TOUCH_ACTION 설정
	    mail_item_touch_intent.setAction(MAIL_ITEM_TOUCH_ACTION);
	    // 현재 widget ID를 넣어줌
	    mail_item_touch_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    // Pending을 생성
	    PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, mail_item_touch_intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
	    // 컬렉션 어답터 뷰의 클릭 이벤트에 Pending을 세팅
	    views.setPendingIntentTemplate(R.id.widget_mail_contents, broadcastPendingIntent);
	    
	    // Intent를 정의하고 MAIL_UPDATE_ALL_ACTION 설정(새로고침)
	    Intent refresh_intent = new Intent(context, MailWidgetProvider.class);
	    // Refresh sends MAIL_UPDATE_ALL_ACTION, which onReceive applies to every instance of this
	    // provider, not only the tapped one.
	    refresh_intent.setAction(MAIL_UPDATE_ALL_ACTION);
	    refresh_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    // The item template and all three buttons use appWidgetId as request code; they remain
	    // separate PendingIntents only because their actions differ, and FLAG_UPDATE_CURRENT
	    // refreshes the extras of an existing match.
	    broadcastPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, refresh_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_mail_refresh, broadcastPendingIntent);
		
	    // Intent를 정의하고 APPRUN_ACTION  설정(어플 실행)
	    Intent apprun_intent = new Intent(context, MailWidgetProvider.class);
	    // App-run only opens or resumes the app; unlike write, no script is queued.
	    apprun_intent.setAction(APPRUN_ACTION);
	    apprun_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    broadcastPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, apprun_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_app_icon, broadcastPendingIntent);
		
	    // Intent를 정의하고 MAIL_WRITE_ACTION 설정(메일 쓰기)
	    Intent mail_write_intent = new Intent(context, MailWidgetProvider.class);
	    // Write makes onReceive queue the script WidgetAction('MAIL','WRITE') before opening the
	    // app.
	    mail_write_intent.setAction(MAIL_WRITE_ACTION);
	    mail_write_intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    broadcastPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, mail_write_intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_mail_write, broadcastPendingIntent);
		
	    // WIDGET 푸쉬
		appWidgetManager.updateAppWidget(appWidgetId, views);
	    // 백그라운드에서 컨텐츠 새로 고침.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_mail_contents);
	}
	

	/**
	 * 메일 위젯 설치 여부 가져오기
	 * @param context
	 * @return
	 */
	public boolean isMailWidgetInstall(Context context) {
		boolean isInstall = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing key reads as false, so the widget counts as not installed until something
		// stores true under INSTALL_FLAG_KEY.
		if ( pref.getBoolean(INSTALL_FLAG_KEY, false) ) {
			isInstall = true;
		}
		
		return	isInstall;
	}

	/**
	 * Removes each deleted instance's per-widget settings and its refresh alarm; other instances
	 * keep theirs.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		
		// 삭제된Widget ID 개수만큼을 순차적으로 삭제
		for(int i=0; i < appWidgetIds.length; i++) {
			Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// Keys are a prefix plus the numeric id, e.g. id 42 removes "wID42", "RefreshTime_42"
			// and the row-count prefix followed by 42.
			editor.remove("wID" + appWidgetIds[i]);
			editor.remove(WidgetConst.MAIL_WIDGET_DISPLAY_ROW_COUNT + appWidgetIds[i]);
			editor.remove("RefreshTime_" + appWidgetIds[i]);
			editor.commit();
			
			// 데이터 갱신 알람 해제
			Intent intent = new Intent(MAIL_UPDATE_ACTION);
			// This matches the alarm registered at boot because both use action MAIL_UPDATE_ACTION
			// and a request code equal to the widget id; PendingIntent matching ignores extras, so
			// the missing id extra here does not prevent the cancel.
			PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, appWidgetIds[i], intent, 0);
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(mAlarmSender);
		}
	}

	/**
	 * Reached through super.onReceive after the last instance goes away, so it depends on
	 * onReceive having assigned preferenceManager earlier in the same broadcast.
	 */
	@Override
	public void onDisabled(Context context) {
		preferenceManager.disableWidget(INSTALL_FLAG_KEY);
	}

	@Override
	public void onEnabled(Context context) {
		
	}

	/**
	 * Every broadcast for this provider passes here first, both the system's widget broadcasts and
	 * the ones its own PendingIntents send.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts without the extra, such as boot, get INVALID_APPWIDGET_ID; the update-all and
		// boot branches read their ids from the manager instead.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		preferenceManager = IwoxPreferenceManager.getInstance(context);
		
		autoLogin = preferenceManager.getAutoLoginUse();
		userId = preferenceManager.getUserID();
		userPassword = preferenceManager.getUserPasswd();
		
		String receivedAAction = intent.getAction();
		
		// All custom actions require auto-login with a stored id and password; otherwise the else
		// branch below shows the configuration error instead.
		if ( autoLogin && !userId.equals("") && !userId.equals(null) && !userPassword.equals("") && !userPassword.equals(null) ) {
			
		    if (receivedAAction.equals(MAIL_WRITE_ACTION)) {
		    	Intent i = null;
		    	activityStorage.setJSCodeForMailWidget("WidgetAction('MAIL','WRITE');");
		    	// With isExcute 0 the app is cold-started through IntroActivity; with 1 the
		    	// activity recorded in ActivityStorage is resumed; any other value does nothing.
		    	switch (share.isExcute) {
				case 0:
					i = new Intent(context, IntroActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtras(intent);
					context.startActivity(i);
					activityStorage.setEnableJSRun();
					activityStorage.setActivityNameToRunJS(WidgetConst.RUN_JS_MAIL_WIDGET);
					break;
				case 1:
					String activityName = activityStorage.currentGetCurrentActivityName();
					if ( activityName != null ) {
						// Reopens the class of the activity ActivityStorage reports as current,
						// with the broadcast's extras copied in.
						Intent resume_Intent = new Intent(context, activityStorage.get(activityName).getClass());
						resume_Intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 액디비티가 Back Stack에 있으면, 최상위로 가져온다
						resume_Intent.putExtras(intent);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resume_Intent, 0);
						try {
							// 웹상의 Viewer 상태를 초기화 하도록 설정
							activityStorage.setViewReDraw(2);
							
							// ToExecuteJSCode에 저장
							Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
							// The write path stores the script directly under literal preference
							// keys and also sets MAIL_WIDGET_RELOAD_ENABLE, while the item-touch
							// path uses the IwoxPreferenceManager setters and sets no reload flag.
							editor.putString("ToExcuteJSCode", "WidgetAction('MAIL','WRITE');");
							editor.putBoolean("IsEnablJSExcute", true);
							editor.putBoolean("MAIL_WIDGET_RELOAD_ENABLE", true);
							editor.commit();
							
							// Sent only after commit() has written the values synchronously, so
							// the resumed activity can read them; any exception is printed and the
							// tap is dropped.
							pendingIntent.send();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
		    	
		    } else if (receivedAAction.equals(MAIL_ITEM_TOUCH_ACTION)) {
		    	Intent i = null;
		    	// Read from the clicked list item's merged intent; if the item carried no such
		    	// extra this is null and null is passed on.
		    	String jsCode = intent.getStringExtra(EXTRA_ITEM_KEY);
		    	activityStorage.setJSCodeForMailWidget(jsCode);
		    	switch (share.isExcute) {
				case 0:
					i = new Intent(context, IntroActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtras(intent);
					context.startActivity(i);
					activityStorage.setEnableJSRun();
					activityStorage.setActivityNameToRunJS(WidgetConst.RUN_JS_MAIL_WIDGET);
					break;
				case 1:
					String activityName = activityStorage.currentGetCurrentActivityName();
					if ( activityName != null ) {
						Intent resume_Intent = new Intent(context, activityStorage.get(activityName).getClass());
						// Unlike the write path, CLEAR_TOP with SINGLE_TOP finishes activities
						// above the target and, if the target ends up on top, delivers the intent
						// to the existing instance instead of creating a new one.
						resume_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // 액디비티가 Back Stack에 있으면, 최상위로 가져온다
						resume_Intent.putExtras(intent);
						PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resume_Intent, 0);
						try {
							// 웹상의 Viewer 상태를 초기화 하도록 설정
							activityStorage.setViewReDraw(2);
							
							// ToExecuteJSCode에 저장
							preferenceManager.setToExecuteJsCode(jsCode);
							preferenceManager.setIsEnableJsExecute(true);
							
							pendingIntent.send();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}
		    }
		    else if( receivedAAction.equals(APPRUN_ACTION) ) {
		    	// App-run has no default case, so isExcute values other than 0 and 1 leave the
		    	// switch without action.
		    	switch ( share.isExcute ) {
		    	case 0:
		    		Intent i = new Intent(context, IntroActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtras(intent);
					context.startActivity(i);
		    		break;
		    	case 1:
		    		String activityName = activityStorage.currentGetCurrentActivityName();
		    		// No recorded activity means nothing is opened.
		    		if ( activityName == null ) break;
		    		Intent resume_Intent = new Intent(context, activityStorage.get(activityName).getClass());
					resume_Intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT); // 액디비티가 Back Stack에 있으면, 최상위로 가져온다
					resume_Intent.putExtras(intent);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resume_Intent, 0);
					try {
						pendingIntent.send();
					} catch (Exception e) {
						e.printStackTrace();
					}
		    		break;
		    	}
		    	
		    } else if ( receivedAAction.equals(MAIL_UPDATE_ACTION) ) {
		    	// TextView 초기화
		    	RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_mail);
		    	// Loading state hides the count, shows the spinner and list and hides the empty
		    	// view; this full updateAppWidget replaces the previous layout before updateWidget
		    	// rebinds the adapter and buttons.
		    	remoteView.setViewVisibility(R.id.widget_mail_unread_count, View.INVISIBLE);
		    	remoteView.setViewVisibility(R.id.widget_mail_count_loading, View.VISIBLE);
		    	remoteView.setViewVisibility(R.id.widget_mail_contents, View.VISIBLE);
		    	remoteView.setViewVisibility(R.id.empty_view, View.INVISIBLE);
		    	
		    	// 적용
		    	appWidgetManager.updateAppWidget(appWidgetId, remoteView);
		    	
		    	AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				updateWidget(context, widgetManager, appWidgetId);
		    }
		    else if ( receivedAAction.equals(MAIL_UPDATE_ALL_ACTION) ) {
		    	// TextView 초기화
		    	RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_mail);
		    	remoteView.setViewVisibility(R.id.widget_mail_unread_count, View.INVISIBLE);
		    	remoteView.setViewVisibility(R.id.widget_mail_count_loading, View.VISIBLE);
		    	remoteView.setViewVisibility(R.id.widget_mail_contents, View.VISIBLE);
		    	remoteView.setViewVisibility(R.id.empty_view, View.INVISIBLE);
		    	
		    	// 적용
		    	ComponentName thisWidget = new ComponentName(context, MailWidgetProvider.class);
		    	// Pushes the same loading state to every instance at once through the
		    	// ComponentName, then rebuilds each id in turn.
		    	appWidgetManager.updateAppWidget(thisWidget, remoteView);
		    	
		    	AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		    	
		    	// 위젯의 ID를 가져옴.
		    	int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
		    	
		    	for (int i = 0; i < ids.length; i++) {
		    		updateWidget(context, widgetManager, ids[i]);
				}
		    }
		    else if ( receivedAAction.equals(UNREAD_MAIL_COUNT_REFRESH_ACTION) || receivedAAction.equals(ERROR_OCCUR_ACTION) ) {
		    	// 처리하지 않음
		    }
		    else if ( receivedAAction.equals(Intent.ACTION_BOOT_COMPLETED) ) {
		    	// 부팅이 완료된 경우
		    	if ( isMailWidgetInstall(context) ) {
					//WidgetID를 다시 얻어옴
					ComponentName cn = new ComponentName(context, MailWidgetProvider.class);
					// AlarmManager alarms are cleared on reboot, so each instance's repeating
					// refresh is registered again here.
					int[] ids = appWidgetManager.getAppWidgetIds(cn);
					for (int i = 0; i < ids.length; i++) {
						// refrshTime을 가져옴
						String refrshTime = pref.getString("RefreshTime_" + ids[i], "30");
						// 다시 알람등록
						Intent servintent = new Intent(MAIL_UPDATE_ACTION);
						servintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[i]);
						PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, ids[i], servintent, 0);
						
						AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					    // The first trigger is the current elapsed time, so each alarm fires at
					    // once; ELAPSED_REALTIME does not wake a sleeping device.
					    am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), Integer.parseInt(refrshTime) * 60000, mAlarmSender);
					}
				}
		    }
		    else {
		    	// Unmatched actions, including the system's update, delete and disable broadcasts,
		    	// go to AppWidgetProvider, which calls onUpdate, onDeleted or onDisabled.
		    	super.onReceive(context, intent);
		    }
		} else {
			// The system's widget broadcasts (delete, disable, update) still reach their handlers
			super.onReceive(context, intent);
			// TextView 초기화
	    	RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_mail);
	    	// Hides the list and shows the configuration error text in the empty view, merged into
	    	// the current layout of the widget id taken from the extra.
	    	remoteView.setViewVisibility(R.id.widget_mail_contents, View.INVISIBLE);
	    	remoteView.setTextViewText(R.id.empty_view, context.getString(R.string.widget_error_config));
	    	remoteView.setViewVisibility(R.id.empty_view, View.VISIBLE);
	    	
	    	// 적용
	    	appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteView);
		}
	}

	/**
	 * Rebuilds each requested instance only when the install flag is set, otherwise leaving its
	 * views as they are; synchronized(this) serializes overlapping calls on the same provider
	 * instance.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		AppWidgetManager widgetManager;
		int appWidgetId;
		
		synchronized (this) {
			if ( isMailWidgetInstall(context) ) {
				for (int i = 0; i < appWidgetIds.length; i++) {
					appWidgetId = appWidgetIds[i];
					widgetManager = appWidgetManager;
					updateWidget(context, widgetManager, appWidgetId);
				}
			}
		}
	}
	
	
}
