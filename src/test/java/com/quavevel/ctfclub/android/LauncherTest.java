package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher activity from the manifest, the splash advancing to the home, which shows the
 * News & Promotions page filled from the server stand-in. Run alone (the README's start command), it
 * prints each screen's texts and writes PNGs under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

	@Test
	public void splashOpensTheNewsPageFromTheServer() throws Exception {
		Activity splash = AppHarness.launchApp();
		assertTrue(splash instanceof SplashActivity);
		AppHarness.show(splash, "1-splash");

		// The splash moves on within these 3 s of the main looper's clock, and next() then returns
		// the home it started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Activity home = AppHarness.next();
		assertTrue(home instanceof MainActivity);
		AppHarness.show(home, "2-home");

		List<String> texts = AppHarness.texts(home);
		assertTrue(texts.toString(), texts.contains("News & Promotions"));
		assertTrue(texts.toString(), texts.contains("New Shop in Tsim Sha Tsui"));
		assertTrue(texts.toString(), texts.contains("Summer Collection Arrives"));
	}
}
