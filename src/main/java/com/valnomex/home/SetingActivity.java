/*
 * Drives the settings screen. The push switch is stored in the "push" preferences under "switch".
 * The cache size is shown, and cache clearing runs on a worker thread. A logout option appears
 * only when the "user" preferences hold a user id. A version check fetches JSON and may start
 * `UpdateService` with a download URL. The screen width is read once in `onCreate` and used to
 * size both dialogs.
 */
package com.valnomex.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnomex.R;
import com.valnomex.util.CacheUtil;
import com.valnomex.services.UpdateService;
import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SetingActivity extends Activity {
	WindowManager windowManager;
	/**
	 * Width in pixels, used to make each dialog 80% of the screen width.
	 */
	int screenWidth;
	int unusedCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_seting);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		SwitchButton switchButton = (SwitchButton) findViewById(R.id.push_switch);
		SharedPreferences preferences = getSharedPreferences("push", Context.MODE_PRIVATE);
		// Defaults to true, so push counts as on until the user turns it off.
		Boolean is = preferences.getBoolean("switch", true);//获取boolean数据
		preferences.edit();
		if(is == true){
			// The saved state is applied before the listener below is attached, so restoring it
			// writes nothing back.
			switchButton.setCheckedImmediately(true);
		}else{
			switchButton.setCheckedImmediately(false);
		}
		switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("switch", isChecked);
				// `commit()` writes the preference synchronously before returning.
				editor.commit();
			}
		});
		final RelativeLayout huancun = (RelativeLayout) findViewById(R.id.clear_huancun);
		final TextView huancun_size = (TextView) findViewById(R.id.huancun);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RelativeLayout out_login = (RelativeLayout) findViewById(R.id.outlogin);
		SharedPreferences logininfo = getSharedPreferences("user", Context.MODE_PRIVATE);
		String userid = logininfo.getString("userid", "");
		// The logout row is made visible and clickable only when a non-empty user id is stored.
		if (!TextUtils.isEmpty(userid)) {
			out_login.setVisibility(View.VISIBLE);
			out_login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final LinearLayout main_ll = (LinearLayout) LayoutInflater.from(SetingActivity.this).inflate(R.layout.outlogin_alert, null);		
					final AlertDialog alertDialog = new AlertDialog.Builder(SetingActivity.this).create();
					// Not cancelable, so only the dialog's own buttons close it.
					alertDialog.setCancelable(false);
					alertDialog.show();
					// The custom layout is set on the window after `show()`, replacing the
					// dialog's default content.
					alertDialog.getWindow().setContentView(main_ll);
					LinearLayout ll = (LinearLayout) main_ll.findViewById(R.id.main_layout);
					TextView alert_text = (TextView) main_ll.findViewById(R.id.alert_text);
					TextView version_name = (TextView) main_ll.findViewById(R.id.versionname);
					//设置宽度
					ViewGroup.LayoutParams lParams = ll.getLayoutParams();
					// Rounded up to whole pixels. For example, a screen width of 1080 gives 864.
					lParams.width = (int)Math.ceil(screenWidth*0.8);
					ll.setLayoutParams(lParams);
					alert_text.setText("确定退出当前登录账号吗？");
					final Button d_close = (Button) main_ll.findViewById(R.id.d_close);
					final Button d_ok = (Button) main_ll.findViewById(R.id.d_ok);
					d_close.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
					d_ok.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							SharedPreferences logininfo = getSharedPreferences("user", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = logininfo.edit();
							// Removes every key in the "user" preferences, including "userid". The
							// persistent cookie store is then emptied too, so no stored cookies
							// remain.
							editor.clear();
							editor.commit();
							new PersistentCookieStore(SetingActivity.this).clear();
							alertDialog.dismiss();
							finish();
						}
					});
					
				}
			});
		}
		
		huancun_size.setText(getCacheSize());
		huancun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					clearCache(huancun_size);
			}
		});
		
		RelativeLayout update = (RelativeLayout) findViewById(R.id.version_check);
		TextView versionText = (TextView) findViewById(R.id.version);
		versionText.setText("V"+getVersionName(this));
		
		update.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 AsyncHttpClient client = new AsyncHttpClient();
				 RequestParams params = new RequestParams();
				 params.put("g", "api"); 
				 params.put("m", "update");
				 // The address is the "web" string resource plus "index.php", with the `g` and `m`
				 // parameters sent as query values.
				 String url = getResources().getString(R.string.web)+"index.php";
				 client.get(url,params,new AsyncHttpResponseHandler() {
	    			@Override
	    			public void onSuccess(String content) {
	    				super.onSuccess(content);
		    				try {
		    					JSONObject object = new JSONObject(content);
								// Expects a "data" object holding "url", "version", "version_name"
								// and "content". A missing key throws `JSONException`, which is
								// caught below, so neither a dialog nor a toast appears.
								JSONObject data=object.getJSONObject("data");
								final String url = data.getString("url").toString();
								int versionCode = data.getInt("version");
								// Compares integer version codes. Installed 5 against server 6
								// shows the dialog, while an equal or higher installed code only
								// toasts.
								if (getVersionCode()<versionCode) {
									final LinearLayout main_ll = (LinearLayout) LayoutInflater.from(SetingActivity.this).inflate(R.layout.update_alert, null);		
									final AlertDialog alertDialog = new AlertDialog.Builder(SetingActivity.this).create();
									alertDialog.setCancelable(false);
									alertDialog.show();
									alertDialog.getWindow().setContentView(main_ll);
									LinearLayout ll = (LinearLayout) main_ll.findViewById(R.id.main_layout);
									TextView alert_text = (TextView) main_ll.findViewById(R.id.alert_text);
									TextView version_name = (TextView) main_ll.findViewById(R.id.versionname);
									//设置宽度
									ViewGroup.LayoutParams lParams = ll.getLayoutParams();
									lParams.width = (int)Math.ceil(screenWidth*0.8);
									ll.setLayoutParams(lParams);
									version_name.setText("检测到新版本"+data.getString("version_name").toString());
									// Turns literal backslash-n pairs in the text into real line
									// breaks.
									alert_text.setText(data.getString("content").toString().replace("\\n","\n").toString());
									final Button d_close = (Button) main_ll.findViewById(R.id.d_close);
									Button d_ok = (Button) main_ll.findViewById(R.id.d_ok);
									d_close.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											alertDialog.dismiss();
										}
									});
									d_ok.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											alertDialog.dismiss();
											Toast.makeText(SetingActivity.this, "后台下载更新,请稍后", Toast.LENGTH_SHORT).show();
			    	                        Intent in = new Intent(SetingActivity.this,UpdateService.class);  
			    	                        in.putExtra("url", url);  
			    	                        // `UpdateService` receives the download address in the
			    	                        // "url" extra.
			    	                        startService(in);
										}
									});
								} else {
									Toast.makeText(SetingActivity.this, "当前版本是最新版",Toast.LENGTH_SHORT).show();
								}
		    				} catch (JSONException e) {
								e.printStackTrace();
							}
	    				}
				 });
			}
		});
	}
	//获取缓存大小
	private String getCacheSize() {
		// Adds internal and external cache sizes. If either lookup throws, the error is printed
		// and that directory adds nothing to the total.
		long size = 0;
		try {
			size = CacheUtil.getFolderSize(this.getCacheDir());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			size += CacheUtil.getFolderSize(getExternalCacheDir());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return CacheUtil.formatSize(size);
	}
	
	private void clearCache(final TextView huancun) {
		Toast.makeText(this, "正在清除缓存", Toast.LENGTH_SHORT).show();
		
        // Created on the UI thread, so `handleMessage` runs there and may update the `TextView`
        // once the worker thread finishes.
        final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                Toast.makeText(SetingActivity.this, "缓存清除完成", Toast.LENGTH_SHORT).show();
                try {
					// Shows the size of the external cache directory after clearing.
					huancun.setText(CacheUtil.getCacheSize(getExternalCacheDir()));
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        };
        Runnable clearCache = new Runnable(){
            @Override
            public void run() {
                // The clearing runs on a separate thread so the UI is not blocked during file
                // deletion.
                CacheUtil.clearAllCache(getApplicationContext(),new String[]{""});
                // Message code 1 with no payload. The handler ignores the content and only reports
                // completion.
                Message msg = handler.obtainMessage(1, null);
 				handler.sendMessage(msg);
            }
 		 };
 		 new Thread(clearCache).start();
	}
	
	/**
	 * Static so any `Context` can use it. It returns "" when `versionName` is null or empty, or
	 * when the lookup throws.
	 */
	public static String getVersionName(Context context) {
	    String version = "";
	    try {
	        PackageInfo pi = context.getPackageManager().getPackageInfo(
	                context.getPackageName(), 0);
	        version = pi.versionName;
	        if (version == null || version.length() <= 0) {
	            return "";
	        }
	    } catch (Exception e) {
	        Log.e("VersionInfo", "Exception", e);
	    }
	    return version;
	}
	
	//获取检测版本号
	private int getVersionCode() {
		 // Stays 0 if the package lookup fails, so any positive server version would then offer an
		 // update.
		 int versionCode = 0;  
		 try {    
	         versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		 } catch (PackageManager.NameNotFoundException e) {    
			 e.printStackTrace();   
		}   
		return versionCode;
	}
}
