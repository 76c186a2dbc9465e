/*
 * Shows a splash screen that moves on to MainActivity after three seconds or when tapped. The
 * timer is posted in onResume and removed in onPause, so it restarts on each return and never
 * fires while the screen is paused. If the activity is brought to the front of a running task, it
 * finishes at once instead.
 */
package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.LocaleResolver;

public class SplashActivity extends Activity {

    private Handler handler;
    private Runnable advanceRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This flag means the app's task was already running, so the splash is skipped.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // brought to front of an already running task
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        handler = new Handler();
        advanceRunnable = new Runnable() {

            @Override
            public void run() {
                navigateToMain();
            }
        };

        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateToMain();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The three-second countdown starts again on every resume.
        handler.postDelayed(advanceRunnable, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the callback stops navigation from firing while the screen is in the
        // background.
        handler.removeCallbacks(advanceRunnable);
    }

    private void navigateToMain() {
        // Stores the start page (1) before the main screen starts.
        new LocaleResolver(this).setStartTab(1);

        Intent intent = new Intent(this, MainActivity.class);
        // Sends the string resource id as an int, not the text.
        intent.putExtra("category", R.string.menu_group_1);
        intent.putExtra("isBackHome", true);

        // The splash is not finished, so it stays under MainActivity and gets its result with
        // request code 1.
        startActivityForResult(intent, 1);
    }
}
