package com.quavevel.ctfclub.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.BaseActivity;

import java.util.Locale;

/**
 * Language picker opened from SettingsFragment with request code 6. Choosing another language
 * stores it, applies its locale and answers RESULT_OK, so MainActivity restarts in it.
 */
public class LanguageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        initToolbar();
        showBackButton();
        pageTitle = getString(R.string.settings_language);

        RadioGroup languageGroup = (RadioGroup) findViewById(R.id.language_group);
        String language = sessionManager.getLanguage();
        // Any stored value other than the two Chinese tags checks English, matching getLanguage's
        // "en" default.
        if (language.equals("zh-HK")) {
            languageGroup.check(R.id.language_zh_hk);
        } else if (language.equals("zh-CN")) {
            languageGroup.check(R.id.language_zh_cn);
        } else {
            languageGroup.check(R.id.language_en);
        }

        // Set after the current language is checked, so only a new choice arrives here.
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.language_zh_hk) {
                    changeLanguage("zh-HK");
                } else if (checkedId == R.id.language_zh_cn) {
                    changeLanguage("zh-CN");
                } else {
                    // Any other checked id, the English button included, stores "en".
                    changeLanguage("en");
                }
            }
        });

        applyFont(this, rootView, "fonts/gothambook.ttf");
    }

    private void changeLanguage(String language) {
        sessionManager.setLanguage(language);

        // Applied as CustomApplication does at start-up.
        Locale locale = sessionManager.resolve();
        // Locale.setDefault changes the default for the whole process, not only this app's
        // resources.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);

        // Only a chosen language answers RESULT_OK; leaving with Back gives RESULT_CANCELED and
        // nothing restarts.
        setResult(RESULT_OK);
        finish();
    }
}
