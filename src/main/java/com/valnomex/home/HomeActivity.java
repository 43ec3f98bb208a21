/*
 * Shows the home screen as a fragment: a two-column product grid under a header that holds a
 * banner gallery, a server-built layout block and a category grid. onCreateView renders the body
 * saved under the cache key "home_data" if there is one and then refetches it on a background
 * thread, handing the new body to itemHandler; with no saved body it fetches the same
 * index.php?g=api endpoint asynchronously and builds the screen on success. Pull-down reloads
 * categories and items, reaching the last item appends the next page, and a separate update
 * request feeds handler, which may show an upgrade dialog. The nested parser turns JSON arrays
 * into string maps that the two adapters and the click listeners read by key.
 */
package com.valnomex.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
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
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.valnomex.R;
import com.valnomex.util.HomeCache;
import com.valnomex.util.HomeLayoutBuilder;
import com.valnomex.plug.CircleProgressView;
import com.valnomex.plug.MyPagerGalleryView;
import com.valnomex.services.UpdateService;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nested classes and callbacks use these package-private fields directly, and they change the
 * adapters' item lists directly rather than through methods, so all shared state lives here.
 */
public class HomeActivity extends Fragment {
    View rootView;
    /**
     * Kept so that each layout builder and the width-based sizes below use the same display.
     */
    WindowManager mWindowManager ;
    /**
     * Screen width in pixels, read once in onCreateView; the banner gallery height, the update
     * dialog width and every grid cell size are computed from it.
     */
    int width;
    int height;
    /**
     * Both handlers are created in onCreateView on the main thread, so messages posted from the
     * threads in requestUpdateCheck and loadHomeData are handled on the main thread, where views
     * may be touched.
     */
    Handler handler;
    /**
     * Receives the raw home body from loadHomeData; handler receives the update-check body.
     */
    Handler itemHandler;
    private Context context;
    /**
     * Visible with the spinner until a first render, then hidden when the pull-to-refresh grid is
     * shown.
     */
    RelativeLayout loadingView;
    CircleProgressView progressView;
    PullToRefreshHeadGridView pullRefreshGrid;
    View bannerView;
    /**
     * Paging guard: 1 means no next-page request is in flight and 2 means one is, so repeated
     * end-of-list events send only one request.
     */
    int pageLoading = 1;
    /**
     * Number of the last page asked for; the first-page requests carry no p parameter and count as
     * page 1.
     */
    int pageIndex = 1;
    ItemAdapter itemAdapter;
    CategoryAdapter categoryAdapter;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    GridViewWithHeaderAndFooter gridView;
    /**
     * The header slot for the view built by HomeLayoutBuilder; it is emptied before each new build
     * so blocks never stack.
     */
    RelativeLayout bannerContainer;
    private String[] emptyStrings = {"", "", "", ""};

    /**
     * Holds the last raw body whose item list was not empty, under "home_data"; whether it exists
     * picks the startup path in onCreateView.
     */
    HomeCache cache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives this fragment; it serves the image loader, the cache,
        // the adapters and the URL lookup in the background threads.
        context = getActivity().getApplicationContext();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
        ImageLoader.getInstance().init(config);

