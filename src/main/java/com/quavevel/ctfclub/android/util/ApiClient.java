package com.quavevel.ctfclub.android.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

/**
 * Sends the app's requests to the club's server with android-async-http; the JSON reply goes to the
 * handler's onSuccess, a failure to its onFailure. params may be null.
 */
public class ApiClient {
    /**
     * One shared client, so every request uses the same settings and thread pool.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, JsonResponseHandler handler) {
        client.get(url, params, handler);
    }

    public static void post(String url, RequestParams params, JsonResponseHandler handler) {
        client.post(url, params, handler);
    }
}
