package kr.co.telnonor.iwoxmobile.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Moves HybridView's progress bar while a page loads. HybridWebClient shows the bar when a page
 * starts and hides it when the page finishes.
 */
public class HybridWebChrome extends WebChromeClient {

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		HybridView hybridView = (HybridView) view;
		if (hybridView.progressMode)
			hybridView.progressBar.setProgress(newProgress);
	}
}
