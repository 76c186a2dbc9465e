/*
 * Builds a staff-rating form, fills it from three chained server calls and posts the answers. On
 * creation, loadShopZones fills the shop-zone spinner and only then calls loadStaffRatingOptions,
 * which builds one OptionLayout per rating question into questionsLayout and the options list.
 * Picking a zone calls loadShops, which rebuilds the shop radio group for that zone. The submit
 * listener reads every field, shopZones and options, posts them, and shows either the server's
 * errors or a thank-you dialog. refreshData runs on each resume and shows the guest name, phone
 * and gender block only when no member is logged in.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.quavevel.ctfclub.android.common.CommonFragment;
import com.quavevel.ctfclub.android.util.AccountHelper;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.ArrayListAdapter;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.view.OptionCheckboxLayout;
import com.quavevel.ctfclub.android.view.OptionImageLayout;
import com.quavevel.ctfclub.android.view.OptionLayout;
import com.quavevel.ctfclub.android.view.OptionRadioLayout;
import com.quavevel.ctfclub.android.view.OptionSelectLayout;
import com.quavevel.ctfclub.android.view.OptionTextLayout;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaffRatingFragment extends CommonFragment {
    private LinearLayout questionsLayout;
    private LinearLayout guestQuestionsLayout;
    private EditText nameEditText;
    private EditText phoneEditText;
    private EditText staffNameEditText;
    private EditText staffNumberEditText;
    private EditText invoiceNumberEditText;
    private EditText opinionEditText;
    private RadioGroup genderRadioGroup;
    private RadioGroup shopAddressRadioGroup;
    private Spinner shopZoneSpinner;
    private ImageButton shopZoneButton;
    private Spinner phoneZoneSpinner;
    private ImageButton phoneZoneButton;
    private List<String> phoneZones;
    private List<String> shopZoneNames;
    /**
     * Zone list from the server; entry i matches spinner position i + 1, because the spinner's
     * first row is a placeholder.
     */
    private JSONArray shopZones;
    /**
     * Shops of the most recently loaded zone, replaced on every zone change.
     */
    private JSONArray shops;
    /**
     * Starts empty rather than null so the submit loop needs no null check; loadStaffRatingOptions
     * swaps in a new list with each response.
     */
    private List<OptionLayout> options = new ArrayList<OptionLayout>();
    private Button submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_staff_rating, container, false);

        guestQuestionsLayout = rootView.findViewById(R.id.staff_rating_guest_questions_layout);
        nameEditText = rootView.findViewById(R.id.staff_rating_name_edit_text);
        phoneZoneSpinner = rootView.findViewById(R.id.staff_rating_phone_zone_spinner);
        phoneZoneButton = rootView.findViewById(R.id.staff_rating_phone_zone_button);
        phoneEditText = rootView.findViewById(R.id.staff_rating_phone_edit_text);
        genderRadioGroup = rootView.findViewById(R.id.staff_rating_gender_radio_group);
        invoiceNumberEditText = rootView.findViewById(R.id.staff_rating_invoice_number_edit_text);
        shopZoneSpinner = rootView.findViewById(R.id.staff_rating_shop_zone_spinner);
        shopZoneButton = rootView.findViewById(R.id.staff_rating_shop_zone_button);
        shopAddressRadioGroup = rootView.findViewById(R.id.staff_rating_shop_address_radio_group);
        staffNameEditText = rootView.findViewById(R.id.staff_rating_staff_name_edit_text);
        staffNumberEditText = rootView.findViewById(R.id.staff_rating_staff_number_edit_text);
        questionsLayout = rootView.findViewById(R.id.staff_rating_questions_layout);
        opinionEditText = rootView.findViewById(R.id.staff_rating_opinion_edit_text);
        submitButton = rootView.findViewById(R.id.staff_rating_submit_button);

        // The order here must match the mapping in the submit listener: position 0 sends 852, 1
        // sends 86 and 2 sends 853.
        phoneZones = Arrays.asList(getString(R.string.phone_zone_852), getString(R.string.phone_zone_86), getString(R.string.phone_zone_853));
        phoneZoneSpinner.setAdapter(new ArrayListAdapter(getActivity(), phoneZones, 16));

        phoneZoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneZoneSpinner.performClick();
            }
        });

        // Starts the load chain: zones first, then the rating options once the zones succeed.
        loadShopZones();

        // The listener is set before the rating options are loaded, so submitting early sends
        // no answers and the server lists the questions left.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                // The card number is sent only when one is stored, so guests post without it.
                if (preferences.getMemberCardNumber() != null)
                    params.add("member_card_number", preferences.getMemberCardNumber());

                // Guest details are read only while their block is shown, which refreshData ties
                // to having no logged-in member.
                if (guestQuestionsLayout.getVisibility() == View.VISIBLE) {
                    params.add("name", nameEditText.getText().toString());
                    // Maps the spinner position to a dial code. Position 1 gives "86"; every
                    // position other than 0 or 1, including 2, gives "853".
                    params.add("telephone_zone", phoneZoneSpinner.getSelectedItemPosition() == 0 ? "852" : phoneZoneSpinner.getSelectedItemPosition() == 1 ? "86" : "853");
                    params.add("telephone", phoneEditText.getText().toString());
                    // If neither button is checked, the id is -1, matches neither branch, and no
                    // gender is sent.
                    int checkedId = genderRadioGroup.getCheckedRadioButtonId();
                    if (checkedId == R.id.staff_rating_male_radio_button)
                        params.add("gender", "0");
                    else if (checkedId == R.id.staff_rating_female_radio_button)
                        params.add("gender", "1");
                }

                params.add("invoice_no", invoiceNumberEditText.getText().toString());
                // The placeholder at position 0 sends no zone. Otherwise the index shifts down by
                // one: position 3 reads shopZones entry 2.
                if (shopZoneSpinner.getSelectedItemPosition() > 0) {
                    try {
                        params.add("shop_zone_id", String.valueOf(shopZones.getJSONObject(shopZoneSpinner.getSelectedItemPosition() - 1).getInt("shop_zone_id")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // With nothing checked the id is -1 and findViewById returns null, so shop_id is
                // left out. The tag holds the shop_id string that loadShops stored.
                RadioButton radioButton = rootView.findViewById(shopAddressRadioGroup.getCheckedRadioButtonId());
                if (radioButton != null)
                    params.add("shop_id", radioButton.getTag().toString());
                params.add("saleman",staffNameEditText.getText().toString());
                params.add("saleman_number",staffNumberEditText.getText().toString());
                params.add("opinion",opinionEditText.getText().toString());

                // Checkbox answers become indexed keys: option "7" with two ticked values sends
                // option_values[7][0] and option_values[7][1]. Every other type sends one
                // option_values[id] entry, and only when its value is not null.
                for (OptionLayout optionLayout : options) {
                    if (optionLayout instanceof OptionCheckboxLayout) {
                        OptionCheckboxLayout optionCheckboxLayout = (OptionCheckboxLayout) optionLayout;
                        int index = 0;
                        for (String value : optionCheckboxLayout.getValueList()) {
                            params.add(String.format("%s[%s][%d]", "option_values", optionLayout.getOptionId(), index), value);
                            index++;
                        }
                        // Skips the single-value path so checkbox options are never sent twice.
                        continue;
                    }
                    String value = optionLayout.getValue();
                    if (value != null)
                        params.add(String.format("%s[%s]", "option_values", optionLayout.getOptionId()), value);
                }

                ApiClient.post(ApiConfig.BASE_URL + "?route=api2/apply/Staffsrating", params,
                        new JsonResponseHandler(getActivity(), true) {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                super.onSuccess(statusCode, headers, response);
                                try {
                                    // When "out" is "error" (any case), each entry of the "error"
                                    // array goes on its own line. Errors "A" and "B" give
                                    // "A\nB\n".
                                    if (response.getString("out").equalsIgnoreCase("error")) {
                                        String message = "";
                                        JSONArray errors = response.getJSONArray("error");
                                        for (int i = 0; i < errors.length(); i++) {
                                            message += errors.get(i) + "\n";
                                        }
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(message)
                                                .setPositiveButton(R.string.ok, null)
                                                .show();
                                    } else {
                                        // On success, pressing OK reloads the page through the
                                        // host activity, which must be a MainActivity for the cast
                                        // to hold.
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(R.string.rating_thank_you)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((MainActivity)getActivity()).reloadPage();
                                                    }
                                                })
                                                .show();
                                    }
                                } catch (JSONException e) {
                                    // A malformed response is only logged, so the user sees no
                                    // dialog.
                                    e.printStackTrace();
                                }
                            }
                        });
            }
        });

        // Apply font
        prepareView(getActivity(), rootView, "fonts/gothambook.ttf");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the guest block follows login changes made elsewhere.
        refreshData();
    }

    @Override
    protected void refreshData() {
        if (AccountHelper.memberInfo != null) {
            guestQuestionsLayout.setVisibility(View.GONE);
        } else {
            guestQuestionsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the rating questions and adds one view per question, in server order, to
     * questionsLayout and options. "select", "image", "radio" and "checkbox" types (any case) each
     * get their own layout built from the "value" array. Any other type becomes a free-text layout
     * that reads no values.
     */
    private void loadStaffRatingOptions() {
        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/apply/getStaffsratingOption", null,
                new JsonResponseHandler(getActivity(), true) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            JSONArray optiones = response.getJSONArray("optiones");
                            // A fresh list is made, so options holds only the layouts from this
                            // response.
                            options = new ArrayList<OptionLayout>();
                            for (int i = 0; i < optiones.length(); i++) {
                                JSONObject option = optiones.getJSONObject(i);
                                String type = option.getString("type");
                                String optionId = option.getString("staffsrating_option_id");
                                OptionLayout view = null;
                                if (type.equalsIgnoreCase("select")) {
                                    view = new OptionSelectLayout(getActivity(), optionId, option.getJSONArray("value"));
                                } else if (type.equalsIgnoreCase("image")) {
                                    view = new OptionImageLayout(getActivity(), optionId, option.getJSONArray("value"));
                                } else if (type.equalsIgnoreCase("radio")) {
                                    view = new OptionRadioLayout(getActivity(), optionId, option.getJSONArray("value"));
                                } else if (type.equalsIgnoreCase("checkbox")) {
                                    view = new OptionCheckboxLayout(getActivity(), optionId, option.getJSONArray("value"));
                                } else {
                                    view = new OptionTextLayout(getActivity(), optionId);
                                }
                                // Each question fills the width and is only as tall as its
                                // content.
                                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                view.setQuestionTextView(option.getString("title"));
                                questionsLayout.addView(view);
                                options.add(view);
                            }
                        } catch (JSONException e) {
                            // A JSON error partway through keeps the questions added before it and
                            // drops the rest.
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Fetches the zone list, fills the spinner with a placeholder followed by the zone names, and
     * wires selection to loadShops. The zone listener and the zone button are set only after the
     * zones arrive.
     */
    private void loadShopZones() {
        ApiClient.get(ApiConfig.BASE_URL + "?route=api2/apply/getshopzone", null,
                new JsonResponseHandler(getActivity()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            shopZones = response.getJSONArray("shop_zones");
                            shopZoneNames = new ArrayList<String>();
                            // The placeholder takes position 0, so names sit one position after
                            // their entries in shopZones.
                            shopZoneNames.add(getString(R.string.select));
                            for (int i = 0; i < shopZones.length(); i++) {
                                JSONObject shopZone = shopZones.getJSONObject(i);
                                shopZoneNames.add(shopZone.getString("name"));
                            }
                            shopZoneSpinner.setAdapter(new ArrayListAdapter(getActivity(), shopZoneNames));
                            shopZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Every selection calls loadShops, including the placeholder,
                                    // which loadShops ignores.
                                    loadShops(position);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                            shopZoneButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    shopZoneSpinner.performClick();
                                }
                            });

                            // In the shown code the questions load only from this success path,
                            // after the zones have parsed.
                            loadStaffRatingOptions();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Requests the shops of the zone at the given spinner position from the same getshopzone
     * route, adding shop_zone_id. Each shop becomes a radio button tagged with its shop_id.
     */
    private void loadShops(int position) {
        try {
            // Position 0 is the "select" placeholder; zones start at position 1
            if (position < 1 || position > shopZones.length())
                return;
            JSONObject shopZone = shopZones.getJSONObject(position - 1);
            RequestParams params = new RequestParams();
            params.add("shop_zone_id", String.valueOf(shopZone.getInt("shop_zone_id")));
            ApiClient.get(ApiConfig.BASE_URL + "?route=api2/apply/getshopzone", params,
                    new JsonResponseHandler(getActivity(), true) {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                shops = response.getJSONArray("shops");
                                // Clearing first keeps shops from an earlier zone from piling up,
                                // and drops their checked button, so submit cannot send a shop_id
                                // from the old zone.
                                shopAddressRadioGroup.removeAllViews();
                                for (int i = 0; i < shops.length(); i++) {
                                    try {
                                        JSONObject shop = shops.getJSONObject(i);
                                        RadioButton radioButton = new RadioButton(getActivity());
                                        // Html.fromHtml turns markup or entities in the name and
                                        // address into styled text.
                                        radioButton.setText(Html.fromHtml(shop.getString("name") + " - " + shop.getString("address")));
                                        radioButton.setTag(shop.getString("shop_id"));
                                        radioButton.setTextSize(16);
                                        radioButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                                        radioButton.setPadding(0, 10, 0, 10);
                                        shopAddressRadioGroup.addView(radioButton);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            // If the zone entry cannot be read, the old shop list is cleared.
            shopAddressRadioGroup.removeAllViews();
        }
    }
}
