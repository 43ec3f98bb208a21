/*
 * Builds a full-width, focusable popup from the sort_popup rows and reports the index of the
 * tapped row. A click on a row colors that row as selected and the others as normal, dismisses the
 * popup, then calls the listener. The same window is reused, so the mark is still there the next
 * time it opens. bind attaches the opening to a menu view.
 */
package com.valnomex.plug;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valnomex.R;

/**
 * Sort choices of the coupon list, dropped down under the menu view when it is tapped.
 * Row i of sort_popup is sort i: 0 综合, 1 价格升序, 2 价格降序, 3 销量, 4 好评.
 */
public class SortPopupWindow extends PopupWindow {

	public interface OnSortSelectedListener {
		void onSortSelected(int sort);
	}

	private Context context;
	private OnSortSelectedListener onSortSelectedListener;

	public SortPopupWindow(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.sort_popup, null, false),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.context = context;
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.plug_sort_bg)));
		// The content must be a ViewGroup whose children are all TextViews, because the recoloring
		// casts each child.
		final ViewGroup list = (ViewGroup) getContentView();
		for (int i = 0; i < list.getChildCount(); i++) {
			final int sort = i;
			list.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int j = 0; j < list.getChildCount(); j++) {
						((TextView) list.getChildAt(j)).setTextColor(SortPopupWindow.this.context.getResources()
								.getColor(j == sort ? R.color.plug_sort_selected : R.color.plug_sort_text));
					}
					dismiss();
					if (onSortSelectedListener != null) {
						onSortSelectedListener.onSortSelected(sort);
					}
				}
			});
		}
	}

	/**
	 * A tap on menuView drops the list down under it, as wide as rootView.
	 */
	public void bind(final View rootView, final View menuView) {
		menuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The width is read at tap time, after rootView has been laid out, rather than in
				// the constructor.
				setWidth(rootView.getWidth());
				showAsDropDown(menuView);
			}
		});
	}

	public void setOnSortSelectedListener(OnSortSelectedListener onSortSelectedListener) {
		this.onSortSelectedListener = onSortSelectedListener;
	}
}
