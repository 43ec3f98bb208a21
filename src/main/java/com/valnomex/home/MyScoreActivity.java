/*
 * Shows the signed-in user's score total and a paged list of score log entries, all fetched from
 * the server's index.php with g=api, m=uinfo and a=score. onResume calls loadScore, which hides
 * the spinner, fills the header total and installs the adapter with the first page. A pull-down
 * calls refreshScore, which replaces the rows in place. Reaching the last row calls loadMore,
 * which appends the next page. The three requests share the page counter, the loadState guard and
 * the adapter's item list, and each attaches the persistent cookie store so the server receives
 * the saved session cookies; parseLogs turns every returned log array into the maps ScoreAdapter
 * reads.
 */
package com.valnomex.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.plug.CircleProgressView;
import com.valnomex.plug.HttpClientFactory;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyScoreActivity extends Activity {

    /**
     * Hidden in onCreate and shown only once the first loadScore answer, success or failure,
     * arrives, so the spinner is shown alone until then.
     */
    PullToRefreshListView listView;
    ScoreAdapter adapter;

    private RelativeLayout loadingLayout;
    CircleProgressView progressView;
    WindowManager windowManager;
    int screenWidth,screenHeight;
    private LinearLayout loadMoreLayout;
    /**
     * loadState 1 means idle and 2 means a loadMore request is in flight; page is the highest page
     * number currently held in the list, starting at 1.
     */
    int loadState = 1,page = 1;
    private TextView loadMoreText;
    private TextView totalScoreText;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because Android rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_score);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        ImageButton backButton = (ImageButton)findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                MyScoreActivity.this.finish();
            }
        });

        loadingLayout = (RelativeLayout) findViewById(R.id.loadings);

        progressView = (CircleProgressView) findViewById(R.id.circleProgressbar);

        listView = (PullToRefreshListView) findViewById(R.id.score);

        listView.setVisibility(View.GONE);

        adapter = new ScoreAdapter(this);

        // The footer holds two views: the "more" text and a loading row. loadMore shows one and
        // hides the other. Footer and header are both added before any adapter is set, which
        // happens only in loadScore.
        View lay1View = View.inflate(this, R.layout.lay1, null);

        // The header carries the total score text and a row that opens SignActivity.
        View headerView = View.inflate(this, R.layout.score_top_info, null);

        totalScoreText = (TextView) headerView.findViewById(R.id.score_total);

        loadMoreText = (TextView)lay1View.findViewById(R.id.moredata);

        loadMoreLayout = (LinearLayout)lay1View.findViewById(R.id.moreloads);

        RelativeLayout scoreAction = (RelativeLayout)headerView.findViewById(R.id.score_action);

        scoreAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent actionIntd = new Intent(MyScoreActivity.this, SignActivity.class);
                startActivity(actionIntd);
            }
        });

        ((ListView)listView.getRefreshableView()).addFooterView(lay1View);

        ((ListView)listView.getRefreshableView()).addHeaderView(headerView);

        // OnRefreshListener2 separates the two pull directions; only pull-down does work here,
        // while paging comes from the last-item listener below.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                refreshScore();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {

            }
        });

        // Can fire repeatedly while the footer stays visible; loadMore's loadState check drops
        // calls made while a page is still loading.
        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                loadMore();
            }
        });

    }

    /**
     * Fetches the first page from scratch. Because onResume calls it, returning from SignActivity
     * reloads both the total and the list.
     */
    private void loadScore() {

        final HttpClientFactory clientFactory = new HttpClientFactory(this);
        AsyncHttpClient client = clientFactory.createClient();
        attachCookieStore(client);

        RequestParams params = new RequestParams();
        params.put("g","api");
        params.put("m","uinfo");
        params.put("a","score");

        // The base address comes from the string resource web, and index.php is appended to it.
        String url = getResources().getString(R.string.web)+"index.php";

        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            @Deprecated
            public void onSuccess(String object) {
                //这里的Object就是我们要的数据(object)，也可以直接在这里对数据进行处理
                super.onSuccess(object);

                // The list starts again from its first page, so the next loadMore asks for p=2.
                page = 1;

                // The spinner is hidden before parsing, so a malformed body still removes it.
                loadingLayout.setVisibility(View.GONE);

                listView.setVisibility(View.VISIBLE);

                progressView.stopAnimation();

                try {

                    // Expects {"data":{"score_total":…,"logs_list":[…]}}; a missing key throws
                    // JSONException, which leaves the old total and rows in place.
                    JSONObject jsonObject = new JSONObject(object);
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray logsArray = dataObject.getJSONArray("logs_list");

                    totalScoreText.setText(dataObject.getString("score_total").toString());

                    // setItems swaps in a new list reference, dropping rows from an earlier
                    // resume. setAdapter then rebinds the list, which is needed because the
                    // adapter is first attached here.
                    adapter.setItems(parseLogs(logsArray));

                    listView.setAdapter(adapter);

                } catch (JSONException e){
                    e.printStackTrace();
                }
            }

            // The spinner goes. A list not yet loaded shows empty, so that a pull asks again;
            // one loaded at an earlier resume keeps its rows.
            @Override
            @Deprecated
            public void onFailure(Throwable error, String content) {
                loadingLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                progressView.stopAnimation();
                // items is still null only when no earlier load has succeeded; giving it an empty
                // list lets getCount return 0 instead of failing.
                if (adapter.items == null) {
                    adapter.setItems(new ArrayList<Map<String, String>>());
                    listView.setAdapter(adapter);
                }
            }
        });

    }

    /**
     * Sends the same request as loadScore, but keeps the adapter already installed and updates it
     * in place, so the list keeps its position while the pull header is shown.
     */
    private void refreshScore() {

        HttpClientFactory clientFactory = new HttpClientFactory(this);
        AsyncHttpClient client = clientFactory.createClient();
        attachCookieStore(client);

        RequestParams params = new RequestParams();
        params.put("g","api");
        params.put("m","uinfo");
        params.put("a","score");

        String url = getResources().getString(R.string.web)+"index.php";

        client.get(url, params, new AsyncHttpResponseHandler() {
            @Override
            @Deprecated
            public void onSuccess(String object) {
                //这里的Object就是我们要的数据(object)，也可以直接在这里对数据进行处理
                super.onSuccess(object);

                page = 1;

                try {

                    JSONObject jsonObject = new JSONObject(object);
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray logsArray = dataObject.getJSONArray("logs_list");

                    totalScoreText.setText(dataObject.getString("score_total").toString());

                    // The current list is emptied, then replaced by a new one holding page 1;
                    // notifyDataSetChanged redraws from the new reference.
                    adapter.items.clear();

                    adapter.setItems(parseLogs(logsArray));

                    adapter.notifyDataSetChanged();
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

                // Runs after the try block, so the pull header retracts even when the body fails
                // to parse.
                listView.onRefreshComplete();

            }

            @Override
            @Deprecated
            public void onFailure(Throwable error, String content) {
                // On failure only the pull header is retracted; the rows and the total stay as
                // they were.
                listView.onRefreshComplete();
            }
        });
    }

    /**
     * Builds one map per log entry with the keys action, id, score, type and add_time. An entry
     * missing any key throws, and the single catch ends the loop: entries before it are kept and
     * later ones are lost. For example, with three entries where the second lacks "type", one map
     * is returned. An empty array gives an empty list.
     */
    private ArrayList<Map<String, String>> parseLogs(JSONArray logsArray) {

        ArrayList<Map<String, String>> items = new ArrayList<>();

        try {

            int len = logsArray.length();

            for(int i = 0; i<len; i++) {

                JSONObject logObject = logsArray.getJSONObject(i);

                Map<String, String> item = new HashMap<String, String>();
                item.put("action", logObject.getString("action").toString());
                item.put("id", logObject.getString("id").toString());
                item.put("score", logObject.getString("score").toString());
                item.put("type", logObject.getString("type").toString());
                item.put("add_time", logObject.getString("add_time").toString());

                items.add(item);
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        return items;
    }

    private void loadMore() {

        // Only one page request runs at a time; the success and failure handlers both set
        // loadState back to 1.
        if(loadState == 1){

            loadMoreText.setVisibility(View.GONE);
            loadMoreLayout.setVisibility(View.VISIBLE);
            loadState = 2;
            // Incremented before the request, so with page 1 loaded the request carries p=2.
            page = page+1;

            final HttpClientFactory clientFactory = new HttpClientFactory(this);
            AsyncHttpClient client = clientFactory.createClient();
            attachCookieStore(client);

            RequestParams params = new RequestParams();
            params.put("g","api");
            params.put("m","uinfo");
            params.put("a","score");
            // Only this request sends p; loadScore and refreshScore omit it and receive the first
            // page.
            params.put("p",String.valueOf(page));

            String url = getResources().getString(R.string.web)+"index.php";

            client.get(url, params, new AsyncHttpResponseHandler() {
                @Override
                @Deprecated
                public void onSuccess(String object) {
                    //这里的Object就是我们要的数据(object)，也可以直接在这里对数据进行处理
                    super.onSuccess(object);

                    // The guard is released before parsing, so the next end-of-list event can
                    // retry even if this body is malformed.
                    loadState = 1;

                    try{

                        JSONObject jsonObject = new JSONObject(object);
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONArray array = dataObject.getJSONArray("logs_list");

                        // Appends at the end of the existing list. An empty logs_list leaves the
                        // rows unchanged, but page stays advanced.
                        adapter.items.addAll(adapter.items.size(), parseLogs(array));

                        adapter.notifyDataSetChanged();

                        loadMoreText.setVisibility(View.VISIBLE);
                        loadMoreLayout.setVisibility(View.GONE);

                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                }

                // The page is asked for again at the next end of the list.
                @Override
                @Deprecated
                public void onFailure(Throwable error, String content) {
                    loadState = 1;
                    // Rolls page back so the retry asks for the same number. For example, a failed
                    // request for p=3 leaves page at 2, and the next call asks for 3 again.
                    page = page-1;
                    loadMoreText.setVisibility(View.VISIBLE);
                    loadMoreLayout.setVisibility(View.GONE);
                }
            });

        }

    }

    /**
     * PersistentCookieStore keeps cookies in SharedPreferences, so cookies saved by earlier
     * requests, such as a login, go out with this request, and new ones are stored.
     */
    protected void attachCookieStore(AsyncHttpClient client)
    {
        CookieStore cookieStore = new PersistentCookieStore(this);
        client.setCookieStore(cookieStore);
    }

    /**
     * Reads items directly, so getCount would fail on a null list; that is why setAdapter is only
     * called after setItems.
     */
    private class ScoreAdapter extends BaseAdapter {

        private ArrayList<Map<String, String>> items;

        /**
         * Caches a row's three text views in the row's tag, so recycled rows skip findViewById.
         */
        public class ViewHolder{

            private TextView actionText;

            private TextView addTimeText;

            private TextView scoreText;

        }

        private Context context;

        public ScoreAdapter(Context context){
            this.context = context;
        }

        public void setItems(ArrayList<Map<String, String>> items) {
            this.items = items;
        }

        public void addItems(ArrayList<Map<String, String>> items){
            this.items.addAll(items);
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
            // Rows have no stable id; the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A null convertView means a new row: it is inflated and tagged. Otherwise the
            // recycled row's holder is read back from its tag.
            if(convertView == null){

                holder = new ViewHolder();
                convertView = View.inflate(this.context, R.layout.lay_score_item,null);

                holder.actionText = (TextView) convertView.findViewById(R.id.action);
                holder.addTimeText = (TextView) convertView.findViewById(R.id.add_time);
                holder.scoreText = (TextView) convertView.findViewById(R.id.score);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.actionText.setText(items.get(position).get("action").toString());
            holder.addTimeText.setText(items.get(position).get("add_time").toString());
            holder.scoreText.setText(items.get(position).get("score").toString());

            // A type of "1" colours the score with reds, and every other type string uses divide.
            // Both branches set a colour because a recycled row would otherwise keep the previous
            // row's colour.
            if(items.get(position).get("type").toString().equals("1")){
                holder.scoreText.setTextColor(getResources().getColor(R.color.reds));
            }
            else {
                holder.scoreText.setTextColor(getResources().getColor(R.color.divide));
            }

            return convertView;
        }
    }

    /**
     * Paired with the MobclickAgent.onResume call below so the analytics library can track the
     * screen's session.
     */
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloads on every resume, including the first one after onCreate; this is what first
        // fills the list.
        loadScore();
    }
}
