/*
 * Runs the login screen, with two routes to an account: a username/password form and MemberSDK's
 * LoginService auth. Each route posts to the server with an AsyncHttpClient whose cookies are kept
 * in a PersistentCookieStore. On any reply whose status is not "0", the user fields go into the
 * "user" SharedPreferences, the stored cookies are handed to CookieSyncer and the activity
 * finishes. Separately, onLayoutChange treats a large jump in the root layout's bottom edge as the
 * soft keyboard opening or closing, and animHandler shrinks or grows the logo to match.
 */
package com.valnomex.home;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.callback.LoginCallback;
import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.LoginService;
import com.valnomex.R;
import com.valnomex.util.CookieSyncer;
import com.valnomex.plug.HttpClientFactory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnLayoutChangeListener so onResume can register the activity itself on rootLayout.
 */
@SuppressLint("NewApi")
public class LoginActivity extends Activity implements OnLayoutChangeListener{
	
    WindowManager windowManager;
    int screenWidth,screenHeight;
    ProgressDialog progressDialog;
    ImageView logoImage;
    /**
     * Full logo height, set in onCreate to 40% of the screen width rounded up (1080 px wide gives
     * 432). The expand animation ends here and the collapse animation starts here.
     */
    int logoHeight;
    
    ScrollView scrollView;
    
    ImageView loadingImage;
    
    /**
     * Trimmed field values, rewritten by both text watchers and by the login click before they are
     * sent.
     */
    String username,password;
    
    Button taobaoLoginButton;
    
    private View rootLayout;
    /**
     * keyboardHeightThreshold is a third of displayHeight (1920 gives 640), so only bottom-edge
     * shifts larger than that count as the keyboard opening or closing.
     */
    private int displayHeight = 0,keyboardHeightThreshold = 0;
    
