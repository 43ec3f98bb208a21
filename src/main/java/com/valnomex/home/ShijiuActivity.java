/*
 * A fragment that shows a two-column grid of products fetched from the server's index.php with
 * g=api and m=shijiu, with pull-down refresh and paging at the end of the list. onCreate sets up
 * the global ImageLoader and display options. onCreateView wires the views, sends the first
 * request and registers the listeners. Every response goes through parseItems into string maps
 * held by HomeItemAdapter, whose getView binds them. The refresh and load-more handlers change the
 * adapter's items list in place, and loadMoreState and pageNumber keep paging requests one at a
 * time.
 */
package com.valnomex.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.valnomex.R;
import com.valnomex.plug.CircleProgressView;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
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

/**
 * Fragment host for the grid; the views and counters below are set in onCreateView and read by the
 * network callbacks and the adapter.
 */
public class ShijiuActivity extends Fragment {

	WindowManager windowManager;
	
	GridViewWithHeaderAndFooter gridView;
	PullToRefreshHeadGridView refreshGridView;
	HomeItemAdapter itemAdapter;

	private Context context;
	
	RelativeLayout loadingLayout;
	View rootView;
	View placeholderView;
	CircleProgressView progressView;

	/**
	 * 1 means no page request is in flight and 2 means one is. onLastItemVisible only starts a
	 * request at 1, and both of its handlers set it back to 1.
	 */
	int loadMoreState = 1;
	/**
	 * Number of the last page shown. The first load and the refresh send no p and count as page 1;
	 * load-more raises it before its request and lowers it again on failure.
	 */
	int pageNumber = 1;
	
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	
	int screenWidth;
	int screenHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application context is kept for the image loader and the adapter's inflation.
		context = getActivity().getApplicationContext();
		int memoryCacheSize;
		long discCacheSize;
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
		ImageLoader.getInstance().init(config);
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
		// 2048 * 1024 = 2,097,152 bytes (2 MB) of memory cache; 50 * 1024 * 1024 = 52,428,800
		// bytes of disk cache, which fits the int cast below.
		memoryCacheSize = (2048 * 1024);
        discCacheSize = 50 * 1024 * 1024;
        
