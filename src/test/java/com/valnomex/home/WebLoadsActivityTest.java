package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.valnomex.R;
import com.valnomex.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebLoadsActivityTest {

    private static final String ABOUT = "http://localhost:8866/index.php?g=api&m=about";

    private WebLoadsActivity activity;
    private WebView webView;

    private void open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebLoadsActivity.class).putExtra("url", url);
        activity = Robolectric.buildActivity(WebLoadsActivity.class, intent).setup().get();
        webView = ((PullToRefreshWebView) activity.findViewById(R.id.webs)).getRefreshableView();
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A finger pulls the page down: the page has the touch until the container takes the pull over. */
    private static void pullDown(PullToRefreshWebView container) {
        long time = SystemClock.uptimeMillis();
        boolean pulling = false;
        for (int y = 10; y <= 650; y += 40) {
            int action = y == 10 ? MotionEvent.ACTION_DOWN : y == 650 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time, action, 100, y, 0);
            pulling = pulling || container.onInterceptTouchEvent(event);
            if (pulling) {
                container.onTouchEvent(event);
            }
        }
    }

    @Test
    public void loadsTheUrlThroughTheTradeStandInAndShowsThePageTitle() {
        String url = "http://localhost:8866/index.php?g=api&m=about";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebLoadsActivity.class).putExtra("url", url);
        WebLoadsActivity activity = Robolectric.buildActivity(WebLoadsActivity.class, intent).setup().get();

        WebView webView = ((PullToRefreshWebView) activity.findViewById(R.id.webs)).getRefreshableView();
        ShadowWebView web = shadowOf(webView);
        assertEquals(url, web.getLastLoadedUrl());

        // Robolectric's WebView loads no page: play the engine's part and report the page's title.
        web.getWebChromeClient().onReceivedTitle(webView, "关于我们");
        assertEquals("关于我们", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void pullingDownReloadsAndTheProgressBarGrowsUntilThePageIsLoaded() {
        open(ABOUT);
        PullToRefreshWebView container = (PullToRefreshWebView) activity.findViewById(R.id.webs);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View bar = activity.findViewById(R.id.view);
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();

        pullDown(container);
        Ui.waitFor(() -> shadowOf(webView).getReloadInvocations() == 1);
        chrome.onProgressChanged(webView, 30);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(width * 0.3, bar.getLayoutParams().width, 1);
        chrome.onProgressChanged(webView, 80);
        assertEquals(width * 0.8, bar.getLayoutParams().width, 1);
        assertTrue(container.isRefreshing());

        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(container.isRefreshing());
    }

    @Test
    public void backStepsBackInThePageHistoryBeforeItLeaves() {
        open(ABOUT);
        shadowOf(webView).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLinkOutsideTaobaoLoadsInPlaceWithTheStoredCookiesOfItsHostOnly() {
        Ui.signIn("t3-web");
        open(ABOUT);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        String page = "http://localhost:8866/page/item1.html";
        assertTrue(client.shouldOverrideUrlLoading(webView, page)); // loaded by the app itself, once
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(page).contains("sid="));

        String other = "http://shop.example.com/page.html";
        assertTrue(client.shouldOverrideUrlLoading(webView, other));
        assertEquals(other, shadowOf(webView).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(other));

        // Taobao pages are left to the web view; the apps' own links are not opened.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://item.taobao.com/item.htm?id=1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "taobao://item.taobao.com/item.htm?id=1"));
        assertEquals(other, shadowOf(webView).getLastLoadedUrl());
    }
}
