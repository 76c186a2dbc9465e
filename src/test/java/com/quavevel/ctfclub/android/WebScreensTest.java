/*
 * Checks the home web page, the in-app browser, the video player, the picture viewers and the ad
 * screen. Each activity is started through AppHarness and checked by reading its shadows: the
 * WebView's last loaded URL, the VideoView's URI, the next started intent and whether the activity
 * is finishing. Where a URL points at AppHarness.SERVER, fetch reads the page to check its route
 * and language. AppHarness.signIn decides whether URLs carry a token and whether the register
 * prompt appears.
 */
package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.InAppBrowserActivity;
import com.quavevel.ctfclub.android.util.LocaleResolver;
import com.quavevel.ctfclub.android.util.PhotoViewPagerActivity;
import com.quavevel.ctfclub.android.util.UrlBuilder;
import com.quavevel.ctfclub.android.util.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.quavevel.ctfclub.android.AppHarness.fetch;
import static com.quavevel.ctfclub.android.AppHarness.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web screens (the home web page, the in-app browser, the video player) and the picture viewers,
 * against the server stand-in. A WebView or VideoView loads nothing under Robolectric: the URL it was
 * given is checked, and the stand-in's page for it is fetched where that adds something.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebScreensTest {

	/**
	 * The application context, used to build intents and the LocaleResolver.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** The home web page, opened from the menu's "Club Home Page" entry (section 1, item 0). */
	private Activity openHomeWebPage() throws Exception {
		MenuActivity menu = (MenuActivity) AppHarness.start(new Intent(app, MenuActivity.class));
		started();
		menu.onMenuItemSelected(1, 0);
		// The menu's selection starts an activity, which must be a BaseWebActivity.
		Activity web = AppHarness.next();
		assertTrue(web instanceof BaseWebActivity);
		return web;
	}

	/**
	 * Returns null when the WebView was given no URL; the link checks below rely on this.
	 */
	private static String loaded(Activity browser) {
		return shadowOf((WebView) browser.findViewById(R.id.in_app_browser_web_view)).getLastLoadedUrl();
	}

	private static boolean registerShown(Activity browser) {
		return browser.findViewById(R.id.ctf_register_view).isShown();
	}

	@Test
	public void homeWebPageAsksASignedOutUserToRegister() throws Exception {
		Activity web = openHomeWebPage();
		AppHarness.show(web, "home-web-signed-out");
		// Signed out, the English home URL has no token, and the fetched page names its route and
		// language.
		assertEquals(UrlBuilder.buildHomeUrl("en"), loaded(web));
		String page = fetch(loaded(web));
		assertTrue(page, page.contains("route = common/home") && page.contains("language = en"));
		assertTrue(registerShown(web));
		web.findViewById(R.id.about_ctf_register).performClick();
		assertEquals(FirstTimeRegActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void homeWebPageCarriesTheTokenAndLoadsOnlyWebLinks() throws Exception {
		AppHarness.signIn("8800000001", "alice123");
		Activity web = openHomeWebPage();
		// Once signed in, the home URL gains "&token=" and the stored token.
		assertEquals(UrlBuilder.buildHomeUrl("en") + "&token=" + new LocaleResolver(app).getToken(), loaded(web));
		assertFalse(registerShown(web));

		// A file path, a javascript: URL and a link with no scheme each leave the WebView with
		// nothing loaded.
		for (String link : Arrays.asList("file:///data/data/com.quavevel.ctfclub/shared_prefs/x.xml", "javascript:alert(1)", "club.example/index.php")) {
			Activity other = AppHarness.start(new Intent(app, BaseWebActivity.class).putExtra("link", link));
			assertNull(link, loaded(other));
		}
		// An upper-case HTTPS scheme is still loaded, unchanged.
		Activity upper = AppHarness.start(new Intent(app, BaseWebActivity.class).putExtra("link", "HTTPS://club.example/"));
		assertEquals("HTTPS://club.example/", loaded(upper));
	}

	@Test
	public void inAppBrowserShowsTitleAndLinkAndTheRegisterPromptOnlyWhenAsked() throws Exception {
		Activity settings = AppHarness.openPage(15);
		// The settings page's programme terms button opens the in-app browser titled "Programme
		// Terms".
		settings.findViewById(R.id.settings_programme_terms_button).performClick();
		Activity browser = AppHarness.next();
		assertTrue(browser instanceof InAppBrowserActivity);
		AppHarness.show(browser, "in-app-browser");
		assertTrue(AppHarness.texts(browser).contains("Programme Terms"));
		String link = UrlBuilder.getProgrammeTermsUrl("en");
		assertEquals(link, loaded(browser));
		assertTrue(fetch(link).contains("route = information/programme_terms"));
		assertFalse("no showContact: no prompt", registerShown(browser));

		// The same link with showContact true shows the prompt to a signed-out user.
		Intent asked = new Intent(app, InAppBrowserActivity.class).putExtra("link", link).putExtra("showContact", true);
		Activity prompting = AppHarness.start(asked);
		assertTrue(registerShown(prompting));
		prompting.findViewById(R.id.about_ctf_register).performClick();
		assertEquals(FirstTimeRegActivity.class.getName(), started().getComponent().getClassName());

		AppHarness.signIn("8800000001", "alice123");
		// After sign-in, a fresh start with the same intent hides the prompt.
		assertFalse("signed in: no prompt", registerShown(AppHarness.start(asked)));
	}

	@Test
	public void newsAndEventVideosPlayTheirLinkUnderTheirTitle() throws Exception {
		// Item 1 of news and item 1 of events each have a video button that opens the player.
		Intent news = new Intent(app, NewsPromotionsDetailActivity.class).putExtra("news_id", 1);
		Intent event = new Intent(app, EventDetailActivity.class).putExtra("events_id", 1);
		for (Intent detailIntent : Arrays.asList(news, event)) {
			Activity detail = AppHarness.start(detailIntent);
			View videoButton = detail.findViewById(R.id.detail_video_button);
			assertTrue(videoButton.isShown());
			videoButton.performClick();
			Activity player = AppHarness.next();
			assertTrue(player instanceof VideoPlayerActivity);
			// Each detail's expected title, picked by which intent is being run.
			String title = detailIntent == news ? "Summer Collection Arrives" : "Jewellery Workshop";
			assertTrue(AppHarness.texts(player).toString(), AppHarness.texts(player).contains(title));
			String video = shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString();
			// The video URI must come from the server's /video/ path and end in .mp4.
			assertTrue(video, video.startsWith(AppHarness.SERVER.getBaseUrl() + "/video/") && video.endsWith(".mp4"));
			// Handling the home menu item returns true and finishes the player.
			assertTrue(shadowOf(player).clickMenuItem(android.R.id.home));
			assertTrue(player.isFinishing());
		}
	}

	@Test
	public void photoViewersOpenAtTheirPositionAndClose() throws Exception {
		String base = AppHarness.SERVER.getBaseUrl() + "/image/";
		ArrayList<String> images = new ArrayList<>(Arrays.asList(base + "one.png", base + "two.png", base + "three.png"));
		// The captions hold HTML: "Second &amp; more" is expected on screen as "Second & more".
		ArrayList<String> captions = new ArrayList<>(Arrays.asList("<b>First</b>", "Second &amp; more", "Third"));

		Activity gallery = AppHarness.start(new Intent(app, PhotoViewPagerActivity.class)
				.putStringArrayListExtra("image_urls", images).putStringArrayListExtra("captions", captions).putExtra("position", 1));
		AppHarness.show(gallery, "photo-view-pager");
		assertEquals(1, ((ViewPager) gallery.findViewById(R.id.view_pager)).getCurrentItem());
		List<String> texts = AppHarness.texts(gallery);
		assertTrue(texts.toString(), texts.contains("Second & more"));
		gallery.findViewById(R.id.photo_view_pager_close_button).performClick();
		assertTrue(gallery.isFinishing());
		// Without a position extra, the pager starts at item 0.
		Activity uncaptioned = AppHarness.start(new Intent(app, PhotoViewPagerActivity.class).putStringArrayListExtra("image_urls", images));
		assertEquals(0, ((ViewPager) uncaptioned.findViewById(R.id.view_pager)).getCurrentItem());

		Activity viewer = AppHarness.start(new Intent(app, ShowImageActivity.class)
				.putStringArrayListExtra("images", images).putExtra("currentPosition", 2));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.show_view_pager);
		assertEquals(2, pager.getCurrentItem());
		ImageView image = null;
		// The pager keeps neighbouring pages as children too; the page on screen is the one whose
		// left edge equals the pager's scrollX.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX()) {
				image = (ImageView) page.findViewById(R.id.view_image);
			}
		}
		assertNotNull(image);
		ImageView picture = image;
		// Waits until the image from the server has arrived in the view.
		assertTrue("the picture arrived from the server", AppHarness.pictureArrives(() -> picture.getDrawable() != null));
		tap(image);
		assertTrue("a tap closes the viewer", viewer.isFinishing());
	}

	/** A single tap on the view's centre, as a finger gives it. */
	private static void tap(View view) {
		// Down and up come 50 ms apart at the centre. Idling the main looper for one second lets
		// any delayed single-tap confirmation run before isFinishing is read.
		long now = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void adOpensItsLinkAndClosesOnlyWithItsButton() throws Exception {
		// The ad links to buildUrl("en", 2), and its image path contains a space.
		String link = UrlBuilder.buildUrl("en", 2);
		Activity ad = AppHarness.start(new Intent(app, AdActivity.class)
				.putExtra("image", AppHarness.SERVER.getBaseUrl() + "/image/ad banner.png").putExtra("url", link));
		AppHarness.show(ad, "ad");
		assertTrue("the picture arrived from the server", AppHarness.pictureArrives(
				() -> ((ImageView) ad.findViewById(R.id.ad_image_button)).getDrawable() != null));
		ad.findViewById(R.id.ad_image_button).performClick();
		Intent opened = started();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(link, opened.getDataString());
		// Back does not finish the ad; only the close button does.
		ad.onBackPressed();
		assertFalse(ad.isFinishing());
		ad.findViewById(R.id.ad_close_button).performClick();
		assertTrue(ad.isFinishing());
	}
}
