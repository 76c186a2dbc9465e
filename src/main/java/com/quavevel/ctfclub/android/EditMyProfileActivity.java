/*
 * Lets a signed-in member view and edit their profile. onCreate binds the form and calls
 * loadOptions, which fetches the option lists (age groups, area codes, countries, maritals,
 * languages) and only then calls loadMemberInfo, so stored ids can be turned into spinner
 * positions. Member info fills the form, locks the fixed fields and stores pending country, state,
 * city and district ids. Each address spinner pick then loads the next level from getArea through
 * loadStates, loadCities and loadDistricts. saveProfile posts the editable fields, sending a
 * pending address id until that level's spinner reports a pick, and shows per-field server errors
 * next to their inputs.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.CircleAnimatorView;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.quavevel.ctfclub.android.util.PrefixEditText;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class EditMyProfileActivity extends BaseActivity {
	protected TextView firstNameView, lastNameView;
	protected EditText  areaCodeInput;
	protected TextView areaCodeError;
	protected LinearLayout areaCodeControl;
	protected ImageView areaCodeLine;
	protected AppCompatSpinner areaCodeSpinner;
	protected ImageButton areaCodeButton;
	protected TextView telephoneError;
	protected PrefixEditText telephoneInput, birthdayInput;
	protected LinearLayout birthdayErrorLayout;
	protected LinearLayout birthdayDayLine, birthdayDayControl;
	protected TextView birthdayDayError;
	protected AppCompatSpinner birthdayDaySpinner;
	protected ImageButton birthdayDayButton;
	protected TextView birthdayMonthError;
	protected AppCompatSpinner birthdayMonthSpinner;
	protected ImageButton birthdayMonthButton;
	protected PrefixEditText emailInput;
	protected TextView emailError;
	protected PrefixEditText addressInput, postalCodeInput;
	protected AppCompatSpinner ageGroupSpinner,maritalSpinner;
	protected NestedScrollView scrollView;
	protected RadioButton titleMrButton, titleMsButton, titleMrsButton, titleDoctorButton;
	protected TextView cardNoView,completeLevelView;
	protected PrefixEditText surnameInput, givenNameInput;

	protected List<String> ageGroupNames;
	protected List<String> birthdayDayNames;
	protected List<String> birthdayMonthNames;
	protected List<String> maritalNames;
	protected List<String> languageNames;
	protected List<String> countryNames;
	protected List<String> stateNames;
	protected List<String> cityNames;
	protected List<String> districtNames;
	protected List<String> areaCodeNames;
	protected ImageButton maritalButton;
	protected AppCompatSpinner countrySpinner;
	protected ImageButton countryButton;
	protected AppCompatSpinner stateSpinner;
	protected ImageButton stateButton;
	protected AppCompatSpinner citySpinner;
	protected ImageButton cityButton;
	protected AppCompatSpinner districtSpinner;
	protected ImageButton districtButton;
	protected AppCompatSpinner languageSpinner;
	protected ImageButton languageButton;
	protected Button modifyPasswordButton;
	protected RadioButton subscribePhoneButton, subscribeEmailButton, subscribeMessageButton, subscribeMailButton;
	protected Button saveButton, cancelButton;
	protected Button backButton;
	private Button verifyTelButton;
	private TextView ecprDataView;

	/**
	 * Server option objects kept in list order. For age groups, area codes and languages a spinner
	 * position indexes the array directly; the other lists are shown after a leading placeholder
	 * row, so position p maps to entry p - 1.
	 */
	protected JSONArray ageGroups;
	protected JSONArray areaCodes;
	protected JSONArray maritals;
	protected JSONArray languages;
	protected JSONArray countries;
	protected JSONArray states;
	protected JSONArray cities;
	protected JSONArray districtList;
	/**
	 * Plain flags set to false; nothing in this class reads or changes them.
	 */
	private Boolean dataLoaded = false;
	private Boolean dataChanged = false;

	/**
	 * Address ids from member info. While non-zero, saveProfile sends the id instead of reading
	 * that level's spinner, and the list loader uses it to preselect the matching row. Each is
	 * reset to 0 when its spinner reports a pick past the placeholder (for districts, any pick);
	 * from then on the spinner's value is sent.
	 */
	private int countryId = 0;
	private int stateId = 0;
	private int cityId = 0;
	private int districtId = 0;

	/**
	 * Display names for the stored address ids, copied from member info beside each id.
	 */
	private String countryText = "";
	private String stateText = "";
	private String cityText = "";
	private String districtText = "";

	/**
	 * Mirror the four contact checkboxes. subscribeClickListener flips them on each click and
	 * saveProfile sends each one as "1" or "0".
	 */
	protected Boolean subscribedPhone = false;
	protected Boolean subscribedEmail = false;
	protected Boolean subscribedMessage = false;
	protected Boolean subscribedMail = false;

	/**
	 * Set by titleClickListener to the code of the clicked title button.
	 */
	private int titleId = 0;
	/**
	 * Start false and become true only when member info says the value may still change;
	 * saveProfile posts birthday or telephone params only while the matching flag is true.
	 */
	Boolean birthdayEditable = false;
    Boolean telephoneEditable = false;
	private CircleAnimatorView progressView;
	/**
	 * Completion percentage parsed from member info. It stays 0 until that response arrives, so a
	 * ring shown earlier animates to 0.
	 */
	private int infoPercent = 0;
	/**
	 * Screen width in pixels and the display density factor, cached once during onCreate.
	 */
	int screenWidth;
	float density;
	/**
	 * Set by the first field error of a save so only that error scrolls the form into view;
	 * clearErrors resets it before each save.
	 */
	Boolean errorScrolled = false;
	private Button downloadButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_my_profile);
		// Reports a view of this screen, titled with the localized page name, to the tracker held
		// by the application object.
		Tracker tracker = ((CustomApplication) getApplication()).getTracker();
		TrackHelper.track().screen("edit_profile").title(getResources().getString(R.string.profile_edit_my_profile)).with(tracker);
		initToolbar();
		initNavigation();

		// Title buttons share titleClickListener, which makes the four behave as one single-choice
		// group.
		scrollView = findViewById(R.id.edit_sv_main);
		titleMrButton = findViewById(R.id.reg_radio_btn_mr);
		titleMrButton.setOnClickListener(titleClickListener);
		titleMsButton = findViewById(R.id.reg_radio_btn_ms);
		titleMsButton.setOnClickListener(titleClickListener);
		titleMrsButton = findViewById(R.id.reg_radio_btn_mrs);
		titleMrsButton.setOnClickListener(titleClickListener);
		titleDoctorButton = findViewById(R.id.reg_radio_btn_doctor);
		titleDoctorButton.setOnClickListener(titleClickListener);

		cardNoView = findViewById(R.id.edit_card_no);
		completeLevelView = findViewById(R.id.edt_txt_complete_level);
		surnameInput = findViewById(R.id.edit_txt_surname);
		givenNameInput = findViewById(R.id.edit_txt_name);
		firstNameView = findViewById(R.id.edit_txt_eng_firstname);
		lastNameView = findViewById(R.id.edit_txt_eng_lastname);
		areaCodeInput = findViewById(R.id.edit_txt_area_code);
		areaCodeError = findViewById(R.id.edit_ti_post_code);
		areaCodeControl = findViewById(R.id.edit_ll_post_code_control);
		areaCodeLine = findViewById(R.id.edit_img_post_code_line);
		areaCodeSpinner = findViewById(R.id.edit_spinner_post_code);
		areaCodeButton = findViewById(R.id.edit_btn_post_code);
		// Each arrow button opens the spinner beside it by clicking it; the same pattern repeats
		// for the other spinner and button pairs below.
		areaCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				areaCodeSpinner.performClick();
			}
		});
		// Picking any area code clears the area-code error left by a failed save.
		areaCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				areaCodeError.setText(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		telephoneError = findViewById(R.id.edit_ti_telephone);
		telephoneInput = findViewById(R.id.edit_txt_telephone);
        verifyTelButton = findViewById(R.id.edit_bt_verify_tel);
        // A missing extra counts as true, so the verify button shows unless the caller passes
        // false.
        if(getIntent().getBooleanExtra("needValidateMobile",true)){
            verifyTelButton.setVisibility(View.VISIBLE);
        }else{
            verifyTelButton.setVisibility(View.GONE);
        }
        verifyTelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMobileVerification(false,true);
            }
        });
		birthdayInput = findViewById(R.id.edit_txt_birthday);
		birthdayDayLine = findViewById(R.id.edit_ll_birthday_day_line);
		birthdayDayControl = findViewById(R.id.edit_ll_birthday_day_control);
		birthdayErrorLayout = findViewById(R.id.edit_ll_birth_err);
		birthdayDayError = findViewById(R.id.edit_text_err_birth_day);
		birthdayDaySpinner = findViewById(R.id.edit_spinner_birthday_day);
		birthdayDayButton = findViewById(R.id.edit_btn_birthday_day);
		birthdayDayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				birthdayDaySpinner.performClick();
			}
		});
		// Picking a day clears the day error, which also removes the edit notice loadMemberInfo
		// puts in that view.
		birthdayDaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				birthdayDayError.setText(null);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		birthdayMonthError = findViewById(R.id.edit_text_err_birth_month);
		birthdayMonthSpinner = findViewById(R.id.edit_spinner_birthday_month);
		birthdayMonthButton = findViewById(R.id.edit_btn_birthday_month);
		birthdayMonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				birthdayMonthSpinner.performClick();
			}
		});
		// Picking a month clears only the month error text.
		birthdayMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				birthdayMonthError.setText(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		emailInput = findViewById(R.id.edit_txt_email);
		emailError = findViewById(R.id.edit_text_err_email);
		addressInput = findViewById(R.id.edit_txt_mail_address);
		postalCodeInput = findViewById(R.id.edit_txt_mail_code);
		subscribePhoneButton = findViewById(R.id.edit_radio_btn_contact_phone);
		subscribePhoneButton.setOnClickListener(subscribeClickListener);
		subscribeEmailButton = findViewById(R.id.edit_radio_btn_contact_email);
		subscribeEmailButton.setOnClickListener(subscribeClickListener);
		subscribeMessageButton = findViewById(R.id.edit_radio_btn_contact_message);
		subscribeMessageButton.setOnClickListener(subscribeClickListener);
		subscribeMailButton = findViewById(R.id.edit_radio_btn_contact_mail);
		subscribeMailButton.setOnClickListener(subscribeClickListener);
		ecprDataView = findViewById(R.id.myprofile_ecpridata_view);
		ageGroupSpinner = findViewById(R.id.edit_spinner_age_range);
		// After each selection the first child, the view showing the current choice, is recolored
		// black.
		ageGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		maritalSpinner = findViewById(R.id.edit_spinner_marriage);
		maritalButton = findViewById(R.id.edit_btn_marriage);
		// The marital spinner is hidden from the start; its button still clicks it.
		maritalSpinner.setVisibility(View.GONE);
		maritalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				maritalSpinner.performClick();
			}
		});
		countrySpinner = findViewById(R.id.reg_spinner_country);
		countryButton = findViewById(R.id.reg_btn_country);
		countryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countrySpinner.performClick();
			}
		});
		stateSpinner = findViewById(R.id.reg_spinner_state);
		stateButton = findViewById(R.id.reg_btn_state);
		stateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stateSpinner.performClick();
			}
		});
		citySpinner = findViewById(R.id.reg_spinner_city);
		cityButton = findViewById(R.id.reg_btn_city);
		cityButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				citySpinner.performClick();
			}
		});
		districtSpinner = findViewById(R.id.reg_spinner_district);
		districtButton = findViewById(R.id.reg_btn_district);
		districtButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				districtSpinner.performClick();
			}
		});
		languageSpinner = findViewById(R.id.edit_spinner_language);
		languageButton = findViewById(R.id.edit_btn_language);
		languageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				languageSpinner.performClick();
			}
		});
		// Cancel leaves through goHome, while the back button only finishes this activity.
		cancelButton = findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goHome();
			}
		});
		saveButton = findViewById(R.id.btn_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveProfile();
			}
		});
		backButton = findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Each click adds a new ModifyPasswordFragment into the container view without removing
		// earlier ones.
		modifyPasswordButton = findViewById(R.id.edit_btn_modify_password);
		modifyPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getSupportFragmentManager().beginTransaction().add(R.id.container, new ModifyPasswordFragment())
						.commit();
			}
		});
		FrameLayout layout = findViewById(R.id.activity_register_frame);
		ViewTreeObserver vto = layout.getViewTreeObserver();
		// Runs on every layout pass so the country and language dropdowns open just below their
		// spinner and span spinner plus arrow button; a 300 px spinner with a 60 px button gets a
		// 360 px wide dropdown.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				countrySpinner.setDropDownVerticalOffset(countrySpinner.getHeight());
				countrySpinner.setDropDownWidth(countrySpinner.getWidth() + countryButton.getWidth());
				languageSpinner.setDropDownVerticalOffset(languageSpinner.getHeight());
				languageSpinner.setDropDownWidth(languageSpinner.getWidth() + languageButton.getWidth());
			}
		});
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		density = getResources().getDisplayMetrics().density;

		// Sets the completion ring's progress color, ring width and background circle color.
		progressView = this.findViewById(R.id.edit_progress_info);
		progressView.setCircleProgressColor(0xFFACB3BD);
		progressView.setRoundWidth(65);
		progressView.setCircleColor(0xFFD9D4CE);

		// Animates the completion ring up to infoPercent when it comes into view and resets it to
		// 0 when it scrolls out, so each return into view replays the animation. The zero-progress
		// and not-animating checks keep a visible ring from restarting on every scroll event.
		scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				Rect rect = new Rect();
				boolean visibility = progressView.getGlobalVisibleRect(rect);
				boolean animating = progressView.isAnimating();
				if (visibility && !animating && progressView.getProgress() == 0) {
					Logger.d("BaseWebActivity", "progress = " + infoPercent);
					progressView.setProgress(infoPercent);
				}

				if (!visibility && progressView.getProgress() > 0) {
					Logger.d("BaseWebActivity", "set 0");
					progressView.setProgress(0);
				}
			}
		});

		downloadButton = findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Opens the PDF form on the API host with ACTION_VIEW in whatever app handles
					// the link; NEW_TASK starts that app in its own task.
					Uri uri = Uri.parse(ApiConfig.BASE_URL + "/image/ctf-form-2.pdf");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception e) {

				}
			}
		});

		// Runs after every view is bound because the option callbacks fill the spinners and then
		// start loadMemberInfo.
		watchTelephoneInput();
		loadOptions();
		// Applies the font asset at this path to the views under rootView.
		applyFont(this,rootView,"fonts/gothambook.ttf");
	}
	/**
	 * Any change to the telephone text, including the text loadMemberInfo sets, hides the
	 * telephone error from the last save.
	 */
	private void watchTelephoneInput(){
		telephoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				telephoneError.setText(null);
				telephoneError.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Area codes have no placeholder row, so position 3 reads areaCodes[3].id. A JSONException,
	 * for example from a missing id or a position outside the array, yields "0".
	 */
	private String getAreaCodeId() {
		String id;
		try {
			id = areaCodes.getJSONObject(areaCodeSpinner.getSelectedItemPosition()).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			id = "0";
		}
		return id;
	}

	/**
	 * Day labels are a placeholder followed by 01 to 31, so the position is the day number:
	 * position 7, shown as "07", sends "7" and the placeholder sends "0".
	 */
	private String getBirthdayDay() {
		return birthdayDaySpinner.getSelectedItemPosition() == 0 ? "0" : String.valueOf(birthdayDaySpinner.getSelectedItemPosition());
	}

	/**
	 * Month labels are a placeholder followed by January to December, so position 4 sends "4" for
	 * April.
	 */
	private String getBirthdayMonth() {
		return birthdayMonthSpinner.getSelectedItemPosition() == 0 ? "0" : String.valueOf(birthdayMonthSpinner.getSelectedItemPosition());
	}

	/**
	 * Position 0 means no choice and sends "0"; position p reads maritals[p - 1], which is why
	 * loadMemberInfo selects j + 1 for entry j.
	 */
	private String getMaritalId() {
		String id;
		try {
			id = maritalSpinner.getSelectedItemPosition() == 0 ? "0" : maritals.getJSONObject(
					maritalSpinner.getSelectedItemPosition() - 1)
					.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			id = "0";
		}
		return id;
	}

	/**
	 * The country list begins with the placeholder, so position 2 reads countries[1].id and the
	 * placeholder sends "0". Unlike the lower levels, no visibility check is made here.
	 */
	private String getCountry() {
		String country;
		try {
			country = countrySpinner.getSelectedItemPosition() == 0 ? "0" : countries.getJSONObject(
					countrySpinner.getSelectedItemPosition() - 1).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			country = "0";
		}
		return country;
	}

	private String getState() {
		String state;
		try {
			// A null states array means no country was ever expanded. It is sent as "0" instead of
			// throwing, as is a level hidden because a level above it changed.
			state = states == null || stateSpinner.getVisibility() != View.VISIBLE
					|| stateSpinner.getSelectedItemPosition() == 0 ? "0" : states.getJSONObject(
					stateSpinner.getSelectedItemPosition() - 1).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			state = "0";
		}
		return state;
	}

	private String getCityId() {
		String cityId = "0";
		try {
			// The condition is reversed compared with the sibling getters, but the result is the
			// same: "0" when cities is null, the level is hidden or the placeholder is selected.
			cityId = cities != null && citySpinner.getVisibility() == View.VISIBLE
					&& citySpinner.getSelectedItemPosition() != 0 ? cities.getJSONObject(
					citySpinner.getSelectedItemPosition() - 1).getString("id") : "0";
		} catch (JSONException e) {
			e.printStackTrace();
			cityId = "0";
		}
		return cityId;
	}

	/**
	 * Same rule as getState, one level down: "0" when no district list has arrived, the level is
	 * hidden or the placeholder is picked; otherwise districtList[p - 1].id.
	 */
	private String getDistrictId() {
		String id = null;
		try {
			id = districtList == null || districtSpinner.getVisibility() != View.VISIBLE
					|| districtSpinner.getSelectedItemPosition() == 0 ? "0" : districtList.getJSONObject(
					districtSpinner.getSelectedItemPosition() - 1).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			id = "0";
		}
		return id;
	}

	/**
	 * Languages have no placeholder row, so the position indexes languages directly; a
	 * JSONException yields "0".
	 */
	private String getLanguage() {
		String id;
		try {
			id = languages.getJSONObject(languageSpinner.getSelectedItemPosition()).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
			id = "0";
		}
		return id;
	}

	/**
	 * Posts the session token to getMemberInfo and fills the form from the member object. It needs
	 * the option arrays set by loadOptions: each id lookup loop stops at once on a null array,
	 * which would leave its spinner at the default.
	 */
	protected void loadMemberInfo() {
		RequestParams params = new RequestParams();
		params.add("token", sessionManager.getToken());
		ApiClient.post(ApiConfig.BASE_URL + "?route=api2/member2/getMemberInfo", params, new JsonResponseHandler(this, true) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Logger.d("BaseWebActivity", "memberinfo = " + response);
					String status = response.getString("status");
					if (status.equalsIgnoreCase("success")) {
						JSONObject jsonMember = response.getJSONObject("member");
						cardNoView.setText(getResources().getString(R.string.edit_card_no) + "  " + jsonMember.getString("member_card_number"));
						// The raw info_per string is parsed for the ring and also shown, with a
						// percent sign, as the completion level.
						infoPercent = Integer.valueOf(jsonMember.getString("info_per"));
						// performClick runs titleClickListener at once so the stored title shows
						// checked; all four buttons are then disabled so the title can't be
						// changed here.
						if (jsonMember.getString("title").equals("1")) {
							titleMrButton.performClick();
						} else if (jsonMember.getString("title").equals("2")) {
							titleMsButton.performClick();
						} else if (jsonMember.getString("title").equals("3")) {
							titleMrsButton.performClick();
						} else if (jsonMember.getString("title").equals("4")) {
							titleDoctorButton.performClick();
						}
						// An empty message hides this view; any other text is shown in it.
						if (jsonMember.getString("text_lorem_message").equals("")) {
							ecprDataView.setVisibility(View.GONE);
						} else {
							ecprDataView.setText(jsonMember.getString("text_lorem_message"));
						}
						titleMrButton.setEnabled(false);
						titleMsButton.setEnabled(false);
						titleMrsButton.setEnabled(false);
						titleDoctorButton.setEnabled(false);
						completeLevelView.setText(jsonMember.getString("info_per") + "%");
						// Real and English names are shown read-only.
						surnameInput.setText(":  " + jsonMember.getString("realname_last"));
						surnameInput.setEnabled(false);
						givenNameInput.setText(":  " + jsonMember.getString("realname_first"));
						givenNameInput.setEnabled(false);
						firstNameView.setText("  " + jsonMember.getString("firstname"));
						firstNameView.setEnabled(false);
						lastNameView.setText("  " + jsonMember.getString("lastname"));
						lastNameView.setEnabled(false);

						// telephone_validate "0" marks the number as still editable: the area-code
						// text hides and the spinner selects the stored area code. Otherwise the
						// stored area code text is shown, the spinner control and line are hidden
						// and the telephone input is disabled and grayed.
						if (jsonMember.getString("telephone_validate").equals("0")) {
							telephoneEditable = true;
						}
						if (telephoneEditable) {
							areaCodeInput.setVisibility(View.GONE);
							if (!jsonMember.getString("area_code").equals("")) {
								Integer areaId = Integer.valueOf(jsonMember.getString("area_code"));
								// Linear search by id. Setting j to the length ends the loop after
								// the first match; with no match the spinner keeps the default
								// chosen in loadOptions.
								for (int j = 0; areaCodes != null && j < areaCodes.length(); j++) {
									JSONObject area = areaCodes.getJSONObject(j);
									if (area != null) {
										if (areaId == area.getInt("id")) {
											areaCodeSpinner.setSelection(j);
											j = areaCodes.length();
										}
									}
								}
							}
						} else {
							areaCodeInput.setText(jsonMember.getString("area_code_text"));
							areaCodeInput.setEnabled(false);
                            areaCodeControl.setVisibility(View.GONE);
                            areaCodeLine.setVisibility(View.GONE);
                            telephoneInput.setEnabled(false);
							telephoneInput.setBackgroundColor(getResources().getColor(R.color.light_gray));
						}
						telephoneInput.setText(jsonMember.getString("telephone"));

						// birthday_change "0" keeps the birthday editable. The stored numbers are
						// used as positions because the placeholder fills position 0, so
						// birthday_month 4 selects April. The day error view is reused for the
						// edit notice and the month error is hidden so only the notice shows.
						if (jsonMember.getString("birthday_change").equals("0")) {
							birthdayEditable = true;
						}
						if (birthdayEditable) {
							birthdayInput.setVisibility(View.GONE);
							if (!jsonMember.getString("birthday_month").equals("")) {
								birthdayMonthSpinner.setSelection(jsonMember.getInt("birthday_month"));
							}
							if (!jsonMember.getString("birthday_day").equals("")) {
								birthdayDaySpinner.setSelection(jsonMember.getInt("birthday_day"));
							}
							birthdayDayError.setText(getString(R.string.brithday_edit_notice));
							birthdayErrorLayout.setVisibility(View.VISIBLE);
							birthdayMonthError.setVisibility(View.GONE);
						} else {
							birthdayInput.setText(":  " + jsonMember.getString("birthday_text"));
							birthdayDayControl.setVisibility(View.GONE);
							birthdayDayLine.setVisibility(View.GONE);
							birthdayInput.setEnabled(false);
						}
						// Age groups have no placeholder, so entry j is selected at position j;
						// the spinner is then locked either way.
						if (!jsonMember.getString("age_group").equals("")) {
							Integer ageId = Integer.valueOf(jsonMember.getString("age_group"));
							for (int j = 0; ageGroups != null && j < ageGroups.length(); j++) {
								JSONObject group = ageGroups.getJSONObject(j);
								if (group != null) {
									if (ageId == group.getInt("id")) {
										ageGroupSpinner.setSelection(j);
										j = ageGroups.length();
									}
								}
							}
						}
						ageGroupSpinner.setEnabled(false);
						// A stored email is shown and locked; an empty one leaves the field
						// editable so the member can add one.
						if (!"".equals(jsonMember.getString("email"))) {
							emailInput.setText("  " + jsonMember.getString("email"));
							emailInput.setEnabled(false);
						}
						if (!jsonMember.getString("material_state").equals("")) {
							Integer matId = Integer.valueOf(jsonMember.getString("material_state"));
							for (int j = 0; maritals != null && j < maritals.length(); j++) {
								JSONObject mat = maritals.getJSONObject(j);
								if (mat != null) {
									if (matId == mat.getInt("id")) {
										// j + 1 skips the marital spinner's "none" position, as
										// getMaritalId expects.
										maritalSpinner.setSelection(j + 1);
										j = maritals.length();
									}
								}
							}
						}

						// Selecting the stored country at j + 1 makes the country listener load
						// its states. That response arrives after this method has stored stateId,
						// cityId and districtId below, so each list as it arrives can preselect
						// the stored row and start the next level.
						if (!jsonMember.getString("address_country_id").equals("")) {
							countryId = Integer.valueOf(jsonMember.getString("address_country_id"));
							countryText = jsonMember.getString("address_country_text");
							for (int j = 0; countries != null && j < countries.length(); j++) {
								JSONObject c = countries.getJSONObject(j);
								if (c != null) {
									if (countryId == c.getInt("id")) {
										countrySpinner.setSelection(j + 1);
										j = countries.length();
									}
								}
							}
						}
						// An empty id string leaves that level's pending id at 0, so saveProfile
						// reads its spinner instead.
						if (!jsonMember.getString("address_zone_id").equals("")) {
							stateId = Integer.valueOf(jsonMember.getString("address_zone_id"));
							stateText = jsonMember.getString("address_zone_text");
						}
						if (!jsonMember.getString("address_city_id").equals("")) {
							cityId = Integer.valueOf(jsonMember.getString("address_city_id"));
							cityText = jsonMember.getString("address_city_text");
						}
						if (!jsonMember.getString("address_county_id").equals("")) {
							districtId = Integer.valueOf(jsonMember.getString("address_county_id"));
							districtText = jsonMember.getString("address_county_text");
						}
						// Address and postcode are shown after two spaces; saveProfile trims them
						// off again.
						addressInput.setText("  " + jsonMember.getString("address"));
						postalCodeInput.setText("  " + jsonMember.getString("postcode"));
						if (!jsonMember.getString("language").equals("")) {
							Integer langId = Integer.valueOf(jsonMember.getString("language"));
							Logger.d("BaseWebActivity", "id = " + langId);
							for (int j = 0; languages != null && j < languages.length(); j++) {
								JSONObject l = languages.getJSONObject(j);
								if (l != null) {
									if (langId == l.getInt("id")) {
										languageSpinner.setSelection(j);
										j = languages.length();
									}
								}
							}
						}

						if ((countryId != 0 && stateId != 0 && cityId != 0 && districtId == 0)
								|| (countryId != 0 && stateId != 0 && cityId == 0 && districtId == 0)
								|| (countryId != 0 && stateId == 0 && cityId == 0 && districtId == 0)
								|| (countryId == 0 && stateId == 0 && cityId == 0 && districtId == 0)) {
						}
						// performClick runs subscribeClickListener, which flips the flag from
						// false to true and draws the ticked box; the assignment that follows
						// keeps it true.
						if (jsonMember.getString("subscription_phone").equals("1")) {
							subscribePhoneButton.performClick();
							subscribedPhone = true;
						}
						if (jsonMember.getString("subscription_email").equals("1")) {
							subscribeEmailButton.performClick();
							subscribedEmail = true;
						}
						if (jsonMember.getString("subscription_message").equals("1")) {
							subscribeMessageButton.performClick();
							subscribedMessage = true;
						}
						if (jsonMember.getString("subscription_mail").equals("1")) {
							subscribeMailButton.performClick();
							subscribedMail = true;
						}
					} else {
						// Status "login" shows the server text and, on OK, logs out and goes home;
						// any other non-success status shows its error in a plain dialog.
						if (status.equalsIgnoreCase("login")) {
							AlertDialog alertDialog = new AlertDialog.Builder(EditMyProfileActivity.this).setMessage(
									response.getString("error"))
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											logout();
											goHome();
										}
									})
									.show();
						} else {
							showErrorDialog(response.getString("error"));
						}
					}
				} catch (JSONException e) {
					// A missing or badly typed key anywhere above stops filling the form and shows
					// the exception message.
					showErrorDialog(e.getMessage());
				}
			}
		});
	}

	/**
	 * Posts the editable fields to the edit route with the session token.
	 */
	protected void saveProfile() {
		clearErrors();
		// The save button is re-enabled when the request finishes, whether it succeeded or failed.
		saveButton.setEnabled(false);
		RequestParams params = new RequestParams();
		params.add("token", sessionManager.getToken());
		params.add("email", emailInput.getText().toString().trim());
		params.add("material_state", getMaritalId());
		// Each address level sends its pending id while non-zero and reads its spinner otherwise.
		// With a stored cityId of 12 and no city picked yet, address_city_id is "12"; once the
		// user picks the third city, cityId is 0 and getCityId returns cities[2].id.
		if (countryId == 0) {
			params.add("address_country_id", getCountry());
		} else {
			params.add("address_country_id", String.valueOf(countryId));
		}
		if (stateId == 0) {
			params.add("address_zone_id", getState());
		} else {
			params.add("address_zone_id", String.valueOf(stateId));
		}
		if (cityId == 0) {
			params.add("address_city_id", getCityId());
		} else {
			params.add("address_city_id", String.valueOf(cityId));
		}
		if (districtId == 0) {
			params.add("address_county_id", getDistrictId());
		} else {
			params.add("address_county_id", String.valueOf(districtId));
		}
		params.add("address", addressInput.getText().toString().trim());
		params.add("postal_code", postalCodeInput.getText().toString().trim());
		// Telephone and birthday are posted only when loadMemberInfo marked them editable, so
		// locked values are left out.
		if (telephoneEditable) {
			params.add("area_code", getAreaCodeId());
			params.add("telephone", telephoneInput.getText().toString().trim());
		}
		if (birthdayEditable) {
			params.add("birthday_day", getBirthdayDay());
			params.add("birthday_month", getBirthdayMonth());
		}
		params.add("languages", getLanguage());
		params.add("subscription_phone", subscribedPhone ? "1" : "0");
		params.add("subscription_email", subscribedEmail ? "1" : "0");
		params.add("subscription_message", subscribedMessage ? "1" : "0");
		params.add("subscription_mail", subscribedMail ? "1" : "0");
		ApiClient.post(ApiConfig.BASE_URL + "?route=api2/member2/edit", params, new JsonResponseHandler(this, true) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				super.onSuccess(statusCode, headers, jsonObject);
				Logger.d("BaseWebActivity", "jsonObject = " + jsonObject);
				try {
					String status = jsonObject.getString("status");
					// On success the server message is shown and OK closes the screen.
					if (status.equalsIgnoreCase("success")) {
						AlertDialog alertDialog = new AlertDialog.Builder(EditMyProfileActivity.this).setMessage(
								jsonObject.get("message").toString())
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										finish();
									}
								})
								.show();
					} else {
						if (status.equalsIgnoreCase("login")) {
							AlertDialog alertDialog = new AlertDialog.Builder(EditMyProfileActivity.this).setMessage(
									jsonObject.getString("error"))
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											logout();
											goHome();
										}
									})
									.show();
						} else {
							// Status "error" carries an all_error object keyed by field. Each
							// non-blank entry is shown beside its input, and the call order
							// decides which error scrolls into view: area code first, email last.
							// A missing all_error object throws and ends in the error dialog
							// below.
							if (jsonObject.getString("status").equals("error")) {
								JSONObject errorObjects = jsonObject.getJSONObject("all_error");
								String areaCode = errorObjects.optString("area_code");
								if (!isBlankValue(areaCode)) {
									showFieldError("area_code", areaCode);
								}
								String telephone = errorObjects.optString("telephone");
								if (!isBlankValue(telephone)) {
									showFieldError("telephone", telephone);
								}
								String birthdayMonth = errorObjects.optString("birthday_month");
								if (!isBlankValue(birthdayMonth)) {
									showFieldError("birthday_month", birthdayMonth);
								}
								String birthdayDay = errorObjects.optString("birthday_day");
								if (!isBlankValue(birthdayDay)) {
									showFieldError("birthday_day", birthdayDay);
								}
								String email = errorObjects.optString("email");
								if (!isBlankValue(email)) {
									showFieldError("email", email);
								}
							} else {
								showErrorDialog(jsonObject.getString("error"));
							}
						}
					}
				} catch (JSONException e) {
					showErrorDialog(e.getMessage());
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				saveButton.setEnabled(true);
			}
		});
	}

	/**
	 * Load States
	 */
	protected void loadStates(int position) {
		// Requests the child areas of a country from getArea. A pending countryId is used when
		// set; otherwise position p reads countries[p - 1]. The country listener clears countryId
		// before calling, so a user pick always uses the spinner's country.
		try {
			RequestParams params = new RequestParams();
			if (countryId != 0) {
				params.add("area_id", String.valueOf(countryId));
			} else {
				params.add("area_id", countries.getJSONObject(position - 1).getString("id"));
			}
			ApiClient.get(ApiConfig.BASE_URL + "?route=api2/member2/getArea", params, new JsonResponseHandler(this, true) {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
					super.onSuccess(statusCode, headers, jsonObject);
					try {
						// The new list replaces any earlier one, with the placeholder at position
						// 0; the loop below selects the row matching stateId at i + 1, leaving the
						// placeholder when none matches.
						states = jsonObject.getJSONArray("result");
						stateNames = new ArrayList<>();
						stateNames.add(getResources().getString(R.string.register_pls_select));
						for (int i = 0; states != null && i < states.length(); i++) {
							JSONObject state = states.getJSONObject(i);
							if (state != null) {

								stateNames.add(state.getString("name"));
							}
						}
						ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(EditMyProfileActivity.this,
								R.layout.spinner_item, stateNames);
						stateAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
						stateSpinner.setAdapter(stateAdapter);
						for (int i = 0; states != null && i < states.length(); i++) {
							JSONObject state = states.getJSONObject(i);
							if (state != null) {
								if (stateId == state.getInt("id")) {
									stateSpinner.setSelection(i + 1);
									i = states.length();
								}
							}
						}
						// A state pick hides the district level, shows the city level and loads
						// its cities; the placeholder hides the city level. Clearing stateId makes
						// saveProfile and loadCities use the spinner from then on.
						stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								districtSpinner.setVisibility(View.GONE);
								districtButton.setVisibility(View.GONE);
								if (position == 0) {
									citySpinner.setVisibility(View.GONE);
									cityButton.setVisibility(View.GONE);
								} else {
									citySpinner.setVisibility(View.VISIBLE);
									cityButton.setVisibility(View.VISIBLE);
									stateId = 0;
									loadCities(position);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load Cities
	 */
	protected void loadCities(int position) {
		// Same pattern one level down: a pending stateId is sent when set, otherwise states[p -
		// 1].id.
		try {
			RequestParams params = new RequestParams();
			if (stateId != 0) {
				params.add("area_id", String.valueOf(stateId));
			} else {
				params.add("area_id", states.getJSONObject(position - 1).getString("id"));
			}
			ApiClient.get(ApiConfig.BASE_URL + "?route=api2/member2/getArea", params,
					new JsonResponseHandler(this, false) {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
							super.onSuccess(statusCode, headers, jsonObject);
							try {
								// Rebuilds the city list behind the placeholder and preselects the
								// row matching cityId at i + 1.
								cities = jsonObject.getJSONArray("result");
								cityNames = new ArrayList<>();
								cityNames.add(getResources().getString(R.string.register_pls_select));
								for (int i = 0; cities != null && i < cities.length(); i++) {
									JSONObject city = cities.getJSONObject(i);
									if (city != null) {
										cityNames.add(city.getString("name"));
									}
								}
								ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(EditMyProfileActivity.this,
										R.layout.spinner_item, cityNames);
								cityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
								citySpinner.setAdapter(cityAdapter);
								for (int i = 0; cities != null && i < cities.length(); i++) {
									JSONObject city = cities.getJSONObject(i);
									if (city != null) {
										if (cityId == city.getInt("id")) {
											citySpinner.setSelection(i + 1);
											i = cities.length();
										}
									}
								}
								// A city pick shows the district level, clears cityId and loads
								// districts; the placeholder hides the district level.
								citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									@Override
									public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
										if (position == 0) {
											districtSpinner.setVisibility(View.GONE);
											districtButton.setVisibility(View.GONE);
										} else {
											districtSpinner.setVisibility(View.VISIBLE);
											districtButton.setVisibility(View.VISIBLE);
											cityId = 0;
											loadDistricts(position);
										}
									}

									@Override
									public void onNothingSelected(AdapterView<?> parent) {

									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load Districts
	 */
	protected void loadDistricts(int position) {
		// The last level: a pending cityId is sent when set, otherwise cities[p - 1].id.
		try {
			RequestParams params = new RequestParams();

			if (cityId != 0) {
				params.add("area_id", String.valueOf(cityId));
			} else {
				params.add("area_id", cities.getJSONObject(position - 1).getString("id"));
			}
			ApiClient.get(ApiConfig.BASE_URL + "?route=api2/member2/getArea", params,
					new JsonResponseHandler(this, true) {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
							super.onSuccess(statusCode, headers, jsonObject);
							try {
								// Rebuilds the district list behind the placeholder and preselects
								// the row matching districtId at i + 1.
								districtList = jsonObject.getJSONArray("result");
								districtNames = new ArrayList<>();
								districtNames.add(getResources().getString(R.string.register_pls_select));
								for (int i = 0; districtList != null && i < districtList.length(); i++) {
									JSONObject district = districtList.getJSONObject(i);
									if (district != null) {
										districtNames.add(district.getString("name"));
									}
								}
								ArrayAdapter<String> districtAdapter = new ArrayAdapter<String>(EditMyProfileActivity.this,
										R.layout.spinner_item, districtNames);
								districtAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
								districtSpinner.setAdapter(districtAdapter);
								for (int i = 0; districtList != null && i < districtList.length(); i++) {
									JSONObject district = districtList.getJSONObject(i);
									if (district != null) {
										if (districtId == district.getInt("id")) {
											districtSpinner.setSelection(i + 1);
											i = districtList.length();
										}
									}
								}
								districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									@Override
									public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
										// As for the upper levels: from now on the picked district is sent.
										districtId = 0;
									}

									@Override
									public void onNothingSelected(AdapterView<?> parent) {

									}
								});
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Load configuration options
	 */
	protected void loadOptions() {
		// Fetches all option lists in one request and builds an adapter for each spinner before
		// member info is requested.
		ApiClient.get(ApiConfig.BASE_URL + "?route=api2/member2/getOption", null, new JsonResponseHandler(this, true) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
				super.onSuccess(statusCode, headers, jsonObject);
				JSONObject option;
				try {
					// Age groups get no placeholder row, so loadMemberInfo selects entry j at
					// position j.
					ageGroups = jsonObject.getJSONArray("age_groups");
					ageGroupNames = new ArrayList<>();
					for (int i = 0; ageGroups != null && i < ageGroups.length(); i++) {
						option = ageGroups.getJSONObject(i);
						if (option != null) {
							ageGroupNames.add(option.getString("name"));
						}
					}
					ArrayAdapter<String> ageGroupAdapter = new ArrayAdapter<String>(EditMyProfileActivity.this,
							R.layout.spinner_item, ageGroupNames);
					ageGroupAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					ageGroupSpinner.setAdapter(ageGroupAdapter);
					// The default area code is the last entry whose name contains the given text,
					// or position 0 if none does; loadMemberInfo may select another.
					int defaultPosition = 0;
					areaCodes = jsonObject.getJSONArray("area_codes");
					areaCodeNames = new ArrayList<>();
					for (int i = 0; areaCodes != null && i < areaCodes.length(); i++) {
						option = areaCodes.getJSONObject(i);
						if (option != null) {
							areaCodeNames.add(option.getString("name"));
							if (option.getString("name").contains("(852)")) {
								defaultPosition = i;
							}
						}
					}
					ArrayAdapter<String> areaCodeAdapter = new ArrayAdapter<String>(EditMyProfileActivity.this,
							R.layout.spinner_item, areaCodeNames);
					areaCodeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					areaCodeSpinner.setAdapter(areaCodeAdapter);
					areaCodeSpinner.setSelection(defaultPosition);
					countries = jsonObject.getJSONArray("countries");
					countryNames = new ArrayList<>();
					countryNames.add(getResources().getString(R.string.register_pls_select));
					for (int i = 0; countries != null && i < countries.length(); i++) {
						option = countries.getJSONObject(i);
						if (option != null) {
							countryNames.add(option.getString("name"));
						}
					}
					ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(EditMyProfileActivity.this,
							R.layout.spinner_item, countryNames);
					countryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					countrySpinner.setAdapter(countryAdapter);
					// Any country pick hides the city and district levels. The placeholder also
					// hides the state level; a real country shows it, clears countryId and loads
					// states, so picking position 4 requests the areas under countries[3].
					countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							citySpinner.setVisibility(View.GONE);
							cityButton.setVisibility(View.GONE);
							districtSpinner.setVisibility(View.GONE);
							districtButton.setVisibility(View.GONE);
							if (position == 0) {
								stateSpinner.setVisibility(View.GONE);
								stateButton.setVisibility(View.GONE);
							} else {
								stateSpinner.setVisibility(View.VISIBLE);
								stateButton.setVisibility(View.VISIBLE);
								countryId = 0;
								loadStates(position);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					// Day labels are zero-padded to two digits, so 7 becomes "07" and 12 stays
					// "12"; with the placeholder first, each day sits at its own number.
					birthdayDayNames = new ArrayList<>();
					birthdayDayNames.add(getResources().getString(R.string.register_birthday_day));
					for (int i = 1; i <= 31; i++) {
						if (String.valueOf(i).length() == 1) {
							birthdayDayNames.add("0" + String.valueOf(i));
						} else {
							birthdayDayNames.add(String.valueOf(i));
						}
					}
					ArrayAdapter<String> birthdayDaysAdapter = new ArrayAdapter<String>(EditMyProfileActivity.this,
							R.layout.spinner_item, birthdayDayNames);
					birthdayDaysAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					birthdayDaySpinner.setAdapter(birthdayDaysAdapter);
					// The month placeholder comes first, so January is position 1 and December
					// position 12.
					birthdayMonthNames = new ArrayList<>();
					birthdayMonthNames.add(getResources().getString(R.string.register_birthday_month));
					birthdayMonthNames.add(getResources().getString(R.string.jan));
					birthdayMonthNames.add(getResources().getString(R.string.feb));
					birthdayMonthNames.add(getResources().getString(R.string.mar));
					birthdayMonthNames.add(getResources().getString(R.string.apr));
					birthdayMonthNames.add(getResources().getString(R.string.may));
					birthdayMonthNames.add(getResources().getString(R.string.jun));
					birthdayMonthNames.add(getResources().getString(R.string.jul));
					birthdayMonthNames.add(getResources().getString(R.string.aug));
					birthdayMonthNames.add(getResources().getString(R.string.sep));
					birthdayMonthNames.add(getResources().getString(R.string.oct));
					birthdayMonthNames.add(getResources().getString(R.string.nov));
					birthdayMonthNames.add(getResources().getString(R.string.dec));
					ArrayAdapter<String> birthdayMonthsAdapter = new ArrayAdapter<String>(EditMyProfileActivity.this,
							R.layout.spinner_item, birthdayMonthNames);
					birthdayMonthsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					birthdayMonthSpinner.setAdapter(birthdayMonthsAdapter);
					maritals = jsonObject.getJSONArray("maritals");
					// maritalNames stays empty and no adapter is set on maritalSpinner. The spinner is
					// hidden and never laid out, so the setSelection(j + 1) in loadMemberInfo stays its
					// selected position and getMaritalId sends the stored marital status.
					maritalNames = new ArrayList<>();
					languages = jsonObject.getJSONArray("languages");
					languageNames = new ArrayList<>();
					Logger.d("BaseWebActivity", "languages = " + languages);
					for (int i = 0; languages != null && i < languages.length(); i++) {
						option = languages.getJSONObject(i);
						if (option != null) {
							languageNames.add(option.getString("name"));
						}
					}
					ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(EditMyProfileActivity.this,
							R.layout.spinner_item, languageNames);
					languageAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
					languageSpinner.setAdapter(languageAdapter);
					// Called last, after every array is set, so member ids can be matched. A
					// missing option key throws before this line, and then member info is never
					// requested.
					loadMemberInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates menu_main into the options menu and returns true so the menu is shown.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unchecks all four title buttons and resets their empty drawable, then checks the clicked
	 * one, gives it the ticked drawable and records its code in titleId.
	 */
	View.OnClickListener titleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			titleMrButton.setChecked(false);
			titleMsButton.setChecked(false);
			titleMrsButton.setChecked(false);
			titleDoctorButton.setChecked(false);
			titleMrButton.setButtonDrawable(R.mipmap.radio_button);
			titleMsButton.setButtonDrawable(R.mipmap.radio_button);
			titleMrsButton.setButtonDrawable(R.mipmap.radio_button);
			titleDoctorButton.setButtonDrawable(R.mipmap.radio_button);

			if (view == titleMrButton) {
				titleMrButton.setChecked(true);
				titleMrButton.setButtonDrawable(R.mipmap.radio_button_yes);
				titleId = 1;
			} else if (view == titleMsButton) {
				titleMsButton.setChecked(true);
				titleMsButton.setButtonDrawable(R.mipmap.radio_button_yes);
				titleId = 3;
			} else if (view == titleMrsButton) {
				titleMrsButton.setChecked(true);
				titleMrsButton.setButtonDrawable(R.mipmap.radio_button_yes);
				titleId = 2;
			} else if (view == titleDoctorButton) {
				titleDoctorButton.setChecked(true);
				titleDoctorButton.setButtonDrawable(R.mipmap.radio_button_yes);
				titleId = 4;
			}
		}
	};
	/**
	 * The RadioButtons act as toggles: each click draws the box for the new state and then flips
	 * the matching flag, so a cleared box turns ticked and its flag becomes true.
	 */
	View.OnClickListener subscribeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == subscribePhoneButton) {
				if (!subscribedPhone) {
					subscribePhoneButton.setButtonDrawable(R.mipmap.checkbox_yes);
				} else {
					subscribePhoneButton.setButtonDrawable(R.mipmap.checkbox);
				}
				subscribedPhone = !subscribedPhone;
			} else if (view == subscribeEmailButton) {
				if (!subscribedEmail) {
					subscribeEmailButton.setButtonDrawable(R.mipmap.checkbox_yes);
				} else {
					subscribeEmailButton.setButtonDrawable(R.mipmap.checkbox);
				}
				subscribedEmail = !subscribedEmail;
			} else if (view == subscribeMessageButton) {
				if (!subscribedMessage) {
					subscribeMessageButton.setButtonDrawable(R.mipmap.checkbox_yes);
				} else {
					subscribeMessageButton.setButtonDrawable(R.mipmap.checkbox);
				}
				subscribedMessage = !subscribedMessage;
			} else if (view == subscribeMailButton) {
				if (!subscribedMail) {
					subscribeMailButton.setButtonDrawable(R.mipmap.checkbox_yes);
				} else {
					subscribeMailButton.setButtonDrawable(R.mipmap.checkbox);
				}
				subscribedMail = !subscribedMail;
			}
		}
	};

	/**
	 * Hides every per-field error and the birthday error row, and allows the next first error to
	 * scroll again.
	 */
	private void clearErrors() {
		errorScrolled = false;
		areaCodeError.setText(null);
		telephoneError.setText(null);
		areaCodeError.setVisibility(View.GONE);
		telephoneError.setVisibility(View.GONE);
		emailError.setText(null);
		emailError.setVisibility(View.GONE);
		birthdayMonthError.setText(null);
		birthdayDayError.setText(null);
		birthdayErrorLayout.setVisibility(View.GONE);
	}

	/**
	 * Keys match those in the server's all_error object; an unknown key changes nothing. Only the
	 * first error since clearErrors scrolls the form.
	 */
	private void showFieldError(String field, String message) {
		if (field.equals("area_code")) {
			areaCodeError.setText(message);
			areaCodeError.setVisibility(View.VISIBLE);
			// At a density of 2.0 the scroll target is the error view's top plus 1000 px.
			if (!errorScrolled) {
				// The offset is 500 dp, cast to pixels after multiplying by the density.
				scrollView.scrollTo(0, areaCodeError.getTop() + (int) (getResources().getDisplayMetrics().density * 500));
				errorScrolled = true;
			}
		}
		if (field.equals("telephone")) {
			telephoneError.setText(message);
			telephoneError.setVisibility(View.VISIBLE);
			if (!errorScrolled) {
				scrollView.scrollTo(0, telephoneError.getTop() + (int) (getResources().getDisplayMetrics().density * 500));
				errorScrolled = true;
			}
		}
		if (field.equals("birthday_month")) {
			birthdayMonthError.setText(message);
			// loadMemberInfo hides this view while the day error shows the edit notice.
			birthdayMonthError.setVisibility(View.VISIBLE);
			birthdayErrorLayout.setVisibility(View.VISIBLE);
			if (!errorScrolled) {
				scrollView.scrollTo(0, birthdayMonthError.getTop() + (int) (getResources().getDisplayMetrics().density * 500));
				errorScrolled = true;
			}
		}
		if (field.equals("birthday_day")) {
			birthdayDayError.setText(message);
			birthdayErrorLayout.setVisibility(View.VISIBLE);
			if (!errorScrolled) {
				scrollView.scrollTo(0, birthdayDayError.getTop() + (int) (getResources().getDisplayMetrics().density * 500));
				errorScrolled = true;
			}
		}
		if (field.equals("email")) {
			emailError.setText(message);
			emailError.setVisibility(View.VISIBLE);
			if (!errorScrolled) {
				scrollView.scrollTo(0, emailError.getTop() + (int) (getResources().getDisplayMetrics().density * 500));
				errorScrolled = true;
			}
		}
	}

	/**
	 * Shows the message in a dialog whose OK button only closes it.
	 */
	private void showErrorDialog(String errorMessage) {
		new AlertDialog.Builder(this).setMessage(errorMessage).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Blank means null, empty or whitespace only, or the text "null" after trimming; " null " is
	 * blank, while "Invalid email" is not.
	 */
	public static boolean isBlankValue(String value) {
		return value == null || value.trim().equals("null") || value.trim().length() <= 0;
	}
}
