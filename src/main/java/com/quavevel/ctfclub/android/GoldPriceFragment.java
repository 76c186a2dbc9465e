/*
 * Shows the daily gold price. The view is inflated with its title, then a GET to the gold-price
 * route fills goldPriceText when the JSON reply arrives. A reply whose "status" is "success" shows
 * its "gold_price"; any other status shows the reply's "error" in a dialog.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.CommonFragment;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity page 12: the daily gold price, from the same route the menu reads.
 */
public class GoldPriceFragment extends CommonFragment {

    private TextView goldPriceText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_gold_price, container, false);

        TextView titleView = (TextView) view.findViewById(R.id.gold_price_title);
        // "currentTitleRes" is a string resource id that whoever creates the fragment must put in
        // its arguments; setText(int) looks it up.
        titleView.setText(getArguments().getInt("currentTitleRes"));
        goldPriceText = (TextView) view.findViewById(R.id.gold_price_value);

        // goldPriceText is assigned before this call because the asynchronous reply handler writes
        // to it.
        loadGoldPrice();
        prepareView(getActivity(), view, "fonts/gothambook.ttf");
        return view;
    }

    private void loadGoldPrice() {
        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/member2/getGoidPrice", null, new JsonResponseHandler(getActivity()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The match ignores case, so "Success" or "SUCCESS" also shows the price. A
                    // reply without "status", "gold_price" or "error" throws JSONException, which
                    // is caught below.
                    if (response.getString("status").equalsIgnoreCase("success")) {
                        goldPriceText.setText(response.getString("gold_price"));
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(response.getString("error"))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the price text keeps its layout value.
                    e.printStackTrace();
                }
            }
        });
    }
}
