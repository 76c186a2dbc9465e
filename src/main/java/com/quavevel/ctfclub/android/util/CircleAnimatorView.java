/*
 * Draws a ring with a progress arc that starts at the top and sweeps clockwise, plus a tick at the
 * top and an arrowhead cursor riding the ring. setProgress maps a 0–100 value to degrees and runs
 * a ValueAnimator whose updates write degrees and progressFraction and then invalidate. onDraw
 * reads those fields: it centres the canvas, strokes the ring and the arc, and places the arrow
 * with a matrix built from PathMeasure's position and tangent at progressFraction of the circle's
 * length. onSizeChanged supplies the centre that drawing relies on.
 */
package com.quavevel.ctfclub.android.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quavevel.ctfclub.R;

public class CircleAnimatorView extends View {


    private Paint paint = new Paint();

    private Path circlePath = new Path();

    private int circleColor;//圆环的颜色

    private int progressColor;//圆环进度的颜色

    /**
     * Sweep of the progress arc in degrees, written by the animator; 0 and 360 hide the top tick,
     * and 360 also hides the arrow's white outline.
     */
    private int degrees;

    private int radius = 300;//圆的半径

    private float roundWidth = 40;//基础圆环的宽度


    private int viewWidth;

    private int viewHeight;

    private int progress;//当前进度

    private int max = 360;//最大进度

    /**
     * Filled by getPosTan with the point on the ring and the tangent direction there, both
     * relative to the translated centre.
     */
    private float[] position = new float[2];

    private float[] tangent = new float[2];

    private Matrix mMatrix = new Matrix();

    /**
     * Fraction of the circle path's length where the arrow sits; the path starts at the rightmost
     * point and runs clockwise, so 0.25 is the bottom, 0.5 the left and 0.75 the top.
     */
    private float progressFraction = 0.75f;

    private ValueAnimator progressAnimator;

    public CircleAnimatorView(Context context) {
        this(context, null);
    }

