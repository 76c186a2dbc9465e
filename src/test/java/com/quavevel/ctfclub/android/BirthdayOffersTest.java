package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.quavevel.ctfclub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static com.quavevel.ctfclub.android.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Birthday offers (MainActivity page 3, as the menu opens it): the levels, a level's gifts, a gift's
 * detail, and the application form, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BirthdayOffersTest {

	@Test
	public void aVisitorLogsInFromAGiftAppliesOnceAndIsRefusedASecondTime() throws Exception {
		// The menu's third level entry: Gold, whose gifts the list shows.
		Activity main = openOffersPage(2);
		List<String> texts = AppHarness.texts(main);
		assertTrue(texts.toString(), texts.contains("Gold"));
		assertTrue(texts.toString(), texts.contains("Birthday Coupon HK$500") && texts.contains("Birthday Cake Voucher"));
		// List.contains compares whole strings, so "Birthday Coupon HK$500" doesn't satisfy this
		// check, which keeps that other gift off the Gold page.
		assertFalse(texts.toString(), texts.contains("Birthday Coupon HK$50"));

		RecyclerView list = main.findViewById(R.id.items_recycler_view);
		list.getChildAt(0).findViewById(R.id.btn_more).performClick();
		ActivityController<BirthdayOfferDetailActivity> detail = startKept(started());
		assertEquals("Birthday Coupon HK$500", text(detail.get(), R.id.detail_title));

		// Signed out, the button leads to the log-in, which returns to the gift.
		detail.get().findViewById(R.id.detail_book_button).performClick();
		Activity login = AppHarness.next();
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.login_form_card_number, "8800000001");
		type(login, R.id.login_form_password, "alice123");
		login.findViewById(R.id.login_form_submit_button).performClick();
		AppHarness.settle();
		assertTrue(login.isFinishing());
		// Pausing and resuming stands for coming back from the log-in. The apply button is only
		// checked once the detail has resumed with the member signed in.
		detail.pause().resume();
		AppHarness.settle();

		View apply = detail.get().findViewById(R.id.detail_book_button);
		assertTrue(apply.isShown());
		apply.performClick();
		Intent form = started();
		// The server offers a fourth area code while the form loads them; the one the member picks is sent.
		JsonObject taiwan = records("area_codes").get(3);
		taiwan.addProperty("limit", true);
		Activity application = AppHarness.start(form);
		taiwan.addProperty("limit", false);
		assertEquals("Birthday Coupon HK$500", text(application, R.id.birthday_apply_header_text_view));
		assertEquals("Hong Kong (852)", ((Spinner) application.findViewById(R.id.birthday_apply_phone_zone_spinner)).getSelectedItem());
		select(application, R.id.birthday_apply_phone_zone_spinner, "Taiwan (886)");

		// Pick-up: a shop zone, then one of its shops.
		select(application, R.id.birthday_apply_collect_spinner, 2);
		select(application, R.id.birthday_apply_shop_zone_spinner, 1);
		RadioGroup shops = application.findViewById(R.id.birthday_apply_shop_address_radio_group);
		assertEquals(2, shops.getChildCount());
		RadioButton central = (RadioButton) shops.getChildAt(0);
		assertEquals("Central Shop - 10 Sample Street, Central", central.getText().toString());
		central.performClick();
		application.findViewById(R.id.birthday_apply_submit_button).performClick();
		AppHarness.settle();
		assertEquals("Your application for Birthday Coupon HK$500 has been received. Collection: "
				+ "Central Shop - 10 Sample Street, Central", answerDialog());
		assertTrue(application.isFinishing());
		// Gift id 4 is the HK$500 coupon opened above.
		JsonObject recorded = application("8800000001", 4);
		assertEquals("2", recorded.get("collect_type").getAsString());
		// Shop 101 is the first shop of shop zone position 1.
		assertEquals("101", recorded.get("shop_id").getAsString());
		assertEquals("886", recorded.get("telephone_zone").getAsString());

		// Back on the gift, the apply button is gone; a second form for it is refused by the server.
		detail.pause().resume();
		AppHarness.settle();
		assertFalse(detail.get().findViewById(R.id.detail_book_button).isShown());
		// The same intent reaches the form again although the apply button is hidden, so the
		// refusal that follows comes from the server and not from the detail screen.
		Activity second = AppHarness.start(form);
		select(second, R.id.birthday_apply_collect_spinner, 1);
		type(second, R.id.birthday_apply_address_edit_text, "Flat A, 10/F, 1 Sample Road");
		second.findViewById(R.id.birthday_apply_submit_button).performClick();
		AppHarness.settle();
		assertEquals("You have already applied for this offer.", answerDialog());
		// A refused form stays open, unlike the accepted one above.
		assertFalse(second.isFinishing());
	}

	@Test
	public void theFormChecksItsFieldsAndSendsTheZoneOfTheMembersNumber() throws Exception {
		// David's mobile number is in China (86); his level's gift is found on the Platinum page.
		AppHarness.signIn("8800000004", "temp2468");
		Activity main = openOffersPage(3);
		((RecyclerView) main.findViewById(R.id.items_recycler_view)).getChildAt(0).performClick();
		// The row itself, not its More button, was clicked to open this detail.
		Activity detail = AppHarness.start(started());
		assertEquals("Birthday Coupon HK$1,000", text(detail, R.id.detail_title));
		detail.findViewById(R.id.detail_book_button).performClick();
		Activity form = AppHarness.next();
		assertEquals("China (86)", ((Spinner) form.findViewById(R.id.birthday_apply_phone_zone_spinner)).getSelectedItem());

		int calls = AppHarness.SERVER.answered.get();
		type(form, R.id.birthday_apply_phone_edit_text, "");
		type(form, R.id.birthday_apply_email_edit_text, "");
		form.findViewById(R.id.birthday_apply_submit_button).performClick();
		// Each message ends with a newline, and they are joined in field order. A phone or an
		// email alone would satisfy the first one.
		assertEquals("Please enter a telephone number or an email.\nPlease choose how to collect the gift.\n", answerDialog());
		type(form, R.id.birthday_apply_phone_edit_text, "13812345678");
		select(form, R.id.birthday_apply_collect_spinner, 2);
		form.findViewById(R.id.birthday_apply_submit_button).performClick();
		// The phone alone now passes, so only the missing shop is reported.
		assertEquals("Please choose a shop.\n", answerDialog());
		select(form, R.id.birthday_apply_collect_spinner, 1);
		assertTrue(form.findViewById(R.id.birthday_apply_address_edit_text).isShown());
		form.findViewById(R.id.birthday_apply_submit_button).performClick();
		assertEquals("Please enter your address.\n", answerDialog());
		// No server call was made for any of the three refusals, because the form raised them
		// itself.
		assertEquals(calls, AppHarness.SERVER.answered.get());

		type(form, R.id.birthday_apply_address_edit_text, "Room 8, 2 Example Avenue");
		form.findViewById(R.id.birthday_apply_submit_button).performClick();
		AppHarness.settle();
		assertEquals("Your application for Birthday Coupon HK$1,000 has been received. Collection: "
				+ "Room 8, 2 Example Avenue", answerDialog());
		JsonObject recorded = application("8800000004", 7);
		// The zone was never picked; it is the one preselected from the member's number.
		assertEquals("86", recorded.get("telephone_zone").getAsString());
		assertEquals("Room 8, 2 Example Avenue", recorded.get("address").getAsString());
	}

	@Test
	public void aLevelsGiftsComeTenAPageWithMoreForTheNext() throws Exception {
		// The menu's last level entry: Diamond, with eleven gifts.
		Activity main = openOffersPage(4);
		RecyclerView list = main.findViewById(R.id.items_recycler_view);
		List<String> titles = titles(list);
		// Gifts come ten per page, so the eleventh needs More.
		assertEquals(titles.toString(), 10, titles.size());
		assertEquals("Birthday Dinner for Two", titles.get(0));
		assertEquals("Wine Tasting for Two", titles.get(9));
		assertTrue(main.findViewById(R.id.linear_more).isShown());

		main.findViewById(R.id.more_button).performClick();
		AppHarness.settle();
		titles = titles(list);
		assertEquals(titles.toString(), 11, titles.size());
		assertEquals("Leather Jewellery Box", titles.get(10));
		assertFalse(main.findViewById(R.id.linear_more).isShown());

		// Position 10 is the eleventh gift. Its gift_id "18" shows that ids don't follow list
		// positions.
		list.getLayoutManager().findViewByPosition(10).performClick();
		assertEquals("18", started().getStringExtra("gift_id"));
	}

	/** MainActivity on the birthday offers page with the menu's level index, as MenuActivity opens it. */
	private static Activity openOffersPage(int category) throws Exception {
		// The category counts the menu's level entries from 0: 2 opens Gold, 3 Platinum and 4
		// Diamond.
		return openPage(3, category);
	}

	/** Starts the activity and keeps its controller, so that the test can return to it later. */
	private static ActivityController<BirthdayOfferDetailActivity> startKept(Intent intent) throws Exception {
		ActivityController<BirthdayOfferDetailActivity> c = Robolectric.buildActivity(BirthdayOfferDetailActivity.class, intent).setup();
		// Settling lets the server's answers fill the detail before the caller reads it.
		AppHarness.settle();
		return c;
	}

	/** The application the stand-in recorded for the member and gift. */
	private static JsonObject application(String card, int giftId) throws Exception {
		for (JsonObject a : records("birthday_applications")) {
			if (a.get("member_card_number").getAsString().equals(card) && a.get("birthday_id").getAsInt() == giftId) {
				return a;
			}
		}
		// Failing here names the card and the gift rather than handing a null to the asserts. If
		// several records match, the first one wins.
		throw new AssertionError("no application of " + card + " for gift " + giftId);
	}
}
