/*
 * Opens MainActivity pages by number through AppHarness.openPage. Each test checks the views
 * shown, the Intent the page starts, or the result round trip with the language picker. Outgoing
 * links are compared with UrlBuilder's URLs for "en". A language choice is stored through
 * LocaleResolver at once, and the settings page finishes and restarts MainActivity only when the
 * picker's RESULT_OK reaches it. The concierge page depends on sign-in: signed out, it starts
 * LoginActivity for a result; signed in, it starts the in-app browser with a link that the
 * harness's server can answer.
 */
package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.InAppBrowserActivity;
import com.quavevel.ctfclub.android.util.LocaleResolver;
import com.quavevel.ctfclub.android.util.UrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static com.quavevel.ctfclub.android.AppHarness.openPage;
import static com.quavevel.ctfclub.android.AppHarness.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's settings (page 15) with the language picker and help, the gold price (page 12) and the
 * pages that leave it: branches (4), member area (11) and the concierge (5), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * External pages leave the app as ACTION_VIEW Intents that carry the URL as data, not as an
	 * extra.
	 */
	private static void assertView(String url, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	@Test
	public void settingsShowsTheLanguageAndOpensTheTermsAndHelp() throws Exception {
		Activity settings = openPage(15);
		AppHarness.show(settings, "settings");
		List<String> texts = AppHarness.texts(settings);
		assertTrue(texts.toString(), texts.contains("Settings"));
		assertTrue(texts.toString(), texts.contains("ENG"));

		settings.findViewById(R.id.settings_terms_of_use_button).performClick();
		assertView(UrlBuilder.getTermsOfUseUrl("en"), started());
		settings.findViewById(R.id.settings_privacy_button).performClick();
		assertView(UrlBuilder.getPrivacyUrl("en"), started());
		// The programme terms button: WebScreensTest opens the in-app browser from it.

		settings.findViewById(R.id.settings_help_button).performClick();
		Activity help = AppHarness.next();
		assertTrue(help instanceof InformationActivity);
		WebView page = (WebView) help.findViewById(R.id.information_web_view);
		// The help text is loaded with loadDataWithBaseURL, so the HTML is read back from the
		// WebView's shadow rather than from a URL.
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Log in with your card number or mobile number and password."));
	}

	@Test
	public void choosingALanguageRestartsTheSettingsInIt() throws Exception {
		Activity settings = openPage(15);
		settings.findViewById(R.id.settings_language_button).performClick();
		// Robolectric only records the launch, so the test starts the picker itself from the
		// recorded Intent. Request code 6 is what routes the result back to settings.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(6, request.requestCode);
		Activity language = AppHarness.start(request.intent);
		AppHarness.show(language, "language");
		// Tapping a language stores it and finishes with RESULT_OK before settings hears anything.
		language.findViewById(R.id.language_zh_cn).performClick();
		assertEquals("zh-CN", new LocaleResolver(app).getLanguage());
		assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
		assertTrue(language.isFinishing());

		// Passing the recorded request Intent lets the shadow match it to request code 6, which
		// makes settings finish and start a fresh MainActivity.
		shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(settings.isFinishing());
		Activity restarted = AppHarness.next();
		assertTrue(restarted instanceof MainActivity);
		AppHarness.show(restarted, "settings-zh-cn");
		List<String> texts = AppHarness.texts(restarted);
		assertTrue(texts.toString(), texts.contains("简体"));
		assertTrue(texts.toString(), texts.contains("设置"));
		assertTrue(texts.toString(), texts.contains("语言"));
		assertTrue(texts.toString(), texts.contains("隐私政策"));
	}

	@Test
	public void goldPricePageShowsTheDailyPrice() throws Exception {
		Activity gold = openPage(12);
		List<String> texts = AppHarness.texts(gold);
		assertTrue(texts.toString(), texts.contains("Daily Gold Price"));
		assertTrue(texts.toString(), texts.contains("HK$19,850 / tael"));
	}

	@Test
	public void branchesAndMemberAreaOpenOutsideTheApp() throws Exception {
		// Pages 4 and 11 show nothing in the app; opening them only starts an ACTION_VIEW Intent.
		openPage(4);
		assertView(UrlBuilder.getBranchesUrl("en"), started());
		openPage(11);
		assertView(UrlBuilder.getMemberAreaUrl("en"), started());
	}

	@Test
	public void conciergeSignsTheMemberInOrAsksToLogIn() throws Exception {
		Activity signedOut = openPage(5);
		ShadowActivity.IntentForResult login = shadowOf(signedOut).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// Request code 2 marks the login started from the concierge page.
		assertEquals(2, login.requestCode);

		AppHarness.signIn("8800000003", "carol123");
		// Discards the Intent left by signing in, so the next started() is the concierge's.
		started();
		openPage(5);
		Intent concierge = started();
		assertEquals(InAppBrowserActivity.class.getName(), concierge.getComponent().getClassName());
		Activity browser = AppHarness.start(concierge);
		assertEquals("Concierge Service", ((InAppBrowserActivity) browser).pageTitle);
		String link = shadowOf((WebView) browser.findViewById(R.id.in_app_browser_web_view)).getLastLoadedUrl();
		// The WebView must load exactly the link passed as the extra, token included.
		assertEquals(concierge.getStringExtra("link"), link);
		// The stand-in's sign-in page takes the card number with the member's current token.
		String page = AppHarness.fetch(link);
		assertTrue(page, page.contains("Signed in: 8800000003"));
	}
}