        // Decoded bitmaps kept in memory are limited to 480x800, with three download threads. LIFO
        // order loads the most recently requested image first, and disk files are named by the MD5
        // of the URI.
        config = new ImageLoaderConfiguration.Builder(context) 
        	.memoryCacheExtraOptions(480, 800)
        	.threadPoolSize(3)  
        	.threadPriority(3)
            .denyCacheImageMultipleSizesInMemory()  
            .memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize))
            .memoryCacheSize(memoryCacheSize)    
            .diskCacheSize(((int)discCacheSize))
            .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .diskCacheFileCount(100)
            .diskCache(new UnlimitedDiskCache(cacheDir))
            .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
            .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context, 5 * 1000, 30 * 1000)) // connectTimeout (5 s), readTimeout (30 s)超时时间
            .writeDebugLogs()  
            .build(); 

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
		
		imageLoader = ImageLoader.getInstance();

		// Per-image options: placeholder while loading, fail image for an empty or failed URI,
		// caching in memory and on disk. RGB_565 uses 2 bytes per pixel instead of 4.
		displayOptions = new DisplayImageOptions.Builder()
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
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container.
		rootView = layoutInflater.inflate(R.layout.activity_shijiu, viewGroup, false);
		
		windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		// screenWidth is read later by getView to size each cell to half the screen.
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
		loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadings);
	
		progressView = (CircleProgressView) rootView.findViewById(R.id.circleProgressbar);
		refreshGridView=(PullToRefreshHeadGridView) rootView.findViewById(R.id.temaiggv);
		// The grid stays hidden, with the loading layout showing, until the first request answers.
		refreshGridView.setVisibility(View.GONE);
		
		// Header, footer and column count go on the inner grid, while adapter and listeners go on
		// the pull-to-refresh wrapper.
		gridView = (GridViewWithHeaderAndFooter)refreshGridView.getRefreshableView();
		gridView.setNumColumns(2);
		itemAdapter = new HomeItemAdapter(context);
		
		ImageButton filterButton = (ImageButton) rootView.findViewById(R.id.sort);//筛选
		
		// Footer row with two states: moredata while idle and moreload while a page is loading.
		View footerViewMore = getLayoutInflater(null).inflate(R.layout.lay1, null,false);
		final TextView moredata = (TextView)footerViewMore.findViewById(R.id.moredata);
		final LinearLayout moreload = (LinearLayout)footerViewMore.findViewById(R.id.moreloads);
		
		// Inflated from top_null and added as the grid's header, above the first row.
		View footerView = getLayoutInflater(null).inflate(R.layout.top_null, null,false);
		gridView.addHeaderView(footerView);
		// A null data object and false make the footer unselectable; it stays hidden until the
		// first answer, success or failure, arrives.
		gridView.addFooterView(footerViewMore, null, false);
		footerViewMore.setVisibility(View.GONE);
		
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CateActivity.class);
				startActivity(intent);
			}
		});
		
		//打开购物车
		ImageButton cartsButton = (ImageButton) rootView.findViewById(R.id.carts);
		cartsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cart opens as an H5 page with these extra parameters; both callbacks are
				// empty, so the outcome is not handled here.
				Map<String, String> exParams = new HashMap<String, String>();
				exParams.put("isv_code", "111");

				AlibcMyCartsPage cartsPage = new AlibcMyCartsPage();
				AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, true);

				AlibcTrade.show(getActivity(), cartsPage, showParams, null, exParams, new AlibcTradeCallback() {
					@Override
					public void onTradeSuccess(TradeResult tradeResult) {}
					@Override
					public void onFailure(int code, String msg) {}
				});
			}
		});
		
		//首次加载数据
		AsyncHttpClient client = new AsyncHttpClient();
		// The first load sends no p parameter, so the server's default page fills the grid.
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "shijiu");
		
		// The loader is hidden before parsing. On a JSONException, as on a failed request, the
		// grid is shown with no rows.
		client.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler() {
					@SuppressWarnings("deprecation")
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						loadingLayout.setVisibility(View.GONE);
						refreshGridView.setVisibility(View.VISIBLE);
						progressView.stopAnimation();
						try {
							JSONObject jsonObject = new JSONObject(content);
							JSONArray jsonData = jsonObject.getJSONArray("data");
							itemAdapter.setItems(parseItems(jsonData));
							refreshGridView.setAdapter(itemAdapter);
							footerViewMore.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							e.printStackTrace();
							onFailure(e, content);
						}
					}

					// A pull asks again.
					@SuppressWarnings("deprecation")
					@Override
					public void onFailure(Throwable error, String content) {
						loadingLayout.setVisibility(View.GONE);
						refreshGridView.setVisibility(View.VISIBLE);
						progressView.stopAnimation();
						// An empty list is set so that getCount has a list to size when the
						// adapter is attached.
						itemAdapter.setItems(new ArrayList<Map<String, String>>());
						refreshGridView.setAdapter(itemAdapter);
						footerViewMore.setVisibility(View.VISIBLE);
					}
		});
		
		// A pull replaces the whole list with the first page; nothing happens on pull-up.
		refreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				//刷新
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("g", "api");
				params.put("m", "shijiu");
				
				client.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler() {

					@SuppressWarnings("deprecation")
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						// Resetting to 1 makes the next load-more ask for p=2.
						pageNumber = 1;
						try {
							JSONObject jsonObject = new JSONObject(content);
							JSONArray jsonData = jsonObject.getJSONArray("data");
							// The grid is only visible after the first answer, and by then
							// setItems has run, so items is not null here.
							itemAdapter.items.clear();
							itemAdapter.setItems(parseItems(jsonData));
							itemAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Ends the pull indicator whether or not parsing succeeded.
						refreshGridView.onRefreshComplete();
					}

					@SuppressWarnings("deprecation")
					@Override
					public void onFailure(Throwable error, String content) {
						refreshGridView.onRefreshComplete();
					}
				});
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				
			}
		});

		//加载更多
		refreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Example: with pageNumber 1 and state 1, the footer switches to its loading view,
				// state becomes 2 and p=2 is requested. Further end-of-list callbacks are ignored
				// until the answer resets the state.
				if (loadMoreState == 1) {
					moredata.setVisibility(View.GONE);
					moreload.setVisibility(View.VISIBLE);
					loadMoreState = 2;
					pageNumber = pageNumber + 1;
					AsyncHttpClient client = new AsyncHttpClient();
					RequestParams params = new RequestParams();
					params.put("g", "api");
					params.put("p", String.valueOf(pageNumber));
					params.put("m", "shijiu");
					
					client.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler() {
								@SuppressWarnings("deprecation")
								@Override
								public void onSuccess(String content) {
									super.onSuccess(content);
									loadMoreState = 1;
									try {
										JSONObject jsonObject = new JSONObject(
												content);
										JSONArray jsonData = jsonObject
												.getJSONArray("data");
										// Inserting at size() appends the new page after the rows
										// already shown.
										itemAdapter.items.addAll(
												itemAdapter.items.size(),
												parseItems(jsonData));
										itemAdapter.notifyDataSetChanged();
										moredata.setVisibility(View.VISIBLE);
										moreload.setVisibility(View.GONE);
									
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								// The page is asked for again at the next end of the list.
								@SuppressWarnings("deprecation")
								@Override
								public void onFailure(Throwable error, String content) {
									loadMoreState = 1;
									// Example: if p=3 fails, pageNumber drops back to 2, so the
									// next end-of-list request asks for p=3 again.
									pageNumber = pageNumber - 1;
									moredata.setVisibility(View.VISIBLE);
									moreload.setVisibility(View.GONE);
								}
							});

				}
			}
		});
        
		refreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id ) {//浏览打开详细
				Intent intent = new Intent(getActivity(), ItemViewActivity.class);
				// The id string of the map at the clicked position is passed to the detail screen
				// as the "id" extra.
				intent.putExtra("id", ((HashMap<String, String>) itemAdapter.getItem(position)).get("id").toString());
				startActivity(intent);
			}
		});
		return rootView;
	}
	

	
	/**
	 * 图片首次加载完成后显示淡入动画（透明到不透明）
	 */
	private static class FadeInImageListener extends SimpleImageLoadingListener {
		/**
		 * Static, so it is shared by every adapter instance, and synchronized because loader
		 * callbacks add to it. Entries are never removed in this code, so each URI fades in only
		 * the first time it loads in the process.
		 */
		static final List<String> displayedUris = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, imageView, loadedImage);
			// Null bitmaps are skipped, and the fade runs once per URI over 1000 ms.
			if (loadedImage != null) {
				boolean firstDisplay = !displayedUris.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedUris.add(imageUri);
				}
			}
		}
	}


	/**
	 * Copies ten string fields of each JSON object into a map, in order. A missing field throws,
	 * and the catch returns the rows parsed before it; for example, if the third object lacks
	 * "quan", two rows come back. An empty array gives an empty list.
	 */
	private ArrayList<Map<String, String>> parseItems(JSONArray jsonArray) {
		ArrayList<Map<String, String>> itemsArrayList = new ArrayList<Map<String, String>>();
		try {
			int length = jsonArray.length();
			for(int i=0;i<length;i++){	
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, String> map = new HashMap<String, String>();
				map.put("coupon_price",jsonObject.getString("coupon_price").toString());
				map.put("id",jsonObject.getString("id").toString());
				map.put("num_iid",jsonObject.getString("num_iid").toString());
				map.put("pic_url",jsonObject.getString("pic_url").toString());
				map.put("price",jsonObject.getString("price").toString());
				map.put("shop_type",jsonObject.getString("shop_type").toString());
				map.put("times",jsonObject.getString("times").toString());
				map.put("title",jsonObject.getString("title").toString());
				map.put("isq",jsonObject.getString("isq").toString());
				map.put("quan",jsonObject.getString("quan").toString());
				itemsArrayList.add(map);
			}
			return itemsArrayList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return itemsArrayList;
	}
	
	/**
	 * Binds item maps to grid cells. items must be set through setItems before the adapter is
	 * attached, since getCount reads its size. The fragment's handlers also change items directly
	 * and then call notifyDataSetChanged.
	 */
	private class HomeItemAdapter extends BaseAdapter {
		
		private Context context;
		
		public HomeItemAdapter(Context context){
			this.context = context;
		}

		private ArrayList<Map<String, String>> items;
		
		public void setItems(ArrayList<Map<String, String>> items){
			this.items = items;
		}
		
		/**
		 * Appends to the current list, which therefore must already be set, and redraws.
		 */
		public void addItems(ArrayList<Map<String, String>> items) {
			this.items.addAll(items);
			notifyDataSetChanged();
		}
		
		/**
		 * One listener per adapter; the record of which URIs have already faded in lives in
		 * FadeInImageListener's static list.
		 */
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInImageListener();
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			// Views are looked up only when a cell is first inflated; recycled cells get them back
			// from the tag.
			if (convertView == null) {
				holder = new ItemViewHolder();
				
				convertView = View.inflate(context, R.layout.home_item, null);
				
				holder.titleView = (TextView) convertView.findViewById(R.id.title);
				holder.imageView = (ImageView) convertView.findViewById(R.id.img);
				
				holder.bottomView = convertView.findViewById(R.id.itembottom);
				
				holder.priceView = (TextView) convertView.findViewById(R.id.price);
				holder.couponPriceView = (TextView) convertView.findViewById(R.id.coupon_price);
				holder.priceBottomLayout = (LinearLayout) convertView.findViewById(R.id.price_bottom);
				
				
				holder.newsView = (ImageView) convertView.findViewById(R.id.news);

				holder.quanLayout = (LinearLayout) convertView.findViewById(R.id.quan);
				holder.quanPriceView = (TextView) convertView.findViewById(R.id.quan_price);
				holder.quanTitleView = (TextView) convertView.findViewById(R.id.quan_title);
				
				convertView.setTag(holder);
			}else{
				 holder = (ItemViewHolder) convertView.getTag();
			}
			
			// Visibility is set in both branches because a recycled cell keeps whatever the
			// previous row left. "times" equal to "1" shows the badge.
			if (this.items.get(position).get("times").equals("1")) {
				holder.newsView.setVisibility(View.VISIBLE);
			}else{
				holder.newsView.setVisibility(View.GONE);
			}
			// When "isq" is "1", the coupon block is shown with the "quan" text; otherwise it is
			// hidden and its text is left as it was.
			if (this.items.get(position).get("isq").equals("1")) {
				holder.quanLayout.setVisibility(View.VISIBLE);
				holder.quanPriceView.setText(this.items.get(position).get("quan").toString());
			}else{
				holder.quanLayout.setVisibility(View.GONE);
			}
			
			holder.titleView.setText(this.items.get(position).get("title").toString());
			imageLoader.displayImage(this.items.get(position).get("pic_url").toString(), holder.imageView, displayOptions,this.imageListener);
			
			ViewGroup.LayoutParams para;
			para = holder.imageView.getLayoutParams();
			// Example: screenWidth 1080 gives ceil(540.0) = 540, and 1081 gives ceil(540.5) = 541.
			// The image, title and price row all take this width.
			int imagesize = (int) Math.ceil(screenWidth * 0.5);
			para.width = imagesize;
			para.height = imagesize;
			holder.imageView.setLayoutParams(para);
			
			para = holder.titleView.getLayoutParams();
			para.width = imagesize;
			holder.titleView.setLayoutParams(para);
			
			
			// char + String concatenates, so the text is the yen sign followed by the price.
			holder.priceView.setText('\u00A5' + this.items.get(position).get("price").toString());
			holder.couponPriceView.setText('\u00A5' + this.items.get(position).get("coupon_price").toString() );
			
			// setFlags replaces every paint flag with strike-through plus anti-aliasing, which
			// marks the original price as crossed out.
			holder.priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			
			
			para = holder.priceBottomLayout.getLayoutParams();
			para.width = imagesize;
			holder.priceBottomLayout.setLayoutParams(para);
			
			
			return convertView;
		}
		
		
		/**
		 * Holds the views looked up once per inflated cell; it is stored as the cell's tag.
		 */
		public class ItemViewHolder {
			private ImageView imageView;
			private TextView titleView;
			private View bottomView;
			private TextView priceView;
			private TextView couponPriceView;
			private LinearLayout priceBottomLayout;
			private ImageView newsView;
			private LinearLayout quanLayout;
			private TextView quanPriceView;
			private TextView quanTitleView;
		}
	}

	
}
