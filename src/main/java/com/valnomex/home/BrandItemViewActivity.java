/*
 * Shows one brand item's detail page. It requests index.php with g=api, m=brand, a=item and the
 * "id" intent extra, then fills in the title, prices, intro, a main image and a WebView with the
 * item's HTML description. As MyScrollView reports scrolling to onScrollChanged, the top bar fades
 * from transparent to opaque white over the first half screen-width. The buy button, bound only
 * after the response is parsed, opens the item through AlibcTrade in H5 mode. onPause and onResume
 * report to MobclickAgent.
 */
package com.valnomex.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.valnomex.R;
import com.valnomex.plug.CircleProgressView;
import com.valnomex.plug.MyScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandItemViewActivity extends Activity implements MyScrollView.OnScrollViewListener {

    WindowManager m;
    int screenWidth;
    int screenHeight;
    RelativeLayout loadingLayout;
    CircleProgressView progressView;

    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;

    String itemId;
    RelativeLayout topBar;
    ImageButton backButton;
    TextView titleView;
    View lineView;
    /**
     * The back button background's starting alpha, on the 0–255 scale. Scrolling fades it down to
     * 0 as the bar becomes opaque.
     */
    int baseAlpha = 100;

    @SuppressWarnings({ "deprecation", "unchecked" })
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android rejects window features that are requested
        // after content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_brand_item_view);

        // Runs before any displayImage call, because it sets the imageLoader and displayOptions
        // fields that the response handler uses.
        initImageLoader();
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInListener();

        //取得窗口属性
        m = (WindowManager)getSystemService(WINDOW_SERVICE);
        screenWidth = m.getDefaultDisplay().getWidth();
        screenHeight = m.getDefaultDisplay().getHeight();

        topBar = (RelativeLayout)this.findViewById(R.id.tops);
        backButton = (ImageButton)this.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView)this.findViewById(R.id.title);

        // The back button starts half-visible over the image, at 100 of 255, while the bar itself
        // is still transparent.
        backButton.getBackground().setAlpha(baseAlpha);
        lineView = this.findViewById(R.id.lines);

        TextView item_money = (TextView)this.findViewById(R.id.item_money);
        final TextView coupon_price = (TextView)this.findViewById(R.id.coupon_price);
        TextView price = (TextView)this.findViewById(R.id.price);
        TextView item_title = (TextView)this.findViewById(R.id.item_title);
        TextView quan_price = (TextView)this.findViewById(R.id.quan_price);
        LinearLayout quan_show = (LinearLayout)this.findViewById(R.id.quan_show);
        TextView quan_show_price = (TextView)this.findViewById(R.id.quan_show_price);
        Button go = (Button)this.findViewById(R.id.go);
        TextView intro = (TextView)this.findViewById(R.id.intro);
        TextView cu = (TextView)this.findViewById(R.id.cu);

        // The same currency character is prefixed to the struck-through price below.
        item_money.setText(String.valueOf('\u00a5'));

        this.loadingLayout = (RelativeLayout)this.findViewById(R.id.loadings);
        this.progressView = (CircleProgressView)this.findViewById(R.id.circleProgressbar);

        MyScrollView scroll = (MyScrollView)this.findViewById(R.id.scroll);
        scroll.setScrollViewListener(this);

        // The image is square at screen width until the response arrives. It can then be reshaped
        // to 3:2.
        final ImageView imageView = (ImageView)this.findViewById(R.id.img);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = screenWidth;
        imageView.setLayoutParams(layoutParams);

        final WebView webView = (WebView)this.findViewById(R.id.webview);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // Text autosizing is only available from KITKAT on; older versions fall back to NORMAL
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }

        this.itemId = this.getIntent().getStringExtra("id");

        AsyncHttpClient httpClient = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        params.put("g", "api");
        params.put("m", "brand");
        params.put("a", "item");
        params.put("id", itemId);
        httpClient.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler() {

            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(String error_msg) {
                super.onSuccess(error_msg);

                // The spinner is hidden before parsing. A malformed body therefore leaves the
                // layout's default views showing, not a spinner.
                loadingLayout.setVisibility(View.GONE);
                progressView.stopAnimation();

                try {
                     JSONObject object = new JSONObject(error_msg);
                     JSONObject data = object.getJSONObject("data");
                     // Both "item" and "info" are required. If either is missing, the
                     // JSONException skips every step below.
                     JSONObject item = data.getJSONObject("item");
                     JSONObject info = data.getJSONObject("info");
                     // When info's pic_url is empty, item's picture is used at a 3:2 ratio instead
                     // of the square. For example, a width of 1000 gives a height of ceil(666.67)
                     // = 667.
                     if(info.get("pic_url").toString().equals("")) {
                         ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                         layoutParams.width = screenWidth;
                         layoutParams.height = (int)Math.ceil(layoutParams.width * 0.6666666666666667);
                         imageView.setLayoutParams(layoutParams);
                         imageLoader.displayImage(item.getString("pic_url").toString(), imageView, displayOptions, imageListener);
                     } else {
                         imageLoader.displayImage(info.getString("pic_url").toString(), imageView, displayOptions, imageListener);
                     }

                     titleView.setText(item.getString("title").toString());
                     item_title.setText(item.getString("title").toString());
                     coupon_price.setText(item.getString("coupon_price").toString());
                     price.setText(String.valueOf('\u00a5')+item.getString("price").toString());
                     // setFlags replaces all of the paint's flags, so anti-aliasing is set again
                     // together with the strike-through.
                     price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                     intro.setText(item.getString("intro").toString());
                     cu.setText(item.getString("cu").toString());

                     go.setText("立即抢购");
                     // The buy button gets its label and its click listener only here, so before a
                     // successful response a tap does nothing.
                     bindBuyButton(go, item.getString("num_iid").toString());

                     // The description HTML is wrapped by buildHtml so that it fits the screen
                     // width, and is loaded with an explicit utf-8 charset.
                     webView.loadData(buildHtml(item.getString("desc").toString()), "text/html; charset=utf-8", "utf-8");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @SuppressWarnings("deprecation")
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // As with a malformed answer, the page keeps its layout's views.
                loadingLayout.setVisibility(View.GONE);
                progressView.stopAnimation();
            }
        });
    }

    /**
     * 绑定购买事件
     */
    private void bindBuyButton(Button buy, final String numIid) {
        // Each tap builds a detail page for numIid and shows it in H5 mode through
        // AlibcTrade.show, passing isv_code in the extra parameters.
        buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> exParams = new HashMap<String, String>();
                exParams.put("isv_code", "111");

                AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, true);


                AlibcDetailPage detailPage = new AlibcDetailPage(numIid);
                AlibcTrade.show(BrandItemViewActivity.this, detailPage, showParams, null, exParams,
                        new AlibcTradeCallback() {
                            @Override
                            public void onTradeSuccess(TradeResult tradeResult) {

                            }

                            @Override
                            public void onFailure(int code, String msg) {

                            }
                        });
            }
        });
    }

    /**
     * 绑定领取优惠券事件
     */
    private void bindCouponButton(LinearLayout coupon, final String url) {
        // Works like bindBuyButton, but opens the given url as a plain AlibcPage instead of an
        // item detail page.
        coupon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Map<String, String> exParams = new HashMap<String, String>();
                exParams.put("isv_code", "111");

                AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, true);


                AlibcPage page = new AlibcPage(url);
                AlibcTrade.show(BrandItemViewActivity.this, page, showParams, null, exParams,
                        new AlibcTradeCallback() {
                            @Override
                            public void onTradeSuccess(TradeResult tradeResult) {

                            }

                            @Override
                            public void onFailure(int code, String msg) {

                            }
                        });
            }
        });
    }

    /**
     * The viewport ties the layout to the device width and disables zooming. The img rule shrinks
     * wide images to fit. src is inserted into the body as it is.
     */
    private String buildHtml(String src) {
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> ";
        html += "<style>img{max-width: 100%; width:auto; height:auto;}</style>";
        html += "</head><body>" + src + "</body></html>";

        return html;
    }

    /**
     * Fades an image in over 1000 ms only on the first completed load of each URI. The static list
     * belongs to this class, so it is separate from the list kept by the fragment's listener.
     */
    private static class FadeInListener extends SimpleImageLoadingListener {
        static final List<String> animatedUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(uri, view, loadedImage);
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !animatedUrls.contains(uri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 1000);
                    animatedUrls.add(uri);
                }
            }
        }
    }

    /**
     * Configures the ImageLoader singleton with the same settings the list fragment uses, then
     * builds this activity's display options: placeholder and failure images, memory and disk
     * caching, and RGB_565 decoding.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "imageloader/Cache");
        config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(100)
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(this, 5 * 1000, 30 * 1000))
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);

        this.imageLoader = ImageLoader.getInstance();
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_indicator)
                .showImageForEmptyUri(R.drawable.image_fail)
                .showImageOnFail(R.drawable.image_fail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Within the first half screen-width of scrolling, the fade tracks y linearly. For
        // example, with screenWidth 1080 and y=270, alpha is 0.5: the bar becomes
        // argb(127,255,255,255) and the back button background goes from 100 down to 50. Negative
        // y, from overscroll, matches neither branch and changes nothing.
        if(y <= screenWidth * 0.5 && y >= 0) {
            float alpha = (float)(y / (screenWidth * 0.5));
            int intAlpha = (int)(alpha * 255);
            float newAlpha = alpha * baseAlpha;
            backButton.getBackground().setAlpha((int)(baseAlpha - newAlpha));
            topBar.setBackgroundColor(Color.argb(intAlpha, 255, 255, 255));
            backButton.setImageDrawable(getResources().getDrawable(R.drawable.topicon_back_white));
            titleView.setVisibility(View.GONE);
            lineView.setBackgroundColor(Color.argb(intAlpha, 204, 204, 204));
        } else if (y >= 0) {
            titleView.setVisibility(View.VISIBLE);
            backButton.setImageDrawable(getResources().getDrawable(R.drawable.topicon_back_black));
            topBar.setBackgroundColor(Color.argb(255, 255, 255, 255));
            backButton.getBackground().setAlpha(baseAlpha - baseAlpha);
            lineView.setBackgroundColor(Color.argb(255, 204, 204, 204));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent expects onPause and onResume in pairs, so each lifecycle callback forwards
        // to it.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
