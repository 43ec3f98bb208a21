package com.valnomex.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items of one brand (extra "cid", the brand's activityId) in two paged columns, under the
 * brand's picture, logo and desc; a tap opens BrandItemViewActivity.
 */
public class BrandCateItemActivity extends Activity {
	PullToRefreshHeadGridView pullToRefreshGridView;
	GridViewWithHeaderAndFooter gridView;
	RelativeLayout loadingLayout;
	CircleProgressView progressView;
	TextView moreDataText;
	LinearLayout moreLoadsLayout;
	ItemGridAdapter adapter;
	String cid;
	int loadingState = 1;//1加载完成，2正在加载
	int pageNumber = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_brand_cate_item);
		cid = getIntent().getStringExtra("cid");
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		ImageButton backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		loadingLayout = (RelativeLayout) findViewById(R.id.loadings);
		progressView = (CircleProgressView) findViewById(R.id.circleProgressbar);
		pullToRefreshGridView = (PullToRefreshHeadGridView) findViewById(R.id.temaiggv);
		pullToRefreshGridView.setVisibility(View.GONE);
		gridView = pullToRefreshGridView.getRefreshableView();
		gridView.setNumColumns(2);
		View lay1 = View.inflate(this, R.layout.lay1, null);
		moreDataText = (TextView) lay1.findViewById(R.id.moredata);
		moreLoadsLayout = (LinearLayout) lay1.findViewById(R.id.moreloads);
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		//品牌大图、logo和介绍
		View head = View.inflate(this, R.layout.brand_cate_item_head, null);
		ImageView newpic = (ImageView) head.findViewById(R.id.newpic);
		newpic.getLayoutParams().width = screenWidth;
		newpic.getLayoutParams().height = (int) Math.ceil(screenWidth * 0.4);
		((TextView) head.findViewById(R.id.desc)).setText(getIntent().getStringExtra("desc"));
		gridView.addHeaderView(head);
		gridView.addFooterView(lay1, null, false);
		adapter = new ItemGridAdapter(this, screenWidth);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("newpic"), newpic);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("logo"), (ImageView) head.findViewById(R.id.logo));
		pullToRefreshGridView.setAdapter(adapter);
		loadItems(1);

		pullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridViewWithHeaderAndFooter>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridViewWithHeaderAndFooter> refreshView) {
				loadItems(1);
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
					loadItems(pageNumber + 1);
				}
			}
		});
		pullToRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BrandCateItemActivity.this, BrandItemViewActivity.class);
				intent.putExtra("id", ((Map<String, String>) adapter.getItem(position)).get("id"));
				startActivity(intent);
			}
		});
	}

	/**
	 * Page 1 (the first load and a refresh) replaces the items and sends no "p"; a later page is
	 * appended.
	 */
	private void loadItems(final int page){
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "brand");
		params.put("a", "items");
		params.put("cid", cid);
		if(page > 1){
			params.put("p", String.valueOf(page));
		}
		client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String res) {
				super.onSuccess(res);
				loadingState = 1;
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
