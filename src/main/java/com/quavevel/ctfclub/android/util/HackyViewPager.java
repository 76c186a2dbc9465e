package com.quavevel.ctfclub.android.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The ViewPager of the photo gallery. A zoomed PhotoView page can make ViewPager's touch
 * interception throw "pointerIndex out of range"; such a touch is simply not intercepted.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // false leaves the event with the page, so the touch goes to the zoomed photo instead
            // of the pager.
            return false;
        }
    }
}
