package com.quavevel.ctfclub.android.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.LoginActivity;
import com.quavevel.ctfclub.android.MainActivity;
import com.quavevel.ctfclub.android.MenuActivity;
import com.quavevel.ctfclub.android.PointActivity;
import com.quavevel.ctfclub.android.ProfileActivity;
import com.quavevel.ctfclub.android.ValidationActivity;
import com.quavevel.ctfclub.android.util.AccountHelper;
import com.quavevel.ctfclub.android.util.LocaleResolver;

/**
 * Base of the app's screens: the session store, the root view of the layout, and the shared action
 * bar (the title pageTitle, the navigation icon that opens the menu or goes back, and the login item
 * of menu_main).
 */
public class BaseActivity extends AppCompatActivity {
    public LocaleResolver sessionManager;
    public View rootView;
    public String pageTitle;

    private boolean navigationOpensMenu;
    private boolean isBackHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses read sessionManager right after super.onCreate, so they must call it first.
        sessionManager = new LocaleResolver(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The first child of the content frame is the root of the inflated layout; applyFont
        // callers pass it.
        rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Shows pageTitle in the action bar; it is shown again after a later change (see showTitle). */
    public void initToolbar() {
        showTitle();
    }

    /** The navigation icon opens the menu. */
    public void initNavigation() {
        navigationOpensMenu = true;
        // Needs an action bar from the theme or a set toolbar; without one this throws, while
        // showTitle checks for null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_navigation_menu);
    }

    /** The navigation icon closes this screen. */
    public void showBackButton() {
        navigationOpensMenu = false;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /** Subclasses may set pageTitle after initToolbar (e.g. in onResume); it is shown from here. */
    private void showTitle() {
        if (pageTitle != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(pageTitle);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Shown again after onResume, so a title a subclass sets there appears.
        showTitle();
    }

    /** The login item of menu_main shows only when signed out; MainActivity and ScannerActivity always show it. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        showTitle();
        MenuItem loginItem = menu.findItem(R.id.action_login);
        if (loginItem != null) {
            // Recomputed each time the menu is prepared. After signing in or out, the menu must be
            // invalidated to update it.
            loginItem.setVisible(sessionManager.getMember() == null);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (navigationOpensMenu) {
                startActivity(new Intent(this, MenuActivity.class));
                return true;
            }
            // Without menu mode, Up goes through handleBackButton, which subclasses may override.
            return handleBackButton();
        }
        if (item.getItemId() == R.id.action_login) {
            // Signed out: log in; signed in: the member's profile.
            startActivity(new Intent(this, sessionManager.getMember() == null ? LoginActivity.class : ProfileActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The back navigation icon: closes this screen. */
    public boolean handleBackButton() {
        finish();
        return true;
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Sets the font from assets on every TextView under view. */
    public static void applyFont(Context context, View view, String fontAssetPath) {
        // A new Typeface is created from assets on every call.
        applyFont(view, Typeface.createFromAsset(context.getAssets(), fontAssetPath));
    }

    private static void applyFont(View view, Typeface typeface) {
        // Checked before ViewGroup: Button and EditText extend TextView and get the font too.
        // Groups are walked recursively.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), typeface);
            }
        }
    }

    /**
     * The home was opened as the app's start ("isBackHome", from the splash or the menu's home): Back
     * leaves the app from here instead of returning to the screens under it, which would open it again.
     */
    public void handleBackHome() {
        isBackHome = true;
    }

    @Override
    public void onBackPressed() {
        if (isBackHome) {
            // finishAffinity closes every activity of this task below this one, not only this
            // screen.
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    /** Clears the signed-in member's session. */
    public void logout() {
        // Stored values are cleared first, then the in-memory detail. cachedData is left as it is.
        sessionManager.setLoggedOut(true);
        AccountHelper.memberInfo = null;
    }

    public void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /** Opens the home page (MainActivity page 1) as the app's start. */
    public void goHome() {
        // Stored for MainActivity, which reads it through getStartPage when it starts.
        sessionManager.setStartTab(1);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("isBackHome", true);
        // If MainActivity is already on the stack, the screens above it close and it receives this
        // intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** Opens the support page (MainActivity page 13) on the given section: 0 FAQ, 1 contact us. */
    public void showHelp(int category) {
        // No CLEAR_TOP and no finish, so the calling screen stays under the support page.
        sessionManager.setStartTab(13);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("category", category);
        startActivity(intent);
    }

    /** The mobile verification step (ValidationActivity), with the flags LoginActivity.onLoginResult passes. */
    public void openMobileVerification(boolean passwordTemporary, boolean tipsBox) {
        Intent intent = new Intent(this, ValidationActivity.class);
        intent.putExtra("show_tips_box", tipsBox);
        intent.putExtra("password_temporary", passwordTemporary);
        // No "action" extra is set, so ValidationActivity.proceed continues to ProfileActivity.
        startActivity(intent);
    }

    public void onViewPointDetail() {
        startActivity(new Intent(this, PointActivity.class));
    }

    public String getMemberCardNumber() {
        return sessionManager.getMemberCardNumber();
    }

    /** Nothing in the app reaches this (CommonFragment.callHostOa has no caller); it does nothing. */
    public void callHostOa() {
    }

    /** Log-in results of LoginFragment; LoginActivity, its only host, overrides both. */
    public void onLoginResult(Boolean passwordTemporary, Boolean tipsBox) {
    }

    public void navigateAfterLogin() {
    }
}
