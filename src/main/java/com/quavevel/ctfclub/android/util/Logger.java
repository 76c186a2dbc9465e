package com.quavevel.ctfclub.android.util;

import timber.log.Timber;

/**
 * Debug log through Timber (planted in CustomApplication).
 */
public class Logger {
    /**
     * Timber applies the tag to this one call only, so each message carries its own tag.
     */
    public static void d(String tag, String msg) {
        Timber.tag(tag).d(msg);
    }
}
