/*
 * Runs as the setup screen for a mail home-screen widget and decides whether the widget is
 * created. onCreate checks the platform version and the stored auto-login credentials. When those
 * pass, it reads the widget id, shows the default refresh time and mail count, and opens a dialog
 * for each settings row. The app-password dialog ticks auth_chk. Confirm works only while auth_chk
 * is ticked: it saves the chosen values, builds the widget's RemoteViews and broadcast intents,
 * schedules a repeating sync alarm, and returns RESULT_OK. The timePosition, countPosition and
 * tmpPosition fields carry the user's choices between the dialogs and the confirm handler.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import co.kr.tellerix.R;

import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

public class MailWidgetConfig extends Activity{	
	/**
	 * Replaced from the launching intent's extras in onCreate; stays INVALID_APPWIDGET_ID when the
	 * intent carries no extras.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	private IwoxPreferenceManager mIwoxPref;
	private boolean isAutoLogin = false;
	private boolean useAppPassword = false;
	private String loginID = "";
	private String loginPWD ="";
	private String deviceID = "";
	/**
	 * Static, so the value loaded by the most recent onCreate success branch is what getPassword
	 * returns to the auth dialog and to any other caller in the package.
	 */
	private static String mPassword;
	
	/**
	 * Display labels filled in onCreate, index-aligned with timeArrToNumArr.
	 */
	private String[] timeArr = new String[6];
	/**
	 * Refresh intervals in minutes; confirm multiplies the chosen one by 60*1000, so "720" becomes
	 * 43,200,000 ms for the alarm.
	 */
	private final String[] timeArrToNumArr = {"30", "60", "120", "180", "360", "720"};
	/**
	 * Default index 5 selects the 720-minute entry.
	 */
	private int timePosition = 5;
	/**
	 * Display labels index-aligned with countArrToNumArr.
	 */
	private String[] countArr = new String[5];
	/**
	 * Mail counts, saved as strings into the widget config on confirm.
	 */
	private final String[] countArrToNumArr = {"3", "5", "10", "20", "30"};
	/**
	 * Default index 0 selects "3".
	 */
	private int countPosition = 0;
	/**
	 * Holds the time or count choice while its dialog is open. timePosition and countPosition are
	 * only changed when that dialog's confirm button is pressed.
	 */
	private int tmpPosition = 0;
	 
	private final Share share = Share.getInstance();
	private final String className = getClass().getName();
	
	/**
	 * Ticked only by a matching password in displayAppAuthDialog; the confirm handler refuses to
	 * build the widget while it is unticked.
	 */
	private CheckBox auth_chk;
	
	private RelativeLayout appAuth;
	private RelativeLayout refreshTime;
	private RelativeLayout displayCnt;
	private Button btn_confirm;
	private Button btn_cancel;
	
	/**
	 * Returns null until onCreate has reached its success branch.
	 */
	static String getPassword() {
		return mPassword;
	}
	
	/*
	 * Function name : onCreate
	 * Intro : 처음 실행될 때 호출되는 함수 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 위젯 설정 화면 레이아웃 설정
		setContentView(R.layout.widget_mail_config);
		
		//SDK버젼이 허니콤(3.0) 미만일 경우 사용 불가능하다는 얼럿창 생성
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Platforms up to GINGERBREAD_MR1 get only this non-cancelable dialog, whose single
			// button finishes the activity; none of the settings rows are wired.
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog);
			builder.setCancelable(false)
					.setTitle(R.string.widget_is_only_available_over_honeycomb)
					.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						} 
					})
					.create()
					.show();
		}
		else {
			// 확인을 누르기 전에 종료되면 위젯 생성이 취소되도록 결과를 cancel로 설정
			setResult(RESULT_CANCELED);
			
			// Labels must stay in the same order as timeArrToNumArr, or the chosen label would map
			// to a different minute value.
			timeArr[0] = getString(R.string.widget_time_30);
			timeArr[1] = getString(R.string.widget_time_60);
			timeArr[2] = getString(R.string.widget_time_120);
			timeArr[3] = getString(R.string.widget_time_180);
			timeArr[4] = getString(R.string.widget_time_360);
			timeArr[5] = getString(R.string.widget_time_720);
			
			// Same ordering rule against countArrToNumArr.
			countArr[0] = getString(R.string.widget_count_3);
			countArr[1] = getString(R.string.widget_count_5);
			countArr[2] = getString(R.string.widget_count_10);
			countArr[3] = getString(R.string.widget_count_20);
			countArr[4] = getString(R.string.widget_count_30);
			
			// 1. 로그인 정보를 클라이언트에서 확인한다.
			auth_chk = (CheckBox)findViewById(R.id.first_section_value);
			
			// All five values come from stored preferences, not from the launching intent.
			mIwoxPref = IwoxPreferenceManager.getInstance(this);
			isAutoLogin = mIwoxPref.getAutoLoginUse();
			useAppPassword = mIwoxPref.getAppRunPasswordUse();
			loginID = mIwoxPref.getUserID();
			loginPWD = mIwoxPref.getUserPasswd();
			deviceID = mIwoxPref.getDeviceRegiID();
			
			// 2. 자동 로그인이 설정되어 있고 로그인 정보가 모두 있을 때만 위젯을 만들 수 있도록 한다.
			if(!isAutoLogin || loginID.equals("") || loginID.equals(null) 
							|| loginPWD.equals("") || loginPWD.equals(null) 
							|| deviceID.equals("") || deviceID.equals(null)) {
				// The dialog's button finishes the activity, leaving the RESULT_CANCELED set
				// above, so no widget is added.
				displayCanNotInstallDialog();
			}
			else {
				// mPassword is loaded only on this path; the password dialog is reachable only
				// from here.
				mPassword = mIwoxPref.getAppRunPassword();
				share.toLog("d", className+" - else - mPass loaded");
				
				// The host passes the new widget's id in EXTRA_APPWIDGET_ID; absent extras leave
				// appWidgetId unchanged.
				Bundle extras  = getIntent().getExtras();
				if(extras != null) {
					//위젯의 ID를 가져옴
					appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				}
				
				((TextView)findViewById(R.id.second_section_value)).setText(timeArr[timePosition]);
				((TextView)findViewById(R.id.third_section_value)).setText(countArr[countPosition]);
				
				// 1. 앱 암호 인증 - 다이얼로그 생성
				appAuth = (RelativeLayout)findViewById(R.id.header_first_section);
				// Each of the three rows opens its own dialog; only the confirm button reads the
				// values those dialogs leave behind.
				appAuth.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	displayAppAuthDialog();
		            }
		        });
				
				// 2. 내부 동기화 시간 세팅 - 다이얼로그 생성
				refreshTime = (RelativeLayout)findViewById(R.id.header_second_section);
				refreshTime.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	displaySetRefreshTimeDialog();
		            }
		        });
		        
		        // 3. 위젯에 표시하는 메일개수 세팅 - 다이얼로그 생성
				displayCnt = (RelativeLayout)findViewById(R.id.header_third_section);
				displayCnt.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	displaySetCountDialog();
		            }
		        });
		        
		        // 4. 확인버튼 누를시 위젯에 설정값 설정
		        btn_confirm = (Button)findViewById(R.id.widget_config_confirm);
		        btn_confirm.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	// Requires a successful password check in this session.
		            	if(auth_chk.isChecked()) {
		            		// With the defaults this saves count "3" and time "720" under the
		            		// widget's id.
		            		mIwoxPref.setMailWidgetConfig(appWidgetId, countArrToNumArr[countPosition], timeArrToNumArr[timePosition]);
		            		
		            		final Context context = MailWidgetConfig.this;
		            		
		            		// 위젯의 여러가지 옵션용
				        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
							// These views are handed to MailWidgetProvider.updateWidget below
							// together with appWidgetManager.
							RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_mail);
							
							//리스트 세팅
							Intent svcIntent = new Intent(context, MailWidgetService.class);
							svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							// Setting the intent's own URI as its data makes intents for different
							// widget ids compare unequal, so each widget gets its own list adapter
							// binding.
							svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
							// MailWidgetService supplies the rows for widget_mail_contents.
							views.setRemoteAdapter(appWidgetId, R.id.widget_mail_contents, svcIntent);
							
							//리스트 아이템 클릭시
							Intent clickIntent = new Intent(context, MailWidgetProvider.class);
							clickIntent.setAction("com.akis.iwox.MAIL_ITEM_TOUCH_ACTION");
							clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
							// Item clicks fill in this template; the data URI keeps it per widget
							// despite request code 0.
							PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							views.setPendingIntentTemplate(R.id.widget_mail_contents, pendingIntent);
							
							//새로고침 버튼 클릭시
							Intent updateIntent = new Intent(context, MailWidgetProvider.class);
							// The refresh, app-run and write intents carry no data URI, so each
							// one matches any earlier PendingIntent with the same action and
							// request code 0, and FLAG_UPDATE_CURRENT replaces that intent's
							// appWidgetId extra with this one.
							updateIntent.setAction("com.akis.iwox.MAIL_UPDATE_ALL_ACTION");
							updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							views.setOnClickPendingIntent(R.id.widget_mail_refresh, pendingUpdate);
							
							//앱런
							Intent appRunIntent = new Intent(context, MailWidgetProvider.class);
							appRunIntent.setAction("com.akis.iwox.APPRUN_ACTION");
							appRunIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							views.setOnClickPendingIntent(R.id.widget_app_icon, PendingIntent.getBroadcast(context, 0, appRunIntent, PendingIntent.FLAG_UPDATE_CURRENT));
							
							//메일쓰기
							Intent mailWriteIntent = new Intent(context, MailWidgetProvider.class);
							mailWriteIntent.setAction("com.akis.iwox.MAIL_WRITE_ACTION");
							mailWriteIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							views.setOnClickPendingIntent(R.id.widget_mail_write, PendingIntent.getBroadcast(context, 0, mailWriteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
							
							//동기화처리
							Intent intent = new Intent("com.akis.iwox.MAIL_UPDATE_ACTION");
							intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							// Using appWidgetId as the request code gives each widget its own
							// alarm PendingIntent; the intent is an implicit broadcast by action
							// only.
							PendingIntent pendingIntent_ = PendingIntent.getBroadcast(MailWidgetConfig.this, appWidgetId, intent, 0);
							
							// The alarm is bound to the elapsed-time clock since boot.
							AlarmManager alarmManager = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
							//elapsedRealtime() : 시스템 부팅 후 경과 시간 
							alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), Integer.parseInt(timeArrToNumArr[timePosition])*60*1000, pendingIntent_);
							
							// 위젯 매니저 업데이터
					        MailWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
		            		
					        // 위젯 생성 결과 - ok
							Intent resultValue = new Intent();
							// The host reads the widget id from the result to confirm which widget
							// was configured.
							resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							setResult(RESULT_OK, resultValue);
							finish();
		            	}
		            	else {
		            		// Shows a notice and keeps the config screen open so the user can
		            		// authenticate.
		            		displayCanNotPassAuth();
		            	}
		            }
		        });
		        
		        // 5. 취소버튼 누를시 위젯 액티비티 종료
		        btn_cancel = (Button)findViewById(R.id.widget_config_cancel);
		        // Finishing here keeps the earlier RESULT_CANCELED, so the host discards the
		        // widget.
		        btn_cancel.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	// 위젯 생성 결과 - no
			            finish();
		            }
		        });
			}
		}
	}
	
	/*
	 * Function Name : displayAppAuthDialog
	 * Function Desc : 앱 암호를 입력받아 인증하는 다이얼로그를 띄워주는 메소드
	 */
	private void displayAppAuthDialog() {
		//LayoutInflater.from(context) 와 getLayoutInflater는 같음
		View view = getLayoutInflater().inflate(R.layout.widget_config_app_password_, null);
		
		// The dialog uses buttons from its own layout rather than builder buttons, so a wrong
		// password does not close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog);
		builder.setTitle(R.string.widget_config_input_app_password);
		builder.setView(view);
		
		final EditText text = (EditText)view.findViewById(R.id.userInputPassword);
		final TextView resultText = (TextView)view.findViewById(R.id.config_result);
		share.toLog("d", this.getClass().getName() + " - Auth - btn");
		
		final AlertDialog dialog = builder.create();
		
		// Cancel only closes the dialog and leaves auth_chk as it was.
		Button btn = (Button)view.findViewById(R.id.config_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Inside an anonymous listener, this.getClass() names the listener class, not the
				// activity.
				share.toLog("d", this.getClass().getName() + " - Auth - cancel");
				dialog.dismiss();
			}
		});
		
		Button btn2 = (Button)view.findViewById(R.id.config_ok);
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				share.toLog("d", this.getClass().getName() + " - Auth - ok - 1");
				// If getPassword() is null, equals returns false, so no input can tick the box.
				if(text.getText().toString().equals(getPassword())) {
					share.toLog("d", this.getClass().getName() + " - Auth - ok - 2");
					auth_chk.setChecked(true);
					dialog.dismiss();
				}
				else {
					share.toLog("d", this.getClass().getName() + " - Auth - ok - 3");
					resultText.setText(R.string.widget_config_app_password_false);
					text.setText("");
					text.requestFocus();
					// A failed attempt unticks the box even after an earlier success, so confirm
					// is blocked again.
					auth_chk.setChecked(false);
				}
			}
		});
		dialog.show();
	}
	
	/*
	 * Function Name : displayCanNotInstallDialog
	 * Function Desc : 위젯 설치에 실패하였다는 다이얼로그를 보여주는 메소드 
	 */
	private void displayCanNotInstallDialog() {
		// The dialog cannot be dismissed by back; its only action finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog);
		builder.setCancelable(false)
				.setTitle(getResources().getString(R.string.widget_error_install_title))
				.setMessage(getResources().getString(R.string.widget_error_install_contents))
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					} 
				})
				.show();
	}
	
	/*
	 * Function Name : displayCanNotPassAuth
	 * Function Desc : 인증을 받지 않았을 때 위젯을 생성 못하도록 다이얼로그 생성시키는 메소드
	 */
	private void displayCanNotPassAuth() {
		// The button only closes the notice; nothing else changes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog);
		builder.setCancelable(false)
				.setMessage(getResources().getString(R.string.widget_need_auth_success))
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					} 
				})
				.show();
	}
	
	/*
	 * Function Name : displaySetRefreshTimeDialog
	 * Function Desc : 업데이트 주기를 선택하고, 확인 버튼을 누르면 위젯에 적용할 수 있는 다이얼로그를 띄워주는 메소드
	 */
	private void displaySetRefreshTimeDialog() {
		AlertDialog.Builder timeBuilder = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog);
		
		timeBuilder.setTitle(R.string.widget_config_select_refresh_time);
		// Reset on each opening, so a choice made in an earlier dialog that was cancelled does not
		// carry over.
		tmpPosition = timePosition;
		timeBuilder.setSingleChoiceItems(timeArr, timePosition, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only records the tap; the visible row and timePosition stay unchanged until
				// confirm.
				tmpPosition = which;
			}
		});
		timeBuilder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The label shown on the row and the value used by confirm both come from this
				// index.
				timePosition = tmpPosition;
				((TextView)findViewById(R.id.second_section_value)).setText(timeArr[timePosition]);
			}
		});
		// A null listener just dismisses, discarding tmpPosition.
		timeBuilder.setNegativeButton(R.string.btn_cancel, null);
					
		AlertDialog dialog = timeBuilder.create();
		dialog.show();
	}
	
	/*
	 * Function Name : displaySetCountDialog
	 * Function Desc : 위젯에 표시하는 개수를 설정하고, 확인 버튼을 누르면 위젯에 적용할 수 있는 다이얼로그를 띄워주는 메소드
	 */
	private void displaySetCountDialog() {
		AlertDialog.Builder countBuilder = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog);
		
		countBuilder.setTitle(R.string.widget_config_select_display_count);
		// tmpPosition is shared with the time dialog, so it is re-seeded from countPosition here.
		tmpPosition = countPosition;
		countBuilder.setSingleChoiceItems(countArr, countPosition, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				tmpPosition = which;
			}
		});
		countBuilder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Confirm later maps this index through countArrToNumArr, so index 2 saves "10".
				countPosition = tmpPosition;
				((TextView)findViewById(R.id.third_section_value)).setText(countArr[countPosition]);
			}
		});
		// The empty listener only dismisses the dialog; countPosition keeps its previous value.
		countBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
					
		AlertDialog dialog = countBuilder.create();
		dialog.show();
	}	
}
