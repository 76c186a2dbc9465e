// Stand-in for the Matomo Android SDK (org.matomo.sdk.extra), which is not served here: only the members
// the app calls. A screen view is handed to the Tracker stand-in, which sends nothing.
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;
import org.matomo.sdk.Tracker;

public class TrackHelper {

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public static class Screen {
        private final String path;
        private String title;

        Screen(String path) {
            this.path = path;
        }

        public Screen title(String title) {
            this.title = title;
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(new TrackMe().set("url", path).set("action_name", title));
        }
    }
}
