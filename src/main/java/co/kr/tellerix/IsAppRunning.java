/*
 * Runs without UI when a notification is tapped. It restores the notification script from
 * preferences when the in-memory copy is empty. When share.isExcute is 0, it starts IntroActivity
 * and sets the redraw state to 0; when it is 1, it sets the redraw state to 2; any other value
 * leaves the redraw state unchanged. It then records RUN_JS_ISAPPRUNNING as the name to run
 * scripts for and finishes.
 */
package co.kr.tellerix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

/**
 * Detect whether customer App Activity is running or not.
 */
public class IsAppRunning extends Activity {
    public static final String RUN_JS_ISAPPRUNNING = "ISAPPRUNNING";

    private IwoxPreferenceManager mIwoxPref;

    private final Share share = Share.getInstance();

    private final ActivityStorage mActivityStorage = ActivityStorage.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIwoxPref = IwoxPreferenceManager.getInstance(this);

        String jsCodeFromPref = mIwoxPref.getToExecuteJsCodeForNoti();

        // The static copy starts as "" in a new process, so after a restart the script saved by
        // FCMService in preferences is used.
        if (mActivityStorage.getJSCodeForNotification().equals("")) {
            mActivityStorage.setJSCodeForNotification(jsCodeFromPref);
        }

        switch (share.isExcute) {
            case 0:
                // IntroActivity부터 실행
                Intent mIntent = new Intent(getApplicationContext(), IntroActivity.class);
                // The PendingIntent is created and sent at once, so IntroActivity starts right
                // away.
                PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mIntent, 0);

                mActivityStorage.setViewReDraw(0);

                try {
                    mPendingIntent.send();
                } catch (PendingIntent.CanceledException cex) {
                    cex.printStackTrace();
                }
                break;

            case 1:
                try {
                    mActivityStorage.setViewReDraw(2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }

        // Set after the switch, so it applies whatever the value of isExcute.
        mActivityStorage.setActivityNameToRunJS(RUN_JS_ISAPPRUNNING);

        // No content view is set, so this activity closes without drawing anything of its own.
        finish();
    }
}
