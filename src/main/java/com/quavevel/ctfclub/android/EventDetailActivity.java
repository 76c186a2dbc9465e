/*
 * Shows one event's detail screen. The event id comes from the launching intent, and on every
 * onResume it is posted, with the member card number when the session has one, to the getEvent
 * route. The "events" object in the reply fills the inherited detail views. The same reply decides
 * whether the video button and banner appear, and which screen the book button opens: event terms,
 * login, or none. loadBannerImage keeps a single Picasso Target in a field and sizes the banner to
 * the screen width minus 40dp once the bitmap arrives. The back button's behaviour depends on the
 * "from" extra read in onCreate.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseDetailActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.quavevel.ctfclub.android.util.VideoPlayerActivity;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class EventDetailActivity extends BaseDetailActivity {
    /**
     * Kept in a field and reused because Picasso holds only a weak reference to a Target. A Target
     * held nowhere else could be collected before onBitmapLoaded runs.
     */
    private Target bannerTarget;
    /**
     * Set to -1 when the intent carries no "events_id", and loadEventDetails then sends no
     * request. Any other value, including 0, is requested.
     */
    private int eventId;
    /**
     * The "from" extra, which may be null. Only the exact value "home" changes what the back
     * button does.
     */
    private String sourceFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // イベントIDを取得
        eventId = getIntent().getIntExtra("events_id", -1);
        
        ((ImageView)rootView.findViewById(R.id.detail_title_bg)).setBackgroundResource(R.mipmap.background_event);
        // Read after the banner background is set. The TextUtils.isEmpty check in the back handler
        // guards against null before equals is called.
        sourceFrom = getIntent().getStringExtra("from");

        applyFont(this, rootView, "fonts/gothambook.ttf");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When opened from home, back reopens the main screen with start tab 2 and
                // category 1 before closing. From anywhere else it only closes this screen.
                if (!TextUtils.isEmpty(sourceFrom) && sourceFrom.equals("home")) {
                    openMainWithCategory(2, 1);
                    finish();
                } else {
                    finish();
                }
            }
        });
    }
    
    /**
     * バナー画像を読み込み、画面幅に合わせて表示する
     */
    public void loadBannerImage(final String url) {
        // The Target is built only on the first call. Later calls reuse the same object and only
        // start a new load into it.
        if(bannerTarget == null) {
            bannerTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The bitmap becomes the background before any sizing, so if the display
                    // lookup below throws, the image still shows at the view's existing size.
                    BitmapDrawable background = new BitmapDrawable(bitmap);
                    bannerView.setBackground(background);
                    // Height divided by width, e.g. a 1200x600 bitmap gives 0.5.
                    float imageRatio = (float)bitmap.getHeight() / (float)bitmap.getWidth();
                    
                    try {
                        Display display = getWindowManager().getDefaultDisplay();
                        Point point = new Point();
                        display.getSize(point);
                        // Usable width is the screen width less 40dp, e.g. a 1080px-wide screen at
                        // density 3 gives 1080 - 120 = 960px.
                        int w = point.x - dpToPx(40);
                        
                        // Height keeps the bitmap's aspect ratio: with width 960 and ratio 0.5 the
                        // banner becomes 960x480px.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, Math.round((float) w * imageRatio));
                        bannerView.setLayoutParams(layoutParams);
                    } catch(Exception e) {
                        // NOP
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
            // Spaces in the URL are percent-encoded before loading. An IllegalArgumentException
            // from Picasso, such as for an empty path, is printed and the banner is left as it
            // was.
            Picasso.with(this).load(url.replace(" ", "%20")).into(bannerTarget);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Multiplies by the display density and rounds, e.g. 40dp at density 2.75 gives 110px.
     */
    public int dpToPx(float dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so returning from the terms, login or video
        // screens shows the server's current booking state.
        loadEventDetails();
    }

    // イベント詳細をロード
    private void loadEventDetails() {
        // 未指定の場合は何もしない
        if (eventId == -1) {
            return;
        }

        RequestParams params = new RequestParams();
        // event_id is always sent, while member_card_number is added only when the session holds
        // one.
        params.add("event_id", String.valueOf(eventId));
        if (sessionManager.getMemberCardNumber() != null) {
            params.add("member_card_number", sessionManager.getMemberCardNumber());
        }
        // All screen updates happen in onSuccess inside one try block. A missing key throws
        // JSONException, which skips every step after it, e.g. a reply without "events" leaves the
        // screen unfilled.
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/events/getEvent", params, new JsonResponseHandler(this, true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                Logger.d("EventDetailActivity", "jsonObject = " + jsonObject);

                try {
                    // JSON解析
                    JSONObject eventJson = jsonObject.getJSONObject("events");
                    // Must run before the tracking and video steps below, because both read the
                    // title back from titleView.
                    showDetail(eventJson);

                    // Matomoへ送信
                    CustomApplication app = (CustomApplication) EventDetailActivity.this.getApplication();
                    Tracker tracker = app.getTracker();

                    // The screen is tracked as "events_details/<id>", e.g. "events_details/12".
                    // The title is read after showDetail has filled titleView.
                    TrackHelper.track().screen("events_details" + "/" + eventId).title(titleView.getText().toString()).with(tracker);

                    // categoryTitle is overwritten only when the key holds a non-null value;
                    // otherwise the value it already had is kept.
                    if (!eventJson.isNull("events_category")) {
                        categoryTitle = eventJson.getString("events_category");
                    }
                    // The "video" key only gates this branch; the URL itself is read from
                    // "video_url". An empty URL hides the button in the same way a null "video"
                    // does.
                    if (!eventJson.isNull("video")) {
                        // Both values are final locals so the click listener keeps the ones from
                        // this reply.
                        final String title = EventDetailActivity.this.titleView.getText().toString();
                        final String videoUrl = eventJson.getString("video_url");
                        Logger.d("EventDetailActivity", "is video url = " + videoUrl);
                        if (videoUrl != null && videoUrl.length() > 0) {
                            EventDetailActivity.this.videoButton.setVisibility(View.VISIBLE);
                            // The banner is loaded only when there is a video, from the first
                            // entry of "images". An empty array throws JSONException, which skips
                            // the booking setup below.
                            JSONObject imgJson = eventJson.getJSONArray("images").getJSONObject(0);
                            loadBannerImage(imgJson.getString("image"));
                            
                            videoButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(EventDetailActivity.this, VideoPlayerActivity.class);
                                    intent.putExtra("title", title);
                                    // Spaces are encoded as %20 before the URL goes to the player,
                                    // as for the banner.
                                    intent.putExtra("video", videoUrl.replace(" ", "%20"));
                                    startActivity(intent);
                                }
                            });
                        } else {
                            EventDetailActivity.this.videoButton.setVisibility(View.GONE);
                        }
                    } else {
                        EventDetailActivity.this.videoButton.setVisibility(View.GONE);
                    }
                    // This default is replaced in every branch below. It stays in effect only when
                    // reading button_book_show, agree_number or term throws JSONException.
                    bookButton.setVisibility(View.VISIBLE);
                    bookButton.setText(R.string.book_now);
                    bookButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(EventDetailActivity.this, LoginActivity.class);
                            EventDetailActivity.this.startActivity(intent);
                        }
                    });

                    // Button rule: 1 opens the terms (then booking), 2 opens login tagged "back", any other value
                    // hides the button. Status rule: 0 shows booking disabled, 3 shows already
                    // signed up, 5 shows waiting, anything else hides the status.
                    if (eventJson.has("button_book_show")) {
                        int eventBtnUse = eventJson.getInt("button_book_show");
                        // agree_number and term are read before the value is checked, so both are
                        // required whenever button_book_show exists, even for values that hide the
                        // button.
                        final int agreeNumber = eventJson.getInt("agree_number");
                        final String term = eventJson.getString("term");
                        
                        if (eventBtnUse == 1) {
                            EventDetailActivity.this.bookButton.setVisibility(View.VISIBLE);
                            EventDetailActivity.this.bookButton.setText(R.string.book_now);
                            EventDetailActivity.this.bookButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(EventDetailActivity.this, EventTermsActivity.class);
                                    // The terms screen receives the id, terms, title and agree
                                    // number so it can pass them on to booking after the user
                                    // agrees.
                                    intent.putExtra("event_id", eventId);
                                    intent.putExtra("term", term);
                                    intent.putExtra("title", titleView.getText().toString());
                                    intent.putExtra("agree_number", agreeNumber);
                                    EventDetailActivity.this.startActivity(intent);
                                }
                            });
                        } else if (eventBtnUse == 2) {
                            bookButton.setVisibility(View.VISIBLE);
                            bookButton.setText(R.string.book_now);
                            bookButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(EventDetailActivity.this, LoginActivity.class);
                                    intent.putExtra("tag", "back");
                                    EventDetailActivity.this.startActivity(intent);
                                }
                            });
                        } else {
                            EventDetailActivity.this.bookButton.setVisibility(View.GONE);
                        }

                        // The status check is separate from the button check. So 0 hides the
                        // button and shows "booking disabled", while 1 and 2 show the button and
                        // hide the status text.
                        if (eventBtnUse == 0) {
                            EventDetailActivity.this.statusText.setText(R.string.event_booking_disable);
                            EventDetailActivity.this.statusText.setVisibility(View.VISIBLE);
                        } else if (eventBtnUse == 3) {
                            EventDetailActivity.this.statusText.setText(R.string.event_booking_signed);
                            EventDetailActivity.this.statusText.setVisibility(View.VISIBLE);
                        } else if (eventBtnUse == 5) {
                            statusText.setText(R.string.event_booking_waiting);
                            statusText.setVisibility(View.VISIBLE);
                        } else {
                            EventDetailActivity.this.statusText.setVisibility(View.GONE);
                        }
                    } else {
                        EventDetailActivity.this.bookButton.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // メイン画面を開く
    private void openMainWithCategory(int startTab, int categoryIndex) {
        // The start tab is stored before MainActivity starts, so it is already set when
        // that screen reads it.
        sessionManager.setStartTab(startTab);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("category", categoryIndex);
        // The back handler finishes this activity right after this call, so the main screen takes
        // its place instead of staying on top of it.
        startActivityForResult(intent, 1);
    }

}
