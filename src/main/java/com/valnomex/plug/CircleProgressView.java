/*
 * Draws a 270 degree stroked arc in onDraw. Each time the view is attached it starts an endless
 * linear RotateAnimation around its centre, so the gap appears to spin.
 */
package com.valnomex.plug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * Loading spinner: an open arc that turns once a second while the view is attached.
 * stopAnimation (or clearAnimation) stops the turning.
 */
public class CircleProgressView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.rgb(255, 68, 68));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        startAnimation(rotate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, and the arc is inset by the same amount: a
        // 100 px view gets a 10 px stroke on the box from 10 to 90, which keeps the round caps
        // inside the bounds.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // Starts at 3 o'clock and sweeps 270 degrees; false means the ends are not joined to the
        // centre.
        canvas.drawArc(oval, 0, 270, false, paint);
    }

    public void stopAnimation() {
        clearAnimation();
    }
}
