package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * An ImageView that zooms with pinch and double tap (PhotoView). PhotoView takes the touches, so a
 * single tap is passed on as a click to the view's click listener.
 */
public class ZoomImageView extends PhotoView {

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				// Fires for a tap anywhere on the view, so the click listener set on this view
				// runs.
				performClick();
			}
		});
	}
}
