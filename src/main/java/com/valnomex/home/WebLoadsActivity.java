/*
 * Shows the web page passed in the launch intent's "url" extra inside a pull-to-refresh WebView
 * whose loading is handed to AlibcTrade.show. Its WebViewClient marks three app URL schemes as
 * handled so the WebView does not load them, lets pages that AlibcTrade.isAliUrl accepts load
 * normally, and for every other link copies matching cookies from the HTTP client's
 * PersistentCookieStore into the WebView before loading it itself. ProgressChromeClient draws a
 * progress bar scaled to the screen width, ends the pull refresh and shows the page title. The
 * back key steps back through web history before the activity closes.
 */
package com.valnomex.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ali.auth.third.ui.context.CallbackContext;
import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.valnomex.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.loopj.android.http.PersistentCookieStore;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.cookie.Cookie;

public class WebLoadsActivity extends Activity {
	WebView webView;
	PullToRefreshWebView webContainer;
	View progressBar;
	WindowManager windowManager;
	int screenWidth,screenHeight;
	
	String pageUrl = "";
	TextView titleView;
	
	int state = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Display width in pixels, used as the full length of the progress bar.
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
		
		//page to open
		Intent intent = this.getIntent();
		String url = intent.getStringExtra("url");
		
		//进度条
		progressBar = findViewById(R.id.view);
		
        titleView = (TextView) findViewById(R.id.title);
        
        //close web page
        ImageButton quitButton = (ImageButton) findViewById(R.id.back);
		quitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
		
		//refresh page
        webContainer = (PullToRefreshWebView) findViewById(R.id.webs);
        webView = webContainer.getRefreshableView();
        webContainer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<WebView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {
				// Reloads the current page; ProgressChromeClient ends the refresh when progress
				// reaches 100.
				webView.reload();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {
				
			}
		});
        
      //init core configuration
  		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
  		// These settings are applied before AlibcTrade.show, so the first load already uses them.
  		webView.getSettings().setAllowFileAccess(true);
  		webView.getSettings().setJavaScriptEnabled(true);
  		webView.getSettings().setAppCacheEnabled(true);
  		webView.getSettings().setDomStorageEnabled(true);
  		webView.getSettings().setDatabaseEnabled(true);
  		
  		Map<String, String> exParams = new HashMap<String, String>();
      	exParams.put("isv_code", "111");
  		
		AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, true);
  		AlibcPage alibcPage = new AlibcPage(url);
  		
  		// Hands this WebView, the client below, ProgressChromeClient, the page and both parameter
  		// objects to AlibcTrade.show; the trade callbacks are left empty.
  		AlibcTrade.show(this,webView,new WebViewClient(){
  			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
  				boolean handled = false;
	            //判断这个url是否是要用百川SDK进行处理
  				if (url.startsWith("tmall://") || url.startsWith("taobao://") || url.startsWith("tbopen://")) {
               	handled  = true;
                }
               //判断是否是淘宝相关的网页
                else if (AlibcTrade.isAliUrl(url)) {
                	handled  = false;
                }
               //注意这里百川SDK之外的页面，需要自己去处理之前的cookie同步问题
                else {
                	WebLoadsActivity.this.syncCookies(WebLoadsActivity.this, url);
               	// After the cookies are copied the WebView loads the URL itself, and returning
               	// true stops a second default load.
               	view.loadUrl(url);
                	handled = true;
                }
               return handled;
           }
  		},new ProgressChromeClient(),alibcPage, showParams, null, exParams, new AlibcTradeCallback(){
			@Override
			public void onFailure(int code, String msg) {
				
			}
			@Override
			public void onTradeSuccess(TradeResult result) {
				
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With web history the back key goes back one page; otherwise it falls through and closes
		// the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();   //goBack()表示返回webView的上一页面
        	return true;
        }
		
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every result to CallbackContext without calling super.
		CallbackContext.onActivityResult(requestCode, resultCode, data);
	}
	
	      //同步一下cookie
	private void syncCookies(Context context, String url){
			   try {
		       	// createInstance runs first so that CookieSyncManager.getInstance further down has
		       	// an instance.
		       	CookieSyncManager.createInstance(context);  
		       	CookieManager cookieManager = CookieManager.getInstance();
		       	cookieManager.setAcceptCookie(true);
		       	// Session and persistent cookies are cleared first, so the WebView keeps only the
		       	// stored cookies copied in below.
		       	cookieManager.removeSessionCookie();  
		       	cookieManager.removeAllCookie(); 
		    	if(cookieManager.getCookie(url) != null){
					
				}
	   	   PersistentCookieStore store = new PersistentCookieStore(context);
	       List<Cookie> cookies = store.getCookies(); 
	       // A URL without a host gives null, and cookieDomainMatches then rejects every cookie.
	       String host = Uri.parse(url).getHost();
	       for (int i = 0; i < cookies.size(); i++) {
	       	    Cookie cookie = cookies.get(i);
	       	    if (!cookieDomainMatches(host, cookie.getDomain())) {
	       	    	continue;
	       	    }
	       	    // Builds a header-style string such as "name=value; domain=D; path=P" from each
	       	    // stored cookie.
	       	    String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain()  + "; path=" + cookie.getPath(); 
	       	    cookieManager.setCookie(url, cookieString); 
	       	    // Synced after every cookie, so each one reaches the WebView store even if a later
	       	    // step throws.
	       	    CookieSyncManager.getInstance().sync(); 
	       	}
	       	if(cookieManager.getCookie(url) != null){
	       		
	       	}
	       } catch (Exception e) {
		   }
	   }
	
	/**
	 * A host matches a domain that equals it or is one of its parent domains, ignoring case and a
	 * leading dot: host x.y.z matches ".y.z" and "y.z" but not "z.y.z" alone or "bz".
	 */
	private static boolean cookieDomainMatches(String host, String domain) {
		if (host == null || domain == null) {
			return false;
		}
		String h = host.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);
		if (d.startsWith(".")) {
			d = d.substring(1);
		}
		// A domain that was only "." never matches.
		if (d.length() == 0) {
			return false;
		}
		return h.equals(d) || h.endsWith("." + d);
	}
	/**
	 * Receives load progress and the page title from the WebView passed to AlibcTrade.show.
	 */
	public class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if(newProgress == 100){
				webContainer.onRefreshComplete();
				progressBar.setVisibility(View.GONE);
			}else{
				if(progressBar.getVisibility() == View.GONE){
					progressBar.setVisibility(View.VISIBLE);
				}
				
				ViewGroup.LayoutParams layout = progressBar.getLayoutParams();
				// Width grows with progress: 40 on a 1080px screen gives 0.4 × 1080 = 432px.
				layout.width = (int) (((float)newProgress/100)*WebLoadsActivity.this.screenWidth);
				
				progressBar.setLayoutParams(layout);
			}
			super.onProgressChanged(view, newProgress);
		}
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Replaces the toolbar text with each page's title as it arrives.
			WebLoadsActivity.this.titleView.setText(title);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause is reported to MobclickAgent, paired with the report in onResume.
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
