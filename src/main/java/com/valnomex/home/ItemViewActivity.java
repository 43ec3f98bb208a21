/*
 * Shows one product's detail page for the item id passed in the launch intent. onCreate wires the
 * views, then sends a GET for the item to the server's index.php. Its success handler fills the
 * square header image, titles, prices, coupon views and an HTML description, and stores the values
 * the share and favorite buttons need later. The coupon strip and the go button both open
 * WebLoadsActivity at the coupon URL from the reply, while the favorite button sends a second
 * request that toggles the favorite, or opens login when no user id is stored. Scrolling over the
 * header image fades the top bar from transparent to white through onScrollChanged, and both
 * requests share a persistent cookie store.
 */
package com.valnomex.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.Toast;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage;
import com.valnomex.R;
import com.valnomex.plug.CircleProgressView;
import com.valnomex.plug.HttpClientFactory;
import com.valnomex.plug.MyScrollView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ItemViewActivity extends Activity implements MyScrollView.OnScrollViewListener {

    /**
     * Used once in onCreate to read the screen size.
     */
    WindowManager windowManager;
    /**
     * Screen width in pixels; it sizes the square header image and sets the scroll distance, half
     * of it, over which the top bar fades in.
     */
    int screenWidth;
    /**
     * Item id from the launch intent's "id" extra, sent as the id of the item request.
     */
    String itemId;
    int screenHeight;
    RelativeLayout topLayout;
    ImageButton backButton;
    ImageButton shareButton;
    
    RelativeLayout loadingLayout;
    CircleProgressView progressView;

    TextView titleView;
    
    /**
     * Filled only by the item request's success handler; these feed the share panel, so before
     * that reply they are null.
     */
    String picUrl;
    String itemTitle;
    String jumpUrl;
    String couponPrice;
    String couponInfo;
    
    LinearLayout couponButtonLayout;
    TextView couponMoneyView;

    
    /**
     * Alpha on Android's 0–255 scale for the back and share button backgrounds at the top of the
     * page, so they start at about 39% opacity (100/255) and fade to 0 as the page scrolls.
     */
    int maxAlpha = 100;

    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    
    /**
     * Set to 1 when the reply's "isq" is "1"; nothing here resets it.
     */
    int hasCoupon = 0;
    
    /**
     * Item number ("num_iid") from the item reply, sent as "itemid" by the favorite request; null
     * until that reply has been parsed.
     */
    String goodsId = null;
    View lineView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_item_view);
        // Runs before any request so imageLoader and displayOptions exist when the item reply
        // arrives.
        initImageLoader();
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener displayListener = new FadeInDisplayListener();

        this.windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        screenWidth = this.windowManager.getDefaultDisplay().getWidth();
        screenHeight = this.windowManager.getDefaultDisplay().getHeight();
        
        topLayout = (RelativeLayout)findViewById(R.id.tops);

        backButton = (ImageButton)findViewById(R.id.back);
        shareButton = (ImageButton)findViewById(R.id.share);
        // Starts at maxAlpha, the same value onScrollChanged gives at scroll offset 0.
        shareButton.getBackground().setAlpha(maxAlpha);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                finish();
            }
        });

        

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v){
                String msg = itemTitle;
                // Built from the app name and couponPrice, e.g. a couponPrice of "19.9" ends the
                // title with "¥19.9元"; as couponPrice is set only by the item reply, a tap before
                // it arrives puts "null" there.
                String title = getResources().getString(R.string.app_name)+"专享价："+String.valueOf('\u00A5')+couponPrice+"元";
                UMImage image = new UMImage(ItemViewActivity.this, picUrl);
                new ShareAction(ItemViewActivity.this).withText("hello").setDisplayList(
                        SHARE_MEDIA.SINA, SHARE_MEDIA.QQ,
                                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                                SHARE_MEDIA.QZONE, SHARE_MEDIA.EMAIL,
                                SHARE_MEDIA.SMS)
                        .withMedia(image)
                        .withTargetUrl(jumpUrl)
                        .withTitle(title)
                        .withText(msg)
                        .setCallback(shareListener)
                        .open();
            }
        });


        // Read by the favorite button at each tap; its "userid" entry decides whether the user
        // counts as logged in.
        SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);

        titleView = (TextView)findViewById(R.id.title);
        
        backButton.getBackground().setAlpha(maxAlpha);


        lineView = findViewById(R.id.lines);
        
        TextView itemMoneyView = (TextView)findViewById(R.id.item_money);
        final TextView couponPriceView = (TextView)findViewById(R.id.coupon_price);
        final TextView priceView = (TextView)findViewById(R.id.price);
        final TextView itemTitleView = (TextView)findViewById(R.id.item_title);
        final TextView quanPriceView = (TextView)findViewById(R.id.quan_price);
        final LinearLayout quanShowLayout = (LinearLayout)findViewById(R.id.quan_show);
        final TextView quanShowPriceView = (TextView)findViewById(R.id.quan_show_price);
        final Button goButton = (Button)findViewById(R.id.go);
        final TextView quanConditionView = (TextView)findViewById(R.id.quan_condition);
        couponButtonLayout = (LinearLayout)findViewById(R.id.quan_btn);
        couponMoneyView = (TextView)findViewById(R.id.couponMoney);

        itemMoneyView.setText(String.valueOf('\u00A5'));


        // Overlay shown until the item request ends, whether it succeeds or fails.
        loadingLayout = (RelativeLayout)findViewById(R.id.loadings);
        progressView = (CircleProgressView)findViewById(R.id.circleProgressbar);

        MyScrollView scrollView = (MyScrollView)findViewById(R.id.scroll);
        // Scroll events go to onScrollChanged, which fades the top bar.
        scrollView.setScrollViewListener(this);

        final ImageView imageView = (ImageView)findViewById(R.id.img);

        // Makes the header image a square as wide as the screen, e.g. 1080 x 1080 pixels on a
        // 1080-pixel-wide screen.
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = screenWidth;
        lp.height = screenWidth;

        imageView.setLayoutParams(lp);
        
        final WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // TEXT_AUTOSIZING exists only from API 19, so older devices fall back to NORMAL.
        if(Build.VERSION.SDK_INT>=19) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        }
        
        Intent intent = getIntent();
        itemId = intent.getStringExtra("id");
        
        final LinearLayout unfavorLayout = (LinearLayout)findViewById(R.id.unfavor);
        final LinearLayout favorLayout = (LinearLayout)findViewById(R.id.favor);
        final LinearLayout favorLoadingLayout = (LinearLayout)findViewById(R.id.favor_loading);
        final LinearLayout favorButtonLayout = (LinearLayout)findViewById(R.id.favor_btn);

        AsyncHttpClient httpClient = new HttpClientFactory(ItemViewActivity.this).createClient();
        attachCookieStore(httpClient);
        RequestParams requestParams = new RequestParams();
        requestParams.put("g", "api");
        requestParams.put("m", "item");
        requestParams.put("id", itemId);
        // Requests index.php?g=api&m=item&id=<itemId> under the base URL in R.string.web; the
        // handler reads the item fields from a "data" object in the reply.
        httpClient.get(getResources().getString(R.string.web)+"index.php", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                // The overlay is hidden before parsing, so it goes away even when the reply cannot
                // be parsed.
                loadingLayout.setVisibility(View.GONE);
                progressView.stopAnimation();
                // Each getString throws JSONException on a missing key, which skips every later
                // step while earlier ones stay applied: a reply without "jurl" still shows the
                // image, titles, prices and coupon links, but leaves the share fields, coupon flag
                // and description unset.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    // displayListener fades the image in only the first time its URL is shown in
                    // this process.
                    imageLoader.displayImage(dataObject.getString("pic_url").toString(), imageView, displayOptions,displayListener);
                    
                    titleView.setText(dataObject.getString("title").toString());
                    itemTitleView.setText(dataObject.getString("title").toString());
                    couponPriceView.setText(dataObject.getString("coupon_price").toString());
                    priceView.setText(String.valueOf('\u00A5')+""+dataObject.getString("price").toString());
                    // setFlags replaces all paint flags, so ANTI_ALIAS_FLAG is set again next to
                    // the strike-through that marks the original price.
                    priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG); //中划线
                    couponMoneyView.setText(dataObject.getString("quan").toString());
                    if (dataObject.getString("shop_type").toString().equals("B")) {
                        goButton.setText("去领券购买");
                    } else {
                        goButton.setText("去领券购买");
                    }

                    // Only "1" switches to the favorited view; any other value keeps the favorite
                    // views as the layout sets them.
                    if (dataObject.getString("is_favor").toString().equals("1")){
                        unfavorLayout.setVisibility(View.GONE);
                        favorLayout.setVisibility(View.VISIBLE);
                        favorLoadingLayout.setVisibility(View.GONE);
                    }
                    
                    goodsId = dataObject.getString("num_iid").toString();
                    // The go button and the coupon strip both open the same "quanurl" in
                    // WebLoadsActivity.
                    bindWebLink(goButton, dataObject.getString("quanurl").toString());
                    bindWebLink(couponButtonLayout, dataObject.getString("quanurl").toString());
                    
                    jumpUrl = dataObject.getString("jurl").toString();
                    couponPrice = dataObject.getString("coupon_price").toString();
                    couponInfo = dataObject.getString("quan").toString();

                        // With "isq" equal to "1" the coupon strip and coupon price are shown;
                        // otherwise they keep their layout visibility.
                        if (dataObject.getString("isq").toString().equals("1")){
                            couponButtonLayout.setVisibility(View.VISIBLE);
                            quanShowPriceView.setVisibility(View.VISIBLE);
                            hasCoupon = 1;
                        }
                    
                    picUrl = dataObject.getString("pic_url").toString();
                    itemTitle = dataObject.getString("title").toString();
                        // The charset in the MIME type and the encoding argument keep non-ASCII
                        // text in the description readable.
                        webView.loadData(wrapHtml(dataObject.getString("desc").toString()), "text/html; charset=utf-8", "utf-8");
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // As with a malformed answer, the views keep the layout's values.
                loadingLayout.setVisibility(View.GONE);
                progressView.stopAnimation();
            }
        });

        // Without a stored user id (read at each tap, so a login from here is seen) this opens
        // login. Otherwise it asks the server to toggle the favorite.
        favorButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A missing "userid" reads as "", so it counts the same as an empty one.
                if (TextUtils.isEmpty(preferences.getString("userid", ""))){
                    Intent intent = new Intent(ItemViewActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Only the loading view shows while the toggle request runs.
                    unfavorLayout.setVisibility(View.GONE);
                    favorLayout.setVisibility(View.GONE);
                    favorLoadingLayout.setVisibility(View.VISIBLE);

                    AsyncHttpClient httpClient = new HttpClientFactory(ItemViewActivity.this).createClient();
                    attachCookieStore(httpClient);
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("g", "api");
                    requestParams.put("m", "favor");
                    // Before the item reply has been parsed, goodsId is still null here.
                    requestParams.put("itemid", goodsId);
                    httpClient.get(getResources().getString(R.string.web)+"index.php", requestParams, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Status "0" clears every entry in the "user" preferences, not
                                // just "userid", resets the view to not favorited and opens login;
                                // "1" means the favorite was removed and "2" that it was added.
                                // Any other status, or a failed request, as this handler overrides
                                // only onSuccess, leaves the loading view showing.
                                if (jsonObject.getString("status").toString().equals("0")) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.clear();
                                    // commit writes synchronously, so the cleared user id is gone
                                    // before LoginActivity starts.
                                    editor.commit();
                                    unfavorLayout.setVisibility(View.VISIBLE);
                                    favorLayout.setVisibility(View.GONE);
                                    favorLoadingLayout.setVisibility(View.GONE);
                                    Intent intent = new Intent(ItemViewActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                } else if (jsonObject.getString("status").toString().equals("1")) {
                                    unfavorLayout.setVisibility(View.VISIBLE);
                                    favorLayout.setVisibility(View.GONE);
                                    favorLoadingLayout.setVisibility(View.GONE);
                                    Toast.makeText(ItemViewActivity.this, "已取消收藏", Toast.LENGTH_SHORT).show();
                                } else if (jsonObject.getString("status").toString().equals("2")) {
                                    unfavorLayout.setVisibility(View.GONE);
                                    favorLayout.setVisibility(View.VISIBLE);
                                    favorLoadingLayout.setVisibility(View.GONE);
                                    Toast.makeText(ItemViewActivity.this, "已添加收藏", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    private void openTaobaoDetail(Button goButton, final String clickUrl){
        goButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> exParams = new HashMap<String, String>();
                exParams.put("isv_code", "111");
                AlibcShowParams alibcShowParams = new AlibcShowParams(OpenType.H5, true);
                AlibcDetailPage detailPage = new  AlibcDetailPage(clickUrl);
                AlibcTrade.show(ItemViewActivity.this, detailPage, alibcShowParams, null, exParams, new AlibcTradeCallback() {

                    @Override
                    public void onTradeSuccess(TradeResult tradeResult) {
                        //交易成功
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        //交易失败
                    }
                });

            }
        });
    }

    /**
     * Makes a tap on the view open WebLoadsActivity with the given url in its "url" extra; the url
     * is captured when bound, so a new url needs a new call.
     */
    private void bindWebLink(View view, final String url){
        //按钮点击，跳转详情界面
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemViewActivity.this, WebLoadsActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });
    }

    /**
     * Wraps a description fragment in a full page whose viewport matches the device width without
     * user zoom and whose images shrink to fit, e.g. a 1200-pixel-wide image in a 360-pixel-wide
     * view shows 360 pixels wide; the fragment is inserted as it is.
     */
    private String wrapHtml(String html) {
        return "<html>"
                + "<head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, user-scalable=no\"> "
                + "<style>img{max-width: 100%; width:auto; height:auto;}</style>"
                + "</head>"
                + "<body>" + html + "</body>"
                + "</html>";
    }
    
    /**
     * Plays a 1000 ms fade-in only the first time a given image URI finishes loading; later loads
     * of the same URI appear at once, and null bitmaps are skipped.
     */
    private static class FadeInDisplayListener extends SimpleImageLoadingListener {
        /**
         * Static, so shared by every listener and every opening of this screen for the life of the
         * process; entries are only added, never removed.
         */
        static final List<String> displayedUrls = Collections.synchronizedList(new LinkedList());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // contains scans the list, so each check grows with the number of distinct URIs
                // already shown.
                boolean isFirstDisplay = displayedUrls.contains(imageUri)?false:true;

                if(isFirstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 1000);
                    displayedUrls.add(imageUri);
                }
            }
        }
    }
    
    /**
     * Sets up the process-wide ImageLoader singleton, keeps it in imageLoader and builds
     * displayOptions for the header image; RGB_565 decodes at 2 bytes per pixel instead of 4, so a
     * 1080 x 1080 image takes about 2.3 MB instead of 4.7 MB.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration defaultConfiguration = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(defaultConfiguration);
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "imageloader/Cache");
        // The builder puts disk cache files under the app's own imageloader/Cache directory named
        // by MD5, uses a 2 MB (2 * 1024 * 1024 bytes) memory cache holding one size per image,
        // runs 3 download threads taking the newest task first, and waits 5 s to connect and 30 s
        // to read.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024).diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).diskCacheFileCount(100).diskCache(new UnlimitedDiskCache(cacheDir)).defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(this, 5 * 1000, 30 * 1000)).writeDebugLogs().build();

        //初始化图片缓存配置
        ImageLoader.getInstance().init(configuration);

        //获取实例
        imageLoader = ImageLoader.getInstance();

        //初始化图片显示选项
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_indicator).showImageForEmptyUri(R.drawable.image_fail).showImageOnFail(R.drawable.image_fail).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Over the first half screen width of scrolling, ratio = y / (screenWidth / 2) runs from 0 to
     * 1: the bar's white and the divider's gray go from alpha 0 to 255 and the button backgrounds
     * from maxAlpha to 0, with white icons and no title. For screenWidth 1080 the range is 540
     * pixels; at y = 270 the ratio is 0.5, the bar alpha 127 (127.5 truncated) and the button
     * alpha 50. As the header image is screenWidth tall, the switch completes once half of it has
     * scrolled past.
     */
    @Override
    public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
        if (y<=screenWidth*0.5 && y>=0) {
            float ratio = (float) (((float)y)/(screenWidth*0.5));
            float rateTop = ratio*255;
            float rateButton = ratio*maxAlpha;

            backButton.getBackground().setAlpha((int) (maxAlpha-rateButton));
            shareButton.getBackground().setAlpha((int) (maxAlpha-rateButton));
            topLayout.setBackgroundColor(Color.argb((int)rateTop, 255, 255, 255));
            backButton.setImageDrawable(getResources().getDrawable(R.drawable.topicon_back_white));
            shareButton.setImageDrawable(getResources().getDrawable(R.drawable.topicon_share_white));
            titleView.setVisibility(View.GONE);
            lineView.setBackgroundColor(Color.argb((int)rateTop,204,204,204));
        } else {
            // Past the range the bar is fully opaque with black icons and the title; a negative y,
            // as during overscroll, changes nothing.
            if (y>=0) {
                titleView.setVisibility(View.VISIBLE);
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.topicon_back_black));
                shareButton.setImageDrawable(getResources().getDrawable(R.drawable.topicon_share_black));
                topLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
                // maxAlpha - maxAlpha is 0, so the button backgrounds are fully transparent once
                // the bar is opaque.
                backButton.getBackground().setAlpha(maxAlpha-maxAlpha);
                shareButton.getBackground().setAlpha(maxAlpha-maxAlpha);
                lineView.setBackgroundColor(Color.argb(255,204,204,204));
            }
        }
    }

    /**
     * Gives the client a PersistentCookieStore, which keeps cookies in the app's shared
     * preferences, so cookies set by one reply are sent with later requests, including the
     * favorite toggle, even after a restart.
     */
    protected void attachCookieStore(AsyncHttpClient client){
        client.setCookieStore(new PersistentCookieStore(this));
    }

    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the share SDK, which needs them to finish shares that go through
        // another app or screen.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics SDK can track when this screen is in
        // the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the foreground period started in onResume.
        MobclickAgent.onPause(this);
    }


}
