/*
 * Builds the page in code with no layout file. The PhotoView fills the frame and gets its picture
 * from Picasso after loading. The caption is added second, so it draws over the image along the
 * bottom edge.
 */
package com.quavevel.ctfclub.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoView;

/**
 * One page of the photo gallery: the zoomable image at imageUrl, with its caption along the bottom.
 */
public class PhotoPageView extends FrameLayout {

	public PhotoPageView(Context context, String imageUrl, String caption) {
		super(context);
		PhotoView photoView = new PhotoView(context);
		addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		Picasso.with(context).load(imageUrl).into(photoView);

		TextView captionView = new TextView(context);
		captionView.setText(caption);
		captionView.setTextColor(Color.WHITE);
		// Alpha 0x99 over black keeps the white text readable on any picture.
		captionView.setBackgroundColor(0x99000000);
		// 10dp converted to pixels, so a density of 2.0 gives 20px.
		int padding = (int) (getResources().getDisplayMetrics().density * 10);
		captionView.setPadding(padding, padding, padding, padding);
		addView(captionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}
}
