/*
 * A GridView that ignores the height limit from its parent, so the grid measures tall enough to
 * show all of its rows instead of scrolling inside a fixed height.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class BaseGridView extends GridView {
	public BaseGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseGridView(Context context) {
		super(context);
	}

	public BaseGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is a very large size that still fits in the MeasureSpec size bits
		// without touching the mode bits. With AT_MOST it replaces the parent's height spec; the
		// width spec passes through unchanged.
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
	}
}
