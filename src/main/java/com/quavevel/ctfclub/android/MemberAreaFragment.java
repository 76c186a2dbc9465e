/*
 * Shows the member area from the account data in AccountHelper.memberInfo, split into sections
 * that a spinner switches between: account summary with card-level progress, membership card
 * image, barcode with a live clock, a QR image and a change-password form. onCreateView binds the
 * views and hides the scroll view. onResume calls refreshData, which fills the summary, builds the
 * spinner titles from the card level and reveals the scroll view when member info is present; it
 * then starts or stops the clock. The card image and the password change go through ApiClient
 * posts whose handlers update views on success. One lazily created Handler drives the
 * once-a-second clock, and onPause removes its pending callback.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.CommonFragment;
import com.quavevel.ctfclub.android.util.AccountHelper;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.ArrayListAdapter;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberAreaFragment extends CommonFragment {
    private ScrollView scrollView;
    private Spinner filterSpinner;
    private ImageButton filterButton;
    private List<String> filterTitles;
    private LinearLayout accountSummaryLayout;
    private TextView helloTextView;
    private TextView cardNumberTextView;
    private ImageView card4ImageView;
    private ImageView card3ImageView;
    private ImageView card2ImageView;
    private ImageView card1ImageView;
    private View card4to3View;
    private View card3to2View;
    private View card2to1View;
    private LinearLayout upgradeLayout;
    private LinearLayout retainLayout;
    private TextView upgradeToTextView;
    private TextView qualiForUpgradeTextView;
    private TextView extraForUpgradeTextView;
    private TextView retainAsTextView;
    private TextView qualiForRetainTextView;
    private TextView extraForRetainTextView;
    private TextView updateAsOfTextView;
    private RelativeLayout membershipCardLayout;
    private ImageView membershipCardImageView;
    private ProgressBar membershipCardProgressBar;
    private RelativeLayout barcodeLayout;
    private TextView barcodeNumberTextView;
    private TextView barcodeTimeTextView;
    private RelativeLayout qrLayout;
    private ImageView qrImageView;
    private ProgressBar qrProgressBar;
    /**
     * Read by messageHandler, which puts it into the QR image view only when it is non-null.
     */
    private Bitmap cardBitmap;
    private LinearLayout changePasswordLayout;
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private Button submitButton;
    private Button forgotButton;
    /**
     * Created lazily by updateClockTimer and shared by clockRunnable and onPause; it stays null
     * until the first updateClockTimer call, which is why onPause checks it.
     */
    private Handler handler;

    /**
     * Bound to the looper of the thread that constructs the fragment; message code 1 swaps the QR
     * progress bar for cardBitmap, and any other code or a null bitmap is ignored.
     */
    Handler messageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
           if(msg.what == 1 && cardBitmap != null){
               qrImageView.setImageBitmap(cardBitmap);
               qrProgressBar.setVisibility(View.GONE);
           }
        }
    };

    /**
     * Inflates the layout and binds every section's views before anything reads them, then hides
     * the scroll view; it stays hidden until showAccountSummary finds member info. prepareView
     * gets the whole inflated tree and a font asset path.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_member_area, container, false);
        scrollView = view.findViewById(R.id.member_area_scroll_view);
        filterSpinner = view.findViewById(R.id.member_area_filter_spinner);
        filterButton = view.findViewById(R.id.member_area_filter_button);
        bindAccountSummaryViews(view);
        bindMembershipCardViews(view);
        bindBarcodeViews(view);
        bindQrViews(view);
        bindChangePasswordViews(view);

        scrollView.setVisibility(View.GONE);
        prepareView(this.getHostActivity(), view, "fonts/gothambook.ttf");

        return view;
    }

    /**
     * Runs on every return to the fragment: the summary is rebuilt first, so the clock check that
     * follows sees the section visibility as it stands now.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshData();
        updateClockTimer();
    }

    /**
     * Stops the clock loop so clockRunnable does not keep reposting itself while the fragment is
     * paused; the null check covers a pause before any updateClockTimer call.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(clockRunnable);
        }
    }

    /**
     * Bind Account Summary view members
     *
     * @param view current view
     */
    private void bindAccountSummaryViews(View view) {
        accountSummaryLayout = view.findViewById(R.id.account_summary_layout);
        helloTextView = view.findViewById(R.id.account_summary_hello_text_view);
        cardNumberTextView = view.findViewById(R.id.account_summary_card_number_text_view);
        card4ImageView = view.findViewById(R.id.account_summary_card4_image_view);
        card3ImageView = view.findViewById(R.id.account_summary_card3_image_view);
        card2ImageView = view.findViewById(R.id.account_summary_card2_image_view);
        card1ImageView = view.findViewById(R.id.account_summary_card1_image_view);
        card4to3View = view.findViewById(R.id.account_summary_card4to3_view);
        card3to2View = view.findViewById(R.id.account_summary_card3to2_view);
        card2to1View = view.findViewById(R.id.account_summary_card2to1_view);
        upgradeLayout = view.findViewById(R.id.account_summary_upgrade_layout);
        upgradeToTextView = view.findViewById(R.id.account_summary_upgrade_to_text_view);
        qualiForUpgradeTextView = view.findViewById(R.id.account_summary_quali_for_upgrade_text_view);
        extraForUpgradeTextView = view.findViewById(R.id.account_summary_extra_for_upgrade_text_view);
        retainLayout = view.findViewById(R.id.account_summary_retain_layout);
        retainAsTextView = view.findViewById(R.id.account_summary_retain_as_text_view);
        qualiForRetainTextView = view.findViewById(R.id.account_summary_quali_for_retain_text_view);
        extraForRetainTextView = view.findViewById(R.id.account_summary_extra_for_retain_text_view);
        updateAsOfTextView = view.findViewById(R.id.account_summary_update_as_of_text_view);
    }

    /**
     * Bind Membership Card view members
     *
     * @param view current view
     */
    private void bindMembershipCardViews(View view) {
        membershipCardLayout = view.findViewById(R.id.membership_card_layout);
        membershipCardImageView = view.findViewById(R.id.membership_card_image_view);
        membershipCardProgressBar = view.findViewById(R.id.membership_card_progress_bar);
        // MULTIPLY blends dark purple into the spinner drawable's existing colours rather than
        // replacing them; the same tint is set on the QR progress bar.
        membershipCardProgressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.dark_purple),
                android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Bind Barcode view members
     *
     * @param view current view
     */
    private void bindBarcodeViews(View view) {
        barcodeLayout = view.findViewById(R.id.membership_card_barcode_layout);
        barcodeNumberTextView = view.findViewById(R.id.membership_card_barcode_number_text_view);
        barcodeTimeTextView = view.findViewById(R.id.membership_card_barcode_time_text_view);
    }

    /**
     * Bind QR view members
     *
     * @param view current view
     */
    private void bindQrViews(View view) {
        qrLayout = view.findViewById(R.id.membership_card_qr_layout);
        qrImageView = view.findViewById(R.id.membership_card_qr_image_view);
        qrProgressBar = view.findViewById(R.id.membership_card_qr_progress_bar);
        qrProgressBar.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.dark_purple),
                android.graphics.PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Bind Change Password view members
     *
     * @param view current view
     */
    private void bindChangePasswordViews(View view) {
        changePasswordLayout = view.findViewById(R.id.change_password_layout);
        oldPasswordEditText = view.findViewById(R.id.change_password_old_password);
        newPasswordEditText = view.findViewById(R.id.change_password_new_password);
        confirmPasswordEditText = view.findViewById(R.id.change_password_confirm_password);
        submitButton = view.findViewById(R.id.change_password_submit_button);
        forgotButton = view.findViewById(R.id.change_password_forgot_button);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read fresh on each tap and nothing is trimmed, so spaces count
                // toward the length limits.
                String oldPassword = oldPasswordEditText.getText().toString();
                String newPassword = newPasswordEditText.getText().toString();
                String confirmPassword  = confirmPasswordEditText.getText().toString();

                // check length and matching
                String alertErrorMessage = "";
                // Both old and new passwords must be 4 to 20 characters, and each failed rule
                // appends its message to one string. For example old abc (3 characters) with new
                // abcdef and confirmation abcdeg collects the length message and the mismatch
                // message; an old and new password that are both too short show the length message
                // twice.
                if ((oldPassword.length() < 4) || (oldPassword.length() > 20)) {
                    alertErrorMessage += getString(R.string.change_password_invalid_password_length);
                }
                if ((newPassword.length() < 4) || (newPassword.length() > 20)) {
                    alertErrorMessage += getString(R.string.change_password_invalid_password_length);
                }
                if (!newPassword.contentEquals(confirmPassword)) {
                    alertErrorMessage += getString(R.string.change_password_mismatch_password);
                }

                // Only an empty error string lets the request start; otherwise one alert shows
                // every collected message and nothing is sent.
                if (alertErrorMessage.length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                    builder.setMessage(alertErrorMessage)
                            .setPositiveButton(R.string.ok, null)
                            .show();

                } else {
                    // The fields are read again once the salt arrives, so whatever they hold at
                    // that moment is what gets hashed.
                    fetchSaltAndChangePassword();
                }
            }
        });

        // Clears the three fields and their focus; no other screen is opened.
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPasswordFields();
            }
        });
    }

    /**
     * Called from onResume; a refresh rebuilds the account summary and the spinner sections that
     * depend on it.
     */
    @Override
    protected void refreshData() {
        showAccountSummary();
    }

    /**
     * Show Account Summary view
     */
    private void showAccountSummary() {
        JSONObject memberInfo = AccountHelper.memberInfo;
        // With no member info nothing is filled and the scroll view stays hidden. A JSONException
        // from any required key (Card_Level, Last_Modify, or the totals read with getInt) stops
        // the method at that point, so the later views, the spinner and the scroll view are left
        // as they were.
        if (memberInfo != null) {
            try {
                // The display name is chosen by the stored language through AccountHelper and
                // fills the format argument of the greeting string.
                String cardHolderName = AccountHelper.getDisplayName(preferences.getLanguage());
                int currentCardLevel = memberInfo.getInt("Card_Level");
                memberInfo.getJSONObject("Last_Modify").getString("date").substring(0, 10);

                helloTextView.setText(String.format(getString(R.string.account_summary_hello), cardHolderName));

                // process current card level images
                if ((currentCardLevel >= 2) && (currentCardLevel <= 5)) {
                    if (currentCardLevel >= 2) {
                        card4ImageView.setBackgroundResource(R.drawable.purple_border);
                    }
                    if (currentCardLevel >= 3) {
                        card4to3View.setBackgroundColor(getResources().getColor(R.color.dark_purple));
                        card3ImageView.setBackgroundResource(R.drawable.purple_border);
                    }
                    if (currentCardLevel >= 4) {
                        card3to2View.setBackgroundColor(getResources().getColor(R.color.dark_purple));
                        card2ImageView.setBackgroundResource(R.drawable.purple_border);
                    }
                    if (currentCardLevel == 5) {
                        card2to1View.setBackgroundColor(getResources().getColor(R.color.dark_purple));
                        card1ImageView.setBackgroundResource(R.drawable.purple_border);
                    }
                }

                // determine current card name
                String currentCardName = "";
                // The name in the stored language, else the plain Card_Level_Desc key. If no key is
                // present, the name stays empty.
                if ("en".equals(preferences.getLanguage()) && memberInfo.has("Card_Level_Desc_en")) {
                    currentCardName = memberInfo.getString("Card_Level_Desc_en");
                } else if ("zh-HK".equals(preferences.getLanguage()) && memberInfo.has("Card_Level_Desc_cht")) {
                    currentCardName = memberInfo.getString("Card_Level_Desc_cht");
                } else if ("zh-CN".equals(preferences.getLanguage()) && memberInfo.has("Card_Level_Desc_chs")) {
                    currentCardName = memberInfo.getString("Card_Level_Desc_chs");
                } else if (memberInfo.has("Card_Level_Desc")) {
                    currentCardName = memberInfo.getString("Card_Level_Desc");
                }

                // determine next card level name
                String nextCardLevelDesc = "";
                if ("en".equals(preferences.getLanguage()) && memberInfo.has("NextCardLevelDesc_en")) {
                    nextCardLevelDesc = memberInfo.getString("NextCardLevelDesc_en");
                } else if ("zh-HK".equals(preferences.getLanguage()) && memberInfo.has("NextCardLevelDesc_cht")) {
                    nextCardLevelDesc = memberInfo.getString("NextCardLevelDesc_cht");
                } else if ("zh-CN".equals(preferences.getLanguage()) && memberInfo.has("NextCardLevelDesc_chs")) {
                    nextCardLevelDesc = memberInfo.getString("NextCardLevelDesc_chs");
                } else if (memberInfo.has("NextCardLevelDesc")) {
                    nextCardLevelDesc = memberInfo.getString("NextCardLevelDesc");
                }

                // The card number comes from preferences, not from memberInfo; only the tier name
                // comes from the member data.
                cardNumberTextView.setText(String.format(getString(R.string.account_summary_card_number), preferences.getMemberCardNumber(), currentCardName));

                // determine if upgrade is needed
                if ((currentCardLevel == 11) || (currentCardLevel == 2) || (currentCardLevel == 3) || (currentCardLevel == 4)) {
                    upgradeLayout.setVisibility(View.VISIBLE);
                    upgradeToTextView.setText(String.format(getString(R.string.account_summary_upgrade_to), nextCardLevelDesc));
                    qualiForUpgradeTextView.setText(String.format("HK$%d", memberInfo.getInt("Consume_Total")));
                    extraForUpgradeTextView.setText(String.format("HK$%d", memberInfo.getInt("UpgradeNeedConsume")));
                } else {
                    upgradeLayout.setVisibility(View.GONE);
                }

                // determine if retain is needed
                if ((currentCardLevel == 3) || (currentCardLevel == 4) || (currentCardLevel == 5)) {
                    retainLayout.setVisibility(View.VISIBLE);
                    retainAsTextView.setText(String.format(getString(R.string.account_summary_retain_as), currentCardName));
                    qualiForRetainTextView.setText(String.format("HK$%d", memberInfo.getInt("ReConsume_Total")));
                    extraForRetainTextView.setText(String.format("HK$%d", memberInfo.getInt("RenewNeedConsume")));
                } else {
                    retainLayout.setVisibility(View.GONE);
                }

                updateAsOfTextView.setText(null);

                // Reached only when every required key parsed, so the screen appears only with a
                // fully filled summary.
                scrollView.setVisibility(View.VISIBLE);

                // add sections to be filtered (according to card level)
                if ((currentCardLevel >= 2) && (currentCardLevel <= 5)) {
                    filterTitles = Arrays.asList(
                            getString(R.string.account_summary_title),
                            getString(R.string.membership_card_title),
                            getString(R.string.membership_barcode_title),
                            getString(R.string.change_password_title));

                    // load card image
                    loadCardImage();

                } else {
                    filterTitles = Arrays.asList(
                            getString(R.string.account_summary_title),
                            getString(R.string.membership_barcode_title),
                            getString(R.string.change_password_title));
                }

                // setup filter spinner
                filterSpinner.setAdapter(new ArrayListAdapter(getHostActivity(), filterTitles));
                // The listener and the button handler are set again on each refresh, replacing the
                // previous ones.
                filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        showSection(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The image button just opens the spinner's dropdown, so both controls
                        // select sections the same way.
                        filterSpinner.performClick();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Load user's membership card image
     */
    private void loadCardImage() {
        // Sends the card number and session token. On success the image field is Base64 text,
        // decoded into a Bitmap and shown in place of the progress bar; a response without the
        // image key is caught and leaves the progress bar showing.
        RequestParams params = new RequestParams();
        params.add("card_number", preferences.getMemberCardNumber());
        params.add("token", preferences.getToken());
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/connect/get_card_image", params,
                new JsonResponseHandler(getHostActivity(), true) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            String base64String = response.getString("image");
                            final byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                            membershipCardImageView.setImageBitmap(bitmap);
                            membershipCardProgressBar.setVisibility(View.GONE);

                            // show full-screen card image when tapped
                            membershipCardImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getHostActivity(), MembershipCardImageActivity.class);
                                    // The bitmap reaches MembershipCardImageActivity through its
                                    // static cardImage field, not through the Intent; it is set
                                    // before startActivity so that activity's onCreate can read
                                    // it.
                                    MembershipCardImageActivity.cardImage = bitmap;
                                    startActivity(intent);
                                }
                            });

                        } catch (JSONException e) {
                            // cannot load card image
                        }
                    }
                }
        );
    }

    /**
     * Show selected section of the Member Area
     *
     * @param index index of selected section
     */
    private void showSection(int index) {
        // Must be called only after showAccountSummary has set filterTitles, with an index below
        // its size. Each layout is visible only when its title string equals the selected title,
        // and the others are hidden. The clock is then started or stopped to follow the barcode
        // layout, so switching sections is what starts and ends the barcode clock.
        if (filterTitles.size() == 0) {
            return;
        }
        String selectedTitle = filterTitles.get(index);
        accountSummaryLayout.setVisibility(selectedTitle.contentEquals(
                getString(R.string.account_summary_title)) ? View.VISIBLE : View.GONE);
        membershipCardLayout.setVisibility(selectedTitle.contentEquals(
                getString(R.string.membership_card_title)) ? View.VISIBLE : View.GONE);
        barcodeLayout.setVisibility(selectedTitle.contentEquals(
                getString(R.string.membership_barcode_title)) ? View.VISIBLE : View.GONE);
        qrLayout.setVisibility(selectedTitle.contentEquals(
                getString(R.string.membership_card_qr_title)) ? View.VISIBLE : View.GONE);
        changePasswordLayout.setVisibility(selectedTitle.contentEquals(
                getString(R.string.change_password_title)) ? View.VISIBLE : View.GONE);
        updateClockTimer();
    }

    /**
     * update clock timer for Barcode view
     */
    private void updateClockTimer() {
        // Posting while the barcode is visible starts the self-renewing loop in clockRunnable;
        // removeCallbacks drops every pending post of clockRunnable, which ends the loop.
        if (handler == null) {
            handler = new Handler();
        }
        if (barcodeLayout.getVisibility() == View.VISIBLE) {
            handler.post(clockRunnable);
        } else {
            handler.removeCallbacks(clockRunnable);
        }
    }

    /**
     * update date and time on barcode view
     */
    final Runnable clockRunnable = new Runnable() {

        // If updateClock throws, the exception is swallowed and the repost is skipped, so the loop
        // stops silently until updateClockTimer posts it again.
        @Override
        public void run() {
            try {
                updateClock();
                handler.postDelayed(clockRunnable, 1000);  // 1 second refresh
            }
            catch (Exception e) {
            }
        }
    };
    private void updateClock() {
        // Uses the device's default time zone and locale; the pattern shows a 24-hour time down to
        // the second, matching the one-second tick of the loop.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());
        barcodeTimeTextView.setText(formattedDate);
    }

    /**
     * Fetch salt from API, then change password
     */
    private void fetchSaltAndChangePassword() {
        // First of two requests: asks the server for this card's salt, hashes the old, new and
        // confirmation passwords with it through AccountHelper.hashPassword, and passes the three
        // hashes to changePassword. In these requests only the hashes are sent, never the typed
        // text.
        RequestParams params = new RequestParams();
        params.add("card_number", preferences.getMemberCardNumber());
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/member2/salt", params,
                new JsonResponseHandler(getHostActivity(), true) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            String salt = response.getString("salt");

                            // An empty salt ends the flow with no hash, no request and no message.
                            // A response without a salt key raises JSONException and shows the
                            // login-failed alert instead.
                            if (salt != null && salt.length() > 0) {
                                String oldPassword = oldPasswordEditText.getText().toString();
                                String newPassword = newPasswordEditText.getText().toString();
                                String confirmPassword = confirmPasswordEditText.getText().toString();
                                String encryptedOldPassword = AccountHelper.hashPassword(oldPassword, salt);
                                String encryptedNewPassword = AccountHelper.hashPassword(newPassword, salt);
                                String encryptedConfirmPassword = AccountHelper.hashPassword(confirmPassword, salt);
                                changePassword(encryptedOldPassword, encryptedNewPassword, encryptedConfirmPassword);
                            }
                        } catch (JSONException e) {
                            showLoginError();
                        }
                    }
                }
        );
    }

    /**
     * Sends only the three hashed values, without the card number or token, and reports the
     * outcome in a dialog.
     */
    private void changePassword(String oldPassword, String newPassword, String confirmPassword) {
        RequestParams params = new RequestParams();
        params.add("old_password", oldPassword);
        params.add("password", newPassword);
        params.add("confirm", confirmPassword);
        ApiClient.post(ApiConfig.BASE_URL + "?route=api2/password/changePassword", params,
                new JsonResponseHandler(getHostActivity(), true) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A refused change (e.g. a wrong old password) shows the server's error.
                        super.onSuccess(statusCode, headers, response);

                        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                        // optString gives an empty string for a missing status, which also counts
                        // as a refusal; the comparison ignores case, so Success passes.
                        if (!response.optString("status").equalsIgnoreCase("success")) {
                            builder.setMessage(response.optString("error")).setPositiveButton(R.string.ok, null).show();
                            return;
                        }
                        // The fields are cleared only when the user taps OK, so closing the dialog
                        // any other way leaves the typed passwords in place.
                        builder.setMessage(R.string.change_password_success)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        clearPasswordFields();
                                    }
                                })
                                .show();
                    }
                }
        );

    }

    /**
     * Clear edit text fields for Change Password
     */
    private void clearPasswordFields() {
        // Shared by the forgot button and the success dialog; clearing focus as well leaves no
        // field active afterwards.
        oldPasswordEditText.setText(null);
        oldPasswordEditText.clearFocus();
        newPasswordEditText.setText(null);
        newPasswordEditText.clearFocus();
        confirmPasswordEditText.setText(null);
        confirmPasswordEditText.clearFocus();
    }

    /**
     * Show login error alert
     */
    private void showLoginError() {
        // Called only when the salt response lacks a salt key; the OK listener does nothing beyond
        // closing the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setMessage(R.string.error_login_failed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
