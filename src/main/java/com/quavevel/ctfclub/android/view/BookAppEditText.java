/*
 * An AppCompatEditText that maps the requested text style to a bundled font: bold selects the
 * Gotham bold asset and every other style selects the Gotham book asset. On API 27 and below, the
 * constructors apply the book font at creation.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class BookAppEditText extends AppCompatEditText {
	public BookAppEditText(Context context) {
        super(context);
        // Only up to API 27 (O_MR1) does construction set the font. On newer versions the field
        // keeps its layout typeface until setTypeface is called.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
		}
    }

    public BookAppEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
        }
    }

    public BookAppEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
        	setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
    	// The typeface argument is never used; only the style decides. Since only BOLD is matched
    	// exactly, ITALIC and BOLD_ITALIC also fall to the book font.
    	if (style == Typeface.BOLD) {
        	super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/gothambold.ttf"));
    	} else {
    		super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/gothambook.ttf"));
    	}
    }
}
