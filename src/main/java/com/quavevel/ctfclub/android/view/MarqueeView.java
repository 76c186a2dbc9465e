/*
 * A single-line TextView whose overflowing text scrolls as a marquee that repeats without end. It
 * keeps the marquee running by always reporting itself as focused and by passing only focus-gained
 * events up to TextView, so losing focus never stops the scroll. Its setTypeface maps styles to
 * bundled fonts the same way as the Book views.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeView extends TextView {

	/**
	 * Only the attribute-set constructor exists, so this view can only be created with an
	 * AttributeSet, such as from a layout.
	 */
	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMarquee();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Losing focus is swallowed here. TextView never receives focused=false, so it is never
		// told to stop the marquee.
		if (focused) {
			super.onFocusChanged(true, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Window focus works the same way: only gaining it is passed to TextView.
		if (focused) {
			super.onWindowFocusChanged(true);
		}
	}

	/**
	 * TextView scrolls a MARQUEE ellipsis only while the view counts as focused or selected.
	 * Returning true meets that condition even when another view holds real focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}	

	private void initMarquee() {		
	    setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	    // A repeat limit of -1 makes the marquee loop indefinitely.
	    setMarqueeRepeatLimit(-1);
	    setFocusable(true);
	    setFocusableInTouchMode(true);
	}

	@Override
	public void setTypeface(Typeface typeface, int style) {
		// BOLD uses the bold asset, ITALIC the condensed bold asset, and any other style the book
		// asset. The typeface argument is ignored.
		if (style == Typeface.BOLD) {
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/gothambold.ttf"));
		} else if (style == Typeface.ITALIC) {
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/dingcondensedbold.ttf"));
		} else {
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/gothambook.ttf"));
		}
	}
}
