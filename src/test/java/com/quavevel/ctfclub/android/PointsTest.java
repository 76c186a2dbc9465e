package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavevel.ctfclub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.quavevel.ctfclub.android.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The member's points, point transfer and privileges, each opened from the profile as the member does,
 * against the server stand-in. The transfer that succeeds moves points from Bob to Carol, members whose
 * balances no other job here reads; the rest checks only what leaves balances as they were.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointsTest {

	@Test
	public void pointsShowTheBalanceAndTheRecordsSoonestExpiringFirst() throws Exception {
		Activity screen = fromProfile("8800000001", "alice123", R.id.profile_btn_view_detail);
		assertTrue(screen instanceof PointActivity);
		List<String> texts = AppHarness.texts(screen);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Alice Chan", "Gold")));

		// The rows are the member's records (2,000, 4,000 and 6,000 in the data, unless a transfer
		// moved some); they add up to the balance shown above them.
		int sum = 0;
		List<String> dates = new ArrayList<>();
		TableLayout table = screen.findViewById(R.id.tbl_point_list);
		// Row 0 is the header; rows with an empty points cell are skipped and not counted.
		for (int i = 1; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			String points = ((TextView) row.getChildAt(0)).getText().toString();
			if (!points.isEmpty()) {
				assertTrue(points, points.matches("[\\d,]+ points"));
				// "2,000 points" becomes 2000 once every non-digit is stripped.
				sum += Integer.parseInt(points.replaceAll("\\D", ""));
				dates.add(((TextView) row.getChildAt(2)).getText().toString());
			}
		}
		assertFalse(dates.isEmpty());
		assertEquals(number(screen, R.id.txt_point), sum);
		List<String> sorted = new ArrayList<>(dates);
		// All dates share the "Expires on " prefix and a yyyy-MM-dd form, so string order is date
		// order.
		Collections.sort(sorted);
		assertEquals(sorted, dates);
		assertTrue(dates.toString(), dates.get(0).matches("Expires on \\d{4}-\\d{2}-\\d{2}"));
	}

	@Test
	public void transferMovesPointsFromTheSenderToTheFriend() throws Exception {
		// Carol's balance is read under her own sign-in, before Bob signs in.
		int carolBefore = balanceOnPointsScreen("8800000003", "carol123");

		Activity transfer = fromProfile("8800000002", "bob12345", R.id.profile_btn_point_transfer);
		int bobBefore = number(transfer, R.id.point_transfer_txt_point);
		type(transfer, R.id.point_transfer_txt_input_member_no, "8800000003");
		next(transfer);
		assertEquals("CarolWong", text(transfer, R.id.txt_receiver));
		type(transfer, R.id.txt_input_point, "500");
		next(transfer);
		assertEquals("500 points", text(transfer, R.id.txt_transfer_point));
		// The stand-in moves the points only with a code it issued, so the app must send the one typed.
		type(transfer, R.id.point_transfer_edit_text_validation_code, captchaOf(transfer));
		next(transfer);
		assertEquals("500 points have been transferred to Carol Wong.", answerDialog());
		// A completed transfer closes the screen.
		assertTrue(transfer.isFinishing());

		// A fresh screen reloads Bob's balance instead of showing the one already on screen.
		Activity again = AppHarness.start(new Intent(transfer, PointTransferActivity.class));
		assertEquals(bobBefore - 500, number(again, R.id.point_transfer_txt_point));
		assertEquals(carolBefore + 500, balanceOnPointsScreen("8800000003", "carol123"));
	}

	@Test
	public void transferIsStoppedByTheScreensChecksAndRefusedByTheServer() throws Exception {
		Activity transfer = fromProfile("8800000001", "alice123", R.id.profile_btn_point_transfer);
		// Alice's balance; the over-limit amount and the refusal text below are built from it.
		int before = number(transfer, R.id.point_transfer_txt_point);

		// Step 1: the card number; empty is the screen's own check, the others the server's refusals.
		next(transfer);
		assertEquals("Please enter the receiver's membership card number.", answerDialog());
		type(transfer, R.id.point_transfer_txt_input_member_no, "8800009999");
		next(transfer);
		assertEquals("The card number is not registered.", answerDialog());
		type(transfer, R.id.point_transfer_txt_input_member_no, "8800000001");
		next(transfer);
		assertEquals("You cannot transfer points to yourself.", answerDialog());
		// After each refusal the screen stays on step 1.
		assertTrue(transfer.findViewById(R.id.lin_step1).isShown());

		// Step 2: the points; none of these reaches the server.
		type(transfer, R.id.point_transfer_txt_input_member_no, "8800000002");
		next(transfer);
		// Count of server answers so far; it must be unchanged after the step 2 checks and the
		// wrong code.
		int calls = AppHarness.SERVER.answered.get();
		// Each pair is the typed points and the expected dialog; the typed value labels a failed
		// assertion. 0 is refused like empty.
		for (String[] c : new String[][] {{"", "PLEASE ENTER THE POINTS TO TRANSFER."},
				{"0", "PLEASE ENTER THE POINTS TO TRANSFER."}, {"1.5", "The points must be a whole number."},
				{"ten", "The points must be a whole number."}}) {
			type(transfer, R.id.txt_input_point, c[0]);
			next(transfer);
			assertEquals(c[0], c[1], answerDialog());
			assertTrue(transfer.findViewById(R.id.lin_step2).isShown());
		}

		// Step 3: a wrong code stops it; the right one sends more points than the sender holds.
		type(transfer, R.id.txt_input_point, String.valueOf(before + 1));
		// One point above the balance passes the screen's own checks; only the server refuses it.
		next(transfer);
		type(transfer, R.id.point_transfer_edit_text_validation_code, "wrong");
		next(transfer);
		assertEquals(calls, AppHarness.SERVER.answered.get());
		assertEquals("The verification code is wrong.", answerDialog());
		assertTrue(transfer.findViewById(R.id.point_transfer_ti_validation_code).isShown());
		type(transfer, R.id.point_transfer_edit_text_validation_code, captchaOf(transfer));
		next(transfer);
		// %,d groups thousands as the dialog does, e.g. 12000 prints as "12,000".
		assertEquals(String.format("You have only %,d points.", before), answerDialog());
		// A refused transfer keeps the screen open for another try.
		assertFalse(transfer.isFinishing());
	}

	@Test
	public void privilegesShowTheLevelCardAndItsBirthdayGifts() throws Exception {
		Activity privilege = fromProfile("8800000001", "alice123", R.id.profile_btn_my_privilege);
		List<String> texts = AppHarness.texts(privilege);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("ALICE CHAN", "Gold Privilege", "8800000001", "2X",
				"Birthday Coupon HK$500", "Gold Bookmark", "Birthday Cake Voucher")));
		// A gift of another level is not listed.
		assertFalse(texts.toString(), texts.contains("Silver Charm"));

		RecyclerView gifts = privilege.findViewById(R.id.home_news_recycler_view);
		// Child 1 is the second gift, the Gold Bookmark checked on the detail screen.
		gifts.getChildAt(1).findViewById(R.id.txt_gift).performClick();
		Activity detail = AppHarness.next();
		assertTrue(detail instanceof BirthdayOfferDetailActivity);
		assertEquals("Gold Bookmark", text(detail, R.id.detail_title));
	}

	/** Signs in, then clicks the profile's button and returns the screen it opens. */
	private static Activity fromProfile(String card, String password, int button) throws Exception {
		AppHarness.signIn(card, password);
		Activity profile = AppHarness.next();
		// The message names the screen actually opened when it is not the profile.
		assertTrue(String.valueOf(profile), profile instanceof ProfileActivity);
		profile.findViewById(button).performClick();
		return AppHarness.next();
	}

	private static int balanceOnPointsScreen(String card, String password) throws Exception {
		AppHarness.signIn(card, password);
		// Opened directly, not through the profile, since only the balance is wanted.
		Activity points = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), PointActivity.class));
		return number(points, R.id.txt_point);
	}

	private static int number(Activity activity, int id) {
		// Trims and drops thousands separators: " 12,000 " gives 12000.
		return Integer.parseInt(text(activity, id).trim().replace(",", ""));
	}

	private static void next(Activity transfer) throws Exception {
		transfer.findViewById(R.id.point_trasfer_btn_next).performClick();
		AppHarness.settle();
	}

	/** The code the member reads off the captcha image. */
	private static String captchaOf(Activity transfer) {
		// The screen keeps the code it drew in its private field captcha; reading it takes the
		// place of reading the image.
		return ReflectionHelpers.getField(transfer, "captcha");
	}

}
