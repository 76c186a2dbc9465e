/*
 * An EditText that replaces any typeface request with a bundled asset font picked by style: bold,
 * italic or, for everything else, book. On API 27 and below, the constructors apply the book font
 * as soon as the view exists.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

public class BookEditText extends EditText {

	public BookEditText(Context context) {
        super(context);
        // For API 28 and above this step is skipped, so the typeface from the layout or the
        // default theme stays until setTypeface is called.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
		}
    }

    public BookEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
        }
    }

    public BookEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
        }
    }

    public BookEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
    	// Example: setTypeface(anything, Typeface.ITALIC) loads the condensed bold asset, not an
    	// italic face. BOLD_ITALIC is not matched by either branch and so gets the book font. The
    	// typeface argument is discarded in every case.
    	if (style == Typeface.BOLD) {
        	super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/gothambold.ttf"));
    	} else if (style == Typeface.ITALIC) {
    		super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/dingcondensedbold.ttf"));
    	} else {
    		super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/gothambook.ttf"));
    	}
    }
}
