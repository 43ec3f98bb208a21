/*
 * Shows a one-column, pull-to-refresh list of coupon goods fetched as JSON from the app's web
 * server, via index.php with g=api, m=quan and a sort key. Four request paths share one adapter
 * and its paging state: the first load in onCreateView, pull-down refresh, load-more when the last
 * row shows, and a re-sort from the header's sort popup. Each successful response goes through
 * parseGoods into GoodsAdapter's list of string maps. Refresh and re-sort reset pageNumber to 1,
 * load-more steps it forward, and sortType is sent on every request. onCreate must run first,
 * since it sets up the image loader and display options that getView uses.
 */
package com.valnomex.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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
import com.valnomex.font.FontelloModule;
import com.valnomex.plug.CircleProgressView;
import com.valnomex.plug.SortPopupWindow;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.widget.IconTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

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

public class QuanActivity extends Fragment{

	/**
	 * Shared image loader and row display options, both set in onCreate and read by
	 * GoodsAdapter.getView for every row image.
	 */
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions;

	/**
	 * loadState is 1 when a load-more request may start and 2 while one is in flight; pageNumber
	 * is the last page in the list, so the next load-more asks for pageNumber + 1.
	 */
	int loadState = 1, pageNumber = 1;
	/**
	 * Current sort code, set by the sort popup and sent through sortKey on the first load, on
	 * every refresh and on every load-more.
	 */
	int sortType = 0;
	PullToRefreshHeadGridView pullRefreshView;
	GridViewWithHeaderAndFooter gridView;
	GoodsAdapter goodsAdapter;
	/**
	 * Display size in pixels, read once in onCreateView; screenWidth sizes each row's image and
	 * its progress bar.
	 */
	int screenWidth,screenHeight;
	WindowManager windowManager;
	View footerView,rootView,placeholderView;
	CircleProgressView progressView;
	RelativeLayout loadingLayout;
	private boolean isLoading = false;
	/**
	 * Index of the first visible row at the previous scroll callback, not a pixel offset; onScroll
	 * compares the new index against it to tell scroll direction.
	 */
	private int lastScrollY;
	Animation showAnimation, hideAnimation;
	private int scrollState = 0;//0 顶栏显示 1 顶栏隐藏
	/**
	 * Application context from the host activity, used for the animations, the adapter's row
	 * inflation and the image loader setup.
	 */
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every QuanActivity instance runs this, and QuanMainActivity creates seven of them, so
		// the process-wide ImageLoader from ImageLoader.getInstance() is configured again for each page.
		Iconify.with(new FontelloModule());
		context = getActivity().getApplicationContext();
		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(context);
		ImageLoader.getInstance().init(config);
		// Disk cache directory handed to the UnlimitedDiskCache in the builder below.
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
		// Fuller configuration: three loader threads, a 2 MB frequency-limited memory cache, a 50
		// MB disk size setting with MD5-named files in cacheDir, LIFO order so the most recently
		// requested images start first, and 5 s connect and 30 s read timeouts.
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
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
				.writeDebugLogs()
				.build();


