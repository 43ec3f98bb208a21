/*
 * Shows a one-column, pull-to-refresh list of brand entries for one category, fetched from the
 * server's index.php with g=api, m=brand and the category id. The first fetch runs once the
 * fragment is visible to the user and its grid is still hidden. Pulling down fetches again without
 * a page number and replaces the rows, and reaching the last row asks for the next page and
 * appends it. All three requests turn the response's "data" array into string maps through
 * parseItems, and CateListAdapter draws those maps with the ImageLoader singleton. Tapping a row
 * opens BrandCateItemActivity with fields copied from that row's map.
 */
package com.valnomex.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.plug.CircleProgressView;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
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

public class BrandCateListFragment extends Fragment {

    WindowManager m;
    private Context appContext;
    int screenWidth;
    int screenHeight;

    CateListAdapter adapter;
    GridViewWithHeaderAndFooter gridView;
    LinearLayout topLayout;
    TextView moreDataText;
    LinearLayout moreLoadLayout;
    PullToRefreshHeadGridView refreshGrid;
    RelativeLayout loadingLayout;
    CircleProgressView progressView;
    View rootView;
    View emptyView;
    /**
     * Guards paging: 1 means no page request is running, 2 means one is. loadMore only starts
     * while it is 1, and both of its callbacks set it back to 1, so at most one page request runs
     * at a time.
     */
    int loadingState = 1;
    /**
     * The page loadMore last asked for. The first fetch sends no "p" and counts as page 1, so the
     * first load-more sends p=2. A refresh resets it to 1 and a failed load-more steps it back.
     */
    int pageNumber = 1;

    /**
     * Set in onCreateView from the "cid" argument. defaultCid is used only when the fragment has
     * no arguments bundle at all.
     */
    String categoryId = null;
    String defaultCid = "19";

    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;

