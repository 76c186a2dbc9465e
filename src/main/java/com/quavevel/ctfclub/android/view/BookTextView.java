/*
 * A TextView that swaps every typeface request for a bundled asset font chosen by style. Unlike
 * the other Book views it handles BOLD_ITALIC on its own. It does so by loading the book font and
 * asking TextView to make it bold. On API 27 and below, the constructors set the book font at
 * creation.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class BookTextView extends TextView {

	public BookTextView(Context context) {
        super(context);
        // Newer API levels skip this step, so the inflated typeface is kept until setTypeface is
        // called.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
		}
    }

    public BookTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
        }	
    }

    public BookTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
        }
    }

    public BookTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
    	// BOLD maps to the bold asset and ITALIC to the condensed bold asset. Any style not
    	// listed, including NORMAL, gets the book asset.
    	if (style == Typeface.BOLD) {
        	super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/gothambold.ttf"));
    	} else if (style == Typeface.ITALIC) {
    		super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/dingcondensedbold.ttf"));
    	} else if (style == Typeface.BOLD_ITALIC) {
    		// This calls TextView's own two-argument setTypeface with BOLD. TextView applies bold
    		// on top of the book font instead of taking the bold asset, and the italic part of the
    		// request is dropped.
    		super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/gothambook.ttf"), Typeface.BOLD);
    	} else {
    		super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/gothambook.ttf"));
    	}
    }
}
