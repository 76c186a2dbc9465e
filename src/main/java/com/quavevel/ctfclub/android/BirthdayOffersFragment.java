/*
 * Shows birthday offers grouped by member level, using the two-column list layout it inherits. On
 * creation it logs a screen view, sets up the tips area and starts loading the level list from the
 * API. The loaded array goes into the inherited categories field, and then the inherited setup and
 * initial selection run. Selecting a level stores its member_level_id in currentCategoryId,
 * renders its HTML description and then lets the superclass continue. showPage fetches pages of
 * offers per level, and onItemClick reads the inherited itemsCache under the same
 * currentCategoryId to open an offer's detail screen.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.CommonTwoColumnLayoutFragment;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class BirthdayOffersFragment extends CommonTwoColumnLayoutFragment {
    /*-------------------- Member Variables -----------------------------------*/

    View tipsLayout;
    private TextView tipsTitleView;
    private WebView tipsDetailView;

    /*-------------------- Inherited Methods ----------------------------------*/


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the two-column layout; the rest of this method adjusts that view
        // before returning it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Get tracker.
        Tracker t = ((CustomApplication) getHostActivity().getApplication()).getTracker();

        // Send a screen view.
        TrackHelper.track()
                .screen("birthday")
                .title(getResources().getString(R.string.new_title_birthday_offers))
                .with(t);


        // The tips panel holds the WebView that shows each level's description, so it is made
        // visible while the layout's own description text is hidden below.
        tipsLayout = view.findViewById(R.id.list_tips);
        tipsLayout.setVisibility(View.VISIBLE);

        tipsTitleView = view.findViewById(R.id.list_tips_title);
        tipsDetailView = view.findViewById(R.id.list_tips_detail);
        // With a transparent background the WebView does not paint an opaque block over the layout
        // behind it.
        tipsDetailView.setBackgroundColor(Color.TRANSPARENT);

        TextView twoColumnDescription = view.findViewById(R.id.two_column_description);
        twoColumnDescription.setVisibility(View.GONE);
        ImageView twoColumnImage = view.findViewById(R.id.two_column_image);
        twoColumnImage.setBackgroundResource(R.mipmap.background_birthday);

        // Loading starts only after tipsTitleView and tipsDetailView are bound, because the
        // category selection that follows a successful response writes into both.
        onListReady();

        prepareView(getHostActivity(), view, "fonts/gothambook.ttf");

        return view;
    }

    @Override
    protected void onListReady() {
        RequestParams params = new RequestParams();
        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/birthday/getBirthdayCategory", params, new JsonResponseHandler(getHostActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                // The response can arrive after the fragment is hidden or detached. In that case
                // it is ignored, so no views are touched and categories keeps its previous value.
                if (isVisible()) {
                    try {
                        Logger.d("BirthdayOfferdFragment", "jsonObject = " + jsonObject);
                        // If the "member_level" array is missing, JSONException is thrown and
                        // printed, and the category setup is skipped.
                        categories = jsonObject.getJSONArray("member_level");
                        setupCategories();
                        selectInitialCategory();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void showPage(final int memberLevelId, final int page) {
        super.showPage(memberLevelId, page);
        RequestParams params = new RequestParams();
        params.add("member_level_id", String.valueOf(memberLevelId));
        // Each request asks for ten offers of one level at the given page number.
        params.add("limit", "10");
        params.add("page", String.valueOf(page));

        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/birthday/getBirthdayes", params, new JsonResponseHandler(getHostActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                // The inherited handleItemsResponse receives the same level id and page, plus
                // "birthdayes" as the key of the array in the response.
                handleItemsResponse(jsonObject, memberLevelId, page, "birthdayes");
            }
        });
    }

    @Override
    protected void onCategorySelected(int position) {
        JSONObject categoryObject = categories.optJSONObject(position);
        // optInt returns 0 when the level has no member_level_id, so such a level is keyed as 0 in
        // later lookups.
        if (categoryObject != null)
            currentCategoryId = categoryObject.optInt("member_level_id");

        // The description is wrapped in a small HTML page. Its style loads the Gotham font from
        // the app assets, centres the text and colours body text and links #333.
        String desc = "<html>" +
                "<head><style type=\"text/css\">" +
                "@font-face {font-family: GothamBook; src: url(\"file:///android_asset/fonts/gothambook.ttf\")}" +
                "body, a {" +
                "color: #333; " +
                "text-align: center; " +
                "font-family: 'GothamBook'; " +
                "}" +
                "</style></head>" +
                "<body>" +
                categoryObject.optString("description") +
                "</body>" +
                "</html>";

        tipsDetailView.loadDataWithBaseURL(null, desc, "text/html", "UTF-8", null);
        // Positions 0 to 3 all hide the title view, and positions 1 to 3 also set its text. Any
        // higher position leaves the title view as it was.
        switch (position) {
            case 0:
                tipsTitleView.setVisibility(View.GONE);
                break;
            case 1:
                tipsTitleView.setVisibility(View.GONE);
                tipsTitleView.setText(R.string.menu_item_2_2_2);
                break;
            case 2:
                tipsTitleView.setVisibility(View.GONE);
                tipsTitleView.setText(R.string.menu_item_2_2_3);
                break;
            case 3:
                tipsTitleView.setVisibility(View.GONE);
                tipsTitleView.setText(R.string.menu_item_2_2_4);
                break;
        }
        super.onCategorySelected(position);
    }

    @Override
    protected void onItemClick(int position) {
        // The lookup uses the level chosen last in onCategorySelected. A position at or beyond the
        // array's length does nothing.
        JSONArray items = itemsCache.get(currentCategoryId);
        if (position < items.length()) {
            try {
                JSONObject itemObject = items.getJSONObject(position);

                // Only rows whose gift_id is present and not JSON null open the detail screen; any
                // other row is ignored.
                if(!itemObject.isNull("gift_id")) {
                    Intent intent = new Intent(getHostActivity(), BirthdayOfferDetailActivity.class);
                    // gift_id is sent as a String, so 42 becomes "42". The "cateogry" extra
                    // carries the string resource id as an int, while "backTitle" carries the
                    // resolved text.
                    intent.putExtra("gift_id", "" + itemObject.getInt("gift_id"));
                    intent.putExtra("cateogry", R.string.new_title_birthday_offers);
                    intent.putExtra("backTitle",getResources().getString(R.string.new_title_birthday_offers));

                    startActivity(intent);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
