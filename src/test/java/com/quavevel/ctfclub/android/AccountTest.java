/*
 * Each test drives real activities through AppHarness. It starts a screen, fills fields with type
 * and select, clicks, and lets settle wait until the server's replies are handled. AppHarness.next
 * then starts whatever activity the app asked for last. Results are checked on the screen, in
 * dialogs read and confirmed with answerDialog, and in the session that LocaleResolver reports.
 * The server lives in a static field, so its accounts carry over between tests, and a test that
 * changes a password sets it back to the value the others log in with.
 */
package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.LocaleResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.quavevel.ctfclub.android.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs as a new user runs them against the server stand-in: log in, the validation step,
 * log out, forgotten password, first-time registration and the password change.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Built anew on each call, so an assertion reads the session as it stands after the latest
	 * step.
	 */
	private static LocaleResolver session() {
		return new LocaleResolver(RuntimeEnvironment.getApplication());
	}

	/**
	 * isShown is false when the view or any ancestor is hidden, so this checks what the user sees,
	 * not only the view's own visibility.
	 */
	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).isShown();
	}

	/**
	 * performClick only runs the listener; settle then waits for any request the listener sent and
	 * its reply, so the lines after a click see the outcome.
	 */
	private static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		AppHarness.settle();
	}

	/**
	 * Either card or mobile may be left empty: the tests log in by mobile with an empty card, or
	 * by card with an empty mobile. The area must match a spinner item's text exactly, or select
	 * throws an AssertionError.
	 */
	private static Activity logIn(String card, String areaName, String mobile, String password) throws Exception {
		Activity login = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		select(login, R.id.login_spinner_country, areaName);
		type(login, R.id.login_form_card_number, card);
		type(login, R.id.login_mobile_number, mobile);
		type(login, R.id.login_form_password, password);
		click(login, R.id.login_form_submit_button);
		return login;
	}

	@Test
	public void logInByMobileSavesTheSessionAndOpensTheProfile() throws Exception {
		// Logging in by mobile alone. The member stored below is the card number that goes with
		// that mobile, and the tracker's user id is set to the same value.
		Activity login = logIn("", "Hong Kong (852)", "92345678", "bob12345");
		assertTrue(login.isFinishing());
		assertTrue(AppHarness.next() instanceof ProfileActivity);
		LocaleResolver session = session();
		assertEquals("8800000002", session.getMember());
		assertNotNull(session.getToken());
		assertEquals("bob@example.com", session.getEmail());
		assertEquals("92345678", session.getTelephone());
		assertEquals("8800000002", ((CustomApplication) login.getApplication()).getTracker().getUserId());
	}

	@Test
	public void logInRefusalsShowTheFormOrServerErrors() throws Exception {
		// Empty fields fail on the form itself. The two later submits pass the form and are
		// refused by the server, whose message goes to login_error while the password field error
		// is hidden again.
		Activity login = logIn("", "Hong Kong (852)", "", "");
		assertTrue(shown(login, R.id.login_form_card_number_error));
		assertTrue(shown(login, R.id.login_form_mobile_number_error));
		assertTrue(shown(login, R.id.login_form_password_error));

		type(login, R.id.login_form_card_number, "8800000001");
		type(login, R.id.login_form_password, "wrong-password");
		click(login, R.id.login_form_submit_button);
		assertEquals("The password is incorrect.", text(login, R.id.login_error));
		assertFalse(shown(login, R.id.login_form_password_error));

		type(login, R.id.login_form_card_number, "8899999999");
		click(login, R.id.login_form_submit_button);
		assertEquals("The card number or mobile number is not registered.", text(login, R.id.login_error));
		assertFalse(login.isFinishing());
		assertNull(session().getMember());
	}

	@Test
	public void logInWithTagBackReturnsToTheCaller() throws Exception {
		// With tag "back", a successful log-in only finishes the screen, so no next activity is
		// asked for, yet the session is still saved.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("tag", "back");
		Activity login = AppHarness.start(intent);
		type(login, R.id.login_form_card_number, "8800000001");
		type(login, R.id.login_form_password, "alice123");
		click(login, R.id.login_form_submit_button);
		assertTrue(login.isFinishing());
		assertNull(AppHarness.next());
		assertEquals("8800000001", session().getMember());
	}

	@Test
	public void unvalidatedMobileGoesToTheValidationStep() throws Exception {
		// This mobile has not been validated, so log-in leads to ValidationActivity instead of the
		// profile.
		logIn("", "Macau (853)", "61234567", "carol123");
		Activity validation = AppHarness.next();
		assertTrue(validation instanceof ValidationActivity);
		// Carol's profile is incomplete too: the prompt's edit opens the editor with the mobile check.
		click(validation, R.id.need_update_profile_btn_edit_profile);
		// getNextStartedActivity on this activity's shadow takes the intent off the queue without
		// starting it, so the test stays on the validation screen.
		Intent edit = shadowOf(validation).getNextStartedActivity();
		assertEquals(EditMyProfileActivity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("needValidateMobile", false));
		assertNull(validation.findViewById(R.id.need_update_profile_btn_edit_profile));

		// Saying no message arrived shows a Back to Home option, which finishes the step and asks
		// for MainActivity.
		click(validation, R.id.validation_no_receive_msg);
		assertTrue(AppHarness.texts(validation).contains("Back to Home"));
		click(validation, R.id.validation_back_home);
		assertTrue(validation.isFinishing());
		assertTrue(AppHarness.next() instanceof MainActivity);
	}

	@Test
	public void logOutFromTheMenuEndsTheSession() throws Exception {
		// The token kept here is written back after sign-out to replay it.
		AppHarness.signIn("8800000001", "alice123");
		String token = session().getToken();
		Activity menu = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
		assertTrue(shown(menu, R.id.btn_logout));
		click(menu, R.id.btn_logout);
		// Confirming this dialog with OK is what signs the member out.
		assertEquals("Do you want to sign out?", answerDialog());
		assertNull(session().getMember());
		assertNull(session().getToken());
		assertFalse(shown(menu, R.id.btn_logout));
		assertNull(((CustomApplication) menu.getApplication()).getTracker().getUserId());
		assertTrue(AppHarness.next() instanceof MainActivity);

		// The ended token, used again, gets status "login": its message, then the log-in screen.
		session().setMemberCardNumber("8800000001");
		// With the old card number and token written back, the menu acts as if signed in, so the
		// server receives the ended token.
		session().setToken(token);
		menu = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class));
		click(menu, R.id.btn_logout);
		// The first dialog is the sign-out confirmation; the second carries the server's
		// session-ended message, after which LoginActivity is asked for.
		answerDialog();
		assertEquals("Your session has ended. Please log in again.", answerDialog());
		assertNull(session().getMember());
		assertTrue(AppHarness.next() instanceof LoginActivity);
	}

	@Test
	public void forgottenPasswordSendsATemporaryOneThatLogsIn() throws Exception {
		Activity login = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		click(login, R.id.login_form_forgot_button);
		Activity forgot = AppHarness.next();
		assertTrue(forgot instanceof ForgotPasswordActivity);
		select(forgot, R.id.forgot_spinner_country, "Macau (853)");
		type(forgot, R.id.forgot_mobile_number, "61234567");
		// The captcha picture comes through Picasso, so pictureArrives moves the looper clock on
		// until the button's background is a bitmap.
		assertTrue(pictureArrives(() -> forgot.findViewById(R.id.forgot_validation_code_button).getBackground() instanceof BitmapDrawable));
		// A wrong code is caught on the form, and the validation-code field's layout is shown with
		// its error.
		type(forgot, R.id.forgot_edit_text_validation_code, "x");
		click(forgot, R.id.forgot_form_submit_button);
		assertTrue(shown(forgot, R.id.ti_validation_code));

		// The code the captcha image shows.
		type(forgot, R.id.forgot_edit_text_validation_code, (String) ReflectionHelpers.getField(forgot, "captchaCode"));
		// The outbox size before the submit is the index of the SMS record this submit adds, and
		// that record's password field holds the temporary password.
		int sent = AppHarness.SERVER.outbox.size();
		click(forgot, R.id.forgot_form_submit_button);
		assertTrue(answerDialog().startsWith("A temporary password has been sent by SMS"));
		assertTrue(forgot.isFinishing());
		String temporary = AppHarness.SERVER.outbox.get(sent).get("password").getAsString();

		// The temporary password logs in; the validation step asks for a new password, which logs in next time.
		logIn("", "Macau (853)", "61234567", temporary);
		Activity validation = AppHarness.next();
		assertTrue(validation instanceof ValidationActivity);
		// On the validation screen the old password is the temporary one just sent.
		type(validation, R.id.edit_txt_password, temporary);
		type(validation, R.id.edit_txt_new_password, "carol123");
		type(validation, R.id.edit_txt_confirm_new_password, "carol123");
		click(validation, R.id.edit_btn_submit);
		assertEquals("Your password has been changed.", answerDialog());
		assertNull(validation.findViewById(R.id.edit_btn_submit));
		// Logging in by card with the new password still lands on validation, since the mobile is
		// still unvalidated; Later skips on to the profile.
		logIn("8800000003", "Macau (853)", "", "carol123");
		validation = AppHarness.next();
		assertTrue(validation instanceof ValidationActivity);
		click(validation, R.id.validation_btn_later);
		assertTrue(AppHarness.next() instanceof ProfileActivity);
	}

	@Test
	public void forgottenPasswordRefusesAnUnknownMember() throws Exception {
		Activity forgot = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class));
		click(forgot, R.id.forgot_form_submit_button);
		assertTrue(shown(forgot, R.id.forgot_form_card_number_error));
		type(forgot, R.id.forgot_form_card_number, "8899999999");
		// The right captcha code passes the form's own check, so the refusal comes from the server
		// in a dialog, and the card-number error is shown as well.
		type(forgot, R.id.forgot_edit_text_validation_code, (String) ReflectionHelpers.getField(forgot, "captchaCode"));
		click(forgot, R.id.forgot_form_submit_button);
		assertEquals("The card number or mobile number is not registered.", answerDialog());
		assertTrue(shown(forgot, R.id.forgot_form_card_number_error));
		assertFalse(forgot.isFinishing());
	}

	@Test
	public void registrationSendsTheCardCollectionAndBirthday() throws Exception {
		AppHarness.signIn("8800000001", "alice123");
		Activity login = AppHarness.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		click(login, R.id.login_form_register_button);
		Activity reg = AppHarness.next();
		assertTrue(reg instanceof FirstTimeRegActivity);
		click(reg, R.id.first_time_reg_submit_button);
		// Missing fields are reported together in one dialog, each message ending with a newline.
		// Once collection and birthday are chosen, only the address that postal collection needs
		// is missing.
		assertEquals("Please choose how to collect your card.\nPlease choose your birthday.\n", answerDialog());
		select(reg, R.id.first_time_reg_collect_spinner, "By post");
		select(reg, R.id.first_time_reg_birth_month_spinner, "March");
		select(reg, R.id.first_time_reg_birth_day_spinner, "14");
		click(reg, R.id.first_time_reg_submit_button);
		assertEquals("Please enter your address.\n", answerDialog());

		// Collecting at a shop needs no address, only a shop. Checking the first radio button
		// picks the shop named in the thank-you message.
		select(reg, R.id.first_time_reg_collect_spinner, "Pick up at a shop");
		RadioGroup shops = reg.findViewById(R.id.first_time_reg_shop_address_radio_group);
		((RadioButton) shops.getChildAt(0)).setChecked(true);
		click(reg, R.id.first_time_reg_submit_button);
		assertEquals("Thank you. Your card will be ready for you at Central Shop.", answerDialog());
		assertTrue(reg.isFinishing());
	}

	@Test
	public void changePasswordFromTheEditScreenRefusesAWrongOldPassword() throws Exception {
		AppHarness.signIn("8800000001", "alice123");
		Activity profile = AppHarness.next();
		click(profile, R.id.profile_btn_edit_my_profile);
		Activity edit = AppHarness.next();
		assertTrue(edit instanceof EditMyProfileActivity);
		click(edit, R.id.edit_btn_modify_password);
		type(edit, R.id.edit_txt_password, "wrong-password");
		type(edit, R.id.edit_txt_new_password, "alice123");
		type(edit, R.id.edit_txt_confirm_new_password, "alice123");
		click(edit, R.id.edit_btn_submit);
		// A wrong old password is reported in the field's own text view, not in a dialog.
		assertEquals("The old password is incorrect.", text(edit, R.id.edit_txt_validate_old_password));
		assertTrue(shown(edit, R.id.edit_txt_validate_old_password));

		// The right old password (kept as the new one, so other tests still log in with it).
		type(edit, R.id.edit_txt_password, "alice123");
		// Only the old-password field is retyped; the new and confirm fields still hold the value
		// typed earlier.
		click(edit, R.id.edit_btn_submit);
		assertEquals("Your password has been changed.", answerDialog());
		assertNull(edit.findViewById(R.id.edit_btn_submit));
	}
}
