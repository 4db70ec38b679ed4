/*
 * Splash screen that checks for a connected active network on creation. If one is found, a Timer
 * opens MainActivity after DEFAULT_TIMER_INTERVAL milliseconds (1000) and finishes this screen.
 * Otherwise, it shows an error dialog whose OK button finishes the activity. Destroying the screen
 * cancels the timer so a pending timeout cannot fire afterwards.
 */
package co.kr.tellerix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

public class IntroActivity extends AppCompatActivity {

	final String className = getClass().getName();
	final Share share = Share.getInstance();

	private IwoxPreferenceManager mIwoxPref;

	private static long DEFAULT_TIMER_INTERVAL = 1000;
	private Timer _timer = new Timer();

	/**
	 * Called from the Timer's background thread, not the main thread.
	 */
	private void timeout() {
		Intent _intent = new Intent(IntroActivity.this, MainActivity.class);
		startActivity(_intent);
		finish();
	}

	@Override

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		ConnectivityManager manager_net = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which is why the
		// null check below comes before isConnected.
		NetworkInfo activeNetwork = manager_net.getActiveNetworkInfo();
        
		mIwoxPref = IwoxPreferenceManager.getInstance(this);

		if ((activeNetwork != null) && activeNetwork.isConnected()) {
			// 네트워크 연결 시 일정 시간 후 MainActivity로 이동
			_timer.schedule(new TimerTask() {

				@Override
				public void run() {
					timeout();
				}

			}, DEFAULT_TIMER_INTERVAL);
		} else {
			AlertDialog.Builder oAlert = new AlertDialog.Builder(this, R.style.iWOXThemeAlertDialog);
			oAlert.setMessage(R.string.NETWORK_CONNECT_ERROR);
			oAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			// show() builds and displays the dialog itself, so the title set after this call still
			// appears.
			oAlert.create();
			oAlert.setTitle(R.string.NETWORK_ERROR);
			oAlert.show();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling discards the scheduled task, so a screen closed within the first second does
		// not start MainActivity.
		_timer.cancel();
		super.onDestroy();
	}
}
