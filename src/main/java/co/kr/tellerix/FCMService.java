/*
 * Handles Firebase Cloud Messaging data messages and token refreshes. onMessageReceived copies the
 * payload values into instance fields, and generateNotification reads those fields, so they must
 * be filled before it runs. Depending on user preferences, the message is shown as a toast and
 * passed to PushDialog. It reaches the dialog by local broadcast when the dialog is already
 * running, and otherwise by starting it. The badge count decides whether all notifications are
 * cleared or a new one is posted; tapping that notification opens IsAppRunning with the Custom
 * value saved as the script to run.
 */
package co.kr.tellerix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kr.co.telnonor.util.AppBadgeCountMng;
import kr.co.telnonor.util.IwoxPreferenceManager;
import kr.co.telnonor.util.Share;

public class FCMService extends FirebaseMessagingService {
    final String className = getClass().getName();
    final ActivityStorage activityStorage = ActivityStorage.getInstance();

    private IwoxPreferenceManager mIwoxPref;

    private final Share share = Share.getInstance();
    private Context mContext;

    private SoundPool mSoundPool;
    private int mSoundBeep;
    private long[] mVibeTime = { 100, 100, 100, 100, 400, 400 };

    /**
     * Shared between onMessageReceived and generateNotification and overwritten by every incoming
     * message.
     */
    String receivedText = "";
    String receivedAction = "";
    String receivedFuncId = "";
    String receivedCustom = "";
    String receivedBadgeCount = "";
    String receivedNotiType = "";

    private final String NOTI_VR = "VR";
    private final String DISPLAY_MESSAGE = "MESSAGE";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        mIwoxPref = IwoxPreferenceManager.getInstance(this);
        // The application context is kept in a field because the toast runnable posted below reads
        // it later on the main thread.
        mContext = getApplicationContext();

        share.toLog("d", getClass().getName() + " - from : " + remoteMessage.getFrom());
        share.toLog("d", getClass().getName() + " - remoteMessage.getData().size() : " + remoteMessage.getData().size());

        if (remoteMessage.getData().size() > 0) {
            share.toLog("d", getClass().getName() + " - onMessageReceived - data payload !!! ");
            share.toLog("d", getClass().getName() + " - getData : " + remoteMessage.getData());
        }

        share.toLog("d", className + " - Text : " + remoteMessage.getData().get("Text"));
        share.toLog("d", className + " - FuncID : " + remoteMessage.getData().get("FuncID"));
        share.toLog("d", className + " - Custom : " + remoteMessage.getData().get("Custom"));
        share.toLog("d", className + " - BadgeCount : " + remoteMessage.getData().get("BadgeCount"));
        share.toLog("d", className + " - NotiType : " + remoteMessage.getData().get("NotiType"));
        share.toLog("d", className + " - Action : " + remoteMessage.getData().get("Action"));

        // Map.get returns null for missing keys; only Action and BadgeCount get defaults below, so
        // Text, FuncID, Custom and NotiType may stay null.
        receivedText = remoteMessage.getData().get("Text");
        receivedFuncId = remoteMessage.getData().get("FuncID");
        receivedCustom = remoteMessage.getData().get("Custom");
        receivedBadgeCount = remoteMessage.getData().get("BadgeCount");
        receivedNotiType = remoteMessage.getData().get("NotiType");
        receivedAction = remoteMessage.getData().get("Action");

        share.toLog("d", className + " - receivedText : " + receivedText);
        share.toLog("d", className + " - receivedFuncID : " + receivedFuncId);
        share.toLog("d", className + " - receivedCustom : " + receivedCustom);
        share.toLog("d", className + " - receivedBadgeCnt : " + receivedBadgeCount);
        share.toLog("d", className + " - receivedNotiType : " + receivedNotiType);
        share.toLog("d", className + " - receivedAction : " + receivedAction);

        // A missing or empty Action becomes "", which skips the dialog step further down.
        if (receivedAction == null || receivedAction.isEmpty()) {
            receivedAction = "";
        }

        // A missing BadgeCount becomes "0", which makes generateNotification cancel all
        // notifications instead of posting one.
        if (receivedBadgeCount == null) {
            receivedBadgeCount = "0";
        }

