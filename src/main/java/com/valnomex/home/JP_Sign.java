/*
 * Shows the jp_sign layout without a title bar; the screen does nothing beyond displaying that
 * layout.
 */
package com.valnomex.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.valnomex.R;

public class JP_Sign extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.jp_sign);
    }
}