        // Images go to this own-cache folder with MD5-derived file names, up to 50 MB (52,428,800
        // bytes) and 100 files. Memory use is capped at 2 MB by a frequency-based cache. Downloads
        // run on three threads, newest request first, with a 5-second connect and a 30-second read
        // timeout.
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
        ImageLoaderConfiguration cacheConfig = new ImageLoaderConfiguration.Builder(context)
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
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context, 5000, 30 * 1000))
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(cacheConfig);
        imageLoader = ImageLoader.getInstance();

        // These display options are shared by both adapters and each layout builder. They show a
        // placeholder while loading and the failure image for empty or failed URLs. They cache in
        // memory and on disk and decode to RGB_565, which takes two bytes per pixel instead of the
        // four of ARGB_8888.
        options = new DisplayImageOptions.Builder()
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the whole screen in one pass: the update check, the grid with its header and
        // footer, the first data load from cache or network, and every listener. The root is
        // returned at once while data is still loading.
        rootView = inflater.inflate(R.layout.activity_home, container, false);
        mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        width = mWindowManager.getDefaultDisplay().getWidth();
        height = mWindowManager.getDefaultDisplay().getHeight();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A screen that has gone shows no dialog.
                if (!isAdded()) {
                    return;
                }
                // msg.obj is the raw body posted by requestUpdateCheck.
                showUpdateDialog(msg.obj.toString());
            }
        };
        // Applies a background refresh of the home body to a screen that was already built from
        // the cache.
        itemHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A screen that has gone has no activity to build the layout block in.
                if (!isAdded()) {
                    return;
                }
                try {
                    // A missing "data", "banner", "items" or "cate" throws here and drops the
                    // whole refresh, leaving the cached screen as it is. The banner lookup's
                    // result is unused, but a missing "banner" still aborts the update.
                    JSONObject data = new JSONObject(msg.obj.toString()).getJSONObject("data");
                    data.getJSONArray("banner");
                    JSONArray items = data.getJSONArray("items");

                    // The layout block has its own try, so a missing or bad "layout" only removes
                    // the block while categories and items still refresh.
                    try {
                        JSONArray layout = data.getJSONArray("layout");
                        bannerContainer.removeAllViews();
                        FadeInListener fadeListener = new FadeInListener();
                        HomeLayoutBuilder builder = new HomeLayoutBuilder(getActivity(),
                                imageLoader,
                                options,
                                fadeListener,
                                mWindowManager);

                        bannerContainer.addView(builder.build(layout));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        bannerContainer.removeAllViews();
                    }


                    // Categories and items are cleared and replaced. The banner gallery is not
                    // restarted here, so it keeps the banners from the cached body.
                    HomeJsonParser parser = new HomeJsonParser();
                    JSONArray categories = data.getJSONArray("cate");
                    categoryAdapter.items.clear();
                    categoryAdapter.setItems(parser.parseCategories(categories));
                    categoryAdapter.notifyDataSetChanged();
                    itemAdapter.items.clear();
                    ArrayList<Map<String, String>> itemList = parser.parseItems(items);
                    // The body is cached only when it has at least one item, so an empty page
                    // never overwrites a good saved copy; the next launch renders this body first.
                    if (itemList.size() != 0) {
                        cache.put("home_data", msg.obj.toString());
                    }
                    itemAdapter.setItems(itemList);
                    itemAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The update check runs on its own thread and reports through handler, apart from the home
        // data load.
        requestUpdateCheck();
        loadingView = (RelativeLayout) rootView.findViewById(R.id.loadings);
        progressView = (CircleProgressView) rootView.findViewById(R.id.circleProgressbar);
        pullRefreshGrid = (PullToRefreshHeadGridView) rootView.findViewById(R.id.temaiggv);
        // The grid stays hidden until one of the load paths below sets its adapter.
        pullRefreshGrid.setVisibility(View.GONE);
        gridView = (GridViewWithHeaderAndFooter) pullRefreshGrid.getRefreshableView();
        gridView.setNumColumns(2);
        itemAdapter = new ItemAdapter(context);
        ImageButton sort = (ImageButton) rootView.findViewById(R.id.sort);
        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full category screen.
                Intent intent = new Intent(getActivity(), CateActivity.class);
                startActivity(intent);;
            }
        });
        ImageButton carts = (ImageButton) rootView.findViewById(R.id.carts);
        carts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the trade library's shopping-cart page as an H5 page with an extra
                // isv_code parameter; both result callbacks leave the screen unchanged.
                Map<String, String> exParamsMap = new HashMap<>();
                exParamsMap.put("isv_code", "111");
                AlibcMyCartsPage myCartsPage = new AlibcMyCartsPage();
                AlibcShowParams alibcShowParams = new AlibcShowParams(OpenType.H5, true);

                AlibcTrade.show(getActivity(), myCartsPage, alibcShowParams, null, exParamsMap, new AlibcTradeCallback() {

                    @Override
                    public void onTradeSuccess(TradeResult tradeResult) {
                        //展示成功
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // 展示失败
                    }
                });
            }
        });
        // The banner header holds the gallery, its dot indicator and caption, the layout block
        // container and the category grid, and is added to the grid as its header.
        bannerView = getLayoutInflater( null).inflate(R.layout.home_banner, null, false);
        final MyPagerGalleryView mGallery = (MyPagerGalleryView) bannerView.findViewById(R.id.adgallery);
        ViewGroup.LayoutParams galleryParams = mGallery.getLayoutParams();
        galleryParams.width = width;
        // The gallery spans the screen width, and its height is a fixed fraction of that width,
        // rounded up: a 1080-pixel width gives ceil(417.6) = 418 pixels.
        galleryParams.height = (int)Math.ceil(width*0.3866666666666667);
        mGallery.setLayoutParams(galleryParams);
        final LinearLayout ovl_oo = (LinearLayout) bannerView.findViewById(R.id.ovl_oo);
        final TextView adgallerytxt = (TextView) bannerView.findViewById(R.id.adgallerytxt);
        bannerContainer = (RelativeLayout) bannerView.findViewById(R.id.homes);

        gridView.addHeaderView(bannerView);
        // 加载更多
        View moreView = getLayoutInflater(null).inflate(R.layout.lay1, null, false);
        // The footer shows moredata while idle and moreloads while a next page is loading. Each
        // load path adds it once, in the same step that first sets the adapters.
        final TextView moredata = (TextView) moreView.findViewById(R.id.moredata);
        final LinearLayout moreloads = (LinearLayout) moreView.findViewById(R.id.moreloads);
        final GridView categoryGridView= (GridView) bannerView.findViewById(R.id.index_head_category_girdView);
        categoryAdapter = new CategoryAdapter(context);
        // A saved body under "home_data" selects the instant path; without one the screen waits
        // for the network.
        cache = HomeCache.get(context);
        String ISCache = cache.getAsString("home_data");
        if(ISCache == null) {
            // No saved body: one asynchronous request with a 30-second timeout builds the full
            // screen, including banners and their click listener.
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30 * 1000);
            RequestParams params = new RequestParams();
            params.put("g", "api");
            client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler()
            {
                @Override
                @Deprecated
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    // A screen that has gone has no activity to build the layout block in.
                    if (!isAdded()) {
                        return;
                    }
                    // "data", "banner" and "items" must all be present before anything on screen
                    // changes; the layout block, banners, categories and items then follow in that
                    // order.
                    try {
                        JSONObject data = new JSONObject(content).getJSONObject("data");
                        JSONArray banners = data.getJSONArray("banner");
                        JSONArray items = data.getJSONArray("items");

                        try {
                            JSONArray layout = data.getJSONArray("layout");
                            bannerContainer.removeAllViews();
                            FadeInListener fadeListener = new FadeInListener();
                            HomeLayoutBuilder builder = new HomeLayoutBuilder(getActivity(),
                                    imageLoader,
                                    options,
                                    fadeListener,
                                    mWindowManager);

                            bannerContainer.addView(builder.build(layout));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        HomeJsonParser parser = new HomeJsonParser();
                        // The gallery advances every 3000 ms and marks the current banner with the
                        // focused dot. The banner array is parsed again for the click listener, so
                        // both hold separate lists in the same order, and a click at position n
                        // opens banner n.
                        mGallery.start(context, parser.parseBanners(banners), null, 3000, ovl_oo,
                                R.drawable.dot_focused, R.drawable.dot_normal, adgallerytxt, emptyStrings);
                        setBannerClickListener(mGallery, parser.parseBanners(banners));
                        JSONArray categories = data.getJSONArray("cate");
                        categoryAdapter.setItems(parser.parseCategories(categories));
                        categoryGridView.setAdapter(categoryAdapter);
                        gridView.addFooterView(moreView, null, false);
                        ArrayList<Map<String, String>> itemList = parser.parseItems(items);
                        if (itemList.size() != 0) {
                            // The network body is saved here, so the next launch takes the cached
                            // path.
                            cache.put("home_data", content);
                        }
                        itemAdapter.setItems(itemList);
                        pullRefreshGrid.setAdapter(itemAdapter);
                        // Only now is the loading view swapped for the grid and the spinner
                        // stopped.
                        loadingView.setVisibility(View.GONE);
                        pullRefreshGrid.setVisibility(View.VISIBLE);
                        progressView.stopAnimation();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A body that is not the expected JSON is handled like a network failure,
                        // so the grid still appears, empty.
                        onFailure(e, content);
                    }
                }

                /** The grid shows with no rows, so that a pull asks again. */
                @Override
                @Deprecated
                public void onFailure(Throwable error, String content) {
                    categoryAdapter.setItems(new ArrayList<Map<String, String>>());
                    categoryGridView.setAdapter(categoryAdapter);
                    gridView.addFooterView(moreView, null, false);
                    itemAdapter.setItems(new ArrayList<Map<String, String>>());
                    pullRefreshGrid.setAdapter(itemAdapter);
                    loadingView.setVisibility(View.GONE);
                    pullRefreshGrid.setVisibility(View.VISIBLE);
                    progressView.stopAnimation();
                }
            });
        } else {
            // Cached path: the saved body is rendered at once in the same steps as the network
            // path, but it is not written back to the cache.
            try {
                JSONObject data = new JSONObject(ISCache).getJSONObject("data");
                JSONArray banners = data.getJSONArray("banner");
                JSONArray items = data.getJSONArray("items");
                try {
                    JSONArray layout = data.getJSONArray("layout");
                    bannerContainer.removeAllViews();
                    FadeInListener fadeListener = new FadeInListener();
                    HomeLayoutBuilder builder = new HomeLayoutBuilder(getActivity(),
                            imageLoader,
                            options,
                            fadeListener,
                            mWindowManager);

                    bannerContainer.addView(builder.build(layout));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                HomeJsonParser parser = new HomeJsonParser();
                mGallery.start(context, parser.parseBanners(banners), null, 3000, ovl_oo,
                        R.drawable.dot_focused, R.drawable.dot_normal, adgallerytxt, emptyStrings);
                setBannerClickListener(mGallery, parser.parseBanners(banners));
                JSONArray categories = data.getJSONArray("cate");
                categoryAdapter.setItems(parser.parseCategories(categories));
                categoryGridView.setAdapter(categoryAdapter);
                gridView.addFooterView(moreView, null, false);
                ArrayList<Map<String, String>> itemList = parser.parseItems(items);
                itemAdapter.setItems(itemList);
                pullRefreshGrid.setAdapter(itemAdapter);
                loadingView.setVisibility(View.GONE);
                pullRefreshGrid.setVisibility(View.VISIBLE);
                progressView.stopAnimation();
                // The same endpoint is then fetched in the background. Its result reaches
                // itemHandler, which refreshes the layout block, categories, items and cache but
                // not the banner gallery.
                loadHomeData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Pull-down fetches the first page again and replaces the category and item lists. The
        // layout block, the banners and the cache stay as they were.
        pullRefreshGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                AsyncHttpClient client = new AsyncHttpClient();
                client.setTimeout(30 * 1000);
                RequestParams params = new RequestParams();
                params.put("g", "api");
                client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler()
                {
                    @Override
                    @Deprecated
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        // Paging restarts, so the next end-of-list event asks for page 2.
                        pageIndex = 1;

                        try {
                            JSONObject data = new JSONObject(content).getJSONObject("data");
                            data.getJSONArray("banner");
                            JSONArray items = data.getJSONArray("items");
                            HomeJsonParser parser = new HomeJsonParser();
                            JSONArray categories = data.getJSONArray("cate");
                            // clear empties only the list being replaced; setItems then points the
                            // adapter at the freshly parsed list.
                            categoryAdapter.items.clear();
                            categoryAdapter.setItems(parser.parseCategories(categories));
                            categoryAdapter.notifyDataSetChanged();
                            itemAdapter.items.clear();
                            itemAdapter.setItems(parser.parseItems(items));
                            itemAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The refresh indicator closes whether or not the body parsed.
                        pullRefreshGrid.onRefreshComplete();
                    }

                    @Override
                    @Deprecated
                    public void onFailure(Throwable error, String content) {
                        // On failure the old lists stay and only the indicator closes.
                        pullRefreshGrid.onRefreshComplete();
                    }
                });
            }

            // Pull-up does nothing; further pages load through the last-item listener below.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {

            }
        });

        pullRefreshGrid.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // End-of-list events that arrive while pageLoading is 2 are ignored.
                if (pageLoading == 1)
                {
                    moredata.setVisibility(View.GONE);
                    moreloads.setVisibility(View.VISIBLE);
                    pageLoading = 2;
                    // Example: with pageIndex 1 the request carries p=2. On success its items are
                    // appended after the current ones; on failure pageIndex returns to 1.
                    pageIndex = pageIndex + 1;

                    // This client keeps the library's default timeout, unlike the 30 seconds set
                    // for the first-page requests.
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("g", "api");
                    params.put("p", String.valueOf(pageIndex));
                    client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler()
                    {
                        @Override
                        @Deprecated
                        public void onSuccess(String content) {
                            super.onSuccess(content);
                            pageLoading = 1;
                            try {
                                JSONObject data = new JSONObject(content).getJSONObject("data");
                                data.getJSONArray("banner");
                                JSONArray items = data.getJSONArray("items");
                                HomeJsonParser parser = new HomeJsonParser();

                                // Appending at the end keeps existing rows at their positions, so
                                // clicks on rows that were already loaded still map to the same
                                // items.
                                itemAdapter.items.addAll(itemAdapter.items.size(), parser.parseItems(items));
                                itemAdapter.notifyDataSetChanged();
                                // Once the page is in, the idle footer text returns and the
                                // loading row hides.
                                moredata.setVisibility(View.VISIBLE);
                                moreloads.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The page is asked for again at the next end of the list.
                        @Override
                        @Deprecated
                        public void onFailure(Throwable error, String content) {
                            pageLoading = 1;
                            pageIndex = pageIndex - 1;
                            moredata.setVisibility(View.VISIBLE);
                            moreloads.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });

        // A category whose item_cate is "more" opens the full category screen. Any other opens its
        // item list, passing its name as title and its item_cate as cid.
        categoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the category list directly.
                HashMap<String, String> item = (HashMap<String, String>) categoryAdapter.getItem(position);
                if (item.get("item_cate").toString().equals("more")) {
                    Intent intent = new Intent(getActivity(), CateActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), CateItemListActivity.class);
                    intent.putExtra("title", item.get("name").toString());
                    intent.putExtra("cid", item.get("item_cate").toString());
                    startActivity(intent);
                }
            }
        });

        pullRefreshGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked position indexes itemAdapter's list, and that item's id is passed to
                // the detail screen.
                Intent intent = new Intent(getActivity(), ItemViewActivity.class);
                intent.putExtra("id", ((HashMap<String, String>) itemAdapter.getItem(position)).get("id").toString());
                startActivity(intent);
            }
        });
        return rootView;
    }

    /**
     * Asks the server for update data with g=api and m=update on a new thread using the blocking
     * client, then posts the body to handler so that showUpdateDialog runs on the main thread.
     * Only a successful response is forwarded; a failure shows nothing.
     */
    private void requestUpdateCheck() {
        new Thread() {
            @Override
            public void run() {
                SyncHttpClient client = new SyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("g", "api");
                params.put("m", "update");
                client.get(context.getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        // obtainMessage(1, content) carries the body in obj; handleMessage does
                        // not read the what value 1.
                        Message msg = handler.obtainMessage(1, content);
                        handler.sendMessage(msg);
                    }
                });
            }
        }.start();
    }

    /**
     * Shows an upgrade dialog only when the server's "version" is greater than the installed
     * versionCode: installed 12 with server 13 shows it, while server 12 does not. Close only
     * dismisses. OK dismisses, shows a toast and starts UpdateService with the server's "url". A
     * missing field ends in the catch without showing anything.
     */
    private void showUpdateDialog(String content) {

        try {
            JSONObject data = new JSONObject(content).getJSONObject("data");
            // url is final so that the OK button's listener can pass it on.
            final String url = data.getString("url").toString();
            int versionCode = getVersionCode();
            int server = data.getInt("version");
            if (versionCode < server) {
                LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getActivity())
                        .inflate(R.layout.update_alert, null);

                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .create();
                // Back presses and outside taps do not dismiss the dialog; only its two buttons
                // do.
                dialog.setCancelable(false);
                dialog.show();
                // The custom layout is placed in the window after show, replacing the content the
                // dialog created when shown.
                dialog.getWindow().setContentView(linearLayout);
                final LinearLayout mainLayout = (LinearLayout) linearLayout.findViewById(R.id.main_layout);
                final TextView alert_text = (TextView) linearLayout.findViewById(R.id.alert_text);
                final TextView versionname = (TextView) linearLayout.findViewById(R.id.versionname);
                final Button d_close = (Button) linearLayout.findViewById(R.id.d_close);
                final Button d_ok = (Button) linearLayout.findViewById(R.id.d_ok);
                ViewGroup.LayoutParams mainLayoutParams =  mainLayout.getLayoutParams();
                // The dialog body is 80% of the screen width, rounded up: 1080 pixels give 864.
                mainLayoutParams.width = (int)Math.ceil(width*0.8);
                mainLayout.setLayoutParams(mainLayoutParams);
                versionname.setText("检测到新版本"+ data.getString("version_name").toString());
                // Two-character backslash-n sequences in the server text become real line breaks.
                alert_text.setText(data.getString("content").toString().replace("\\n", "\n").toString());
                d_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                d_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        Toast.makeText(getActivity(), "后台下载更新,请稍后", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(
                                getActivity(),
                                UpdateService.class);
                        intent.putExtra("url", url);
                        // UpdateService receives the download address as the "url" extra.
                        getActivity().startService(intent);
                    }
                });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the installed versionCode, or 0 if the package lookup fails; with 0, any positive
     * server version shows the dialog.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Refetches the home body on a new thread with the blocking client and a 30-second timeout,
     * and posts it as message 1 to itemHandler. A failure leaves the cached screen unchanged.
     */
    private void loadHomeData() {
        new Thread() {
            @Override
            public void run() {
                SyncHttpClient client = new SyncHttpClient();
                client.setTimeout(30 * 1000);
                RequestParams params = new RequestParams();
                params.put("g", "api");
                client.get(context.getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler()
                {
                    @Override
                    @Deprecated
                    public void onSuccess(String content) {
                        super.onSuccess(content);
                        Message msg = itemHandler.obtainMessage(1, content);
                        itemHandler.sendMessage(msg);
                    }
                });
            }
        }.start();
    }

    /**
     * Converts JSON arrays into lists of string maps keyed the way the adapters and listeners read
     * them. Each method stops at the first entry that is not an object or lacks a field and
     * returns the entries before it, so an error at index 3 yields three entries. An empty array
     * yields an empty list.
     */
    class HomeJsonParser {
        public ArrayList<Map<String, String>> parseBanners(JSONArray banners) {
            ArrayList<Map<String, String>> mSettingLists = new ArrayList<Map<String, String>>();
            try {
                int sum = banners.length();
                for (int i = 0; i < sum; ++i) {
                    JSONObject banner = banners.getJSONObject(i);
                    Map<String, String> mSettingInfo = new HashMap<String, String>();
                    mSettingInfo.put("name", banner.getString("name").toString());
                    mSettingInfo.put("url", banner.getString("url").toString());
                    // The banner's "content" field is stored under "img".
                    mSettingInfo.put("img", banner.getString("content").toString());
                    mSettingInfo.put("type", banner.getString("type").toString());
                    mSettingLists.add(mSettingInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mSettingLists;
        }

        public ArrayList<Map<String, String>> parseCategories(JSONArray categories) {
            ArrayList<Map<String, String>> mSettingLists = new ArrayList<Map<String, String>>();
            try {
                int sum = categories.length();
                for (int i = 0; i < sum; ++i) {
                    JSONObject banner = categories.getJSONObject(i);
                    Map<String, String> mSettingInfo = new HashMap<String, String>();
                    mSettingInfo.put("name", banner.getString("name").toString());
                    mSettingInfo.put("link", banner.getString("link").toString());
                    // The category "icon" field is stored under "img", the key CategoryAdapter
                    // loads.
                    mSettingInfo.put("img", banner.getString("icon").toString());
                    mSettingInfo.put("item_cate", banner.getString("item_cate").toString());
                    mSettingLists.add(mSettingInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mSettingLists;
        }

        public ArrayList<Map<String, String>> parseItems(JSONArray items) {
            ArrayList<Map<String, String>> mSettingLists = new ArrayList<Map<String, String>>();
            try {
                int sum = items.length();
                for (int i = 0; i < sum; ++i) {
                    JSONObject item = items.getJSONObject(i);
                    Map<String, String> mSettingInfo = new HashMap<String, String>();
                    // All eleven fields are required for an item to be kept. ItemAdapter reads
                    // times, isq, quan, title, pic_url, price and coupon_price, and the grid click
                    // listener reads id.
                    mSettingInfo.put("coupon_price", item.getString("coupon_price").toString());
                    mSettingInfo.put("id", item.getString("id").toString());
                    mSettingInfo.put("jumpurl", item.getString("jumpurl").toString());
                    mSettingInfo.put("num_iid", item.getString("num_iid").toString());
                    mSettingInfo.put("pic_url", item.getString("pic_url").toString());
                    mSettingInfo.put("price", item.getString("price").toString());
                    mSettingInfo.put("shop_type", item.getString("shop_type").toString());
                    mSettingInfo.put("times", item.getString("times").toString());
                    mSettingInfo.put("title", item.getString("title").toString());
                    mSettingInfo.put("isq", item.getString("isq").toString());
                    mSettingInfo.put("quan", item.getString("quan").toString());
                    mSettingLists.add(mSettingInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return mSettingLists;
        }
    }

    /**
     * The listener keeps the list it is given and indexes it by gallery position. A banner whose
     * url is empty opens nothing; any other opens in WebLoadsActivity.
     */
    private void setBannerClickListener(MyPagerGalleryView myPagerGalleryView, final ArrayList<Map<String, String>> banners) {
        myPagerGalleryView.setMyOnItemClickListener(new MyPagerGalleryView.MyOnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Map<String, String> item = banners.get(position);
                if(!item.get("url").toString().equals(""))
                {
                    Intent intent = new Intent(getActivity(), WebLoadsActivity.class);
                    intent.putExtra("url",item.get("url").toString());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Renders product cells for the main grid from items. The list is null until setItems, and
     * each load path calls setItems before setting the adapter. Code outside the class also clears
     * or appends to items directly and then calls notifyDataSetChanged.
     */
    private class ItemAdapter extends BaseAdapter {

        private ArrayList<Map<String, String>> items;
        private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInListener();
        private Context context;

        public ItemAdapter(Context context) {
            this.context = context;
        }

        public void setItems(ArrayList<Map<String, String>> items) {
            this.items = items;
        }

        public void addItems(ArrayList<Map<String, String>> items) {
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; the click listener reads the item through getItem
            // instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // A new cell inflates home_item and caches its child views in its tag, and recycled
            // cells reuse them. So every visibility and text below is set on each call; otherwise
            // a cell could keep the state of the item it showed before.
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = View.inflate(context, R.layout.home_item, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.image = (ImageView) convertView.findViewById(R.id.img);
                holder.itemBottom = convertView.findViewById(R.id.itembottom);
                holder.price = (TextView) convertView.findViewById(R.id.price);
                holder.couponPrice = (TextView) convertView.findViewById(R.id.coupon_price);
                holder.priceBottom = (LinearLayout) convertView.findViewById(R.id.price_bottom);
                holder.newsIcon = (ImageView) convertView.findViewById(R.id.news);
                holder.quanLayout =  (LinearLayout) convertView.findViewById(R.id.quan);
                holder.quanPrice = (TextView) convertView.findViewById(R.id.quan_price);
                holder.quanTitle = (TextView) convertView.findViewById(R.id.quan_title);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            // times "1" shows the new-item icon and isq "1" shows the coupon row with quan; any
            // other value hides them.
            if (items.get(position).get("times").equals("1")) {
                holder.newsIcon.setVisibility(View.VISIBLE);
            } else {
                holder.newsIcon.setVisibility(View.GONE);
            }
            if (items.get(position).get("isq").equals("1")) {
                holder.quanLayout.setVisibility(View.VISIBLE);
                holder.quanPrice.setText(items.get(position).get("quan").toString());
            } else {
                holder.quanLayout.setVisibility(View.GONE);
            }
            holder.title.setText(items.get(position).get("title").toString());
            // The image's tag holds the URL it last loaded, so a recycled cell already showing
            // this URL is not reloaded. A different URL loads through FadeInListener and becomes
            // the new tag.
            if(!items.get(position).get("pic_url").toString().equals(holder.image.getTag())) {
                imageLoader.displayImage(items.get(position).get("pic_url").toString(), holder.image, options, imageListener);
                holder.image.setTag(items.get(position).get("pic_url").toString());
            }
            ViewGroup.LayoutParams imageParams = holder.image.getLayoutParams();
            // Each cell is half the screen wide, rounded up, and the image is square: 1080 pixels
            // give 540 by 540, and 1081 give 541 by 541.
            int itemWidth = (int)Math.ceil(width*0.5);
            imageParams.width = itemWidth;
            imageParams.height = itemWidth;
            holder.image.setLayoutParams(imageParams);

            ViewGroup.LayoutParams titleParams = holder.title.getLayoutParams();
            titleParams.width = itemWidth;
            holder.title.setLayoutParams(titleParams);
            // Both prices are prefixed with the yen sign U+00A5.
            holder.price.setText(String.valueOf((char) ('\u00A5')) + items.get(position).get("price").toString());
            holder.couponPrice.setText(String.valueOf((char) ('\u00A5')) + items.get(position).get("coupon_price").toString());
            // 加上删除线
            holder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            // 设置底部宽度相等
            ViewGroup.LayoutParams bottomParams = holder.priceBottom.getLayoutParams();
            bottomParams.width = itemWidth;
            holder.priceBottom.setLayoutParams(bottomParams);
            return convertView;
        }

        /**
         * A per-cell cache of child views stored as the cell's tag, so the lookups run once for
         * each inflated cell.
         */
        public class ItemViewHolder {
            private TextView title;
            private ImageView image;
            private View itemBottom;
            private TextView price;
            private TextView couponPrice;
            private LinearLayout priceBottom;
            private ImageView newsIcon;
            private LinearLayout quanLayout;
            private TextView quanPrice;
            private TextView quanTitle;
        }
    }

    /**
     * Renders the header category grid from maps with "img" and "name". As in ItemAdapter, its
     * list is null until setItems, and the URL tag skips reloading an image a recycled cell
     * already shows.
     */
    private class CategoryAdapter extends BaseAdapter {

        private ArrayList<Map<String, String>> items;
        private Context context;
        private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInListener();

        public CategoryAdapter(Context context) {
            this.context = context;
        }

        /**
         * Replaces the list reference only; callers call notifyDataSetChanged themselves when the
         * grid already shows this adapter.
         */
        public void setItems(ArrayList<Map<String, String>> items) {
            this.items = items;

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryViewHolder holder;
            if (convertView == null) {
                holder = new CategoryViewHolder();
                convertView = View.inflate(context, R.layout.index_category_item, null);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.index_category_item_imgView);
                holder.name = (TextView) convertView
                        .findViewById(R.id.index_category_item_txtName);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }

            if(!items.get(position).get("img").toString().equals(holder.image.getTag())) {
                imageLoader.displayImage(items.get(position).get("img").toString(), holder.image, options, imageListener);
                holder.image.setTag(items.get(position).get("img").toString());
            }
            holder.name.setText(items.get(position).get("name").toString());
            return convertView;
        }

        public class CategoryViewHolder {
            private ImageView image;
            private TextView name;
        }
    }

    /**
     * Fades an image in over 1000 ms the first time its URI loads and shows later loads without
     * animation. The URI list is static, so every instance shares it, whether created by an
     * adapter or for a layout builder. It grows by one entry for each distinct URI, and the
     * synchronized wrapper keeps calls from different threads from corrupting it.
     */
    private static class FadeInListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        static final List<String> shownUrls = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            // A null bitmap records nothing, so a later successful load of that URI still fades
            // in.
            if (loadedImage != null) {
                boolean firstDisplay = !shownUrls.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(view, 1000);
                    shownUrls.add(imageUri);
                }
            }
        }
    }
}
