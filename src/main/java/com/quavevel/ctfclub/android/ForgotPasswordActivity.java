/*
 * Lets a member request a password reset by card number or by mobile number with an area code,
 * gated by a captcha that is checked on the device before posting. onCreate records a screen view
 * with the analytics tracker, wires the views and calls loadAreaCodes. When that succeeds, it
 * fills the country spinner and then calls loadCaptcha, which stores the expected code and has
 * showCaptcha draw the matching image onto the captcha button. The submit handler compares the
 * typed code with that stored value, posts the form, and either closes the screen on success or
 * shows the server's error and flags a field.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class ForgotPasswordActivity extends BaseActivity {

    private EditText cardNumberEdit;
    private EditText mobileNumberEdit;
    private Button submitButton;
    private Button questionButton;
    private TextView cardNumberError;
    private TextView mobileNumberError;
    private TextView validationCodeError;

    protected AppCompatSpinner countrySpinner;
    protected ImageButton countryButton;
    protected List<String> areaCodeNames;
    protected AppCompatEditText captchaEdit;
    protected ImageButton captchaButton;

    /**
     * This array is indexed by spinner position, because the spinner's names are added in the same
     * order.
     */
    protected JSONArray areaCodes;
    /**
     * This stays null until the first captcha reply arrives, and each later load replaces it.
     */
    private String captchaCode;
    /**
     * It is created once and kept in a field, so the same listener is reused and stays referenced
     * while Picasso loads the image.
     */
    private Target captchaTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // The cast requires the application object to be a CustomApplication.
        Tracker t = ((CustomApplication) getApplication()).getTracker();

        TrackHelper
                .track()
                .screen("forgotten")
                .title(getResources().getString(R.string.forgot_title))
                .with(t);

        initToolbar();
        showBackButton();
        cardNumberEdit = findViewById(R.id.forgot_form_card_number);
        submitButton = findViewById(R.id.forgot_form_submit_button);
        mobileNumberEdit = findViewById(R.id.forgot_mobile_number);
        cardNumberError = rootView.findViewById(R.id.forgot_form_card_number_error);
        mobileNumberError = rootView.findViewById(R.id.forgot_form_mobile_number_error);

        validationCodeError = findViewById(R.id.ti_validation_code);
        cardNumberError.setVisibility(View.GONE);
        mobileNumberError.setVisibility(View.GONE);
        validationCodeError.setVisibility(View.GONE);

        questionButton = findViewById(R.id.forgot_btn_question);
        questionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp(0);
            }
        });

        countrySpinner = findViewById(R.id.forgot_spinner_country);
        countryButton = findViewById(R.id.forgot_btn_country);
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countrySpinner.performClick();
            }
        });

        ((FrameLayout) findViewById(R.id.activity_forgot_frame)).getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Runs after every layout pass of the frame. It places the drop-down just
                        // below the spinner and widens it to span both the spinner and its button.
                        countrySpinner.setDropDownVerticalOffset(countrySpinner.getHeight());
                        countrySpinner.setDropDownWidth(countrySpinner.getWidth() + countryButton.getWidth());
                    }
                });

        captchaEdit = findViewById(R.id.forgot_edit_text_validation_code);
        captchaButton = findViewById(R.id.forgot_validation_code_button);
        captchaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });

        // Any edit to the captcha field hides a previous mismatch error straight away.
        captchaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                validationCodeError.setText(null);
                validationCodeError.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean error = false;

                // Errors from an earlier attempt are cleared first, so only the current attempt's
                // problems are shown.
                cardNumberError.setVisibility(View.GONE);
                mobileNumberError.setVisibility(View.GONE);
                validationCodeError.setVisibility(View.GONE);

                // Either number alone is enough, and the error appears only when both are blank in
                // the sense of isBlank.
                if (isBlank(cardNumberEdit.getText().toString()) &&
                        isBlank(mobileNumberEdit.getText().toString())) {
                    error = true;
                    cardNumberError.setVisibility(View.VISIBLE);
                    cardNumberError.setText(getResources().getString(R.string.forgot_password_empty_error));
                }

                // The input is lowercased and trimmed, but the stored code is not. For example,
                // "AbC " becomes "abc" and matches only a stored "abc". Before any captcha has
                // loaded, the stored code is null, so this check always fails.
                if (!captchaEdit.getText().toString().toLowerCase().trim().equals(captchaCode)) {
                    error = true;
                    validationCodeError.setVisibility(View.VISIBLE);
                    validationCodeError.setText(getResources().getString(R.string.forgot_password_validate_code_failure));
                }

                // Both checks run before this return, so the card and captcha errors can show
                // together.
                if (error) {
                    return;
                }

                // All four fields are sent even when blank, and the raw captcha text goes out
                // rather than the normalised form.
                RequestParams params = new RequestParams();
                params.add("member_card_number", cardNumberEdit.getText().toString());
                params.add("area_code", getAreaCode());
                params.add("telephone", mobileNumberEdit.getText().toString());
                params.add("captcha", captchaEdit.getText().toString());

                ApiClient.post(ApiConfig.BASE_URL + "?route=api2/member2/forgotten", params, new JsonResponseHandler(ForgotPasswordActivity.this, true) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            // The status is compared case-insensitively, so "Success" also counts.
                            String status = response.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                new AlertDialog.Builder(ForgotPasswordActivity.this)
                                        .setMessage(response.get("message").toString())
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                // After showing the server's error, the field flagged depends only
                                // on whether the card number is blank: a blank card points to the
                                // mobile number, otherwise to the membership number.
                                showError(response.getString("error"));
                                if (isBlank(cardNumberEdit.getText().toString())) {
                                    mobileNumberError.setVisibility(View.VISIBLE);
                                    mobileNumberError.setText(getResources().getString(R.string.forgot_password_mobile_number_error));
                                } else {
                                    cardNumberError.setVisibility(View.VISIBLE);
                                    cardNumberError.setText(getResources().getString(R.string.forgot_password_membership_number_error));
                                }
                            }
                        } catch (JSONException e) {
                            // A reply missing "status", "error" or "message" lands here, and the
                            // JSON exception's own message is displayed.
                            showError(e.getMessage());
                        }
                    }
                });
            }
        });

        loadAreaCodes();

        applyFont(this, rootView, "fonts/gothambook.ttf");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // R.menu.menu_main must contain action_login, since the found item is used without a null
        // check.
        MenuItem item = menu.findItem(R.id.action_login);
        item.setVisible(true);

        return true;
    }

    /**
     * Maps the spinner position to that entry's "id". It falls back to "0" both before area codes
     * load and when the entry has no "id".
     */
    private String getAreaCode() {

        try {
            // Area codes not loaded (yet): "0", as on a JSON failure.
            return areaCodes == null ? "0" : areaCodes.getJSONObject(countrySpinner.getSelectedItemPosition()).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
            return "0";
        }
    }


    /**
     * Loads the selectable area codes and only then requests the first captcha, so a failed load
     * leaves the captcha empty until its button is pressed.
     */
    protected void loadAreaCodes() {

        String uri = ApiConfig.BASE_URL +
                "/index.php?route=api2/member2/getAreaCodeLimit";

        ApiClient.get(uri, null, new JsonResponseHandler(this, true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The loop keeps overwriting this value, so the last name containing "(852)"
                    // is preselected. If none matches, the first entry is used.
                    int selectedPos = 0;
                    areaCodes = response.getJSONArray("limit_area_codes");
                    areaCodeNames = new ArrayList<String>();
                    for (int i = 0; areaCodes != null && i < areaCodes.length(); i++) {
                        JSONObject item = areaCodes.getJSONObject(i);
                        if (item != null) {
                            areaCodeNames.add(item.getString("name"));
                            if (item.getString("name").contains("(852)")) {
                                selectedPos = i;
                            }
                        }
                    }
                    // Items use the spinner's own row layout, while the open list uses a separate
                    // drop-down layout.
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ForgotPasswordActivity.this,
                            R.layout.forgot_spinner_item, areaCodeNames);
                    dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    countrySpinner.setAdapter(dataAdapter);
                    countrySpinner.setSelection(selectedPos);
                    loadCaptcha();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each call fetches a new expected code. The captcha button calls it again, which replaces
     * both the code and the image.
     */
    protected void loadCaptcha() {
        String uri = ApiConfig.BASE_URL +
                "/index.php?route=api2/member2/getCaptcha";

        RequestParams params = new RequestParams();

        ApiClient.get(uri, params, new JsonResponseHandler(this, true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    captchaCode = response.getString("captcha").toString();
                    showCaptcha(captchaCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showCaptcha(String captchaCode) {
        if (captchaTarget == null) {
            captchaTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The bitmap becomes the button background. The failure and prepare callbacks
                    // do nothing, so a failed load leaves the previous image showing.
                    captchaButton.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
        }
        try {
            // The expected code is passed as the "captcha" query parameter, so the image shown
            // matches the code stored in captchaCode.
            String uri = ApiConfig.BASE_URL +
                    "/index.php?route=api2/member2/getCaptchaImg".replace(" ", "%20")
                    + "&captcha=" + captchaCode;
            // The memory cache is neither read nor written, so each load fetches the image afresh.
            Picasso.with(this)
                    .load(uri)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(captchaTarget);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from building the request is only logged, and the button
            // keeps its current image.
            e.printStackTrace();
        }
    }

    /**
     * This is a plain message dialog whose OK button only dismisses it.
     */
    private void showError(String msg) {
        new AlertDialog.Builder(ForgotPasswordActivity.this)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Treats null, empty, whitespace-only and the literal word "null" (after trimming) as blank.
     * For example, "  null " returns true, while " 0 " returns false.
     */
    public static boolean isBlank(String text) {
        if (text == null || text.trim().equals("null")) {
            return true;
        }
        return (text.trim().length() <= 0);
    }
}
