/*
 * Gates the app behind a stored run password and locks entry for a set time after repeated wrong
 * tries. initUI reads the password, lock length and saved try count, and resumes any countdown
 * left from an earlier lock. checkPasswd then checks the lock, then the password, and either
 * finishes with RESULT_OK, counts a failure, or starts a new lock. Lock state and the unlock time
 * live in IwoxPreferenceManager. The try count lives in this activity's private preferences and in
 * the saved instance state, and compareTime clears both once the unlock time has passed.
 */
package co.kr.tellerix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Timestamp;
import java.util.Calendar;

import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;
import kr.co.telnonor.util.TimeUtil;

public class PasswordActivity extends Activity{

	final String activityClassName					= this.getClass().getName();			// 로그 클래스 이름.
	final Share share = Share.getInstance();

	private final ActivityStorage mActivityStorage = ActivityStorage.getInstance();
	
	private final String ACTIVITY_NAME	= "PASSWORD_ACTIVITY";		// 액티비티 이름
	private final int MAX_RETRY_COUNT	= 5;
	private final int RETRY_COUNT_ZERO	= 0;
	
	private InputMethodManager mImm;
	private EditText editText_password;
	private Button button_ok;
	private String mCurrentPasswd ;
	private TextView textview_lockingTime, textview_lockingTimeTitle, txtview_remainCntDesc ;
	private LinearLayout linear_remainArea;
	
	/** 비밀번호 5회 실패 후 차단된 시간 */
	private int mLockDurationTime;
	private CountDownTimer mLockTimer;
	
	private TimeUtil mTimeUtil = TimeUtil.getInstance();
	
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private IwoxPreferenceManager mIwoxPref;
	
	//핸드폰이 돌아갔을때 처리해야할 변수
	private int mRemainCnt;
	private int mUserTryingCnt;
	private final String REMAINING_COUNT = "REMAINING_COUNT";
	private final String TRYING_COUNT = "TRYING_COUNT";
	
