/*
 * Registration screen that loads a captcha image, enables the register button only while all four
 * inputs hold non-blank text, and posts the inputs to the register endpoint. Each request builds
 * its own AsyncHttpClient with a PersistentCookieStore over this activity, so cookies saved from
 * one reply reach later requests and CookieSyncer. A reply whose status is not "0" stores the user
 * fields in the "user" preferences and returns to MainActivity; status "0" shows the message and
 * fetches a new captcha. A root layout listener spots the soft keyboard and, through mHandler,
 * animates the logo height to 0 or back.
 */
package com.valnomex.home;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.valnomex.R;
import com.valnomex.util.CookieSyncer;
import com.valnomex.plug.HttpClientFactory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnLayoutChangeListener itself; it is registered on the root view in onResume, and
 * onLayoutChange compares old and new bottoms to tell the keyboard opening from closing.
 */
public class RegActivity extends Activity implements View.OnLayoutChangeListener{

    //手机屏幕，用作屏幕大小，用于界面调整
    WindowManager windowManager;
    /**
     * screenWidth drives the logo size (0.4 of it); both values are read from the default display
     * in onCreate.
     */
    int screenWidth;
    int screenHeight;

    //界面上的控件
    ImageView logoView;
    ScrollView scrollView;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    EditText usernameEdit, passwordEdit, passwordAgainEdit, verCodeEdit;
    String username, password, passwordAgain, verCode;
    Button regButton;
    ImageView loadingView;
    private View content;
    private int windowHeight = 0;   // 当前窗口的高度
    private int keyboardHeight = 0; // 输入法的高度
    /**
     * Created on the main thread when the activity is constructed, so messages posted from the
     * worker threads started in onLayoutChange are handled here on the UI thread, where layout
     * params may be changed. what == 1 grows the logo; any other value shrinks it.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Animates a plain 0 to 1 fraction over 300 ms and the listener turns it into a
                // height; with logoHeight 432, the height is ceil(0.5*432) = 216 at 0.5 and 432 at
                // the end.
                ValueAnimator va = ObjectAnimator.ofFloat(0.0F,1.0F).setDuration(300);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        //获取当前动画的进度值，浮点型，0-1之间
                        float rite = (float)animation.getAnimatedValue();
                        ViewGroup.LayoutParams lp=logoView.getLayoutParams();
                        lp.height= (int) Math.ceil(rite*logoHeight);
                        logoView.setLayoutParams(lp);
                    }
                });
                va.start();
            } else {
                //logo高度从原始高度逐渐缩小到0
                ValueAnimator va = ObjectAnimator.ofFloat(0.0F,1.0F).setDuration(300);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        //获取当前动画的进度值，浮点型，0-1之间
                        float rite = (float)animation.getAnimatedValue();
                        ViewGroup.LayoutParams lp=logoView.getLayoutParams();
                        lp.height=(int) Math.ceil(logoHeight-rite*logoHeight);
                        logoView.setLayoutParams(lp);
                    }
                });
                va.start();
            }
        }
    };
    /**
     * Full logo height in pixels, set once in onCreate before the layout listener is added in
     * onResume; both animations scale from it.
     */
    int logoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reg);
        // Sets up the ImageLoader singleton and fills the imageLoader and options fields.
        initImageLoader();
        final RegFadeListener fadeListener = new RegFadeListener();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        content = findViewById(R.id.root_layout);

        //获取当前窗口高度,用于调节比例
        WindowManager wm = getWindowManager();
        // windowHeight is the display height, not the root view height; a third of it is the
        // minimum change in bottom treated as the keyboard opening or closing, e.g. 1920 gives a
        // threshold of 640 pixels.
        windowHeight = wm.getDefaultDisplay().getHeight();
        //键盘高度阈值为界面总高度的三分之一
        keyboardHeight = windowHeight/3;

        scrollView = (ScrollView) findViewById(R.id.scroll_login);

        logoView = (ImageView) findViewById(R.id.logo);
        ViewGroup.LayoutParams layoutParams=logoView.getLayoutParams();  //取控件logoView当前的布局参数
        // The logo is 40% of the screen width rounded up, e.g. width 1080 gives ceil(432.0) = 432;
        // whatever height the layout declared is overwritten.
        logoHeight = (int) Math.ceil(0.4*screenWidth);
        layoutParams.height=logoHeight;  //把logo的高度设置为屏幕宽度的0.4倍
        logoView.setLayoutParams(layoutParams);  //使设置好的布局参数应用到控件logoView

        //获取注册按钮和输入框
        loadingView = (ImageView) findViewById(R.id.sku_loading);
        usernameEdit = (EditText) findViewById(R.id.username);
        passwordEdit = (EditText) findViewById(R.id.password);
        passwordAgainEdit = (EditText) findViewById(R.id.repassword);
        verCodeEdit = (EditText) findViewById(R.id.vercode);
        // Each field gets its own watcher, but every watcher rereads all four fields, so typing in
        // any one of them re-evaluates the button state.
        usernameEdit.addTextChangedListener(new RegInputWatcher());
        passwordEdit.addTextChangedListener(new RegInputWatcher());
        passwordAgainEdit.addTextChangedListener(new RegInputWatcher());
        verCodeEdit.addTextChangedListener(new RegInputWatcher());

        //关闭按钮
        final ImageButton closeButton = (ImageButton) findViewById(R.id.close);
        // Closing just finishes the activity without touching cookies or preferences.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //动态获取验证码
        final ImageView verView = (ImageView) findViewById(R.id.ver);
        //淡入动画
        final AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        // 400 ms fade-in replayed on verView each time a new captcha bitmap arrives; fillAfter
        // keeps the image at full opacity once the animation ends.
        fadeAnimation.setDuration(400);
        fadeAnimation.setFillAfter(true);
        // Initial captcha fetch: a POST with no body parameters, whose reply body is decoded below
        // as image bytes.
        final AsyncHttpClient client = new HttpClientFactory(this).createClient();
        client.setCookieStore(new PersistentCookieStore(this));
        // Appending System.currentTimeMillis() gives every captcha request a distinct URL.
        client.post(getResources().getString(R.string.web) + "index.php?g=api&m=captcha&a=" + System.currentTimeMillis(), new AsyncHttpResponseHandler () {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                // decodeByteArray returns null for bytes that are not a decodable image, and
                // setImageBitmap(null) then leaves the view empty instead of showing the old
                // captcha.
                Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody,0,responseBody.length);
                verView.setImageBitmap(bitmap);
                // Clearing and cancelling first lets the same AlphaAnimation instance restart from
                // alpha 0 on each refresh.
                verView.clearAnimation();
                fadeAnimation.cancel();
                verView.setAnimation(fadeAnimation);
                fadeAnimation.startNow();
                // Only this first captcha reply pushes the stored cookies through CookieSyncer;
                // the tap-to-refresh handler below and the refresh after a rejected registration
                // do not.
                CookieSyncer.syncCookies(getStoredCookies(), RegActivity.this);
            }
        });
        // Tapping the captcha image repeats the same request with a new client and a new
        // timestamp, replacing the image and replaying the fade.
        verView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AsyncHttpClient client = new HttpClientFactory(RegActivity.this).createClient();
                client.setCookieStore(new PersistentCookieStore(RegActivity.this));
                client.post(getResources().getString(R.string.web) + "index.php?g=api&m=captcha&a=" + System.currentTimeMillis(), new AsyncHttpResponseHandler () {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        super.onSuccess(statusCode, headers, responseBody);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody,0,responseBody.length);
                        verView.setImageBitmap(bitmap);
                        verView.clearAnimation();
                        fadeAnimation.cancel();
                        verView.setAnimation(fadeAnimation);
                        fadeAnimation.startNow();
                    }
                });
            }
        });

        regButton = (Button) findViewById(R.id.reg_go);
        // RegInputWatcher enables this button only when all four trimmed fields are non-empty.
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown before the request and hidden at the start of onSuccess,
                // again if the reply is not valid JSON, and when the request fails.
                loadingView.setVisibility(View.VISIBLE);
                // Runs the R.anim.tip animation on the spinner with a linear interpolator, so its
                // speed is constant until one of the completion paths clears it.
                Animation tips = AnimationUtils.loadAnimation(RegActivity.this.getApplicationContext(), R.anim.tip);
                LinearInterpolator lin = new LinearInterpolator();
                tips.setInterpolator(lin);
                loadingView.setAnimation(tips);

                //进行注册操作
                AsyncHttpClient client = new HttpClientFactory(RegActivity.this).createClient();
                client.setCookieStore(new PersistentCookieStore(RegActivity.this));
                RequestParams params = new RequestParams();
                // All four values are trimmed before sending, matching the check in
                // RegInputWatcher; the server gets them as username, password, repassword and
                // captcha.
                params.put("username", usernameEdit.getText().toString().trim());
                params.put("password", passwordEdit.getText().toString().trim());
                params.put("repassword", passwordAgainEdit.getText().toString().trim());
                params.put("captcha", verCodeEdit.getText().toString().trim());
                client.post(getResources().getString(R.string.web) + "index.php?g=api&m=user&a=register", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        // This onSuccess(String) overload receives the reply body as text.
                        super.onSuccess(content);
                        loadingView.clearAnimation();
                        loadingView.setVisibility(View.GONE);
                        try {
                            JSONObject result = new JSONObject(content);
                            // Status "0" shows the server message and fetches a fresh captcha,
                            // while any other status value takes the success path. getString
                            // throws JSONException if status or msg is absent, which lands in the
                            // catch below.
                            if (result.getString("status").toString().equals("0")) {
                                Toast.makeText(RegActivity.this, result.getString("msg").toString(), Toast.LENGTH_SHORT).show();
                                final AsyncHttpClient client = new HttpClientFactory(RegActivity.this).createClient();
                                client.setCookieStore(new PersistentCookieStore(RegActivity.this));
                                // Refreshes the captcha after a rejection with the same request
                                // and fade as the tap handler; cookies are not synced here.
                                client.post(getResources().getString(R.string.web) + "index.php?g=api&m=captcha&a=" + System.currentTimeMillis(), new AsyncHttpResponseHandler () {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                        super.onSuccess(statusCode, headers, responseBody);
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody,0,responseBody.length);
                                        verView.setImageBitmap(bitmap);
                                        verView.clearAnimation();
                                        fadeAnimation.cancel();
                                        verView.setAnimation(fadeAnimation);
                                        fadeAnimation.startNow();
                                    }
                                });
                            } else {
                                // data must hold id, score, email, mobile, money and username; a
                                // missing key throws before commit, so nothing is written to the
                                // preferences.
                                JSONObject data = result.getJSONObject("data");
                                //获取本地状态统计
                                SharedPreferences statData = getSharedPreferences("user", MODE_PRIVATE);
                                //存入数据
                                SharedPreferences.Editor editor = statData.edit();
                                editor.putString("userid",data.getString("id").toString());
                                editor.putString("score",data.getString("score").toString());
                                editor.putString("email",data.getString("email").toString());
                                editor.putString("mobile",data.getString("mobile").toString());
                                editor.putString("money",data.getString("money").toString());
                                // The server's username field is stored under the key name, and
                                // its id under userid.
                                editor.putString("name",data.getString("username").toString());
                                // commit writes synchronously, so the values are saved before
                                // MainActivity is started below.
                                editor.commit();
                                //同步cookie
                                CookieSyncer.syncCookies(getStoredCookies(), RegActivity.this);
                                Toast.makeText(RegActivity.this, result.getString("msg").toString(), Toast.LENGTH_SHORT).show();
                                //跳回首页
                                Intent intent = new Intent(RegActivity.this, MainActivity.class);
                                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the
                                // task to the front and removes the activities above it,
                                // delivering the intent to it instead of creating a new instance;
                                // finish then closes this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                RegActivity.this.startActivity(intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            // Reached for a body that is not JSON or lacks a key; the spinner is
                            // hidden again and the user stays on the form with no message.
                            e.printStackTrace();
                            loadingView.clearAnimation();
                            loadingView.setVisibility(View.GONE);
                        }
                    }

                    // On a network or HTTP failure only the spinner is reset; no message is shown
                    // and the captcha is not refreshed.
                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        loadingView.clearAnimation();
                        loadingView.setVisibility(View.GONE);
                    }
                });

            }
        });
    }

    /**
     * Registers this activity as the root view's layout listener on each resume; onPause below
     * only reports to MobclickAgent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //获取界面的最外层容器，添加监听事件
        content.addOnLayoutChangeListener(this);
        // Analytics session tracking through MobclickAgent, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    //实现组件界面变化的函数，界面发生变化，回调该函数
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        //当高度差大于窗口高度的三分之一时
        if (oldBottom != 0 && bottom != 0 &&(oldBottom - bottom > keyboardHeight)){
            //创建线程，线程的执行目标是隐藏Logo
            new Thread(){
                // onLayoutChange starts a thread like this one when the root view's bottom moves
                // by more than keyboardHeight, ignoring layouts where either bottom is 0. A bottom
                // that drops by more than the threshold, e.g. 1800 to 1000 with a threshold of
                // 640, means the keyboard opened, and this thread asks for the shrink.
                @Override
                public void run() {
                    try {
                        // Waits 100 ms off the UI thread, then posts message 2, which mHandler
                        // handles as a shrink to height 0.
                        sleep(100);
                        //使用句柄发送消息
                        Message message = mHandler.obtainMessage(2);
                        mHandler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }   //键盘收起界面
        else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyboardHeight)){
            //创建线程，线程的执行目标是显示logo
            new Thread(){
                // Keyboard closed: the bottom grew by more than the threshold, e.g. 1000 to 1800,
                // so message 1 makes mHandler grow the logo back to logoHeight.
                @Override
                public void run() {
                    try {
                        sleep(100);
                        Message message = mHandler.obtainMessage(1);
                        mHandler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Image-loading listener that fades an ImageView in over 1000 ms the first time a given URI
     * finishes loading and shows it directly after that.
     */
    private static class RegFadeListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so the record of shown URIs is shared across all instances and
         * loader threads for the life of the process; entries are never removed.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            // A load that ends with a null bitmap records nothing, so a later successful load of
            // that URI still fades in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // contains on a LinkedList scans every stored URI, so each check grows with the
                // number of images already shown.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Text watcher whose only work is done in onTextChanged; the before and after callbacks are
     * left empty.
     */
    private class RegInputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Stores trimmed copies in the activity fields; the register click handler reads the
            // views again rather than these fields.
            username = usernameEdit.getText().toString().trim();
            password = passwordEdit.getText().toString().trim();
            passwordAgain = passwordAgainEdit.getText().toString().trim();
            verCode = verCodeEdit.getText().toString().trim();
            // Any value that is empty after trimming disables the button, e.g. a password of three
            // spaces trims to "" and keeps it disabled; the button is enabled only when all four
            // are non-empty.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordAgain) || TextUtils.isEmpty(verCode)) {
                regButton.setEnabled(false);
            } else {
                regButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Sets up the ImageLoader singleton for this activity and fills imageLoader and options.
     */
    private void initImageLoader(){
        //Initialize the image loader with the default configuration first
        ImageLoaderConfiguration defaultConfig = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(defaultConfig);

        //Then build a custom configuration and initialize again
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "imageloader/Cache");
        // Memory cache of 2*1024*1024 = 2097152 bytes with frequency-based eviction, disk cache of
        // 50*1024*1024 bytes capped at 100 files under imageloader/Cache, 3 loader threads in
        // last-in-first-out order, MD5 file names, and downloads with a 5000 ms connect and 30000
        // ms read timeout.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3).threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2*1024*1024))
                .memoryCacheSize(2*1024*1024)
                .diskCacheSize(50*1024*1024)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).diskCacheFileCount(100)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(this, 5000, 30000))
                .writeDebugLogs().build();
        ImageLoader.getInstance().init(config);
        imageLoader= ImageLoader.getInstance();
        // Placeholder while loading, image_fail for an empty URI or an error, caching in memory
        // and on disk, EXIF orientation respected, and RGB_565 decoding at 2 bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_indicator)
                .showImageForEmptyUri(R.drawable.image_fail)
                .showImageOnFail(R.drawable.image_fail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Builds a Cookie-header style string from the persistent store: cookies a=1 and b with an
     * empty value give "a=1;". Every kept pair ends with a semicolon and no spaces are added.
     */
    private String getCookieString() {
        StringBuffer sb = new StringBuffer();
        List<Cookie> cookies = new PersistentCookieStore(RegActivity.this).getCookies();
        // Debug logging of the cookie count and of each name before the string is built.
        Log.d("bug", "cookies.size() = " + cookies.size());
        for (Cookie c : cookies) {
            Log.d("bug", c.getName());
        }
        for (int i = 0; i < cookies.size(); i++) {
            Cookie cookie = cookies.get(i);
            String cookieName = cookie.getName();
            String cookieValue = cookie.getValue();
            // TextUtils.isEmpty treats null and "" alike, so a pair with an empty or null name or
            // value is skipped entirely.
            if (!TextUtils.isEmpty(cookieName) && !TextUtils.isEmpty(cookieValue)) {
                sb.append(cookieName + "=");
                sb.append(cookieValue + ";");
            }
        }
        Log.e("cookie", "cookie length = " + sb.length());

        return sb.toString();
    }

    /**
     * Gives the passed client a PersistentCookieStore backed by this activity, as the request code
     * above does inline.
     */
    protected void applyCookieStore(AsyncHttpClient client) {
        // 设置cookie
        client.setCookieStore(new PersistentCookieStore(RegActivity.this));

    }

    /**
     * Returns the cookies currently in the persistent store; the success handlers pass this list
     * to CookieSyncer.
     */
    protected List<Cookie> getStoredCookies() {
        return new PersistentCookieStore(RegActivity.this).getCookies();
    }

    /**
     * Clears every cookie in the persistent store, so clients built afterwards with a
     * PersistentCookieStore start without them.
     */
    public void clearCookies() {
        // Clear cookies from persistent store
        new PersistentCookieStore(RegActivity.this).clear();
    }
}
