/*
 * Loads one information page by id and renders its HTML description in a WebView. The id comes
 * from the int extra "information_id" and is posted together with the session token. A loading
 * dialog stays up while the request runs. On reply, "description" is wrapped in a minimal
 * html/body document; if it is absent or null, the WebView stays empty.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.os.Bundle;
import android.webkit.WebView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the information page given by the int extra "information_id" (SettingsFragment's help
 * opens page 15). The page comes from the same route AboutCtfClubFragment reads.
 */
public class InformationActivity extends BaseActivity {

    private WebView descriptionWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        initToolbar();
        showBackButton();
        pageTitle = getString(R.string.settings_help);

        descriptionWebView = (WebView) findViewById(R.id.information_web_view);

        // An intent without the extra yields 0, which is still sent as information_id "0".
        loadInformation(getIntent().getIntExtra("information_id", 0));
    }

    private void loadInformation(int informationId) {
        RequestParams params = new RequestParams();
        params.add("information_id", String.valueOf(informationId));
        // The token is the value the log-in stored in the session preferences.
        params.add("token", sessionManager.getToken());

        // Passing true makes the handler show its loading dialog from onStart until onFinish.
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/information/getInformation", params, new JsonResponseHandler(this, true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject information = response.getJSONObject("information");
                    // isNull is true both for a missing key and for a JSON null, so neither case
                    // loads anything.
                    if (!information.isNull("description")) {
                        String html = "<html><body>" + information.getString("description") + "</body></html>";
                        // With a null base URL, relative links and images in the HTML resolve
                        // against about:blank.
                        descriptionWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
