/*
 * Turns a JSON array of rows, where each row is an array of cells with "img" and "url", into a
 * vertical stack of horizontal rows of images. Each row splits the screen width equally among its
 * cells. The images load through the given ImageLoader, and a tap on one opens WebLoadsActivity
 * with that cell's url. A cell missing either key makes build throw JSONException.
 */
package com.valnomex.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valnomex.home.WebLoadsActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Builds the home page's "layout" block: rows of images sharing the screen width.
public class HomeLayoutBuilder {
    private Activity activity;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private ImageLoadingListener listener;
    private WindowManager windowManager;

    public HomeLayoutBuilder(Activity activity, ImageLoader imageLoader, DisplayImageOptions options,
                             ImageLoadingListener listener, WindowManager windowManager) {
        this.activity = activity;
        this.imageLoader = imageLoader;
        this.options = options;
        this.listener = listener;
        this.windowManager = windowManager;
    }

    public View build(JSONArray layout) throws JSONException {
        int width = windowManager.getDefaultDisplay().getWidth();
        LinearLayout rowsView = new LinearLayout(activity);
        rowsView.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < layout.length(); i++) {
            JSONArray row = layout.getJSONArray(i);
            LinearLayout rowView = new LinearLayout(activity);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            for (int j = 0; j < row.length(); j++) {
                JSONObject cell = row.getJSONObject(j);
                // The url is copied into a final local for each cell, so each click listener opens
                // its own cell's link.
                final String url = cell.getString("url");
                ImageView imageView = new ImageView(activity);
                // With adjustViewBounds and a wrap_content height, each image's height follows its
                // aspect ratio at the fixed cell width.
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // This is integer division: on a 1080px screen three cells get 360px each, and
                // seven get 154px each, leaving 2px unused. An empty row adds no cells, so it
                // never divides by zero.
                rowView.addView(imageView, new LinearLayout.LayoutParams(width / row.length(),
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                imageLoader.displayImage(cell.getString("img"), imageView, options, listener);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, WebLoadsActivity.class);
                        intent.putExtra("url", url);
                        activity.startActivity(intent);
                    }
                });
            }
            rowsView.addView(rowView);
        }
        return rowsView;
    }
}
