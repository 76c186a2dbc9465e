/*
 * Shrinks the text size of a text view so its current text fits inside the view's measured content
 * box. The size, line and minimum-size setters record their limits in fields and call autoFit,
 * which does nothing until onSizeChanged has set sizeKnown. autoFit builds the target rectangle
 * from the measured size minus compound padding, then findFontSize binary-searches between the
 * minimum and maximum sizes using the anonymous tester, which lays out the text with a private
 * copy of the paint. Found sizes are cached by text length, and onSizeChanged and most of the
 * setters clear that cache.
 */
package com.quavevel.ctfclub.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

/**
 * Text view that auto adjusts text size to fit within the view.
 */
public class AutoResizeTextView extends AppCompatTextView {

    // Interface for text width testing
    private interface SizeTester {
        /**
         *
         * @param suggestedSize Size of text to be tested
         * @param availableSpace available space in which text must fit
         * @return an integer < 0 if after applying {@code suggestedSize} to
         * text, it takes less space than {@code availableSpace}, > 0
         * otherwise
         */
        public int measure(int suggestedSize, RectF availableSpace);
    }

    // Maximum text size for this text view
    private float mMaxTextSize;

    // Real maximum number of lines
    private int mMaxLines;

    // Paint used to measure the size of the text
    private TextPaint mPaint;

    /**
     * Scratch rectangle the tester fills with the measured text's width and height on each call;
     * its origin is moved to 0,0 before the containment test.
     */
    private RectF textBounds = new RectF();

    // Text view line spacing multiplier
    private float lineSpacingMultiplier = 1.0f;

    // Text view additional line spacing
    private float lineSpacingExtra = 0.0f;

    // Minimum text size for this text view
    private float mMinTextSize = 20;

    /**
     * Content box the text must fit in; left and top stay 0, and autoFit sets right and bottom
     * from the measured size minus compound padding.
     */
    private RectF targetRect;

    /**
     * Maps text length to the pixel size chosen for it.
     */
    private SparseIntArray sizeCache;

    /**
     * Nothing in this class changes it, so findFontSize consults the cache.
     */
    private boolean cacheEnabled = true;

    /**
     * Content width from the last autoFit; the tester uses it as the wrap width for multi-line
     * layouts.
     */
    private int layoutWidth;

    /**
     * Set by the first onSizeChanged; before that the measured size is not usable, so autoFit
     * returns at once.
     */
    private boolean sizeKnown;

