package com.quavevel.ctfclub.android.util;

import com.quavevel.ctfclub.android.common.ApiConfig;

/**
 * Web pages of the site, on ApiConfig.BASE_URL, in the given language ("en", "zh-HK", "zh-CN").
 * Every URL already has a query string, so callers can append "&token=...".
 */
public class UrlBuilder {

    /**
     * Route and language go in as given, not URL-encoded. For example, page("information/faq",
     * "en") gives BASE_URL + "/index.php?route=information/faq&language=en".
     */
    private static String page(String route, String language) {
        return ApiConfig.BASE_URL + "/index.php?route=" + route + "&language=" + language;
    }

    public static String buildHomeUrl(String language) {
        return page("common/home", language);
    }

    /** The home page opened on one of its tabs (0-6). */
    public static String buildUrl(String language, int tabIndex) {
        // The tab follows the language, as in "...&language=zh-HK&tab=3". The index is passed as
        // given, and nothing here holds it to 0-6.
        return page("common/home", language) + "&tab=" + tabIndex;
    }

    public static String getBranchesUrl(String language) {
        return page("information/branches", language);
    }

    public static String getMemberAreaUrl(String language) {
        return page("account/account", language);
    }

    public static String getFaqUrl(String language) {
        return page("information/faq", language);
    }

    public static String getContactUsUrl(String language) {
        return page("information/contact", language);
    }

    public static String getTermsOfUseUrl(String language) {
        return page("information/terms", language);
    }

    public static String getPrivacyUrl(String language) {
        return page("information/privacy", language);
    }

    public static String getProgrammeTermsUrl(String language) {
        return page("information/programme_terms", language);
    }
}
