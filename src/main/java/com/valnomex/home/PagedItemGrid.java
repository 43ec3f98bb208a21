/*
 * Binds the list views inside a given root view, then handles paging for whichever query load
 * receives. load hides the grid behind the loading cover and fetches page 1. A pull down fetches
 * page 1 again, and reaching the last item fetches pageNumber + 1; loadingState lets only one
 * next-page request run at a time. Answers fill the shared adapter, and showLoaded brings back the
 * grid, the footer text and the idle spinner.
 */
package com.valnomex.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.plug.CircleProgressView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHeadGridView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paged two-column item grid (R.id.temaiggv under the R.id.loadings cover) of CateItemListActivity,
 * BrandCateItemActivity and So_ItemFragment: page 1 of a query and again on a pull down, the next page
 * when the last item shows (the "lay1" footer), and a tap opens the item's screen with its id.
 */
class PagedItemGrid {
	PullToRefreshHeadGridView pullToRefreshGridView;
	RelativeLayout loadingLayout;
	CircleProgressView progressView;
	TextView moreDataText;
	LinearLayout moreLoadsLayout;
	ItemGridAdapter adapter;
	Activity activity;
	RequestParams query;
	/**
	 * Guards only the next-page path; pull-to-refresh and load call loadPage whatever its value.
	 */
	int loadingState = 1;//1加载完成，2正在加载
	/**
	 * The last page that loaded successfully. It is set only after its answer is parsed, so a
	 * failed page is requested again next time.
	 */
	int pageNumber = 1;

	PagedItemGrid(Activity activity, View rootView, View headerView, final Class<?> itemScreen){
		this.activity = activity;
		loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadings);
		progressView = (CircleProgressView) rootView.findViewById(R.id.circleProgressbar);
		pullToRefreshGridView = (PullToRefreshHeadGridView) rootView.findViewById(R.id.temaiggv);
		GridViewWithHeaderAndFooter gridView = pullToRefreshGridView.getRefreshableView();
		gridView.setNumColumns(2);
		if(headerView != null){
			gridView.addHeaderView(headerView);
		}
		View lay1 = View.inflate(activity, R.layout.lay1, null);
		moreDataText = (TextView) lay1.findViewById(R.id.moredata);
		moreLoadsLayout = (LinearLayout) lay1.findViewById(R.id.moreloads);
		// A footer that cannot be selected: null data and false keep taps on it away from the item
		// listener.
		gridView.addFooterView(lay1, null, false);
		adapter = new ItemGridAdapter(activity, activity.getResources().getDisplayMetrics().widthPixels);
		pullToRefreshGridView.setAdapter(adapter);

		pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridViewWithHeaderAndFooter>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
				loadPage(1);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
			}
		});
		//滑动到最后一个item时加载下一页
		pullToRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Example: on page 3 with nothing pending, the state becomes 2, the footer swaps
				// its text for the loading row, and page 4 is requested.
				if(loadingState == 1){
					loadingState = 2;
					moreDataText.setVisibility(View.GONE);
					moreLoadsLayout.setVisibility(View.VISIBLE);
					loadPage(pageNumber + 1);
				}
			}
		});
		pullToRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PagedItemGrid.this.activity, itemScreen);
				intent.putExtra("id", ((Map<String, String>) adapter.getItem(position)).get("id"));
				PagedItemGrid.this.activity.startActivity(intent);
			}
		});
	}

	//新的查询：显示加载中，从第一页开始
	void load(RequestParams query){
		// The new object identity makes answers still pending for the old query count as stale in
		// loadPage.
		this.query = query;
		pullToRefreshGridView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadPage(1);
	}

	/**
	 * Page 1 replaces the items and sends no "p"; a later page is appended. An answer to a query that
	 * is no longer the grid's is dropped.
	 */
	private void loadPage(final int page){
		// Captured before the request, so that a later load, which replaces query, marks this
		// answer as stale.
		final RequestParams asked = query;
		if(page > 1){
			// The same RequestParams object is reused and changed in place, so "p" must be set or
			// removed on every call.
			query.put("p", String.valueOf(page));
		}else{
			query.remove("p");
		}
		// A new client is made for each request; the page is fetched from index.php under the
		// R.string.web base.
		new AsyncHttpClient().get(activity.getResources().getString(R.string.web) + "index.php", query, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String res) {
				super.onSuccess(res);
				// Reset even for a stale answer, so the next-page guard is not left at 2.
				loadingState = 1;
				if(asked != query){
					return;
				}
				try {
					JSONObject json = new JSONObject(res);
					// The list is cleared only once the body has parsed as JSON.
					if(page == 1){
						adapter.items.clear();
					}
					adapter.items.addAll(ItemGridAdapter.parseItems(json.getJSONArray("data")));
					adapter.notifyDataSetChanged();
					// Example: if page 2 answers with an empty array, pageNumber still becomes 2,
					// and the next scroll requests page 3.
					pageNumber = page;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after a parse error too, so neither the cover nor the refresh header stays
				// up.
				showLoaded();
			}

			//请求失败：列表不变，下拉或滑到底部可再请求
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				loadingState = 1;
				// A stale failure leaves the views alone, since the newer query's request still
				// owns them.
				if(asked == query){
					showLoaded();
				}
			}
		});
	}

	private void showLoaded(){
		loadingLayout.setVisibility(View.GONE);
		pullToRefreshGridView.setVisibility(View.VISIBLE);
		progressView.stopAnimation();
		// Ends the pull-to-refresh header's refreshing state after a pull down.
		pullToRefreshGridView.onRefreshComplete();
		moreDataText.setVisibility(View.VISIBLE);
		moreLoadsLayout.setVisibility(View.GONE);
	}
}
