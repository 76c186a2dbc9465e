/*
 * Hosts MenuFragment and turns each menu selection, given as a section and an item index, into
 * navigation. It can open MainActivity with a start tab stored in LocaleResolver and a category
 * extra, BaseWebActivity or InAppBrowserActivity with a URL built for the stored language plus the
 * session token, or an external viewer. The member flag and card number shift the in-app browser
 * items of section 1 by one slot. The session is created in onCreate, so onMenuItemSelected
 * depends on onCreate having run.
 */
package com.quavevel.ctfclub.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.InAppBrowserActivity;
import com.quavevel.ctfclub.android.util.LocaleResolver;
import com.quavevel.ctfclub.android.util.UrlBuilder;

/**
 * Menu screen: opens the main categories, the web pages and the member area
 */
public class MenuActivity extends BaseActivity {

    protected LocaleResolver session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        session = new LocaleResolver(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new MenuFragment()).commit();
        applyFont(this, rootView, "fonts/gothambook.ttf");
    }

    /**
     * Members get one extra slot in section 1: item 6 opens tab 3 with category 4, and the in-app
     * browser items move from 6 to 12 up to 7 to 13. For a member, item 6 then matches no later
     * branch because inAppOffset is 7, so only one screen opens. For a non-member, item 6 opens
     * browser tab 0. Section and item pairs with no matching branch do nothing.
     */
    public void onMenuItemSelected(int sectionStart, int item) {
        int memberOffset = 0;
        int inAppOffset = 6;
        // getMemberFlag must not return null, or equals throws NullPointerException.
        if (session.getMemberFlag().equals("1") && session.getMemberCardNumber() != null) {
            memberOffset = 1;
            inAppOffset += memberOffset;
            if (sectionStart == 1 && item == 6) {
                openMainWithCategory(3, 4);
            }
        }


        if (sectionStart == 0 && item == 0) {
            openMainWithCategory(1, 0);
        } else if (sectionStart == 0 && item == 1) {
            openMainWithCategory(1, 1);
        } else if (sectionStart == 0 && item == 2) {
            openMainWithCategory(1, 2);

        } else if (sectionStart == 1 && item == 0) {
			openWebPage();

        } else if (sectionStart == 1 && item == 1) {
            openMainWithCategory(3, -1);

        } else if (sectionStart == 1 && item == 2) {
            openMainWithCategory(3, 0);

        } else if (sectionStart == 1 && item == 3) {
            openMainWithCategory(3, 1);

        } else if (sectionStart == 1 && item == 4) {
            openMainWithCategory(3, 2);

        } else if (sectionStart == 1 && item == 5) {
            openMainWithCategory(3, 3);

        } else if (sectionStart == 1 && item == inAppOffset) {
            openInAppBrowser(0);

        } else if (sectionStart == 1 && item == (inAppOffset + 1)) {
            openInAppBrowser(1);

        } else if (sectionStart == 1 && item == (inAppOffset + 2)) {
            openInAppBrowser(2);

        } else if (sectionStart == 1 && item == (inAppOffset + 3)) {
            openInAppBrowser(3);

        } else if (sectionStart == 1 && item == (inAppOffset + 4)) {
            openInAppBrowser(4);

        } else if (sectionStart == 1 && item == (inAppOffset + 5)) {
            openInAppBrowser(5);

        } else if (sectionStart == 1 && item == (inAppOffset + 6)) {
			openInAppBrowser(6);

        } else if (sectionStart == 2 && item == 0) {  //member area
            openMainWithCategory(2, 1);

        } else if (sectionStart == 3 && item == 0) {
            openMainWithCategory(8, 0);
        } else if (sectionStart == 3 && item == 1) {
            openMainWithCategory(8, 1);
        } else if (sectionStart == 4 && item == 0) {
            openMainWithCategory(13, 0);
        } else if (sectionStart == 4 && item == 1) {
            openMainWithCategory(13, 1);
        } else if (sectionStart == 4 && item == 2) {
            openUrl(getResources().getString(R.string.terms_url));
        } else if (sectionStart == 4 && item == 3) {
            openUrl(getResources().getString(R.string.privacy_url));
        } else if (sectionStart == 4 && item == 4) {
            // The terms and privacy links are opened exactly as stored in resources, while the
            // programme terms string is joined to ApiConfig.BASE_URL with a slash.
            openUrl(ApiConfig.BASE_URL + "/" + getResources().getString(R.string.programme_terms_url));
        }

    }

    /**
     * Hands the link to whichever app handles ACTION_VIEW; if none does, startActivity throws
     * ActivityNotFoundException.
     */
    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * The token is appended after an ampersand as a further query parameter; a null or empty token
     * sends the home URL unchanged.
     */
    private void openWebPage() {
        Intent intent = new Intent(MenuActivity.this, BaseWebActivity.class);

        String homeUrl = UrlBuilder.buildHomeUrl(session.getLanguage());
        String token = session.getToken();
        if(TextUtils.isEmpty(token)){
            intent.putExtra("link", homeUrl);
        }else{
            intent.putExtra("link", homeUrl + "&token="+token);
        }
        startActivity(intent);
    }

    /**
     * Same token rule as openWebPage, with the URL built from the language and a tab index from 0
     * to 6.
     */
    private void openInAppBrowser(int tabIndex) {
        Intent intent = new Intent(MenuActivity.this, InAppBrowserActivity.class);
        String link = UrlBuilder.buildUrl(session.getLanguage(), tabIndex);
        String token = session.getToken();
        if(TextUtils.isEmpty(token)){
            intent.putExtra("link", link);
        }else{
            intent.putExtra("link", link + "&token="+token);
        }
        startActivity(intent);
    }

    /**
     * The start tab is stored in the session, not in the Intent; only the category travels as an
     * extra, and values such as -1 pass through unchanged. Request code 1 is the same one
     * openMainHome uses.
     */
    private void openMainWithCategory(int main, int category) {
        session.setStartTab(main);
        Intent intent = new Intent(MenuActivity.this, MainActivity.class);
        intent.putExtra("category", category);
        startActivityForResult(intent, 1);
    }

    /**
     * Always starts at tab 1. Its category extra is the resource id of menu_group_1 rather than a
     * small index like the other calls, and isBackHome is set to true.
     */
    public void openMainHome() {
        session.setStartTab(1);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("category", R.string.menu_group_1);
        intent.putExtra("isBackHome", true);
        startActivityForResult(intent, 1);
    }

}
