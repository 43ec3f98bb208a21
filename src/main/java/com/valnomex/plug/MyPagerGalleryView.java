/*
 * start builds one ImageView page and one indicator dot per banner, installs a PagerAdapter over
 * the pages and a page listener that calls markPage, then posts nextPage on a Handler to advance
 * every switchTime ms, wrapping to the first page. onAttachedToWindow restarts that timer and
 * onDetachedFromWindow cancels it, so the rotation stops while the view is detached. A tap on a
 * page goes to the optional click listener with the banner's index.
 */
package com.valnomex.plug;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

/**
 * Banner gallery: one page a banner, showing its "img". The pages turn by themselves every
 * switchTime ms; the dot of the current page is marked and its caption shown.
 */
public class MyPagerGalleryView extends ViewPager {

    public interface MyOnItemClickListener {
        void onItemClick(int position);
    }

    private MyOnItemClickListener myOnItemClickListener;
    private Handler handler = new Handler();
    private Runnable nextPage;
    /**
     * Built once per start; instantiateItem adds these same views rather than creating new ones.
     */
    private ImageView[] pages;
    private ImageView[] dots;
    private int switchTime, focusedId, normalId;
    private TextView adgallerytxt;
    private String[] txtViewpager;

    public MyPagerGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMyOnItemClickListener(MyOnItemClickListener listener) {
        this.myOnItemClickListener = listener;
    }

    /**
     * imageIds, when given, are shown instead of the banners' images (the home page passes null).
     */
    public void start(Context context, ArrayList<Map<String, String>> banners, int[] imageIds, int switchTime,
                      LinearLayout ovalLayout, int focusedId, int normalId,
                      TextView adgallerytxt, String[] txtViewpager) {
        // Cancels the previous timer first, so calling start again does not run two rotations.
        handler.removeCallbacks(nextPage);
        this.switchTime = switchTime;
        this.focusedId = focusedId;
        this.normalId = normalId;
        this.adgallerytxt = adgallerytxt;
        this.txtViewpager = txtViewpager;
        int count = banners.size();
        pages = new ImageView[count];
        dots = new ImageView[count];
        ovalLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            final int position = i;
            pages[i] = new ImageView(context);
            pages[i].setScaleType(ImageView.ScaleType.FIT_XY);
            if (imageIds != null) {
                // imageIds needs at least as many entries as there are banners, or this throws.
                pages[i].setImageResource(imageIds[i]);
            } else {
                ImageLoader.getInstance().displayImage(banners.get(i).get("img"), pages[i]);
            }
            pages[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myOnItemClickListener != null) {
                        myOnItemClickListener.onItemClick(position);
                    }
                }
            });
            dots[i] = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margins are raw pixels: 5 on each side of a dot.
            params.setMargins(5, 0, 5, 0);
            ovalLayout.addView(dots[i], params);
        }
        // Removes the listener from an earlier start, so dots are not marked twice.
        clearOnPageChangeListeners();
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markPage(position);
            }
        });
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page view itself is the key object that instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // With no banners there is nothing to mark and no timer is posted.
        if (count == 0) {
            return;
        }
        markPage(0);
        nextPage = new Runnable() {
            @Override
            public void run() {
                // Example: with 3 pages, from page 2 it moves to (2+1)%3 = 0, the first page.
                setCurrentItem((getCurrentItem() + 1) % pages.length);
                // Posts itself again, reading the current switchTime field each time.
                handler.postDelayed(this, MyPagerGalleryView.this.switchTime);
            }
        };
        handler.postDelayed(nextPage, switchTime);
    }

    private void markPage(int position) {
        for (int i = 0; i < dots.length; i++) {
            dots[i].setImageResource(i == position ? focusedId : normalId);
        }
        // Captions are optional: a null array, or a position beyond its end, shows an empty
        // caption.
        adgallerytxt.setText(txtViewpager != null && position < txtViewpager.length ? txtViewpager[position] : "");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (nextPage != null) {
            // Removed before posting, so reattaching never queues a second copy.
            handler.removeCallbacks(nextPage);
            handler.postDelayed(nextPage, switchTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(nextPage);
    }
}
