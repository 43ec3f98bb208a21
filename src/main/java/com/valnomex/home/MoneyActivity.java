/*
 * Shows the logged-in user's money and score. Data is fetched from the uinfo API on every
 * onResume, so returning from MyScoreActivity reloads it. The request goes out with the
 * PersistentCookieStore cookies. A status "0" reply wipes the whole "user" preference file, the
 * state LoginActivity writes on login. Any other reply fills the text views. The loading layout
 * stays visible until a reply arrives and is never hidden after a failed request.
 */
package com.valnomex.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.plug.HttpClientFactory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyActivity extends Activity {
	LinearLayout moneyLayout;
	RelativeLayout loadingLayout;
	
	TextView moneyText;
	TextView moneyXjText;
	TextView scoreText;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_money);
		
	    moneyLayout = (LinearLayout) findViewById(R.id.m_score_info);
	    loadingLayout = (RelativeLayout) findViewById(R.id.loading);
	    moneyText = (TextView) findViewById(R.id.money);
	    moneyXjText = (TextView) findViewById(R.id.money_xj);
	    scoreText = (TextView) findViewById(R.id.score);
	    // Back only finishes this screen.
	    final ImageButton backButton = (ImageButton) findViewById(R.id.back);
	    backButton.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		MoneyActivity.this.finish();
			}
		});
	    
	    final RelativeLayout myScore = (RelativeLayout) findViewById(R.id.my_score);
	    myScore.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
				Intent intent = new Intent(MoneyActivity.this, MyScoreActivity.class);
				startActivity(intent);
			}
		});
	    
	}
	
	/**
	 * Same cookie hookup as the login screen, so the request carries the session cookies saved at
	 * login.
	 */
	protected void applyCookies(AsyncHttpClient client) {
		client.setCookieStore(new PersistentCookieStore(this));
	}

    @Override 
    protected void onPause() { 
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onResume(this);
    	
    	// Built on each resume, so every return to this screen sends a fresh request.
    	AsyncHttpClient client = new HttpClientFactory(MoneyActivity.this).createClient();
    	
    	applyCookies(client);
    	
    	RequestParams params = new RequestParams();
    	params.put("g", "api");
    	params.put("m", "uinfo");
    	client.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler(){
    		@Override
    		public void onSuccess(String content) {
    			super.onSuccess(content);
    			JSONObject jsonObject = null;
    			
    			// Switched before parsing, so even a status "0" or malformed reply reveals the
    			// money layout, with whatever text it already had.
    			moneyLayout.setVisibility(View.VISIBLE);
    			loadingLayout.setVisibility(View.GONE);
    			try {
					jsonObject = new JSONObject(content);
					if(jsonObject.getString("status").toString().equals("0")){
						SharedPreferences userPreferences = getSharedPreferences("user", MoneyActivity.MODE_PRIVATE);
						Editor userPreferencesEdit = userPreferences.edit();
						// Clears every key in "user", including userid and name, so the stored
						// login is dropped when the server rejects the session.
						userPreferencesEdit.clear();
						userPreferencesEdit.commit();
					}else{
						JSONObject userObject;
						userObject = jsonObject.getJSONObject("data");
						moneyText.setText(userObject.getString("money").toString());
						// Both money views show the same "money" value.
						moneyXjText.setText(userObject.getString("money").toString());
						// Score is shown with a fixed suffix appended. A missing key throws,
						// leaving the earlier text in place.
						scoreText.setText(userObject.getString("score").toString()+"积分");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    	});
	}
}