	/**
	 * Must run after setContentView, because every view lookup depends on the inflated layout. The
	 * remaining lock time is the stored unlock time minus the current time. It is computed only
	 * when both strings are non-empty and otherwise stays 0.
	 */
	private void initUI() {
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		editText_password = (EditText)findViewById(R.id.edit_dialog_password);
		textview_lockingTime = (TextView)findViewById(R.id.remaining_locking_time);
		textview_lockingTimeTitle = (TextView)findViewById(R.id.remaining_locking_time_title);
		txtview_remainCntDesc = (TextView)findViewById(R.id.remaining_password_cnt2);
		linear_remainArea = (LinearLayout)findViewById(R.id.linear_remain_area);
		
		button_ok = (Button) findViewById(R.id.btn_ok);
		
		button_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkPasswd();
			}
		});
		
		mIwoxPref = IwoxPreferenceManager.getInstance(this);
				
		 String currentTime = mTimeUtil.getCurrentDatetime(TIME_FORMAT);
		 String unlockTime = mIwoxPref.getUnlockTime();   
		 long remainMiliSec = 0;
		 
		 if(currentTime!=null && !currentTime.isEmpty() && unlockTime!=null && !unlockTime.isEmpty()){
			 remainMiliSec = mTimeUtil.substractDate(unlockTime, currentTime);
		 }

		 mCurrentPasswd = mIwoxPref.getAppRunPassword();
		// lock time from the server's launcher page, in minutes
		mLockDurationTime = mIwoxPref.getLockDurationTime();
		// The try counter starts at 1 and is checked before it is incremented, so the fifth wrong
		// entry is the one that locks. It is kept across starts until a right password or unlock.
		mUserTryingCnt = getPreferences(MODE_PRIVATE).getInt(TRYING_COUNT, 1);
		
		// In lock mode the countdown resumes from remainMiliSec. If that stayed 0, the timer
		// finishes at once and onTimerFinish makes input available again.
		if(mIwoxPref.getIsLockMode()) {
			
			editText_password.setText("");
			editText_password.requestFocus();
			txtview_remainCntDesc.setText(String.valueOf(RETRY_COUNT_ZERO));
			mLockTimer = new CountDownTimer(remainMiliSec, 1000) {
				@Override
				public void onTick(long millisUntilFinished) 
				{
					onTimerStart(millisUntilFinished);
				}
				@Override
				public void onFinish() 
				{
					onTimerFinish();
				}
			}.start();
		} else {
			mImm.showSoftInput(editText_password, 0);
		}

	}
	
	/**
	 * Shows the full 5 tries as available again, but only changes the display. mUserTryingCnt is
	 * reset only when compareTime sees that the unlock time has passed.
	 */
	private void onTimerFinish(){
		mRemainCnt = MAX_RETRY_COUNT;
		mImm.showSoftInput(editText_password, 0);
		button_ok.setVisibility(View.VISIBLE);
        editText_password.setVisibility(View.VISIBLE);
        textview_lockingTime.setVisibility(View.INVISIBLE);
        textview_lockingTimeTitle.setVisibility(View.INVISIBLE);
        txtview_remainCntDesc.setText(Integer.toString(mRemainCnt));
	    txtview_remainCntDesc.setTextColor(Color.rgb(255, 0, 0));
	    
	}
	
	/**
	 * Runs on every tick, about once a second, and keeps the input hidden. The countdown text is
	 * hours, minutes and seconds with hours taken mod 24. For example, 3,725,000 ms is 3725 s,
	 * which shows as 1 hour, 2 minutes and 5 seconds.
	 */
	private void onTimerStart(long millisUntilFinished){
		mRemainCnt = 0;
		mImm.hideSoftInputFromWindow(editText_password.getWindowToken(), 0);
        
		button_ok.setVisibility(View.INVISIBLE);
	    editText_password.setVisibility(View.INVISIBLE);
	    textview_lockingTime.setVisibility(View.VISIBLE);
	    textview_lockingTimeTitle.setVisibility(View.VISIBLE);
	    
	    int seconds = (int) (millisUntilFinished / 1000) % 60 ;
	    int minutes = (int) ((millisUntilFinished / (1000*60)) % 60);
	    int hours   = (int) ((millisUntilFinished / (1000*60*60)) % 24);
	    
	    textview_lockingTime.setText(hours + " " + getString(R.string.hours) + " " + minutes + " " + getString(R.string.minutes) + " " + 
		                seconds + " " + getString(R.string.seconds) + " ");

	}
	
	/**
	 * The unlock time is now plus mLockDurationTime minutes, written with TIME_FORMAT. This lets
	 * compareTime and a later initUI tell how long the lock still holds, even after a restart.
	 */
	private void writeLockAndUnlockTime() {
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, mLockDurationTime);
		
		String unlockTime = mTimeUtil.translateDateTime(TIME_FORMAT, cal.getTime());
		String lockTime = mTimeUtil.getCurrentDatetime(TIME_FORMAT);
		mIwoxPref.setLockStatus(true);
		mIwoxPref.setLockTime(lockTime);
		mIwoxPref.setUnLockTime(unlockTime);
	}
	
	/**
	 * Order matters here. compareTime must run first, both to refuse input while locked and to
	 * clear an expired lock and its counter before the password is compared.
	 */
	public void checkPasswd(){
		
		if(compareTime()) {
			final String errorMsg ;
			
			// A duration above 1 picks the plural suffix. Durations of 1 or less pick the singular
			// one.
			if(mLockDurationTime>1) {
				errorMsg = getString(R.string.label_prefix_password_locked) + " " + mLockDurationTime + " " + getString(R.string.label_suffix_password_locked_2);
			} else {
				errorMsg = getString(R.string.label_prefix_password_locked) + " " + mLockDurationTime + " " + getString(R.string.label_suffix_password_locked_1);
			}
			
			share.toToast(this, errorMsg);
			editText_password.setText("");
			editText_password.requestFocus();
			txtview_remainCntDesc.setText(String.valueOf(RETRY_COUNT_ZERO));
			
			return;
		}
		
		// A correct password drops the persisted try count, so the next launch starts again at 1.
		if(mCurrentPasswd.equals(editText_password.getText().toString())) {
			
			getPreferences(MODE_PRIVATE).edit().remove(TRYING_COUNT).apply();
			setResult(Activity.RESULT_OK);
			
			finish();
			
		} else {
			
			// The counter is left at its current value after locking. It is cleared later by
			// compareTime once the unlock time has passed.
			if(mUserTryingCnt >= MAX_RETRY_COUNT) {
				writeLockAndUnlockTime();
				editText_password.setText("");
				editText_password.requestFocus();
				textview_lockingTime.setText(R.string.label_password_retry);
				final String errorMsg;
				
				if(mLockDurationTime>1) {
					errorMsg = getString(R.string.label_prefix_password_locked) + " " + mLockDurationTime + " " + getString(R.string.label_suffix_password_locked_2);
				} else {
					errorMsg = getString(R.string.label_prefix_password_locked) + " " + mLockDurationTime + " " + getString(R.string.label_suffix_password_locked_1);
				}
				
				share.toToast(this, errorMsg);
				
				// The duration in ms is minutes * 60 * 1000. A lock time of 1 minute gives 60,000.
				mLockTimer = new CountDownTimer(mLockDurationTime * 60 * 1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) 
					{
						onTimerStart(millisUntilFinished);
					}
					@Override
					public void onFinish() 
					{
						onTimerFinish();
					}
				}.start();
				txtview_remainCntDesc.setText(String.valueOf(RETRY_COUNT_ZERO));
			} else {
				share.toToast(this, getString(R.string.passwords_do_not_match));
				linear_remainArea.setVisibility(View.VISIBLE);
				editText_password.setText("");
				editText_password.requestFocus();
				textview_lockingTime.setText(R.string.label_password_retry);
				// Shows the tries left before locking, then advances and persists the counter. For
				// example, when the counter is 1 this shows 4 and stores 2. When the counter is 4
				// it shows 1, and the next wrong entry locks.
				mRemainCnt = RETRY_COUNT_ZERO + MAX_RETRY_COUNT - mUserTryingCnt;
				txtview_remainCntDesc.setText(Integer.toString(mRemainCnt));
				txtview_remainCntDesc.setTextColor(Color.rgb(255, 0, 0));
				mUserTryingCnt++;
				getPreferences(MODE_PRIVATE).edit().putInt(TRYING_COUNT, mUserTryingCnt).apply();
			}
		}
	}
	
	/**
	 * Returns true only while now is before the stored unlock time. If no unlock time is stored,
	 * it returns false and changes nothing. Once the time has passed, it resets the in-memory
	 * counter, the persisted counter and the stored lock times.
	 */
	public boolean compareTime() {
		Calendar cal = Calendar.getInstance();
		 
		// Formatting now with TIME_FORMAT gives the form that Timestamp.valueOf accepts, so both
		// sides compare as timestamps.
		String currentTime = mTimeUtil.translateDateTime(TIME_FORMAT, cal.getTime());
		Timestamp curTS = getTimestamp(currentTime);
		
		Timestamp lockTS = getTimestamp(mIwoxPref.getUnlockTime());
		
		if(curTS!=null && lockTS!=null) {
			if(curTS.before(lockTS))
				return true;
			else {
				mUserTryingCnt = 1;
				getPreferences(MODE_PRIVATE).edit().remove(TRYING_COUNT).apply();
				mIwoxPref.resetLockAndUnlockTime();
			}
		} 
		
		return false;
	}
	
	/**
	 * Null or empty input gives null. Any other string must match the Timestamp.valueOf format, or
	 * that call throws IllegalArgumentException.
	 */
	public Timestamp getTimestamp(String time) {
		
		if(time!=null && !time.equals("")) {
			return Timestamp.valueOf(time);
		} else
			return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_password);
				
		initUI();
		
		// This runs after initUI, so after a rotation the counts saved in the bundle replace the
		// persisted try count. The remaining-count text turns red once any try has been used.
		if(savedInstanceState != null){
			mRemainCnt = savedInstanceState.getInt(REMAINING_COUNT);
			mUserTryingCnt = savedInstanceState.getInt(TRYING_COUNT);
			txtview_remainCntDesc.setText(String.valueOf(mRemainCnt));
			if(mRemainCnt < MAX_RETRY_COUNT){
				txtview_remainCntDesc.setTextColor(Color.rgb(255, 0, 0));
			}
		}
		
	}
	 @Override
	 protected void onDestroy(){
		 // Cancelling the timer keeps further ticks from touching views of a destroyed activity.
		 if(mLockTimer != null) mLockTimer.cancel();
		 if(mActivityStorage.get(ACTIVITY_NAME) != null){
			 mActivityStorage.remove(ACTIVITY_NAME);
			}
		 super.onDestroy();
	 }
	
	 @Override
	 protected void onResume(){
		 // Registers this instance once under its name and marks it as the current activity in
		 // ActivityStorage.
		 if(mActivityStorage.get(ACTIVITY_NAME) == null){
			 mActivityStorage.add(ACTIVITY_NAME, this);
		 }
		 mActivityStorage.currentSetActivityeName(ACTIVITY_NAME);
		 super.onResume();
	 }
	 
	 @Override
	 protected void onSaveInstanceState(Bundle outState){
		 // Keeps both counters across a configuration change. onCreate reads them back.
		 super.onSaveInstanceState(outState);
		 outState.putInt(REMAINING_COUNT, mRemainCnt);
		 outState.putInt(TRYING_COUNT, mUserTryingCnt);
	 }
	
}
