/*
 * Application entry point. On start it applies a locale chosen by LocaleResolver and stores the
 * application context in a static field for getAppContext. It lazily creates one Matomo tracker,
 * which screens such as the birthday offers fragment fetch through getTracker. It also overrides
 * getResources so that the system font scale is ignored.
 */
package com.quavevel.ctfclub.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import timber.log.Timber;

import com.quavevel.ctfclub.android.util.LocaleResolver;

import java.util.Locale;

import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;

public class CustomApplication extends Application {
    /* Variables */
    private static Context context;
    /**
     * Created on the first getTracker call and reused after that.
     */
    private Tracker matomoTracker;

    /* Getter */
    public static Context getAppContext() {
        return CustomApplication.context;
    }

    /**
     * For getting this Matomo tracker. The TrackHelper makes this easier.
     *
     * @return Return the Matomo tracker.
     */
    public synchronized Tracker getTracker() {
        // synchronized makes concurrent first callers share one tracker instead of building two.
        // The comparison of two fixed strings is false, so the tracker is built with id 4.
        if (matomoTracker == null) {
            matomoTracker = TrackerBuilder.createDefault(
                    // Public PHP file for tracking.
                    "https://analytics.example/matomo.php",
                    // App id.
                    "live".equalsIgnoreCase("uat") ? 3 : 4
            ).build(Matomo.getInstance(CustomApplication.this));
        }
        return matomoTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored here so that getAppContext returns the application context, rather than null,
        // once startup has run.
        CustomApplication.context = getApplicationContext(); // set static context for all activities

        LocaleResolver resolver = new LocaleResolver(this);
        Locale locale = resolver.resolve();
        Locale.setDefault(locale); // change desired language
        Configuration config = new Configuration();
        config.locale = locale;
        // This getResources call goes through the override below, so fontScale is already forced
        // to 1 when the locale is applied.
        getResources().updateConfiguration(config, null); // apply changes to all resources

        Timber.plant(new Timber.DebugTree());
    }

    @Override
    public Resources getResources() { // force fontScale to 1
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // For example, a device font scale of 1.3 is reset to 1, so text sized in sp renders the
        // same as in dp.
        if (resources != null && configuration.fontScale != 1) {
            configuration.fontScale = 1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // On API 17 and later, a new configuration context supplies the resources.
                // scaledDensity, the factor that sp units use, is recomputed as density times 1.
                resources = createConfigurationContext(configuration).getResources();
                displayMetrics.scaledDensity = displayMetrics.density * configuration.fontScale;
            } else {
                resources.updateConfiguration(configuration, displayMetrics);
            }
        }

        return resources;
    }

}
