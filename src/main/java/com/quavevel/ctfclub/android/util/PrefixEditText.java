/*
 * Edit text that draws a fixed prefix, taken from the view's tag as a String, in front of the
 * typed text. On the first measure it records the original left edge in prefixLeft and widens the
 * left padding by the prefix's width; onDraw paints the prefix at that edge on the first line's
 * baseline. The tag must be set before the view is measured or drawn.
 */
package com.quavevel.ctfclub.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class PrefixEditText extends AppCompatEditText {

    /**
     * -1 until the first measure; after that, the x at which the prefix is drawn.
     */
    float prefixLeft = -1;

    public PrefixEditText(final Context context) {
        super(context);
    }

    public PrefixEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefixEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        applyPrefixPadding();
    }

    // The prefix text is taken from the view's tag
    private void applyPrefixPadding() {
        // Runs once, so the padding grows only on the first measure.
        if (prefixLeft != -1)
            return;

        final String prefix = (String) getTag();

        final float[] prefixWidths = new float[prefix.length()];

        // The sum of the per-character advances is the prefix width; for example, widths 10, 12
        // and 8 make 30, so with a 16 px left edge the left padding becomes 46.
        getPaint().getTextWidths(prefix, prefixWidths);

        float sum = 0;
        for (final float w : prefixWidths) {
            sum += w;
        }
        prefixLeft = getCompoundPaddingLeft();

        setPadding((int) (sum + prefixLeft), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawText((String) getTag(), prefixLeft, getLineBounds(0, null), getPaint());
    }

    @Override
    public void setTypeface(final Typeface tf, final int style) {
        // tf is ignored.
        if (style == Typeface.BOLD) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/gothambold.ttf"));
        } else if (style == Typeface.ITALIC) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/dingcondensedbold.ttf"));
        } else {
            super.setTypeface(Typeface.createFromAsset(
                    getContext().getAssets(), "fonts/gothambook.ttf"));
        }
    }
}
