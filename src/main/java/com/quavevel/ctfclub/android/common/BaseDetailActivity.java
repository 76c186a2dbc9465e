package com.quavevel.ctfclub.android.common;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared screen of the detail pages (news, lifestyle, events, birthday offers). The caller passes
 * "cateogry" (a string resource id, shown as the page title) and "backTitle" (the list the back
 * button returns to); the subclass loads its item and hands it to showDetail.
 */
public class BaseDetailActivity extends BaseActivity {
	protected Button backButton;
	protected TextView titleView;
	/** Holds the picture behind the video button; its parent is a LinearLayout. */
	protected View bannerView;
	protected Button videoButton;
	/** The book / apply button; hidden until the subclass shows it. */
	protected Button bookButton;
	protected TextView statusText;
	protected String categoryTitle;

	private LinearLayout imagesLayout;
	private WebView descriptionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_detail);

		// Callers must use this exact key. When it is absent (0), categoryTitle and pageTitle stay
		// null.
		int categoryRes = getIntent().getIntExtra("cateogry", 0);
		if (categoryRes != 0) {
			categoryTitle = getString(categoryRes);
			pageTitle = categoryTitle;
		}
		// Called after pageTitle is set, so the first showTitle already has it.
		initToolbar();

		backButton = (Button) findViewById(R.id.detail_back_button);
		titleView = (TextView) findViewById(R.id.detail_title);
		bannerView = findViewById(R.id.detail_banner);
		videoButton = (Button) findViewById(R.id.detail_video_button);
		bookButton = (Button) findViewById(R.id.detail_book_button);
		statusText = (TextView) findViewById(R.id.detail_status);
		imagesLayout = (LinearLayout) findViewById(R.id.detail_images);
		descriptionView = (WebView) findViewById(R.id.detail_description);

		String backTitle = getIntent().getStringExtra("backTitle");
		if (backTitle != null) {
			// The backTitle is appended right after the back_to text, with no separator added.
			backButton.setText(getString(R.string.back_to) + backTitle);
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Shows the item's "title", its "images" and its "description" (HTML).
	 */
	protected void showDetail(JSONObject detail) {
		// A missing "title" shows as empty text.
		titleView.setText(Html.fromHtml(detail.optString("title")));

		// Cleared first, so a second showDetail call replaces the images instead of appending to
		// them.
		imagesLayout.removeAllViews();
		JSONArray images = detail.optJSONArray("images");
		for (int i = 0; images != null && i < images.length(); i++) {
			JSONObject image = images.optJSONObject(i);
			// Array entries that are not objects, or that have an empty "image", are skipped.
			if (image == null || image.optString("image").length() == 0) {
				continue;
			}
			ImageView imageView = new ImageView(this);
			imageView.setAdjustViewBounds(true);
			imagesLayout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Only spaces in the URL are encoded, each as %20; other characters pass unchanged.
			Picasso.with(this).load(image.optString("image").replace(" ", "%20")).into(imageView);
		}

		// Transparent, so the layout's background shows through the description.
		descriptionView.setBackgroundColor(0x00000000);
		descriptionView.loadDataWithBaseURL(null, detail.optString("description"), "text/html", "UTF-8", null);
	}
}
