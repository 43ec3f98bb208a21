/*
 * Hosts the app's five tab fragments behind a RadioGroup, handing them to TabSwitcher along with
 * the container id and 0. On creation it checks MainApplication for pending push data and opens
 * the screen that data names. The back key is taken over so that a single press only shows a
 * toast, and a second press within 2 seconds exits.
 */
package com.valnomex.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.valnomex.R;
import com.valnomex.plug.MainApplication;
import com.valnomex.plug.TabSwitcher;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {

	int screenWidth;

	int screenHeight;

	WindowManager windowManager;
	
	/**
	 * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
	 * toast.
	 */
	private long lastBackPressTime;
	
	private RadioGroup tabGroup;

	TabSwitcher tabController;
	
	/**
	 * List order is the order TabSwitcher receives, matched against the RadioGroup.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>();
	
	public MainActivity self;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);
        windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        screenWidth = windowManager.getDefaultDisplay().getWidth();
        
        
        fragments.add(new HomeActivity());
        fragments.add(new CateFragment());
        fragments.add(new JiukuaiActivity());
        fragments.add(new QuanActivity());
        fragments.add(new PersonalActivity());
		
		tabGroup = (RadioGroup) findViewById(R.id.home_radio_button_group);
		
		tabController = new TabSwitcher(this, fragments, R.id.tab_content, tabGroup, 0);

		self = this;
		// Runs after the tabs are set up, so the push target opens on top of the main screen.
		openPushTarget();
		
	}
	

	@Override 
	protected void onResume() {
		super.onResume();
		
    	MobclickAgent.onResume(this);
	}
	
    @Override 
    protected void onPause() { 
    	super.onPause(); 
    	MobclickAgent.onPause(this);
    }
    
	@Override 
    public boolean dispatchKeyEvent(KeyEvent event) {

        int keyCode = event.getKeyCode();

        // Every back event is consumed (the return true below) so the default finish never runs.
        // Only the first ACTION_DOWN with no repeats is timed, so holding the key never exits.
        if(keyCode==KeyEvent.KEYCODE_BACK){
        	if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0){
        		long now = System.currentTimeMillis();
                // Presses at t and t+1500 exit. A second press at t+2500 shows the toast again and
                // restarts the 2-second window.
                if((now-lastBackPressTime)>2000){
                	Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出程序",
    						Toast.LENGTH_SHORT);
                	toast.show();
                	lastBackPressTime = System.currentTimeMillis();
                }else{
                	MainActivity.this.finish();
                	System.exit(0);
                }
        	}
        	return true;
        }
        else return super.dispatchKeyEvent(event);
    }
	
	/**
	 * Push type "1" opens a web page with "url", "2" opens an item with "id", and "3" opens a
	 * category list with "cid" and an empty title. An empty or other type opens nothing.
	 */
	private void openPushTarget(){
		MainApplication mainApplication = (MainApplication) getApplication(); 
		
		if(!TextUtils.isEmpty(mainApplication.getPushType())){
			if(mainApplication.getPushType().equals("1")){
				Intent intent = new Intent(MainActivity.this, WebLoadsActivity.class);
				// Each branch copies the push value into the intent before clearPush, so the push
				// is consumed once and a later onCreate does not reopen it.
				intent.putExtra("url", ((MainApplication) getApplication()).getPushUrl());
				mainApplication.clearPush();
				MainActivity.this.startActivity(intent);
			}else if(mainApplication.getPushType().equals("2")){
		    	Intent intent = new Intent(MainActivity.this, ItemViewActivity.class);
		    	intent.putExtra("id", mainApplication.getPushItemId());
		    	mainApplication.clearPush();
		    	startActivity(intent);
			}else if(mainApplication.getPushType().equals("3")){
				Intent intent = new Intent(MainActivity.this, CateItemListActivity.class);
		    	intent.putExtra("cid", mainApplication.getPushCid());
		    	intent.putExtra("title", "");	
		    	mainApplication.clearPush();
		    	startActivity(intent);
			}
		}
	}
}
