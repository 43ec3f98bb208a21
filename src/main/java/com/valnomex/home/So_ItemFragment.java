/*
 * Inflates the search result layout and attaches a PagedItemGrid to it. loadItems sends each
 * searched key as a new query, so answers still pending for the previous key are dropped.
 */
package com.valnomex.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.R;
import com.loopj.android.http.RequestParams;

/**
 * The items whose title holds the searched key, in two paged columns; a tap opens ItemViewActivity.
 */
public class So_ItemFragment extends Fragment {
	PagedItemGrid grid;

	public static So_ItemFragment newInstance(String title){
		return new So_ItemFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.so_item_fragment, container, false);
		// grid is set only here, so loadItems must not be called before the view is created.
		grid = new PagedItemGrid(getActivity(), rootView, null, ItemViewActivity.class);
		return rootView;
	}

	//搜索新的关键字
	public void loadItems(String key){
		// Unlike the label query there is no "a" part; "k" carries the key.
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "search");
		params.put("k", key);
		grid.load(params);
	}
}
