// Stand-in for the Matomo Android SDK (org.matomo.sdk), which is not served here: only the members the
// app calls. It keeps what was tracked in memory (getTracked) and sends nothing.
package org.matomo.sdk;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    private final String apiUrl;
    private final int siteId;
    private String userId;
    private final List<TrackMe> tracked = new ArrayList<>();

    Tracker(String apiUrl, int siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public Tracker setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    /** Keeps the event, with the current user id, instead of sending it to apiUrl. */
    public synchronized Tracker track(TrackMe trackMe) {
        trackMe.set("uid", userId);
        tracked.add(trackMe);
        return this;
    }

    public synchronized List<TrackMe> getTracked() {
        return new ArrayList<>(tracked);
    }
}
