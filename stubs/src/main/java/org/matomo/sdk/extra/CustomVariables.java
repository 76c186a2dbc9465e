// Stand-in for the Matomo Android SDK (org.matomo.sdk.extra), which is not served here: only the members
// the app calls. Visit variables by slot, handed to the Tracker stand-in as one TrackMe.
package org.matomo.sdk.extra;

import org.matomo.sdk.TrackMe;

import java.util.Map;
import java.util.TreeMap;

public class CustomVariables {
    private final Map<Integer, String[]> variables = new TreeMap<>();

    /** Putting into a used slot replaces its variable. */
    public CustomVariables put(int index, String name, String value) {
        variables.put(index, new String[]{name, value});
        return this;
    }

    public TrackMe toVisitVariables() {
        TrackMe trackMe = new TrackMe();
        for (Map.Entry<Integer, String[]> variable : variables.entrySet()) {
            // The SDK instead sets one _cvar parameter holding JSON.
            trackMe.set("_cvar_" + variable.getKey(), variable.getValue()[0] + "=" + variable.getValue()[1]);
        }
        return trackMe;
    }
}
