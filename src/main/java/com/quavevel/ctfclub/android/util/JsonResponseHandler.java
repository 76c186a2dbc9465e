package com.quavevel.ctfclub.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.quavevel.ctfclub.R;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * JSON reply handler of ApiClient. With showLoading, a loading dialog stays up while the request runs.
 * An HTTP failure or a reply that is not a JSON object is shown to the user as a message.
 */
public class JsonResponseHandler extends JsonHttpResponseHandler {
    private final Context context;
    private final boolean showLoading;
    private ProgressDialog loadingDialog;

    public JsonResponseHandler(Context context) {
        this(context, false);
    }

    public JsonResponseHandler(Context context, boolean showLoading) {
        this.context = context;
        this.showLoading = showLoading;
    }

    @Override
    public void onStart() {
        if (showLoading) {
            // The dialog needs an Activity context. The field holds one dialog, so each request
            // needs its own handler.
            loadingDialog = ProgressDialog.show(context, null, context.getString(R.string.loading));
        }
    }

    @Override
    public void onFinish() {
        if (loadingDialog != null) {
            // onFinish runs after success and failure alike, so the dialog always closes.
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // A JSON array reply counts as a failure; subclasses handle only the JSONObject reply.
        showFailure();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        showFailure();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        showFailure();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // This overload covers replies that are not JSON at all.
        showFailure();
    }

    private void showFailure() {
        Toast.makeText(context, R.string.request_failed, Toast.LENGTH_LONG).show();
    }
}
