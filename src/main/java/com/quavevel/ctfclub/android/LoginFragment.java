/*
 * Signs a member in from a form taking a card number or a mobile number with an area code, plus a
 * password. Area codes come from the server into a spinner, and the spinner row is sized by hand
 * once the first layout pass gives real sizes. attemptLogin checks the form, posts the identifiers
 * to the salt route and hashes the password with the returned salt through AccountHelper; doLogin
 * then posts the hash to the login route. A successful reply stores the token and member details,
 * sets analytics data and hands over to the host activity's callbacks.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.bean.DeviceInfo;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.common.CommonFragment;
import com.quavevel.ctfclub.android.util.AccountHelper;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends CommonFragment {

	private TextView cardNumberError;
	private TextView mobileNumberError;
	private TextView passwordError;
	private TextView loginErrorText;
	private EditText cardNumberInput;
	private EditText passwordInput;
	private EditText mobileNumberInput;
	private Button closeButton;
	private Button submitButton;
	private Button forgotPasswordButton;
	private Button registerButton;
	/**
	 * areaCodeNames and areaCodeArray are rebuilt together in loadAreaCodes in the same order, so
	 * spinner position i names areaCodeArray entry i, which getAreaCode relies on.
	 */
	protected AppCompatSpinner countrySpinner;
	protected List<String> areaCodeNames;
	protected JSONArray areaCodeArray;
	protected ImageButton countryButton;
	protected ImageView dividerLine1;
	protected ImageView dividerLine2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view is discarded; this fragment's own layout is inflated and returned.
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_login, container, false);

		closeButton = view.findViewById(R.id.login_form_close_button);
		cardNumberInput = view.findViewById(R.id.login_form_card_number);
		passwordInput = view.findViewById(R.id.login_form_password);
		mobileNumberInput = view.findViewById(R.id.login_mobile_number);
		countrySpinner = view.findViewById(R.id.login_spinner_country);

		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Each selection restyles the collapsed spinner's shown item, its first child, to
			// black 12sp text.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
				((TextView) parent.getChildAt(0)).setTextSize(12);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		countryButton = view.findViewById(R.id.login_btn_country);
		countryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The arrow button opens the same dropdown as tapping the spinner.
				countrySpinner.performClick();
			}
		});

		dividerLine1 = view.findViewById(R.id.login_image_line_1);
		dividerLine2 = view.findViewById(R.id.login_image_line_2);

		submitButton = view.findViewById(R.id.login_form_submit_button);
		forgotPasswordButton = view.findViewById(R.id.login_form_forgot_button);
		registerButton = view.findViewById(R.id.login_form_register_button);
		cardNumberError = view.findViewById(R.id.login_form_card_number_error);
		mobileNumberError = view.findViewById(R.id.login_form_mobile_number_error);
		passwordError = view.findViewById(R.id.login_form_password_error);
		loginErrorText = view.findViewById(R.id.login_error);

		// Every error label starts hidden; attemptLogin hides them again on each try.
		cardNumberError.setVisibility(View.GONE);
		mobileNumberError.setVisibility(View.GONE);
		passwordError.setVisibility(View.GONE);
		loginErrorText.setVisibility(View.GONE);

		// Sizes are only known after layout, so the row is positioned here, once: new layout
		// params ask for another layout pass, which would run this again without end.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// The dropdown opens just below the spinner and is as wide as spinner and arrow
				// button together.
				countrySpinner.setDropDownVerticalOffset(countrySpinner.getHeight());
				countrySpinner.setDropDownWidth(countrySpinner.getWidth() + countryButton.getWidth());

				// The host can be gone by the time layout finishes; the rest needs its window
				// manager, so positioning is skipped while the dropdown settings above still
				// apply.
				if (getHostActivity() == null) {
					return;
				}
				Display display = getHostActivity().getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int screenWidth = size.x;

				// The spinner takes 40% of the screen width, e.g. 432 px on a 1080 px screen,
				// keeping its current height and place.
				RelativeLayout.LayoutParams countryLayout = new RelativeLayout.LayoutParams(screenWidth * 40 / 100,
						countrySpinner.getHeight());
				countryLayout.setMargins(countrySpinner.getLeft(), countrySpinner.getTop(),
						0, 0);
				countrySpinner.setLayoutParams(countryLayout);

				RelativeLayout.LayoutParams countryButtonLayout = new RelativeLayout.LayoutParams(countryButton.getWidth(),
						countryButton.getHeight());
				// getWidth still reports the size from the layout just finished, because new
				// params only apply on the next pass, so the button sits right of the spinner's
				// old width.
				countryButtonLayout.setMargins(countrySpinner.getWidth(), countrySpinner.getTop(),
						0, 0);
				countryButton.setLayoutParams(countryButtonLayout);

				// The mobile field fills what is left after spinner, button and a 20dp gap: on a
				// 1080 px screen at density 3 with a 400 px spinner and 100 px button it gets 1080
				// - 400 - 100 - 60 = 520 px, starting at 560 px.
				RelativeLayout.LayoutParams mobileNumberLayout = new RelativeLayout.LayoutParams(screenWidth -
						countrySpinner.getWidth() - countryButton.getWidth() - dpToPx(20), mobileNumberInput.getHeight());
				mobileNumberLayout.setMargins(countrySpinner.getWidth() + countryButton.getWidth() + dpToPx(20), mobileNumberInput.getTop(),
						0, 0);
				mobileNumberInput.setLayoutParams(mobileNumberLayout);

				RelativeLayout.LayoutParams dividerLine1Layout = new RelativeLayout.LayoutParams(countrySpinner.getWidth() + countryButton.getWidth(),
						dividerLine1.getHeight());
				// The first divider runs under spinner and button; the second takes the mobile
				// field's width and left edge at the first divider's top, so both lines form one
				// row.
				dividerLine1Layout.setMargins(countrySpinner.getLeft(), countrySpinner.getTop() + countrySpinner.getHeight(),
						0, 0);
				dividerLine1.setLayoutParams(dividerLine1Layout);

				RelativeLayout.LayoutParams dividerLine2Layout = new RelativeLayout.LayoutParams(mobileNumberInput.getWidth(),
						dividerLine1.getHeight());
				dividerLine2Layout.setMargins(mobileNumberInput.getLeft(), dividerLine1.getTop(),
						0, 0);
				dividerLine2.setLayoutParams(dividerLine2Layout);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing ends the host activity without a result being set here.
				getHostActivity().finish();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden from whichever view holds focus before submitting; with
				// no focused view this step is skipped.
				View view = getHostActivity().getCurrentFocus();

				if (view != null) {
					InputMethodManager inputMethodManager = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}

				attemptLogin();
			}
		});

		forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getHostActivity(), ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getHostActivity(), FirstTimeRegActivity.class);
				startActivity(intent);
			}
		});

		passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener () {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// A hardware Enter press arrives with a key event, while the keyboard's Done
				// action may come with a null event, so both are checked; either one submits and
				// consumes the action.
				if ((event!= null && (event.getAction() == KeyEvent.ACTION_DOWN)
						&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					attemptLogin();
					handled = true;
				}
				else if (actionId == EditorInfo.IME_ACTION_DONE) {
					attemptLogin();
					handled = true;
				}
				return handled;
			}
		});

		loadAreaCodes();
		prepareView(getHostActivity(), view, "fonts/gothambook.ttf");
		return view;
	}

	/**
	 * Converts dp to whole pixels with the host's screen density, rounding to nearest: 20dp at
	 * density 2.625 is 52.5, which rounds to 53.
	 */
	public int dpToPx(float dp) {
		float density = getHostActivity().getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * Maps the spinner's selected position to that entry's "id"; before the list has loaded, with
	 * no selection, or when an entry lacks an id, the error is logged and "0" is sent instead.
	 */
	private String getAreaCode () {
		try {
			return areaCodeArray.getJSONObject(countrySpinner.getSelectedItemPosition()).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0";
	}

	protected void loadAreaCodes() {
		ApiClient.get(ApiConfig.BASE_URL + "/index.php?route=api2/member2/getAreaCodeLimit", null, new JsonResponseHandler(getHostActivity()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				try {
					areaCodeArray = response.getJSONArray("limit_area_codes");
					// Each reply builds a new name list and adapter, so a repeated load replaces
					// the spinner contents rather than adding to them.
					areaCodeNames = new ArrayList<>();
					int hongkongIndex = 0;

					for (int i=0; areaCodeArray != null && i<areaCodeArray.length(); i++) {
						JSONObject item = areaCodeArray.getJSONObject(i);

						if (item != null) {
							areaCodeNames.add(item.getString("name"));
							// The last name containing "(852)" becomes the selection; with no
							// match, index 0 is selected.
							if (item.getString("name").contains("(852)")) {
								hongkongIndex = i;
							}
						}
					}

					// spinner_item styles the collapsed view and spinner_dropdown_item each row of
					// the open list.
					ArrayAdapter<String> adapter = new ArrayAdapter<>(getHostActivity(),
							R.layout.spinner_item, areaCodeNames);
					adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					countrySpinner.setAdapter(adapter);
					countrySpinner.setSelection(hongkongIndex);	// set hong kong as default
				} catch (JSONException e) {
					// If the reply has no "limit_area_codes" array, the spinner keeps whatever
					// adapter it had and the error is only logged.
					e.printStackTrace();
				}
			}
		});
	}

	private void attemptLogin() {

		cardNumberError.setVisibility(View.GONE);
		mobileNumberError.setVisibility(View.GONE);
		passwordError.setVisibility(View.GONE);
		loginErrorText.setVisibility(View.GONE);

		Boolean validationPassed = true;

		// Either a card number or a mobile number is enough; only when both are blank are both
		// labels shown.
		if (isBlankText(cardNumberInput.getText().toString()) && isBlankText(mobileNumberInput.getText().toString())) {
			cardNumberError.setVisibility(View.VISIBLE);
			mobileNumberError.setVisibility(View.VISIBLE);
			validationPassed = false;
		}

		if (isBlankText(passwordInput.getText().toString())) {
			passwordError.setVisibility(View.VISIBLE);
			validationPassed = false;
		}

		// All checks run before this return, so every missing field is flagged in one pass.
		if (!validationPassed) {
			return;
		}

		RequestParams params = new RequestParams();
		// Both identifiers go to the server as typed, a blank one included, with the area code of
		// the current selection.
		params.add("member_card_number", cardNumberInput.getText().toString());
		params.add("area_code", getAreaCode());
		params.add("telephone", mobileNumberInput.getText().toString());
		params.add("device_id", DeviceInfo.getDeviceId(getHostActivity()));

		// Login takes two requests: this one only fetches a salt for the member; the password is
		// hashed locally with it and sent by doLogin.
		ApiClient.post(ApiConfig.BASE_URL + "?route=api2/member2/salt", params, new JsonResponseHandler(getHostActivity(), true) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				try {
					loginErrorText.setVisibility(View.GONE);
					// A "status" of "error" shows the server's "error" text; a missing key throws
					// and lands in showError.
					if (response.get("status").toString().equals("error")) {
						loginErrorText.setText(response.get("error").toString());
						loginErrorText.setVisibility(View.VISIBLE);

					} else {
						String salt = response.getString("salt");

						// An empty salt ends the attempt with nothing shown; a missing one throws
						// into showError.
						if (salt != null && salt.length() > 0) {
							String hashedPassword = AccountHelper.hashPassword(passwordInput.getText().toString(), salt);
							// doLogin sends only the hash, not the typed password.
							doLogin(hashedPassword);
						}
					}
				} catch (JSONException e) {
					showError(e.getMessage());
				}
			}

		});
	}

	/**
	 * Reads the form fields again, so it sends what they hold when the salt reply arrives,
	 * together with the hashed password.
	 */
	private void doLogin(String hashPassword){

		RequestParams params = new RequestParams();
		params.add("member_card_number", cardNumberInput.getText().toString());
		params.add("area_code", getAreaCode());
		params.add("telephone", mobileNumberInput.getText().toString());
		params.add("password", hashPassword);
		params.add("device_id", DeviceInfo.getDeviceId(getHostActivity()));
		

		ApiClient.post(ApiConfig.BASE_URL+"?route=api2/member2/login", params, new JsonResponseHandler(getHostActivity(),true) {
			@Override
			public void onSuccess(int statusCode,Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				try {
					loginErrorText.setVisibility(View.GONE);
					if (response.get("status").toString().equals("error")) {
						loginErrorText.setText(response.get("error").toString());
						loginErrorText.setVisibility(View.VISIBLE);

					} else {
						// Only a "success" status, in any letter case, goes on; any other status
						// that is not "error" does nothing.
						if (response.getString("status").equalsIgnoreCase("success")) {
							JSONObject detail = response.getJSONObject("detail");
							// The member detail is kept in the static AccountHelper.memberInfo,
							// shared across the app process.
							AccountHelper.memberInfo = detail;

							// For piwik
							org.matomo.sdk.Tracker piwikTracker = ((CustomApplication)getHostActivity().getApplication()).getTracker();

							// Analytics visits are tied to the card number; custom variable slots
							// 1 and 2 carry the member's name and level.
							piwikTracker.setUserId(detail.getString("member_card_number"));

							org.matomo.sdk.extra.CustomVariables customVariables = new org.matomo.sdk.extra.CustomVariables();

							customVariables.put(1, "Member_Name", detail.getString("customer_name"));
							customVariables.put(2, "Member_Level", detail.getString("member_level"));
							piwikTracker.track(customVariables.toVisitVariables());

							Boolean tipsBox = false;
							Boolean mobileTipsBox = false;
							Boolean passwordTemporary = false;
							Boolean showCardExpiryTipsBoxConfirmation = false;

							// Each flag is an int where only 1 means true; a missing flag key
							// throws before any preference is written, so the token is not stored
							// and showError reports the key.
							if (detail.getInt("show_tips_box") == 1) {
								tipsBox = true;
							}

							if (detail.getInt("show_mobile_tips_box") == 1) {
								mobileTipsBox = true;
							}

							if(detail.getInt("password_temporary") == 1){
								passwordTemporary = true;
							}

							if(detail.getInt("show_close_expiry_notice") == 1)
							{
								showCardExpiryTipsBoxConfirmation	= true;
							}

							// The token is read with get().toString(), so any JSON type is
							// accepted; each detail key read below must exist, or the remaining
							// writes stop at the first missing one.
							preferences.setToken(response.get("token").toString());
							preferences.setAreaCode(detail.getString("area_code"));
							preferences.setMemberCardNumber(detail.getString("member_card_number"));
							preferences.setEmail(detail.getString("email"));
							preferences.setDisplayName(detail.getString("display_name"));
							detail.getString("point");
							preferences.setAreaCode(detail.getString("area_code"));
							preferences.setTelephone(detail.getString("telephone"));
							preferences.setShowProfileTip(tipsBox);
							preferences.setMemberBlack(detail.getString("member_black"));

							FragmentActivity activity = getHostActivity();

							// show_mobile_tips_box picks the next step: when set, onLoginResult
							// gets the temporary-password and profile-tip flags, otherwise
							// navigateAfterLogin runs; a host of another type receives RESULT_OK
							// and is finished.
							if (activity instanceof BaseActivity) {
								if(mobileTipsBox) {
                                    ((BaseActivity) activity).onLoginResult(passwordTemporary, tipsBox);
                                }
								else {
                                    ((BaseActivity) activity).navigateAfterLogin();
                                }
							} else if(activity instanceof LoginActivity) {
								if(mobileTipsBox) {
                                    ((LoginActivity) activity).onLoginResult(passwordTemporary, tipsBox);
                                }
								else {
                                    ((LoginActivity) activity).navigateAfterLogin();
                                }
							} else {
								getHostActivity().setResult(Activity.RESULT_OK);
								getHostActivity().finish();
							}
						}
					}
				} catch (JSONException e) {
					showError(e.getMessage());
				}
			}
		});


	}

	/**
	 * Shows the message in a dialog whose OK button only closes it.
	 */
	private void showError(String error) {
		new AlertDialog.Builder(getHostActivity())
				.setMessage(error)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				})
				.show();
	}

	/**
	 * Null, empty or whitespace-only text and the literal word "null" after trimming all count as
	 * blank: " null " is blank, "nulls" is not.
	 */
	public static boolean isBlankText(String text) {
		if (text == null || text.trim().equals("null") || text.trim().length() <= 0) {
			return true;
		}
		return false;
	}

}
