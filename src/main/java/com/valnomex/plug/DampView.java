/*
 * Watches touch moves in onTouchEvent. While the scroll position is 0, it records the first finger
 * y and sets the header's height to its base height plus half the drag, capped by maxDY. On
 * release or cancel a 300 ms ValueAnimator returns the height to the base. Every event is still
 * passed on to ScrollView, and scroll changes are forwarded to an optional listener.
 */
package com.valnomex.plug;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView whose header view grows when the view is pulled down at the top (half the finger's
 * travel, up to maxDY more than its own height) and springs back to its height on release.
 */
public class DampView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(DampView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollViewListener;
    private View imageView;
    /**
     * Zero until setMaxDY runs, which allows no stretch at all.
     */
    private int maxDY;
    /**
     * Read from the layout params when setImageView runs, so the header's height must already be a
     * pixel value by then; it is the target of the spring back.
     */
    private int imageHeight;
    /**
     * Negative means no drag start has been recorded.
     */
    private float startY = -1;
    private boolean stretched;

    public DampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public void setMaxDY(int maxDY) {
        this.maxDY = maxDY;
    }

    public void setImageView(View imageView) {
        this.imageView = imageView;
        imageHeight = imageView.getLayoutParams().height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (imageView != null && getScrollY() == 0) {
                    // The drag is measured from the first move seen at the top, not from the down
                    // event.
                    if (startY < 0) {
                        startY = ev.getY();
                    }
                    // Example: a finger 120 px below the start gives dy 60, so with maxDY 200 the
                    // header becomes its base height plus 60; at 500 px the 250 is capped to 200.
                    int dy = (int) ((ev.getY() - startY) / 2);
                    // Once stretched, a move back above the start still runs once with dy clamped
                    // to 0, which restores the base height and clears stretched.
                    if (dy > 0 || stretched) {
                        setImageHeight(imageHeight + Math.min(Math.max(dy, 0), maxDY));
                        stretched = dy > 0;
                    }
                } else {
                    // Scrolled away from the top: the start is forgotten, so a later pull is
                    // measured afresh.
                    startY = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                if (stretched) {
                    stretched = false;
                    springBack();
                }
                break;
        }
        // Always passed on, so normal scrolling keeps working while the header stretches.
        return super.onTouchEvent(ev);
    }

    private void springBack() {
        // Animates from the current stretched height back to imageHeight.
        ValueAnimator animator = ValueAnimator.ofInt(imageView.getLayoutParams().height, imageHeight);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setImageHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setImageHeight(int height) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = height;
        imageView.setLayoutParams(params);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
