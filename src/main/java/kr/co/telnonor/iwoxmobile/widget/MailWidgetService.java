/*
 * Serves the widget list by handing each bind intent, with its widget id, to a new
 * MailWidgetViewsFactory.
 */
package kr.co.telnonor.iwoxmobile.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * 메일 위젯 서비스
 */

public class MailWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new MailWidgetViewsFactory(this.getApplicationContext(), intent);
	}

}
