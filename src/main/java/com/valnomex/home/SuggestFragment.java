/*
 * Builds the search suggestion screen: a flow of hot search tags fetched from the server and a
 * list of past searches kept in HomeCache under the key "so_location". onCreateView inflates the
 * layout, starts the asynchronous tag request and fills the history list from the cache. Tapping a
 * tag or a history row calls SearchActivity.search, copies the text into its search box and
 * records it through saveHistory. The cache holds the history oldest first as JSON objects with a
 * "title" field, and parseTitles reverses it so the list shows the newest first. refreshHistory
 * re-reads the cache into the same adapter.
 */
package com.valnomex.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.util.HomeCache;
import com.valnomex.plug.FlowLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The click handlers cast getActivity() to SearchActivity, so this fragment must be hosted by that
 * activity.
 */
public class SuggestFragment extends Fragment{
	private Context appContext;
	View rootView;
	//hot tags layout view
	FlowLayout hotTagsLayout;
	//history list view
	ListView historyList;
	HistoryAdapter historyAdapter;
	//data store
	HomeCache store;
	
	public static SuggestFragment newInstance(String title){
		SuggestFragment f = new SuggestFragment();
        return f;
    }
    
    @Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set here so that onCreateView and the network callback can use it for the cache,
		// resources and the views they create.
		this.appContext = this.getActivity().getApplicationContext();
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.suggest_fragment, container, false);
		
		this.store = HomeCache.get(this.appContext);
		
		//apply layout
		this.hotTagsLayout = (FlowLayout) rootView.findViewById(R.id.flow);
		// px2dp divides by the screen density, so on a density 2.0 screen 25 becomes (int)(12.5 +
		// 0.5) = 13 spacing units.
		this.hotTagsLayout.setHorizontalSpacing(SuggestFragment.px2dp(this.appContext, 25));
		this.hotTagsLayout.setVerticalSpacing(SuggestFragment.px2dp(this.appContext, 25));
		
		//apply history
		this.historyList = (ListView) rootView.findViewById(R.id.list);
		// Stays hidden until a history array is found in the cache below or by refreshHistory.
		this.historyList.setVisibility(View.GONE);
		// The request is asynchronous, so the tags are added to the flow only when the response
		// arrives, after this method has returned.
		this.loadHotTags();
		
		//add bottom tips
		View clearTips = this.getLayoutInflater(null).inflate(R.layout.search_location_bottom_label, null, false);
		View historyTips = this.getLayoutInflater(null).inflate(R.layout.search_location_top_label, null, false);
		//clear data event
		Button actionClear = (Button) clearTips.findViewById(R.id.clear);
		actionClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Removing the key makes the next getArray return null, so refreshHistory hides
				// the list and saveHistory starts a new array.
				SuggestFragment.this.store.remove("so_location");
				SuggestFragment.this.historyAdapter.items.clear();
				SuggestFragment.this.historyAdapter.notifyDataSetChanged();
				SuggestFragment.this.historyList.setVisibility(View.GONE);
			}
			
		});
		// Header and footer are added before setAdapter is called below or in refreshHistory.
		this.historyList.addFooterView(clearTips);
		this.historyList.addHeaderView(historyTips);
		
        //history list
        this.historyAdapter = new HistoryAdapter(this.appContext);
        // With no stored history the list keeps no adapter and stays hidden; refreshHistory
        // attaches the adapter later.
        if(this.store.getArray("so_location") != null){
        	JSONArray arrays = this.store.getArray("so_location");
        	this.historyList.setVisibility(View.VISIBLE);
            this.historyAdapter.setItems(parseTitles(arrays));
            this.historyList.setAdapter(this.historyAdapter);
        }
        this.historyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//skip the header and footer rows
				if(position < 1 || position > SuggestFragment.this.historyAdapter.getCount()){
					return;
				}
				// Row 0 is the header, so row 1 maps to adapter index 0; with 3 items, position 4
				// is the footer and was rejected above.
				HashMap<String,String> item = (HashMap<String, String>) SuggestFragment.this.historyAdapter.getItem(position - 1);
				String title = item.get("title").toString();
				((SearchActivity)SuggestFragment.this.getActivity()).search(title);
				((SearchActivity)SuggestFragment.this.getActivity()).searchEdit.setText(item.get("title").toString());
				//save history logs
				SuggestFragment.this.saveHistory(item.get("title").toString());
			}
	    });
		return rootView;
	}
	
	//refresh history logs
	public void refreshHistory(){
		// With a history array the list is shown and its adapter refilled in place if it is
		// already attached, or attached now; with no array the list is hidden.
		if(this.store.getArray("so_location") != null){
			JSONArray arrays = this.store.getArray("so_location");
			this.historyList.setVisibility(View.VISIBLE);
			
			if(this.historyList.getAdapter() != null){
				// Clearing and appending keeps the same list object the adapter already holds
				// instead of replacing it.
				this.historyAdapter.items.clear();
				ArrayList<Map<String, String>> items = parseTitles(arrays);
				this.historyAdapter.appendItems(items);
				this.historyAdapter.notifyDataSetChanged();
			}else{
				this.historyAdapter.setItems(parseTitles(arrays));
				this.historyList.setAdapter(this.historyAdapter);
			}
			
		}else{
			this.historyList.setVisibility(View.GONE);
		}
	}
	/**
	 * return parsed json arrays to map list, newest first
	 */
	private ArrayList<Map<String,String>> parseTitles(JSONArray nodes){
		ArrayList<Map<String,String>> records = new ArrayList<Map<String,String>>();
		try {
			// Walks from the last index down to 0, so stored [a, b, c] becomes rows c, b, a.
			for (int i = nodes.length() - 1; i > -1; i--) {
				JSONObject node = nodes.getJSONObject(i);
				Map<String,String> item = new HashMap<String,String>();
				item.put("title", node.getString("title").toString());
				records.add(item);
			}
		} catch (JSONException e) {
			// A malformed entry ends the loop, and the rows parsed before it are still returned.
			e.printStackTrace();
		}
		return records;
	}
	
	//load remote hot search tags
	private void loadHotTags(){
		// GET request to the R.string.web base plus index.php, with three fixed query parameters.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "search");
		params.put("a", "resou");
		client.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String responses) {
				super.onSuccess(responses);
				try {
					// The response must be a JSON object whose "data" array holds objects with a
					// "k" text and an "r" flag; any parse error stops adding the remaining tags.
					JSONArray items = new JSONObject(responses).getJSONArray("data");
					// One MarginLayoutParams instance with 10px margins on every side is passed to
					// every addView call below.
					ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layoutParams.leftMargin = 10;
					layoutParams.rightMargin = 10;
					layoutParams.topMargin = 10;
					layoutParams.bottomMargin = 10;
					//hot labels
					TextView hot_label = new TextView(appContext);
					hot_label.setText("热搜标签：");
					hot_label.setTextSize(14);
					hot_label.setTextColor(appContext.getResources().getColor(R.color.black_1));
					hot_label.getPaint().setFakeBoldText(true);
					
					// The label goes in first so it leads the flow; the tags follow in server
					// order, appended to whatever the layout already holds.
					hotTagsLayout.addView(hot_label,layoutParams);
					for(int i = 0 ,size = items.length(); i < size; i++){
						final JSONObject item = items.getJSONObject(i);
						TextView tagView = new TextView(appContext);
						// An "r" equal to the string "1" selects the highlighted drawable and red
						// text; any other value selects the plain style.
						if(item.getString("r").toString().equals("1")){
							// setBackground exists only from API 16, so older versions set the
							// same drawable by resource id.
							if (Build.VERSION.SDK_INT >= 16) { 
								tagView.setBackground(appContext.getResources().getDrawable(R.drawable.search_resou_style_r));
							}else{ 
								tagView.setBackgroundResource(R.drawable.search_resou_style_r);
							}
							tagView.setTextColor(appContext.getResources().getColor(R.color.reds));
						}else{
							if (Build.VERSION.SDK_INT >= 16) { 
								tagView.setBackground(appContext.getResources().getDrawable(R.drawable.search_resou_style));
							}else{ 
								tagView.setBackgroundResource(R.drawable.search_resou_style);
							}
							tagView.setTextColor(appContext.getResources().getColor(R.color.black));
						}
						
						tagView.setText(item.getString("k").toString());
						tagView.setPadding(10, 5, 10, 5);
						tagView.setTextSize(12);
						// The listener captures the final item and reads "k" again when clicked,
						// then searches, fills the search box and saves the term.
						tagView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								try {
									((SearchActivity)getActivity()).search(item.getString("k").toString());
									((SearchActivity)getActivity()).searchEdit.setText(item.getString("k").toString());
									saveHistory(item.getString("k").toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						hotTagsLayout.addView(tagView,layoutParams);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	
	/**
	 * save search logs to phone
	 */
	private void saveHistory(String s) {
		// Records the term as the newest entry; an existing equal title is moved to the end, so
		// [a, s, b] saved with s becomes [a, b, s], shown as s, b, a.
		if(this.store.getArray("so_location") == null){
			try {
				// First save: creates a one-element array and writes it to the cache.
				JSONArray array = new JSONArray();
				JSONObject json = new JSONObject();
				json.put("title", s);
				array.put(json);
				this.store.putArray("so_location", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				JSONArray arrays = this.store.getArray("so_location");
				JSONObject result = new JSONObject();
				result.put("title", s);
				
				// Set once a match has been moved to the end, so the plain append after the loop
				// is skipped.
				boolean needPush = false;
				for(int i = 0; i < arrays.length(); i++){
					if(arrays.getJSONObject(i).getString("title").toString().equals(s)){
						needPush = true;
						//delete
						if (Build.VERSION.SDK_INT >= 19) {
							arrays.remove(i);
						}else{
							try {
								removeJsonItem(i,arrays);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						//push
						arrays.put(result);
						// The cache is rewritten right after each move.
						this.store.putArray("so_location", arrays);
					}
				}
				// No equal title was found, so the term is appended as a new entry.
				if(!needPush){
					arrays.put(result);
					this.store.putArray("so_location", arrays);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	//removes an item through reflection where JSONArray.remove is unavailable
	private void removeJsonItem(int pos,JSONArray jsonArr) throws Exception{
        // A negative position is ignored, and the size check below ignores one past the end.
        if(pos < 0){
            return;
        }
        // Reads the JSONArray field named "values" as a List and removes from it directly; any
        // reflection failure is thrown to saveHistory, which logs it.
        Field valuesField = JSONArray.class.getDeclaredField("values");
        valuesField.setAccessible(true);

        List arr = (List)valuesField.get(jsonArr);
        if(pos < arr.size()){
            arr.remove(pos);
        }
    }
	
	private static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Divides pixels by density and rounds half up: 25 at density 1.5 gives (int)(16.67 + 0.5) =
     * 17.
     */
    private static int px2dp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
	
	/**
	 * Backs the history ListView with maps holding one "title" key; the fragment clears and
	 * refills items directly.
	 */
	private class HistoryAdapter extends BaseAdapter{
		private ArrayList<Map<String,String>> items;
		private Context context;
		
		public HistoryAdapter(Context context){
			this.context = context;
		}
		
		/**
		 * Keeps the list passed in, and the clear button and refreshHistory later change it
		 * through items.
		 */
		public void setItems(ArrayList<Map<String,String>> items){
			this.items = items;
		}
		/**
		 * Needs setItems to have been called first, because it appends to the existing list and
		 * then notifies the list view.
		 */
		public void appendItems(ArrayList<Map<String,String>> items){
			this.items.addAll(items);
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int i) {
			return this.items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is the row position, so ids are not stable across refills.
			return i;
		}

		public class ViewHolder{
			private TextView titleView;
		}
		
		@Override
		public View getView(int i, View view, ViewGroup group) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is given, and stores the holder in its tag
			// so reused rows skip findViewById.
			if(view == null){
				holder = new ViewHolder();
				view = View.inflate(this.context, R.layout.search_location_title, null);
				holder.titleView = (TextView) view.findViewById(R.id.title);
				view.setTag(holder);
			}else{
				holder = (ViewHolder) view.getTag();
			}
			holder.titleView.setText(this.items.get(i).get("title").toString());
			return view;
		}
		
	}
}
