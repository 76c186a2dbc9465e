/*
 * Exercises the app's navigation menu under Robolectric through AppHarness. Each test opens the
 * home page and clicks the toolbar's home item to get a MenuActivity, then taps rows by their text
 * and checks the Intent the menu starts. tap finds a row in the expandable list, scrolls it into
 * view and clicks its visible child view. assertMain reads the next started Intent, together with
 * the start page that LocaleResolver has stored. The tests read sign-in state, the token and the
 * language from LocaleResolver after acting. Inside each test the calls must stay in order,
 * because tapping a group title expands it so that its entries become rows.
 */
package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.ExpandableListView;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.util.InAppBrowserActivity;
import com.quavevel.ctfclub.android.util.LocaleResolver;
import com.quavevel.ctfclub.android.util.UrlBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static com.quavevel.ctfclub.android.AppHarness.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu opened from the toolbar's navigation icon (MenuActivity with MenuFragment), against the
 * server stand-in: its entries, the language spinner, the gold price and the member-only parts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/** The menu, opened from the home's navigation icon. */
	private Activity openMenu() throws Exception {
		Activity home = AppHarness.openPage(1);
		// clickMenuItem returns true only when the activity handled the item, so this assertion
		// fails if the navigation icon is not wired to anything.
		assertTrue(shadowOf(home).clickMenuItem(android.R.id.home));
		Activity menu = AppHarness.next();
		assertTrue(menu instanceof MenuActivity);
		return menu;
	}

	/** Taps the menu row (a group title or an entry) whose text ends with the given text. */
	private static void tap(Activity menu, String text) throws Exception {
		ExpandableListView list = (ExpandableListView) menu.findViewById(R.id.list_menu);
		for (int pos = 0; pos < list.getCount(); pos++) {
			// Matching by suffix lets a row's string carry leading text and still match. The first
			// matching position wins, so a label must not also end an earlier row.
			if (String.valueOf(list.getItemAtPosition(pos)).endsWith(text)) {
				// setSelection scrolls the row into view, and idling the main looper lets the list
				// lay it out before getChildAt is called.
				list.setSelection(pos);
				shadowOf(Looper.getMainLooper()).idle();
				// getChildAt indexes only the visible children, so the position is offset by the
				// first visible one. For example, position 9 with position 4 first on screen is
				// child 5.
				list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
				// Lets whatever the click started finish before the caller checks started().
				AppHarness.settle();
				return;
			}
		}
		// Listing every text the menu shows makes a misspelt label easy to spot.
		throw new AssertionError("no menu row " + text + " in " + AppHarness.texts(menu));
	}

	/** The started MainActivity: its page (stored start page) and category. */
	private void assertMain(int page, int category) {
		Intent intent = started();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// The page is not read from the Intent but from storage, so the menu must save it before
		// starting MainActivity.
		assertEquals(page, new LocaleResolver(app).getStartPage());
		// The default of -99 makes a missing extra fail visibly instead of passing as category 0.
		assertEquals(category, intent.getIntExtra("category", -99));
	}

	@Test
	public void menuShowsGoldPriceAndOpensThePages() throws Exception {
		Activity menu = openMenu();
		AppHarness.show(menu, "menu");
		List<String> texts = AppHarness.texts(menu);
		assertTrue(texts.toString(), texts.contains("HK$19,850 / tael"));
		assertTrue(texts.toString(), texts.contains("Stock code: 0000"));
		assertFalse("signed out: no logout", texts.contains("Sign Out"));

		// Each group title is tapped first so that its entries exist as list rows.
		tap(menu, "What's New");
		tap(menu, "Club News");
		// Club News is the only entry here with category 0; the others use 1.
		assertMain(1, 0);
		tap(menu, "Membership");
		tap(menu, "Birthday Offers");
		assertMain(3, 1);
		tap(menu, "Events");
		assertMain(2, 1);
		tap(menu, "About the Club");
		tap(menu, "Membership Levels");
		assertMain(8, 1);
		tap(menu, "Support");
		tap(menu, "Contact Us");
		assertMain(13, 1);

		tap(menu, "Club Home Page");
		Intent web = started();
		assertEquals(BaseWebActivity.class.getName(), web.getComponent().getClassName());
		// When signed out, the home link carries no token; the member test checks the same link
		// with one.
		assertEquals(UrlBuilder.buildHomeUrl("en"), web.getStringExtra("link"));

		tap(menu, "Terms of Use");
		// Terms and Privacy open their string-resource URLs as the Intent data.
		assertEquals(menu.getString(R.string.terms_url), started().getDataString());
		tap(menu, "Privacy Policy");
		assertEquals(menu.getString(R.string.privacy_url), started().getDataString());
		tap(menu, "Programme Terms");
		Intent terms = started();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals(ApiConfig.BASE_URL + "/programme-terms", terms.getDataString());

		// The page a menu entry opens shows up.
		tap(menu, "Birthday Offers");
		assertTrue(AppHarness.texts(AppHarness.next()).contains("Birthday Offers"));
	}

	@Test
	public void memberEntryAndLogoutOnlyForASignedInMember() throws Exception {
		// Member flag "1": the extra entry "Exclusive Member Offers" (child 6) shifts the in-app pages to 7.
		AppHarness.signIn("8800000004", "temp2468");
		String token = new LocaleResolver(app).getToken();
		MenuActivity menu = (MenuActivity) openMenu();
		List<String> texts = AppHarness.texts(menu);
		assertTrue(texts.toString(), texts.contains("Sign Out"));
		tap(menu, "Membership");
		tap(menu, "Exclusive Member Offers");
		assertMain(3, 4);
		// The item is selected directly as group 1, child 7. With the member-only entry at child
		// 6, the in-app page moves from 6 to 7.
		menu.onMenuItemSelected(1, 7);
		Intent browser = started();
		assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
		// For a signed-in member the link is the built URL followed by "&token=" and the stored
		// token.
		assertEquals(UrlBuilder.buildUrl("en", 0) + "&token=" + token, browser.getStringExtra("link"));
		tap(menu, "Club Home Page");
		assertEquals(UrlBuilder.buildHomeUrl("en") + "&token=" + token, started().getStringExtra("link"));
	}

	@Test
	public void memberWithoutTheFlagGetsNoExtraEntry() throws Exception {
		AppHarness.signIn("8800000001", "alice123");
		MenuActivity menu = (MenuActivity) openMenu();
		tap(menu, "Membership");
		List<String> texts = AppHarness.texts(menu);
		assertTrue(texts.toString(), texts.contains("Sign Out"));
		assertFalse(texts.toString(), texts.toString().contains("Exclusive Member Offers"));
		// Without the member flag, the same in-app page stays at child 6.
		menu.onMenuItemSelected(1, 6);
		assertEquals(InAppBrowserActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void languageSpinnerSwitchesTheMenuAndReopensHome() throws Exception {
		Activity menu = openMenu();
		// Discards the Intent left by opening the menu, so the assertNull below sees only what the
		// spinner starts.
		started();
		AppCompatSpinner spinner = (AppCompatSpinner) menu.findViewById(R.id.spinner_lan);
		assertEquals("ENG", spinner.getSelectedItem());
		// Choosing the language in use stays on the menu.
		spinner.setSelection(0);
		AppHarness.settle();
		assertNull(started());

		// Position 1 switches the stored language to zh-HK. The menu relabels itself, then returns
		// home with isBackHome set and the start page reset to 1.
		spinner.setSelection(1);
		AppHarness.settle();
		assertEquals("zh-HK", new LocaleResolver(app).getLanguage());
		List<String> texts = AppHarness.texts(menu);
		assertTrue(texts.toString(), texts.contains("會員專區"));
		Intent home = started();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("isBackHome", false));
		assertEquals(1, new LocaleResolver(app).getStartPage());
		AppHarness.show(menu, "menu-zh-hk");
	}
}
