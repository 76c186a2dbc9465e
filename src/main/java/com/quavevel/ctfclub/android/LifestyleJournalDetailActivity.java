/*
 * Shows one lifestyle journal entry: takes the entry id from the launching intent, requests that
 * entry from the API, passes the returned "lifestyle" object to the inherited showDetail and keeps
 * its category name in the inherited categoryTitle field.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.os.Bundle;

import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseDetailActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestyleJournalDetailActivity extends BaseDetailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks a missing extra; then no request is sent and only the font is applied.
        int lifestyleId = getIntent().getIntExtra("lifestyle_id", -1);

        if (lifestyleId != -1) {
            RequestParams params = new RequestParams();
            params.add("lifestyle_id", String.valueOf(lifestyleId));
            ApiClient.get(ApiConfig.BASE_URL + "?route=api2/lifestyle/getlifestyle", params, new JsonResponseHandler(LifestyleJournalDetailActivity.this, true) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        JSONObject item = response.getJSONObject("lifestyle");
                        showDetail(item);
                        // A missing or JSON-null category leaves categoryTitle as it was.
                        if (!item.isNull("lifestyle_category")) {
                            categoryTitle = item.getString("lifestyle_category");
                        }
                    } catch (JSONException e) {
                        // If the response lacks a "lifestyle" object, showDetail is never called
                        // and the error is only logged.
                        e.printStackTrace();
                    }
                }
            });
        }

        applyFont(LifestyleJournalDetailActivity.this, rootView, "fonts/gothambook.ttf");
    }

}
