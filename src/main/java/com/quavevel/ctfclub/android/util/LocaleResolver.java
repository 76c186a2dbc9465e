package com.quavevel.ctfclub.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Session and settings store, kept in the app's SharedPreferences (one file), so a value written by
 * one screen is read by the next. Also resolves the app locale from the stored language.
 * Signed out: no member card number (getMember() returns null).
 */
public class LocaleResolver {
    private static final String PREFS_NAME = "session";

    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_CARD_NUMBER = "member_card_number";
    private static final String KEY_MEMBER_FLAG = "member_black";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_TELEPHONE = "telephone";
    private static final String KEY_AREA_CODE = "area_code";
    private static final String KEY_PROFILE = "profile";
    private static final String KEY_CARD = "card";
    private static final String KEY_SHOW_PROFILE_TIP = "show_profile_tip";
    private static final String KEY_SHOW_PASSWORD_TIP = "show_password_tip";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_START_PAGE = "start_page";

    private final SharedPreferences preferences;

    public LocaleResolver(Context context) {
        // Every instance opens the same private "session" file, so values written on one screen
        // are read on the next.
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        // apply writes to disk in the background. Readers of the same preferences see the new
        // value at once.
        preferences.edit().putString(key, value).apply();
    }

    /** The locale of the stored language: "en", "zh-HK" or "zh-CN". */
    public Locale resolve() {
        // forLanguageTag maps "zh-HK" to language zh, region HK; "en" has no region.
        return Locale.forLanguageTag(getLanguage());
    }

    /** The stored language: "en", "zh-HK" or "zh-CN". */
    public String getLanguage() {
        // "en" when nothing is stored.
        return preferences.getString(KEY_LANGUAGE, "en");
    }

    public void setLanguage(String language) {
        put(KEY_LANGUAGE, language);
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public void setToken(String token) {
        put(KEY_TOKEN, token);
    }

    /**
     * The hash that signs the member in on the site ("account/login/by_hash" with the card number):
     * the session token that the log-in returned, the only credential the app keeps.
     */
    public String getHash() {
        // The same value as getToken, null when signed out.
        return getToken();
    }

    /** The signed-in member, known by the card number; null when signed out. */
    public String getMember() {
        // Signed-in state depends only on whether a card number is stored.
        return getMemberCardNumber();
    }

    public void setMember(String member) {
        setMemberCardNumber(member);
    }

    public String getMemberCardNumber() {
        return preferences.getString(KEY_CARD_NUMBER, null);
    }

    public void setMemberCardNumber(String cardNumber) {
        // A null card number removes the key (SharedPreferences treats a null putString as
        // remove), which reads as signed out.
        put(KEY_CARD_NUMBER, cardNumber);
    }

    /** The log-in's "member_black" flag, "0" when none is stored. */
    public String getMemberFlag() {
        return preferences.getString(KEY_MEMBER_FLAG, "0");
    }

    public void setMemberBlack(String memberBlack) {
        put(KEY_MEMBER_FLAG, memberBlack);
    }

    public String getDisplayName() {
        return preferences.getString(KEY_DISPLAY_NAME, null);
    }

    public void setDisplayName(String displayName) {
        put(KEY_DISPLAY_NAME, displayName);
    }

    public String getEmail() {
        return preferences.getString(KEY_EMAIL, null);
    }

    public void setEmail(String email) {
        put(KEY_EMAIL, email);
    }

    public String getTelephone() {
        return preferences.getString(KEY_TELEPHONE, null);
    }

    public void setTelephone(String telephone) {
        put(KEY_TELEPHONE, telephone);
    }

    public String getAreaCode() {
        return preferences.getString(KEY_AREA_CODE, null);
    }

    public void setAreaCode(String areaCode) {
        put(KEY_AREA_CODE, areaCode);
    }

    public void setProfile(String profile) {
        put(KEY_PROFILE, profile);
    }

    public void setCard(String card) {
        put(KEY_CARD, card);
    }

    /** The log-in's "show_tips_box": the profile tip is shown once, then turned off. */
    public boolean shouldShowProfileTip() {
        // Defaults to true, so a new install, or a sign-out that removes the key, shows the tip
        // again.
        return preferences.getBoolean(KEY_SHOW_PROFILE_TIP, true);
    }

    public void setShowProfileTip(boolean show) {
        preferences.edit().putBoolean(KEY_SHOW_PROFILE_TIP, show).apply();
    }

    public boolean shouldShowPasswordTip() {
        return preferences.getBoolean(KEY_SHOW_PASSWORD_TIP, true);
    }

    public void setShowPasswordTip(boolean show) {
        preferences.edit().putBoolean(KEY_SHOW_PASSWORD_TIP, show).apply();
    }

    public String getDeviceId() {
        return preferences.getString(KEY_DEVICE_ID, null);
    }

    public void setDeviceId(String deviceId) {
        put(KEY_DEVICE_ID, deviceId);
    }

    /** The page MainActivity shows when it starts (MainActivity.showPage index). */
    public int getStartPage() {
        // 1 (home) when nothing is stored.
        return preferences.getInt(KEY_START_PAGE, 1);
    }

    public void setStartTab(int page) {
        preferences.edit().putInt(KEY_START_PAGE, page).apply();
    }

    /** Signing out clears the member's session values; language, device id and start page stay. */
    public void setLoggedOut(boolean loggedOut) {
        // false changes nothing.
        if (loggedOut) {
            // Both tip flags are removed, so they read true again for the next member who signs
            // in.
            preferences.edit().remove(KEY_TOKEN).remove(KEY_CARD_NUMBER).remove(KEY_MEMBER_FLAG)
                    .remove(KEY_DISPLAY_NAME).remove(KEY_EMAIL).remove(KEY_TELEPHONE).remove(KEY_AREA_CODE)
                    .remove(KEY_PROFILE).remove(KEY_CARD).remove(KEY_SHOW_PROFILE_TIP)
                    .remove(KEY_SHOW_PASSWORD_TIP).apply();
        }
    }
}
