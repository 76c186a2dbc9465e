/*
 * Hosts the login form and decides where to go once the fragment reports a successful login. It
 * records a "login" screen view, adds LoginFragment and keeps the intent's "tag" and "action"
 * extras; onLoginResult forwards to ValidationActivity with the action passed on, while
 * navigateAfterLogin just closes for tag "back", otherwise starts the action as an intent action
 * or opens ProfileActivity.
 */
package com.quavevel.ctfclub.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.BaseActivity;

import org.matomo.sdk.Tracker;
import org.matomo.sdk.extra.TrackHelper;

public class LoginActivity extends BaseActivity {

	private String loginTag = "";
    private String loginAction = "";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

		Tracker piwikTracker = ((CustomApplication) getApplication()).getTracker();
		TrackHelper.track().screen("login").title(this.getResources().getString(R.string.login)).with(piwikTracker);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
            .add(R.id.container, new LoginFragment())
            .commit();

		// getStringExtra returns null for an absent extra, replacing the "" defaults, which is why
		// both later reads check for null or empty.
		loginTag = getIntent().getStringExtra("tag");
        loginAction = getIntent().getStringExtra("action");
	}

    private void applyFont() {
		applyFont(this, rootView, "fonts/gothambook.ttf");
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyFont();
	}

	@Override
	public void onLoginResult(Boolean passwordTemporary, Boolean tipsBox) {
		Intent intent = new Intent(this, ValidationActivity.class);

		intent.putExtra("show_tips_box", tipsBox);
		intent.putExtra("password_temporary",passwordTemporary);

        if (!TextUtils.isEmpty(loginAction)) {
            intent.putExtra("action", loginAction);
        }

		startActivity(intent);
		// Each exit finishes this activity, so going back from the next screen skips the login
		// form.
		finish();
	}

	@Override
	public void navigateAfterLogin() {
		if(loginTag!=null && loginTag.equals("back")) {
			finish();
		}
		else {
            if (!TextUtils.isEmpty(loginAction)) {
                startActivity(new Intent(loginAction));
                finish();
            } else {
                startActivity(new Intent(this, ProfileActivity.class));
                finish();
            }
		}
	}
}
