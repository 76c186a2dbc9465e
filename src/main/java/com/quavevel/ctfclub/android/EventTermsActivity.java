/*
 * Shows an event's terms HTML in a WebView with agree and cancel buttons. The event id, title,
 * terms and agree number arrive as intent extras. Agreeing closes this screen and hands those
 * values to EventBookingActivity; cancelling only closes it.
 */
package com.quavevel.ctfclub.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.BaseActivity;

/**
 * イベントの利用規約表示アクティビティー。
 */
public class EventTermsActivity extends BaseActivity {
    private Button agreeButton;
    private Button cancelButton;
    private WebView termsWebView;
    private int eventId;
    private String title;
    private int agreeNumber;
    private String termsHtml;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_terms);

        initToolbar();
        showBackButton();

        pageTitle = getResources().getString(R.string.event_terms);

        eventId = getIntent().getIntExtra("event_id", -1);
        // Without an event id, onCreate returns after the toolbar and title setup. The WebView and
        // buttons are then never wired up, and the font is not applied.
        if (eventId == -1) {
            return;
        }
        title = getIntent().getStringExtra("title");
        termsHtml = getIntent().getStringExtra("term");
        // Defaults to 0 when the extra is absent, and is forwarded unchanged to booking.
        agreeNumber = getIntent().getIntExtra("agree_number", 0);

        termsWebView = findViewById(R.id.event_terms_web_view);
        agreeButton = findViewById(R.id.event_terms_agree_button);
        cancelButton = findViewById(R.id.event_terms_cancel_button);
        termsWebView.setBackgroundColor(Color.TRANSPARENT);
        termsWebView.setBackgroundResource(R.mipmap.background_grey);
        // With a null base URL, relative links or images in the terms have nothing to resolve
        // against.
        termsWebView.loadDataWithBaseURL(null, termsHtml, "text/html", "UTF-8", null);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish comes before startActivity, yet the booking screen still launches. Back
                // from booking then skips this terms screen.
                finish();

                // 利用規約に同意 --> 予約画面へ
                Intent intent = new Intent(EventTermsActivity.this, EventBookingActivity.class);
                intent.putExtra("event_id", eventId);
                intent.putExtra("title", title);
                intent.putExtra("agree_number", agreeNumber);
                startActivity(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        applyFont(this, this.rootView, "fonts/gothambook.ttf");
    }

}
