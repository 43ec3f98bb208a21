/*
 * Shows one sub-category's items: the title comes from the intent, the back button finishes the
 * screen, and a cate/item query for the given cid goes to a PagedItemGrid that has no header.
 */
package com.valnomex.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnomex.R;
import com.loopj.android.http.RequestParams;

/**
 * The items of one sub-category (extra "cid"), titled by extra "title", in two paged columns; a tap
 * opens ItemViewActivity.
 */
public class CateItemListActivity extends Activity {
	PagedItemGrid grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cate_item_list);
		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
		ImageButton backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A null header leaves the grid with only its footer row.
		grid = new PagedItemGrid(this, getWindow().getDecorView(), null, ItemViewActivity.class);
		// Same parameter shape as the brand screen; the grid adds "p" when it pages.
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "cate");
		params.put("a", "item");
		params.put("cid", getIntent().getStringExtra("cid"));
		grid.load(params);
	}
}
