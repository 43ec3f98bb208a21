/*
 * Holds item maps in items, which PagedItemGrid fills and clears directly before it calls
 * notifyDataSetChanged, and turns each map into a home_item cell. getView recycles cells through a
 * ViewHolder tag, sizes the picture as a square half the screen wide, and shows the news icon and
 * coupon row according to flags. parseItems converts a server JSON array into these maps, so every
 * key that getView reads is present in parsed items.
 */
package com.valnomex.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnomex.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two-column item grid of CateItemListActivity, BrandCateItemActivity and So_ItemFragment:
 * binds R.layout.home_item as JiukuaiActivity's adapter does.
 */
class ItemGridAdapter extends BaseAdapter {
	/**
	 * Changed directly by PagedItemGrid; every change must be followed by notifyDataSetChanged so
	 * the grid's count matches the list.
	 */
	ArrayList<Map<String,String>> items = new ArrayList<Map<String,String>>();
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private int screenWidth;

	ItemGridAdapter(Context context, int screenWidth){
		this.context = context;
		this.screenWidth = screenWidth;
		//已初始化时不再重复初始化
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// Items with an empty picture URL or a failed download show image_fail. RGB_565 needs half
		// the bitmap memory of ARGB_8888 but drops transparency.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.image_indicator)
				.showImageForEmptyUri(R.drawable.image_fail)
				.showImageOnFail(R.drawable.image_fail)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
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
		// Ids are just positions, so they change whenever the list is cleared and refilled.
		return position;
	}

	/**
	 * Caches a cell's child views so that a recycled cell skips the findViewById lookups.
	 */
	class ViewHolder{
		TextView titleView;
		ImageView imageView;
		TextView priceView;
		TextView couponPriceView;
		LinearLayout priceBottomLayout;
		ImageView newsIcon;
		TextView quanPriceView;
		LinearLayout quanLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means there is no cell to recycle: one is inflated and its holder
		// stored as the tag. Otherwise the holder stored earlier is reused.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.home_item, null);
			viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.priceView = (TextView) convertView.findViewById(R.id.price);
			viewHolder.couponPriceView = (TextView) convertView.findViewById(R.id.coupon_price);
			viewHolder.priceBottomLayout = (LinearLayout) convertView.findViewById(R.id.price_bottom);
			viewHolder.newsIcon = (ImageView) convertView.findViewById(R.id.news);
			viewHolder.quanLayout = (LinearLayout) convertView.findViewById(R.id.quan);
			viewHolder.quanPriceView = (TextView) convertView.findViewById(R.id.quan_price);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Map<String,String> item = items.get(position);
		// Only "1" shows the icon. The key is always present, because parseItems skips elements
		// that lack any of its keys.
		viewHolder.newsIcon.setVisibility(item.get("times").equals("1") ? View.VISIBLE : View.GONE);
		// A recycled cell keeps its previous visibility, so both branches must set it.
		if(item.get("isq").equals("1")){
			viewHolder.quanLayout.setVisibility(View.VISIBLE);
			viewHolder.quanPriceView.setText(item.get("quan"));
		}else{
			viewHolder.quanLayout.setVisibility(View.GONE);
		}
		viewHolder.titleView.setText(item.get("title"));
		imageLoader.displayImage(item.get("pic_url"), viewHolder.imageView, displayOptions);
		//两列，每格半屏宽，图片为正方形
		int nwidth = (int) Math.ceil(screenWidth * 0.5);
		ViewGroup.LayoutParams imageParams = viewHolder.imageView.getLayoutParams();
		imageParams.width = nwidth;
		imageParams.height = nwidth;
		viewHolder.imageView.setLayoutParams(imageParams);
		// Title and price row are given the picture's width so they line up under it.
		viewHolder.titleView.getLayoutParams().width = nwidth;
		viewHolder.priceBottomLayout.getLayoutParams().width = nwidth;
		viewHolder.priceView.setText("¥" + item.get("price"));
		viewHolder.couponPriceView.setText("¥" + item.get("coupon_price"));
		// setFlags replaces every paint flag, so anti-aliasing is passed again together with the
		// strike-through.
		viewHolder.priceView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
		return convertView;
	}

	/**
	 * The ten keys of an item, as FavorActivity/JiukuaiActivity.parseItems read them; a bad
	 * element ends the loop and keeps the items before it.
	 */
	static ArrayList<Map<String,String>> parseItems(JSONArray jsonArray){
		// getString also accepts non-string values, so a price of 9.9 is stored as "9.9".
		ArrayList<Map<String,String>> items = new ArrayList<Map<String,String>>();
		try{
			for(int pos = 0; pos < jsonArray.length(); pos++){
				JSONObject jsonObject = jsonArray.getJSONObject(pos);
				Map<String,String> item = new HashMap<String,String>();
				item.put("coupon_price", jsonObject.getString("coupon_price"));
				item.put("id", jsonObject.getString("id"));
				item.put("num_iid", jsonObject.getString("num_iid"));
				item.put("pic_url", jsonObject.getString("pic_url"));
				item.put("price", jsonObject.getString("price"));
				item.put("shop_type", jsonObject.getString("shop_type"));
				item.put("times", jsonObject.getString("times"));
				item.put("title", jsonObject.getString("title"));
				item.put("isq", jsonObject.getString("isq"));
				item.put("quan", jsonObject.getString("quan"));
				items.add(item);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		// An empty array, or one whose first element is bad, yields an empty list, never null.
		return items;
	}
}
