package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.InAppBrowserActivity;
import com.quavevel.ctfclub.android.util.LocaleResolver;
import com.quavevel.ctfclub.android.util.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static com.quavevel.ctfclub.android.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * News and promotions, newsletters, the lifestyle journal and events, run through the app's screens
 * against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	/**
	 * Application context for building the intents of detail screens that the tests start directly
	 * by id instead of from a list.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void newsItemOpensItsDetailWithVideo() throws Exception {
		Activity home = openPage(1);
		assertEquals(3, ((ViewPager) home.findViewById(R.id.view_pager)).getAdapter().getCount());
		clickItem(home, 0);
		Activity detail = AppHarness.next();
		assertTrue(detail instanceof NewsPromotionsDetailActivity);
		List<String> texts = AppHarness.texts(detail);
		assertTrue(texts.toString(), texts.contains("Summer Collection Arrives"));
		assertTrue(texts.toString(), texts.contains("News & Promotions"));
		View video = detail.findViewById(R.id.detail_video_button);
		assertEquals(View.VISIBLE, video.getVisibility());
		video.performClick();
		Intent play = started();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getStringExtra("video").endsWith("/video/summer.mp4"));
	}

	@Test
	public void newsPagingEndsAtPageTotal() throws Exception {
		Activity home = openPage(1);
		// With filter entry 1 the list holds eleven items, ten on the first page and one behind
		// the more button.
		select(home, R.id.filter_spinner, 1);
		RecyclerView list = home.findViewById(R.id.items_recycler_view);
		View more = home.findViewById(R.id.linear_more);
		assertEquals(10, titles(list).size());
		assertEquals(View.VISIBLE, more.getVisibility());
		home.findViewById(R.id.more_button).performClick();
		AppHarness.settle();
		assertEquals(11, titles(list).size());
		assertTrue(titles(list).contains("Spring Offer"));
		// The adapter count must equal the eleven titles: a leftover loading row after the last
		// page would make it 12.
		assertEquals("no loading row after the last page", 11, list.getAdapter().getItemCount());
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void newsletterPartOpensAMonthOfAYear() throws Exception {
		Activity home = openPage(1);
		select(home, R.id.filter_spinner, 2);
		List<String> texts = AppHarness.texts(home);
		assertTrue(texts.toString(), texts.contains("JUNE2025Newsletter"));
		// Three year rows; the second is 2024, as the seventh month's link ending in 2024-7 shows.
		ViewGroup years = home.findViewById(R.id.club_other_new_view);
		assertEquals(3, years.getChildCount());
		View year2024 = years.getChildAt(1);
		year2024.findViewById(R.id.club_other_new_year_view).performClick();
		AppHarness.settle();
		GridView months = year2024.findViewById(R.id.club_other_news_month);
		assertEquals(View.VISIBLE, months.getVisibility());
		// The first month of that year starts nothing (started() gives null), while index 6, July,
		// opens a view intent on its page.
		months.getChildAt(0).performClick();
		assertNull(started());
		months.getChildAt(6).performClick();
		Intent open = started();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getDataString().endsWith("/newsletter/2024-7.html"));
	}

	@Test
	public void newsletterPageFiltersByMonthAndOpensInTheBrowser() throws Exception {
		Activity main = openPage(9);
		Spinner filter = main.findViewById(R.id.newsletter_filter_spinner);
		// Thirteen month entries ending at 2023 December; entry 7 is November 2024, whose title
		// and link the next lines check.
		assertEquals(13, filter.getAdapter().getCount());
		assertEquals("2023 December", filter.getAdapter().getItem(12));
		select(main, R.id.newsletter_filter_spinner, 7);
		assertEquals("Club Newsletter November 2024", text(main, R.id.newsletter_title_text_view));
		main.findViewById(R.id.newsletter_thumbnail_image_view).performClick();
		Activity browser = AppHarness.next();
		assertTrue(browser instanceof InAppBrowserActivity);
		assertTrue(browser.getIntent().getStringExtra("link").endsWith("/newsletter/2024-11.html"));
	}

	@Test
	public void lifestyleArticleOpensItsDetail() throws Exception {
		Activity main = openPage(10);
		select(main, R.id.filter_spinner, 1);
		RecyclerView list = main.findViewById(R.id.items_recycler_view);
		assertEquals("[Caring for Gold, Choosing Pearls]", titles(list).toString());
		clickItem(main, 1);
		Activity detail = AppHarness.next();
		assertTrue(detail instanceof LifestyleJournalDetailActivity);
		assertEquals("Choosing Pearls", text(detail, R.id.detail_title));
	}

	@Test
	public void eventsFilterByYearAndAGuestIsAskedToLogIn() throws Exception {
		Activity main = openPage(2);
		Spinner years = main.findViewById(R.id.event_spinner_year);
		assertEquals(4, years.getAdapter().getCount());
		assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
		RecyclerView list = main.findViewById(R.id.items_recycler_view);
		assertEquals(6, titles(list).size());
		// An intermediate year is chosen and given 100 ms before entry 2 is chosen; the list must
		// then hold only entry 2's three events, in this order.
		years.setSelection(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		select(main, R.id.event_spinner_year, 2);
		assertEquals("[Autumn Gala, Summer Talk, Spring Walk]", titles(list).toString());
		clickItem(main, 1);
		Activity detail = AppHarness.next();
		assertTrue(detail instanceof EventDetailActivity);
		assertEquals("Summer Talk", text(detail, R.id.detail_title));
		// Summer Talk shows no book button; event 8, started by its events_id, does, and for a
		// guest it leads to the log-in with the tag "back".
		assertEquals(View.GONE, detail.findViewById(R.id.detail_book_button).getVisibility());

		detail = AppHarness.start(new Intent(app, EventDetailActivity.class).putExtra("events_id", 8));
		detail.findViewById(R.id.detail_book_button).performClick();
		Intent login = started();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("back", login.getStringExtra("tag"));
	}

	@Test
	public void memberBooksAnEventThroughItsTerms() throws Exception {
		AppHarness.signIn("8800000003", "carol123");
		Activity form = bookingForm(1);
		assertEquals("Macau (853)", ((Spinner) form.findViewById(R.id.event_booking_phone_zone_spinner)).getSelectedItem());
		// Three people and contact entry 2; the confirmation must name the party size as "(3
		// people)".
		JsonObject booking = book(form, 3, 2);
		assertTrue(dialogMessage(), dialogMessage().contains("(3 people) is confirmed"));
		assertEquals("8800000003", booking.get("member_card_number").getAsString());
		assertEquals("853", booking.get("telephone_zone").getAsString());
		// A fresh detail of the booked event shows the signed status and no book button.
		Activity detail = AppHarness.start(new Intent(app, EventDetailActivity.class).putExtra("events_id", 1));
		assertEquals(app.getString(R.string.event_booking_signed), text(detail, R.id.detail_status));
		assertEquals(View.GONE, detail.findViewById(R.id.detail_book_button).getVisibility());
		form.findViewById(R.id.event_booking_submit_button).performClick();
		AppHarness.settle();
		assertEquals("You have already booked this event.", dialogMessage());
	}

	@Test
	public void aBookingOverTheQuotaIsRefused() throws Exception {
		AppHarness.signIn("8800000002", "bob12345");
		// Bob's form is filled first but sent last: Alice books event 2 in between, so Bob's
		// submission meets the places that remain.
		Activity late = bookingForm(2);
		select(late, R.id.event_booking_carry_num_spinner, 2);
		select(late, R.id.event_booking_contact_spinner, 1);

		AppHarness.signIn("8800000001", "alice123");
		Activity first = bookingForm(2);
		select(first, R.id.event_booking_carry_num_spinner, 2);
		select(first, R.id.event_booking_contact_spinner, 1);
		first.findViewById(R.id.event_booking_submit_button).performClick();
		AppHarness.settle();

		// Bob signs in again so that his still-open form is sent under his own session.
		AppHarness.signIn("8800000002", "bob12345");
		late.findViewById(R.id.event_booking_submit_button).performClick();
		AppHarness.settle();
		assertEquals("Only 1 places are left.", dialogMessage());
	}

	@Test
	public void theBookingFormShowsItsOwnErrorsAndTakesAnEmailAlone() throws Exception {
		AppHarness.signIn("8800000001", "alice123");
		Activity form = bookingForm(8);
		type(form, R.id.event_booking_phone_edit_text, "");
		type(form, R.id.event_booking_email_edit_text, "");
		// Read after the fields are cleared, so only the submit could raise the count; the equal
		// count below shows the errors came from the form itself.
		int answered = AppHarness.SERVER.answered.get();
		form.findViewById(R.id.event_booking_submit_button).performClick();
		AppHarness.settle();
		// The three messages are joined in this order: phone or email, participants, then contact
		// way.
		assertEquals(app.getString(R.string.error_phone_or_email) + app.getString(R.string.event_booking_participants_error)
				+ app.getString(R.string.error_contact), dialogMessage());
		assertEquals(answered, AppHarness.SERVER.answered.get());

		type(form, R.id.event_booking_email_edit_text, "alice@example.com");
		// The phone is still empty, so an email alone must be enough, and the booking records it.
		assertEquals("alice@example.com", book(form, 1, 1).get("email").getAsString());
	}

	@Test
	public void slidesKeepTheirPaceAfterAQuickPauseAndLeavingNewslettersWhileTheyLoadIsNoCrash() throws Exception {
		AppHarness.settle(); // the stand-in is up before the app's first call
		// The start tab is stored before MainActivity is built, and the page it opens follows that
		// value.
		new LocaleResolver(app).setStartTab(1);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		AppHarness.settle();
		// A quick pause and resume. The slide shown after 3 s is the base; 3 s later it must have
		// moved exactly one, wrapping to 0 after the third, e.g. 2 → (2+1)%3 = 0.
		main.pause().resume();
		ViewPager slides = main.get().findViewById(R.id.view_pager);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		int first = slides.getCurrentItem();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals((first + 1) % 3, slides.getCurrentItem());

		new LocaleResolver(app).setStartTab(9);
		// The newsletter page is destroyed right after setup, before its data arrives; the test
		// passes as long as the settle that follows throws nothing.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		AppHarness.settle();
	}

	/** Picks the participants and the contact way, submits the form and returns the booking the stand-in kept. */
	private static JsonObject book(Activity form, int people, int contact) throws Exception {
		select(form, R.id.event_booking_carry_num_spinner, people);
		select(form, R.id.event_booking_contact_spinner, contact);
		form.findViewById(R.id.event_booking_submit_button).performClick();
		AppHarness.settle();
		// Only a confirmed submit is accepted, so the last entry in event_bookings is taken as the
		// one this call added.
		assertTrue(dialogMessage(), dialogMessage().contains("is confirmed"));
		List<JsonObject> bookings = records("event_bookings");
		return bookings.get(bookings.size() - 1);
	}

	/** The event's detail as the signed-in member sees it, its book button, the terms and their agree button. */
	private Activity bookingForm(int eventId) throws Exception {
		// Not static because it builds its intent from the instance's app field.
		Activity detail = AppHarness.start(new Intent(app, EventDetailActivity.class).putExtra("events_id", eventId));
		detail.findViewById(R.id.detail_book_button).performClick();
		Activity terms = AppHarness.next();
		assertTrue(terms instanceof EventTermsActivity);
		terms.findViewById(R.id.event_terms_agree_button).performClick();
		Activity form = AppHarness.next();
		assertTrue(form instanceof EventBookingActivity);
		return form;
	}

	private static void clickItem(Activity activity, int position) throws Exception {
		RecyclerView list = activity.findViewById(R.id.items_recycler_view);
		// findViewHolderForAdapterPosition gives null for an item that is not laid out, so the
		// position must be on screen.
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
	}
}
