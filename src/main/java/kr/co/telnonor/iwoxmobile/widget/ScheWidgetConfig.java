/*
 * Collects the settings for one schedule home-screen widget and, once confirmed, stores them and
 * hooks the widget up to refresh broadcasts. onCreate stops early on API level 10 or lower, or
 * when stored login data is incomplete. Otherwise it reads the widget id from the launch intent
 * and attaches click handlers to three setting rows and two buttons. The rows open dialogs that
 * write the shared fields timePosition, countPosition and auth_chk, and the confirm button reads
 * them back. Confirm only completes once the app-password dialog has checked auth_chk; until then
 * the activity's result stays RESULT_CANCELED.
 */
package kr.co.telnonor.iwoxmobile.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import co.kr.tellerix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kr.co.telnonor.util.AccountMng;
import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

public class ScheWidgetConfig extends Activity{
	
	/**
	 * Stays INVALID_APPWIDGET_ID when the launch intent has no extras or no id entry; it is then
	 * used as-is for the stored config, the pending-intent request codes and the returned result.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	private CheckBox auth_chk;
	private RelativeLayout appAuth;
	private RelativeLayout refreshTime;
	private RelativeLayout displayCnt;
	
	private Button btn_confirm;
	private Button btn_cancel;
	
	private boolean isAutoLogin = false;
	private String loginID = "";
	private String loginPWD = "";
	private String deviceID = "";
	
	private IwoxPreferenceManager mIwoxPref;
	/**
	 * Static so package code can read it through getAppPassword without an instance; assigned in
	 * onCreate only after the login checks pass, so it is null before that and any typed text then
	 * fails the equals test.
	 */
	private static String mPassword;
	
	final String installAction = "INSTALL_SCHE_WIDGET";
	
	/**
	 * Labels filled in onCreate, index-parallel to timeArrToNumArr: index 0 shows the 30-minute
	 * label and maps to "30".
	 */
	private String[] timeArr = new String[6];
	private final String[] timeArrToNumArr = new String[]{"30", "60", "120", "180", "360", "720"};
	
	/**
	 * Default index 5 selects "720", i.e. a 720-minute refresh interval unless the user picks
	 * another.
	 */
	private int timePosition = 5;
	
	private String[] countArr = new String[5];
	/**
	 * Same index pairing as countArr; the default countPosition 0 maps to "3" items.
	 */
	private final String[] countArrToNumArr = new String[]{"3", "5", "10", "20", "30"};
	
	private int countPosition = 0;
	/**
	 * Shared by both choice dialogs to hold the unconfirmed pick, so cancelling leaves the
	 * committed position unchanged; each dialog resets it to its own committed value when opened.
	 */
	private int tmpPosition = 0;
	
	private final Share share;
	private final String className;
	
	public ScheWidgetConfig(){
		share = Share.getInstance();
		className = this.getClass().getName();
	}
	
	static String getAppPassword(){
		return mPassword;
	}
	
