/*
 * Shows a full-screen ad. The image from the "image" extra is loaded into a button, and tapping it
 * opens the "url" extra in an external viewer. The back button is swallowed, so only the close
 * button dismisses the screen.
 */
package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.quavevel.ctfclub.R;
import com.squareup.picasso.Picasso;

public class AdActivity extends Activity {

    private ImageButton adImageButton;
    private ImageButton adCloseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad);

        adImageButton = findViewById(R.id.ad_image_button);
        adCloseButton = findViewById(R.id.ad_close_button);

        final String adImageUrl = getIntent().getStringExtra("image");
        final String adLinkUrl = getIntent().getStringExtra("url");

        if (adImageUrl != null && adImageUrl.length() > 0) {
            // Spaces are percent-encoded before loading, and the image is scaled to fit inside the
            // button's bounds.
            Picasso.with(this).load(adImageUrl.replace(" ", "%20")).fit().centerInside().into(adImageButton);
        }

        adImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null or empty link, the tap does nothing.
                if (adLinkUrl != null && adLinkUrl.length() > 0) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adLinkUrl)));
                }
            }
        });

        adCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // disable system back button
    }

}