    /**
     * Create a new instance of {@link com.valnomex.home.BrandCateListFragment}, providing "cid" as an argument.
     *
     * @param cid the category id
     * @return new {@link com.valnomex.home.BrandCateListFragment} object
     */
    public static BrandCateListFragment newInstance(String cid) {
        final BrandCateListFragment f = new BrandCateListFragment();

        final Bundle args = new Bundle();
        args.putString("cid", cid);
        f.setArguments(args);

        return f;
    }



    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid's visibility doubles as the "first load returned" flag: onCreateView hides it
        // and both loadData callbacks show it. A visible grid therefore means there is nothing to
        // fetch.
        if(getUserVisibleHint()) {
            if(this.refreshGrid.getVisibility() != View.VISIBLE)
                loadData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is false until the fragment's view is attached, so this check keeps
        // refreshGrid from being read before onCreateView sets it. The earlier case, where the
        // hint arrives before the view exists, is handled by onActivityCreated.
        if(isVisibleToUser && this.isVisible()) {
            if(this.refreshGrid.getVisibility() != View.VISIBLE) {
                loadData();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(appContext);
        ImageLoader.getInstance().init(config);
        File cacheDir = StorageUtils.getOwnCacheDirectory(appContext, "imageloader/Cache");
        // Cached images go under the app's own "imageloader/Cache" directory. The memory cache is
        // 2 * 1024 * 1024 = 2097152 bytes and the disk cache is 50 MB or 100 files. The downloader
        // uses a 5 s connect timeout and a 30 s read timeout, and the loading queue takes the
        // newest task first.
        config = new ImageLoaderConfiguration.Builder(appContext)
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
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(appContext, 5 * 1000, 30 * 1000))
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);

        this.imageLoader = ImageLoader.getInstance();
        // Row images show image_indicator while loading and image_fail for an empty or failed URI.
        // They are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per
        // pixel instead of 4.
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        this.rootView = inflater.inflate(R.layout.brand_cate_list_view, container, false);

        // 获取传递过来的cid
        final Bundle bundle = getArguments();
        this.categoryId = bundle != null ? bundle.getString("cid") : defaultCid;

        m = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        // The screen width is read once here. The adapter later sizes every row image from it.
        screenWidth = m.getDefaultDisplay().getWidth();
        screenHeight = m.getDefaultDisplay().getHeight();

        this.loadingLayout = (RelativeLayout)this.rootView.findViewById(R.id.loadings);
        this.topLayout = (LinearLayout)this.rootView.findViewById(R.id.toptop);
        this.progressView = (CircleProgressView)this.rootView.findViewById(R.id.circleProgressbar);

        this.refreshGrid = (PullToRefreshHeadGridView)this.rootView.findViewById(R.id.temaiggv);
        // Stays hidden until loadData gets an answer. onActivityCreated and setUserVisibleHint
        // read this state to decide whether to fetch.
        this.refreshGrid.setVisibility(View.GONE);
        gridView = (GridViewWithHeaderAndFooter)refreshGrid.getRefreshableView();

        // Header and footer views are added here, before any adapter is set. The grid only
        // receives its adapter later, in loadData's callbacks.
        View h1 = this.getLayoutInflater(null).inflate(R.layout.top_null, null, false);
        gridView.addHeaderView(h1);
        View h = this.getLayoutInflater(null).inflate(R.layout.lay1, null, false);
        moreDataText = (TextView)h.findViewById(R.id.moredata);
        moreLoadLayout = (LinearLayout)h.findViewById(R.id.moreloads);
        // The footer is added as not selectable. It holds the "more" text and the loading layout
        // that loadMore swaps between.
        gridView.addFooterView(h, null, false);
        // With one column, the grid behaves as a vertical list.
        gridView.setNumColumns(1);

        // The adapter has no list until setItems is called. It is only attached to the grid in
        // loadData's callbacks, after setItems has run, and pull-down only becomes reachable once
        // those callbacks have shown the grid.
        adapter = new CateListAdapter(appContext);

        this.refreshGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(final PullToRefreshBase refreshView) {
                refreshData();
            }

            // Pulling up does nothing; paging is driven by the last-item listener below.
            @Override
            public void onPullUpToRefresh(final PullToRefreshBase refreshView) {

            }
        });

        this.refreshGrid.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // This can fire repeatedly while the end of the list stays in view. loadingState
                // inside loadMore turns the extra calls into no-ops.
                loadMore();
            }
        });


        this.refreshGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The extras are read from the keys parseItems stores. The entry's activityId is
                // sent under the name "cid".
                HashMap<String, String> map = (HashMap<String, String>) adapter.getItem(position);
                Intent intent = new Intent(getActivity(), BrandCateItemActivity.class);
                intent.putExtra("cid", map.get("activityId").toString());
                intent.putExtra("title", map.get("title").toString());
                intent.putExtra("newpic", map.get("newpic").toString());
                intent.putExtra("logo", map.get("logo").toString());
                intent.putExtra("desc", map.get("desc").toString());
                startActivity(intent);
            }
        });

        return this.rootView;
    }

    private void loadData() {
        // Each call builds its own client. The URL is the "web" string resource followed by
        // "index.php".
        AsyncHttpClient httpClient = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        params.put("g", "api");
        params.put("m", "brand");
        params.put("cid", categoryId);
        httpClient.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler() {

            @Override
            @Deprecated
            public void onSuccess(String content) {
                super.onSuccess(content);

                // Both outcomes reveal the grid and stop the spinner, which marks the first load
                // as done so it is not requested again.
                loadingLayout.setVisibility(View.GONE);
                refreshGrid.setVisibility(View.VISIBLE);
                progressView.stopAnimation();

                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // getJSONArray throws if "data" is missing or is not an array. The catch below
                    // then shows an empty grid, the same as a network failure.
                    JSONArray items = jsonObject.getJSONArray("data");

                    adapter.setItems(parseItems(items));
                    // setAdapter, not notifyDataSetChanged, because this is where the adapter is
                    // first attached.
                    refreshGrid.setAdapter(adapter);

                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(e, content);
                }
            }

            /** The grid shows with no rows, so that a pull asks for the first page again. */
            @Override
            @Deprecated
            public void onFailure(Throwable error, String content) {
                loadingLayout.setVisibility(View.GONE);
                refreshGrid.setVisibility(View.VISIBLE);
                progressView.stopAnimation();
                adapter.setItems(new ArrayList<Map<String, String>>());
                refreshGrid.setAdapter(adapter);
            }
        });
    }

    /**
     * Sends the same parameters as loadData, with no "p", so the server returns its default page.
     */
    private void refreshData() {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        params.put("g", "api");
        params.put("m", "brand");
        params.put("cid", categoryId);
        httpClient.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler() {

            @Override
            @Deprecated
            public void onSuccess(String content) {
                super.onSuccess(content);

                // Resetting the page makes the next load-more ask for p=2 again, matching the
                // freshly replaced rows.
                pageNumber = 1;

                try {
                    JSONObject jsonObject = new JSONObject(content);
                    JSONArray items = jsonObject.getJSONArray("data");

                    // clear empties the list the adapter held, and setItems then swaps in the new
                    // list. If the body or its "data" array is malformed, the exception is thrown
                    // before this line, so the old rows stay.
                    adapter.items.clear();
                    adapter.setItems(parseItems(items));
                    adapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called on success and on failure so that the pull header always retracts.
                refreshGrid.onRefreshComplete();
            }

            @Override
            @Deprecated
            public void onFailure(Throwable error, String content) {
                refreshGrid.onRefreshComplete();
            }
        });
    }

    private void loadMore() {

        if(loadingState == 1) {
            moreDataText.setVisibility(View.GONE);
            moreLoadLayout.setVisibility(View.VISIBLE);
            loadingState = 2;

            // Incremented before sending. For example, after the first load pageNumber is 1, so
            // this request sends p=2.
            pageNumber++;
            AsyncHttpClient httpClient = new AsyncHttpClient();
            final RequestParams params = new RequestParams();
            params.put("g", "api");
            params.put("m", "brand");
            params.put("cid", categoryId);
            params.put("p", String.valueOf(pageNumber));
            httpClient.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler() {

                @Override
                @Deprecated
                public void onSuccess(String content) {
                    super.onSuccess(content);

                    // Reset before parsing, so a malformed page cannot stop later pages from
                    // loading.
                    loadingState = 1;

                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        JSONArray items = jsonObject.getJSONArray("data");
                        // Inserting at size() appends, so the new page follows the rows already
                        // shown.
                        adapter.items.addAll(adapter.items.size(), parseItems(items));
                        adapter.notifyDataSetChanged();

                        // Reached only when parsing succeeds. On a malformed page the footer keeps
                        // its loading layout and pageNumber keeps its increment.
                        moreDataText.setVisibility(View.VISIBLE);
                        moreLoadLayout.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                /** The page is asked for again at the next end of the list. */
                @Override
                @Deprecated
                public void onFailure(Throwable error, String content) {
                    loadingState = 1;
                    // Undoes the increment. If p=3 fails, pageNumber returns to 2 and the next
                    // attempt sends p=3 again.
                    pageNumber--;
                    moreDataText.setVisibility(View.VISIBLE);
                    moreLoadLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Fades an image in over 1000 ms only the first time its URI finishes loading. The URIs are
     * kept in a static synchronized list for the life of the process, so a recycled row that shows
     * an already seen image does not fade again.
     */
    private static class FadeInListener extends SimpleImageLoadingListener {
        static final List<String> animatedUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(uri, view, loadedImage);
            // Skips the fade when the load produced no bitmap.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !animatedUrls.contains(uri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
                    animatedUrls.add(uri);
                }
            }
        }
    }

    /**
     * Each element becomes a map of eight string fields. getString throws when a key is missing,
     * and the catch sits outside the loop, so parsing stops at the first bad element and returns
     * what came before it. For example, with 5 elements where the third lacks "banner", 2 maps are
     * returned.
     */
    private ArrayList<Map<String, String>> parseItems(JSONArray items) {
        ArrayList<Map<String, String>> maps = new ArrayList<Map<String, String>>();

        try {
            int stepsLength = items.length();
            for (int i = 0; i < stepsLength; ++i) {
                JSONObject step = items.getJSONObject(i);

                Map<String, String> map = new HashMap<String, String>();
                // 构建分类列表
                map.put("id", step.getString("id").toString());
                map.put("logo", step.getString("logo").toString());
                map.put("newpic", step.getString("newpic").toString());
                map.put("pic", step.getString("pic").toString());
                map.put("title", step.getString("title").toString());
                map.put("desc", step.getString("desc").toString());
                map.put("banner", step.getString("banner").toString());
                map.put("activityId", step.getString("activityId").toString());

                maps.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return maps;
    }

    /**
     * Holds the row maps and draws each one as a title, a description and a full-width image
     * loaded through the fragment's imageLoader and displayOptions.
     */
    private class CateListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Map<String, String>> items;
        private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInListener();

        public CateListAdapter(Context con) {
            this.context = con;
        }

        /**
         * Keeps the caller's list itself, not a copy, and does not notify. Callers either attach
         * the adapter afterwards or call notifyDataSetChanged.
         */
        public void setItems(ArrayList<Map<String, String>> items) {
            this.items = items;
        }

        /**
         * Appends to the current list and redraws. setItems must have run first.
         */
        public void addItems(ArrayList<Map<String, String>> items) {
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The list must be set before the adapter is attached to a view, or this call fails.
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row inflates the layout once and stores its views in a ViewHolder tag. A
            // recycled row reuses them without calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(this.context, R.layout.brand_cate_list_item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.imageView = (ImageView) convertView.findViewById(R.id.img);
                holder.descView = (TextView) convertView.findViewById(R.id.desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(this.items.get(position).get("title").toString());
            holder.descView.setText(this.items.get(position).get("desc").toString());
            imageLoader.displayImage(this.items.get(position).get("pic").toString(), holder.imageView, displayOptions, imageListener);

            //设置缩略图宽度
            ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
            // The image is screen-wide with a height of 40% of that, rounded up. For example, a
            // width of 1080 gives a height of ceil(432.0) = 432.
            layoutParams.width = (int)Math.ceil(screenWidth * 1);
            layoutParams.height = (int)Math.ceil(layoutParams.width * 0.4);
            holder.imageView.setLayoutParams(layoutParams);

            return convertView;
        }

        public class ViewHolder {
            private TextView titleView;
            private ImageView imageView;
            private TextView descView;
        }
    }
}
