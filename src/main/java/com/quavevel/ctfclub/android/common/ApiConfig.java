package com.quavevel.ctfclub.android.common;

/**
 * Server address. The site root, without a trailing slash: callers append "?route=...",
 * "/index.php?route=..." or "/" + a path. The system property "ctfclub.baseUrl" points it elsewhere
 * (the server stand-in in tests and in the start command).
 */
public class ApiConfig {
    /**
     * Read once, when the class loads; setting the property later has no effect.
     */
    public static final String BASE_URL = System.getProperty("ctfclub.baseUrl", "https://club.example");
}
