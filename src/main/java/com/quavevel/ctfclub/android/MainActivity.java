/*
 * Shows one numbered page at a time, either by putting a fragment into the container or by
 * launching a browser, in-app browser or login activity. onCreate reads the launching intent's
 * category and the session's start page, then calls showPage. showPage leaves the shown page's
 * title resource and fragment in titleRes and currentFragment. logout and onResume read titleRes
 * to decide on a reload, and handleFileChooserResult reads currentFragment. onActivityResult sends
 * request code 1 to the contact-us web view's file chooser callbacks and restarts the activity
 * after an OK result for request code 6.
 */
package com.quavevel.ctfclub.android;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.BaseActivity;
import com.quavevel.ctfclub.android.util.InAppBrowserActivity;
import com.quavevel.ctfclub.android.util.Logger;
import com.quavevel.ctfclub.android.util.UrlBuilder;
import com.quavevel.ctfclub.android.view.BaseWebView;

import java.io.File;

public class MainActivity extends BaseActivity {
    /**
     * Page index from the session's start page; only assigned in onCreate, and reloadPage shows it
     * again.
     */
    private int currentPage;
    /**
     * Root view height from the first layout pass that reports a nonzero height; once set it is
     * not overwritten.
     */
    private int initialHeight;
    /**
     * category comes from the intent extra "category" (-1 when absent) and is passed to several
     * fragments; titleRes holds the shown page's title resource, or -1 when the last showPage call
     * built no fragment.
     */
    public int category, titleRes;
    /**
     * Fragment built by the last showPage call, null when that page launched an activity or did
     * nothing; handleFileChooserResult checks its type.
     */
    Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.initToolbar();
        this.initNavigation();
        // Read before showPage, because pages such as news, events and contact us copy it into
        // their arguments.
        this.category = this.getIntent().getIntExtra("category", -1);
        this.currentPage = sessionManager.getStartPage();
        this.showPage(this.currentPage, true);
        final View activityRootView = this.findViewById(R.id.activity_main);
        // Remember the root view's height from its first layout pass
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout can run before the view has a size; while the stored value is still 0
                // each pass tries again, so the first nonzero height is kept.
                if (MainActivity.this.initialHeight == 0) {
                    MainActivity.this.initialHeight = activityRootView.getHeight();
                }
            }
        });
        applyFont(this, rootView, "fonts/gothambook.ttf");
    }

    public void showPage(int page, boolean replace) {
        // Both are reset on every call so a page that only starts an activity leaves titleRes at
        // -1 and the block below keeps the current fragment in place; for example page 4 opens the
        // branches URL and the container is unchanged.
        titleRes = -1;
        currentFragment = null;
        Bundle args = new Bundle();
        // Read from the launching intent on every call, so it applies to every page shown during
        // this activity's life.
        boolean isBackHome = this.getIntent().getBooleanExtra("isBackHome", false);

        switch (page) {
            case 0:
                // A stored member card number selects the member area; without one the menu
                // fragment is shown under the login title.
                if (sessionManager.getMemberCardNumber() != null) {
                    titleRes = R.string.new_title_member_area;
                    args.putInt("currentTitleRes", titleRes);
                    this.currentFragment = new MemberAreaFragment();
                    this.currentFragment.setArguments(args);
                } else {
                    titleRes = R.string.title_login;
                    args.putInt("currentTitleRes", titleRes);
                    this.currentFragment = new MenuFragment();
                    this.currentFragment.setArguments(args);
                }
                break;

            case 1:
                titleRes = R.string.new_title_news_promotions;
                args.putInt("currentTitleRes", titleRes);
                args.putInt("category", this.category);
                this.currentFragment = new NewsPromotionsFragment();
                this.currentFragment.setArguments(args);
                break;

            case 2:
                titleRes = R.string.new_title_events;
                args.putInt("currentTitleRes", titleRes);
                args.putInt("category", this.category);
                this.currentFragment = new EventsFragment();
                this.currentFragment.setArguments(args);
                break;

            case 3:
                titleRes = R.string.new_title_birthday_offers;
                args.putInt("currentTitleRes", titleRes);
                args.putInt("category", this.category);
                this.currentFragment = new BirthdayOffersFragment();
                this.currentFragment.setArguments(args);
                break;

            case 4:
                // Opens the branches URL for the session language in whatever app handles
                // ACTION_VIEW; no fragment change.
                String toBranchesUrl = UrlBuilder.getBranchesUrl(sessionManager.getLanguage());
                Intent toBranches = new Intent(Intent.ACTION_VIEW, Uri.parse(toBranchesUrl));
                this.startActivity(toBranches);
                break;

            case 5:
                // The concierge page needs a card number and a hash; if either is missing,
                // LoginActivity is started with request code 2.
                if (!openConcierge()) {
                    Intent loginActivity = new Intent(this, LoginActivity.class);
                    this.startActivityForResult(loginActivity, 2);
                }
                break;

            // Page 6 and any index not listed leave titleRes at -1 and currentFragment null, so
            // nothing is shown or replaced.
            case 6:
            default:
                break;

            case 7:
                titleRes = R.string.new_title_service_product_inquiry;
                args.putInt("currentTitleRes", titleRes);
                this.currentFragment = new ServiceProductInquiryFragment();
                this.currentFragment.setArguments(args);
                break;

            case 8:
                titleRes = R.string.new_title_about_ctf_club;
                args.putInt("currentTitleRes", titleRes);
                args.putInt("category", this.category);
                this.currentFragment = new AboutCtfClubFragment();
                this.currentFragment.setArguments(args);
                break;

            case 9:
                titleRes = R.string.new_title_newsletter;
                args.putInt("currentTitleRes", titleRes);
                this.currentFragment = new NewsletterFragment();
                this.currentFragment.setArguments(args);
                break;

            case 10:
                titleRes = R.string.new_title_lifestyle_journal;
                args.putInt("currentTitleRes", titleRes);
                this.currentFragment = new LifestyleJournalFragment();
                this.currentFragment.setArguments(args);
                break;

            case 11:
                String memberAreaUrl = UrlBuilder.getMemberAreaUrl(sessionManager.getLanguage());
                Intent memberArea = new Intent(Intent.ACTION_VIEW, Uri.parse(memberAreaUrl));
                this.startActivity(memberArea);
                break;

            case 12:
                titleRes = R.string.new_title_daily_gold_price;
                args.putInt("currentTitleRes", titleRes);
                this.currentFragment = new GoldPriceFragment();
                this.currentFragment.setArguments(args);
                break;

            case 13:
                titleRes = R.string.new_title_contact_us;
                args.putInt("currentTitleRes", titleRes);
                args.putInt("category", this.category);
                this.currentFragment = new SupportFragment();
                this.currentFragment.setArguments(args);
                break;

            case 14:
                noOp();
                break;

            case 15:
                // Unlike the other fragment pages, no currentTitleRes is put into the arguments
                // here.
                titleRes = R.string.new_title_settings;
                this.currentFragment = new SettingsFragment();
                this.currentFragment.setArguments(args);
                break;
        }

        // A fragment replaces the container only when both a title and a fragment were set by the
        // switch.
        if (titleRes != -1 && this.currentFragment != null) {
            pageTitle = getString(titleRes);
            // Any fragment already in the container is removed in its own commit before the
            // replace commit.
            if (this.getSupportFragmentManager().findFragmentById(R.id.container) != null) {
                this.getSupportFragmentManager().beginTransaction().remove(this.getSupportFragmentManager().findFragmentById(R.id.container)).commit();
            }
            this.getSupportFragmentManager().beginTransaction().replace(R.id.container, this.currentFragment).commit();
            // Makes the menu be prepared again for the new page.
            this.invalidateOptionsMenu();
        }

        // Runs after every page, including ones that only launched an activity or did nothing.
        if (isBackHome) {
            this.handleBackHome();
        }
    }

    /**
     * Builds a login-by-hash URL from the session language, card number and hash, with a redirect
     * to the concierge page, and opens it in InAppBrowserActivity; returns false without starting
     * anything when either value is null.
     */
    private boolean openConcierge() {
        String cardNumber = sessionManager.getMemberCardNumber();
        String hash = sessionManager.getHash();
        if (cardNumber != null && hash != null) {
            Intent browserActivity = new Intent(this, InAppBrowserActivity.class);
            browserActivity.putExtra("title", this.getString(R.string.new_title_concierge_service));
            String url = ApiConfig.BASE_URL + String.format("?route=account/login/by_hash&language=%s&card_number=%s&hash=%s&redirect=information/concierge&mobile=1", sessionManager.getLanguage(), cardNumber, hash);
            browserActivity.putExtra("link", url);
            this.startActivity(browserActivity);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the start page again, rebuilding its fragment from the current session state.
     */
    public void reloadPage() {
        this.showPage(this.currentPage, true);
    }

    @Override
    public void logout() {
        super.logout();
        // Only page 0 uses these titles, so logging out there swaps the member area for the menu
        // fragment.
        if (titleRes == R.string.new_title_member_area || titleRes == R.string.title_login) {
            this.reloadPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The member area is still shown, but the session no longer holds a card number, so page 0
        // is rebuilt as the login menu.
        if (titleRes == R.string.new_title_member_area && sessionManager.getMemberCardNumber() == null) {
            this.reloadPage();
        }
        this.invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The login item is made visible on every menu preparation, whatever page is shown.
        menu.findItem(R.id.action_login).setVisible(true);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the file chooser; request code 6 with RESULT_OK restarts this activity
        // with its own launching intent by finishing and starting it.
        if (requestCode == 1) {
            handleFileChooserResult(resultCode, data);
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            Intent i = this.getIntent();
            this.finish();
            this.startActivity(i);
        }

    }

    /**
     * Passes a chosen or captured file to the file chooser callback of the contact-us web view. It
     * does nothing unless the current fragment is a SupportFragment with a web view. A result code
     * other than RESULT_OK hands null to the callback.
     */
    public void handleFileChooserResult(int resultCode, Intent data) {
        BaseWebView contactUsWebView = null;
        if (currentFragment instanceof SupportFragment) {
            contactUsWebView = ((SupportFragment) currentFragment).getContactUsWebView();
        }
        if (contactUsWebView == null) {
            return;
        }

        // Used when the result has no intent, or on Lollipop and later when the intent has no data
        // string.
        String attachmentPath = contactUsWebView.getChromeClient().getAttachmentPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ValueCallback<Uri[]> filePathCallback = contactUsWebView.getChromeClient().getFilePathCallback();
            if (filePathCallback == null) return;
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    if (attachmentPath != null) {
                        Uri uri = Uri.parse(attachmentPath);
                        if (uri != null) {
                            File file = new File(uri.toString());
                            Uri result = Uri.fromFile(file);
                            Logger.d("MainActivity", "result=" + result);
                            results = new Uri[]{result};
                        }
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        if (attachmentPath != null) {
                            Uri uri = Uri.parse(attachmentPath);
                            if (uri != null) {
                                File file = new File(uri.toString());
                                Uri result = Uri.fromFile(file);
                                Logger.d("MainActivity", "result=" + result);
                                results = new Uri[]{result};
                            }
                        }
                    }
                }
            }
            // The callback gets an answer even when results is null, then is cleared so a later
            // result does not answer the same request.
            filePathCallback.onReceiveValue(results);
            contactUsWebView.getChromeClient().setFilePathCallback(null);
        } else {
            ValueCallback<Uri> uploadCallback = contactUsWebView.getChromeClient().getUploadCallback();
            if (uploadCallback == null) return;
            // Before Lollipop only one URI is passed: the intent's data on RESULT_OK, else null.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // With RESULT_OK and no intent, the attachment path is used; above JELLY_BEAN_MR2 it
            // is turned into a file URI, as in the Lollipop branch.
            if (result == null && data == null && resultCode == RESULT_OK) {
                result = Uri.parse(attachmentPath);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    if (result != null) {
                        File file = new File(result.toString());
                        result = Uri.fromFile(file);
                        Logger.d("image", "result=" + result);
                    }
                }
            }

            // On 4.4.4 a content URI is resolved to its file path through the media store
            if ("4.4.4".equals(Build.VERSION.RELEASE)) {
                if (result != null) {
                    String url = result.toString();
                    if (!url.startsWith("file:///")) {
                        String[] projection = {MediaStore.Images.Media.DATA};
                        // The query reads the image's data column; no cursor, no such column, no
                        // row or a null path leaves the result null.
                        Cursor cursor = managedQuery(result, projection, null, null, null);
                        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        boolean found = column_index != -1 && cursor.moveToFirst();
                        String img_path = found ? cursor.getString(column_index) : null;
                        Logger.d("image", "result img_path=" + img_path);
                        if (img_path != null) {
                            File file = new File(img_path);
                            result = Uri.fromFile(file);
                            Logger.d("image", "result uri after=" + result);
                        } else {
                            result = null;
                        }
                    }
                }
            }
            uploadCallback.onReceiveValue(result);
        }

        // Runs after either branch unless one returned early because its callback was null.
        contactUsWebView.getChromeClient().setUploadCallback(null);
    }

    /**
     * Page 14 calls this and so leaves titleRes at -1, which shows nothing new.
     */
    private void noOp() {}
}
