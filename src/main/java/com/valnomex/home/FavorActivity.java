/*
 * Shows the favourites list that the server's favor API returns in a two-column pull-to-refresh
 * grid, and sends cookies through a PersistentCookieStore. It loads further pages as the end of
 * the grid comes into view, and lets the user pick items in an edit mode and delete them. onCreate
 * wires the views and listeners and makes the first request. loadFavorites fills and attaches the
 * adapter once, reloadFavorites replaces its rows on pull-down or after a delete, and loadNextPage
 * appends rows; parseItems turns every answer into maps of strings. The click handlers and
 * FavorAdapter.getView share editMode, selectedIds, page, canLoadMore and deleteButtonState.
 */
package com.valnomex.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnomex.R;
import com.valnomex.plug.CircleProgressView;
import com.valnomex.plug.HttpClientFactory;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavorActivity extends Activity {
			
	/**
	 * Wraps gridView and stays hidden behind loadingLayout until the first request answers.
	 */
	PullToRefreshHeadGridView pullRefreshGrid;
	DisplayImageOptions displayOptions;
 	ImageLoader imageLoader;
 	WindowManager windowManager ;
 	/**
 	 * Only screenWidth is read later, to size each cell to half the screen width.
 	 */
 	int screenWidth;
 	int screenHeight;
 	GridViewWithHeaderAndFooter gridView;
 	TextView moreDataText;
 	LinearLayout moreLoadsLayout;
 	String baseUrl;
 	FavorAdapter adapter;
 	Button deleteButton;
 	Animation showAnimation;
 	Animation hideAnimation;
 	RelativeLayout loadingLayout;
 	CircleProgressView progressView;
 	
 	// 1 = ready to load the next page, 2 = a page request is running
 	int canLoadMore = 1;
	/**
	 * Last page asked for. It is 1 after the first load or a reload, raised before a next-page
	 * request and lowered again if that request fails: after two successful scroll loads it is 3,
	 * and a failed third attempt goes to 4 and back to 3.
	 */
	int page = 1;
	
	/**
	 * While true, getView shows the selection overlay and a tap selects an item instead of opening
	 * it.
	 */
	Boolean editMode = false;
	/**
	 * Holds adapter positions, not item ids; the delete handler maps each one to its num_iid
	 * through adapter.getItem. It is emptied when edit mode ends or a delete answers.
	 */
	Set <Integer> selectedIds = new HashSet<Integer>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_favor);
        
        // Must run before getView uses imageLoader and displayOptions, which first happens once
        // loadFavorites attaches the adapter.
        initImageLoader();
        new FadeInImageListener();
        
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        
        ImageButton backButton = (ImageButton) findViewById(R.id.back);
        deleteButton = (Button) findViewById(R.id.delete);
        
        backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}	
		});
        
        // showAnimation is played by updateDeleteButton when the first item is picked;
        // hideAnimation is played wherever the button is hidden.
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.del_alpha_btn);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.del_alpha_btn1);
        
        loadingLayout = (RelativeLayout) findViewById(R.id.loadings);
        progressView = (CircleProgressView) findViewById(R.id.circleProgressbar); 
        
        pullRefreshGrid     = (PullToRefreshHeadGridView) findViewById(R.id.temaiggv);
        pullRefreshGrid.setVisibility(View.GONE);
        gridView = pullRefreshGrid.getRefreshableView();
        gridView.setNumColumns(2);
        
        // items is still null here, so getCount would throw; the adapter is attached to the grid
        // only after setItems in loadFavorites.
        adapter = new FavorAdapter(FavorActivity.this);
        
        
        
        // The footer holds the "more data" text and a loading row, whose visibility loadNextPage
        // swaps while a page request runs.
        View bottomView = View.inflate(this, R.layout.lay1, null);
        moreDataText = (TextView) bottomView.findViewById(R.id.moredata);
        moreLoadsLayout = (LinearLayout) bottomView.findViewById(R.id.moreloads); 
        
        
        View topView = View.inflate(this, R.layout.top_null, null);
        gridView.addHeaderView(topView);
        // Passing false as isSelectable keeps taps on the footer from reaching the item click
        // listener.
        gridView.addFooterView(bottomView, null, false);
        
        loadFavorites();
        
        // Only pull-down does anything; paging is driven by the last-item-visible listener below,
        // not by pull-up.
        pullRefreshGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				reloadFavorites();				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {}
        });
        
        pullRefreshGrid.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				loadNextPage();
			}
		});
        pullRefreshGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// In edit mode a tap toggles the position in selectedIds and updates only that
					// holder's icon, with no full redraw. updateDeleteButton then shows or hides
					// the delete button by whether any selection remains.
					if(editMode){
						ItemViewHolder holder = (ItemViewHolder) view.getTag();
						if(selectedIds.contains(position)){
							selectedIds.remove(position);
							holder.setChecked(false);
						}else {
							selectedIds.add(position);
							holder.setChecked(true);
						}
						updateDeleteButton();
					}else {
						// Opens the item with its "id" field, while deletion sends num_iid
						// instead.
						Intent intent = new Intent(FavorActivity.this, ItemViewActivity.class);
						Map<String, String> mapItem = (Map<String, String>) adapter.getItem(position);
						intent.putExtra("id", mapItem.get("id").toString());
						startActivity(intent);
					}
				}
			});
        
        final Button editButton = (Button) findViewById(R.id.favor_edit);
        
        // Leaving edit mode hides the delete button only when something was selected, because the
        // button is shown only then. It then clears the selection and redraws so every overlay
        // disappears.
        editButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(editMode){
					editMode = false;
					editButton.setText("编辑");
					if(selectedIds.size() != 0)
					{
						deleteButtonState = 0;
						deleteButton.clearAnimation();
						deleteButton.startAnimation(hideAnimation);
						deleteButton.setVisibility(View.GONE);
					}
					selectedIds.clear();
					adapter.notifyDataSetChanged();
				}else {
					editMode = true;
					editButton.setText("取消");
					adapter.notifyDataSetChanged();
				}
			}
		});
        
        deleteButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Joins num_iid values with a leading comma: picking items whose num_iid are 11
				// and 22 sends ",11,22" as itemid.
				String ids = "";
				for(Integer integer : selectedIds){
					Map<String, String> mapItem = (Map<String, String>) adapter.getItem(integer);
					ids += "," + mapItem.get("num_iid").toString();
				}
				
				// Every request builds a fresh client and attaches the cookie store, so cookies
				// carry over between requests.
				AsyncHttpClient client = new HttpClientFactory(FavorActivity.this).createClient();
				attachCookieStore(client); 
				RequestParams params = new RequestParams();
				params.put("itemid", ids);
				client.post(getResources().getString(R.string.web) + "index.php?g=api&m=favor&a=del", params, new AsyncHttpResponseHandler(){
						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							try {
								JSONObject jsonObject = new JSONObject(content);
								editMode = false;
			    				editButton.setText("编辑");
			    				if(selectedIds.size() != 0)
			    				{
			    					deleteButtonState = 0;
			    					deleteButton.clearAnimation();
			    					deleteButton.startAnimation(hideAnimation);
			    					deleteButton.setVisibility(View.GONE);
								}  
			    				selectedIds.clear();
			    				reloadFavorites();
			    				Toast.makeText(FavorActivity.this, jsonObject.getString("msg").toString(), Toast.LENGTH_LONG).show();
			    			}catch (JSONException e) {
			    				e.printStackTrace();
			    			}
						}
				});
			}
        });
    }
    
    private void loadFavorites(){
    	AsyncHttpClient client = new HttpClientFactory(this).createClient();
		attachCookieStore(client);  
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "favor");
		params.put("a", "item");
		// Asks without a "p" parameter, so the server's first page is returned.
		client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler(){
				@SuppressWarnings("deprecation")
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					// The spinner is hidden on both paths, so the screen never stays on the
					// loading view.
					loadingLayout.setVisibility(View.GONE);
					pullRefreshGrid.setVisibility(View.VISIBLE);
					progressView.stopAnimation();
					try {
						JSONObject jsonObject = new JSONObject(content);
						JSONArray jsonArray = jsonObject.getJSONArray("data");	
						// The adapter is attached only here and in onFailure, each time after
						// items has been set.
						adapter.setItems(parseItems(jsonArray));
						pullRefreshGrid.setAdapter(adapter);
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse error falls through to onFailure, so the user sees an empty grid
						// instead of the spinner.
						onFailure(e, content);
					}
				}

				/** The grid shows with no rows, so that a pull asks for the first page again. */
				@SuppressWarnings("deprecation")
				@Override
				public void onFailure(Throwable error, String content) {
					loadingLayout.setVisibility(View.GONE);
					pullRefreshGrid.setVisibility(View.VISIBLE);
					progressView.stopAnimation();
					// An empty list, not null, so that getCount returns 0.
					adapter.setItems(new ArrayList<Map<String, String>>());
					pullRefreshGrid.setAdapter(adapter);
				}
		});
    }
    
    /**
     * Unlike loadFavorites, this runs with the adapter already attached, so it swaps rows and
     * redraws. onRefreshComplete is called on success and on failure so the pull indicator always
     * closes.
     */
    private void reloadFavorites(){
		AsyncHttpClient client = new HttpClientFactory(this).createClient();
		attachCookieStore(client);  
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "favor");
		params.put("a", "item");
		client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler(){
				@SuppressWarnings("deprecation")
				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					// Reset before parsing, so the next scroll load asks for page 2 even if this
					// answer fails to parse.
					page = 1;
					try {
						JSONObject jsonObject = new JSONObject(content);
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						adapter.items.clear();
						adapter.setItems(parseItems(jsonArray));
						adapter.notifyDataSetChanged();;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					pullRefreshGrid.onRefreshComplete();
				}

				@SuppressWarnings("deprecation")
				@Override
				public void onFailure(Throwable error, String content) {
					pullRefreshGrid.onRefreshComplete();
				}
		});
	}
    
    /**
     * Copies ten string fields from each element; getString turns numbers into strings and throws
     * if a field is missing. The catch ends the loop, so the result holds only the elements before
     * the bad one: in a five-element array whose third element lacks "quan", two rows come back.
     * An empty array gives an empty list.
     */
    private ArrayList<Map<String, String>> parseItems(JSONArray jsonArray){
    	ArrayList<Map<String, String>> parseItems = new ArrayList<Map<String, String>>();
    	int length;
		try {
			length = jsonArray.length();
        	for (int i = 0; i < length; i++) {
        		JSONObject jsonObjectItem = (JSONObject) jsonArray.getJSONObject(i);
        		
        		Map<String, String> map = new HashMap<String, String>();
        		map.put("coupon_price", jsonObjectItem.getString("coupon_price").toString());
        		map.put("id", jsonObjectItem.getString("id").toString());
                map.put("num_iid", jsonObjectItem.getString("num_iid").toString());
                map.put("pic_url", jsonObjectItem.getString("pic_url").toString());
                map.put("price", jsonObjectItem.getString("price").toString());
                map.put("shop_type", jsonObjectItem.getString("shop_type").toString());
                map.put("times", jsonObjectItem.getString("times").toString());
                map.put("title", jsonObjectItem.getString("title").toString());
                map.put("isq", jsonObjectItem.getString("isq").toString());
                map.put("quan", jsonObjectItem.getString("quan").toString());
                parseItems.add(map);
        	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return parseItems; 
    }
    
    /**
     * Runs each time the last item scrolls into view, which can happen many times while one
     * request is still running.
     */
    private void loadNextPage(){
    	// Guard against overlapping page requests: the flag goes to 2 here and back to 1 in
    	// onSuccess or onFailure.
    	if(canLoadMore == 1){
			moreDataText.setVisibility(View.GONE);
			moreLoadsLayout.setVisibility(View.VISIBLE);
			canLoadMore = 2;
			// Raised before the request, so "p" names the page being asked for.
			page++;
			AsyncHttpClient client = new HttpClientFactory(this).createClient();
			attachCookieStore(client);  
			RequestParams params = new RequestParams();
			params.put("g", "api");
			params.put("m", "favor");
			params.put("a", "item");
			params.put("p", String.valueOf(page));
			client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler(){
					@SuppressWarnings("deprecation")
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						// Reset before parsing, so a malformed answer still lets the next scroll
						// try again.
						canLoadMore = 1;
						try {
							JSONObject jsonObject = new JSONObject(content);
							JSONArray jsonArray = jsonObject.getJSONArray("data");
							// New rows go after the existing ones, so earlier positions, and the
							// positions held in selectedIds, keep pointing at the same items.
							adapter.items.addAll(adapter.items.size(), parseItems(jsonArray));
							adapter.notifyDataSetChanged();
							
							moreDataText.setVisibility(View.VISIBLE);
							moreLoadsLayout.setVisibility(View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					/** The page is asked for again at the next end of the list. */
					@SuppressWarnings("deprecation")
					@Override
					public void onFailure(Throwable error, String content) {
						canLoadMore = 1;
						page--;
						moreDataText.setVisibility(View.VISIBLE);
						moreLoadsLayout.setVisibility(View.GONE);
					}
			});
		}
    }
    /**
     * Sets up the shared ImageLoader: a 2 MB memory cache limited by use frequency, a disk cache
     * in the directory from StorageUtils.getOwnCacheDirectory, three download threads, newest
     * requests first, and 5 s connect and 30 s read timeouts. displayOptions shows a placeholder
     * while loading and a failure image for empty or failed URIs, caches in memory and on disk,
     * and decodes to RGB_565, which uses two bytes per pixel instead of four.
     */
    private void initImageLoader()
    {
    	ImageLoaderConfiguration defaultConfig =  ImageLoaderConfiguration.createDefault(this);
    	ImageLoader.getInstance().init(defaultConfig);
        
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "imageloader/Cache");
        
    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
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
		.imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(this, 5000,
				30000)).writeDebugLogs().build();
    	
		ImageLoader.getInstance().init(config);
		imageLoader =  ImageLoader.getInstance();
		
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_indicator).showImageForEmptyUri(R.drawable.image_fail)
		.showImageOnFail(R.drawable.image_fail).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
    }
    
    // Fades an image in the first time its URL is displayed
    private static class FadeInImageListener extends  SimpleImageLoadingListener {

		/**
		 * Static, so all listener instances share it; it grows by one entry per distinct URL, and
		 * contains scans the whole list.
		 */
		final static List<String> loadedUrls = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !loadedUrls.contains(imageUri);
				if (firstDisplay) {
					// Fades in over 1000 ms, only the first time each URL completes.
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
					loadedUrls.add(imageUri);
				}
			}
		}
	}
    
    /**
     * Each row is a map produced by parseItems. setItems must be called before the adapter is
     * attached to the grid.
     */
    private class FavorAdapter extends BaseAdapter {		
		
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInImageListener();

		private Context context;
		private ArrayList<Map<String, String>> items;
		
		/**
		 * Keeps the given list itself and does not redraw; callers follow it with
		 * notifyDataSetChanged or setAdapter.
		 */
		public void setItems(ArrayList<Map<String, String>> items)
		{
			this.items = items;
		}
		
		public void addItems(ArrayList<Map<String, String>> newItems)
		{
			items.addAll(newItems);
			this.notifyDataSetChanged();
		}
		       
		public FavorAdapter(Context context) {
			super();
			this.context = context;			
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
			// The position doubles as the id, because rows carry no numeric key here.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder;
			
			// A holder is created once per inflated view and kept in its tag, so recycled views
			// skip the findViewById lookups.
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = View.inflate(context, R.layout.favor_item,
						null);
				
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.image = (ImageView) convertView.findViewById(R.id.img);
				holder.itemBottom = convertView.findViewById(R.id.itembottom);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.couponPrice = (TextView) convertView.findViewById(R.id.coupon_price);
				holder.priceBottom= (LinearLayout) convertView.findViewById(R.id.price_bottom);
				holder.newBadge = (ImageView) convertView.findViewById(R.id.news);
				holder.quanLayout = (LinearLayout) convertView.findViewById(R.id.quan);
				holder.quanPrice = (TextView) convertView.findViewById(R.id.quan_price);
				holder.quanTitle = (TextView) convertView.findViewById(R.id.quan_title);
				holder.editModeLayout = (LinearLayout) convertView.findViewById(R.id.editmode);
				holder.editIcon = (ImageView) convertView.findViewById(R.id.edit_ic);
				convertView.setTag(holder);
			}else{
				holder = (ItemViewHolder) convertView.getTag();
			}
			
			// Sets the overlay and check icon on every bind, so a recycled view never keeps the
			// previous row's check state.
			if(editMode){
				holder.editModeLayout.setVisibility(View.VISIBLE);
				if(selectedIds.contains(position)){
					holder.setChecked(true);
				}else {
					holder.setChecked(false);
				}
			}else{
				holder.editModeLayout.setVisibility(View.GONE);
			}
			
			
			// "times" equal to "1" shows the new badge, and "isq" equal to "1" shows the quan
			// price; these are compared as strings.
			if(items.get(position).get("times").equals("1")){
				holder.newBadge.setVisibility(View.VISIBLE);
			}else{
				holder.newBadge.setVisibility(View.GONE);
			}
			
			if(items.get(position).get("isq").equals("1")){
				holder.quanLayout.setVisibility(View.VISIBLE);
				holder.quanPrice.setText(items.get(position).get("quan").toString());
			}else{
				holder.quanLayout.setVisibility(View.GONE);
			}
			
			holder.title.setText(items.get(position).get("title").toString());
			
			// Only reload the image when the recycled view shows another URL
			if(!items.get(position).get("pic_url").toString().equals(holder.image.getTag())){
				imageLoader.displayImage(items.get(position).get("pic_url").toString(), holder.image,
						displayOptions, imageListener);	
				holder.image.setTag(items.get(position).get("pic_url").toString());
			}
			
			ViewGroup.LayoutParams imgLp = holder.image.getLayoutParams();
			// Half the screen width, rounded up: 1080 gives 540 and 1081 gives 541. The image is
			// square, and the title and price row take the same width.
			int picW = (int) Math.ceil( screenWidth * 0.5);
			imgLp.width = picW;
			imgLp.height = picW;
			holder.image.setLayoutParams(imgLp);
			
			ViewGroup.LayoutParams txtLp = holder.title.getLayoutParams();
			txtLp.width = picW;
			holder.title.setLayoutParams(txtLp);
			
			holder.price.setText("¥" + items.get(position).get("price").toString());
			holder.couponPrice.setText("¥" + items.get(position).get("coupon_price").toString());
			// Strike-through on price only, so coupon_price reads as the current price.
			holder.price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG); 
			
			ViewGroup.LayoutParams bottomLp = holder.priceBottom.getLayoutParams();
			bottomLp.width = picW;
			holder.priceBottom.setLayoutParams(bottomLp);
			
			
			ViewGroup.LayoutParams editModeLp = holder.editModeLayout.getLayoutParams();
			// Makes the overlay span image, title and price row, using the heights from this
			// view's last layout pass.
			editModeLp.height = holder.image.getHeight() + holder.title.getHeight() + holder.priceBottom.getHeight();
			holder.editModeLayout.setLayoutParams(editModeLp);
			return convertView;
		}	
	}
    
    /**
     * Each call makes a new PersistentCookieStore, which loopj backs with SharedPreferences, so
     * every client reads the same stored cookies.
     */
    protected void attachCookieStore(AsyncHttpClient client)
	{
		client.setCookieStore(new PersistentCookieStore(this));
	}
    
    // 1 while the delete button is shown
    int deleteButtonState = 0;
    
    /**
     * An inner class so that setChecked can reach getResources. Its checked flag describes only
     * the row this view last showed.
     */
    class ItemViewHolder implements Checkable {
    	TextView title;
		ImageView image;
		View itemBottom;
		TextView price;
		TextView couponPrice;
		LinearLayout priceBottom;
		ImageView newBadge;
		LinearLayout quanLayout;
		TextView quanTitle;
		TextView quanPrice;
		LinearLayout editModeLayout;
		ImageView editIcon;
		private boolean checked = false;
		
		public ItemViewHolder() {}
		
		@Override
		public void setChecked(boolean checked) {
			this.checked = checked;
			// Guards a holder whose icon was not found in the layout.
			if(editIcon != null)
			{
				if(this.checked){
					editIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_collect_press));
				}else {
					editIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_collect_nor));
				}
			}
		}
		@Override
		public boolean isChecked() {
			return checked;
		}
		@Override
		public void toggle() {
			setChecked(!checked); 
		}
	}
    
    /**
     * The show branch runs only when the state goes from 0 to 1, so picking more items does not
     * replay the animation. The hide branch runs whenever the selection is empty.
     */
    private void updateDeleteButton(){
    	if(selectedIds.size() != 0)
		{
			if(deleteButtonState == 0){
				deleteButtonState = 1;
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.clearAnimation();
				deleteButton.startAnimation(showAnimation);
			}
		}else{
			deleteButtonState = 0;
			deleteButton.clearAnimation();
			deleteButton.startAnimation(hideAnimation);
			deleteButton.setVisibility(View.GONE);
		}
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// onPause and onResume are paired so that Umeng analytics can time each visit to this
		// screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
