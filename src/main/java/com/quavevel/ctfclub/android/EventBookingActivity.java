/*
 * Booking form for one event. The caller passes event_id, an optional title and agree_number, the
 * largest number of participants allowed. onCreate binds the views, prefills name, phone, email
 * and phone zone from the session, builds the three spinners and wires submit, which validates
 * locally and posts the booking. The server reply's "out" field decides between showing its error
 * and showing its message, after which the screen closes. Spinner positions are turned into
 * request values only at submit time, so the option lists and the mappings in the submit handler
 * must stay in the same order.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.ArrayListAdapter;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBookingActivity extends BaseActivity {
    /* Variables */
    private int eventId;

    private Button backButton;
    private TextView headerText;
    private EditText nameEditText;
    private Spinner phoneZoneSpinner;
    private ImageView phoneZoneButton;
    private EditText phoneEditText;
    private EditText emailEditText;
    private Spinner participantsSpinner;
    private ImageView participantsButton;
    private Spinner contactSpinner;
    private ImageView contactButton;
    private Button submitButton;

    private List<String> phoneZoneOptions;
    private List<String> participantOptions;
    private List<String> contactOptions;

    /* Inherited Methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_booking);

        initToolbar();
        initNavigation();
        pageTitle = getResources().getString(R.string.event_booking_title);

        // Without an event_id the method returns here, before any view is bound or listener
        // attached, so only the toolbar and navigation are set up.
        this.eventId = getIntent().getIntExtra("event_id", -1);
        if (eventId == -1)
            return;
        // A missing title falls back to pageTitle in the header.
        String title = getIntent().getStringExtra("title");

        // Defaults to 0, which produces only the "0" option and disables submitting below.
        int agreeNumber = getIntent().getIntExtra("agree_number", 0);

        headerText = findViewById(R.id.event_booking_header_text_view);
        nameEditText = findViewById(R.id.event_booking_name_edit_text);
        phoneZoneSpinner = findViewById(R.id.event_booking_phone_zone_spinner);
        phoneZoneButton = findViewById(R.id.event_booking_phone_zone_button);
        phoneEditText = findViewById(R.id.event_booking_phone_edit_text);
        emailEditText = findViewById(R.id.event_booking_email_edit_text);
        participantsSpinner = findViewById(R.id.event_booking_carry_num_spinner);
        participantsButton = findViewById(R.id.event_booking_carry_num_button);
        contactSpinner = findViewById(R.id.event_booking_contact_spinner);
        contactButton = findViewById(R.id.event_booking_contact_button);
        submitButton = findViewById(R.id.event_booking_submit_button);
        backButton = findViewById(R.id.event_booking_back_button);

        // The two strings are joined with no separator between them.
        backButton.setText(getString(R.string.back_to) + getString(R.string.menu_group_3));

        headerText.setText(title == null ? this.pageTitle : title);

        // phoneZoneSpinner
        phoneZoneOptions = Arrays.asList(
                getString(R.string.phone_zone_852),
                getString(R.string.phone_zone_86),
                getString(R.string.phone_zone_853)
        );
        // The option order must match the submit mapping, where index 0 is sent as 852, 1 as 86
        // and 2 as 853.
        phoneZoneSpinner.setAdapter(new ArrayListAdapter(this, phoneZoneOptions, 16));
        phoneZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneZoneSpinner.performClick();
            }
        });
        // Called after the phone zone adapter is set, because it selects a position in that
        // spinner. It also fills name, phone and email from the session.
        restoreSavedInfo();

        // participantsSpinner
        participantOptions = new ArrayList<String>();
        // The options run from 0 to agreeNumber. Index 0 is rejected on submit, so at least one participant
        // must be chosen.
        for (int i = 0; i <= agreeNumber; i++)
            participantOptions.add(String.valueOf(i));
        // For example, agreeNumber 3 gives the options "0", "1", "2" and "3".
        participantsSpinner.setAdapter(new ArrayListAdapter(this, participantOptions));
        participantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                participantsSpinner.performClick();
            }
        });

        // contactSpinner
        contactOptions = Arrays.asList(
                getString(R.string.select),
                getString(R.string.event_booking_option_email),
                getString(R.string.event_booking_option_telephone)
        );
        // Index 0 is the "select" prompt, so a real choice is required and the value sent is
        // shifted down by one.
        contactSpinner.setAdapter(new ArrayListAdapter(this, contactOptions));
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactSpinner.performClick();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String error = "";
                // Either phone or email is enough; only both empty fails. All failures are joined
                // into one dialog message.
                if (phoneEditText.getText().length() == 0 && emailEditText.getText().length() == 0)
                    error += getString(R.string.error_phone_or_email);
                if (participantsSpinner.getSelectedItemPosition() == 0)
                    error += getString(R.string.event_booking_participants_error);
                if (contactSpinner.getSelectedItemPosition() == 0)
                    error += getString(R.string.error_contact);

                if (error.length() > 0) {
                    new AlertDialog.Builder(EventBookingActivity.this)
                            .setTitle("")
                            .setMessage(error)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else {
                    RequestParams params = new RequestParams();
                    params.add("activity_id", String.valueOf(eventId));
                    params.add("member_card_number", sessionManager.getMemberCardNumber());
                    // Index 0 sends 852 and index 1 sends 86; any other index sends 853.
                    params.add("telephone_zone", phoneZoneSpinner.getSelectedItemPosition() == 0 ? "852" :
                            phoneZoneSpinner.getSelectedItemPosition() == 1 ? "86" : "853");
                    params.add("telephone", phoneEditText.getText().toString());
                    params.add("email", emailEditText.getText().toString());
                    params.add("name", nameEditText.getText().toString());
                    // The index equals the participant count, because the options are 0 to agreeNumber in
                    // order.
                    params.add("carry_no", String.valueOf(participantsSpinner.getSelectedItemPosition()));
                    // After the prompt at index 0 is removed, email is sent as 0 and telephone as
                    // 1.
                    params.add("contact", String.valueOf(contactSpinner.getSelectedItemPosition() - 1));

                    ApiClient.post(ApiConfig.BASE_URL + "?route=api2/apply/Events", params, new JsonResponseHandler(EventBookingActivity.this, true) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                            super.onSuccess(statusCode, headers, jsonObject);
                            Logger.d("EventBookingActivity", "event book response = " + jsonObject);
                            try {
                                // If "out" is missing, JSONException is printed and no dialog
                                // appears.
                                String out = jsonObject.getString("out");
                                // A case-insensitive "error" shows the server's error text and
                                // keeps the form open. Any other value shows "message" and closes
                                // the activity when OK is tapped.
                                if (out.equalsIgnoreCase("error")) {
                                    new AlertDialog.Builder(EventBookingActivity.this)
                                            .setTitle("")
                                            .setMessage(jsonObject.getString("error"))
                                            .setPositiveButton(R.string.ok, null)
                                            .show();
                                } else {
                                    new AlertDialog.Builder(EventBookingActivity.this)
                                            .setMessage(jsonObject.getString("message"))
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish(); // close the view after submitting form
                                                }
                                            })
                                            .show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The font is applied once every view is bound, so the labels set above are covered.
        applyFont(this, rootView, "fonts/gothambook.ttf");

        // if no participants are allowed, the submit button is replaced by a notice.
        if (agreeNumber == 0) {
            // These lines must come after setOnClickListener above, because setting a click
            // listener makes a view clickable again.
            submitButton.setText(getString(R.string.event_book_no_number));
            submitButton.setClickable(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    private void restoreSavedInfo() { // restore phone zone if previous saved
        // The saved area code is compared with the displayed option text, so a selection is
        // restored only when it equals one of those strings exactly. Otherwise the spinner stays
        // at index 0.
        String phoneZone = sessionManager.getAreaCode();
        if (!TextUtils.isEmpty(phoneZone)) {
            for (int i = 0; i < phoneZoneOptions.size(); i++)
                if (phoneZone.equals(phoneZoneOptions.get(i)))
                    phoneZoneSpinner.setSelection(i);
        }
        nameEditText.setText(sessionManager.getDisplayName());
        phoneEditText.setText(sessionManager.getTelephone());
        emailEditText.setText(sessionManager.getEmail());
    }
}
