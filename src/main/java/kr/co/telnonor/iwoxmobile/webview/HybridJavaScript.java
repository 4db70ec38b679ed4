/*
 * Receives a script result from the page through the JavaScript bridge and delivers it to the
 * callback that HybridView.javaScript stored under the same key.
 */
package kr.co.telnonor.iwoxmobile.webview;

import android.os.Handler;
import android.webkit.JavascriptInterface;

public class HybridJavaScript
{
	private final Handler handler = new Handler();
	private HybridView _view;

	public HybridJavaScript(HybridView view)
	{
		_view = view;
	}

	@JavascriptInterface
	public void callScript(final String value, final String key)
	{
		// Posts to the thread that built this bridge; a callback fires once and is then removed.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (_view.mJsResults.containsKey(key))
					{
						_view.mJsResults.get(key).onResult(_view, value);
						_view.mJsResults.remove(key);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}	
}
