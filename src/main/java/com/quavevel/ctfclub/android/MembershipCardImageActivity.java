/*
 * Shows the membership card full screen in a PhotoView, reading the Bitmap that MemberAreaFragment
 * stores in the static cardImage field before starting this activity. If the field is null, the
 * view stays empty. The page title comes from the membership card title string.
 */
package com.quavevel.ctfclub.android;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.BaseActivity;

import uk.co.senab.photoview.PhotoView;

public class MembershipCardImageActivity extends BaseActivity {
    public static Bitmap cardImage;
    private PhotoView photoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership_card_image);

        initToolbar();
        pageTitle = getResources().getString(R.string.membership_card_title);

        photoView = findViewById(R.id.membership_card_photo_view);
        if (cardImage != null) {
            photoView.setImageBitmap(cardImage);
        }

        applyFont(this, rootView, "fonts/gothambook.ttf");
    }
}
