/*
 * Builds a screen without a title bar from the launching intent's extras: the title, a back button
 * that finishes the screen, and a header holding the large picture, logo and description. The
 * header is handed to a PagedItemGrid, which then loads the brand's items for the given cid.
 */
package com.valnomex.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnomex.R;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The items of one brand (extra "cid", the brand's activityId) in two paged columns, under the
 * brand's picture, logo and desc; a tap opens BrandItemViewActivity.
 */
public class BrandCateItemActivity extends Activity {
	PagedItemGrid grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which fixes the window's features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_brand_cate_item);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		ImageButton backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		//品牌大图、logo和介绍
		View head = View.inflate(this, R.layout.brand_cate_item_head, null);
		ImageView newpic = (ImageView) head.findViewById(R.id.newpic);
		newpic.getLayoutParams().width = screenWidth;
		// The picture keeps a 5:2 ratio to the screen width: on a 1080 px screen it is 1080 by 432
		// px.
		newpic.getLayoutParams().height = (int) Math.ceil(screenWidth * 0.4);
		((TextView) head.findViewById(R.id.desc)).setText(getIntent().getStringExtra("desc"));
		// The header must exist before the grid is built, because the grid adds it above the
		// items; the grid finds its own views in this activity's decor view.
		grid = new PagedItemGrid(this, getWindow().getDecorView(), head, BrandItemViewActivity.class);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("newpic"), newpic);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("logo"), (ImageView) head.findViewById(R.id.logo));
		// PagedItemGrid sends these as query parameters to index.php and adds "p" itself for pages
		// after the first.
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "brand");
		params.put("a", "items");
		params.put("cid", getIntent().getStringExtra("cid"));
		grid.load(params);
	}
}
