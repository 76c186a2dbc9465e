/*
 * Fills the inherited two-column list with lifestyle journal entries: creating the view triggers
 * the category request, showPage fetches one page of ten entries for a category, and a tapped
 * entry opens LifestyleJournalDetailActivity. The inherited fields categories, currentCategoryId,
 * itemsCache and currentCategoryName carry state between these steps.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.CommonTwoColumnLayoutFragment;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifestyleJournalFragment extends CommonTwoColumnLayoutFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Categories are requested on every view creation, so a recreated view fetches them again.
        onListReady();

        return v;
    }


    @Override
    protected void onListReady() {
        // Get all lifestyle categories
        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/lifestyle/getLifestyleCategory", null, new JsonResponseHandler(getHostActivity()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // isVisible is false once the fragment is hidden, detached or its view is gone, so
                // a late reply is dropped instead of building the category list.
                if (!isVisible()) {
                    // View is not visible. Stop here.
                    return;
                }

                try {
                    // Stored before setupCategories runs; onCategorySelected later reads entries
                    // from this array by position.
                    categories = response.getJSONArray("lifestyle_categories");
                    setupCategories();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void showPage(final int categoryId, final int page) {
        super.showPage(categoryId, page);

        RequestParams params = new RequestParams();
        params.add("category_id", String.valueOf(categoryId));
        params.add("limit", "10");
        params.add("page", String.valueOf(page));

        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/lifestyle/getLifestylees", params, new JsonResponseHandler(getHostActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // categoryId and page are final and captured here, so the reply is filed under the
                // category and page of this request even if another category is shown before it
                // arrives.
                handleItemsResponse(response, categoryId, page, "lifestylees");
            }
        });
    }


    @Override
    protected void onCategorySelected(int position) {
        // optJSONObject yields null for a position outside the array, and currentCategoryId then
        // keeps its previous value.
        JSONObject item = categories.optJSONObject(position);

        if (item != null) {
            // optInt gives 0 if the key is missing or not a number.
            currentCategoryId = item.optInt("lifestyle_category_id");
        }

        // The id is set first so the base handling of the selection already sees the new category.
        super.onCategorySelected(position);
    }


    @Override
    protected void onItemClick(int position) {
        JSONArray itemArray = itemsCache.get(currentCategoryId);

        // Positions at or beyond the cached count are ignored.
        if (position < itemArray.length()) {
            try {
                JSONObject item = itemArray.getJSONObject(position);

                // Entries with a missing or null id open nothing.
                if (!item.isNull("lifestyle_id")) {
                    Intent intent = new Intent(getHostActivity(), LifestyleJournalDetailActivity.class);
                    intent.putExtra("lifestyle_id", item.getInt("lifestyle_id"));
                    intent.putExtra("backTitle", currentCategoryName);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
