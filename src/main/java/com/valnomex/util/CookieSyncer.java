/*
 * Rebuilds each client cookie as a name=value string with its domain and path, stores it in the
 * WebView CookieManager under the URL in R.string.web, then syncs. createInstance must run before
 * CookieSyncManager.getInstance. Any exception is printed, and the cookies after it are skipped.
 */
package com.valnomex.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.valnomex.R;

import java.util.List;

import org.apache.http.cookie.Cookie;

// Copies the HTTP client's cookies into the WebView's cookie store for the app's site.
public class CookieSyncer {

	public static void syncCookies(List<Cookie> cookies, Context context) {
		try {
			String url = context.getString(R.string.web);
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain() + "; path=" + cookie.getPath();
				cookieManager.setCookie(url, cookieString);
			}
			CookieSyncManager.getInstance().sync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
