/*
 * Runs the settings screen: a language picker, three legal documents and a help page. The language
 * button starts LanguageActivity for a result through the hosting activity, while the terms and
 * privacy pages open in an external viewer and the programme terms open in InAppBrowserActivity.
 * The three document URLs are built from the stored language. The language label is refreshed in
 * onResume, so it changes as soon as the user comes back from the picker.
 */
package com.quavevel.ctfclub.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.CommonFragment;
import com.quavevel.ctfclub.android.util.InAppBrowserActivity;
import com.quavevel.ctfclub.android.util.UrlBuilder;

public class SettingsFragment extends CommonFragment {

    private TextView languageValueView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        languageValueView = view.findViewById(R.id.settings_language_value);

        Button languageButton = view.findViewById(R.id.settings_language_button);
        languageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LanguageActivity.class);
                // Started from the activity, not the fragment, so the result with request code 6
                // goes to the activity's onActivityResult.
                getActivity().startActivityForResult(intent, 6);
            }
        });

        Button termsOfUseButton = view.findViewById(R.id.settings_terms_of_use_button);
        termsOfUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the URL for the current language in whatever app handles ACTION_VIEW,
                // which leaves this app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlBuilder.getTermsOfUseUrl(preferences.getLanguage()))));
            }
        });

        Button privacyButton = view.findViewById(R.id.settings_privacy_button);
        privacyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UrlBuilder.getPrivacyUrl(preferences.getLanguage()))));
            }

        });

        Button programmeTermsButton = view.findViewById(R.id.settings_programme_terms_button);
        programmeTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InAppBrowserActivity.class);
                // Passes the title and link to the in-app browser as the "title" and "link"
                // extras.
                intent.putExtra("title", getString(R.string.settings_programme_terms));
                intent.putExtra("link", UrlBuilder.getProgrammeTermsUrl(preferences.getLanguage()));
                startActivity(intent);
            }
        });

        Button helpButton = view.findViewById(R.id.settings_help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), InformationActivity.class);
                // InformationActivity gets the entry to show from the "information_id" extra.
                intent.putExtra("information_id", 15);
                startActivity(intent);
            }

        });

        prepareView(getActivity(), view, "fonts/gothambook.ttf");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Updating here, not in onCreateView, means a language chosen in LanguageActivity shows up
        // when this screen resumes.
        updateLanguageLabel();
    }

    private void updateLanguageLabel() {
        String language = preferences.getLanguage();
        // Uses exact, case-sensitive matches. Any other code leaves the label as it was.
        if(language.contentEquals("en"))
            languageValueView.setText(R.string.settings_en);
        else if(language.contentEquals("zh-HK"))
            languageValueView.setText(R.string.settings_zh_hk);
        else if(language.contentEquals("zh-CN"))
            languageValueView.setText(R.string.settings_zh_cn);
    }

}
