/*
 * Drives a home-screen schedule widget whose list rows are supplied through ScheWidgetService.
 * updateWidget builds each instance's layout and wires the list, refresh, app-icon and write
 * controls to broadcasts back to this provider. onReceive reads the auto-login setting and stored
 * credentials first; without them, control goes only to the framework's default handling.
 * Otherwise it dispatches on the action: it opens or brings forward the app with JavaScript to
 * run, rebuilds one or all instances, shows the day's count or an error, or re-arms refresh alarms
 * after boot. Per-widget preferences and alarms are keyed by widget id and removed in onDeleted.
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
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import co.kr.tellerix.ActivityStorage;
import co.kr.tellerix.IntroActivity;
import co.kr.tellerix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.co.telnonor.util.AccountMng;
import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

public class ScheWidgetProvider extends AppWidgetProvider{
	final static int REQUEST_CODE            = 1991;
	final static String ERROR_ACTION         = "com.akis.iwox.ERROR_OCCUR_FROM_SCHE_ACTION";
	final static String ERROR_CONTENTS_EXTRA = "ERROR_SCHE_CONTENTS";
	final static String COUNT_REFRESH_ACTION = "com.akis.iwox.SCHE_COUNT_REFRESH_ACTION";
	final static String APP_RUN_ACTION       = "com.akis.iwox.APPRUN_ACTION";
	final static String WRITE_ACTION         = "com.akis.iwox.SCHE_WRITE_ACTION";
	final static String UPDATE_ACTION        = "com.akis.iwox.SCHE_UPDATE_ACTION";
	final static String UPDATE_ALL_ACTION    = "com.akis.iwox.SCHE_UPDATE_ALL_ACTION";
	final static String ITEM_TOUCH_ACTION    = "com.akis.iwox.SCHE_ITEM_TOUCH_ACTION";
	/**
	 * Carries the JavaScript call for a tapped row; the item-touch branch stores it in
	 * ActivityStorage and the preference manager so the app can run it.
	 */
	final static String ITEM_EXTRA           = "com.akis.iwox.SHCE_EXTRA_ITEM";
	/**
	 * The count arrives as a string and is parsed with Integer.parseInt, so a missing or
	 * non-numeric value throws in the count-refresh branch.
	 */
	final static String COUNT_EXTRA          = "COUNT_OF_SPECIFIC_DATE_REGI_SCHE";
	/**
	 * Date in yyyy-MM-dd form, sent to the list service by updateWidget and read back in the
	 * count-refresh branch.
	 */
	final static String DATE_EXTRA           = "CURRENT_DATE";
	
	final Share share                        = Share.getInstance();
	final ActivityStorage activityStorage    = ActivityStorage.getInstance();
	/**
	 * Reassigned on every onReceive before any branch uses it.
	 */
	IwoxPreferenceManager preferenceManager; 
	/**
	 * Key of the boolean preference read by isScheWidgetInstall; onDisabled writes false to it.
	 */
	final String installFlagKey              = "INSTALL_SCHE_WIDGET";
	
	boolean jsPending                        = false;
	boolean autoLoginUse                     = false;
	
	/**
	 * userId and passwd are refreshed from AccountMng at the start of each onReceive and gate all
	 * custom actions.
	 */
	String userId                   = ""; 
	String passwd                   = "";
	/**
	 * Written by the count-refresh branch and reused by the error branch for the date label, so it
	 * is empty unless this same object handled a count refresh earlier.
	 */
	String currentDate              = "";
	
	/**
	 * Builds the whole layout for one instance: binds the list to ScheWidgetService with today's
	 * date, attaches the row template and the three button broadcasts, pushes the views, then asks
	 * the list to reload its data.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId){ 
		Calendar currentTime = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String currentTimeFormat = sdf.format(currentTime.getTime());

		RemoteViews views= new RemoteViews(context.getPackageName(), R.layout.widget_sche);	
		Intent intent = new Intent(context, ScheWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra(DATE_EXTRA, currentTimeFormat);
		// Intent equality ignores extras, so encoding the intent as its own data URI makes each
		// widget id a distinct adapter intent instead of one shared by every instance.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		views.setRemoteAdapter(appWidgetId, R.id.widget_sche_contents, intent);
		views.setEmptyView(R.id.widget_sche_contents, R.id.empty_view);
		
		Intent clickIntent = new Intent(context, ScheWidgetProvider.class);
		clickIntent.setAction(ScheWidgetProvider.ITEM_TOUCH_ACTION);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID , appWidgetId);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// Row taps merge their own extras into this template and arrive back here as
		// ITEM_TOUCH_ACTION broadcasts.
		PendingIntent clickPending = PendingIntent.getBroadcast(context,appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setPendingIntentTemplate(R.id.widget_sche_contents, clickPending);
		
		Intent updateAllIntent = new Intent(context, ScheWidgetProvider.class);
		updateAllIntent.setAction(ScheWidgetProvider.UPDATE_ALL_ACTION);
		updateAllIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// All four PendingIntents share the widget id as request code; they stay distinct because
		// their actions differ, and the action is part of intent equality.
		PendingIntent updateAllPending = PendingIntent.getBroadcast(context, appWidgetId, updateAllIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_sche_refresh,updateAllPending);
		
		Intent appIntent  = new Intent(context, ScheWidgetProvider.class);
		appIntent.setAction(ScheWidgetProvider.APP_RUN_ACTION);
		appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent appPending = PendingIntent.getBroadcast(context, appWidgetId, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_app_icon, appPending);
		
		
		Intent writeIntent  = new Intent(context, ScheWidgetProvider.class);
		writeIntent.setAction(ScheWidgetProvider.WRITE_ACTION);
		writeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		PendingIntent writePending = PendingIntent.getBroadcast(context, appWidgetId, writeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_sche_write, writePending);
		
		appWidgetManager.updateAppWidget(appWidgetId, views);
		// Needed so the list factory fetches fresh rows; updateAppWidget alone keeps the adapter's
		// cached data.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_sche_contents);
	}



	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {	 
		// For each removed instance, drops its preferences and cancels its refresh alarm.
		for(int i = 0; i < appWidgetIds.length; i++){
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.remove("wID" + appWidgetIds[i]);
			editor.remove(WidgetConst.SCHE_WIDGET_DISPLAY_ROW_COUNT+appWidgetIds[i]);
			editor.remove("RefreshTime_"+appWidgetIds[i]);
			editor.commit();
			// Rebuilt with the same action and request code as the alarm set in the boot branch;
			// cancel matches on those and ignores extras.
			Intent updateIntent= new Intent(UPDATE_ACTION);
			PendingIntent pendIntent= PendingIntent.getBroadcast(context, appWidgetIds[i], updateIntent, 0);
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendIntent);
		}
	}
 
	@Override
	public void onDisabled(Context context) {
		// Runs when the last instance is removed; clearing the flag makes onUpdate and the boot
		// branch skip all work.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(installFlagKey, false);
		editor.commit();
		
		isScheWidgetInstall(context);
	}

	@Override
	public void onEnabled(Context context) {
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Falls back to INVALID_APPWIDGET_ID when the broadcast carries no id.
		int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		AccountMng accMng        = AccountMng.getInstance(context);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		PendingIntent runPending = null;

		preferenceManager = IwoxPreferenceManager.getInstance(context);
		autoLoginUse  = preferenceManager.getAutoLoginUse();
		userId        = accMng.getUserID(); 
		passwd        = accMng.getPasswd();

		String action = intent.getAction();
		PendingIntent pendingIntent;

		// Without auto-login or stored credentials, custom actions reach only the base class,
		// which ignores them, so taps do nothing and no refresh happens.
		if(autoLoginUse == false || userId.equals("") || userId.equals(null) || passwd.equals("") || passwd.equals(null)){
			// The system's widget broadcasts (delete, disable, update) still reach their handlers
			super.onReceive(context, intent);
			return;
		}
		else{
			// Write flow: the JS call is stored for both widgets, then the launch depends on
			// share.isExcute: 0 starts IntroActivity in a new task, 1 brings the current activity
			// forward, and any other value does nothing.
			if(action.equals(ScheWidgetProvider.WRITE_ACTION)){   
				Intent launchIntent = null;

				activityStorage.setJSCodeForMailWidget("WidgetAction('SCHE','WRITE');");
				activityStorage.setJSCodeForScheWidget("WidgetAction('SCHE','WRITE');");

				switch(share.isExcute){
				case 0: // app not running
					launchIntent = new Intent(context, IntroActivity.class );
					break;
				case 1: // app running
					String thisActivityName     = activityStorage.currentGetCurrentActivityName();

					if(thisActivityName != null){
						// Targets the class of the activity ActivityStorage records as current, so
						// that screen is brought forward rather than a new one built.
						launchIntent       = new Intent(context, activityStorage.get(thisActivityName).getClass() );
						launchIntent.putExtra("from", "startup");
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						launchIntent.putExtras(intent);
						pendingIntent      = PendingIntent.getActivity(context, 0, launchIntent, 0);

						try {
							activityStorage.setViewReDraw(2);
							// With the app already running, the JS call is handed over through the
							// preference manager with the enable flag and a redraw request before
							// the activity is brought forward.
							preferenceManager.setToExecuteJsCode("WidgetAction('SCHE','WRITE');");
							preferenceManager.setIsEnableJsExecute(true);
							pendingIntent.send();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Returns so the new-task start below runs only in the not-running case; with
					// no recorded activity, nothing is launched.
					return;
				default:
					return;
				}						
				// A receiver context is not an activity, so starting one needs
				// FLAG_ACTIVITY_NEW_TASK.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launchIntent.putExtras(intent);

				context.startActivity(launchIntent);
				// Marks pending JS for the sche widget so the started app knows to run it.
				activityStorage.setEnableJSRun();
				activityStorage.setActivityNameToRunJS(WidgetConst.RUN_JS_SCHE_WIDGET);
			}
			else if(action.equals(ScheWidgetProvider.ITEM_TOUCH_ACTION)){ 
				
				// Same launch flow as the write action, but the JS comes from the tapped row's
				// extra; if the extra is absent, null is stored.
				String clickedItemJS = intent.getStringExtra(ScheWidgetProvider.ITEM_EXTRA);
				Intent launchIntent = null;

				activityStorage.setJSCodeForScheWidget(clickedItemJS);
				switch(share.isExcute){
				case 0: // app not running
					launchIntent = new Intent(context, IntroActivity.class );
					break;
				case 1: // app running
					String thisActivityName     = activityStorage.currentGetCurrentActivityName();

					if(thisActivityName != null){
						launchIntent       = new Intent(context, activityStorage.get(thisActivityName).getClass() );
						launchIntent.putExtra("from", "startup");
						launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						launchIntent.putExtras(intent);
						pendingIntent      = PendingIntent.getActivity(context, 0, launchIntent, 0);

						try {
							activityStorage.setViewReDraw(2);
							preferenceManager.setToExecuteJsCode(clickedItemJS);
							preferenceManager.setIsEnableJsExecute(true);
							pendingIntent.send();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return;
				default:
					return;
				}						
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				launchIntent.putExtras(intent);

				context.startActivity(launchIntent);
				activityStorage.setEnableJSRun();
				activityStorage.setActivityNameToRunJS(WidgetConst.RUN_JS_SCHE_WIDGET);
			} 
			else if(action.equals(ScheWidgetProvider.APP_RUN_ACTION)){
				
				// Opens or brings forward the app without queuing any JavaScript.
				switch (share.isExcute) {
				case 0: // app not running
					Intent launchIntent =  new Intent(context, IntroActivity.class );
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.putExtras(intent);
					context.startActivity(launchIntent);
					break;
				case 1: // app running

					String activityName = activityStorage.currentGetCurrentActivityName();
					// When no current activity is recorded, the tap does nothing.
					if(activityName == null) break;
					Intent intentJSRun = new Intent(context, activityStorage.get(activityName).getClass());
					intentJSRun.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intentJSRun.putExtras(intent);
					runPending = PendingIntent.getActivity(context, 0, intentJSRun, 0);

					try {
						runPending.send();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
			else if(action.equals(ScheWidgetProvider.UPDATE_ACTION)){
				// Shows the loading spinner and hides the count until a count-refresh broadcast
				// arrives with the new number.
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sche);
				views.setViewVisibility(R.id.widget_sche_specific_date_count,View.INVISIBLE);
				views.setViewVisibility(R.id.widget_sche_count_loading, View.VISIBLE);
				views.setViewVisibility(R.id.widget_sche_contents,View.VISIBLE);
				views.setViewVisibility(R.id.empty_view, View.INVISIBLE);
				
				// The loading state is pushed first; updateWidget then replaces the whole layout
				// and triggers the list reload.
				manager.updateAppWidget(appWidgetId, views); 
				ScheWidgetProvider.updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId);
			} 
			else if(action.equals(ScheWidgetProvider.UPDATE_ALL_ACTION)){ 
				// Applies the loading state to every instance of this provider at once, then
				// rebuilds each one.
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sche);
				views.setViewVisibility(R.id.widget_sche_specific_date_count,View.INVISIBLE);
				views.setViewVisibility(R.id.widget_sche_count_loading, View.VISIBLE);
				views.setViewVisibility(R.id.widget_sche_contents,View.VISIBLE);
				views.setViewVisibility(R.id.empty_view, View.INVISIBLE);
				 
				ComponentName thisWidget = new ComponentName(context, ScheWidgetProvider.class);
				manager.updateAppWidget(thisWidget, views);
				int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
				
				for(int i = 0; i < appWidgetIds.length; i++){
					ScheWidgetProvider.updateWidget(context, AppWidgetManager.getInstance(context), appWidgetIds[i]);
				} 
			}  
			else if(action.equals(ScheWidgetProvider.COUNT_REFRESH_ACTION)){
				// Example: "1234" is shown as "999+", "12" is shown as is.
				int count			= 0;
				String countString     = intent.getStringExtra(ScheWidgetProvider.COUNT_EXTRA);
				currentDate         = intent.getStringExtra(ScheWidgetProvider.DATE_EXTRA);
				
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sche);
				views.setTextViewText(R.id.widget_sche_date, currentDate);
				
				count = Integer.parseInt(countString);
				if( count > 999 ){
					views.setTextViewText(R.id.widget_sche_specific_date_count, "999+");
				}else{
					views.setTextViewText(R.id.widget_sche_specific_date_count, countString);
				}
				views.setViewVisibility(R.id.widget_sche_specific_date_count,View.VISIBLE);
				views.setViewVisibility(R.id.widget_sche_count_loading, View.INVISIBLE);

				// A count of "0" swaps the list for the empty view with the no-content text; any
				// other value shows the list.
				if(countString.equals("0")){
					String emptyText    = context.getResources().getString(R.string.widget_no_content_to_display);
					views.setViewVisibility(R.id.widget_sche_contents,View.INVISIBLE);
					views.setViewVisibility(R.id.empty_view, View.VISIBLE);
					views.setTextViewText(R.id.empty_view,emptyText);
				} else {
					views.setViewVisibility(R.id.widget_sche_contents,View.VISIBLE);
					views.setViewVisibility(R.id.empty_view, View.INVISIBLE);
				} 
				
				// A partial update keeps the adapter and click intents set by updateWidget; a full
				// update would drop them.
				manager.partiallyUpdateAppWidget(appWidgetId, views);
			}
			else if(action.equals(ScheWidgetProvider.ERROR_ACTION)){
				// Puts the message in the empty view and hides both the count and the spinner, so
				// loading does not appear to continue.
				String errorMsg = intent.getStringExtra(ScheWidgetProvider.ERROR_CONTENTS_EXTRA);
				
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_sche);
				views.setViewVisibility(R.id.empty_view,View.VISIBLE);
				views.setTextViewText(R.id.empty_view, errorMsg);
				views.setTextViewText(R.id.widget_sche_date, currentDate);
				views.setTextViewText(R.id.widget_sche_specific_date_count, "");
				
				views.setViewVisibility(R.id.widget_sche_specific_date_count,View.INVISIBLE);
				views.setViewVisibility(R.id.widget_sche_count_loading, View.INVISIBLE);
				views.setTextViewText(R.id.empty_view,errorMsg);
				
				manager.partiallyUpdateAppWidget(appWidgetId, views);
			}
			else if(action.equals(Intent.ACTION_BOOT_COMPLETED)){
				if(this.isScheWidgetInstall(context)){
					ComponentName thisWidget = new ComponentName(context, ScheWidgetProvider.class);
					int[] ids = manager.getAppWidgetIds(thisWidget);
					String refreshTime = "";
					int refTimeInt = 0;
					
					for(int i=0; i<ids.length; i++){
						// Interval in minutes, default "30": 30 * 60 * 1000 gives 1,800,000 ms
						// between UPDATE_ACTION broadcasts.
						refreshTime  = prefs.getString("RefreshTime_"+ids[i], "30");
						refTimeInt   = Integer.parseInt(refreshTime);

						Intent updateIntent= new Intent(ScheWidgetProvider.UPDATE_ACTION);
						updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[i]);

						// Request code is the widget id, matching the cancel in onDeleted; the
						// first alarm fires at once.
						pendingIntent= PendingIntent.getBroadcast(context, ids[i], updateIntent,0);
						AlarmManager alarmManager= (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
						// ELAPSED_REALTIME does not wake the device, so a missed refresh is
						// delivered once it wakes.
						alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), (refTimeInt*60*1000), pendingIntent);
					}
				}
			}
			else{
				// Framework broadcasts such as update, delete and disable go here and are
				// dispatched to the matching callbacks.
				super.onReceive(context, intent);
			} 
		} 
	}

	/**
	 * Rebuilds each listed instance only while the install flag is true; the lock is on this
	 * provider object.
	 */
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) { 
		synchronized(this){
			if(this.isScheWidgetInstall(context)){
				for(int i = 0; i < appWidgetIds.length; i++){
					ScheWidgetProvider.updateWidget(context, appWidgetManager, appWidgetIds[i]);
				} 
			}
		} 
	} 

	/**
	 * plusday 1 gives tomorrow, 0 gives yesterday and any other value today, moving 86,400,000 ms
	 * from now before formatting as yyyy-MM-dd.
	 */
	public String getDate(int plusday, String year) {
		if (year.equals("")) {
			year = Calendar.getInstance().toString(); 
		}
		Date d= new Date();
		long time;
		switch (plusday) {
		case 1:
			time= d.getTime() + (1000 * 60 * 60 * 24);
			break;
		case 0:
			time= d.getTime() - (1000 * 60 * 60 * 24);
			break;
		default:
			time= d.getTime();
			break;
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}
	/**
	 * Returns the stored install flag, which is false when it was never written.
	 */
	public boolean isScheWidgetInstall(Context context){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isInstall = prefs.getBoolean(installFlagKey, false);
		if(isInstall == true){
			return true;
		
		}else{
			return false;
		}
	}
}
