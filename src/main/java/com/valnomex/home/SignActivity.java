/*
 * A swipe-back activity for a daily sign with points. On creation, loadSignState fetches the sign
 * state (m=sign, a=sign), mirrors it into the "sign" preferences and shows the streak, the points
 * offered and the score. Tapping the button calls doSign, which asks ajax_sign and, when signs is
 * "1", updates the streak, preferences, score and button. Both requests go through clients given a
 * PersistentCookieStore, and score must be set by loadSignState before doSign adds to it.
 */
package com.valnomex.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valnomex.R;
import com.valnomex.plug.CircleProgressView;
import com.valnomex.plug.HttpClientFactory;
import com.valnomex.plug.NewSignView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SignActivity extends SwipeBackActivity implements View.OnClickListener {
	
	NewSignView signView;
	TextView pointsDetailsText;
	
	LinearLayout signButtonLayout;
	TextView signButtonText;
	
	TextView signCountText;
	TextView noticeText;
	
	/**
	 * signCount is the streak from the server, raised locally by one after a successful sign;
	 * signedToday is 1 when today is already signed.
	 */
	int signCount=0;
	int signedToday=0;
	
	ScrollView scrollView;
	RelativeLayout loadingLayout;
	CircleProgressView progressView;

	ProgressDialog progressDialog;
	TextView cornerText;
	/**
	 * Null until loadSignState parses it; doSign adds each sign's score to it.
	 */
	Integer score;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		
		signView = (NewSignView) findViewById(R.id.signviews);
		// Initialized before any refresh call made by the response handlers.
		signView.initialize();
		
		pointsDetailsText = (TextView) findViewById(R.id.points_details);
		
		signButtonLayout = (LinearLayout) findViewById(R.id.sign_btn_layout);
		signButtonText = (TextView) findViewById(R.id.tv_sign);
		
		// Clickable until updateSignButton(1) disables it.
		signButtonLayout.setClickable(true);
		signButtonLayout.setOnClickListener(this);
		
		signCountText = (TextView) findViewById(R.id.btn_sign_count);
		
		noticeText = (TextView) findViewById(R.id.tv_notice2);
		scrollView = (ScrollView) findViewById(R.id.jp_sign_scroll);
		loadingLayout = (RelativeLayout)findViewById(R.id.loading);
		progressView = (CircleProgressView) findViewById(R.id.circleProgressbar);
		
		cornerText = (TextView) findViewById(R.id.conner_text);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.back);	
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		LinearLayout pointsLayout = (LinearLayout) findViewById(R.id.ll_points_details);	
		pointsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignActivity.this, MyScoreActivity.class);
				startActivity( intent);
			}
		});
		
		loadSignState();
	}
	
	private SpannableString buildPointsText() {
		// "我的积分:" is five characters, so both spans start at index 5 and cover the number.
		// Example: with score 120 the text is "我的积分:120" and indices 5 to 8 are bold and 1.1x
		// size.
		SpannableString text = new SpannableString("我的积分:"+score);
		text.setSpan(new StyleSpan(Typeface.BOLD), 5, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new RelativeSizeSpan(1.1f), 5, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}
	
	@Override
	public void onClick(View v) {
		// Only the sign button has this activity as its listener.
		switch (v.getId()) {
			case R.id.sign_btn_layout:
				doSign();
				break;
		}
	}
	
	private void doSign(){
		// A new dialog on each tap; onFinish closes it whatever the outcome.
		progressDialog = new ProgressDialog(SignActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在签到...");
		progressDialog.show();
		
		AsyncHttpClient client = new HttpClientFactory(this).createClient();
		// The cookie store lets the request carry the cookies saved on the device.
		attachCookieStore(client);
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "sign");
		params.put("a", "ajax_sign");
		client.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject jsonObject = new JSONObject(content);
					JSONObject jsonData = jsonObject.getJSONObject("data");
					// Only signs equal to "1" changes anything; any other answer just ends in
					// onFinish.
					if (jsonData.getString("signs").toString().equals("1")) {
						SharedPreferences sharedPreferences = getSharedPreferences("sign",MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putInt("signs", 1);
						// The stored count is signCount+1, written before the field itself is
						// raised, so both hold the same value.
						editor.putInt("sign_count", signCount+1);
						editor.putString("point", jsonData.getString("point").toString());
						// Here "today" stores tmr_point, whereas loadSignState stores the server's
						// "today" field under the same key.
						editor.putInt("today", Integer.parseInt(jsonData.getString("tmr_point").toString()));
						editor.commit();
						
						signCount = signCount + 1;
						signCountText.setText("已连续签到"+signCount+"天");
						noticeText.setText("明日再签到，可获得"+jsonData.getString("tmr_point").toString()+"积分哦～");
						score = score + Integer.parseInt(jsonData.getString("score").toString());
						
						cornerText.setVisibility(View.GONE);
						signView.refresh();
						updateSignButton(1,jsonData.getString("point").toString());
						pointsDetailsText.setText(buildPointsText());
						progressDialog.dismiss();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// After any answer, or none: a refused or failed sign-in closes the spinner too.
			@Override
			public void onFinish() {
				super.onFinish();
				progressDialog.dismiss();
			}
		});
	}
	
	private void loadSignState(){
		AsyncHttpClient client = new HttpClientFactory(this).createClient();
		attachCookieStore(client);
		RequestParams params = new RequestParams();
		params.put("g", "api");
		params.put("m", "sign");
		params.put("a", "sign");
		
		client.get(getResources().getString(R.string.web)+"index.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject jsonObject = new JSONObject(content);
					JSONObject jsonData = jsonObject.getJSONObject("data");
					
					SharedPreferences sharedPreferences = getSharedPreferences("sign", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("signs", Integer.parseInt(jsonData.getString("signs").toString()));
					editor.putInt("sign_count", Integer.parseInt(jsonData.getString("sign_count").toString()));
					editor.putInt("today", Integer.parseInt(jsonData.getString("today").toString()));
					editor.commit();
					
					signCount = Integer.parseInt(jsonData.getString("sign_count").toString());
					signedToday = Integer.parseInt(jsonData.getString("signs").toString());
					if (signedToday == 1) {
						// "point" is read back from what an earlier doSign saved, or "0" if it was
						// never saved.
						String point = sharedPreferences.getString("point", "0");
						cornerText.setVisibility(View.GONE);
						signCountText.setText("已连续签到"+signCount+"天");
						noticeText.setText("明日再签到，可获得"+jsonData.getString("today").toString()+"积分哦～");
						updateSignButton(1,point);
						signView.refresh();
					} else {
						cornerText.setVisibility(View.VISIBLE);
						signCountText.setText("已连续签到"+signCount+"天");
						noticeText.setText("今天签到，可获得"+jsonData.getString("today").toString()+"积分哦～");
						// State 2 makes the button clickable again with the sign prompt.
						updateSignButton(2,"");
						signView.refresh();
					}
					score = Integer.valueOf(jsonData.getString("score").toString());
					pointsDetailsText.setText(buildPointsText());
					scrollView.setVisibility(View.VISIBLE);
					loadingLayout.setVisibility(View.GONE);
					// The content is shown only after every field has parsed.
					progressView.clearAnimation();
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A JSON error is handled the same way as a failed request.
					onFailure(e, content);
				}
			}

			// The spinner goes; the content, whose values are unknown, stays hidden.
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				loadingLayout.setVisibility(View.GONE);
				progressView.clearAnimation();
			}
		});
	}

	/**
	 * State 1 shows the signed look, disabled, with the points earned; state 2 shows the clickable
	 * prompt. Any other value changes nothing.
	 */
	private void updateSignButton(int state, String point) {		
		switch (state) {
		case 1:
			signButtonLayout.setClickable(false);
			signButtonLayout.setBackgroundResource(R.drawable.sign_btn_normal_status_press);
			signButtonText.setTextSize(15);
			signButtonText.setText("已签到\n+"+point+"积分");
			signButtonText.setTextColor(getResources().getColor(R.color.white));
			break;
		
		case 2:
			signButtonLayout.setClickable(true);
			signButtonLayout.setBackgroundResource(R.drawable.sign_btn_normal_status_normal);
			signButtonText.setTextSize(15);
			signButtonText.setText("签到\n领积分");
			signButtonText.setTextColor(getResources().getColor(R.color.common_grey_4a));
			break;
		}
	}
	

	protected void attachCookieStore(AsyncHttpClient client){
		// The store keeps cookies on the device, so each new client sends the cookies saved by
		// earlier ones.
		client.setCookieStore(new PersistentCookieStore(this));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The analytics agent's pause and resume calls are made in pairs so it can track sessions.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	
}
