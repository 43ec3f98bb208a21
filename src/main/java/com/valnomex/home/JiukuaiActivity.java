/*
 * Shows a two-column grid of goods loaded as JSON from the site's index.php, inside a fragment.
 * onCreate sets up the shared image loader and display options, and onCreateView builds the grid
 * and fires the first request. After that, each response reaches the adapter through parseItems. A
 * pull-down reloads the first page, and reaching the last item appends the next page. The fragment
 * fields pageNumber and loadingState are shared by the request callbacks. The adapter's items list
 * is set on the first response and later cleared, replaced or appended to by the other callbacks.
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
 * The screen fields are filled in onCreateView, and the image fields in onCreate, before any row
 * is drawn.
 */
public class JiukuaiActivity extends Fragment{
	private Context context;
	PullToRefreshHeadGridView pullToRefreshGridView;
	GridViewWithHeaderAndFooter gridView;
	RelativeLayout loadingLayout;
	/**
	 * Guards the end-of-list request, so a second next-page request cannot start while one is in
	 * flight.
	 */
	int loadingState=1;//1加载完成，2正在加载
	/**
	 * The last page number asked for. The first and pull-down requests send no page and count as
	 * page 1, so the first end-of-list request asks for p=2.
	 */
	int pageNumber=1;
	GoodsAdapter adapter;
	CircleProgressView progressView;
	WindowManager windowManager;
	/**
	 * Only the width is used later. It gives the square cell size in getView.
	 */
	int screenWidth;
	int screenHeight;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;
	View rootView;
	View spareView;
	   @Override  
	 public void onCreate(Bundle savedInstanceState) 
	 {  
	    super.onCreate(savedInstanceState); 
	    // The application context outlives the fragment's activity. It is used for the image
	    // loader's cache directory and for inflating rows in the adapter.
	    context=this.getActivity().getApplicationContext();
	    ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
	    ImageLoader.getInstance().init(config);
	    File wfile = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");  
	    // The memory cache is 2 * 1024 * 1024 = 2,097,152 bytes and the disk cache 50 MB. With
	    // LIFO order the images asked for last, which are usually the rows just scrolled into
	    // view, load first. The downloader waits 5,000 ms to connect and 30,000 ms to read.
	    ImageLoaderConfiguration cache = new ImageLoaderConfiguration.Builder(context)  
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
	            .diskCache(new UnlimitedDiskCache(wfile))  
	            .defaultDisplayImageOptions(DisplayImageOptions.createSimple())  
	            .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context, 5 * 1000, 30 * 1000))  
	            .writeDebugLogs() 
	            .build();  
	  
	  
	    //全局初始化此配置  
	    ImageLoader.getInstance().init(cache);  
	    imageLoader = ImageLoader.getInstance();  
	    // Shows a placeholder while loading and a fail image for an empty or failed URI. RGB_565
	    // decodes at 2 bytes a pixel, half the memory of ARGB_8888.
	    displayOptions = new DisplayImageOptions.Builder()  
	            .showImageOnLoading(R.drawable.image_indicator)  
	            .showImageForEmptyUri(R.drawable.image_fail)  
	            .showImageOnFail(R.drawable.image_fail) 
	            .cacheInMemory(true) 
	            .cacheOnDisk(true)  
	            .considerExifParams(true)  
	            .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)//设置图片的解码类型
	            .build();  
	}
	   // 图片首次显示时淡入
	   private static class FadeInDisplayListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {  
			  
	        /**
	         * Static and synchronized, so one list is shared by every listener instance and loader
	         * thread. A URI fades in only the first time it is shown while the process lives, and
	         * the list grows with each distinct URI.
	         */
	        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList());  
	  
	        @Override  
	        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {  
	            super.onLoadingComplete(imageUri, view, loadedBitmap);
	            // A null bitmap means nothing was loaded, so the URI is not recorded and can still
	            // fade in later.
	            if (loadedBitmap != null) {  
	                ImageView imageView = (ImageView) view;  
	                boolean firstDisplay = !displayedImages.contains(imageUri);  
	                if (firstDisplay) {  
	                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);  
	                    displayedImages.add(imageUri);  
	                }  
	            }  
	        }
}  
	 @Override  
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
	            Bundle savedInstanceState) {  
		 rootView = inflater.inflate(R.layout.activity_jiukuai, container,false);
		 // Screen size is read once, here. A rotation is only seen when the view is created again.
		 windowManager=(WindowManager)this.getActivity().getSystemService(Context.WINDOW_SERVICE);
		 screenWidth=windowManager.getDefaultDisplay().getWidth();
		 screenHeight=windowManager.getDefaultDisplay().getHeight();
		 loadingLayout=(RelativeLayout)rootView.findViewById(R.id.loadings);
		 LinearLayout top_layout=(LinearLayout)rootView.findViewById(R.id.toptop);
		 progressView=(CircleProgressView)rootView.findViewById(R.id.circleProgressbar);
		 pullToRefreshGridView=(PullToRefreshHeadGridView)rootView.findViewById(R.id.temaiggv);	
		 // The grid stays hidden, and the loading layout stays visible, until the first page has
		 // loaded and parsed, or has failed.
		 pullToRefreshGridView.setVisibility(View.GONE);
		 // The inner grid view receives the header, the footer and the column count, while the
		 // adapter and the listeners go on the pull-to-refresh wrapper.
		 gridView = pullToRefreshGridView.getRefreshableView();
		 //设置GridView的列数为2
		 gridView.setNumColumns(2);
		 adapter = new GoodsAdapter(context);
		 final ImageButton cate=(ImageButton)rootView.findViewById(R.id.sort);
			View lay1 = getLayoutInflater(null).inflate(R.layout.lay1, null, false);
		final TextView moredata=(TextView)lay1.findViewById(R.id.moredata);
			LinearLayout moreloads=(LinearLayout)lay1.findViewById(R.id.moreloads);
	        View top_null = getLayoutInflater(null).inflate(R.layout.top_null, null, false);
	        gridView.addHeaderView(top_null);
		        // The footer holds the "more" text and the loading row for next pages. It is
		        // passed as not selectable, and it stays hidden until the first response.
		        gridView.addFooterView(lay1, null, false);
	        lay1.setVisibility(View.GONE);
		 cate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(JiukuaiActivity.this.getActivity(),CateActivity.class);
				startActivity(intent);
			}
			
		});
		 final ImageButton carts=(ImageButton)rootView.findViewById(R.id.carts);
		 carts.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens the cart page as H5 with one extra parameter. Both trade callbacks ignore
				// the result.
				HashMap<String, String> exParams = new HashMap<String, String>();
				exParams.put("isv_code", "111");
				AlibcMyCartsPage myCartsPage = new AlibcMyCartsPage();
				AlibcShowParams showParams = new AlibcShowParams(OpenType.H5, true);
				 AlibcTrade.show(JiukuaiActivity.this.getActivity(), myCartsPage, showParams, null, exParams, new AlibcTradeCallback() {
				        @Override
				        public void onTradeSuccess(TradeResult result) { 
				        }
				        @Override
				        public void onFailure(int code, String msg) {
				        }
				 });
			}
			
		});
		 // The first load sends only g and m, which the other requests reuse. The callbacks run
		 // after onCreateView has returned.
		 AsyncHttpClient client = new AsyncHttpClient();
		 RequestParams params = new RequestParams();
		 params.put("g", "api");
		 params.put("m", "jiu");
		 client.get(getResources().getString(R.string.web)+"index.php", params,new AsyncHttpResponseHandler(){
			@Override @Deprecated  
			public void onSuccess(String res) {
			super.onSuccess(res);
		        try {
		        	
					// A missing "data" array or a body that is not JSON throws, and the catch
					// below turns that into the failure path.
					JSONObject  json=new JSONObject(res);
					JSONArray jsonArray=json.getJSONArray("data");
					 // The adapter has no items until this point. It is attached only after
					 // setItems, because getCount reads the list size.
					 adapter.setItems(parseItems(jsonArray));
					 pullToRefreshGridView.setAdapter(adapter);

				    lay1.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.GONE);
					 pullToRefreshGridView.setVisibility(View.VISIBLE);
					 progressView.stopAnimation();
		        }  
		        catch(JSONException e)  
		        {  
		            e.printStackTrace();  
		            // Reuses the failure handler, so a bad body gives the same empty, visible grid
		            // as a network error.
		            onFailure(e, res);
		        } 

			
			}

			// The grid shows with no rows, so that a pull asks again.
			@Override @Deprecated
			public void onFailure(Throwable error, String content) {
				// A fresh empty list rather than null, so getCount returns 0 and later clear or
				// addAll calls on items work.
				adapter.setItems(new ArrayList<Map<String, String>>());
				pullToRefreshGridView.setAdapter(adapter);
				lay1.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
				pullToRefreshGridView.setVisibility(View.VISIBLE);
				progressView.stopAnimation();
			}
		});

		
		//使用一个监听器来监听当用户刷新时获取最新数据的动作
		 pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
		 @Override
		 public void onPullDownToRefresh(PullToRefreshBase pullToRefreshBase) {
				AsyncHttpClient httpClient=new AsyncHttpClient();
				 RequestParams requestParams=new RequestParams(); 
				 requestParams.put("g", "api");
				 requestParams.put("m", "jiu");
					httpClient.get(getResources().getString(R.string.web)+"index.php", requestParams, new AsyncHttpResponseHandler(){
						@Override @Deprecated  
						public void onSuccess(String res) {
						super.onSuccess(res);
						// Reset before parsing, so the next end-of-list request asks for p=2
						// again. For example, after two next-page loads pageNumber is 3; a
						// pull-down success sets it to 1, and the following end-of-list load sends
						// p=2.
						pageNumber=1;
					        try {
					        	
								JSONObject  json=new JSONObject(res);
								JSONArray jsonArray=json.getJSONArray("data");
								 // setItems then swaps in the newly parsed list. On a JSON error
								 // the grid keeps its old rows.
								 adapter.items.clear();
								 adapter.setItems(parseItems(jsonArray));
								 adapter.notifyDataSetChanged();
					        }  
					        catch(JSONException e)  
					        {  
					            e.printStackTrace();  
					        } 
						 // Runs whether parsing succeeded or not, so the pull header always closes
						 // after a response.
						 pullToRefreshGridView.onRefreshComplete();
						}

						@Override @Deprecated
						public void onFailure(Throwable error, String content) {
							pullToRefreshGridView.onRefreshComplete();
						}
					});
		
			}
		 @Override
		 public void onPullUpToRefresh(PullToRefreshBase pullToRefreshBase) {
				
			}
		 });
		 //使用一个监听器来监听gridView当滑动到最后一个item时的滚动事件

		 pullToRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
		 @Override
		 public void onLastItemVisible() {
		 //当滚动到最后一个item时，加载下一页数据并通知适配器更新
			 if(loadingState==1){
		 		moredata.setVisibility(View.GONE);
		 		moreloads.setVisibility(View.VISIBLE);
		 		loadingState=2;	
			    
				 // Incremented before the request, so the page sent is the new value.
				 pageNumber++;
				 AsyncHttpClient httpClient=new AsyncHttpClient();
				 RequestParams requestParams=new RequestParams(); 
				 requestParams.put("g", "api");
				 requestParams.put("p",String.valueOf(pageNumber));
				 requestParams.put("m", "jiu");
				 httpClient.get(getResources().getString(R.string.web)+"index.php", requestParams, new AsyncHttpResponseHandler(){
					@Override @Deprecated  
					public void onSuccess(String res) {
					super.onSuccess(res);
					loadingState=1;
				        try {
				        	
							JSONObject  json=new JSONObject(res);
							JSONArray jsonArray=json.getJSONArray("data");
							 // Appends at the end, keeping earlier pages. Duplicate items from the
							 // server are not filtered.
							 adapter.items.addAll(adapter.items.size(), parseItems(jsonArray));
							 adapter.notifyDataSetChanged();
							 moredata.setVisibility(View.VISIBLE);
							 moreloads.setVisibility(View.GONE);
				        }  
				        catch(JSONException e)  
				        {  
				            e.printStackTrace();  
				        } 

					
					}

					// The page is asked for again at the next end of the list.
					@Override @Deprecated
					public void onFailure(Throwable error, String content) {
						loadingState=1;
						// Undoes the increment above, so the next attempt asks for the same page.
						pageNumber--;
						moredata.setVisibility(View.VISIBLE);
						moreloads.setVisibility(View.GONE);
					}
				});
			 }
			 }
		 });
		 pullToRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent=new Intent(JiukuaiActivity.this.getActivity(),ItemViewActivity.class);
				// Passes the row's "id" string to the item page. parseItems puts this key into
				// every row.
				intent.putExtra("id", ((HashMap)adapter.getItem(position)).get("id").toString());
				 startActivity(intent);
			}
			 
		 });  return  rootView;
	 }
	 //定义适配器的类
	 private class GoodsAdapter extends BaseAdapter {
		 /**
		  * Null until setItems is first called. The first-load callbacks set it before the adapter
		  * is attached.
		  */
		 private ArrayList<Map<String,String>> items;
		private Context context;
		/**
		 * One listener per adapter, but it shares the static list of images already shown.
		 */
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInDisplayListener();  
		public GoodsAdapter(Context context){
			super();
			this.context = context;
		}
		public void setItems(ArrayList<Map<String, String>> items) {
			this.items = items;
		}

		/**
		 * Appends to the current list, which must already be set, and refreshes the grid at once.
		 */
		public void addItems(ArrayList<Map<String, String>> items) {
			this.items.addAll(items);
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			//定义item的个数
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			//返回指定position对应的对象
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			//返回position
			return position;
		}
		public class ViewHolder{
			private TextView titleView;
			private ImageView imageView;
			private View bottomView;
			private TextView priceView;
			private TextView couponPriceView;
			private LinearLayout priceBottomLayout;
			private ImageView newsIcon;
		    private TextView quanPriceView,quanTitleView;
		    private LinearLayout quanLayout;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are built only when no recycled view is passed in. A recycled row brings its
			// holder back through the tag, so findViewById runs once per row view.
			ViewHolder viewHolder = null;
			//负责为每一个item准备视图
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(context,R.layout.home_item,null);
				viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img);
				viewHolder.bottomView = convertView.findViewById(R.id.itembottom);
				viewHolder.priceView = (TextView) convertView.findViewById(R.id.price);
				viewHolder.couponPriceView = (TextView) convertView.findViewById(R.id.coupon_price);
				viewHolder.priceBottomLayout = (LinearLayout) convertView.findViewById(R.id.price_bottom);
				viewHolder.newsIcon =  (ImageView) convertView.findViewById(R.id.news);
				viewHolder.quanLayout =  (LinearLayout)convertView.findViewById(R.id.quan);
				viewHolder.quanPriceView =  (TextView)convertView.findViewById(R.id.quan_price);
				viewHolder.quanTitleView =  (TextView)convertView.findViewById(R.id.quan_title);
				convertView.setTag(viewHolder);
			} else {
				//用getTag()取出
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Every branch sets visibility both ways, because a recycled row may still show the
			// icon or coupon block from an earlier item. A key missing from the map would throw
			// here, but parseItems fills all ten keys for each row it adds.
			if(items.get(position).get("times").equals("1")){
				viewHolder.newsIcon.setVisibility(View.VISIBLE);
			}else{
				viewHolder.newsIcon.setVisibility(View.GONE);
			}
			if(items.get(position).get("isq").equals("1")){
				viewHolder.quanLayout.setVisibility(View.VISIBLE);
				viewHolder.quanPriceView.setText(items.get(position).get("quan").toString());
			}else{
				viewHolder.quanLayout.setVisibility(View.GONE);
			}
			//对convertView视图上的各个控件进行赋值
			viewHolder.titleView.setText(items.get(position).get("title").toString());
			imageLoader.displayImage(items.get(position).get("pic_url").toString(), viewHolder.imageView,displayOptions,imageListener);
			ViewGroup.LayoutParams imageParams=viewHolder.imageView.getLayoutParams();
			 // Half the screen width, rounded up, gives a square image. For example, 1080 px gives
			 // 540 and 1081 px gives ceil(540.5) = 541. The title and price row get the same width
			 // so they line up under the image.
			 int nwidth=(int) Math.ceil(screenWidth*0.5);
			imageParams.width=nwidth;
	        imageParams.height=nwidth;
			viewHolder.imageView.setLayoutParams(imageParams);
			ViewGroup.LayoutParams titleParams=viewHolder.titleView.getLayoutParams();
			titleParams.width=nwidth;
			viewHolder.titleView.setLayoutParams(titleParams);
			viewHolder.priceView.setText("¥"+items.get(position).get("price").toString());
			viewHolder.couponPriceView.setText("¥"+items.get(position).get("coupon_price").toString());
			// Strikes through the original price, while the coupon price stays plain. setFlags
			// replaces all paint flags, which is why anti-aliasing is passed as well.
			viewHolder.priceView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG |Paint.STRIKE_THRU_TEXT_FLAG);
			ViewGroup.LayoutParams priceParams=viewHolder.priceBottomLayout.getLayoutParams();
			priceParams.width=nwidth;
			viewHolder.priceBottomLayout.setLayoutParams(priceParams);
			return convertView;
		}

	}
	 /**
	  * Turns each JSON object into a map of ten string fields. getString throws when a key is
	  * missing or null. The catch then stops the loop and returns the rows parsed so far, so one
	  * bad entry drops it and every entry after it. An empty array gives an empty list.
	  */
	 private ArrayList<Map<String,String>> parseItems(JSONArray temailist){
			//定义一个数组链表
			ArrayList<Map<String,String>> items = new ArrayList<Map<String, String>>();
			try{
			//得到数组的长度
			int len = temailist.length();

			for(int pos=0;pos<len;pos++){
				JSONObject jsonObject = temailist.getJSONObject(pos);
				//定义<String,String>的映射结构
				Map<String,String> item = new HashMap<String,String>();
				//按照键值对的方式将值加入到map中
				item.put("coupon_price",jsonObject.getString("coupon_price").toString());
				item.put("id",jsonObject.getString("id").toString());
				item.put("num_iid",jsonObject.getString("num_iid").toString());
				item.put("pic_url",jsonObject.getString("pic_url").toString());
				item.put("price",jsonObject.getString("price").toString());
				item.put("shop_type", jsonObject.getString("shop_type").toString());
				item.put("times", jsonObject.getString("times").toString());
				item.put("title", jsonObject.getString("title").toString());
				item.put("isq", jsonObject.getString("isq").toString());
				item.put("quan", jsonObject.getString("quan").toString());
				//添加到数组链表中
				items.add(item);
			}
			}catch (JSONException e){
				e.printStackTrace();
			}
			//放回这个映射数组
			return items;
		}
}
