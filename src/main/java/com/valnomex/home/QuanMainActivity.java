/*
 * Hosts a tab strip over a ViewPager of seven pages, one per entry in titles, and each page is a
 * QuanActivity list built in onCreateView. TabPagerAdapter serves pages from the fragments list
 * and labels from titles, so both must stay the same length. The cart and category buttons open
 * the same screens, with the same parameters, as the ones inside each page.
 */
package com.valnomex.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.android.trade.model.TradeResult;
import com.alibaba.baichuan.android.trade.page.AlibcMyCartsPage;
import com.valnomex.R;
import com.flyco.tablayout.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuanMainActivity extends Fragment{

	View rootView;
	private TabPagerAdapter pagerAdapter; 
	/**
	 * Page fragments, built again from titles on each view creation; TabPagerAdapter serves them
	 * by position.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>(); 
	/**
	 * Tab labels; their count sets the page count and the off-screen page limit.
	 */
	private final String[] titles = { "热门", "iOS", "Android", "前端", "后端",
			"设计", "工具资源"}; 

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_quan_main, container, false);

		// Seven identical QuanActivity pages are created, one per title. None gets arguments, so
		// each makes the same request with its own sortType. A view made again starts a new list.
		fragments.clear();
		for (String title : titles){ 
			QuanActivity fragment = new QuanActivity(); 
			fragments.add(fragment); 
		}

		ViewPager viewPager  = (ViewPager) rootView.findViewById(R.id.pager); 
		// Uses the child fragment manager, so the pages are nested in this fragment.
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager()); 
		// A limit of 7 with 7 pages keeps every page attached, so all of them build their views
		// and send their first request once the pager lays out, and none is torn down while
		// swiping.
		viewPager.setOffscreenPageLimit(titles.length); 
		viewPager.setAdapter(pagerAdapter); 

		final SlidingTabLayout tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);

		// The adapter is set on the pager before this call, since the tabs read their labels from
		// getPageTitle.
		tabs.setViewPager(viewPager);

		ImageButton cartsImageButton =(ImageButton) rootView.findViewById(R.id.carts);
		// Opens the same cart page as in QuanActivity: H5 mode, an isv_code extra and empty
		// callbacks.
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
		
		ImageButton sortImageButton =(ImageButton) rootView.findViewById(R.id.sort);
		sortImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), CateActivity.class);
				startActivity(intent);
			}
		});

		return rootView;
	}

	private class TabPagerAdapter extends FragmentPagerAdapter{ 

		public TabPagerAdapter(FragmentManager fm) { 
			super(fm); 
		} 

		@Override 
		public int getCount() { 
			return fragments.size(); 
		} 

		@Override 
		public CharSequence getPageTitle(int position) { 
			// Indexes titles directly, which stays in range because fragments holds one entry per
			// title.
			return titles[position]; 
		} 

		@Override 
		public Fragment getItem(int position) { 
			// Returns the instance built earlier rather than a new one; FragmentPagerAdapter calls
			// this only for positions its fragment manager does not already hold.
			return fragments.get(position); 
		} 
	} 

}
