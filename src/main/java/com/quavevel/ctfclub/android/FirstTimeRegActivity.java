/*
 * Collects a member's first-time registration details (how the card is collected, either by post
 * to a typed address or by pickup from a branch chosen among radio buttons, plus birth month and
 * day) and posts them with the session's card number and token. onCreate wires three spinners,
 * each also opened by the image button beside it, and item 0 of each is a prompt, so position 0
 * means nothing chosen. The branch list is fetched asynchronously at creation and rebuilt into the
 * radio group, while the collection spinner decides which address section is shown. Submission
 * validates on the device first, then the screen closes after the server replies.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.ArrayListAdapter;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstTimeRegActivity extends BaseActivity {

    private Spinner collectSpinner;
    private ImageButton collectButton;
    private LinearLayout addressLayout;
    private EditText addressEditText;
    private LinearLayout shopAddressLayout;
    private RadioGroup shopAddressRadioGroup;

    private Spinner birthMonthSpinner;
    private ImageButton birthMonthButton;
    private Spinner birthDaySpinner;
    private ImageButton birthDayButton;

    private Button submitButton;
    private Button logoutButton;

    /**
     * Positions are fixed: 0 is the prompt, 1 is by post, 2 is pickup. Validation, submission and
     * updateAddressVisibility all test these integer positions, so reordering the list changes
     * their meaning.
     */
    private List<String> collectOptions;
    private JSONArray shopAddresses;
    private List<String> months;
    private List<String> days;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time_reg);
        initToolbar();
        pageTitle = getResources().getString(R.string.first_time_reg_title);

        collectSpinner = findViewById(R.id.first_time_reg_collect_spinner);
        collectButton = findViewById(R.id.first_time_reg_collect_button);
        addressLayout = findViewById(R.id.first_time_reg_address_layout);
        addressEditText = findViewById(R.id.first_time_reg_address_edit_text);
        shopAddressLayout = findViewById(R.id.first_time_reg_shop_address_layout);
        shopAddressRadioGroup = findViewById(R.id.first_time_reg_shop_address_radio_group);

        birthMonthSpinner = findViewById(R.id.first_time_reg_birth_month_spinner);
        birthMonthButton = findViewById(R.id.first_time_reg_birth_month_button);
        birthDaySpinner = findViewById(R.id.first_time_reg_birth_day_spinner);
        birthDayButton = findViewById(R.id.first_time_reg_birth_day_button);

        submitButton = findViewById(R.id.first_time_reg_submit_button);
        logoutButton = findViewById(R.id.first_time_reg_logout_button);

        // Order matters here, because each entry's index is the position the rest of the class
        // checks against.
        collectOptions = Arrays.asList(new String[] {
                getString(R.string.select),
                getString(R.string.first_time_reg_by_post),
                getString(R.string.first_time_reg_by_pickup)
        });
        collectSpinner.setAdapter(new ArrayListAdapter(FirstTimeRegActivity.this, collectOptions));
        // The image button only opens the spinner's drop-down, so both controls lead to the same
        // selection.
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collectSpinner.performClick();
            }
        });
        // Both callbacks recompute visibility from the current position, so the address sections
        // follow every selection change.
        collectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateAddressVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateAddressVisibility();
            }
        });

        // With the prompt at index 0, each month sits at its calendar number (Jan is 1, Dec is
        // 12). Submission sends that position directly as "mon".
        months = Arrays.asList(new String[] {
                getString(R.string.select),
                getString(R.string.jan),
                getString(R.string.feb),
                getString(R.string.mar),
                getString(R.string.apr),
                getString(R.string.may),
                getString(R.string.jun),
                getString(R.string.jul),
                getString(R.string.aug),
                getString(R.string.sep),
                getString(R.string.oct),
                getString(R.string.nov),
                getString(R.string.dec)
        });
        birthMonthSpinner.setAdapter(new ArrayListAdapter(FirstTimeRegActivity.this, months));
        birthMonthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthMonthSpinner.performClick();
            }
        });

        // Position i holds the text of i, so the selected position is the day number itself. Every
        // month is offered days 1 to 31.
        days = new ArrayList<>();
        days.add(getString(R.string.select));
        for (int i = 1; i <= 31; i++) {
            days.add(String.valueOf(i));
        }
        birthDaySpinner.setAdapter(new ArrayListAdapter(FirstTimeRegActivity.this, days));
        birthDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                birthDaySpinner.performClick();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Form validation.
                String errorMessage = "";
                // The checks are not exclusive, and each failing one appends its message. All
                // problems therefore appear together in a single dialog.
                if (collectSpinner.getSelectedItemPosition() == 0) {
                    errorMessage += getString(R.string.first_time_reg_error_collect);
                }
                if (collectSpinner.getSelectedItemPosition() == 1 && addressEditText.getText().length() == 0) {
                    errorMessage += getString(R.string.error_address);
                }
                // getCheckedRadioButtonId returns -1 when no branch is checked, and the lookup
                // then yields null, which counts as a missing shop address.
                if (collectSpinner.getSelectedItemPosition() == 2 && findViewById(shopAddressRadioGroup.getCheckedRadioButtonId()) == null) {
                    errorMessage += getString(R.string.first_time_reg_error_shop_address);
                }
                // Either prompt left selected fails this check. For example, month "Mar" with the
                // day still on "Select" is rejected.
                if (birthMonthSpinner.getSelectedItemPosition() == 0 || birthDaySpinner.getSelectedItemPosition() == 0) {
                    errorMessage += getString(R.string.first_time_reg_error_date_of_birth);
                }

                if (errorMessage.length() > 0) {
                    new AlertDialog.Builder(FirstTimeRegActivity.this)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    return;
                }

                // Form submission.
                RequestParams params = new RequestParams();
                // The card number and token come from the stored session rather than from this
                // form.
                params.add("card_number", sessionManager.getMemberCardNumber());
                params.add("token", sessionManager.getToken());
                // Post sends getcard "mail" with the typed address, and pickup sends getcard
                // "branch" with the branch code stored in the chosen button's tag.
                if (collectSpinner.getSelectedItemPosition() == 1) {
                    params.add("getcard", "mail");
                    params.add("address", addressEditText.getText().toString());
                } else if (collectSpinner.getSelectedItemPosition() == 2) {
                    RadioButton button = findViewById(shopAddressRadioGroup.getCheckedRadioButtonId());
                    // This is re-checked even though validation above already required a checked
                    // button.
                    if (button != null) {
                        params.add("getcard", "branch");
                        params.add("branch", button.getTag().toString());
                    }
                }
                // The positions are sent as numbers. For example, "Mar" (position 3) and day "15"
                // (position 15) go out as mon=3 and day=15.
                params.add("mon", String.valueOf(birthMonthSpinner.getSelectedItemPosition()));
                params.add("day", String.valueOf(birthDaySpinner.getSelectedItemPosition()));

                // On success the server's "message" is shown, and pressing OK closes the screen.
                ApiClient.post(ApiConfig.BASE_URL + "?route=api2/connect/finish", params, new JsonResponseHandler(FirstTimeRegActivity.this, true) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            String message = response.getString("message");
                            new AlertDialog.Builder(FirstTimeRegActivity.this)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        } catch (JSONException e) {
                            // If the reply has no "message" string, a generic server-failure text
                            // is shown instead, and OK still closes the screen.
                            new AlertDialog.Builder(FirstTimeRegActivity.this)
                                    .setMessage(R.string.error_server_failure)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        });

        // Calls the inherited logout before opening the login screen, then finishes this activity
        // so it is not left underneath.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
                openLogin();
                finish();
            }
        });

        // The fetch runs asynchronously, so until it returns, the shop radio group is empty and
        // pickup cannot pass validation.
        loadShopAddresses();

        applyFont(this, rootView, "fonts/gothambook.ttf");
    }

    /**
     * Position 1 shows only the typed-address section, position 2 shows only the branch list, and
     * anything else (including the prompt) hides both.
     */
    private void updateAddressVisibility() {
        if (collectSpinner.getSelectedItemPosition() == 1) {
            addressLayout.setVisibility(View.VISIBLE);
            shopAddressLayout.setVisibility(View.GONE);
        } else if (collectSpinner.getSelectedItemPosition() == 2) {
            addressLayout.setVisibility(View.GONE);
            shopAddressLayout.setVisibility(View.VISIBLE);
        } else {
            addressLayout.setVisibility(View.GONE);
            shopAddressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the store addresses and turns each usable entry into a radio button whose tag
     * carries its branch code, which submission later sends as "branch".
     */
    private void loadShopAddresses() {
        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/connect/store_addresses", null, new JsonResponseHandler(FirstTimeRegActivity.this, true) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    shopAddresses = response.getJSONArray("addresses");
                    // The group is cleared only after the array is read, so a reply without
                    // "addresses" leaves the existing buttons in place. A repeated load never
                    // duplicates them.
                    shopAddressRadioGroup.removeAllViews();
                    for (int i = 0; i < shopAddresses.length(); i++) {
                        // Each row has its own try, so a row missing any of the four keys is
                        // skipped and the rest are still added.
                        try {
                            JSONObject address = shopAddresses.getJSONObject(i);
                            String branchCode = address.getString("Branch Code");
                            String branchName = address.getString("Branch Long");
                            String district = address.getString("District Desc");
                            String addressText = address.getString("Brief Address");
                            // Rows with an empty branch code get no button, since there would be
                            // no code to submit.
                            if (branchCode.length() > 0) {
                                RadioButton button = new RadioButton(FirstTimeRegActivity.this);
                                // The text is parsed as HTML. Branch "A", district "B" and address
                                // "C" give "A - BC", with no separator between district and
                                // address.
                                button.setText(Html.fromHtml(String.format("%s - %s%s", branchName, district, addressText)));
                                button.setTag(branchCode);
                                button.setTextSize(16.0f);
                                button.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                                button.setPadding(0, 10, 0, 10);
                                shopAddressRadioGroup.addView(button);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
