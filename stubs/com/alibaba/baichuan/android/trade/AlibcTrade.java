// Stand-in for the Taobao trade SDK (not served): purchases answer "not done"; pages open in the given WebView.
package com.alibaba.baichuan.android.trade;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.page.AlibcPage;

import java.util.Locale;
import java.util.Map;

public class AlibcTrade {

	/** No trade service here: every request fails. */
	public static void show(Activity activity, AlibcPage page, AlibcShowParams showParams, Object taokeParams,
			Map<String, String> exParams, AlibcTradeCallback callback) {
		callback.onFailure(-1, "交易服务不可用");
	}

	/** Shows the page in the caller's WebView, with the caller's clients. */
	public static void show(Activity activity, WebView webView, WebViewClient webViewClient, WebChromeClient chromeClient,
			AlibcPage page, AlibcShowParams showParams, Object taokeParams, Map<String, String> exParams,
			AlibcTradeCallback callback) {
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		webView.loadUrl(page.getUrl());
	}

	/** True for taobao.com, tmall.com and their subdomains. */
	public static boolean isAliUrl(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		return host.equals("taobao.com") || host.endsWith(".taobao.com")
				|| host.equals("tmall.com") || host.endsWith(".tmall.com");
	}
}
