package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.CircleAnimatorView;
import com.quavevel.ctfclub.android.util.LocaleResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.quavevel.ctfclub.android.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The member's own screens against the server stand-in: profile (where log-in lands), edit profile,
 * member area (MainActivity page 0), QR and bar code, and the scanner of point transfer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemberTest {

	@Test
	public void profileShowsTheMemberAndOpensItsLinks() throws Exception {
		Activity profile = signInToProfile("8800000001", "alice123");
		List<String> texts = AppHarness.texts(profile);
		// Each string must appear exactly as a whole text on the profile.
		for (String t : new String[]{"ALICE CHAN", "8800000001", "Gold", "Spend to upgrade to Platinum", "Spend to renew Gold"}) {
			assertTrue(t + " in " + texts, texts.contains(t));
		}
		// Points with thousands separators: "1,234" and "68" match, "1234" does not.
		assertTrue(text(profile, R.id.profile_txt_point).matches("\\d{1,3}(,\\d{3})*"));
		assertTrue(text(profile, R.id.profile_txt_expiry).contains("points will expire on"));
		assertTrue(text(profile, R.id.profile_txt_card_data).matches("\\d{4}-\\d\\d-\\d\\d"));
		assertNotNull(((ImageView) profile.findViewById(R.id.profile_ll_member_card)).getDrawable());
		// Alice has neither prompt: no fragment in the container and no alert at all since the
		// first dialog.
		assertNull(container(profile, R.id.fragment_container));
		assertNull(alert(0));
		// The circles fill to the member's percentages (HK$68,000 of 120,000; 32,000 of 50,000) once scrolled fully into view.
		assertEquals(56, scrollUntilFilled(profile, R.id.profile_progress_upgrade));
		assertEquals(64, scrollUntilFilled(profile, R.id.profile_progress_renew));

		assertOpens(profile, R.id.profile_btn_view_detail, PointActivity.class);
		assertOpens(profile, R.id.profile_btn_my_privilege, PrivilegeActivity.class);
		assertOpens(profile, R.id.profile_img_point_transfer, PointTransferActivity.class);
		Intent edit = assertOpens(profile, R.id.profile_btn_edit_my_profile, EditMyProfileActivity.class);
		// Opened from the profile, the edit screen must not require mobile validation; the default
		// of true makes a missing extra fail.
		assertFalse(edit.getBooleanExtra("needValidateMobile", true));
		Intent plan = assertOpens(profile, R.id.profile_btn_plan_detail, MainActivity.class);
		assertEquals(1, plan.getIntExtra("category", -1));
		// Opening the plan detail also stores 8 as the start page.
		assertEquals(8, new LocaleResolver(profile).getStartPage());
	}

	@Test
	public void profilePromptsFollowTheMembersFlags() throws Exception {
		// Temporary password: the log-in goes on to validation; the profile opened later asks to change it.
		AppHarness.signIn("8800000004", "temp2468");
		// Counted before the profile starts so that only the alert it raises is answered.
		int before = dialogs();
		Activity profile = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
		assertEquals(profile.getString(R.string.password_valid_one_hour), answerAlert(before));
		// Only after that alert is answered does the password change fragment fill the container.
		assertTrue(container(profile, R.id.fragment_container) instanceof ModifyPasswordFragment);

		// Incomplete profile: the prompt to update it, once.
		profile = signInToProfile("8800000002", "bob12345");
		assertTrue(container(profile, R.id.fragment_container) instanceof NeedUpdateProfileFragment);
		// The tip flag is cleared once the prompt is shown, so it is not shown again.
		assertFalse(new LocaleResolver(profile).shouldShowProfileTip());
	}

	@Test
	public void staleTokenLogsOutAndOpensTheLogIn() throws Exception {
		AppHarness.signIn("8800000001", "alice123");
		LocaleResolver session = new LocaleResolver(RuntimeEnvironment.getApplication());
		session.setToken("ended-session");
		int before = dialogs();
		AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
		assertEquals("Your session has ended. Please log in again.", answerAlert(before));
		assertNull(session.getMember());
		assertTrue(AppHarness.next() instanceof LoginActivity);
	}

	@Test
	public void editProfileSavesTheAddressSeenOnTheNextLoad() throws Exception {
		Activity profile = signInToProfile("8800000001", "alice123");
		Activity edit = openEdit(profile);
		List<String> texts = AppHarness.texts(edit);
		for (String t : new String[]{"Card No.  8800000001", "  alice@example.com", "Hong Kong", "Hong Kong Island", "English"}) {
			assertTrue(t + " in " + texts, texts.contains(t));
		}
		select(edit, R.id.reg_spinner_city, "Wan Chai");
		select(edit, R.id.reg_spinner_district, "Causeway Bay");
		type(edit, R.id.edit_txt_mail_code, "999077");
		int before = dialogs();
		edit.findViewById(R.id.btn_save).performClick();
		assertEquals("Your profile has been saved.", answerAlert(before));
		assertTrue(edit.isFinishing());

		edit = openEdit(profile);
		assertEquals("Wan Chai", ((Spinner) edit.findViewById(R.id.reg_spinner_city)).getSelectedItem());
		assertEquals("Causeway Bay", ((Spinner) edit.findViewById(R.id.reg_spinner_district)).getSelectedItem());
		assertEquals("999077", text(edit, R.id.edit_txt_mail_code).trim());
		// After the save, the reloaded form reports the profile as fully complete.
		assertEquals("100%", text(edit, R.id.edt_txt_complete_level));

		// Another country: the city and district of the former one are not sent with it.
		select(edit, R.id.reg_spinner_country, "Macau");
		before = dialogs();
		edit.findViewById(R.id.btn_save).performClick();
		assertEquals("Your profile has been saved.", answerAlert(before));
		// Keeps the last matching record; if none matches, alice stays null and the next line
		// throws.
		JsonObject alice = null;
		for (JsonObject m : records("members")) {
			alice = m.get("member_card_number").getAsString().equals("8800000001") ? m : alice;
		}
		assertEquals("2", alice.get("address_country_id").getAsString());
		// The former city and district are sent as empty strings, not left at their Hong Kong
		// values.
		assertEquals("", alice.get("address_city_id").getAsString());
		assertEquals("", alice.get("address_county_id").getAsString());
	}

	@Test
	public void editProfileShowsTheServersFieldErrorsBesideTheFields() throws Exception {
		// Mobile not validated and no birthday yet: those fields are editable and sent.
		AppHarness.signIn("8800000003", "carol123");
		// Carol's mobile is not validated, so log-in leads to the validation screen, whose verify
		// button opens the edit form.
		Activity validation = AppHarness.next();
		validation.findViewById(R.id.validation_btn_verify).performClick();
		Activity edit = AppHarness.next();
		settleLong();
		type(edit, R.id.edit_txt_email, "carol-at-example");
		type(edit, R.id.edit_txt_telephone, "12");
		edit.findViewById(R.id.btn_save).performClick();
		AppHarness.settle();
		assertShown(edit, R.id.edit_text_err_email, "Please enter a valid e-mail address.");
		// The telephone error sits on the text input view itself, not on a separate error label.
		assertShown(edit, R.id.edit_ti_telephone, "Please enter a valid mobile number.");
		assertShown(edit, R.id.edit_text_err_birth_month, "Please choose the month of your birthday.");
		assertFalse(edit.isFinishing());
	}

	@Test
	public void memberAreaShowsTheSummaryTheCardAndChangesThePassword() throws Exception {
		AppHarness.signIn("8800000001", "alice123");
		Activity main = openMemberArea();
		List<String> texts = AppHarness.texts(main);
		for (String t : new String[]{"Hello, Alice Chan", "Card No. 8800000001 (Gold)", "Upgrade to Platinum", "Retain as Gold"}) {
			assertTrue(t + " in " + texts, texts.contains(t));
		}

		// The filter spinner chooses a section by its title string.
		select(main, R.id.member_area_filter_spinner, main.getString(R.string.membership_card_title));
		ImageView card = main.findViewById(R.id.membership_card_image_view);
		assertTrue(card.isShown());
		assertNotNull(card.getDrawable());
		card.performClick();
		Activity full = AppHarness.next();
		assertTrue(full instanceof MembershipCardImageActivity);
		assertNotNull(((ImageView) full.findViewById(R.id.membership_card_photo_view)).getDrawable());

		// Changed and changed back: the second change is accepted only if the server kept the first.
		select(main, R.id.member_area_filter_spinner, main.getString(R.string.change_password_title));
		assertEquals(main.getString(R.string.change_password_success), changePassword(main, "alice123", "alice456", "alice456"));
		assertEquals(main.getString(R.string.change_password_success), changePassword(main, "alice456", "alice123", "alice123"));

		// The menu (its language spinner reports a selection as it opens) leaves the summary to show again.
		assertTrue(shadowOf(main).clickMenuItem(android.R.id.home));
		assertTrue(AppHarness.next() instanceof MenuActivity);
		assertTrue(AppHarness.texts(openMemberArea()).contains("Hello, Alice Chan"));
	}

	@Test
	public void memberAreaRefusesBadPasswords() throws Exception {
		AppHarness.signIn("8800000001", "alice123");
		Activity main = openMemberArea();
		select(main, R.id.member_area_filter_spinner, main.getString(R.string.change_password_title));
		assertEquals("The old password is incorrect.", changePassword(main, "wrong123", "alice456", "alice456"));
		String form = changePassword(main, "abc", "alice456", "alice789");
		// Each resource string is trimmed so that only its words must appear in the combined
		// message.
		assertTrue(form, form.contains(main.getString(R.string.change_password_invalid_password_length).trim()));
		assertTrue(form, form.contains(main.getString(R.string.change_password_mismatch_password).trim()));
	}

	@Test
	public void qrCodeShowsTheCodesAndClosesAfterItsCountdown() throws Exception {
		Activity transfer = openPointTransfer();
		transfer.findViewById(R.id.point_transfer_btn_qr_code).performClick();
		Intent intent = started();
		assertEquals(QRCodeActivity.class.getName(), intent.getComponent().getClassName());
		// Left before the codes arrive: their answers find no screen, and nothing breaks.
		Robolectric.buildActivity(QRCodeActivity.class, intent).create().start().resume().pause().stop().destroy();
		settleLong();

		ActivityController<QRCodeActivity> controller = Robolectric.buildActivity(QRCodeActivity.class, intent).setup();
		Activity qr = controller.get();
		settleLong();
		assertEquals("8800000001", text(qr, R.id.txt_card_no));
		assertNotNull(qr.findViewById(R.id.img_qr_code).getBackground());
		assertNotNull(qr.findViewById(R.id.img_barcode).getBackground());
		int seconds = Integer.parseInt(text(qr, R.id.txt_second));
		// The countdown must start within 1 to 30 seconds.
		assertTrue(seconds > 0 && seconds <= 30);

		// Sent to the background: the countdown, on its own timer thread in real seconds, still closes the screen.
		controller.pause().saveInstanceState(new Bundle()).stop();
		// Polls for up to 40 real seconds in 100 ms steps, idling the main looper each time so
		// that a finish posted from the timer thread can run.
		long end = System.currentTimeMillis() + 40000;
		while (!qr.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(qr.isFinishing());
	}

	@Test
	public void scannerHandsTheScannedCardToPointTransfer() throws Exception {
		Activity transfer = openPointTransfer();
		transfer.findViewById(R.id.point_transfer_btn_scan).performClick();
		Intent scan = started();
		assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());

		ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class, scan).setup();
		ScannerActivity scanner = controller.get();
		assertTrue(AppHarness.texts(scanner).contains(scanner.getString(R.string.scan_text)));
		// No camera here: the result the library's capture manager returns for a decoded code.
		Result code = new Result("8800000002", null, null, BarcodeFormat.QR_CODE);
		// Builds the result intent that CaptureManager would return; receiveResult then delivers
		// it to the transfer screen under the original request intent.
		Intent data = CaptureManager.resultIntent(new BarcodeResult(code, null), null);
		scanner.setResult(Activity.RESULT_OK, data);
		scanner.finish();
		controller.pause().stop().destroy();
		shadowOf(transfer).receiveResult(scan, Activity.RESULT_OK, data);
		assertEquals("8800000002", text(transfer, R.id.point_transfer_txt_input_member_no));

		// Back from the scanner: nothing scanned.
		controller = Robolectric.buildActivity(ScannerActivity.class, scan).setup();
		// Back with nothing scanned: the scanner finishes, and a cancelled result with no data
		// must show the "Cancelled" toast.
		controller.get().handleBackButton();
		assertTrue(controller.get().isFinishing());
		shadowOf(transfer).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
	}

	/* ------------------------------------------------------------------ helpers */

	private static Activity signInToProfile(String card, String password) throws Exception {
		AppHarness.signIn(card, password);
		Activity profile = AppHarness.next();
		assertTrue(String.valueOf(profile), profile instanceof ProfileActivity);
		// The profile's data and images must be in before callers read it.
		settleLong();
		return profile;
	}

	private static Activity openEdit(Activity profile) throws Exception {
		profile.findViewById(R.id.profile_btn_edit_my_profile).performClick();
		Activity edit = AppHarness.next();
		settleLong();
		return edit;
	}

	private static Activity openPointTransfer() throws Exception {
		Activity profile = signInToProfile("8800000001", "alice123");
		profile.findViewById(R.id.profile_btn_point_transfer).performClick();
		Activity transfer = AppHarness.next();
		settleLong();
		return transfer;
	}

	/** MainActivity page 0, as the app selects a page before starting it. */
	private static Activity openMemberArea() throws Exception {
		Activity main = openPage(0);
		settleLong();
		return main;
	}

	/** Fills the change-password form, submits it and returns the message shown; closes the dialog. */
	private static String changePassword(Activity main, String old, String password, String confirm) throws Exception {
		type(main, R.id.change_password_old_password, old);
		type(main, R.id.change_password_new_password, password);
		type(main, R.id.change_password_confirm_password, confirm);
		int before = dialogs();
		main.findViewById(R.id.change_password_submit_button).performClick();
		return answerAlert(before);
	}

	/** Lets the images arrive: Picasso hands them over after a short delay on the main looper's clock. */
	private static void settleLong() throws Exception {
		AppHarness.settle();
		// Settle, a second of looper time for Picasso's delayed hand-over, then settle again for
		// the work that the images' arrival posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHarness.settle();
	}

	private static int scrollUntilFilled(Activity profile, int circleId) {
		NestedScrollView scroll = profile.findViewById(R.id.profile_sv_main);
		CircleAnimatorView circle = profile.findViewById(circleId);
		// Scrolls in 40 px steps, at most 75 of them up to 2,960, until the circle starts to fill;
		// it returns 0 if the circle never does.
		for (int y = 0; y < 3000 && circle.getProgress() == 0; y += 40) {
			scroll.scrollTo(0, y);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return circle.getProgress();
	}

	private static Intent assertOpens(Activity from, int viewId, Class<?> screen) {
		from.findViewById(viewId).performClick();
		Intent intent = started();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static Fragment container(Activity activity, int id) {
		// The cast requires a support FragmentActivity.
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(id);
	}

	private static int dialogs() {
		return ShadowDialog.getShownDialogs().size();
	}

	/** The last alert (not a loading dialog) shown since the first `from` dialogs and still showing, or null. */
	private static AlertDialog alert(int from) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog down to index from. ProgressDialog is a kind of
		// AlertDialog, so it is excluded, and dismissed dialogs are skipped.
		for (int i = shown.size() - 1; i >= from; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** The message of the alert that the server's answers brought up since the first `from` dialogs, answered with OK. */
	private static String answerAlert(int from) throws Exception {
		AppHarness.settle();
		AlertDialog dialog = alert(from);
		assertNotNull("no alert", dialog);
		// The message is read before OK is pressed, since pressing it dismisses the dialog.
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.settle();
		return message;
	}

	private static void assertShown(Activity activity, int id, String message) {
		TextView view = activity.findViewById(id);
		assertEquals(message, view.getText().toString());
		// isShown is true only if the view and all its ancestors are visible.
		assertTrue(message + " not shown", view.isShown());
	}
}