	@Override 
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Scrolls back to the top on every layout change, whether or not the keyboard moved.
		scrollView.scrollTo(0, 0);
		// A zero bottom on either side is skipped, as on the first layout pass. A shrink past the
		// threshold means the keyboard opened and sends message 2, which collapses the logo. On a
		// 1920 display, bottom going 1800→1000 shrinks by 800 > 640 and collapses, while a 300 px
		// change does nothing.
		if(oldBottom != 0 && bottom != 0 && 
				(oldBottom - bottom) > keyboardHeightThreshold){
            // Waits 100 ms on a worker thread, then posts to animHandler, so the animation itself
            // runs on the thread that created the handler.
            new Thread(){
            	public void run() { 
            		try {
						sleep(100);
						Message message = animHandler.obtainMessage(2);
						animHandler.sendMessage(message);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}            		
            	};
            }.start();
		}else if(oldBottom != 0 && bottom != 0 && 
				(bottom - oldBottom) > keyboardHeightThreshold){
            new Thread(){
            	public void run() { 
            		try {
						sleep(100);
						Message message = animHandler.obtainMessage(1);
						animHandler.sendMessage(message);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}            		
            	};
            }.start();
		}
	}
	
	/**
	 * Created as a field initializer while the activity is built, so it is bound to the main
	 * looper. what == 1 expands the logo and any other value collapses it. Each branch animates a
	 * 0→1 fraction over 300 ms and rewrites the logo's layout height on every frame.
	 */
	final Handler animHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
		        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(0f, 1f)
		        		.setDuration(300);
		        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

		            @Override
		            public void onAnimationUpdate(ValueAnimator animation) {
		            	float value = (Float) animation.getAnimatedValue();
		                ViewGroup.LayoutParams params = logoImage.getLayoutParams();
		                // Height is the fraction times logoHeight, rounded up. With 432, a
		                // fraction of 0.5 gives 216, and at 1 the logo is back to full height.
		                params.height = (int) Math.ceil(value * logoHeight);
		                logoImage.setLayoutParams(params);
		            }
		        });
		        valueAnimator.start();
			}else{
		        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(0f, 1f)
		        		.setDuration(300);
		        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

		            @Override
		            public void onAnimationUpdate(ValueAnimator animation) {
		            	float value = (Float) animation.getAnimatedValue();
		                ViewGroup.LayoutParams params = logoImage.getLayoutParams();
		                // The reverse of the expand case. With 432, a fraction of 0.25 gives 324,
		                // and at 1 the height reaches 0.
		                params.height = (int) Math.ceil(logoHeight - (value * logoHeight));
		                logoImage.setLayoutParams(params);
		            }
		        });
		        valueAnimator.start();
			}
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.activity_login);
        
        windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        
        rootLayout = findViewById(R.id.root_layout);
        displayHeight = getWindowManager().getDefaultDisplay().getHeight();
        // Read from the same default display as screenHeight. Only this third is used, as the
        // keyboard threshold.
        keyboardHeightThreshold = displayHeight / 3;
        
        scrollView = (ScrollView) findViewById(R.id.scroll_login);
        loadingImage = (ImageView) findViewById(R.id.sku_loading);
        
        taobaoLoginButton = (Button) findViewById(R.id.taobao_login);
        
        LinearLayout top_top = (LinearLayout) findViewById(R.id.top_top);
        
        final Button loginButton = (Button) findViewById(R.id.login_go);
        
        final ImageButton eyeButton = (ImageButton) findViewById(R.id.qiehuan);
        
        logoImage = (ImageView) findViewById(R.id.logo);
    	ViewGroup.LayoutParams layoutParams = logoImage.getLayoutParams();
    	// Overrides whatever height the layout XML gave the logo, so the logo scales with screen
    	// width.
    	logoHeight = (int) Math.ceil(screenWidth * 0.4);
    	layoutParams.height = logoHeight;
    	logoImage.setLayoutParams(layoutParams);
    	
        final ImageButton closeButton = (ImageButton) findViewById(R.id.close);
        closeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
        
	    Button reg_go = (Button) findViewById(R.id.reg_go);
	    reg_go.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Opens registration on top of this screen without finishing it, so
						// backing out of registration returns here.
						Intent intent = new Intent(LoginActivity.this, RegActivity.class);
						LoginActivity.this.startActivity(intent);
					}
				});
        final EditText usernameField = (EditText)findViewById(R.id.username);
        final EditText passwordField = (EditText)findViewById(R.id.password);
        eyeButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// passwordVisible flips between 0 (masked) and 1 (shown). The icon and the
						// input type are swapped together so they always agree.
						if(passwordVisible == 0){
							eyeButton.setImageDrawable(getResources().getDrawable(R.drawable.eye_open_icon));
							passwordField.setInputType(
									InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
									);
							passwordVisible = 1;
						}else{
							eyeButton.setImageDrawable(getResources().getDrawable(R.drawable.eye_closed_icon));
							passwordField.setInputType(
									InputType.TYPE_CLASS_TEXT | 
									InputType.TYPE_TEXT_VARIATION_PASSWORD
									);
							passwordVisible = 0;
						}
					}
				});
        // Both watchers re-read both fields, so typing in either one re-evaluates the button.
        // Because values are trimmed, whitespace-only input counts as empty and keeps login
        // disabled.
        usernameField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				username = usernameField.getText().toString().trim();
				password = passwordField.getText().toString().trim();
				if (TextUtils.isEmpty(username)
						|| TextUtils.isEmpty(password)) {
					loginButton.setEnabled(false);
				} else {
					loginButton.setEnabled(true);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			public void afterTextChanged(Editable s) {

			}
        });
        passwordField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				username = usernameField.getText().toString().trim();
				password = passwordField.getText().toString().trim();
				if (TextUtils.isEmpty(username)
						|| TextUtils.isEmpty(password)) {
					loginButton.setEnabled(false);
				} else {
					loginButton.setEnabled(true);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			public void afterTextChanged(Editable s) {

			}
        });
        
        
	    taobaoLoginButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
	                    startTaobaoLogin();
					}
				});
        
        // Starts the spinning loading image, then posts the trimmed credentials to the login
        // endpoint built from the "web" string resource. The spinner is cleared on a server reply,
        // on a failed request and on a JSON error.
        loginButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v){
        		loadingImage.setVisibility(View.VISIBLE);
        		Animation tipAnim;
        		tipAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tip);
        		LinearInterpolator lin = new LinearInterpolator();
        		tipAnim.setInterpolator(lin);
        		loadingImage.setAnimation(tipAnim);
        		username = usernameField.getText().toString().trim();
    			password = passwordField.getText().toString().trim();
    			
    	    	AsyncHttpClient client = new HttpClientFactory(LoginActivity.this).createClient();
    	    	
    	    	// The client must use the persistent store so cookies set by the login response
    	    	// are saved for getStoredCookies below.
    	    	applyCookies(client);
    	    	
    	    	RequestParams params = new RequestParams();
    	    	params.put("username", username);
    	    	params.put("password", password);
    	    	client.post(getResources().getString(R.string.web)+"index.php?g=api&m=user&a=login", params, new AsyncHttpResponseHandler(){
    	    		@Override
    	    		public void onSuccess(String content) {
    	    			super.onSuccess(content);
    	    			loadingImage.clearAnimation();
    	    			loadingImage.setVisibility(View.GONE);
    	    			try {
							JSONObject jsonObject = new JSONObject(content);
							// Status "0" is a rejection: the server's msg is shown and the user
							// stays on the form.
							if(jsonObject.getString("status").toString().equals("0")){
								Toast.makeText(LoginActivity.this, jsonObject.getString("msg").toString(), Toast.LENGTH_SHORT).show();  
							}else{
								// Every getString here throws JSONException when its key is
								// missing. In that case commit is never reached, nothing is stored
								// and the activity stays open.
								JSONObject userObject = jsonObject.getJSONObject("data");
								SharedPreferences userPreferences = getSharedPreferences("user", LoginActivity.MODE_PRIVATE);
								Editor userPreferencesEdit = userPreferences.edit();
								// Server "id" is stored as "userid" and "username" as "name".
								// commit writes synchronously, so the preferences are saved before
								// finish.
								userPreferencesEdit.putString("userid", userObject.getString("id").toString());
								userPreferencesEdit.putString("score", userObject.getString("score").toString());
								userPreferencesEdit.putString("email", userObject.getString("email").toString());
								userPreferencesEdit.putString("money", userObject.getString("money").toString());
								userPreferencesEdit.putString("mobile", userObject.getString("mobile").toString());
								userPreferencesEdit.putString("name", userObject.getString("username").toString());
								userPreferencesEdit.commit();
								// Reads back the cookies that the login response saved through the
								// store set by applyCookies.
								List<Cookie> cookies = getStoredCookies();
								CookieSyncer.syncCookies(cookies, LoginActivity.this);
								Toast.makeText(LoginActivity.this, jsonObject.getString("msg").toString(), Toast.LENGTH_SHORT).show();
		    	    			finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
			    			loadingImage.clearAnimation();
			    			loadingImage.setVisibility(View.GONE);
						}
    	    		}

    	    		@Override
    	    		public void onFailure(Throwable error, String content) {
    	    			super.onFailure(error, content);
    	    			loadingImage.clearAnimation();
    	    			loadingImage.setVisibility(View.GONE);
    	    		}
    	    	});
        	}
        });
        
	}
    @Override
    protected void onResume() {
    	super.onResume();
    	// Registered in onResume so keyboard-driven layout changes animate the logo while the
    	// screen is visible.
    	rootLayout.addOnLayoutChangeListener(this);
    	// Paired with the MobclickAgent.onPause call in onPause.
    	MobclickAgent.onResume(this);
    }
    
    @Override 
    protected void onPause() { 
    	super.onPause(); 
    	MobclickAgent.onPause(this);
    }
	private String getCookieHeader() {
		List<Cookie> cookies = new PersistentCookieStore(this).getCookies();
		
		Log.d("bug", "cookies.size() = " + cookies.size());
		for (Cookie c : cookies) {
			Log.d("bug", c.getName());
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cookies.size(); i++) {
			Cookie cookie = cookies.get(i);
			String cookieName = cookie.getName();
			String cookieValue = cookie.getValue();
			if (!TextUtils.isEmpty(cookieName) && !TextUtils.isEmpty(cookieValue)) {
				sb.append(cookieName + "=");
				sb.append(cookieValue + ";");
			}
		}
		
		return sb.toString();
	}

	/**
	 * Gives the client a PersistentCookieStore bound to this context, so cookies set by a reply
	 * are persisted. Both login routes call this before posting.
	 */
	protected void applyCookies(AsyncHttpClient client) {
		client.setCookieStore(new PersistentCookieStore(this));
	}
	
	/**
	 * Builds a fresh store on the same context, which reads the cookies persisted by the client's
	 * store.
	 */
	protected List<Cookie> getStoredCookies(){
		return new PersistentCookieStore(this).getCookies();
	}
	
	public void clearCookies() {
		new PersistentCookieStore(this).clear();	
	}
	
	/**
	 * Password mask state used by the eye button: 0 masked, 1 visible.
	 */
	private int passwordVisible = 0;
	
	/**
	 * Shows a spinner, then runs Taobao auth. On success the session's nick, openId, openSid and
	 * avatarUrl are posted to the oauth endpoint. The reply is handled like a password login:
	 * status "0" shows the message and hides the spinner, anything else stores the user and finishes.
	 * A failed request or a malformed reply hides the spinner too.
	 */
	private void startTaobaoLogin(){
		// Modal spinner that stays up until the auth fails or the server request ends.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在淘宝登陆中...");
		progressDialog.show();
		// The auth result arrives through this callback. The server is contacted only after a
		// session is obtained.
		MemberSDK.getService(LoginService.class).auth(LoginActivity.this, new LoginCallback() {
			@Override
			public void onSuccess(Session session) {
				// Same client setup as the password route, so the oauth reply's cookies land in
				// the persistent store.
				AsyncHttpClient client = new HttpClientFactory(LoginActivity.this).createClient();
				applyCookies(client);
				RequestParams params = new RequestParams();
				params.put("nick", session.nick);
				params.put("openid", session.openId);
				params.put("opensid", session.openSid);
				params.put("avatarUrl", session.avatarUrl);
				client.post(getResources().getString(R.string.web)+"index.php?g=api&m=oauth&a=index", params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(content);
							if(jsonObject.getString("status").toString().equals("0")){
								Toast.makeText(LoginActivity.this, jsonObject.getString("msg").toString(), Toast.LENGTH_SHORT).show();  
								progressDialog.dismiss();
							}else{
								// A missing key throws before commit, so the catch below dismisses
								// the dialog and nothing is stored.
								JSONObject userObject = jsonObject.getJSONObject("data");
								SharedPreferences userPreferences = getSharedPreferences("user", LoginActivity.MODE_PRIVATE);
								Editor userPreferencesEdit = userPreferences.edit();
								userPreferencesEdit.putString("userid", userObject.getString("id").toString());
								userPreferencesEdit.putString("score", userObject.getString("score").toString());
								userPreferencesEdit.putString("email", userObject.getString("email").toString());
								userPreferencesEdit.putString("money", userObject.getString("money").toString());
								userPreferencesEdit.putString("mobile", userObject.getString("mobile").toString());
								userPreferencesEdit.putString("name", userObject.getString("username").toString());
								userPreferencesEdit.commit();
								// Cookies are synced after the preferences are committed and
								// before the activity finishes.
								CookieSyncer.syncCookies(getStoredCookies(), LoginActivity.this);
								Toast.makeText(LoginActivity.this, jsonObject.getString("msg").toString(), Toast.LENGTH_SHORT).show();
								progressDialog.dismiss();
		    	    			finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							progressDialog.dismiss();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						progressDialog.dismiss();
					}
				});
			}
			
			@Override
			public void onFailure(int code, String msg) {
				progressDialog.dismiss();
				Toast.makeText(LoginActivity.this, "淘宝授权失败！", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
