package com.valnomex.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * The items whose title holds the searched key, in two paged columns; a tap opens ItemViewActivity.
 */
public class So_ItemFragment extends Fragment {
	View rootView;
	PullToRefreshHeadGridView pullToRefreshGridView;
	RelativeLayout loadingLayout;
	CircleProgressView progressView;
	TextView moreDataText;
	LinearLayout moreLoadsLayout;
	ItemGridAdapter adapter;
	String searchKey;
	int loadingState = 1;//1加载完成，2正在加载
	int pageNumber = 1;

	public static So_ItemFragment newInstance(String title){
		return new So_ItemFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.so_item_fragment, container, false);
		loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadings);
		progressView = (CircleProgressView) rootView.findViewById(R.id.circleProgressbar);
		pullToRefreshGridView = (PullToRefreshHeadGridView) rootView.findViewById(R.id.temaiggv);
		GridViewWithHeaderAndFooter gridView = pullToRefreshGridView.getRefreshableView();
		gridView.setNumColumns(2);
		View lay1 = inflater.inflate(R.layout.lay1, null, false);
		moreDataText = (TextView) lay1.findViewById(R.id.moredata);
		moreLoadsLayout = (LinearLayout) lay1.findViewById(R.id.moreloads);
		gridView.addFooterView(lay1, null, false);
		adapter = new ItemGridAdapter(getActivity().getApplicationContext(), getResources().getDisplayMetrics().widthPixels);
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
				Intent intent = new Intent(getActivity(), ItemViewActivity.class);
				intent.putExtra("id", ((Map<String, String>) adapter.getItem(position)).get("id"));
				startActivity(intent);
			}
		});
		return rootView;
	}

	//搜索新的关键字：显示加载中，从第一页开始
	public void loadItems(String key){
		searchKey = key;
		pullToRefreshGridView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadPage(1);
	}

	/**
	 * Page 1 replaces the items and sends no "p"; a later page is appended. An answer for a key
	 * that is no longer the searched one is dropped.
	 */
	private void loadPage(final int page){
		final String key = searchKey;
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "search");
		params.put("k", key);
		if(page > 1){
			params.put("p", String.valueOf(page));
		}
		client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String res) {
				super.onSuccess(res);
				loadingState = 1;
				if(!key.equals(searchKey)){
					return;
				}
				try {
					JSONObject json = new JSONObject(res);
					if(page == 1){
						adapter.items.clear();
					}
					adapter.items.addAll(ItemGridAdapter.parseItems(json.getJSONArray("data")));
					adapter.notifyDataSetChanged();
					pageNumber = page;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				loadingLayout.setVisibility(View.GONE);
				pullToRefreshGridView.setVisibility(View.VISIBLE);
				progressView.stopAnimation();
				pullToRefreshGridView.onRefreshComplete();
				moreDataText.setVisibility(View.VISIBLE);
				moreLoadsLayout.setVisibility(View.GONE);
			}
		});
	}
}
