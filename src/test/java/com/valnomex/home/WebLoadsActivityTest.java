package com.valnomex.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.valnomex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebLoadsActivityTest {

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
}
