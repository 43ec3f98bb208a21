/*
 * Draws seven day circles for the current week of the sign-in streak, using the state stored in
 * the "sign" preferences. initialize must be called once the view exists, because it creates the
 * paints and onDraw draws nothing while they are missing. refresh reads the preferences again and
 * redraws, and can be called whenever a sign-in changes them. It sets signedDays and todayIndex,
 * which onDraw turns into filled circles and the ring.
 */
package com.valnomex.plug;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The week of the sign-in streak: seven day circles joined by a line, the days already signed in
 * this week filled, the next day to sign ringed with its points. Reads the "sign" preferences
 * SignActivity writes ("sign_count" the streak, "signs" 1 when today is signed, "today" the points
 * of the next sign-in: today's, or tomorrow's once today is signed).
 */
public class NewSignView extends View {

	private Paint linePaint, signedPaint, emptyPaint, textPaint;
	private int signedDays;
	private int todayIndex;
	private int todayPoint;
	private float density;

	public NewSignView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize() {
		density = getResources().getDisplayMetrics().density;
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(Color.rgb(221, 221, 221));
		linePaint.setStrokeWidth(2 * density);
		signedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		signedPaint.setColor(Color.rgb(255, 68, 68));
		emptyPaint = new Paint(linePaint);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(11 * density);
		refresh();
	}

	public void refresh() {
		SharedPreferences sp = getContext().getSharedPreferences("sign", Context.MODE_PRIVATE);
		int count = sp.getInt("sign_count", 0);
		boolean signedToday = sp.getInt("signs", 0) == 1;
		// The week starts again after every seventh day: a streak of 8 fills one circle.
		signedDays = count == 0 ? 0 : (count - 1) % 7 + 1;
		todayIndex = signedDays % 7;
		// When today is not signed, a full week means the streak ended yesterday on day seven, so
		// today opens a new week. A streak of 7 without today gives signedDays 0 and todayIndex 0.
		// A streak of 7 signed today keeps all seven circles filled and rings day 1 with
		// tomorrow's points.
		if (!signedToday && signedDays == 7) {
			signedDays = 0;
		}
		todayPoint = sp.getInt("today", 0);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (70 * getResources().getDisplayMetrics().density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (linePaint == null) {
			return;
		}
		float step = getWidth() / 7f;
		// Each circle fits its seventh of the width with 4dp to spare but is never larger than
		// 14dp. At 360px wide and density 1, step is about 51.4 and the radius is 14.
		float radius = Math.min(step / 2 - 4 * density, 14 * density);
		float cy = getHeight() / 2f - 8 * density;
		canvas.drawLine(step / 2, cy, getWidth() - step / 2, cy, linePaint);
		for (int i = 0; i < 7; i++) {
			float cx = step * i + step / 2;
			boolean signed = i < signedDays;
			canvas.drawCircle(cx, cy, radius, signed ? signedPaint : emptyPaint);
			if (i == todayIndex) {
				// signedPaint is borrowed for the ring and set back to FILL afterwards, or later
				// signed circles would be drawn as outlines.
				signedPaint.setStyle(Paint.Style.STROKE);
				signedPaint.setStrokeWidth(2 * density);
				canvas.drawCircle(cx, cy, radius + 3 * density, signedPaint);
				signedPaint.setStyle(Paint.Style.FILL);
			}
			textPaint.setColor(signed ? Color.WHITE : Color.rgb(153, 153, 153));
			canvas.drawText(String.valueOf(i + 1), cx, cy + textPaint.getTextSize() / 3, textPaint);
			textPaint.setColor(i == todayIndex ? Color.rgb(255, 68, 68) : Color.rgb(153, 153, 153));
			canvas.drawText(i == todayIndex ? "+" + todayPoint + "分" : "第" + (i + 1) + "天",
					cx, cy + radius + 16 * density, textPaint);
		}
	}
}
