/*
 * Sets up the process-wide application object; on Android 8.0 and later it registers one
 * high-importance notification channel, with badges on, whose id and name come from string
 * resources. Notifications posted to that channel id on those versions depend on it existing.
 */
package co.kr.tellerix;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import kr.co.telnonor.util.Share;

public class iWOXMobile extends Application {
    
    final String className = getClass().getName();
    private final Share share = Share.getInstance();
    
    @Override
    public void onCreate() {
        super.onCreate();
        share.toLog("d", className + " - onCreate - 1");
        
        // Notification channels exist only from API 26, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            share.toLog("d", className + " - onCreate - 2");
            String id = getString(R.string.notification_channel_id); // 채널 아이디
            String name = getString(R.string.notification_channel_name); // 채널명
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel mChannel = new NotificationChannel(id, name,NotificationManager.IMPORTANCE_HIGH);
            mChannel.setShowBadge(true);
            mChannel.setDescription("앱알림이에요"); // 채널 설명
            
            // channel 생성
            notificationManager.createNotificationChannel(mChannel);
        }
        share.toLog("d", className + " - onCreate - 3");
    }
}
