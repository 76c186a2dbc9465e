/*
 * Shows the signed-in member's profile: card image, name, card number, points, tier, and progress
 * toward upgrading or renewing that tier. onCreate binds the views and click handlers. Each
 * onResume posts the session token to the getMemberInfo route. The success handler fills the
 * views, stores upgradePercent and renewPercent, may open a password or profile-update fragment,
 * and finally loads the card image through Picasso. The scroll listener reads those two
 * percentages, so the progress circles fill only after a response has arrived and the user
 * scrolls. Buttons and icons open the point, plan, privilege, transfer and edit screens, passing
 * needValidateMobile from the last response.
 */
package com.quavevel.ctfclub.android;

import cz.msebera.android.httpclient.Header;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.CircleAnimatorView;
import com.quavevel.ctfclub.android.util.JsonResponseHandler;
import com.quavevel.ctfclub.android.util.Logger;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class ProfileActivity extends BaseActivity {

    protected Button viewDetailButton;
    protected Button planDetailButton;
    protected TextView privilegeText;
    protected TextView editProfileText;
    protected TextView pointTransferText;
    protected ImageView privilegeImage;
    protected ImageView editProfileImage;
    protected ImageView pointTransferImage;

    protected TextView memberLevelText;
    protected TextView nameText;
    protected TextView cardNoText;
    protected TextView pointText;

    protected TextView upgradeText;
    protected TextView upgradeToText;
    protected TextView upgradeDollarText;
    protected TextView upgradePointText;
    protected TextView renewText;
    protected TextView renewTierText;
    protected TextView renewDollarText;
    protected TextView renewPointText;

    protected RelativeLayout upgradeLayout;
    protected LinearLayout expiryLayout;
    protected RelativeLayout renewLayout;
    protected ImageView memberCardImage;
    protected NestedScrollView mainScrollView;
    protected FrameLayout fragmentContainer;

    private CircleAnimatorView upgradeCircleView;
    private CircleAnimatorView renewCircleView;
    /**
     * Created once and reused for every load, because Picasso keeps only a weak reference to a
     * Target. A target held only in a local variable could be collected before the bitmap arrives.
     */
    private Target cardImageTarget;
    /**
     * Set from the last getMemberInfo response (show_mobile_tips_box equal to 1). It stays false
     * until a response arrives, and is passed as an extra to the transfer and edit screens.
     */
    private boolean needValidateMobile;

    protected TextView expiryText;
    protected Button expiryCloseButton;

    protected TextView cardDataText;
    /**
     * Percentages taken from upgrade_per and renew_per. Until a response arrives they are 0, so a
     * circle scrolled into view earlier is just set to 0 again.
     */
    private int upgradePercent = 0;
    private int renewPercent = 0;
    private Boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Reports a screen view named profile, titled with the localized profile title, to the
        // app-wide analytics tracker held by CustomApplication.
        Tracker tracker = ((CustomApplication) getApplication()).getTracker();
        TrackHelper.track()
                .screen("profile")
                .title(this.getResources().getString(R.string.profile_title))
                .with(tracker);

        initToolbar();
        initNavigation();

        fragmentContainer = findViewById(R.id.fragment_container);
        mainScrollView = findViewById(R.id.profile_sv_main);
        upgradeLayout = findViewById(R.id.profile_rl_upgrade);
        expiryLayout = findViewById(R.id.profile_ll_expiry);
        expiryText = findViewById(R.id.profile_txt_expiry);
        expiryCloseButton = findViewById(R.id.profile_btn_expiry_close);

        // Hides the expiry notice only until the next response, because loadMemberInfo
        // re-evaluates its visibility on every resume.
        expiryCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                expiryLayout.setVisibility(View.GONE);
            }
        });

        memberCardImage = findViewById(R.id.profile_ll_member_card);
        nameText = findViewById(R.id.profile_txt_name);
        cardNoText = findViewById(R.id.profile_txt_card_no);
        cardDataText = findViewById(R.id.profile_txt_card_data);
        pointText = findViewById(R.id.profile_txt_point);
        upgradeText = findViewById(R.id.profile_txt_upgrade);
        upgradeToText = findViewById(R.id.profile_txt_upgrade_to);
        upgradeDollarText = findViewById(R.id.profile_txt_upgrade_dollar_sign);
        upgradePointText = findViewById(R.id.profile_txt_upgrade_point);
        renewText = findViewById(R.id.profile_txt_renew);
        renewTierText = findViewById(R.id.profile_txt_renew_exitsting_tier);
        renewDollarText = findViewById(R.id.profile_txt_renew_dollar_sign);
        renewPointText = findViewById(R.id.profile_txt_renew_upgrade_point);
        renewLayout = findViewById(R.id.profile_rnew_view);
        memberLevelText = findViewById(R.id.profile_member_lv);

        viewDetailButton = findViewById(R.id.profile_btn_view_detail);
        planDetailButton = findViewById(R.id.profile_btn_plan_detail);

        privilegeText = findViewById(R.id.profile_btn_my_privilege);
        pointTransferText = findViewById(R.id.profile_btn_point_transfer);
        editProfileText = findViewById(R.id.profile_btn_edit_my_profile);

        privilegeImage = findViewById(R.id.profile_img_my_privilege);
        pointTransferImage = findViewById(R.id.profile_img_point_transfer);
        editProfileImage = findViewById(R.id.profile_img_edit_my_profile);

        viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, PointActivity.class);
                startActivity(intent);
            }
        });

        planDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stores start tab 8 in the session, then opens MainActivity with category 1 under
                // request code 1.
                sessionManager.setStartTab(8);

                Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
                intent.putExtra("category", 1);
                startActivityForResult(intent, 1);
            }
        });

        privilegeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, PrivilegeActivity.class);
                startActivity(intent);
            }
        });

        pointTransferText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, PointTransferActivity.class);
                // Passes needValidateMobile as read from the last member response; it is still
                // false if the user taps before any response.
                intent.putExtra("needValidateMobile", needValidateMobile);
                startActivity(intent);
            }
        });

        editProfileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, EditMyProfileActivity.class);
                intent.putExtra("needValidateMobile", needValidateMobile);
                startActivity(intent);
            }
        });

        // Each icon forwards to its label via performClick, so the label's listener holds the only
        // copy of the navigation and its extras.
        privilegeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                privilegeText.performClick();
            }
        });

        pointTransferImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pointTransferText.performClick();
            }
        });

        editProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editProfileText.performClick();
            }
        });

        // init UpGradeCircleView
        upgradeCircleView = findViewById(R.id.profile_progress_upgrade);
        upgradeCircleView.setCircleProgressColor(0xFFACB3BD);
        upgradeCircleView.setCircleColor(0xFFD9D4CE);
        upgradeCircleView.setRoundWidth(65);

        // init RenewCircleView
        renewCircleView = findViewById(R.id.profile_progress_renew);
        renewCircleView.setCircleProgressColor(0xFFACB3BD);
        renewCircleView.setRoundWidth(65);
        renewCircleView.setCircleColor(0xFFD9D4CE);


        // On each scroll, a circle that is visible and not partly clipped, with progress 0, is set
        // to its stored percent. A circle with no visible part is reset to 0, so the fill replays
        // each time it returns. Example: upgradePercent 40; scroll the circle fully into view and
        // it goes to 40; scroll it fully away and it goes to 0; scroll back and it goes to 40
        // again.
        mainScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Upgrate Progress View

                boolean upgradeVisible = upgradeCircleView.getGlobalVisibleRect(new Rect());
                boolean upgradePartialView = upgradeCircleView.isPartlyClipped();

                if (upgradeVisible && !upgradePartialView && (upgradeCircleView.getProgress() == 0)) {
                    upgradeCircleView.setProgress(upgradePercent);
                }

                // Resets only when getGlobalVisibleRect reports no visible part at all, so a
                // half-visible circle keeps its current fill.
                if (!upgradeVisible && (upgradeCircleView.getProgress() > 0)) {
                    upgradeCircleView.setProgress(0);
                }


                // Renew Progress View
                boolean renewVisible = renewCircleView.getGlobalVisibleRect(new Rect());
                boolean renewPartialView = renewCircleView.isPartlyClipped();

                if (renewVisible && !renewPartialView && (renewCircleView.getProgress() == 0)) {
                    renewCircleView.setProgress(renewPercent);
                }

                if (!renewVisible && (renewCircleView.getProgress() > 0)) {
                    renewCircleView.setProgress(0);
                }
            }
        });


        applyFont(this, rootView, "fonts/gothambook.ttf");
    }

    /**
     * Adds the fragment over fragment_container instead of replacing the profile, and records the
     * transaction on the back stack so Back removes it and shows the profile again.
     */
    protected void showModifyPasswordFragment() {

        ModifyPasswordFragment fragment = new ModifyPasswordFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same pattern as the password fragment; each call adds a new instance on top of whatever is
     * already in the container.
     */
    protected void showNeedUpdateProfileFragment() {

        NeedUpdateProfileFragment fragment = new NeedUpdateProfileFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Lets code outside this class open the edit screen through the same listener, including its
     * needValidateMobile extra.
     */
    public void triggerEditProfile() {
        editProfileText.performClick();
    }

    /**
     * Posts only the session token. The handler calls super.onSuccess first, so the base handler's
     * own work runs before any view changes.
     */
    protected void loadMemberInfo() {

        final RequestParams params = new RequestParams();

        params.add("token", sessionManager.getToken());


        ApiClient.post(ApiConfig.BASE_URL+"?route=api2/member2/getMemberInfo", params, new JsonResponseHandler(ProfileActivity.this, true) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);

                try {

                    // The status picks one of three paths: success fills the screen; login shows
                    // the server error and signs out on OK; anything else shows the error. On the
                    // success path, a missing key or wrong type throws JSONException. That stops
                    // the rest of the update partway, leaves later views and fields as they were,
                    // and shows the exception message.
                    String status = json.getString("status");
                    if (status.equalsIgnoreCase("success")) {

                        JSONObject member = json.getJSONObject("member");
                        String name = member.getString("name");
                        // The name is shown upper-cased but stored in the session exactly as
                        // received.
                        nameText.setText(name.toUpperCase());
                        sessionManager.setDisplayName(name);
                        cardNoText.setText(member.getString("member_card_number"));

                        // If the level text contains Follower, no expiry date is set, and the text
                        // view keeps whatever it held before.
                        if (!member.getString("member_level").contains("Follower")) {
                            cardDataText.setText(member.getString("expiryDate"));
                        }

                        memberLevelText.setText(member.getString("member_level"));
                        needValidateMobile = (member.getInt("show_mobile_tips_box") == 1);

                        upgradeText.setText(member.getString("text_upgrading"));
                        upgradeToText.setText(member.getString("text_upgrading_consume"));
                        // point is read as an int and widened to double for formatPoint, so 12345
                        // shows as 12,345.
                        pointText.setText(ProfileActivity.formatPoint(member.getInt("point")));
                        renewText.setText(member.getString("text_renewing"));
                        renewTierText.setText(member.getString("text_renewing_consume"));
                        upgradePointText.setText(member.getString("consumeTotal"));
                        renewPointText.setText(member.getString("reconsumeTotal"));

                        // The percentages arrive as strings, so "40" becomes 40. They are only
                        // stored here, not applied, so a circle already on screen fills on the
                        // next scroll.
                        upgradePercent = Integer.valueOf(member.getString("upgrade_per"));
                        renewPercent = Integer.valueOf(member.getString("renew_per"));

                        Logger.d("ProfileActivity", "json = " + json);

                        // A value of "0" hides the upgrade block here, and the renew block below.
                        // Neither block is made visible again anywhere in this class, so once
                        // hidden they stay hidden for the life of the activity.
                        if (member.getString("next_member_level").equals(("0"))) {
                            upgradeLayout.setVisibility(View.GONE);
                            upgradeText.setVisibility(View.GONE);
                            upgradeToText.setVisibility(View.GONE);
                        }

                        if (member.getString("pre_member_level").equals(("0"))) {
                            renewText.setVisibility(View.GONE);
                            renewTierText.setVisibility(View.GONE);
                            renewLayout.setVisibility(View.GONE);
                        }

                        // Hidden first, then shown only for a non-empty notice. So a notice closed
                        // with the button comes back on the next resume if the server still sends
                        // one.
                        expiryLayout.setVisibility(View.GONE);
                        if (!member.getString("expiry_point_notice").equals("")) {

                            expiryLayout.setVisibility(View.VISIBLE);
                            expiryText.setText(member.getString("expiry_point_notice"));
                        }


                        // The temporary-password dialog takes precedence; the profile prompt is
                        // checked only when that dialog is not shown. setCancelable(false) leaves
                        // OK as the only way out, and OK both opens the password fragment and
                        // clears the password tip. The profile tip is cleared before its fragment
                        // opens.
                        if (member.getString("password_temporary").equals("1") && sessionManager.shouldShowPasswordTip()) {

                            new AlertDialog.Builder(ProfileActivity.this)
                                    .setMessage(R.string.password_valid_one_hour)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            showModifyPasswordFragment();
                                            sessionManager.setShowPasswordTip(false);
                                        }
                                    })
                                    .show();
                        } else if (member.getString("show_tips_box").equals("1") && sessionManager.shouldShowProfileTip()) {

                            sessionManager.setShowProfileTip(false);
                            showNeedUpdateProfileFragment();
                        }


                        // Runs last, so any JSONException above also skips the card image.
                        loadMemberImage(member.getString("member_level_image"));

                    } else
                    if (status.equalsIgnoreCase("login")) {

                        // The server's error text is shown in a dialog that only OK can close. OK
                        // logs out and opens the log-in screen.
                        new AlertDialog.Builder(ProfileActivity.this)
                                .setMessage(json.getString("error"))
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        logout();
                                        openLogin();
                                    }
                                })
                                .show();
                    } else {
                        showError(json.getString("error"));
                    }

                } catch (JSONException e) {
                    showError(e.getMessage());
                }
            }
        });
    }

    /**
     * Spaces in the URL become %20 before loading. NO_CACHE makes Picasso skip its memory cache on
     * read, so a bitmap held in memory from an earlier resume is not reused.
     */
    public void loadMemberImage(final String imageUrl) {

        if (cardImageTarget == null) {

            cardImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                    Drawable d = new BitmapDrawable(bitmap);
                    Bitmap cardBitmap = ((BitmapDrawable) d).getBitmap();
                    Bitmap scaledBitmap= Bitmap.createScaledBitmap(cardBitmap, cardBitmap.getWidth() - (int)getResources().getDisplayMetrics().density*20, cardBitmap.getHeight() - (int)getResources().getDisplayMetrics().density*20, false);
                    memberCardImage.setImageBitmap(cardBitmap);
                }

                // Failures are ignored, so the card keeps its previous image.
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
        }

        // Picasso throws IllegalArgumentException for an empty path. It is only printed, and the
        // card image is left unchanged.
        try {
            Picasso.with(this)
                    .load(imageUrl.replace(" ", "%20"))
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(cardImageTarget);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // menu actions
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // action_login is consumed without doing anything. Every other item goes to the base
        // class, but true is returned whatever the base returns.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_login) {
            return true;
        }

        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume, not only in onCreate, refreshes points, tier and prompts
        // after the user returns from any screen opened here.
        loadMemberInfo();
    }

    // generic
    private void showError(String message) {

        // Cancelable dialog whose OK button only dismisses it. The message is either the server's
        // error text or a JSON exception message.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Groups thousands and rounds to a whole number with DecimalFormat's default HALF_EVEN
     * rounding, using the default locale's separators: 1234567.5 gives 1,234,568, 2.5 gives 2, and
     * 0 gives 0.
     */
    public static String formatPoint(double point) {
        return new DecimalFormat("#,##0").format(point);
    }
}
