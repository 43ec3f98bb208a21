/*
 * A Fragment for the account tab. It shows either login and register buttons or the user's name
 * and money, plus buttons that open order and cart pages through AlibcTrade, links to settings,
 * about, money and favourites, and a header sized for DampView. onCreateView wires the views and
 * sizes the header from the screen width. onResume reads the "user" SharedPreferences, shows the
 * cached state, and for a stored user id asks index.php with g=api&m=uinfo, sending the persistent
 * cookies, then updates or clears that state. The loggedIn flag set there decides whether the
 * money and favourites rows open their pages or LoginActivity.
 */
package com.valnomex.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.alibaba.baichuan.android.trade.page.AlibcMyOrdersPage;
import com.alibaba.baichuan.android.trade.page.AlibcPage;
import com.valnomex.R;
import com.valnomex.plug.DampView;
import com.valnomex.plug.HttpClientFactory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers calls such as View.getAlpha, which needs API level 11.
 */
@SuppressLint("NewApi")
public class PersonalActivity extends Fragment implements DampView.ScrollViewListener {

    WindowManager windowManager;
    int screenWidth,screenHeight,topHeight;
    float topAlpha;
    DampView scrollView;
    RelativeLayout topBgLayout;
    LinearLayout loginLayout;
    RelativeLayout userInfoLayout;
    /**
     * Starts false and is set only in onResume and its response handler, so clicks before the
     * first resume treat the user as logged out.
     */
    Boolean loggedIn = false;
    TextView userNameText;
    TextView scoreText;
    RelativeLayout aboutLayout;
    int offset;

    View rootView;