    public CircleAnimatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleAnimatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Saved for onDraw, which centres the ring on them.
        viewWidth = w;
        viewHeight = h;

    }

    private void initPaint() {
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(4f);
        paint.setStyle(Paint.Style.STROKE);

        circleColor = 0xffd9d4ce;//圆环的颜色
        progressColor = 0xffacb3bd;//圆环进度的颜色

        // inSampleSize 4 decodes the image at a quarter of its width and height.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher, options);

    }

    private Bitmap icon;

    /**
     * 画圆
     * 画圆弧
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //画移动
        canvas.translate(viewWidth / 2f, viewHeight / 2f);
        //画圆
        circlePath.reset();
        // The circle is rebuilt each frame at the origin, which after the translate is the view's
        // centre.
        paint.setColor(circleColor);
        circlePath.addCircle(0, 0, radius, Path.Direction.CW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(roundWidth);
        canvas.drawPath(circlePath, paint);

        //画圆弧
        PathMeasure pathMeasure = new PathMeasure(circlePath, false);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(progressColor);
        // 设置 圆边的矩形
        RectF oval = new RectF(-radius, -radius, radius, radius);
        paint.setStyle(Paint.Style.STROKE);

        // Android measures angles clockwise from 3 o'clock, so 270 is the top; for example,
        // degrees 90 sweeps from the top round to the right side.
        canvas.drawArc(oval, 270, degrees, false, paint);

        //画游标
        if (degrees != 0 && degrees != 360) {
            // A short vertical line across the ring's width at the top, 3 px left of centre,
            // marking where the arc starts.
            Path trianglePath = new Path();
            trianglePath.moveTo(-3, -radius - roundWidth / 2);
            trianglePath.lineTo(-3, -radius + roundWidth / 2);

            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(5);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(trianglePath, paint);
        }

        // Finds the point at progressFraction along the ring; at 0.75, the top, the tangent points
        // right, which gives an angle of 0.
        pathMeasure.getPosTan(pathMeasure.getLength() * progressFraction, position, tangent);
        float x = position[0];
        float y = position[1];

        // The tangent converted to degrees, as Matrix rotation expects.
        float angle = (float) (Math.atan2(tangent[1], tangent[0]) * 180.0 / Math.PI);

        // The arrowhead is built in view coordinates at the top of the ring, its base spanning the
        // ring width and its tip roundWidth to the right.
        Path trianglePath = new Path();
        trianglePath.moveTo(viewWidth / 2, viewHeight / 2 - radius - roundWidth / 2);
        trianglePath.lineTo(viewWidth / 2, viewHeight / 2 - radius + roundWidth / 2);
        trianglePath.lineTo(viewWidth / 2 + roundWidth, viewHeight / 2 - radius);
        trianglePath.close();

        // canvas.setMatrix replaces the earlier translate, so the arrow uses view coordinates: it
        // is rotated about its base at the ring's top, then shifted by (x, y + radius), the path
        // point's offset from the top, which lies at y = -radius.
        mMatrix.reset();
        mMatrix.postRotate(angle, viewWidth / 2f, viewHeight / 2f - radius);//先旋转再移动
        mMatrix.postTranslate(x, radius + y);
        paint.setColor(progressColor);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);// 画箭头
        canvas.setMatrix(mMatrix);
        canvas.drawPath(trianglePath, paint);
        //画圆环的游标
        if (degrees != 360) {
            // A white outline of the same arrow, placed with the same matrix over the filled one;
            // skipped at a full 360.
            Path trianglePath01 = new Path();
            trianglePath01.moveTo(viewWidth / 2, viewHeight / 2 - radius + roundWidth / 2);
            trianglePath01.lineTo(viewWidth / 2 + roundWidth, viewHeight / 2 - radius);
            trianglePath01.lineTo(viewWidth / 2, viewHeight / 2 - radius - roundWidth / 2);
            mMatrix.reset();
            mMatrix.postRotate(angle, viewWidth / 2f, viewHeight / 2f - radius);//先旋转再移动
            mMatrix.postTranslate(x, y + radius);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(5);
            paint.setStyle(Paint.Style.STROKE);
            canvas.setMatrix(mMatrix);
            canvas.drawPath(trianglePath01, paint);
        }

        // Asks for another frame after every draw, so the view keeps redrawing.
        invalidate();
    }

    public synchronized void setProgress(int progress) {
        // Maps 0–100 to degrees; for example, 50 gives 180.
        final int degree = (int) (progress / 100f * 360f);
        progressFraction = 1f;

        // A running animation of an earlier call stops, so only this one updates the degrees.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        progressAnimator = ValueAnimator.ofInt(0, degree);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                degrees = (Integer) animation.getAnimatedValue();
                // The arrow starts at 0.75, the top, and wraps past 1; for example, 180 degrees
                // gives 1.25, which wraps to 0.25, the bottom.
                progressFraction = 0.75f + degrees / 360f;
                if (progressFraction > 1) progressFraction = progressFraction - 1;
                Logger.d("sampledev", "mfloat  =" + progressFraction + ", mDegress = " + degrees);
                invalidate();
            }
        });
        // Sweeps over 130 degrees take 2 s, and shorter ones take 15 ms per degree; for example,
        // 90 degrees lasts 1350 ms.
        if (degree > 130) {
            progressAnimator.setDuration(2000);
        } else {
            progressAnimator.setDuration(degree * 15);
        }
        progressAnimator.start();
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            progressAnimator.start();
        }

    }


    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public void setCircleProgressColor(int color) {
        this.progressColor = color;
    }

    public void setRoundWidth(float size) {
        this.roundWidth = size;
    }

    /**
     * Returns false only when the global visible rect is at least the full measured width and
     * height; it returns true otherwise, including when the view is not visible at all.
     */
    public boolean isPartlyClipped() {
        Rect rectVisible = new Rect();
        boolean bVisible = this.getGlobalVisibleRect(rectVisible);
        if (bVisible &&
                rectVisible.width() >= getMeasuredWidth() && rectVisible.height() >= getMeasuredHeight()) {
            //宽和高没有被剪裁掉，全部显示
            return !bVisible;
        }
        //至少有一个像素被剪裁掉，或者不可见
        return true;
    }


    public int getProgress() {
        return progress;
    }

    /**
     * True while a progress animation started by setProgress is running.
     */
    public boolean isAnimating() {
        return progressAnimator != null && progressAnimator.isRunning();
    }
}
