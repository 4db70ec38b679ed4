/*
 * Shows a full-screen push message dialog, even over the lock screen, whose two buttons behave
 * according to an action code taken from the launching intent or from a local broadcast. In
 * onCreate, the shared flag share.isDialogExcute chooses one of four paths: relaunch
 * IntroActivity, request a redraw, close at once, or read the push extras and call
 * actionDialogHandling. The flag is then reset to 0. While the dialog is resumed, mMessageReceiver
 * takes later PUSH_INETENT_NAME broadcasts, wakes the screen and reruns actionDialogHandling, so
 * the open dialog is reused for the newer push. Each instance registers itself in ActivityStorage
 * in onCreate and removes itself in onDestroy.
 */
package co.kr.tellerix;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import kr.co.telnonor.iwoxmobile.webview.HybridView;
import kr.co.telnonor.util.Share;

public class PushDialog extends Activity {

    /**
     * Used only as the prefix of log messages.
     */
    final String className = this.getClass().getName();

    final Share share = Share.getInstance();
    ActivityStorage activityStorage = ActivityStorage.getInstance();
    String customData = "";
    String pushText = "";
    /**
     * PushShare.getInstance keeps the Context from its first call only, so this activity is stored
     * only if no earlier caller created the singleton.
     */
    PushShare pushShare = PushShare.getInstance(PushDialog.this);
    /**
     * Static, so it reflects whichever instance last ran onResume or onPause: true in between,
     * false after.
     */
    public static boolean isRun = false;

    public static final String PUSH_INETENT_NAME = "iWOX_PUSH";
    public static final String PUSH_RECEIVE_ACTION = "iWOX_PUSH_RECEIVED_ACTION";
    public static final String PUSH_SERIAL_DATA = "iWOX_PUSH_DATA";
    public static final String PUSH_RECEIVE_TEXT = "iWOX_PUSH_RECEIVED_TEXT";
    public static final String PUSH_RECEIVE_CUSTOM = "iWOX_PUSH_RECEIVED_CUSTOM";

    /**
     * Defaults to 99 when the extra is absent; 99 matches no case in actionDialogHandling, so no
     * button listeners are set.
     */
    int pushAction;

    private PowerManager.WakeLock mCpuWakeLock;

    /**
     * Registered only between onResume and onPause, so it handles pushes that arrive while this
     * dialog is in the foreground and replaces the shown text and actions.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager)context.getSystemService(POWER_SERVICE);
            // Releasing the previous lock first keeps repeated broadcasts from leaving several
            // acquired locks; the new one has no timeout and is held until the next broadcast or
            // onPause.
            if(mCpuWakeLock!=null) mCpuWakeLock.release();
            // These flags turn the screen on bright when acquired and keep it on briefly after
            // release.
            mCpuWakeLock = pm.newWakeLock
                    (
                            (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),
                            "EXAMPLECORP"
                    );
            mCpuWakeLock.acquire();

            customData = intent.getStringExtra(PUSH_RECEIVE_CUSTOM);
            pushText = intent.getStringExtra(PUSH_RECEIVE_TEXT);
            pushAction = intent.getIntExtra(PUSH_RECEIVE_ACTION,99);
            actionDialogHandling(pushAction,getApplicationContext());
        }
    };


    /**
     * Sets the message text and rebinds both buttons for action num; setOnClickListener replaces
     * earlier listeners, so a later call overrides an earlier one. Cases are 0, 1, 3 and 4; any
     * other value only updates the text.
     */
    private void actionDialogHandling(final int num, final Context context){
        share.toLog("d",className + " - actionDialogHandling - action : "+num);
        TextView msg = (TextView)findViewById(R.id.push_msg);
        msg.setText(pushText);
        Button btnPushView = (Button)findViewById(R.id.btn_push_view);
        Button btnPushClose = (Button)findViewById(R.id.btn_push_close);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        switch(num){
            case 0 : {
                // Normalised so setJSCode never receives null.
                if(customData == null){
                    customData = "";
                }

                // Stored right away, before any button press; the View click may store it again
                // for some screens.
                activityStorage.setJSCode(customData);

                btnPushView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notificationManager.cancelAll();

                        // A null name is treated as no app screen being up, in which case the
                        // intro screen is started instead.
                        String nowName = activityStorage.currentGetCurrentActivityName();

                        if(nowName!=null){
                            // ABOUT is finished with redraw 99, then the JS code is set again and
                            // redraw 2 is requested.
                            if(nowName.equals("ABOUT")){
                                if(activityStorage.isExisting(nowName)==true){
                                    activityStorage.get(nowName).finish();
                                    activityStorage.setViewReDraw(99);
                                }
                                activityStorage.setJSCode(customData);
                                activityStorage.setViewReDraw(2);
                            }else if(nowName.equals("PASSWORD") || nowName.equals("PREFERENCE")){

                            }else{
                                // Redraw is requested only when a HybridView instance exists.
                                if(HybridView.CurrentHybridView!=null){
                                    activityStorage.setJSCode(customData);
                                    activityStorage.setViewReDraw(2);
                                }
                            }

                        }else{
                            Intent i = new Intent(getBaseContext(),IntroActivity.class);
                            startActivity(i);
                        }
                        // These three steps run on every View click whatever branch was taken
                        // above.
                        finish();
                        activityStorage.setEnableJSRun();
                        activityStorage.setActivityNameToRunJS("PUSH");
                    }
                });

                btnPushClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                break;
            }
            case 1: {

                // The wipe runs as soon as action 1 is shown, before any button press; the buttons
                // only decide how the dialog and process end.
                pushShare.wipeoutWithNoProcessKill();

                btnPushView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notificationManager.cancelAll();
                        if (isAppRunning() == true) {
                            String nowName = activityStorage.currentGetCurrentActivityName();
                            if (nowName != null) {
                                // For these screens, every activity ActivityStorage knows of is
                                // finished and removed before the process is killed.
                                if (nowName.equals("ABOUT") || nowName.equals("PREFERENCE") ||
                                        nowName.equals("PASSWORD") || nowName.equals("SUBVIEW") || nowName.equals("DESKTOP")) {
                                    String[] allName = activityStorage.getContentList();
                                    for (int i = 0; i < allName.length; i++) {
                                        activityStorage.get(allName[i]).finish();
                                        activityStorage.remove(allName[i]);
                                    }
                                }
                            }
                            finish();
                            // Ends the whole app process, so nothing after this call in the
                            // handler is reached.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                });

                btnPushClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isAppRunning() == true) {
                            //앱이 돌아가고 있는 경우에는 프로세서킬을 유도한다.

                            String nowName = activityStorage.currentGetCurrentActivityName();
                            if (nowName != null) {
                                // Same list and steps as the View button, minus cancelling
                                // notifications.
                                if (nowName.equals("ABOUT") || nowName.equals("PREFERENCE") ||
                                        nowName.equals("PASSWORD") || nowName.equals("SUBVIEW") || nowName.equals("DESKTOP")) {
                                    String[] allName = activityStorage.getContentList();
                                    for (int i = 0; i < allName.length; i++) {
                                        activityStorage.get(allName[i]).finish();
                                        activityStorage.remove(allName[i]);
                                    }
                                }
                            }
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                });
                break;
            }
            // View also clears all notifications; Close only dismisses the dialog.
            case 3: {


                btnPushView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notificationManager.cancelAll();
                        finish();
                    }
                });

                btnPushClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                break;
            }
            // View clears notifications and opens IntroActivity before closing the dialog.
            case 4 : {

                btnPushView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notificationManager.cancelAll();
                        Intent i = new Intent(getBaseContext(),IntroActivity.class);
                        startActivity(i);
                        finish();
                    }
                });

                btnPushClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                break;
            }
        }//switch
    }


    // Checks whether this app's process is among the running processes
    private boolean isAppRunning() {
        ActivityManager actMng = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
        //앱이 실행중인데 현재 인스턴스가 없을수도 있다.
        boolean isRunning = false;
        // The loop does not stop at the first match; a process whose name equals the package name
        // sets the result to true.
        for(int i=0; i<list.size();i++){
            if(list.get(i).processName.equals(getApplicationInfo().packageName)){
                isRunning=true;
            }
        }
        return isRunning;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen hides the status bar while the dialog is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.push_dialog);
        ImageView appImg = (ImageView)findViewById(R.id.app_img);
    	appImg.setImageResource(R.drawable.ic_launcher);

        // Lets the dialog show above the lock screen, dismiss the keyguard and switch the screen
        // on.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The key is built exactly as in onDestroy so the same entry is removed later.
        activityStorage.add(share.pushPrefix+Integer.toString(this.hashCode()),this);

        switch(share.isDialogExcute){
            // The intro screen is started through a PendingIntent in a new task; if send throws,
            // the dialog stays open without button handlers.
            case 0:{
                Intent i = new Intent(getApplicationContext(),IntroActivity.class);
                // NEW_TASK is needed because the intent is started from the application context,
                // not from an activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
                try {
                    pi.send();
                    finish();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                break;
            }
            // The dialog stays open here, but its buttons get no listeners because
            // actionDialogHandling is not called.
            case 1: {
                try{
                    activityStorage.setViewReDraw(2);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            }
            case 2: {
                finish();
                break;
            }

            default: {
                pushAction = getIntent().getIntExtra(PUSH_RECEIVE_ACTION,99);
                customData = getIntent().getStringExtra(PUSH_RECEIVE_CUSTOM);
                pushText= getIntent().getStringExtra(PUSH_RECEIVE_TEXT);
                actionDialogHandling(pushAction, getApplicationContext());
                break;
            }
        }

        // Reset after every path, so the next dialog takes case 0 unless other code sets the flag
        // again first.
        share.isDialogExcute = 0;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            // Back closes the dialog; returning true consumes every key, including ones that are
            // not Back, so none reach the default handling.
            case KeyEvent.KEYCODE_BACK:
               finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; broadcasts sent while paused are not delivered
        // to this dialog.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        isRun = false;

        // Releasing here stops a held lock from keeping the screen on after the dialog leaves the
        // foreground.
        if(mCpuWakeLock!=null){
            mCpuWakeLock.release();
            mCpuWakeLock=null;
        }
    }

    @Override
    protected void onDestroy() {
        activityStorage.remove(share.pushPrefix+Integer.toString(this.hashCode()));
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRun = true;
        // Registered here rather than in onCreate so only the foreground instance receives push
        // updates.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(PUSH_INETENT_NAME));
    }
}
