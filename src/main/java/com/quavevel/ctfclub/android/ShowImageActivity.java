/*
 * Shows a full-screen image viewer that you swipe between pages. onCreate reads the URL list from
 * the "images" extra and the start page from "currentPosition" (0 by default), then builds an
 * ImagePagerAdapter and jumps to that page. Each page inflates a ZoomImageView, loads its URL
 * through Picasso with a shared transformation that shrinks wide bitmaps to the view's width, and
 * closes the activity when tapped. The transformation reads currentImageView, which the adapter
 * overwrites on each page it creates, so it measures the page view created last.
 */
package com.quavevel.ctfclub.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.Logger;
import com.quavevel.ctfclub.android.view.ZoomImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

public class ShowImageActivity extends AppCompatActivity {
	private ViewPager viewPager;
	private ShowImageActivity.ImagePagerAdapter pagerAdapter;
	/**
	 * Set by the adapter for each new page, and read by the transformation to get its target
	 * width.
	 */
	private ImageView currentImageView;
	private int position;
	
	private List<View> pageViews = null; //存放每个页面的视图的数组
	private int index = 0;
	
	private ArrayList<String> imageUrls = null;
	Transformation resizeTransformation = new Transformation() {

		@Override public Bitmap transform(Bitmap source) {
			  // Takes the width of the page view created last. This is 0 if that view has not been
			  // laid out yet.
			  int targetWidth = currentImageView.getWidth();

			  Logger.d("", "source.getHeight()=" + source.getHeight());
			  Logger.d("", "source.getWidth()=" + source.getWidth());
			  Logger.d("", "targetWidth=" + targetWidth);

			  // A zero source width would make the aspect ratio below divide by zero.
			  if (source.getWidth() == 0) {
				  return source;
			  }

			  //如果图片小于设置的宽度，则返回原图
			  if (source.getWidth() < targetWidth) {
				  return source;
			  } else {
				  //如果图片大小大于等于设置的宽度，则按照设置的宽度比例来缩放
				  double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
				  int targetHeight = (int) (targetWidth * aspectRatio);
				  // An unmeasured view (width 0) or a very flat image (height rounding to 0) keeps
				  // the original bitmap.
				  if (targetHeight != 0 && targetWidth != 0) {
					  Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
					  // The source is recycled only when Picasso gets a new bitmap back, so the
					  // returned bitmap is never one already recycled.
					  if (result != source) {
						  // Same bitmap is returned if sizes are the same
						  source.recycle();
					  }
					  return result;
				  } else {
					  return source;
				  }
			  }
			}

		@Override
		public String key() {
			// The key is constant, so Picasso's cache key does not change with the target width
			// the transform uses.
			return "transformation" + " desiredWidth";
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.show_image_layout);
		
		initViewPager();
		// Must run before initPosition, because setupAdapter gives this field to the adapter.
		imageUrls = getIntent().getStringArrayListExtra("images");    
		Logger.d("RegisterActivity", "bmp = " + imageUrls);
		initPosition();
		
	
	}
	
	private void initViewPager() {
		viewPager = findViewById(R.id.show_view_pager);
	}
	
	private void initPosition() {
		pageViews = new ArrayList<View>(); 
		position = getIntent().getIntExtra("currentPosition", 0);
		Logger.d("RegisterActivity", "position=====================" + position);
		
		setupAdapter();
	}
	
	private void setupAdapter() {
		pagerAdapter = new ShowImageActivity.ImagePagerAdapter(ShowImageActivity.this, imageUrls);
		viewPager.setAdapter(pagerAdapter);
		
		// Jumps to the requested page once the adapter is set. If the extra is missing, the first
		// image is shown.
		viewPager.setCurrentItem(position);
		
	}
	
	public class ImagePagerAdapter extends PagerAdapter {

		private ArrayList<String> imageUrls;
		private LayoutInflater inflater;
		private Context context;
		
		public ImagePagerAdapter(Context context, ArrayList<String> imageUrls) {
			this.context = context;
			this.imageUrls = imageUrls;
		}
		
		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			
			inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
			View pageView = inflater.inflate(R.layout.view_pager_item, null);
			
			ZoomImageView imageView = pageView.findViewById(R.id.view_image);
			// ViewPager also creates the pages next to the visible one, so this may point at a
			// page that is off screen.
			currentImageView = imageView;
			String url = imageUrls.get(position);
			// A null, empty or literal "null" URL leaves the page blank and makes no request.
			if(url != null && !url.isEmpty() && !url.equals("null")) {
				Picasso.with(ShowImageActivity.this).load(url).transform(resizeTransformation).into(imageView);
			}
	        
	        imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping any image closes the whole viewer.
					finish();
				}
		    });
	        
	        Logger.d("instantiate pos ", String.valueOf(position));
	        ((ViewPager) container).addView(pageView, 0);
	        
	        return pageView;
		}
		
		@Override
		public void destroyItem(ViewGroup viewGroup, int position, Object object) {
			ViewPager viewPager = (ViewPager) viewGroup;
			View pageView = (View) object;
			Logger.d("Destroy pos ", String.valueOf(position));
			viewPager.removeView(pageView);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key object that instantiateItem returns, so identity is
			// enough.
			return view == object;
		}
	}



	
}
