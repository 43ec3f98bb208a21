/*
 * Shows a two-pane category browser: a list of top-level categories on the left, fetched once from
 * the server's index.php with g=api and m=cate, and a right pane fragment that gets the chosen
 * category's sub_cate text and name. The network callback hides the spinner, parses the data array
 * into name/id/subcate maps with parseCategories, hands them to the inner adapter and shows the
 * entry at selectedPosition. A tap stores the row's index in selectedPosition, which the adapter
 * reads to highlight that row, and swaps in a new right pane for it. Back closes the screen and
 * the search bar opens SearchActivity.
 */
package com.valnomex.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.plug.CircleProgressView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CateActivity extends FragmentActivity implements AdapterView.OnItemClickListener {
	ListView listView;
	CateActivityAdapter adapter;
	LinearLayout cateLayout;
	RelativeLayout loadingLayout;
	CircleProgressView progressView;
	/**
	 * Index of the highlighted row and of the category the right pane shows; the inner adapter
	 * reads it on every getView, so it must be set before notifyDataSetChanged.
	 */
	int selectedPosition = 0;
	/**
	 * A new instance is made on the first load and on each tap; an old one is only ever replaced.
	 */
	RightCateActivity rightFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects a window feature requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_cate);
        
        listView = (ListView) findViewById(R.id.listview);        
        listView.setOnItemClickListener(this);
        
        cateLayout = (LinearLayout) findViewById(R.id.cate);
       
        loadingLayout = (RelativeLayout) findViewById(R.id.loadings);
        
        progressView = (CircleProgressView) findViewById(R.id.circleProgressbar);
        
        ImageButton backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        LinearLayout searchButton = (LinearLayout) findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CateActivity.this,SearchActivity.class);
				CateActivity.this.startActivity(intent);
			}
		});
        
		// The handler is created here on the main thread, so loopj delivers both callbacks back to
		// it and they may touch views directly; the loading layout stays up until one of them
		// runs.
		AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("g", "api");
        params.put("m", "cate");        
        client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler() {
            @Override
            @Deprecated
            public void onSuccess(String s) {
                super.onSuccess(s);
                
                // Done before parsing, so neither a JSON error nor an index error can leave the
                // spinner running.
                loadingLayout.setVisibility(View.GONE);
                
                progressView.stopAnimation();
                
                cateLayout.setVisibility(View.VISIBLE);

                try {
                    JSONObject jsonObj = new JSONObject(s);
                    JSONArray data = jsonObj.getJSONArray("data");                    
                    // setItems has to come before setAdapter, because the list asks getCount at
                    // once and getCount reads items with no null check.
                    adapter = new CateActivityAdapter(CateActivity.this);
                    adapter.setItems(parseCategories(data));
                    listView.setAdapter(adapter);
                    
                    /**
                     * right cateactivity
                     */
                    rightFragment = new RightCateActivity();
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, rightFragment);
                    Bundle args = new Bundle();
                    // selectedPosition starts at 0, so the first load shows the first category.
                    // With fewer entries the right pane stays empty. The right
                    // pane gets the raw sub_cate string under the key "RightCateActivity" and the
                    // name under "name".
                    args.putString("RightCateActivity", parseCategories(data).get(selectedPosition).get("subcate"));
                    args.putString("name", parseCategories(data).get(selectedPosition).get("name"));
                    rightFragment.setArguments(args);
                    
                    // The answer may come after the screen has saved its state or closed.
                    ft.commitAllowingStateLoss();
                    
                } catch (JSONException | IndexOutOfBoundsException e) {
                    // A missing data array leaves the list with no adapter; an empty array gives a
                    // list with no rows and no right pane, since the transaction is never
                    // committed.
                    e.printStackTrace();
                }

            }

            // As with an unreadable answer, the spinner goes and the empty list shows.
            @Override
            @Deprecated
            public void onFailure(Throwable error, String content) {
                loadingLayout.setVisibility(View.GONE);
                progressView.stopAnimation();
                cateLayout.setVisibility(View.VISIBLE);
            }
        });
		
	}
	
    /**
     * Turns each element of data into a map with name, id and subcate (taken from sub_cate). A
     * missing key or a non-object element ends the loop there, and the maps built so far are still
     * returned: if the third of five entries lacks sub_cate, two maps come back. Every returned
     * map therefore holds all three keys.
     */
    private ArrayList<Map<String, String>> parseCategories(JSONArray data) {
        ArrayList<Map<String, String>> categories = new ArrayList<Map<String, String>>();
        
        try {
            int length = data.length();
            for (int i = 0; i < length; i++) {
                JSONObject jo = data.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", jo.getString("name").toString());
                map.put("id", jo.getString("id").toString());
                map.put("subcate", jo.getString("sub_cate").toString());
                categories.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categories;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
	    // Half the number of visible rows, added to the tap position as the scroll target. With
	    // rows 10 to 18 visible the offset is 4; a tap on 17 scrolls until row 21 is in view,
	    // bringing 17 near the middle, while a tap on 11 targets 15, already visible, so nothing
	    // moves.
	    final int offset = (listView.getLastVisiblePosition() - listView.getFirstVisiblePosition())/2;
		selectedPosition = position;
		adapter.notifyDataSetChanged();
		// Queued so the scroll runs after the relayout that notifyDataSetChanged asks for.
		listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(position + offset);
            }
        });
		
		/**
		 * right cateactivity
		 */
        rightFragment = new RightCateActivity();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, rightFragment);
        Bundle args = new Bundle();
        // adapter is set here, since rows and clicks exist only after onSuccess built it. The cast
        // holds because parseCategories makes each entry a HashMap, and every entry has both keys
        // read below.
        HashMap<?, ?> map = (HashMap<?, ?>) adapter.getItem(position);
        args.putString("RightCateActivity", map.get("subcate").toString());
        args.putString("name", map.get("name").toString());
        rightFragment.setArguments(args);
        
        // Each tap replaces whatever right pane sits in fragment_container.
        ft.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library can count each span this screen is in
		// front.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Left-pane adapter over the maps from parseCategories; as an inner class it reads the
	 * activity's selectedPosition and resources for highlighting.
	 */
	public class CateActivityAdapter extends BaseAdapter{
		
		 private ArrayList<Map<String, String>> items;
		 private Context context;

		    public CateActivityAdapter(Context context){
		        this.context = context;
		    }
		    public void setItems(ArrayList<Map<String, String>> items){
		        this.items = items;
		    }

		    public int getCount() {
		        // items is null until setItems runs; see the order in onSuccess.
		        return items.size();
		    }

		    public Object getItem(int position) {
		        return items.get(position);
		    }

		    public long getItemId(int position) {
		        return position;
		    }
   

		@Override
		public View getView(int position, View cView, ViewGroup group) {
            CateActivityItemHolder itemHolder;
	        // A recycled row carries its holder in its tag, so findViewById runs only once per
	        // inflated row.
	        if (cView == null) {
	            itemHolder = new CateActivityItemHolder();
	            cView = View.inflate(context, R.layout.cate_item, null);
	            itemHolder.nameView = (TextView) cView.findViewById(R.id.cate_name);
	            itemHolder.lineView = cView.findViewById(R.id.cate_line);
	            cView.setTag(itemHolder);
	        } else {
	            itemHolder = (CateActivityItemHolder) cView.getTag();
	        }	        
	        itemHolder.nameView.setText(items.get(position).get("name").toString());
	        
	        // Both branches set all three colors because a recycled row keeps whatever colors it
	        // had last; the selected row gets a white background with red text and a red line.
	        if (position == selectedPosition) {
	        	cView.setBackgroundColor(getResources().getColor(R.color.white));
	        	itemHolder.nameView.setTextColor(getResources().getColor(R.color.reds));
	        	itemHolder.lineView.setBackgroundColor(getResources().getColor(R.color.reds));
	        } else {
	        	cView.setBackgroundColor(getResources().getColor(R.color.transparent));
	        	itemHolder.nameView.setTextColor(getResources().getColor(R.color.cate_name));
	        	itemHolder.lineView.setBackgroundColor(getResources().getColor(R.color.transparent));
	        }	        
	        return cView;
	        
		}
		
        /**
         * Cached child views of one cate_item row.
         */
        public class CateActivityItemHolder {
            private TextView nameView;
            private View lineView;
        }


		
	}
	
}
