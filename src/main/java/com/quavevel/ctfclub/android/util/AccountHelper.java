package com.quavevel.ctfclub.android.util;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The signed-in member's data and the password hash sent to the server.
 */
public class AccountHelper {

    /** The member "detail" stored at log-in; null when signed out. */
    public static JSONObject memberInfo;

    /** Cached account data, dropped on a locale change; the app fills it nowhere. */
    public static JSONObject cachedData;

    /** Hash: sha1(salt + sha1(salt + sha1(password))), lower-case hex (OpenCart's customer password). */
    public static String hashPassword(String password, String salt) {
        // Each sha1 yields 40 hex characters, so both outer rounds hash the salt followed by 40
        // characters, and the result is always 40 characters long.
        return sha1(salt + sha1(salt + sha1(password)));
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and prints negative bytes unsigned: 0x0a gives "0a", -1
                // gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is required on every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /** The member's display name from the log-in detail; the detail carries one name for all languages. */
    public static String getDisplayName(String language) {
        // Requires a signed-in member: memberInfo is null otherwise, and this throws
        // NullPointerException.
        return memberInfo.optString("display_name");
    }
}
