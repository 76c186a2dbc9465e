/*
 * Full-screen swipeable photo gallery. onCreate reads the image URL list, the optional captions
 * and a starting position from the intent, attaches ImagePagerAdapter and jumps to that position.
 * The adapter builds one PhotoPageView per page on demand, adding it to the pager container and
 * removing it in destroyItem, and the page view itself serves as the page key. The close button
 * finishes the activity.
 */
package com.quavevel.ctfclub.android.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.view.PhotoPageView;

import java.util.List;

public class PhotoViewPagerActivity extends Activity {

    private List<String> imageUrls;
    private List<String> captions;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view_pager);

        int position = getIntent().getIntExtra("position", 0);
        // Either list may be null. getCount treats null image_urls as no pages. captions, when
        // given, must be at least as long, because createPage indexes both lists.
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        captions = getIntent().getStringArrayListExtra("captions");
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.setCurrentItem(position);

        ImageButton closeButton = findViewById(R.id.photo_view_pager_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        public View createPage(ViewGroup container, int position) {
            // Spaces become %20 and every other character passes through unchanged; for example,
            // "a b.jpg" becomes "a%20b.jpg".
            String imageUrl = imageUrls.get(position).replace(" ", "%20");
            // Captions may hold HTML; fromHtml drops the markup, so "<b>Hi</b>" becomes "Hi".
            String caption = captions == null ? "" : Html.fromHtml(captions.get(position)).toString();
            PhotoPageView pageView = new PhotoPageView(PhotoViewPagerActivity.this, imageUrl, caption);
            container.addView(pageView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return pageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so a view matches its key by identity.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages that leave the pager's range are detached here.
            container.removeView((View) object);
        }
    }
}
