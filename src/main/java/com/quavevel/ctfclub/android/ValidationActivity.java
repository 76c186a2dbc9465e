package com.quavevel.ctfclub.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.BaseActivity;

/**
 * The step after log-in when the member's mobile number still has to be verified. LoginActivity
 * starts it with the extras "show_tips_box", "password_temporary" and "action". The number is
 * verified in EditMyProfileActivity; the temporary-password and profile prompts are shown over this
 * screen, in the same order as ProfileActivity shows them.
 */
public class ValidationActivity extends BaseActivity {

    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);
        initToolbar();
        pageTitle = getString(R.string.validation_title);

        // May be null or empty; proceed then opens ProfileActivity.
        action = getIntent().getStringExtra("action");

        findViewById(R.id.validation_btn_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditProfile();
            }
        });

        findViewById(R.id.validation_no_receive_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new NoReceiveMsgFragment());
            }
        });

        findViewById(R.id.validation_btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                proceed();
            }
        });

        // Shown once; after a recreation the fragment manager restores them.
        if (savedInstanceState == null) {
            // The temporary password takes precedence: with both flags set, only
            // ModifyPasswordFragment is shown and the profile tip flag stays as stored.
            if (getIntent().getBooleanExtra("password_temporary", false)) {
                // Marked as shown before the prompt appears, so shouldShowPasswordTip reports
                // false from now on.
                sessionManager.setShowPasswordTip(false);
                showFragment(new ModifyPasswordFragment());
            } else if (getIntent().getBooleanExtra("show_tips_box", false)) {
                sessionManager.setShowProfileTip(false);
                showFragment(new NeedUpdateProfileFragment());
            }
        }

        applyFont(this, rootView, "fonts/gothambook.ttf");
    }

    /**
     * Opens the profile editor with its mobile verification shown. Called by
     * NeedUpdateProfileFragment too.
     */
    public void openEditProfile() {
        Intent intent = new Intent(this, EditMyProfileActivity.class);
        intent.putExtra("needValidateMobile", true);
        // This screen stays under the editor and is shown again on return.
        startActivity(intent);
    }

    /**
     * Verification later: goes on as LoginActivity would have, to the pending action or the
     * profile.
     */
    private void proceed() {
        if (!TextUtils.isEmpty(action)) {
            // action is an intent action string. If no activity handles it, startActivity throws
            // ActivityNotFoundException.
            startActivity(new Intent(action));
        } else {
            startActivity(new Intent(this, ProfileActivity.class));
        }
        // Closed in both cases, so Back from the next screen does not return here.
        finish();
    }

    private void showFragment(Fragment fragment) {
        // add, not replace: each call stacks another fragment in the container.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }
}
