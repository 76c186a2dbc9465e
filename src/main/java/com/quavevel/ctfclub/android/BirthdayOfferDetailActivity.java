/*
 * Shows one birthday offer, fetched by the id in the "gift_id" extra, and sets up its book button.
 * The offer is requested again on every resume, but its details are drawn only from the first
 * reply. A guest sees a button that opens the login screen. A member sees a button that opens
 * BirthdayApplyActivity with the id, title and "selectes", but only when the offer's
 * button_book_show is 1. When opened with "from" set to "home", back returns to the main screen on
 * tab 3.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseDetailActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class BirthdayOfferDetailActivity extends BaseDetailActivity {

	private JSONObject birthday;
	private String birthdayId;
	private String fromSource;
	private String memberCardNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		pageTitle = getResources().getString(R.string.title_birthday_offers);

		birthdayId = getIntent().getStringExtra("gift_id");
		((ImageView)rootView.findViewById(R.id.detail_title_bg)).setBackgroundResource(R.mipmap.background_birthday);
		applyFont(this, rootView, "fonts/gothambook.ttf");
		// onResume also calls loadBirthday, so a fresh launch sends two requests, and the birthday
		// == null check keeps the details from being drawn twice.
		loadBirthday();

		fromSource = getIntent().getStringExtra("from");
		memberCardNumber = sessionManager.getMemberCardNumber();

		// override backbutton behavior if comes from home
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(fromSource) && fromSource.equals("home")) {
					openMainActivity(3, 0);

					finish();
				} else {
					finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadBirthday();
	}

	private void loadBirthday() {

		// Only an empty id skips the request. A missing extra leaves null, which passes this check
		// and is sent as "null".
		if (!"".equals(birthdayId)) {

			RequestParams param = new RequestParams();
			param.add("birthday_id", String.valueOf(birthdayId));
			if (sessionManager.getMemberCardNumber() != null){
				param.add("member_card_number", sessionManager.getMemberCardNumber());
			}


			ApiClient.get(ApiConfig.BASE_URL + "?route=api2/birthday/getBirthday", param,
					new JsonResponseHandler(this, true) {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
							super.onSuccess(statusCode, headers, json);
							Logger.d("tag", "apply json = " + json);
							try {

								JSONObject offer = json.getJSONObject("birthday");

								// Later replies, such as one after returning from the apply
								// screen, still update the book button but not the shown details.
								if (birthday == null) {
									showDetail(offer);
									birthday = offer;
								}

								final JSONArray selectes = offer.getJSONArray("selectes");

								final Tracker tracker = ((CustomApplication)getApplication()).getTracker();
								// The screen is tracked under the offer id, using the title
								// already in titleView.
								TrackHelper.track().screen("birthday_details/" + birthdayId).title(titleView.getText().toString()).with(tracker);

								if (sessionManager.getMemberCardNumber() == null) {
									bookButton.setVisibility(View.VISIBLE);
									bookButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(BirthdayOfferDetailActivity.this, LoginActivity.class);
											intent.putExtra("tag", "back");
											startActivity(intent);
										}
									});
								} else if (offer.has("button_book_show")) { // control button according to offer's button_book_show value (0 or 1);
									if (offer.getInt("button_book_show") == 1) {
										bookButton.setVisibility(View.VISIBLE);
										bookButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(BirthdayOfferDetailActivity.this, BirthdayApplyActivity.class);

												intent.putExtra("birthday_id", birthdayId);
												intent.putExtra("title", titleView.getText().toString());
												// The selectes array is passed as a JSON string.
												intent.putExtra("selectes", selectes.toString());

												startActivity(intent);
											}
										});
									}else{
										bookButton.setVisibility(View.GONE);
									}
								}

							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						}
					});

		}
	}

	// Opens the main screen on the given tab, passing the category
	private void openMainActivity(int tab, int category) {

		sessionManager.setStartTab(tab);
		Intent intent = new Intent(BirthdayOfferDetailActivity.this, MainActivity.class);
		intent.putExtra("category", category);
		startActivityForResult(intent, 1);
	}

}
