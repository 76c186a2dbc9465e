/*
 * A TextView that draws its text in the bundled Gotham bold font from assets. On API 27 and below,
 * each constructor requests bold at creation. setTypeface is overridden to discard its arguments
 * and load the bold asset on every call.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class BoldTextView extends TextView {
	
	public BoldTextView(Context context) {
        super(context);
        // On API 28 and newer the constructor leaves the typeface that the layout gives. A later
        // setTypeface call still switches to the bold asset on those versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.BOLD);
		}
    }

    public BoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.BOLD);
        }
    }

    public BoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.BOLD);
        }
    }

    public BoldTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
    	// Both arguments are ignored, so even a request for normal style gets the bold font. The
    	// font file is read from assets again on each call.
    	super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/gothambold.ttf"));
    }
}