	/**
	 * Informative only: OK just closes the alert and leaves the activity open, so the user can
	 * still authenticate and confirm again.
	 */
	private void displayCanNotPassAuth(){
		new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog).setCancelable(false)
			.setMessage(getResources().getString(R.string.widget_need_auth_success))
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
	}
	
	/**
	 * Non-cancelable; OK finishes the activity, and because RESULT_CANCELED was set first, the
	 * host does not add the widget.
	 */
	private void displayCanNotInstallDialog(){		
		new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog).setCancelable(false)
			.setTitle(getResources().getString(R.string.widget_error_install_title))
			.setMessage(getResources().getString(R.string.widget_error_install_contents))
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
	}
	
	/**
	 * Uses Ok and Cancel buttons from the inflated layout instead of builder buttons, so a wrong
	 * password keeps the dialog open: the field is cleared, an error is shown and auth_chk is
	 * unchecked, while a match checks auth_chk and dismisses.
	 */
	private void displayAppAuthDialog(){
		
		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.widget_config_app_password_
		, null);		
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog);		
		builder.setTitle(R.string.widget_config_input_app_password);
		builder.setView(dialogLayout);
		
		final EditText text = (EditText) dialogLayout.findViewById(R.id.userInputPassword);
		final TextView resultText = (TextView) dialogLayout.findViewById(R.id.config_result);
		
		share.toLog("d", getClass().getName() + " - Auth - btn");
		
		// Created before the button listeners are attached so both anonymous listeners can capture
		// this final reference and dismiss it.
		final AlertDialog dialog = builder.create();
		
		Button btnCancel = (Button) dialogLayout.findViewById(R.id.config_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				share.toLog("d", getClass().getName() + " - Auth - cancel");				
				dialog.dismiss();				
			}
		});
		
		Button btnOk = (Button) dialogLayout.findViewById(R.id.config_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				share.toLog("d", getClass().getName() + " - Auth - ok - 1");
				
				// Exact, case-sensitive comparison with the password loaded in onCreate.
				if(text.getText().toString().equals(getAppPassword())){
					share.toLog("d", getClass().getName() + " - Auth - ok - 2");
					auth_chk.setChecked(true);
					dialog.dismiss();
				}
				else{
					share.toLog("d", getClass().getName() + " - Auth - ok - 3");
					resultText.setText(R.string.widget_config_app_password_false);
					text.setText("");
					text.requestFocus();
					auth_chk.setChecked(false);
				}
			}
		});		
		dialog.show();		
	}
	
	private void displaySetRefreshTimeDialog(){
		
		// Starting from the committed index means pressing confirm without touching the list keeps
		// the current interval.
		tmpPosition = timePosition;
		new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog)
			.setTitle(R.string.widget_config_select_refresh_time)
			.setSingleChoiceItems(timeArr, timePosition, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tmpPosition = which;				
				}				
			}).setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The number is looked up from timePosition on confirm of the configuration.
					timePosition = tmpPosition;
					// Only the label is shown here; the minute value is taken from timeArrToNumArr
					// when the whole configuration is confirmed.
					TextView secondSectionValue = (TextView) findViewById(R.id.second_section_value);
					secondSectionValue.setText(timeArr[timePosition]);					
				}
			}).setNegativeButton(R.string.btn_cancel, null).create().show();
	}
	
	/**
	 * Same pick-then-commit flow as the refresh dialog; the empty cancel listener just lets the
	 * dialog close with countPosition untouched.
	 */
	private void displaySetCountDialog(){
		tmpPosition = countPosition;
		new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog)
			.setTitle(R.string.widget_config_select_display_count)
			.setSingleChoiceItems(countArr, countPosition, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tmpPosition = which;
				}
			}).setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					countPosition = tmpPosition;
					TextView thirdSectionValue = (TextView) findViewById(R.id.third_section_value);
					thirdSectionValue.setText(countArr[countPosition]);
				}
			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_sche_config);
		
		// On API 10 or lower only an alert is shown and OK finishes; no result is set in this
		// branch, so the activity's default RESULT_CANCELED applies.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
			new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog).setCancelable(false).setTitle(R.string.widget_is_only_available_over_honeycomb).setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).create().show();
		}
		else{
			// Set before anything else so a back press or any finish before confirm tells the host
			// not to place the widget.
			setResult(RESULT_CANCELED);
			
			mIwoxPref = IwoxPreferenceManager.getInstance(this);
			
			timeArr[0] = getString(R.string.widget_time_30);
			timeArr[1] = getString(R.string.widget_time_60);
			timeArr[2] = getString(R.string.widget_time_120);
			timeArr[3] = getString(R.string.widget_time_180);
			timeArr[4] = getString(R.string.widget_time_360);
			timeArr[5] = getString(R.string.widget_time_720);
			
			countArr[0] = getString(R.string.widget_count_3);
			countArr[1] = getString(R.string.widget_count_5);
			countArr[2] = getString(R.string.widget_count_10);
			countArr[3] = getString(R.string.widget_count_20);
			countArr[4] = getString(R.string.widget_count_30);			
			
			auth_chk = (CheckBox) findViewById(R.id.first_section_value);		
	
			AccountMng.getInstance(this);
			isAutoLogin = mIwoxPref.getAutoLoginUse();
			loginID = mIwoxPref.getUserID();
			loginPWD = mIwoxPref.getUserPasswd();
			deviceID = mIwoxPref.getDeviceRegiID();
			
			// Installing requires auto-login to be on and a non-empty user ID, password and device
			// registration id; if any is missing, the error dialog ends the activity.
			if(!isAutoLogin || loginID.equals("") || loginID.equals(null) || loginPWD.equals("") || loginPWD.equals(null) || deviceID.equals("") || deviceID.equals(null)){
				displayCanNotInstallDialog();
			}
			else{
				mPassword = mIwoxPref.getAppRunPassword();
				
				Bundle extras = getIntent().getExtras();
				
				// Without extras appWidgetId keeps its invalid default.
				if(extras != null){
					appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				}				
				
				// Shows the defaults before any dialog runs: the 720-minute label and the 3-item
				// label.
				TextView secondSectionValue = (TextView) findViewById(R.id.second_section_value);
				secondSectionValue.setText(timeArr[timePosition]);
				
				TextView thirdSectionValue = (TextView) findViewById(R.id.third_section_value);
				thirdSectionValue.setText(countArr[countPosition]);		
				
				appAuth = (RelativeLayout) findViewById(R.id.header_first_section);
				appAuth.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						displayAppAuthDialog();
					}
				});
				
				refreshTime = (RelativeLayout) findViewById(R.id.header_second_section);
				refreshTime.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						displaySetRefreshTimeDialog();						
					}
				});
				
				displayCnt = (RelativeLayout) findViewById(R.id.header_third_section);
				displayCnt.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						displaySetCountDialog();								
					}
				});
				
				btn_confirm = (Button) findViewById(R.id.widget_config_confirm);
				btn_confirm.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						
						// Without a successful password match in the auth dialog, confirm only
						// shows a notice and nothing is stored.
						if(auth_chk.isChecked()){
							// Stores the numeric strings, not the labels; with defaults this saves
							// count "3" and interval "720" under this widget id.
							mIwoxPref.setScheWidgetConfig(appWidgetId, countArrToNumArr[countPosition], timeArrToNumArr[timePosition]);
							
							final Context context = ScheWidgetConfig.this;
		
							AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
							RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_sche);		
							
							Intent serviceIntent = new Intent(context, ScheWidgetService.class);
							serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							
							// Putting the intent's own URI into its data makes intents for
							// different widget ids unequal under Intent.filterEquals, so the
							// system does not share one remote adapter between widget instances.
							serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
							
							// The list rows come from ScheWidgetService; the template set just
							// below turns taps on any row into a broadcast to ScheWidgetProvider.
							view.setRemoteAdapter(appWidgetId, R.id.widget_sche_contents, serviceIntent);
					        
							Intent toastIntent = new Intent(context, ScheWidgetProvider.class);
							toastIntent.setAction("com.akis.iwox.SCHE_ITEM_TOUCH_ACTION");
							toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							
							serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
							
							// Using appWidgetId as the request code keeps one pending intent per
							// widget per action; FLAG_UPDATE_CURRENT replaces its extras on
							// reconfiguration.
							PendingIntent toastPendingIntent = PendingIntent.getBroadcast(context, appWidgetId,  toastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							view.setPendingIntentTemplate(R.id.widget_sche_contents, toastPendingIntent);
							
							Intent refreshIntent = new Intent(context, ScheWidgetProvider.class);
							refreshIntent.setAction("com.akis.iwox.SCHE_UPDATE_ACTION");
							refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							// The refresh button sends the same update action that the repeating
							// alarm below sends, but addressed to the provider class directly.
							view.setOnClickPendingIntent(R.id.widget_sche_refresh, PendingIntent.getBroadcast(context, appWidgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
							
							Intent appRunIntent = new Intent(context, ScheWidgetProvider.class);
							appRunIntent.setAction("com.akis.iwox.APPRUN_ACTION");
							appRunIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							view.setOnClickPendingIntent(R.id.widget_app_icon, PendingIntent.getBroadcast(context, appWidgetId, appRunIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
							Intent writeIntent = new Intent(context, ScheWidgetProvider.class);
							writeIntent.setAction("com.akis.iwox.APPRUN_ACTION");
							writeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							view.setOnClickPendingIntent(R.id.widget_sche_write, PendingIntent.getBroadcast(context, appWidgetId, writeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		
							final Calendar c = Calendar.getInstance();
							SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
							view.setTextViewText(R.id.widget_sche_date, sdfDate.format(c.getTime()));
							
							// No component is set, so this broadcast reaches whichever receiver
							// registers for the action string.
							Intent intent = new Intent("com.akis.iwox.SCHE_UPDATE_ACTION");		
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);	
							
							// Flags 0 means an existing matching pending intent for this widget id
							// is reused with its earlier extras rather than updated.
							PendingIntent pendingIntent = PendingIntent.getBroadcast(ScheWidgetConfig.this, appWidgetId, intent, 0);
							
							// Periodic refresh at the chosen interval in minutes
							AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
							// ELAPSED_REALTIME does not wake a sleeping device, and the first
							// firing is due immediately. Interval example: index 0 gives 30 *
							// 60000 = 1,800,000 ms; the default 720 gives 43,200,000 ms, well
							// within int range.
							alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), Integer.parseInt(timeArrToNumArr[timePosition]) * 60000, pendingIntent);
							
							// Draws the widget right away instead of waiting for the first alarm.
							ScheWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
							
							// RESULT_OK with the same widget id is what tells the host to keep the
							// newly placed widget.
							Intent resultValue = new Intent();
							resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							setResult(RESULT_OK, resultValue);
							finish();
						}
						else{
							displayCanNotPassAuth();						
						}
					}
				});
				
				// Finishing here leaves the RESULT_CANCELED set earlier, so the widget is not
				// added.
				btn_cancel = (Button) findViewById(R.id.widget_config_cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						finish();						
					}
				});
			}
		}		
	}	
}
