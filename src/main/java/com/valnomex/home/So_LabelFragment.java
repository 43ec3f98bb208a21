/*
 * Lists keyword suggestions for the search box. loadLabels asks the server for labels matching the
 * typed text and replaces the list only when the answer belongs to the latest text. Tapping a
 * label starts the search in the hosting SearchActivity and copies the label into its edit box.
 */
package com.valnomex.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valnomex.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The keywords suggested for the text being typed; a tap searches the keyword.
 */
public class So_LabelFragment extends Fragment {
	ListView labelList;
	ArrayAdapter<String> labelAdapter;
	/**
	 * The last text passed to loadLabels; answers for any other text are dropped.
	 */
	String labelText;

	public static So_LabelFragment newInstance(String title){
		return new So_LabelFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.so_label_fragment, container, false);
		labelList = (ListView) rootView.findViewById(R.id.list);
		// Each row inflates so_label_item and puts the string into its R.id.title view.
		labelAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.so_label_item, R.id.title);
		labelList.setAdapter(labelAdapter);
		labelList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String k = labelAdapter.getItem(position);
				// The host is assumed to be SearchActivity; any other host throws
				// ClassCastException here.
				SearchActivity activity = (SearchActivity) getActivity();
				activity.search(k);
				activity.searchEdit.setText(k);
			}
		});
		return rootView;
	}

	//加载输入文字的联想关键字
	public void loadLabels(final String text){
		labelText = text;
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "search");
		params.put("a", "label");
		params.put("k", text);
		// A new client is made for each call, so several requests can be pending at once while the
		// user types.
		client.get(getResources().getString(R.string.web) + "index.php", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String res) {
				super.onSuccess(res);
				//只显示最后输入的文字的结果
				if(!text.equals(labelText)){
					return;
				}
				try {
					JSONArray labels = new JSONObject(res).getJSONArray("data");
					// ArrayAdapter notifies the list on each clear and add by default, so the rows
					// update without another call.
					labelAdapter.clear();
					for(int i = 0; i < labels.length(); i++){
						labelAdapter.add(labels.getJSONObject(i).getString("k"));
					}
				} catch (JSONException e) {
					// A bad element stops the loop after the list was cleared, leaving only the
					// labels before it.
					e.printStackTrace();
				}
			}
		});
	}
}
