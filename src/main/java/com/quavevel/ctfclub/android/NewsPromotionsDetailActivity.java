/*
 * Shows one news item picked by the "news_id" intent extra. When the id is present, it fetches the
 * item's JSON, has the inherited showDetail bind it, and records a screen view whose title comes
 * from the bound title view. It then shows a video button only when the item carries a video URL,
 * and uses the item's first image as the banner background. The back button either just closes the
 * screen or, when the "from" extra is "home", first opens MainActivity on a fixed tab.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseDetailActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.VideoPlayerActivity;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class NewsPromotionsDetailActivity extends BaseDetailActivity {
	private String sourceTag;
	private Target backgroundTarget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 is the "no id" marker: without a "news_id" extra no request is sent, and the screen
		// keeps only what the base class set up.
		final int newsId = getIntent().getIntExtra("news_id", -1);
		sourceTag = getIntent().getStringExtra("from");
		if (newsId != -1) {
			RequestParams params = new RequestParams();
			params.add("news_id", String.valueOf(newsId));
			ApiClient.get(ApiConfig.BASE_URL + "?route=api2/news/getNews",
					params, new JsonResponseHandler(NewsPromotionsDetailActivity.this, true) {

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
							super.onSuccess(statusCode, headers, jsonObject);
							try {
								// If "news" is missing, getJSONObject throws, and the catch below
								// skips tracking, category and video setup alike.
								final JSONObject newsJson = jsonObject.getJSONObject("news");
								showDetail(newsJson);

								Tracker tracker = ((CustomApplication) getApplication()).getTracker();
								// Screen path is "news_details/" plus the id, for example
								// "news_details/42". The title is read after showDetail, so it holds
								// the bound title.
								TrackHelper.track().screen("news_details" + "/" + newsId)
										.title(titleView.getText().toString())
										.with(tracker);

								// The inherited categoryTitle is overwritten only when the server
								// sends a non-null category, so otherwise it keeps its earlier
								// value.
								if (!newsJson.isNull("news_category")) {
									categoryTitle = newsJson.getString("news_category");
								}
								// A non-null "video" field gates this branch, but the URL itself
								// is read from "video_url"; if that key is absent, getString
								// throws and the catch leaves the button untouched.
								if (!newsJson.isNull("video")) {
									final String title = titleView.getText().toString();
									final String videoUrl = newsJson.getString("video_url");
									if (videoUrl != null && videoUrl.length() > 0) {
										videoButton.setVisibility(View.VISIBLE);
										// Needs at least one entry in "images"; an empty or
										// missing array throws JSONException, which is caught
										// below.
										JSONObject imageJson = newsJson.getJSONArray("images").getJSONObject(0);
										loadBackgroundImage(imageJson.getString("image"));
										videoButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												Intent intent = new Intent(NewsPromotionsDetailActivity.this, VideoPlayerActivity.class);
												intent.putExtra("title", title);
												// Only spaces are percent-encoded; any other
												// character in the URL is passed to the player as it
												// is.
												intent.putExtra("video", videoUrl.replace(" ", "%20"));
												startActivity(intent);
											}
										});
									} else {
										videoButton.setVisibility(View.GONE);
									}
								} else {
									videoButton.setVisibility(View.GONE);
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
                    	}

					}
			);
		}
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// isEmpty runs first, so a null "from" extra never reaches equals.
				if(!TextUtils.isEmpty(sourceTag) && sourceTag.equals("home")){
					openMainWithCategory(1, 0);
					finish();
				}else{
					finish();
				}
			}

		});

        applyFont(this,rootView, "fonts/gothambook.ttf");
	}

	/**
	 * Creates the Target once and reuses it on later calls; the field keeps a strong reference
	 * because Picasso holds targets only weakly, and a collected target would never receive the
	 * bitmap.
	 */
	public void loadBackgroundImage(String url) {
		if (backgroundTarget == null) {
			backgroundTarget = new Target() {
				@SuppressWarnings("deprecation")
				@Override
				public void onBitmapLoaded(Bitmap bitmap,
						Picasso.LoadedFrom loadedFrom) {
					BitmapDrawable background = new BitmapDrawable(bitmap);
					bannerView.setBackgroundDrawable(background);
					
					// Keeps the image's aspect ratio at the screen width minus 40dp; e.g. a
					// 800x400 bitmap gives r 0.5, and on a 1080px-wide screen at density 3 w is
					// 1080-120=960, so h is 480.
					float r = (float)bitmap.getHeight() / bitmap.getWidth();
					int h = 0;
					try {
						Display display = getWindowManager().getDefaultDisplay();
						Point outSize = new Point();
						display.getSize(outSize);
						int w = outSize.x - dpToPx(40);
						h = Math.round(w * r);
						
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
						layoutParams.gravity = Gravity.CENTER;
						bannerView.setLayoutParams(layoutParams);
					} catch (Exception e) {
						// ignore exception if failed on display api
					}

				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}
			};
		}

		try {
			// Spaces are encoded as in the video URL; if Picasso rejects the path with
			// IllegalArgumentException, it is only logged and the banner keeps its current
			// background.
			Picasso.with(NewsPromotionsDetailActivity.this)
					.load(url.replace(" ", "%20")).into(backgroundTarget);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
    public int dpToPx(float dp) {
	   // Scales by the display density and rounds, e.g. 40dp at density 2.0 gives 80px.
	   return Math.round((dp) * getResources().getDisplayMetrics().density);
	}
	private void openMainWithCategory(int startTab, int categoryIndex) {
        // The start tab is saved in the session before MainActivity starts, so MainActivity can
        // read it when it launches.
        sessionManager.setStartTab(startTab);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("category", categoryIndex);
        startActivityForResult(intent, 1);
    }
}
