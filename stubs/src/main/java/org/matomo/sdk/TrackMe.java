// Stand-in for the Matomo Android SDK (org.matomo.sdk), which is not served here: only the members the
// app calls. One tracked event: its query parameters.
package org.matomo.sdk;

import java.util.HashMap;
import java.util.Map;

public class TrackMe {
    private final Map<String, String> values = new HashMap<>();

    /**
     * Unlike the SDK, which removes the key on null, this stores null.
     */
    public TrackMe set(String key, String value) {
        values.put(key, value);
        return this;
    }
}
