/*
 * Embeds the same two-pane category browser as a fragment: on view creation it fetches categories
 * from index.php with g=api and m=cate, fills the left list through the inner adapter, and puts a
 * right pane fragment, holding the selected entry's sub_cate text and name, into
 * fragment_container through the child fragment manager. selectedPosition is the state shared by
 * tap handling and the adapter, which highlights the row it names. The back button is hidden and
 * the search bar opens SearchActivity. The adapter is built with appContext, stored in onCreate,
 * which the fragment lifecycle runs before onCreateView.
 */
package com.valnomex.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CateFragment extends Fragment implements AdapterView.OnItemClickListener {
	ListView listView;
	CateFragmentAdapter adapter;
	LinearLayout cateLayout;
	RelativeLayout loadingLayout;
	CircleProgressView progressView;
	/**
	 * Index of the highlighted row and of the category in the right pane; set before
	 * notifyDataSetChanged so getView sees the new value.
	 */
	int selectedPosition = 0;
	RightCateActivity rightFragment;
    int screenWidth;
    int screenHeight;
    WindowManager windowManager;
    View rootView;    
    /**
     * Application context, which stays non-null even when getActivity would return null after the
     * fragment is detached.
     */
    private Context appContext;
	
	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		 // attachToRoot is false because the fragment manager attaches the returned view itself.
		 rootView = inflater.inflate(R.layout.activity_cate, container, false);
		
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);   
        screenWidth = windowManager.getDefaultDisplay().getWidth();   
        screenHeight = windowManager.getDefaultDisplay().getHeight();  
        
        listView = (ListView) rootView.findViewById(R.id.listview);        
        listView.setOnItemClickListener(this);
        
        cateLayout = (LinearLayout) rootView.findViewById(R.id.cate);
       
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadings);
        
        progressView = (CircleProgressView) rootView.findViewById(R.id.circleProgressbar);
        
        ImageButton backButton = (ImageButton) rootView.findViewById(R.id.back);
        // The activity_cate layout also used by CateActivity has a back button; here it is hidden
        // and gets no listener.
        backButton.setVisibility(View.GONE);
        
        LinearLayout searchButton = (LinearLayout) rootView.findViewById(R.id.search_btn);
        searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),SearchActivity.class);
				CateFragment.this.startActivity(intent);
			}
		});
        
        
		AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("g", "api");
        params.put("m", "cate");        
        // The request starts with each new view; the handler is created on the main thread, so
        // loopj runs its callbacks there and they may touch views directly.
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
                    JSONArray test = jsonObj.getJSONArray("data");
                   
                    
                    // setItems must precede setAdapter, since the list calls getCount at once and
                    // getCount reads items with no null check.
                    adapter = new CateFragmentAdapter(appContext);
                    adapter.setItems(parseCategories(test));
                    listView.setAdapter(adapter);
                    
                    /**
                     * right cateactivity
                     */
                    // A fragment that has gone has no child fragments to show.
                    if (!isAdded()) {
                        return;
                    }
                    rightFragment = new RightCateActivity();
                    // The child fragment manager is used because fragment_container lies inside
                    // this fragment's own view.
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_container, rightFragment);
                    Bundle args = new Bundle();
                    // The first load shows the category at selectedPosition (0 at start); with fewer
                    // entries in the data array the right pane stays empty. The keys
                    // "RightCateActivity" (raw sub_cate string) and "name" are what the right pane
                    // reads.
                    args.putString("RightCateActivity", parseCategories(test).get(selectedPosition).get("subcate"));
                    args.putString("name", parseCategories(test).get(selectedPosition).get("name"));
                    rightFragment.setArguments(args);
                    
                    // The answer may come after the fragment has saved its state.
                    ft.commitAllowingStateLoss();
                    
                } catch (JSONException | IndexOutOfBoundsException e) {
                    // A missing data array leaves the list without an adapter; an empty array
                    // gives an empty list and no right pane, since the transaction is never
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
		
		
		return rootView;
	}	
	  @Override  
	  public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);  
		  // getActivity is non-null while onCreate runs, so the application context can be taken
		  // here.
		  appContext=getActivity().getApplicationContext();
	  }
	  

	
	
    /**
     * Maps each element of test to name, id and subcate (from sub_cate). A missing key or
     * non-object element stops the loop there, keeping what was read: if entry three of five lacks
     * name, two maps return. Every returned map holds all three keys.
     */
    private ArrayList<Map<String, String>> parseCategories(JSONArray test) {
        ArrayList<Map<String, String>> categories = new ArrayList<Map<String, String>>();
        
        try {
            int length = test.length();
            for (int i = 0; i < length; i++) {
                JSONObject jo = test.getJSONObject(i);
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
	    // Half the visible row count, added to the tapped position as the scroll target. With rows
	    // 0 to 6 visible the offset is 3; a tap on 5 targets 8, so the list scrolls until 8 shows
	    // and 5 moves toward the middle; a tap on 1 targets 4, already visible, so nothing
	    // scrolls.
	    final int offset = (listView.getLastVisiblePosition() - listView.getFirstVisiblePosition())/2;
		selectedPosition = position;
		// Redraws the rows so getView moves the highlight to the new selectedPosition.
		adapter.notifyDataSetChanged();
		// Posted so the scroll runs after the relayout requested by notifyDataSetChanged.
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
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, rightFragment);
        Bundle args = new Bundle();
        // adapter is set, because rows to click exist only after onSuccess built it. The cast
        // holds since parseCategories makes each entry a HashMap, and both keys read below are in
        // every entry.
        HashMap<?, ?> map = (HashMap<?, ?>) adapter.getItem(position);
        args.putString("RightCateActivity", map.get("subcate").toString());
        args.putString("name", map.get("name").toString());
        rightFragment.setArguments(args);
        
        // Each tap replaces whatever right pane is in fragment_container.
        ft.commit();
	}
	
	/**
	 * Left-pane adapter over the maps from parseCategories; as an inner class it reads the
	 * fragment's selectedPosition and resources to color rows.
	 */
	public class CateFragmentAdapter extends BaseAdapter{
		
		 private ArrayList<Map<String, String>> items;
		 private Context context;

		    public CateFragmentAdapter(Context context){
		        this.context = context;
		    }
		    public void setItems(ArrayList<Map<String, String>> items){
		        this.items = items;
		    }

		    public int getCount() {
		        // items stays null until setItems; see the order in onSuccess.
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
            CateFragmentItemHolder itemHolder;
	        // A recycled row keeps its holder in the tag, so the child lookups run once per
	        // inflated row.
	        if (cView == null) {
	            itemHolder = new CateFragmentItemHolder();
	            cView = View.inflate(context, R.layout.cate_item, null);
	            itemHolder.nameView = (TextView) cView.findViewById(R.id.cate_name);
	            itemHolder.lineView = cView.findViewById(R.id.cate_line);
	            cView.setTag(itemHolder);
	        } else {
	            itemHolder = (CateFragmentItemHolder) cView.getTag();
	        }	        
	        itemHolder.nameView.setText(items.get(position).get("name").toString());
	        
	        // Both branches set all three colors because a recycled row would otherwise keep the
	        // colors of the row it last showed; the selected one gets white background, red text
	        // and a red line.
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
        public class CateFragmentItemHolder {
            private TextView nameView;
            private View lineView;
        }


		
	}
	
}