    /**
     * The application context is taken in onCreate and used for preferences and cookie reads, so
     * those reads do not depend on the hosting activity.
     */
    private Context appContext;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_personal, container, false);

        windowManager = (WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        scrollView = (DampView)rootView.findViewById(R.id.scroll);

        scrollView.setScrollViewListener(this);

        topBgLayout = (RelativeLayout)rootView.findViewById(R.id.top_bg);

        loginLayout = (LinearLayout)rootView.findViewById(R.id.login_lay);

        userInfoLayout = (RelativeLayout)rootView.findViewById(R.id.user_info);

        userNameText = (TextView)rootView.findViewById(R.id.user_name);

        scoreText = (TextView)rootView.findViewById(R.id.score);

        aboutLayout = (RelativeLayout)rootView.findViewById(R.id.my_about);

        Button loginBtn = (Button)rootView.findViewById(R.id.login_btn);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(),LoginActivity.class);
                startActivity(intent);
            }
        });

        Button regBtn = (Button)rootView.findViewById(R.id.reg_btn);

        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(),RegActivity.class);
                startActivity(intent);
            }
        });

        ImageButton setingBtn = (ImageButton)rootView.findViewById(R.id.seting);

        setingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(),SetingActivity.class);
                startActivity(intent);
            }
        });

        ImageButton cartButton = (ImageButton)rootView.findViewById(R.id.carts);

        // Opens the cart as an H5 page through AlibcTrade with the same extra parameter the order
        // buttons send. Both callbacks are empty, so the outcome does not change anything on this
        // screen.
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Map<String, String> exParams = new HashMap<String, String>();

                exParams.put("isv_code", "111");

                AlibcMyCartsPage myCartsPage = new AlibcMyCartsPage();

                AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, true);

                AlibcTrade.show(getActivity(), myCartsPage, showParams, null, exParams, new AlibcTradeCallback() {
                    @Override
                    public void onTradeSuccess(TradeResult tradeResult) {


                    }

                    @Override
                    public void onFailure(int i, String s) {


                    }
                });

            }
        });

        ViewGroup.LayoutParams params = topBgLayout.getLayoutParams();

        // The header height is 30% of the screen width, rounded up; for example, a width of 1080
        // gives 324 pixels.
        topHeight = (int) Math.ceil(screenWidth * 0.30);
        //注意这里要用screenWidth而不是screenHeight
        params.width = screenWidth;
        params.height = topHeight;

        topBgLayout.setLayoutParams(params);

        // DampView receives the header height as its max DY and the header layout as its image
        // view.
        scrollView.setMaxDY(topHeight);

        scrollView.setImageView(topBgLayout);

        // Records the header's alpha after its size is fixed.
        topAlpha = topBgLayout.getAlpha();

        //全部订单
        RelativeLayout allOrderBtn = (RelativeLayout)rootView.findViewById(R.id.all_order);

        // The int is the order-list index handed to AlibcMyOrdersPage. The buttons below use 1, 2
        // and 3, while refunds have no index and open as a plain page address instead.
        bindOrderButton(allOrderBtn, 0);

        //待付款订单
        Button unpaidOrderBtn = (Button)rootView.findViewById(R.id.order_d);

        bindOrderButton(unpaidOrderBtn, 1);

        //待发货订单
        Button unfahuoOrderBtn = (Button)rootView.findViewById(R.id.order_fh);

        bindOrderButton(unfahuoOrderBtn, 2);

        //待收货订单
        Button confirmOrderBtn = (Button)rootView.findViewById(R.id.order_sh);

        bindOrderButton(confirmOrderBtn, 3);

        //退款中
        Button refundOrderBtn = (Button)rootView.findViewById(R.id.order_tk);

        bindPageLink(refundOrderBtn, "https://h5.m.taobao.com/awp/mtb/olist.htm?sta=3");

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(),WebLoadsActivity.class);

                // The about page is a server page opened inside WebLoadsActivity, with its address
                // built from the same web resource as the API calls.
                intent.putExtra("url",getResources().getString(R.string.web)+"index.php?g=api&m=about");

                startActivity(intent);

            }
        });

        RelativeLayout myMoney = (RelativeLayout)rootView.findViewById(R.id.my_money);

        myMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Reflects the most recent onResume or server answer, so a session the server has
                // rejected sends the user to LoginActivity.
                if(loggedIn){

                    Intent intent = new Intent(getActivity(),MoneyActivity.class);
                    startActivity(intent);

                }else {

                    Intent intent = new Intent(getActivity(),LoginActivity.class);
                    startActivity(intent);

                }
            }
        });

        RelativeLayout myfav = (RelativeLayout)rootView.findViewById(R.id.my_fav);

        myfav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(loggedIn){

                    Intent intent = new Intent(getActivity(),FavorActivity.class);
                    startActivity(intent);

                }else{

                    Intent intent = new Intent(getActivity(),LoginActivity.class);
                    startActivity(intent);

                }

            }
        });

        return rootView;

    }

    @Override
    public void onScrollChanged(DampView scrollView, int x, int y, int oldx, int oldy) {

    }

    public void onResume(){

        super.onResume();

        // The cached name and money are shown at once, and the server check below may then
        // overwrite or clear them.
        final SharedPreferences settings = appContext.getSharedPreferences("user", Context.MODE_PRIVATE);

        // Missing keys fall back to an empty id, score "0" and money "0.00"; the score value is
        // read but not displayed.
        String userid = settings.getString("userid", "");
        String username = settings.getString("name", "");
        String score = settings.getString("score", "0");
        String money = settings.getString("money","0.00");

        // An empty or missing user id skips the server request entirely and shows the logged-out
        // layout.
        if(TextUtils.isEmpty(userid)){

            loggedIn = false;

            loginLayout.setVisibility(View.VISIBLE);

            userInfoLayout.setVisibility(View.GONE);

            scoreText.setText("￥0.00");

        }
        else {

            loggedIn = true;

            loginLayout.setVisibility(View.GONE);

            userInfoLayout.setVisibility(View.VISIBLE);

            userNameText.setText(username);

            // The cached money is shown at once, prefixed with the yuan sign, until the server
            // reply replaces it.
            scoreText.setText("￥" + money);

            final HttpClientFactory clientFactory = new HttpClientFactory(appContext);
            AsyncHttpClient client = clientFactory.createClient();
            attachCookieStore(client);

            String url = getResources().getString(R.string.web)+"index.php";

            //发送请求
            RequestParams params = new RequestParams();
            params.put("g","api");
            // Unlike the score request, no "a" parameter is sent, so this asks the uinfo module
            // for the user's basic details.
            params.put("m","uinfo");

            client.get(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String object) {
                    // 这里的Object就是我们要的数据(object)，也可以直接在这里对数据进行处理
                    super.onSuccess(object);

                    try {

                        JSONObject jsonObject = new JSONObject(object);

                        // Only the exact string "0" counts as logged out; any other status value
                        // counts as logged in. A missing status key throws, and the cached display
                        // then stays unchanged.
                        int status = jsonObject.getString("status").toString().equals("0")?0:1;

                        if(status==0){

                            loggedIn = false;

                            loginLayout.setVisibility(View.VISIBLE);

                            userInfoLayout.setVisibility(View.GONE);

                            scoreText.setText("￥0.00");

                            SharedPreferences.Editor editor = settings.edit();
                            // clear removes every key in the "user" file, not just userid, so the
                            // next resume shows the logged-out layout without sending a request.
                            // commit writes the change synchronously.
                            editor.clear();
                            editor.commit();

                        }else {

                            loggedIn = true;

                            loginLayout.setVisibility(View.GONE);

                            userInfoLayout.setVisibility(View.VISIBLE);

                            // The server's name and money replace what is shown but are not
                            // written back to the preferences, so the next resume starts again
                            // from the cached values.
                            userNameText.setText(jsonObject.getString("name").toString());

                            scoreText.setText("￥" + jsonObject.getString("money").toString());

                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds a Cookie header value of "name=value;" for each stored cookie whose name and value
     * are both non-empty; for example, cookies a=1 and b=2 give "a=1;b=2;". The cookie count, the
     * cookie names and the result's length are logged, but no values are.
     */
    private String getCookieHeader() {
        CookieStore cookieStore = new PersistentCookieStore(appContext);
        List cookies = cookieStore.getCookies();
        Log.d("bug", "cookies.size() = " + cookies.size());
        Iterator logIterator = cookies.iterator();
        while (logIterator.hasNext()) {
            Cookie loggedCookie = (Cookie) logIterator.next();
            // only the name is logged, the value is a session secret
            Log.d("bug", loggedCookie.getName());
        }
        StringBuffer buffer = new StringBuffer();



        Iterator cookieIterator = cookies.iterator();
        while(cookieIterator.hasNext())
        {
            Cookie cookie = (Cookie)cookieIterator.next();
            String cookie_name = cookie.getName();
            String cookie_value = cookie.getValue();
            if (!TextUtils.isEmpty(cookie_name)&&!TextUtils.isEmpty(cookie_value))
            {
                buffer.append(cookie_name + "=" );
                buffer.append(cookie_value+";");
            }
        }

        Log.e("cookie", "cookie header length = " + buffer.length());

        return buffer.toString();
    }

    /**
     * Each click builds fresh parameters and a new AlibcMyOrdersPage for the captured type, so one
     * handler can be bound to several buttons with different types.
     */
    public void bindOrderButton(View btn, final int type){

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> exParams = new HashMap<String, String>();
                exParams.put("isv_code", "111");
                AlibcShowParams alibcShowParams = new AlibcShowParams(OpenType.H5, true);

                AlibcMyOrdersPage page = new AlibcMyOrdersPage(type, false);
                AlibcTrade.show(getActivity(), page, alibcShowParams, null, exParams, new AlibcTradeCallback() {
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
     * Works like bindOrderButton but opens an arbitrary page address through AlibcPage instead of
     * an order list.
     */
    public void bindPageLink(View btn, final String url){

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> exParams = new HashMap<String, String>();
                exParams.put("isv_code", "111");
                AlibcShowParams alibcShowParams = new AlibcShowParams(OpenType.H5, true);

                AlibcPage page = new AlibcPage(url);
                AlibcTrade.show(getActivity(), page, alibcShowParams, null, exParams, new AlibcTradeCallback() {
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

    protected void attachCookieStore(AsyncHttpClient client)
    {
        // Uses getActivity(), which is non-null while onResume runs, the only place this is
        // called.
        CookieStore cookieStore = new PersistentCookieStore(getActivity());
        client.setCookieStore(cookieStore);
    }

}
