/*
 * Lets the user enter a keyword and switches one container between three fragments. The suggestion
 * and history fragment shows while the box is empty, the label fragment shows while typing, and
 * the item fragment shows results after a search. A search starts from the button or from the
 * keyboard's search or Enter key. The shared `searchState` flag decides whether typing may replace
 * the results with labels again. Tapping the box resets that flag.
 */
package com.valnomex.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valnomex.R;
import com.umeng.analytics.MobclickAgent;

public class SearchActivity extends FragmentActivity{
	EditText searchEdit;
	SuggestFragment suggestFragment;
	So_LabelFragment labelFragment;
	So_ItemFragment itemFragment;
	/**
	 * 0 while editing and 1 after `search()`. Only `onTextChanged` reads it, to decide whether an
	 * edit reloads the label list over the results.
	 */
	int searchState;
	ImageButton clearButton;
	Button  searchButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragments are added anew below, so none are restored beside them.
		super.onCreate(null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		clearButton= (ImageButton) findViewById(R.id.search_clear);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchButton = (Button) findViewById(R.id.search_btn);
		// All three fragments are added once to the same container, with item and label hidden, so
		// only suggestions show at first. Later transactions only hide or show them and never add
		// them again.
		itemFragment = So_ItemFragment.newInstance("");
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, itemFragment).hide(itemFragment).commit();
		labelFragment = So_LabelFragment.newInstance("");
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, labelFragment).hide(labelFragment).commit();
		suggestFragment = SuggestFragment.newInstance("");
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, suggestFragment).commit();
		searchEdit = (EditText) findViewById(R.id.search);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires `onTextChanged` with length 0, which refreshes the
				// history and brings the suggestions back.
				searchEdit.setText("");
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input that is empty or only whitespace (for example "   " trims to "") shows a
				// prompt toast instead of searching.
				if (searchEdit.getText().toString().trim() != null && !"".equals(searchEdit.getText().toString().trim())) {
					search(searchEdit.getText().toString().trim());
				}else{
					Toast.makeText(SearchActivity.this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
				}
			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flag = false;
				String keyStr = searchEdit.getText().toString().trim();
				// 判断是否是搜索键或回车键
			      if(actionId == EditorInfo.IME_ACTION_SEARCH || (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			    	  if(keyStr != null && !"".equals(keyStr)){
			    		  search(keyStr); 
			    		  flag = true;
			    	  }else{
			    		  Toast.makeText(SearchActivity.this, "请输入搜索关键字",Toast.LENGTH_SHORT).show();
			    		  // Both branches return true so the editor treats the key as handled. Any
			    		  // other action returns false and passes through.
			    		  flag=true;
			    	  }
			   }  
				return flag;
			}
		});
		searchEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the box leaves result mode, so later typing updates labels again. With
				// text already present, the labels are loaded and shown at once.
				searchState = 0;
				String text = searchEdit.getText().toString().trim();
				if(!TextUtils.isEmpty(text)){
					searchButton.setVisibility(View.VISIBLE);
					labelFragment.loadLabels(text);
					getSupportFragmentManager().beginTransaction().hide(suggestFragment).hide(itemFragment).show(labelFragment).commit();
				}
			}
		});
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// This runs for every change, including `setText("")` from the clear button.
				if(s.length() != 0){
					clearButton.setVisibility(View.VISIBLE);
					// After a search (state 1), edits leave the item results in place until the
					// box is tapped. Emptying the box still switches to suggestions in either
					// state.
					if(searchState ==0){
						labelFragment.loadLabels(s.toString());
						getSupportFragmentManager().beginTransaction().hide(suggestFragment).hide(itemFragment).show(labelFragment).commit();
					}
				}else{
					searchButton.setVisibility(View.VISIBLE);
					clearButton.setVisibility(View.GONE);
					suggestFragment.refreshHistory();
					getSupportFragmentManager().beginTransaction().hide(labelFragment).hide(itemFragment).show(suggestFragment).commit();
				}
				// Keeps the cursor at the end of the text after each change.
				searchEdit.setSelection(s.length());
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		
			@Override
			public void afterTextChanged(Editable s) {
			
			}
		});
		
	}
	
	public void search(String key) {
		 // Set first so that text changes arriving during or after the search don't swap the
		 // labels over the results.
		 searchState = 1;
		 //隐藏软键盘  
		if(getCurrentFocus()!=null){
	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
		// Hidden while results are shown. It becomes visible again when the box is tapped with
		// text or when the box is emptied.
		searchButton.setVisibility(View.GONE);
		itemFragment.loadItems(key);
		getSupportFragmentManager().beginTransaction().hide(suggestFragment).hide(labelFragment).show(itemFragment).commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Analytics pause and resume are paired with the activity's own lifecycle calls.
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
