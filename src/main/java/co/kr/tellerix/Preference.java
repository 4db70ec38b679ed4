/*
 * Shows a list of settings in which positions 0 to 3 each open a numbered dialog, and controls how
 * the user may leave the screen. Leaving depends on the static
 * SettingsActivity.APP_PASSWORD_REQUIRED flag and on the run-password state in
 * IwoxPreferenceManager. When a password is required but not enabled by the user, the OK button
 * and back key both keep the user here. When it is not required, OK returns RESULT_OK with the
 * account-changed flag. The activity registers itself in ActivityStorage under "PREFERENCE" while
 * alive.
 */
package co.kr.tellerix;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

public class Preference extends ListActivity {

	final String activityClassName					= this.getClass().getName();			// 로그 클래스 이름.
	final Share share 								= Share.getInstance();
	final ActivityStorage activityStorage 			= ActivityStorage.getInstance();
	private boolean				_return				= false;
	public static final String		P_DEVICE_LOCKTM = "setting_device_password_lock_time";

	String 						passwordText						= "";
	boolean 					passwordSet							= false;
	boolean 					passwordVerified 					= false;
	String 						userIdText							= "";
	static Context 				activityContext;
	private static SharedPreferences _sharedPref;

	/**
	 * Static flag sent back to the caller as SettingsActivity.ACCOUNT_SET_CHANGED when OK closes
	 * the screen.
	 */
	static boolean accountSetChanged;
	
	private int[] preferenceList = {};
	
	static final int dialogTypeOne = 1;
	static final int dialogTypeTwo = 2;
	static final int dialogTypeThree = 3;
	static final int dialogTypeFour = 4;
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	/**
	 * Maps list positions 0 to 3 to dialog types 1 to 4. Any other position is ignored.
	 */
	protected void onListItemClick(ListView parent, View v, int position, long id) {
		super.onListItemClick(parent, v, position, id);

		final int dialogType;
		switch(position) {
			case 0:	dialogType = dialogTypeOne; break;		
			case 1:	dialogType = dialogTypeTwo; break;
			case 2:	dialogType = dialogTypeThree; break;
			case 3:	dialogType = dialogTypeFour; break;
			default: return;
		}
		
		showDialog(dialogType);
	}	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		///////////////////////////테마를 지정///////////////////////////
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			setTheme(android.R.style.Theme_Holo_Light);
		}	
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // Title을 안 쓰도록 지정

		activityContext = this;
		
		_sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		setContentView(R.layout.preference);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		((Button)this.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				share.toLog("d", activityClassName + " - onCreate - btn ok - 1 - checkPasswordIsSetByServer() : " + checkPasswordIsSetByServer());
				
				// When the server requires a password and the user has not enabled it, OK only
				// shows an alert. When it is enabled, OK only logs and the screen stays open. OK
				// closes the screen only when no password is required.
				if(checkPasswordIsSetByServer()){
					
					share.toLog("d", activityClassName + " - onCreate - btn ok - 1 - !checkPasswordIsSetByUser() : " + !checkPasswordIsSetByUser());
									
					if(!checkPasswordIsSetByUser()){ // 유저가 설정 안했을때
						share.toLog("d", activityClassName + " - onCreate - btn ok - 1 - 1");
						new AlertDialog.Builder(Preference.this).setMessage(R.string.label_password_set_is_not_enable).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
					}else{ // 설정됬을때
						share.toLog("d", activityClassName + " - onCreate - btn ok - 1 - 2");
					}
					
				}else{
					share.toLog("d", activityClassName + " - onCreate - btn ok - 1 - mIDChanged : " + accountSetChanged);
					
					Intent intent = new Intent();
					intent.putExtra(SettingsActivity.ACCOUNT_SET_CHANGED, accountSetChanged);
					setResult(RESULT_OK, intent);
					finish();
				}
				
			}
		});
		
		// Defaults to true, which makes callDesk set a result instead of starting MainActivity.
		_return = getIntent().getBooleanExtra("return", true);
		
		if(getIntent().getBooleanExtra("ENFORCE_SERVER_SET", false)){ // 디바이스 비밀번호 설정은 강제이다 ( true )
			new AlertDialog.Builder(this).setMessage(R.string.setting_title_device_password_enforce).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}).show();
		}
	}	
	
	@Override
	public void onDestroy() {
		if(activityStorage.get("PREFERENCE") != null){
			activityStorage.remove("PREFERENCE");
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		if(activityStorage.get("PREFERENCE") == null){
			activityStorage.add("PREFERENCE", this);
		}
		activityStorage.currentSetActivityeName("PREFERENCE");
		
		super.onResume();
	}
	
	public void reDraw(){
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is handled only here, and super.onKeyDown is never called. The explicit finish()
		// below is therefore the way out. It is reached only when the user has enabled a password
		// and a stored password exists.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			try{
				share.toLog("d", activityClassName + " - onKeyDown - 1");
				if(checkPasswordIsSetByServer()){
					
					share.toLog("d", activityClassName + " - onKeyDown - 2 - checkPasswordIsSetByUser() : " + checkPasswordIsSetByUser());
					share.toLog("d", activityClassName + " - onKeyDown - 2 - checkPasswordIsInserted() : " + checkPasswordIsInserted());
									
					if(!checkPasswordIsSetByUser() || checkPasswordIsInserted().equals("")){ // 유저가 설정 안했을때
						share.toLog("d", activityClassName + " - onKeyDown - 4");
						new AlertDialog.Builder(Preference.this).setMessage(R.string.setting_title_device_password_enforce).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
						
						return false;
					}else{ // 설정됬을때
						share.toLog("d", activityClassName + " - onKeyDown - 3");
					}		
				}else{
					share.toLog("d", activityClassName + " - onKeyDown - 5");
					// Without a server requirement, the user is told through a toast instead of a
					// dialog that setup is still in progress.
					if(!checkPasswordIsSetByUser() || checkPasswordIsInserted() == ""){ // 유저가 설정 안했을때
						share.toLog("d", activityClassName + " - onKeyDown - 7");
						share.toToast(this, getString(R.string.setting_password_set_is_not_over)); // 세팅 진행 중입니다.
						return false;
					}else{ // 설정됬을때
						share.toLog("d", activityClassName + " - onKeyDown - 6");
					}	
				}

				finish();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	private String checkPasswordIsInserted(){
		return IwoxPreferenceManager.getInstance(this).getAppRunPassword();
	}
	
	/**
	 * Reads the user's choice to use the run password, which is kept separate from whether a
	 * password string is stored.
	 */
	private boolean checkPasswordIsSetByUser(){
		return IwoxPreferenceManager.getInstance(this).getAppRunPasswordUse();
	}
	
	private boolean checkPasswordIsSetByServer(){
		return SettingsActivity.APP_PASSWORD_REQUIRED;
	}
	
	/**
	 * With _return, this only sets RESULT_OK. Otherwise it asks ActivityStorage to redraw and
	 * starts MainActivity, and in neither case does it finish this screen.
	 */
	private void callDesk(){
		if(_return){
			setResult(RESULT_OK);
		}else{
			Intent intent = new Intent(Preference.this, MainActivity.class);
			activityStorage.setViewReDraw(1);
			startActivity(intent);
		}	
	}
}