    public AutoResizeTextView(final Context context) {
        super(context);
        initPaint();
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public AutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    @SuppressWarnings("deprecation")
    private void initPaint() {
        // A copy of the view's paint, so measuring at trial sizes leaves the drawing paint alone;
        // the starting text size becomes the upper limit.
        mPaint = new TextPaint(getPaint());
        mMaxTextSize = getTextSize();
        targetRect = new RectF();
        sizeCache = new SparseIntArray();

        // -1 is the value the tester reads as no line limit.
        if (this.mMaxLines == 0) {
            // no value was assigned during construction
            this.mMaxLines = -1;
        }
    }

    @Override
    public void setTextSize(final float size) {
        // The requested size becomes only the upper bound; the size actually applied comes from
        // autoFit.
        mMaxTextSize = size;
        sizeCache.clear();
        autoFit();
    }

    @Override
    public void setMaxLines(final int maxLines) {
        // The limit is mirrored in mMaxLines because getMaxLines is overridden to return it, and
        // the tester reads it from there.
        super.setMaxLines(maxLines);
        this.mMaxLines = maxLines;
        // Null while TextView's constructor calls this.
        if (sizeCache != null) sizeCache.clear();

        autoFit();
    }

    @Override
    public int getMaxLines() {
        // Returns the mirrored value, which is -1 when the line count is unlimited.
        return mMaxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        mMaxLines = 1;

        autoFit();
    }

    @Override
    public void setSingleLine(final boolean singleLine) {
        super.setSingleLine(singleLine);
        if (singleLine) {
            mMaxLines = 1;
        } else {
            // -1 lets the tester accept any line count.
            mMaxLines = -1;
        }
        sizeCache.clear();

        autoFit();
    }

    @Override
    public void setLines(final int lines) {
        super.setLines(lines);
        this.mMaxLines = lines;
        if (sizeCache != null) sizeCache.clear();

        autoFit();
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        final Context c = getContext();
        Resources r;

        // Without a context, the system resources supply the display metrics for the unit
        // conversion; for example, 16 sp at a scaled density of 2 gives a 32 px upper bound.
        if (c == null) {
            r = Resources.getSystem();
        } else {
            r = c.getResources();
        }

        mMaxTextSize =
                TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        sizeCache.clear();
        autoFit();
    }

    /**
     * @see android.widget.TextView#setLineSpacing(float, float)
     */
    @Override
    public void setLineSpacing(final float add, final float mult) {
        super.setLineSpacing(add, mult);
        // Kept so the tester's StaticLayout uses the same spacing as the view.
        lineSpacingMultiplier = mult;
        lineSpacingExtra = add;
    }

    /**
     * Set the lower text size limit and invalidate the view
     */
    public void setMinTextSize(final float minTextSize) {
        this.mMinTextSize = minTextSize;
        sizeCache.clear();
        autoFit();
    }

    private void autoFit() {
        if (!sizeKnown) {
            return;
        }

        // Both bounds are truncated to whole pixels because the search works on ints; for example,
        // 20.7 becomes 20.
        final int minTextSize = (int) mMinTextSize;
        final int targetHeight =
                getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();

        layoutWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        targetRect.right = layoutWidth;
        targetRect.bottom = targetHeight;
        final int textSize = findFontSize(minTextSize, (int) mMaxTextSize, sizeTester, targetRect);
        // Applied through super in pixels, so the overridden setTextSize does not overwrite
        // mMaxTextSize or start another fit.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    // Is called to find the optimal font size
    private int findFontSize(final int min, final int max, final SizeTester sizeTester,
            final RectF availableSpace) {
        if (!cacheEnabled) {
            return binarySearchSize(min, max, sizeTester, availableSpace);
        }
        // results are cached by text length
        final int length = getText().toString().length();
        // SparseIntArray.get returns 0 for a missing key, which is taken as a cache miss.
        final int cachedResult = sizeCache.get(length);
        if (cachedResult != 0) {
            return cachedResult;
        }
        final int result = binarySearchSize(min, max, sizeTester, availableSpace);
        sizeCache.put(length, result);
        return result;
    }

    // Binary search to determine font size
    private static int binarySearchSize(final int min, final int max,
            final SizeTester sizeTester, final RectF availableSpace) {
        // hi starts at max - 1, so the result stays below max. A fit moves lo above the tested
        // size, an overflow moves hi below it, and an exact 0 returns at once; the tester here
        // returns only -1 or 1, so the loop runs until lo passes hi.
        int bestSize = min;
        int lo = min;
        int hi = max - 1;
        int sizeTest;
        while (lo <= hi) {
            // The unsigned shift gives the midpoint without int overflow even when lo + hi exceeds
            // Integer.MAX_VALUE.
            sizeTest = (lo + hi) >>> 1;
            final int check = sizeTester.measure(sizeTest, availableSpace);

            if (check < 0) {
                bestSize = lo;
                lo = sizeTest + 1;
            } else if (check > 0) {
                hi = sizeTest - 1;
                bestSize = hi;
            } else {
                return sizeTest;
            }
        }

        // bestSize holds lo as it stood before the last fit, or hi after the last overflow,
        // whichever step came last.
        return bestSize;
    }

    // Tester which measure the size of the text
    private final SizeTester sizeTester = new SizeTester() {
        // Returns -1 when the text at textSize fits inside availableSpace and 1 otherwise; it
        // never returns 0.
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public int measure(final int textSize, final RectF availableSpace) {
            // Only the private paint copy changes, so trial sizes do not affect what is drawn.
            mPaint.setTextSize(textSize);

            final String text = AutoResizeTextView.this.getText().toString();
            final boolean singleline = getMaxLines() == 1;

            // A single line is measured as one unwrapped run: the height is the font spacing and
            // the width is the full text advance.
            if (singleline) {
                textBounds.bottom = mPaint.getFontSpacing();
                textBounds.right = mPaint.measureText(text);
            } else {
                // Wraps at layoutWidth with the view's line spacing; includepad true adds font
                // padding to the height.
                final StaticLayout layout = new StaticLayout(text, mPaint, layoutWidth,
                        Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
                        lineSpacingExtra, true);

                // Return early if we have more lines
                if (getMaxLines() != -1
                        && layout.getLineCount() > getMaxLines()) {
                    return 1;
                }

                textBounds.bottom = layout.getHeight();
                int maxWidth = -1;

                // The widest laid-out line becomes the measured width.
                for (int i = 0; i < layout.getLineCount(); i++) {
                    if (maxWidth < layout.getLineWidth(i)) {
                        maxWidth = (int) layout.getLineWidth(i);
                    }
                }
                textBounds.right = maxWidth;
            }

            // Moves the bounds to the origin so contains compares sizes against targetRect, whose
            // left and top are 0.
            textBounds.offsetTo(0, 0);
            if (availableSpace.contains(textBounds)) {
                return -1;
            }
            return 1;
        }
    };

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
            final int before, final int count) {
        super.onTextChanged(text, start, before, count);
        // Refits after each text edit; a text length seen before reuses its cached size.
        autoFit();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Marks the measured size as usable and drops the sizes found for the old dimensions.
        sizeKnown = true;
        sizeCache.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if ((w != oldw) || (h != oldh)) {
            autoFit();
        }
    }

    @Override
    public void setTypeface(final Typeface tf, final int style) {
        // The typeface argument is ignored; bold style loads one bundled asset font and every
        // other style loads another.
        if (style == Typeface.BOLD) {
            super.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                    "fonts/dingcondensedbold.ttf"));
        } else {
            super.setTypeface(Typeface.createFromAsset(
                    getContext().getAssets(), "fonts/gothambook.ttf"));
        }
    }
}
