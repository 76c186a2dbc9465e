/*
 * Lets a member apply for a birthday offer, whose id and title come from the launching intent. It
 * fills name, phone and email from the session and loads the allowed phone area codes and the shop
 * zones from the server. The collect method chosen in collectSpinner decides which fields show: a
 * postal address, or a shop zone whose shops load into a radio group. On submit the form is
 * checked, the chosen values are posted, and the server's reply is shown in a dialog. A successful
 * reply closes the screen once the member taps OK.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayApplyActivity extends BaseActivity {

	private Button closeButton;

	private TextView headerText;
	private EditText nameEditText;
	private Spinner phoneZoneSpinner;
	private ImageButton phoneZoneButton;
	private EditText phoneEditText;
	private EditText emailEditText;

	private Spinner collectSpinner;
	private ImageButton collectButton;
	private EditText addressEditText;

	private Spinner shopZoneSpinner;
	private ImageButton shopZoneButton;
	private RadioGroup shopAddressRadioGroup;

	private LinearLayout addressLayout;
	private LinearLayout shopZoneLayout;
	private LinearLayout shopAddressLayout;

	private Button submitButton;

	/**
	 * Offer id from the "birthday_id" extra, sent back to the server unchanged on submit.
	 */
	private String birthdayId;

	/**
	 * Zones as returned by the server, in spinner order shifted by one: zone i sits at spinner
	 * position i + 1, because shopZoneNames starts with the "select" entry.
	 */
	private JSONArray shopZones;
	private List<String> shopZoneNames;
	/**
	 * Shops of the last zone loaded; their buttons carry each shop_id as the tag read at submit.
	 */
	private JSONArray shops;

	protected JSONArray limitAreaCodes;
	protected List<String> areaCodeNames;

	/**
	 * Fixed list whose index is the collect type: 0 is the "select" prompt, 1 is by post, 2 is by
	 * pickup.
	 */
	private List<String> collectOptions;
	/**
	 * Text put into the success message: the typed address for post, or the checked shop's label
	 * for pickup.
	 */
	private String selectedCollectInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_birthday_apply);
		initToolbar();
		pageTitle = getResources().getString(R.string.title_birthday_offers);

		birthdayId = getIntent().getStringExtra("birthday_id");
		// Returning here leaves every field except the ones set by BaseActivity unassigned, so
		// nothing below may be moved above this check without guarding against that.
		if ((TextUtils.isEmpty(birthdayId))) {
			return;
		}

		closeButton = findViewById(R.id.birthday_apply_btn_close);

		this.closeButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												finish();
											}
		});

		String title = getIntent().getStringExtra("title");
		headerText = findViewById(R.id.birthday_apply_header_text_view);
		nameEditText = findViewById(R.id.birthday_apply_name_edit_text);
		phoneZoneSpinner = findViewById(R.id.birthday_apply_phone_zone_spinner);
		phoneZoneButton = findViewById(R.id.birthday_apply_phone_zone_button);
		phoneEditText = findViewById(R.id.birthday_apply_phone_edit_text);
		emailEditText = findViewById(R.id.birthday_apply_email_edit_text);

		// setup default data from sessionManager
		if (sessionManager.getEmail() != null && !sessionManager.getEmail().equals("")){
			emailEditText.setText(sessionManager.getEmail());
			// An email already held by the session is locked, so the member cannot change it here.
			emailEditText.setEnabled(false);
		} else {
			emailEditText.setEnabled(true);
		}
		if (sessionManager.getTelephone() != null && !sessionManager.getTelephone().equals("")) {
			// The phone field is never disabled in this method, so a stored number stays editable.
			phoneEditText.setText(sessionManager.getTelephone());
		} else {
			phoneEditText.setEnabled(true);
		}
		String name = sessionManager.getDisplayName();
		if (name != null) {
			nameEditText.setText(name);
		}

		collectSpinner = findViewById(R.id.birthday_apply_collect_spinner);
		collectButton = findViewById(R.id.birthday_apply_collect_button);
		addressLayout = findViewById(R.id.birthday_apply_address_layout);
		addressEditText = findViewById(R.id.birthday_apply_address_edit_text);

		shopZoneLayout = findViewById(R.id.birthday_apply_shop_zone_layout);
		shopZoneSpinner = findViewById(R.id.birthday_apply_shop_zone_spinner);
		shopZoneButton = findViewById(R.id.birthday_apply_shop_zone_button);

		shopAddressLayout = findViewById(R.id.birthday_apply_shop_address_layout);
		shopAddressRadioGroup = findViewById(R.id.birthday_apply_shop_address_radio_group);

		submitButton = findViewById(R.id.birthday_apply_submit_button);

		headerText.setText(title);

		// Only the order matters to the rest of the class, because spinner positions are compared
		// with 1 and 2 and sent as collect_type.
		collectOptions = Arrays.asList(getString(R.string.select), getString(R.string.birthday_apply_by_post), getString(R.string.birthday_apply_by_pickup));
		final ArrayAdapter<String> collectAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_birthday, collectOptions);
		collectAdapter.setDropDownViewResource(R.layout.spinner_item_birthday_apply);

		collectSpinner.setAdapter(collectAdapter);

		collectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectSpinner.performClick();
			}
		});

		collectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Both callbacks refresh the layout, so the visible fields always follow the
				// current choice.
				updateCollectViews();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateCollectViews();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every failed check appends its own text, so one dialog can list several problems
				// at once.
				String message="";
				// Only one of phone or email is needed, and a form with both empty is refused.
				if (phoneEditText.getText().length() == 0 && emailEditText.getText().length() == 0) {
					message += getString(R.string.error_phone_or_email);
				}
				if (collectSpinner.getSelectedItemPosition() == 0) {
					message += getString(R.string.birthday_apply_error_collect);
				}
				if (collectSpinner.getSelectedItemPosition() == 1) {
					if (addressEditText.getText().length() == 0) {
						message += getString(R.string.error_address);
					}
				}
				// getCheckedRadioButtonId returns -1 when nothing is checked, and findViewById(-1)
				// finds no view, so this catches a pickup with no shop.
				if (collectSpinner.getSelectedItemPosition() == 2 && findViewById(shopAddressRadioGroup.getCheckedRadioButtonId()) == null) {
					message += getString(R.string.first_time_reg_error_shop_address);
				}

				if (message.length() > 0) {
					new AlertDialog.Builder(BirthdayApplyActivity.this)
							.setMessage(message)
							.setPositiveButton(R.string.ok, null).show();
					return;
				}

				RequestParams param = new RequestParams();
				param.add("birthday_id", String.valueOf(birthdayId));
				param.add("member_card_number", sessionManager.getMemberCardNumber());
				// The zone is the dial code in brackets in the name the member picked from the
				// ones loadAreaCodes loaded, such as "Macau (853)".
				String teleZone = String.valueOf(phoneZoneSpinner.getSelectedItem()).replaceAll(".*\\((\\d+)\\).*", "$1");
				param.add("telephone_zone", teleZone);
				param.add("telephone", phoneEditText.getText().toString());
				// The position is sent as the type, so a pickup sends "2" and a post sends "1".
				param.add("collect_type", String.valueOf(collectSpinner.getSelectedItemPosition()));
				if (collectSpinner.getSelectedItemPosition() == 1) {
					param.add("address", addressEditText.getText().toString());
					selectedCollectInfo = addressEditText.getText().toString();
				} else if (collectSpinner.getSelectedItemPosition() == 2) {
					// The checks above stopped the form when no shop is checked.
					RadioButton button = findViewById(shopAddressRadioGroup.getCheckedRadioButtonId());
					if (button != null) {
						param.add("shop_id", button.getTag().toString());
						selectedCollectInfo = button.getText().toString();
					}
				}

				ApiClient.post(ApiConfig.BASE_URL + "?route=api2/apply/Birthday", param,
					new JsonResponseHandler(BirthdayApplyActivity.this, true) {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
							super.onSuccess(statusCode, headers, json);
							Logger.d("BirthdayApplyActivity", "json = " + json);
							try {
								// The server marks failure with out equal to "error", case
								// ignored, and puts the text to show under "error".
								if (json.getString("out").equalsIgnoreCase("error")) {
									new AlertDialog.Builder(BirthdayApplyActivity.this).setMessage(json.getString("error"))
									.setPositiveButton(R.string.ok, null).show();
								} else {

									// The format gets the offer title from the header and
									// selectedCollectInfo, both filled before the post was sent.
									String message = String.format(getString(R.string.birthday_apply_success), headerText.getText(), selectedCollectInfo);


									new AlertDialog.Builder(BirthdayApplyActivity.this).setMessage(message)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
												}
											}).show();
								}

							} catch (JSONException ex) {
								// A reply without "out" or "error" ends here, and no dialog is
								// shown.
								ex.printStackTrace();
							}
						}
					});
			}
		});

		// Both loads are asynchronous, so the spinners stay empty until their replies arrive.
		loadShopZones();
		loadAreaCodes();
		applyFont(this, rootView, "fonts/gothambook.ttf");
	}

	// Loads the phone area codes allowed by the server into the phone zone spinner
	protected void loadAreaCodes() {
		Logger.d("BirthdayApplyActivity", "loadOptions()");
		ApiClient.get(ApiConfig.BASE_URL + "/index.php?route=api2/member2/getAreaCodeLimit", null,
				new JsonResponseHandler(this, true) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						super.onSuccess(statusCode, headers, json);
						try {
							Logger.d("BirthdayApplyActivity", "loadOptions = " + json);
							// getJSONArray throws when the key is missing, which skips the adapter
							// setup and leaves the phone zone spinner empty.
							limitAreaCodes = json.getJSONArray("limit_area_codes");
							areaCodeNames = new ArrayList<>();

							for (int i = 0; limitAreaCodes != null && i < limitAreaCodes.length(); i ++) {
								JSONObject areaCode = limitAreaCodes.getJSONObject(i);
								if (areaCode != null) {
									areaCodeNames.add(areaCode.getString("name"));
									areaCode.getString("name").contains("(852)");
								}
							}

							ArrayAdapter<String> areaCodeAdapter = new ArrayAdapter<String>(BirthdayApplyActivity.this, R.layout.spinner_item, areaCodeNames);
							areaCodeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
							phoneZoneSpinner.setAdapter(areaCodeAdapter);

							phoneZoneButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									phoneZoneSpinner.performClick();
								}
							});

							// select member card's phone number zone(區號), if code existed within the limited setting of BO
							String areaCode = sessionManager.getAreaCode();
							if (!TextUtils.isEmpty(areaCode)) {
								for (int i=0; i < areaCodeNames.size(); i ++) {
									if (areaCode.equals(areaCodeNames.get(i))) {
										phoneZoneSpinner.setSelection(i);
									}
								}
							}

						} catch (JSONException ex) {
							ex.printStackTrace();
						}

					}
				});
	}

	/**
	 * Position 0, or no selection at all, hides every collect field, and positions 1 and 2 show
	 * only the address or only the shop fields.
	 */
	private void updateCollectViews() {
		if (collectSpinner.getSelectedItemPosition() == 1) {
			addressLayout.setVisibility(View.VISIBLE);
			shopZoneLayout.setVisibility(View.GONE);
			shopAddressLayout.setVisibility(View.GONE);
		} else if (collectSpinner.getSelectedItemPosition() == 2) {
			addressLayout.setVisibility(View.GONE);
			shopZoneLayout.setVisibility(View.VISIBLE);
			shopAddressLayout.setVisibility(View.VISIBLE);
		} else {
			addressLayout.setVisibility(View.GONE);
			shopZoneLayout.setVisibility(View.GONE);
			shopAddressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds a "select" entry before the zone names and loads the shops for whichever zone is picked
	 * afterwards.
	 */
	private void loadShopZones() {
		ApiClient.get(ApiConfig.BASE_URL + "?route=api2/apply/getshopzone", null,
				new JsonResponseHandler(this, true) {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
						super.onSuccess(statusCode, headers, json);
						try {
							Logger.d("BirthdayApplyActivity", "getShopZone = " + json);
							shopZones = json.getJSONArray("shop_zones");

							shopZoneNames = new ArrayList<>();
							// This extra first entry is the reason loadShops subtracts one from
							// the spinner position.
							shopZoneNames.add(getString(R.string.select));

							for (int i = 0; i < shopZones.length(); i ++) {
								JSONObject zone = shopZones.getJSONObject(i);
								shopZoneNames.add(zone.getString("name"));
							}

							shopZoneSpinner.setAdapter(new ArrayListAdapter(BirthdayApplyActivity.this, shopZoneNames));

							shopZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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

						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
				});
	}

	/**
	 * Asks the server for the shops of the zone at the given spinner position and replaces the
	 * radio buttons with one per shop.
	 */
	private void loadShops(int position) {
		try {
			// spinner position 0 is the "select" entry, so zones start at position 1
			JSONObject zoneObject = shopZones.getJSONObject(position - 1);

			RequestParams param = new RequestParams();
			param.add("shop_zone_id", String.valueOf(zoneObject.getInt("shop_zone_id")));
			ApiClient.get(ApiConfig.BASE_URL + "?route=api2/apply/getshopzone", param,
					new JsonResponseHandler(this, true) {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
							super.onSuccess(statusCode, headers, json);
							try {
								Logger.d("BirthdayApplyActivity", "selectShopZone = " + json);
								shops = json.getJSONArray("shops");

								// Shops of the previously chosen zone are cleared first, so any
								// earlier checked shop is dropped.
								shopAddressRadioGroup.removeAllViews();

								for (int i = 0; i < shops.length(); i ++) {
									try {
										JSONObject shop = shops.getJSONObject(i);

										RadioButton button = new RadioButton(BirthdayApplyActivity.this);
										// The name and address go through Html.fromHtml, so any
										// markup in them is rendered and not shown as text.
										button.setText(Html.fromHtml(shop.getString("name") + " - " + shop.getString("address")));
										button.setTag(shop.getString("shop_id"));
										button.setTextSize(16);
										button.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
										button.setPadding(0, 10, 0, 10);

										shopAddressRadioGroup.addView(button);
									} catch (JSONException ex) {
										ex.printStackTrace();
									}
								}
							} catch (JSONException ex) {
								ex.printStackTrace();
							}
						}
					});
		} catch (JSONException ex) {
			ex.printStackTrace();
			shopAddressRadioGroup.removeAllViews();
		}
	}
}
