/*
 * Fragment that shows one category's subcategories as an image grid. The host passes a JSON array
 * string and a category name as arguments; onCreateView parses the array into name/id/cateimg
 * maps, hands them to CateGridAdapter, and on a tap opens CateItemListActivity with a combined
 * title and the subcategory id. onCreate configures the ImageLoader singleton and the display
 * options that the adapter uses for each cell image, and CateFadeListener fades each image URI in
 * only on its first load.
 */
package com.valnomex.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnomex.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A support-library Fragment; context holds the application context taken in onCreate and is used
 * by the loader configuration and for inflating grid cells.
 */
public class RightCateActivity extends Fragment {

    private Context context;
    /**
     * Argument key under which the host supplies the subcategory JSON array as a string.
     */
    public static final String ARG_CATE_JSON = "RightCateActivity";
    CateGridAdapter adapter;
    String categoryName;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() must be non-null here; the application context taken from it outlives the
        // host activity.
        context = getActivity().getApplicationContext();
        //Initialize the image loader with the default configuration first
        ImageLoaderConfiguration defaultConfig = ImageLoaderConfiguration.createDefault(context);
        ImageLoader.getInstance().init(defaultConfig);

        //Then build a custom configuration and initialize again
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, "imageloader/Cache");
        // Same loader settings as the registration screen: a 2097152-byte memory cache, a 50 MB
        // disk cache under imageloader/Cache, 3 threads in LIFO order, and a 5000 ms connect and
        // 30000 ms read timeout.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3).threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2*1024*1024))
                .memoryCacheSize(2*1024*1024)
                .diskCacheSize(50*1024*1024)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO).diskCacheFileCount(100)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context, 5000, 30000))
                .writeDebugLogs().build();
        ImageLoader.getInstance().init(config);

        imageLoader= ImageLoader.getInstance();
        // Used for every grid image: an indicator while loading, image_fail for an empty URI or a
        // failed load, memory and disk caching, and RGB_565 bitmaps.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.image_indicator)
                .showImageForEmptyUri(R.drawable.image_fail)
                .showImageOnFail(R.drawable.image_fail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //新建左右分类
        View rightCateLayout = inflater.inflate(R.layout.activity_rightcate, null);
        GridView gridView = (GridView) rightCateLayout.findViewById(R.id.cate_grid);

        // The host must set the arguments; both the JSON array string and the category name under
        // "name" are read from them.
        String data = this.getArguments().getString(ARG_CATE_JSON);
        categoryName = this.getArguments().getString("name");
        try {
            // If the string is not a JSON array, the exception skips adapter creation and the grid
            // is left without an adapter.
            JSONArray ja = new JSONArray(data);
            adapter = new CateGridAdapter(context);
            adapter.setItems(parseCategories(ja));
            gridView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // position indexes the adapter list in the order parseCategories produced it.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CateItemListActivity.class);
                HashMap<String, String> subcategory = (HashMap<String, String>) adapter.getItem(position);
                // The title joins the category and subcategory names with a dash, e.g. Phones and
                // Cases give "Phones — Cases"; cid carries the subcategory id.
                intent.putExtra("title", categoryName + " — " +subcategory.get("name").toString());
                intent.putExtra("cid", subcategory.get("id").toString());
                startActivity(intent);
            }
        });

        return rightCateLayout;
    }




    /**
     * Turns each array element into a map with name, id and cateimg strings. The loop sits inside
     * the try, so the first element that lacks a key ends parsing: of three elements where the
     * second lacks cateimg, only the first is returned.
     */
    private ArrayList<Map<String, String>> parseCategories(JSONArray input) {
        ArrayList<Map<String, String>> category = new ArrayList<Map<String, String>>();

        try {
            for (int i = 0, len = input.length(); i<len; i++) {
                JSONObject json = input.getJSONObject(i);
                Map<String,String> map = new HashMap<String,String>() ;
                map.put("name", json.getString("name").toString());
                map.put("id", json.getString("id").toString());
                map.put("cateimg", json.getString("cateimg").toString());
                category.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return category ;
    }




    /**
     * Grid adapter over the parsed maps; setItems must run before the grid calls getCount, or
     * items is still null.
     */
    private class CateGridAdapter extends BaseAdapter {
        private ArrayList<Map<String, String>> items;
        private com.nostra13.universalimageloader.core.listener.ImageLoadingListener fadeListener = new CateFadeListener();
        private Context context;
        public CateGridAdapter(Context con) {
            context = con;
        }

        public void setItems(ArrayList<Map<String, String>> items) {
            this. items = items;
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
            // Ids are simply positions, so they stay stable only while the list is unchanged.
            return position;
        }

        public class ViewHolder {
            private ImageView image;

            private TextView name;
        }
        /**
         * Reuses recycled cells through a ViewHolder tag, so findViewById runs only when a cell is
         * first inflated; the image and the name are rebound on every call because a recycled cell
         * still shows its previous row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder ;
            if(convertView == null){

                holder = new ViewHolder();

                convertView = View.inflate(context,R.layout.cate_subclass,null);
                holder.image = (ImageView)convertView.findViewById(R.id.img);
                holder.name = (TextView)convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // The shared fadeListener fades a URI in only the first time it loads in this process;
            // reloads from the cache while scrolling appear without the fade.
            imageLoader.displayImage(items.get(position).get("cateimg").toString(), holder.image, displayOptions, fadeListener);
            holder.name.setText(items.get(position).get("name").toString());
            return convertView;
        }
    }


    /**
     * Same first-load fade as the registration screen's listener, but with its own static list of
     * shown URIs.
     */
    private static class CateFadeListener extends SimpleImageLoadingListener {
        /**
         * Static and synchronized, so it is shared by every adapter and loader thread; entries are
         * never removed.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);

            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
