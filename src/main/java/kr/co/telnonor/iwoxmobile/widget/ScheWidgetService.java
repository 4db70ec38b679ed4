/*
 * Creates a ScheWidgetViewsFactory for each list request from the widget's intent, which carries
 * its id and date.
 */
package kr.co.telnonor.iwoxmobile.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ScheWidgetService extends RemoteViewsService{
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ScheWidgetViewsFactory(this.getApplicationContext(), intent);
	} 
}
