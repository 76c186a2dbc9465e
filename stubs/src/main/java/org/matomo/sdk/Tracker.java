// Stand-in for the Matomo Android SDK (org.matomo.sdk), which is not served here: only the members the
// app calls. It keeps the user id and sends nothing.
package org.matomo.sdk;

public class Tracker {
    private String userId;

    Tracker() {
    }

    public Tracker setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    /** Marks the event with the current user id, as the SDK does, and sends nothing. */
    public Tracker track(TrackMe trackMe) {
        trackMe.set("uid", userId);
        return this;
    }
}
