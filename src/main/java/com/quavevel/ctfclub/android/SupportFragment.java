/*
 * Shows a support screen whose spinner picks one of five sections. Positions 0 and 1 switch
 * between two in-page web views, FAQ and contact us, and positions 2 to 4 hand a URL to whatever
 * app handles ACTION_VIEW. Both web view URLs come from UrlBuilder for the resolved language, and
 * a non-empty token from LocaleResolver is appended to each. The fragment's "category" argument
 * picks the section to open first. A register prompt appears beside the contact section only when
 * no member card number is stored.
 */
package com.quavevel.ctfclub.android;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.common.CommonFragment;
import com.quavevel.ctfclub.android.util.LocaleResolver;
import com.quavevel.ctfclub.android.util.UrlBuilder;
import com.quavevel.ctfclub.android.view.BaseWebView;

import java.util.Arrays;
import java.util.List;

public class SupportFragment extends CommonFragment {
    View rootView;
    private Spinner filterSpinner;
    private ImageButton filterButton;

    private WebView faqWebView;
    private BaseWebView contactUsWebView;

    private List<String> menuItems;
    /**
     * Start section from the arguments; -1 means none was given and the spinner keeps its default.
     */
    private int category;

    private String faqUrl;
    private String contactUsUrl;
    private Button aboutCtfRegisterButton;
    private View ctfRegisterView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_support, container, false);

        // Position and size the drop-down once the layout is done
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The drop-down sits 2dp below the spinner. The product is cast to int, so on a
                // 2.75 density it gives 5px.
                filterSpinner.setDropDownVerticalOffset(filterSpinner.getHeight() + (int) (SupportFragment.this.getResources().getDisplayMetrics().density * 2));
                // Shifts the list left by 100dp and widens it to cover
                // the button too.
                filterSpinner.setDropDownHorizontalOffset((int) (SupportFragment.this.getResources().getDisplayMetrics().density * -100));
                // Makes the drop-down as wide as the spinner and button together, e.g. 300px plus
                // 60px gives 360px.
                filterSpinner.setDropDownWidth(filterSpinner.getWidth() + filterButton.getWidth());
            }
        });

        // The layout listener above reads these fields, which works because it runs only after a
        // layout pass, by which time both are assigned.
        filterSpinner = rootView.findViewById(R.id.support_filter_spinner);
        filterButton = rootView.findViewById(R.id.support_filter_button);

        // Initialize items
        menuItems = Arrays.asList(getString(R.string.menu_item_6_1), getString(R.string.menu_item_6_2), getString(R.string.menu_item_6_3), getString(R.string.menu_item_6_4), getString(R.string.menu_item_6_5));
        // showSection relies on this order: 0 FAQ, 1 contact us, 2 terms, 3 privacy, 4 programme
        // terms.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.menu_item_spinner_item, menuItems);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        filterSpinner.setAdapter(adapter);

        // Handle select events
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showSection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
                // Nothing
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterSpinner.performClick();
            }
        });

        // Set FAQ WebView
        LocaleResolver localeResolver = new LocaleResolver(getActivity());
        String token = localeResolver.getToken();
        faqUrl = UrlBuilder.getFaqUrl(localeResolver.getLanguage());
        contactUsUrl = UrlBuilder.getContactUsUrl(localeResolver.getLanguage());
        // The token is joined with "&", which assumes both built URLs already carry a query
        // string.
        if (!TextUtils.isEmpty(token)) {
            faqUrl += "&token=" + token;
            contactUsUrl += "&token=" + token;
        }
        faqWebView = rootView.findViewById(R.id.support_wv_faq);
        faqWebView.setBackgroundColor(Color.TRANSPARENT);
        faqWebView.getSettings().setJavaScriptEnabled(true);
        faqWebView.getSettings().setLoadWithOverviewMode(true);
        faqWebView.getSettings().setSupportZoom(false);
        faqWebView.getSettings().setUseWideViewPort(false);
        faqWebView.getSettings().setBuiltInZoomControls(false);
        faqWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load inside this WebView instead of leaving for another app.
                view.loadUrl(url);
                return false;
            }
        });
        faqWebView.loadUrl(faqUrl);

        // Set Contact Us WebView
        contactUsWebView = rootView.findViewById(R.id.support_wv_contact_us);
        contactUsWebView.setBackgroundColor(Color.TRANSPARENT);
        contactUsWebView.setCurrentView(getActivity());
        contactUsWebView.loadUrl(contactUsUrl);

        aboutCtfRegisterButton = rootView.findViewById(R.id.about_ctf_register);
        ctfRegisterView = rootView.findViewById(R.id.ctf_register_view);
        aboutCtfRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the first-time registration screen from the prompt shown to users without
                // a card.
                Intent intent = new Intent(getActivity(), FirstTimeRegActivity.class);
                startActivity(intent);
            }
        });

        // Set start section
        category = getArguments().getInt("category", -1);
        selectCategory();

        // Apply font
        prepareView(getActivity(), rootView, "fonts/gothambook.ttf");

        return rootView;
    }

    /**
     * Setting the selection fires the spinner listener, so the matching section is shown through
     * showSection.
     */
    protected void selectCategory() {
        if (category == -1)
            return;
        filterSpinner.setSelection(category);
    }

    private void showSection(int index) {
        // Positions 2 to 4 open an outside viewer and return early, leaving the visible web view
        // as it was.
        if (index > 1) {
            if (index == 2)
                openUrl(getResources().getString(R.string.terms_url));
            else if (index == 3)
                openUrl(getResources().getString(R.string.privacy_url));
            else if (index == 4)
                openUrl(ApiConfig.BASE_URL + "/" + getResources().getString(R.string.programme_terms_url));
            return;
        }
        // Both views are hidden first so that exactly one shows for position 0 or 1.
        faqWebView.setVisibility(View.GONE);
        contactUsWebView.setVisibility(View.GONE);
        if (index == 0) {
            faqWebView.setVisibility(View.VISIBLE);
            ctfRegisterView.setVisibility(View.GONE);
        } else {
            if(index == 1){
                contactUsWebView.setVisibility(View.VISIBLE);

                // The register prompt shows only to users with no stored card number; the FAQ
                // section always hides it.
                if(preferences.getMemberCardNumber()==null) {
                    ctfRegisterView.setVisibility(View.VISIBLE);
                } else {
                    ctfRegisterView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void openUrl(String url) {
        // If no installed app handles ACTION_VIEW for the URL, startActivity throws
        // ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Gives other classes access to the contact-us web view.
     */
    public BaseWebView getContactUsWebView() {
        return contactUsWebView;
    }
}
