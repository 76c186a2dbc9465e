// Stand-in for the Matomo Android SDK (org.matomo.sdk), which is not served here: only the members the
// app calls. Its Tracker sends nothing, so the address and site id are not kept.
package org.matomo.sdk;

public class TrackerBuilder {

    private TrackerBuilder() {
    }

    public static TrackerBuilder createDefault(String apiUrl, int siteId) {
        return new TrackerBuilder();
    }

    /**
     * The matomo argument is ignored; the SDK's Tracker keeps it.
     */
    public Tracker build(Matomo matomo) {
        return new Tracker();
    }
}