		ImageLoader.getInstance().init(cacheConfig);
		imageLoader = ImageLoader.getInstance();
		// Rows show image_indicator while loading and image_fail for an empty or failed URL;
		// RGB_565 stores 2 bytes per pixel, so a 411 x 411 row image takes about 338 KB instead of
		// about 676 KB at 4 bytes.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_indicator)
				.showImageForEmptyUri(R.drawable.image_fail).showImageOnFail(R.drawable.image_fail)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_quan, container, false);

		// Slide animations for the top bar: showAnimation plays when the bar comes back and
		// hideAnimation when it leaves, both started from onScroll below.
		showAnimation = AnimationUtils.loadAnimation(context,R.anim.animaition_translate);
		hideAnimation = AnimationUtils.loadAnimation(context,R.anim.animaition_translate_from);
		windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
		loadingLayout = (RelativeLayout)rootView .findViewById(R.id.loadings);
		// Top bar that the scroll listener hides and shows; it is final so the anonymous listener
		// can capture it.
		final LinearLayout topLayout  = (LinearLayout)rootView.findViewById(R.id.toptop);
		progressView = (CircleProgressView) rootView.findViewById(R.id.circleProgressbar);

		pullRefreshView = (PullToRefreshHeadGridView)rootView.findViewById(R.id.temaiggv);
		// The grid stays hidden until the first request succeeds or fails. That request also hides
		// loadingLayout.
		pullRefreshView.setVisibility(View.GONE);
		gridView = pullRefreshView.getRefreshableView();
		// One column, so the grid behaves as a plain vertical list of goods.
		gridView.setNumColumns(1);
		goodsAdapter = new GoodsAdapter(context);

		final ImageButton sortImageButton =(ImageButton) rootView.findViewById(R.id.sort);

		// The footer has two states: moredata shows when idle and moreloads while a load-more
		// request runs; onLastItemVisible and its callbacks swap them.
		footerView = getLayoutInflater(null).inflate(R.layout.lay1, null, false);
		final TextView moreDataView = (TextView)footerView.findViewById(R.id.moredata);
		final LinearLayout moreLoadsView = (LinearLayout)footerView.findViewById(R.id.moreloads);
		View menuView = getLayoutInflater(null).inflate(R.layout.tab_option, null, false);
		SortPopupWindow sortPopupWindow = new SortPopupWindow(context);
		sortPopupWindow.bind(rootView, menuView);
		// The listener gets the chosen sort code. loadSortedGoods receives it directly, and it is
		// then stored in sortType so later refresh and load-more requests keep that order.
		sortPopupWindow.setOnSortSelectedListener(new SortPopupWindow.OnSortSelectedListener() {
			@Override
			public void onSortSelected(int sort) {
				loadSortedGoods(sort);
				sortType = sort;
			}
		});
		gridView.addHeaderView(menuView);
		// The footer is added as not selectable, so tapping it fires no item click; it stays
		// hidden until the first response arrives.
		gridView.addFooterView(footerView, null, false);
		footerView.setVisibility(View.GONE);

		// Opens CateActivity with no extras.
		sortImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), CateActivity.class);
				startActivity(intent);
			}
		});

		// Opens the cart page in H5 mode through AlibcTrade with one isv_code extra; both
		// callbacks are empty, so the outcome is not handled here.
		ImageButton cartsImageButton =(ImageButton) rootView.findViewById(R.id.carts);
		cartsImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String,String> exParams = new HashMap<String,String>();
				exParams.put("isv_code", "111");
				AlibcMyCartsPage myCartsPage = new AlibcMyCartsPage();
				AlibcShowParams showParams = new AlibcShowParams(OpenType.H5,true);
				AlibcTrade.show(getActivity(), myCartsPage,showParams,null, exParams, new AlibcTradeCallback() {
					@Override
					public void onTradeSuccess(TradeResult tradeResult) {
					}

					@Override
					public void onFailure(int code, String msg) {
					}
				});
			}
		});

		// First load, sent once per view creation with no p parameter; pageNumber is still 1, so
		// the first load-more asks for page 2.
		AsyncHttpClient client = new AsyncHttpClient();			
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "quan");
		params.put("sort", sortKey(sortType));
		client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler() {
					@Override
					@Deprecated
					public void onSuccess(String content) {
						super.onSuccess(content);
						try {
							JSONObject jsonObject = new JSONObject(content);
							JSONArray dataArray = jsonObject.getJSONArray("data");
							// setItems stores the parsed list itself, and it runs before
							// setAdapter, so getCount is never reached with a null list.
							goodsAdapter.setItems(parseGoods(dataArray));
							pullRefreshView.setAdapter(goodsAdapter);
							footerView.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
							pullRefreshView.setVisibility(View.VISIBLE);
							progressView.stopAnimation();
						} catch (JSONException e) {
							e.printStackTrace();
							// A body that is not JSON or has no data array goes to onFailure, so
							// the grid still appears, empty.
							onFailure(e, content);
						}
					}

					// The grid shows with no rows, so that a pull asks again.
					@Override
					@Deprecated
					public void onFailure(Throwable error, String content) {
						goodsAdapter.setItems(new ArrayList<Map<String, String>>());
						pullRefreshView.setAdapter(goodsAdapter);
						footerView.setVisibility(View.VISIBLE);
						loadingLayout.setVisibility(View.GONE);
						pullRefreshView.setVisibility(View.VISIBLE);
						progressView.stopAnimation();
					}
				});


		// Pull-down fetches page one again with the current sortType and replaces the list;
		// pull-up does nothing, because paging runs through the last-item listener.
		pullRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				AsyncHttpClient client = new AsyncHttpClient();			
				RequestParams params = new RequestParams();
				params.put("g", "api");
				params.put("m", "quan");
				params.put("sort", sortKey(sortType));

				client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler() {
							@Override
							@Deprecated
							public void onSuccess(String content) {
								super.onSuccess(content);
								// Paging restarts, so the next load-more asks for page 2 again.
								pageNumber = 1;

								try {
									// If the body cannot be parsed, the exception comes before the
									// clear below, so the current rows stay.
									JSONObject jsonObject = new JSONObject(content);
									JSONArray dataArray = jsonObject.getJSONArray("data");
									goodsAdapter.items.clear();
									goodsAdapter.setItems(parseGoods(dataArray));
									// The adapter is already attached, so only a redraw is needed
									// for the swapped list.
									goodsAdapter.notifyDataSetChanged();
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Runs after both success and parse error, and onFailure calls it
								// too, so the refresh header collapses whatever the outcome.
								pullRefreshView.onRefreshComplete();

							}

							@Override
							@Deprecated
							public void onFailure(Throwable error, String content) {
								pullRefreshView.onRefreshComplete();
							}
						});
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			}
		});

		pullRefreshView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// The loadState check lets only one request run: at pageNumber 1, a call sets
				// loadState 2 and asks for p=2, and any further call is skipped until the response
				// sets loadState back to 1.
				if (loadState == 1) {
					moreDataView.setVisibility(View.GONE);
					moreLoadsView.setVisibility(View.VISIBLE);
					loadState = 2;
					pageNumber = pageNumber + 1;
					AsyncHttpClient client = new AsyncHttpClient();			
					RequestParams params = new RequestParams();
					params.put("g", "api");
					params.put("p",String.valueOf(pageNumber));
					params.put("m", "quan");
					params.put("sort", sortKey(sortType));

					client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler() {
								@Override
								@Deprecated
								public void onSuccess(String content) {
									super.onSuccess(content);
									loadState = 1;
									try {
										JSONObject jsonObject = new JSONObject(content);
										JSONArray dataArray = jsonObject.getJSONArray("data");
										// Appends the page after the current rows; an empty data
										// array adds nothing but still leaves pageNumber advanced.
										goodsAdapter.items.addAll(goodsAdapter.items.size(), parseGoods(dataArray));
										goodsAdapter.notifyDataSetChanged();
										moreDataView.setVisibility(View.VISIBLE);
										moreLoadsView.setVisibility(View.GONE);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								// The page is asked for again at the next end of the list.
								@Override
								@Deprecated
								public void onFailure(Throwable error, String content) {
									loadState = 1;
									// Undoes the increment: a failed p=3 returns pageNumber to 2.
									pageNumber = pageNumber - 1;
									moreDataView.setVisibility(View.VISIBLE);
									moreLoadsView.setVisibility(View.GONE);
								}
							});
				}
			}
		});

		pullRefreshView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Scrolling down while the bar shows hides it with hideAnimation, and scrolling up
				// while it is hidden shows it with showAnimation. Example: index 0 to 2 with
				// scrollState 0 hides it; 2 to 1 then shows it.
				if(firstVisibleItem > lastScrollY && scrollState == 0){
					topLayout.clearAnimation();
					topLayout.startAnimation(hideAnimation);
					topLayout.setVisibility(View.GONE);
					scrollState = 1;
				}
				if(firstVisibleItem < lastScrollY && scrollState == 1){
					topLayout.clearAnimation();
					topLayout.setVisibility(View.VISIBLE);
					topLayout.startAnimation(showAnimation);
					scrollState = 0;
				}
				// At index 0 with the bar showing, it is hidden at once with no animation. This
				// includes the very first callback, and because this check runs after the show
				// branch, going from index 1 to 0 starts showAnimation and then hides the bar in
				// the same call.
				if(firstVisibleItem < 1 && scrollState == 0){
					topLayout.setVisibility(View.GONE);
					scrollState = 1;
				}
				lastScrollY = firstVisibleItem;
			}
		});

		pullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ItemViewActivity.class);
				// Rows are HashMap instances from parseGoods, so the cast holds; the row's id goes
				// to ItemViewActivity as the string extra "id".
				intent.putExtra("id", ((HashMap<String, Object>) goodsAdapter.getItem(position)).get("id").toString());

				startActivity(intent);

			}
		});
		return rootView;
	}

	/**
	 * Turns each object of the data array into a map of thirteen string fields. getString throws
	 * when a key is missing, and the catch sits outside the loop, so parsing stops at the first
	 * bad object and the rows before it are still returned. An empty array gives an empty list.
	 */
	private ArrayList<Map<String, String>> parseGoods(JSONArray jsonArray) {
		ArrayList<Map<String, String>> goods = new ArrayList<>();
		try {
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, String> temp = new HashMap<>();
				temp.put("coupon_price", item.getString("coupon_price")
						.toString());
				temp.put("id", item.getString("id").toString());
				temp.put("num_iid", item.getString("num_iid").toString());
				temp.put("pic_url", item.getString("pic_url").toString());
				temp.put("price", item.getString("price").toString());
				temp.put("shop_type", item.getString("shop_type").toString());
				temp.put("times", item.getString("times").toString());
				temp.put("title", item.getString("title").toString());
				temp.put("isq", item.getString("isq").toString());
				temp.put("quan", item.getString("quan").toString());
				temp.put("Quan_surplus",
						item.getString("Quan_surplus").toString());
				temp.put("Quan_receive",
						item.getString("Quan_receive").toString());
				temp.put("percent", item.getString("percent").toString());
				goods.add(temp);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return goods;
	}

	/**
	 * Fetches page one again in the given order behind a cancelable progress dialog, then replaces
	 * the list and attaches the adapter again. The sort code comes in as a parameter because the
	 * popup listener stores sortType only after this call.
	 */
	private void loadSortedGoods(int sortType){
		final String sort = sortKey(sortType);
		final Dialog dialog = new Dialog(getActivity(), R.style.progress_dialog);  
		dialog.setContentView(R.layout.program_dialog);  
		final CircleProgressView dialogProgress = (CircleProgressView) dialog.findViewById(R.id.circleProgressbar);
		dialog.setCancelable(true);  
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.show();

		AsyncHttpClient client = new AsyncHttpClient();			
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "quan");
		params.put("sort", sort);
		client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler() {
					@Override
					@Deprecated
					public void onSuccess(String content) {
						super.onSuccess(content);
						// 新排序从第一页重新开始分页
						pageNumber = 1;
						try {
							JSONObject jsonObject = new JSONObject(content);
							JSONArray dataArray = jsonObject.getJSONArray("data");

							goodsAdapter.items.clear();
							goodsAdapter.setItems(parseGoods(dataArray));
							// Unlike pull-down refresh, this path sets the adapter again and also
							// makes the grid and footer visible.
							pullRefreshView.setAdapter(goodsAdapter);
							footerView.setVisibility(View.VISIBLE);
							pullRefreshView.setVisibility(View.VISIBLE);
							dialog.dismiss();
							dialogProgress.stopAnimation();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Maps the sort code to the request value: 1 price, 2 price_desc, 3 volume, 4 rate; 0,
	 * negative values and values above 4 all give "default".
	 */
	private String sortKey(int sortType){
		String sort = "default";
		switch (sortType) {
		case 1:
			sort = "price";
			break;
		case 2:
			sort = "price_desc";
			break;
		case 3:
			sort = "volume";
			break;
		case 4:
			sort = "rate";
			break;
		default:
			break;
		}
		return sort;
	}

	/**
	 * Fades each image in over 1000 ms the first time its URI finishes loading. displayedUris is
	 * static and synchronized, so this record is shared by every adapter in the process, and later
	 * loads of the same URI appear without the fade.
	 */
	private static class FadeInImageListener extends SimpleImageLoadingListener {
		static final List<String> displayedUris = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			super.onLoadingComplete(imageUri, view, loadedImage);
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				if (!displayedUris.contains(imageUri)) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedUris.add(imageUri);
				}
			}

		}
	}

	/**
	 * Adapter over the list of goods maps. items is null until setItems, which replaces the list
	 * reference without copying; the fragment also edits items directly to clear and append, then
	 * calls notifyDataSetChanged.
	 */
	private class GoodsAdapter extends BaseAdapter {
		private ArrayList<Map<String, String>> items;
		private Context context;
		private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new QuanActivity.FadeInImageListener();

		public GoodsAdapter(Context context) {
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
			// The row position doubles as the id.
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated and its views are cached in a ViewHolder
			// tag, while a reused row reads the holder back, so every field below is rewritten for
			// the new position.
			ViewHolder viewHolder = null;

			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = View.inflate(context, R.layout.quan_item_layout_1,null);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.img);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.quanPrice = (TextView) convertView.findViewById(R.id.quan_price);
				viewHolder.couponPrice = (TextView) convertView.findViewById(R.id.coupon_price);
				viewHolder.barLayout = (RelativeLayout) convertView.findViewById(R.id.bar_main);
				viewHolder.bar = convertView.findViewById(R.id.bar);
				viewHolder.barText = (TextView) convertView.findViewById(R.id.bar_bar);
				viewHolder.typeIcon = (IconTextView) convertView.findViewById(R.id.types);
				viewHolder.percent = (TextView) convertView.findViewById(R.id.percent);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Both prices are prefixed with the ¥ sign, and the coupon price has a space after it.
			viewHolder.couponPrice.setText(String.valueOf('\u00A5') + " " + items.get(position).get("coupon_price").toString());
			viewHolder.quanPrice.setText(String.valueOf('\u00A5') + items.get(position).get("quan").toString());
			// The braces are Iconify icon keys from the registered Fontello module: shop_type "B"
			// gets fe-spin2, and any other value gets fe-spin1.
			if (items.get(position).get("shop_type").equals("B")) {
				viewHolder.typeIcon.setText("{fe-spin2}");
			} else {
				viewHolder.typeIcon.setText("{fe-spin1}");
			}
			viewHolder.percent.setText("领券立减" + items.get(position).get("percent").toString() + "%");

			viewHolder.title.setText("　   " + items.get(position).get("title").toString());
			// Loads through the shared loader with the fade-in listener; the sizes set below apply
			// to the recycled view as well.
			imageLoader.displayImage(items.get(position).get("pic_url").toString(), viewHolder.image, displayOptions, this.imageListener);

			ViewGroup.LayoutParams imageParams = viewHolder.image.getLayoutParams();
			// The square image side is 38% of the screen width, rounded up: at 1080 px wide,
			// ceil(410.4) = 411 px.
			imageParams.width = imageParams.height = (int) Math.ceil(screenWidth * 0.38);
			viewHolder.image.setLayoutParams(imageParams);

			ViewGroup.LayoutParams barLayoutParams = viewHolder.barLayout
					.getLayoutParams();
			// The progress track is 28% of the screen width, and its height is 16% of that: at
			// 1080 px, 303 x 49 px.
			int barWidth = (int) Math.ceil(screenWidth * 0.28);
			barLayoutParams.width = barWidth;
			barLayoutParams.height = (int) Math.ceil(barWidth * 0.16);
			viewHolder.barLayout.setLayoutParams(barLayoutParams);

			ViewGroup.LayoutParams barParams = viewHolder.bar
					.getLayoutParams();

			// The fill ratio is Quan_receive over Quan_surplus as floats: 30 and 120 give 0.25, a
			// bar of (int)(303 * 0.25) = 75 px and the label 25%, while 1/3 labels as ceil(33.33)
			// = 34%. Float division by a zero Quan_surplus gives Infinity or NaN, not an
			// exception.
			float barRate = Float.parseFloat(items.get(position).get("Quan_receive").toString()) / Float.parseFloat(items.get(position).get("Quan_surplus").toString());
			barParams.width = (int)(barWidth * barRate);
			viewHolder.bar.setLayoutParams(barParams);
			int roundRate = (int) Math.ceil(barRate * 100);
			viewHolder.barText.setText(roundRate + "%");

			return convertView;
		}

		/**
		 * Cached child views of one row, stored as that row's tag.
		 */
		public class ViewHolder {
			private TextView title, couponPrice, quanPrice,percent;
			private ImageView image;
			private RelativeLayout barLayout;
			private View bar;
			private TextView barText;
			private IconTextView typeIcon;
		}
	}

}