        if (mIwoxPref.getPushNotiToastUsable()) {
            // onMessageReceived is not called on the main thread, and a Toast needs a Looper
            // thread, so the toast is posted to the main looper's handler.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, receivedText, Toast.LENGTH_LONG).show();
                }
            });
        }

        if (!receivedAction.equals("")) {
            try {
                // Action must be a decimal integer; a value such as "abc" throws
                // NumberFormatException, which is caught below, so no dialog appears but the
                // notification step still runs.
                int action = Integer.parseInt(receivedAction);
                if (mIwoxPref.getPushNotiDialogUsable()) {
                    Intent push = new Intent(PushDialog.PUSH_INETENT_NAME)
                            .putExtra(PushDialog.PUSH_RECEIVE_ACTION, action)
                            .putExtra(PushDialog.PUSH_RECEIVE_TEXT, receivedText)
                            .putExtra(PushDialog.PUSH_RECEIVE_CUSTOM, receivedCustom);
                    // PushDialog.isRun tells whether the dialog is already on screen and can
                    // receive the same extras through the local broadcast.
                    if (PushDialog.isRun) {
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(push);
                    } else {
                        // Any value but 0, 1 and 2 makes PushDialog show the message itself
                        share.isDialogExcute = 3;
                        // setClass turns the action intent into an explicit one, and
                        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                        // context.
                        startActivity(push.setClass(mContext, PushDialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        generateNotification(mContext);
        // The badge is set from the same BadgeCount string, after the notification step has used
        // it.
        AppBadgeCountMng.getInstance(mContext).generateBadgeCount(mContext, receivedBadgeCount);
    }

    @Override
    public void onNewToken(String token) {
        // Stores the refreshed token and enables push, so later reads of the preference see the
        // new token.
        share.toLog("d", getClass().getName() + " - onNewToken");

        mIwoxPref = IwoxPreferenceManager.getInstance(this);
        mIwoxPref.setPushTokenKey(token);
        mIwoxPref.setPushUsable(true);
    }

    /**
     * Turns receivedBadgeCount into badgeCnt and acts on it. An empty or unparsable value such as
     * "" or "x" leaves -1, and nothing is posted. A value of "0" cancels every notification of
     * this app. A value such as "3" posts a notification with number 3.
     */
    private void generateNotification(Context context) {
        share.toLog("d", className + " - generateNotification - 1");

        int badgeCnt = -1;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (!receivedBadgeCount.equals("") && !receivedBadgeCount.equals(null)) {
            share.toLog("d", className + " - generateNotification - 3");
            try {
                share.toLog("d", className + " - generateNotification - 4 - receivedBadgeCnt : " + receivedBadgeCount);
                // A parse failure leaves badgeCnt at its initial -1, so a malformed count is
                // treated like an empty one.
                badgeCnt = Integer.parseInt(receivedBadgeCount);
            } catch (Exception e) {
                share.toLog("d", className + " - generateNotification - 5");
                e.printStackTrace();
            }

            share.toLog("d", className + " - generateNotification - 6");
        } else {
            share.toLog("d", className + " - generateNotification - 2");
            badgeCnt = -1;
        }

        share.toLog("d", className + " - generateNotification - 7");
        if (badgeCnt == -1) {
            share.toLog("d", className + " - generateNotification - 8");
        } else if (badgeCnt == 0) {
            share.toLog("d", className + " - generateNotification - 9");
            notificationManager.cancelAll();
        } else {
            share.toLog("d", className + " - generateNotification - receivedText : " + receivedText);
            share.toLog("d", className + " - generateNotification - receivedFuncID : " + receivedFuncId);
            share.toLog("d", className + " - generateNotification - receivedCustom : " + receivedCustom);
            share.toLog("d", className + " - generateNotification - receivedBadgeCnt : " + receivedBadgeCount);
            share.toLog("d", className + " - generateNotification - receivedNotiType : " + receivedNotiType);
            share.toLog("d", className + " - generateNotification - receivedAction : " + receivedAction);

            // Custom 값을 알림 실행용 스크립트로 저장함.
            mIwoxPref.setToExecuteJsCodeForNoti(receivedCustom);
            // The script is kept both in preferences and in the static ActivityStorage field;
            // IsAppRunning falls back to the preference copy when the static one is empty.
            activityStorage.setJSCodeForNotification(receivedCustom);

            Intent editorIntent = new Intent(context, IsAppRunning.class);
            editorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT allows this PendingIntent to be sent only once; the tap opens
            // IsAppRunning, which decides how to bring the app up.
            PendingIntent contentItent = PendingIntent.getActivity(context, 0, editorIntent, PendingIntent.FLAG_ONE_SHOT);

            String contextTextBadgeCnt;

            // The title switches to the plural label above one: a count of 1 gives the singular
            // text, and 5 gives the plural.
            contextTextBadgeCnt = (badgeCnt > 1) ? getString(R.string.label_noti_new_notifications) : getString(R.string.label_noti_new_notification);

            share.toLog("d", className + " - generateNotification - badgeCnt : " + badgeCnt);

            // The channel id comes from a string resource; setPriority affects devices without
            // channels, while the channel governs importance on newer ones.
            Notification noti = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setContentTitle(contextTextBadgeCnt)
                    .setContentText(receivedText)
                    .setSmallIcon(R.drawable.noti)
                    .setAutoCancel(true)
                    .setNumber(badgeCnt)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setVibrate(new long[] {1000, 1000, 1000, 1000, 1000})
                    .setContentIntent(contentItent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build();

            share.toLog("d", className + " - generateNotification - x");
            // Every notification uses the fixed id 1234, so a new message replaces the previous
            // notification instead of adding another.
            notificationManager.notify(1234, noti);
            share.toLog("d", className + " - generateNotification - x - 2");
        }
    }
}
