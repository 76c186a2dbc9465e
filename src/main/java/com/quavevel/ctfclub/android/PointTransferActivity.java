/*
 * Runs a three-step point transfer. In step 1 the user types or scans a receiver's card number,
 * which is looked up on the server. Step 2 takes a whole-number point amount. Step 3 checks a
 * captcha and posts the transfer. The currentStep field holds the position and showStep redraws
 * the whole screen for it; the Next and Return buttons branch on that field to pick the forward
 * action or the previous step. Member info and a captcha load when the activity starts, and any
 * server reply with status "login" ends in logout and the login screen.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class PointTransferActivity extends BaseActivity {

	protected LinearLayout mainLayout;
	protected TextView nameText;
	protected TextView memberLevelText;
	protected TextView pointText;
	protected TextView memberNumberText;
	protected TextView step1Label;
	protected TextView step2Label;
	protected TextView step3Label;
	protected ImageView step1Image;
	protected ImageView step2Image;
	protected ImageView step3Image;
	/**
	 * Holds 1, 2 or 3 and changes only through showStep; the Next and Return click handlers read
	 * it to decide what a tap means.
	 */
	protected int currentStep = 1;
	protected LinearLayout step1Layout;
	protected TextView memberNoInput;
	protected LinearLayout step2And3Layout;
	protected TextView receiverText;
	protected TextView memberCardText;
	protected RelativeLayout step2Layout;
	protected TextView pointInput;
	protected TextView pointError;
	protected LinearLayout step3Layout;
	protected TextView transferPointText;
	protected Button qrCodeButton;
	protected Button scanButton;
	protected Button returnButton;
	protected Button nextButton;
	protected AppCompatEditText validationCodeInput;
	protected ImageButton validationCodeButton;
	protected TextView validationCodeError;
	/**
	 * Created once, on the first loadCaptchaImage call, and reused for every later captcha reload,
	 * so all loaded bitmaps land on the same button.
	 */
	private Target captchaTarget;
	/**
	 * Captcha id from the last getCaptcha reply, also used as the expected answer in
	 * submitTransfer. It stays null until the first reply arrives, and String.equals(null) is
	 * false, so any submit before then fails the check.
	 */
	private String captcha;
	/**
	 * Copied from the launching intent's "needValidateMobile" extra, defaulting to false; onResume
	 * reads it.
	 */
	private boolean needsMobileValidation = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_transfer);

		// Matomo tracking
		Tracker t = ((CustomApplication) getApplication()).getTracker();
		// Screen View
		TrackHelper.track().screen("point_transfer")
				.title(getResources().getString(R.string.profile_point_transfer)).with(t);

		initToolbar();
		initNavigation();
		needsMobileValidation = getIntent().getBooleanExtra("needValidateMobile", false);

		this.mainLayout = this
				.findViewById(R.id.linear_layout_main);
		this.nameText = this.findViewById(R.id.point_transfer_txt_name);
		this.memberLevelText = this
				.findViewById(R.id.point_transfer_member_level);
		this.pointText = this.findViewById(R.id.point_transfer_txt_point);
		this.memberNumberText = this
				.findViewById(R.id.point_transfer_txt_member_number);
		this.step1Label = this.findViewById(R.id.point_transfer_txt_step1);
		this.step2Label = this.findViewById(R.id.point_transfer_txt_step2);
		this.step3Label = this.findViewById(R.id.point_transfer_txt_step3);

		this.step1Layout = this.findViewById(R.id.lin_step1);
		this.memberNoInput = this
				.findViewById(R.id.point_transfer_txt_input_member_no);
		this.step2And3Layout = this.findViewById(R.id.lin_step2and3);
		this.receiverText = this.findViewById(R.id.txt_receiver);
		this.memberCardText = this.findViewById(R.id.txt_member_card);
		this.step2Layout = this.findViewById(R.id.lin_step2);
		this.pointInput = this.findViewById(R.id.txt_input_point);
		this.pointError = this.findViewById(R.id.txt_transfer_point_err);
		this.step3Layout = this.findViewById(R.id.lin_step3);
		this.transferPointText = this.findViewById(R.id.txt_transfer_point);
		this.step1Image = this
				.findViewById(R.id.point_transfer_img_step1);
		this.step2Image = this
				.findViewById(R.id.point_transfer_img_step2);
		this.step3Image = this
				.findViewById(R.id.point_transfer_img_step3);

		this.qrCodeButton = this.findViewById(R.id.point_transfer_btn_qr_code);
		this.scanButton = this.findViewById(R.id.point_transfer_btn_scan);
		this.returnButton = this.findViewById(R.id.point_trasfer_btn_return);
		this.nextButton = this.findViewById(R.id.point_trasfer_btn_next);

		// Opens QRCodeActivity with target "QR".
		this.qrCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(PointTransferActivity.this,
						QRCodeActivity.class);
				i.putExtra("target", "QR");
				startActivity(i);
			}
		});

		this.scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startQrScan();
			}

		});

		this.returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On step 1, Return leaves the activity; on later steps it goes back one step
				// without clearing what was typed.
				if (currentStep == 1) {
					finish();
				} else if (currentStep == 2) {
					showStep(1);
				} else if (currentStep == 3) {
					showStep(2);
				}
			}

		});

		this.nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Next only starts each step's action. lookupReceiver advances after a successful
				// server reply, and validatePoints advances only when the input passes its checks,
				// so a failure keeps the user on the current step.
				if (currentStep == 1) {
					lookupReceiver();
				} else if (currentStep == 2) {
					validatePoints();
				} else if (currentStep == 3) {
					submitTransfer();
				}
			}

		});

		this.memberNoInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		memberNoInput
				.setOnEditorActionListener(new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// A hardware Enter key-down and the soft keyboard's Done action both act
						// like tapping Next; returning true consumes the event.
						if (null != event
								&& (event.getAction() == KeyEvent.ACTION_DOWN)
								&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							nextButton.performClick();
							hideKeyboard();
							handled = true;
						} else if (actionId == EditorInfo.IME_ACTION_DONE) {
							nextButton.performClick();
							hideKeyboard();
							handled = true;
						}
						return handled;

					}

				});

		this.pointInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		pointInput
				.setOnEditorActionListener(new OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						/**
						 * 軟鍵盤按下Done時執行的方法
						 */
						boolean handled = false;
						// When the field reads exactly "0", the Done action is consumed without
						// tapping Next, so the user stays on step 2.
						if (pointInput.getText().toString().equals("0")) {
							pointError.setVisibility(View.GONE);
							return true;
						} else {
							pointError.setVisibility(View.GONE);
							if (null != event
									&& (event.getAction() == KeyEvent.ACTION_DOWN)
									&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
								nextButton.performClick();
								hideKeyboard();
								handled = true;
							} else if (actionId == EditorInfo.IME_ACTION_DONE) {
								nextButton.performClick();
								hideKeyboard();
								handled = true;
							}
							return handled;
						}
					}
				});
		pointInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,
					int count,int after) {
			}
			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
			}
			// Any edit to the amount hides the point error text.
			@Override
			public void afterTextChanged(Editable editable) {
				if (pointInput.getText().toString().equals("0")) {
					pointError.setVisibility(View.GONE);
				} else {
					pointError.setVisibility(View.GONE);
				}
			}
		});

		this.validationCodeInput =
			findViewById(R.id.point_transfer_edit_text_validation_code);
		this.validationCodeInput.setTypeface(null, Typeface.BOLD);
		this.validationCodeButton =
				findViewById(R.id.point_transfer_validation_code_button);
		// Tapping the captcha image requests a new captcha id and image.
		this.validationCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCaptcha();
			}
		});
		this.validationCodeError =
				findViewById(R.id.point_transfer_ti_validation_code);

		// Sets the starting UI to step 1 before any server reply can call showStep.
		this.showStep(1);

		this.loadMemberInfo();

		// When the launching intent carries a "target" extra, a QrCodeFragment is placed in
		// fragment_container and added to the back stack, so the first Back press removes the
		// fragment before leaving the screen.
		if (this.getIntent().hasExtra("target")) {
			QrCodeFragment frg = new QrCodeFragment();
			FragmentTransaction ft = this
					.getSupportFragmentManager().beginTransaction();
			ft.add(R.id.fragment_container, frg);
			ft.addToBackStack(null);
			ft.commit();
		}

		loadCaptcha();
		clearErrorOnCodeChange();
		applyFont(this, this.rootView, "fonts/gothambook.ttf");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the flag is true, each resume shows a dialog the user cannot dismiss by tapping
		// outside it; OK opens mobile verification. This class never resets the flag.
		if (needsMobileValidation) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(getString(R.string.verify_tel_notice));
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openMobileVerification(false, true);
				}
			});
			alertDialog.create().show();
		}

	}

	/**
	 * Clears and hides the captcha error as soon as the user edits the code, so an error from a
	 * failed submit does not linger.
	 */
	private void clearErrorOnCodeChange() {
		this.validationCodeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,
										  int count,int after) {
			}
			@Override
			public void onTextChanged(CharSequence charSequence, int start,
									  int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				validationCodeError.setText(null);
				validationCodeError.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Fetches a captcha id with a GET and passes it to loadCaptchaImage. If the reply has no
	 * "captcha" key, the exception is only printed, and captcha and the image keep their previous
	 * values.
	 */
	protected void loadCaptcha() {
		RequestParams httpParams = new RequestParams();
		ApiClient.get(ApiConfig.BASE_URL
				+ "/index.php?route=api2/member2/getCaptcha", httpParams,
				new JsonResponseHandler(this, true) {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							// Storing the id before the image loads means the local check in
							// submitTransfer always compares against the newest id received.
							captcha = response.getString("captcha")
									.toString();
							loadCaptchaImage(captcha);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Downloads the captcha image for the given id and sets it as the background of
	 * validationCodeButton. If the download fails, the callbacks do nothing and the button keeps
	 * its previous image.
	 */
	public void loadCaptchaImage(String captchaId) {
		if (captchaTarget == null) {
			captchaTarget = new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap,
						Picasso.LoadedFrom from) {
					BitmapDrawable background =
							new BitmapDrawable(bitmap);
					validationCodeButton
							.setBackgroundDrawable(background);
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
			// NO_CACHE and NO_STORE skip Picasso's memory cache for reading and writing, so each
			// call downloads the image again instead of reusing a stored bitmap.
			Picasso.with(this)
					.load(ApiConfig.BASE_URL
							+ "/index.php?route=api2/member2/getCaptchaImg"
									.replace(" ", "%20") + "&captcha="
							+ captchaId)
					.memoryPolicy(MemoryPolicy.NO_CACHE,
							MemoryPolicy.NO_STORE)
					.into(captchaTarget);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns every icon, label and panel off and then turns on only the ones for the chosen step.
	 * For example, showStep(3) shows step2And3Layout and step3Layout but hides step2Layout, so the
	 * receiver and card number stay visible above the confirmation. A value outside 1 to 3 is
	 * stored but leaves all three panels hidden.
	 */
	private void showStep(int step) {
		this.currentStep = step;
		this.step1Image
				.setBackgroundResource(R.mipmap.point_transfer_step1_off);
		this.step2Image
				.setBackgroundResource(R.mipmap.point_transfer_step2_off);
		this.step3Image
				.setBackgroundResource(R.mipmap.point_transfer_step3_off);
		if (step == 1) {
			this.step1Image
					.setBackgroundResource(R.mipmap.point_transfer_step1_on);
		} else if (step == 2) {
			this.step2Image
					.setBackgroundResource(R.mipmap.point_transfer_step2_on);
		} else if (step == 3) {
			this.step3Image
					.setBackgroundResource(R.mipmap.point_transfer_step3_on);
		}

		this.step1Label.setTextColor(getResources().getColor(R.color.step_off));
		this.step1Label.setTypeface(null, Typeface.NORMAL);
		this.step2Label.setTextColor(getResources().getColor(R.color.step_off));
		this.step2Label.setTypeface(null, Typeface.NORMAL);
		this.step3Label.setTextColor(getResources().getColor(R.color.step_off));
		this.step3Label.setTypeface(null, Typeface.NORMAL);
		if (step == 1) {
			this.step1Label
					.setTextColor(getResources().getColor(R.color.step_on));
			this.step1Label.setTypeface(null, Typeface.BOLD);
		} else if (step == 2) {
			this.step2Label
					.setTextColor(getResources().getColor(R.color.step_on));
			this.step2Label.setTypeface(null, Typeface.BOLD);
		} else if (step == 3) {
			this.step3Label
					.setTextColor(getResources().getColor(R.color.step_on));
			this.step3Label.setTypeface(null, Typeface.BOLD);
		}

		this.step1Layout.setVisibility(View.GONE);
		this.step2And3Layout.setVisibility(View.GONE);
		this.step2Layout.setVisibility(View.GONE);
		// The point error is hidden on every step change, so it never carries over to another
		// step.
		this.pointError.setVisibility(View.GONE);
		this.step3Layout.setVisibility(View.GONE);
		if (step == 1) {
			this.step1Layout.setVisibility(View.VISIBLE);
		} else if (step == 2) {
			this.step2And3Layout.setVisibility(View.VISIBLE);
			this.step2Layout.setVisibility(View.VISIBLE);
		} else if (step == 3) {
			this.step2And3Layout.setVisibility(View.VISIBLE);
			this.step3Layout.setVisibility(View.VISIBLE);
		}

		if (step == 1) {
			this.returnButton.setText(getResources().getString(R.string.transfer_return_to_account));
		} else if (step == 2) {
			this.returnButton.setText(getResources().getString(R.string.transfer_previous_step));
		} else if (step == 3) {
			this.returnButton.setText(getResources().getString(R.string.transfer_previous_step));
		}
	}

	/**
	 * Posts the session token. On success it fills in the name, member level, card number (after a
	 * leading space) and the point balance, formatted by formatPoints; for example, a balance of
	 * 12345 shows as "12,345".
	 */
	protected void loadMemberInfo() {
		RequestParams httpParams = new RequestParams();
		httpParams.add("token", sessionManager.getToken());

		ApiClient.post(ApiConfig.BASE_URL
				+ "?route=api2/member2/getMemberInfo", httpParams,
				new JsonResponseHandler(this, true) {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							String status = response.getString("status");
							if (status.equalsIgnoreCase("success")) {
								JSONObject member =
										response.getJSONObject("member");
								nameText.setText(member.getString("display_name"));
								memberLevelText.setText(member
										.getString("member_level"));
								memberNumberText.setText(" "
										+ member.getString("card_number"));
								pointText.setText(formatPoints(member.getInt("point")));
							} else if (status.equalsIgnoreCase("login")) {
								new AlertDialog.Builder(
										PointTransferActivity.this)
										.setCancelable(false)
										.setMessage(response
												.getString("error"))
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														logout();
														openLogin();
													}
												}).show();
							} else {
								showError(response.getString("error"));
							}
						} catch (JSONException e) {
							showError(e.getMessage());
						}
					}
				});
	}

	/**
	 * Trims and lowercases the card number before the empty check and the request. The same
	 * normalized value is shown in memberCardText and sent again by submitTransfer.
	 */
	protected void lookupReceiver() {
		if (memberNoInput.getText().toString().toLowerCase().trim()
				.equals("")) {
			showError(getResources().getString(R.string.transfer_err_wrong_card_no));
			return;
		}

		RequestParams httpParams = new RequestParams();
		httpParams.add("member_card_number", memberNoInput.getText()
				.toString().toLowerCase().trim());
		httpParams.add("token", sessionManager.getToken());

		ApiClient.post(ApiConfig.BASE_URL
				+ "?route=api2/member2/getFriendInfo", httpParams,
				new JsonResponseHandler(this, true) {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							String status = response.getString("status");
							if (status.equalsIgnoreCase("success")) {
								memberCardText.setText(memberNoInput
										.getText().toString()
										.toLowerCase().trim());
								String receiverStr = response
										.getString("name");
								// The pattern strips every whitespace character from the receiver
								// name, so "A B\n" becomes "AB"; \s* also matches empty spans, and
								// replacing those with "" changes nothing.
								Pattern p = Pattern
										.compile("\t|\r|\n|\\s*");
								if (receiverStr != null) {
									Matcher m = p.matcher(receiverStr);
									receiverStr = m.replaceAll("");
								} else {
									receiverStr = "";
								}
								receiverText.setText(receiverStr);
								// Advances to step 2 only after the receiver is found; every other
								// status leaves the user on step 1.
								showStep(2);
							} else if (status.equalsIgnoreCase("login")) {
								new AlertDialog.Builder(
										PointTransferActivity.this)
										.setMessage(response
												.getString("error"))
										.setCancelable(false)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														logout();
														openLogin();
													}
												}).show();
							} else {
								showError(response.getString("error"));
							}
						} catch (JSONException e) {
							showError(e.getMessage());
						}
					}
				});
	}

	/**
	 * Checks the amount in order: first that it is not empty or exactly "0", then that it parses
	 * as an int. For example, "1.5" and "3000000000" fail the second check. A valid amount such as
	 * "50" is shown as "50" plus the transfer_point string before moving to step 3.
	 */
	protected void validatePoints() {
		String inputStr = pointInput.getText().toString()
				.toLowerCase().trim();
		if (inputStr.equals("") || inputStr.equals("0")) {
			showError(getResources().getString(R.string.transfer_err_wrong_point).toUpperCase());
			return;
		}

		if (!isInteger(pointInput.getText().toString().toLowerCase()
				.trim())) {
			showError(getResources().getString(R.string.transfer_err_wrong_point_integer));
			return;
		}

		transferPointText
				.setText(pointInput.getText().toString().toLowerCase().trim() + " " +
						getResources().getString(R.string.transfer_point));
		showStep(3);
	}

	/**
	 * Compares the trimmed, lowercased code input with the stored captcha before any network call.
	 * On a mismatch it shows the inline error and a dialog whose OK fetches a new captcha, and it
	 * sends nothing.
	 */
	protected void submitTransfer() {
		if (!validationCodeInput.getText().toString().toLowerCase().trim()
				.equals(captcha)) {
			validationCodeError.setText(
					getResources().getString(R.string.register_validate_code_failure));
			validationCodeError.setVisibility(View.VISIBLE);
			new AlertDialog.Builder(PointTransferActivity.this)
					.setMessage(
							getResources()
									.getString(
											R.string.register_validate_code_failure))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									loadCaptcha();
								}
							}).show();
			return;
		}

		RequestParams httpParams = new RequestParams();
		httpParams.add("member_card_number", memberNoInput.getText()
				.toString().toLowerCase().trim());
		httpParams.add("points", pointInput.getText().toString()
				.toLowerCase().trim());
		httpParams.add("token", sessionManager.getToken());
		// The captcha is sent as typed, without the trimming and lowercasing used for the local
		// comparison.
		httpParams.add("captcha", validationCodeInput.getText().toString());
		ApiClient.post(ApiConfig.BASE_URL
				+ "?route=api2/member2/pointTransfer", httpParams,
				new JsonResponseHandler(this, true) {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							String status = response.getString("status");
							// The success dialog shows the server's "message" and can only be
							// closed with OK, which also closes the activity.
							if (status.equalsIgnoreCase("success")) {
								new AlertDialog.Builder(
										PointTransferActivity.this)
										.setMessage(
												response.get("message")
														.toString())
										.setCancelable(false)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														finish();
													}
												}).show();
							} else if (status.equalsIgnoreCase("login")) {
								new AlertDialog.Builder(
										PointTransferActivity.this)
										.setMessage(response
												.getString("error"))
										.setCancelable(false)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														logout();
														openLogin();
													}
												}).show();
							} else {
								showError(response.getString("error"));
							}
						} catch (JSONException e) {
							showError(e.getMessage());
						}
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Passes the item to the superclass and then reports it as handled whatever it was.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Shows a plain dialog with the message; OK has no listener, so it only dismisses.
	 */
	private void showError(String msg) {
		new AlertDialog.Builder(PointTransferActivity.this).setMessage(msg)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Returns true when Integer.parseInt accepts the string, which means an optional sign and
	 * digits within int range. For example, "42" is true, while "4.2", "" and null are false.
	 */
	public static boolean isInteger(String str) {
		try {
			Integer.parseInt(str);
		} catch (NumberFormatException nfe) {
			return false;
		} catch (NullPointerException npe) {
			return false;
		}
		return true;
	}

	/**
	 * Starts a ZXing scan in ScannerActivity with orientation locked, no beep and the barcode
	 * image kept. The timeout of 300000 ms equals five minutes. The result arrives in
	 * onActivityResult.
	 */
	private void startQrScan() {
		IntentIntegrator intentIntegrator = new IntentIntegrator(this);
		intentIntegrator.setCaptureActivity(ScannerActivity.class);
		intentIntegrator.setPrompt(getResources().getString(R.string.scan_text));
		intentIntegrator.setTimeout(300000);
		intentIntegrator.setOrientationLocked(true);
		intentIntegrator.setBarcodeImageEnabled(true);
		intentIntegrator.setBeepEnabled(false);
		intentIntegrator.initiateScan();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that are not its scan, and those go to the
		// superclass. Null contents mean the user left the scanner without a result, which shows
		// the "Cancelled" toast.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			if (result.getContents() == null) {
				Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
			} else {
				// Only fills the card number field; the user still taps Next to look up the
				// receiver.
				setScannedCardNumber(result.getContents());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void setScannedCardNumber(String cardNumber) {
		this.memberNoInput.setText(cardNumber);
	}

	/**
	 * The pattern "#,##0" groups thousands and shows no decimals, using the default locale's
	 * symbols. For example, 1234567 becomes "1,234,567", 0 becomes "0", and 12.6 rounds to "13".
	 */
	public static String formatPoints(double points) {
		DecimalFormat formatter = new DecimalFormat("#,##0");
		return formatter.format(points);
	}
}
