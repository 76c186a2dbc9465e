// Stand-in for the Matomo Android SDK (org.matomo.sdk), which is not served here: only the members the
// app calls. One instance; its Tracker sends nothing.
package org.matomo.sdk;

import android.content.Context;

public class Matomo {
    private static Matomo instance;

    private Matomo() {
    }

    /**
     * The context is ignored here, unlike the SDK, which keeps the application context.
     */
    public static synchronized Matomo getInstance(Context context) {
        if (instance == null) {
            instance = new Matomo();
        }
        return instance;
    }
}
