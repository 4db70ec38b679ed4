/*
 * Broadcasts an app-icon badge count as an intent with the BADGE_COUNT_UPDATE action. The intent
 * carries the count, this app's package name and a class name built from that package name. A
 * shared instance is made from the first Context passed in, while each send uses the Context given
 * to that call. The int overload names the Loader class and the String overload names
 * MainActivity.
 */
package kr.co.telnonor.util;

import android.content.Context;
import android.content.Intent;

public class AppBadgeCountMng {
    private static AppBadgeCountMng mInstance;
    private final Context context;
    private IwoxPreferenceManager mIwoxPrefMgr;
    final Share share = Share.getInstance();
    
    private AppBadgeCountMng(Context context) {
		this.context = context;
		this.mIwoxPrefMgr = IwoxPreferenceManager.getInstance(this.context);
	}
	
	public static AppBadgeCountMng getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppBadgeCountMng(context);
		}
		return mInstance;
	}

	public void generateBadgeCount(Context context, int receivedBadgeCnt) {
		
		Intent intent;
		int count;
		share.toLog("d",this.getClass().getName()+" - generateBadgeCount - receivedBadgeCnt : "+receivedBadgeCnt);
		// Counts of 10,000,000 or more become 9,999,999, capping the badge at seven digits; for
		// example, 12,345,678 is sent as 9,999,999. Negative values pass through unchanged.
		if(receivedBadgeCnt >= 10000000)
			count = 9999999;
		else
			count = receivedBadgeCnt;
		
		share.toLog("d",this.getClass().getName()+" - generateBadgeCount - receivedBadgeCnt : "+count);
		intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		
		
		intent.putExtra("badge_count", count);
		
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", context.getPackageName()+".Loader");
		share.toLog("d",this.getClass().getName()+" - generateBadgeCount - last");
		context.sendBroadcast(intent);
		share.toLog("d",this.getClass().getName()+" - generateBadgeCount - last - 2");
	}
	
	public void generateBadgeCount(Context context, String receivedBadgeCnt) {
		
		Intent intent;
		int count;
		share.toLog("d",this.getClass().getName()+" - generateBadgeCount2 - receivedBadgeCnt : "+receivedBadgeCnt);
		
		// null or "" means 0. Any other text must parse as an int, or Integer.parseInt throws
		// NumberFormatException out of this method.
		if(receivedBadgeCnt == null || receivedBadgeCnt.equals(""))
			count = 0;
		else
			count = Integer.parseInt(receivedBadgeCnt);
		
		if(count >= 10000000)
			count = 9999999;
		
		share.toLog("d",this.getClass().getName()+" - generateBadgeCount2 - receivedBadgeCnt : "+receivedBadgeCnt);
		intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		
		
		intent.putExtra("badge_count", count);
		
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", context.getPackageName()+".MainActivity");
		context.sendBroadcast(intent);
		share.toLog("d",this.getClass().getName()+" - generateBadgeCount2 - x");
	}
	
	
}
