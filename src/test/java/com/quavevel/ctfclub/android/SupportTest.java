/*
 * Drives MainActivity's support, inquiry, contact, staff-rating and about screens under
 * Robolectric, checking both what each screen shows and what AppHarness.SERVER receives. Each test
 * opens a page through AppHarness and acts on its views by typing, spinner selection, clicks and
 * touch events. Activity results are fed back through ShadowActivity, and AppHarness.settle is
 * called before dialogs or server records are read. Before each test the static member is cleared
 * and MediaScanner is registered for the media store authority, so the camera paths have a
 * provider to call. Server records are read by index from a count taken just before a submit, so
 * records left by earlier tests don't matter.
 */
package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.common.ApiConfig;
import com.quavevel.ctfclub.android.util.AccountHelper;
import com.quavevel.ctfclub.android.util.LocaleResolver;
import com.quavevel.ctfclub.android.util.UrlBuilder;
import com.quavevel.ctfclub.android.view.BaseWebView;
import com.quavevel.ctfclub.android.view.OptionCheckboxLayout;
import com.quavevel.ctfclub.android.view.OptionImageLayout;
import com.quavevel.ctfclub.android.view.OptionRadioLayout;
import com.quavevel.ctfclub.android.view.OptionSelectLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.quavevel.ctfclub.android.AppHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Support, service and product inquiry, contact form, staff rating and about, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportTest {

	/**
	 * Runs before every test, so each one starts signed out with the media provider in place.
	 */
	@Before
	public void signedOut() {
		AccountHelper.memberInfo = null; // a static: a sign-in of an earlier test would outlive its preferences
		// Registering under MediaStore.AUTHORITY makes a call on the media store reach
		// MediaScanner rather than finding no provider.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/**
	 * The device's media store as far as the camera needs it: for an app that targets API 22, Android
	 * scans the file: output of a camera intent into the media store before it starts the camera.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returns true so the provider counts as started; it has no state to set up.
			return true;
		}

		/**
		 * The remaining operations answer with null or zero rows, since nothing is ever stored.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Signed out: the FAQ is shown first, spinner entry 1 switches to the contact page, and later
	 * entries open outside links.
	 */
	@Test
	public void supportSwitchesFaqAndContactAndHandsTheChosenFileToThePage() throws Exception {
		MainActivity main = openPage(13);
		WebView faq = main.findViewById(R.id.support_wv_faq);
		BaseWebView contact = main.findViewById(R.id.support_wv_contact_us);
		// The FAQ loads in English while the contact page and the register prompt stay hidden.
		assertEquals(UrlBuilder.getFaqUrl("en"), shadowOf(faq).getLastLoadedUrl());
		assertTrue(faq.isShown());
		assertFalse(contact.isShown());
		assertFalse(main.findViewById(R.id.ctf_register_view).isShown());

		// Spinner entry 1 swaps the two pages and shows the register prompt; the contact URL is
		// checked after the switch.
		select(main, R.id.support_filter_spinner, 1);
		assertTrue(contact.isShown());
		assertFalse(faq.isShown());
		assertEquals(UrlBuilder.getContactUsUrl("en"), shadowOf(contact).getLastLoadedUrl());
		assertTrue(main.findViewById(R.id.ctf_register_view).isShown());
		AppHarness.show(main, "support-contact");
		// getNextStartedActivity also removes the intent from the queue, so later checks see only
		// new starts.
		main.findViewById(R.id.about_ctf_register).performClick();
		assertEquals(FirstTimeRegActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// A file input on the page: the chooser (with the camera) opens with request code 1, the answer goes back to the page
		List<Uri[]> given = new ArrayList<>();
		// Each answer the page receives is appended, so given.get(n) holds the answer to the nth
		// chooser, even when that answer is null.
		ValueCallback<Uri[]> callback = given::add;
		WebChromeClient chrome = shadowOf(contact).getWebChromeClient();
		// A true return means the app has taken the request and must answer the callback.
		assertTrue(chrome.onShowFileChooser(contact, callback, new Chooser()));
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// A gallery pick returns its content Uri as the result's data, and the callback receives
		// it as a one-element array.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(1, given.size());
		assertEquals(picked, given.get(0)[0]);
		// the camera writes the attachment file and answers without data
		chrome.onShowFileChooser(contact, callback, new Chooser());
		chooser = shadowOf(main).getNextStartedActivityForResult();
		// A result with no data makes the app answer with attachment.jpg in the external cache
		// dir, the file the camera was asked to write.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(new File(main.getExternalCacheDir(), "attachment.jpg")), given.get(1)[0]);
		// cancelled: the page's request is still answered, with nothing
		chrome.onShowFileChooser(contact, callback, new Chooser());
		chooser = shadowOf(main).getNextStartedActivityForResult();
		// Even on cancel the callback is still called, with null, which becomes the third entry;
		// the page would otherwise keep waiting for an answer.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertNull(given.get(2));

		// Terms, privacy and programme terms open outside the app; the contact page stays
		String[] urls = {main.getString(R.string.terms_url), main.getString(R.string.privacy_url),
				ApiConfig.BASE_URL + "/" + main.getString(R.string.programme_terms_url)};
		// Entries 2, 3 and 4 each start an ACTION_VIEW for urls[i]. Entry 4's URL is
		// ApiConfig.BASE_URL, a slash, then the programme terms path. These entries leave the
		// contact page shown.
		for (int i = 0; i < 3; i++) {
			select(main, R.id.support_filter_spinner, 2 + i);
			Intent view = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[i], view.getDataString());
			assertTrue(contact.isShown());
		}
	}

	/**
	 * Signed in: the contact URL gains the token, and the prompts and guest questions disappear.
	 */
	@Test
	public void signedInPagesUseTheSessionAndShowNoRegisterPrompt() throws Exception {
		AppHarness.signIn("8800000001", "alice123");
		// The token the sign-in stored is read back through LocaleResolver, so the URL below can
		// be built.
		String token = new LocaleResolver(RuntimeEnvironment.getApplication()).getToken();
		assertTrue(token != null);
		MainActivity main = openPage(13, 1); // the menu's "Contact Us"
		assertTrue(main.findViewById(R.id.support_wv_contact_us).isShown());
		// The token is appended with "&", so the contact URL must already carry a query string.
		assertEquals(UrlBuilder.getContactUsUrl("en") + "&token=" + token,
				shadowOf((WebView) main.findViewById(R.id.support_wv_contact_us)).getLastLoadedUrl());
		assertFalse(main.findViewById(R.id.ctf_register_view).isShown());

		main = openPage(8);
		// The about page also hides its register prompt for a member.
		assertFalse(main.findViewById(R.id.about_ctf_register_view).isShown());

		// The forms start with the member's title and name; the rating asks no guest details
		main = openPage(7);
		// The inquiry form starts with the member's name and with the title spinner at position 1.
		assertEquals("Alice Chan", text(main, R.id.inquiry_form_name_edit_text));
		assertEquals(1, ((Spinner) main.findViewById(R.id.inquiry_form_titles_spinner)).getSelectedItemPosition());
		show(main, new StaffRatingFragment());
		// A member is not asked the guest questions.
		assertFalse(main.findViewById(R.id.staff_rating_guest_questions_layout).isShown());
	}

	/**
	 * Fills the inquiry with a gallery photo and a recorded voice message, then checks the server
	 * record and the cleared form.
	 */
	@Test
	public void inquirySendsThePhotoAndVoiceMessageAndThanks() throws Exception {
		MainActivity main = openPage(7);
		// The screen's texts serve as the failure message, so a failure shows what the screen
		// held.
		assertTrue(AppHarness.texts(main).toString(), AppHarness.texts(main).contains(main.getString(R.string.new_title_service_product_inquiry)));
		type(main, R.id.inquiry_form_name_edit_text, "Dora Chan");
		type(main, R.id.inquiry_form_email_edit_text, "dora@example.com");
		type(main, R.id.inquiry_form_enquiry_edit_text, "Is the ring available in size 12?");

		// A photo from the gallery
		main.findViewById(R.id.inquiry_form_gallery_button).performClick();
		// The pick is answered with a real 40 by 20 PNG in the cache dir, so the app gets an image
		// it can decode and count into image_bytes.
		ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
		File photo = new File(main.getCacheDir(), "ring.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		// A voice message: held to record (the microphone's sound is written where the recorder records)
		View audio = main.findViewById(R.id.inquiry_form_audio_button);
		View play = main.findViewById(R.id.inquiry_form_play_button);
		assertFalse(play.isShown());
		// ACTION_DOWN starts the recording and ACTION_UP, 100 ms later, stops it. While the button
		// is held, the test writes 1234 zero bytes to cache/audio.m4a as the recorder's output.
		// The play button shows only after release.
		audio.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		try (FileOutputStream out = new FileOutputStream(new File(main.getCacheDir(), "audio.m4a"))) {
			out.write(new byte[1234]);
		}
		audio.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(play.isShown());
		// ShadowMediaPlayer plays only registered data sources; this registers the recording as
		// 1000 ms long with no preparation delay, so the play click finds media.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(main.getCacheDir(), "audio.m4a").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		play.performClick();

		AppHarness.show(main, "inquiry-filled");
		// Counting records before the submit makes received.get(before) the record this submit
		// produces.
		int before = AppHarness.SERVER.received.size();
		main.findViewById(R.id.inquiry_form_submit_button).performClick();
		AppHarness.settle();
		assertEquals(main.getString(R.string.enquiry_thank_you), answerDialog());
		JsonObject got = AppHarness.SERVER.received.get(before);
		assertEquals("inquiry", got.get("type").getAsString());
		assertEquals("Dora Chan", got.get("name").getAsString());
		// image_bytes only needs to be positive because PNG size varies, while audio_bytes must
		// equal the 1234 bytes written.
		assertTrue(got.get("image_bytes").getAsInt() > 0);
		assertEquals(1234, got.get("audio_bytes").getAsInt());

		// OK cleared the form, the photo and the recording
		assertEquals("", text(main, R.id.inquiry_form_enquiry_edit_text));
		assertFalse(play.isShown());
	}

	/**
	 * Checks the inquiry form's validation, then a contact form submit with a camera photo and a
	 * cancelled gallery pick.
	 */
	@Test
	public void formsShowTheirOwnErrorsAndTheContactFormPostsToContact() throws Exception {
		MainActivity main = openPage(7);
		int before = AppHarness.SERVER.received.size();
		// All three fields fail here, the enquiry by being empty. The dialog joins the name, email
		// and enquiry errors in that order, with no separator.
		type(main, R.id.inquiry_form_name_edit_text, "Al");
		type(main, R.id.inquiry_form_email_edit_text, "not-an-address");
		main.findViewById(R.id.inquiry_form_submit_button).performClick();
		AppHarness.settle();
		assertEquals(main.getString(R.string.error_name) + main.getString(R.string.error_email) + main.getString(R.string.error_enquiry), dialogMessage());
		type(main, R.id.inquiry_form_name_edit_text, "Alan Wong");
		type(main, R.id.inquiry_form_email_edit_text, "alan@example.com");
		main.findViewById(R.id.inquiry_form_submit_button).performClick();
		AppHarness.settle();
		// With a valid name and email, only the enquiry error is left.
		assertEquals(main.getString(R.string.error_enquiry), dialogMessage());
		// Neither rejected submit reached the server.
		assertEquals(before, AppHarness.SERVER.received.size());

		// The contact form, shown where MainActivity shows its pages
		show(main, new ContactUsFragment());
		type(main, R.id.contact_us_form_name_edit_text, "Alan Wong");
		type(main, R.id.contact_us_form_email_edit_text, "alan@example.com");
		type(main, R.id.contact_us_form_enquiry_edit_text, "Please call me about my points.");
		// Title position 2 shows up in the record as gender "1".
		select(main, R.id.contact_us_form_titles_spinner, 2);
		main.findViewById(R.id.contact_us_form_camera_button).performClick();
		// The camera intent names an EXTRA_OUTPUT file Uri, and the test writes a 30 by 60 PNG to
		// its path. The OK result carries no data, so the app must read the photo from that file.
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) { // what the camera writes
			Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		main.findViewById(R.id.contact_us_form_submit_button).performClick();
		AppHarness.settle();
		assertEquals(main.getString(R.string.enquiry_thank_you), dialogMessage());
		JsonObject got = AppHarness.SERVER.received.get(before);
		assertEquals("contact", got.get("type").getAsString());
		assertEquals("1", got.get("gender").getAsString());
		assertTrue(got.get("image_bytes").getAsInt() > 0);
		// Another pick, cancelled: the photo is dropped and the preview shows the camera again
		ImageView preview = main.findViewById(R.id.contact_us_form_preview_image_view);
		// Passes once the preview holds a bitmap that was not made from the camera icon, meaning
		// the photo is on screen.
		assertTrue(pictureArrives(() -> preview.getDrawable() instanceof BitmapDrawable && shadowOf(preview.getDrawable()).getCreatedFromResId() != R.mipmap.ic_camera));
		main.findViewById(R.id.contact_us_form_gallery_button).performClick();
		// A cancelled gallery pick drops the photo and puts ic_camera back in the preview.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(R.mipmap.ic_camera, shadowOf(preview.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Signed out: rates a staff member, first with the questions not yet loaded, then with one
	 * answer, then with every question answered.
	 */
	@Test
	public void guestRatesAStaffMemberAndUnansweredQuestionsAreRefused() throws Exception {
		MainActivity main = openPage(7);
		// Sent before the questions have arrived: the form goes without answers, the questions still come
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new StaffRatingFragment()).commitNow();
		main.findViewById(R.id.staff_rating_submit_button).performClick();
		AppHarness.settle();
		// After settling, the guest section is shown and five question views have been built.
		assertTrue(main.findViewById(R.id.staff_rating_guest_questions_layout).isShown());
		ViewGroup questions = main.findViewById(R.id.staff_rating_questions_layout);
		assertEquals(5, questions.getChildCount());
		assertTrue(AppHarness.texts(main).contains("How was the service?"));

		type(main, R.id.staff_rating_name_edit_text, "Eve Lam");
		// Phone zone position 2 becomes telephone_zone "853" in the record.
		select(main, R.id.staff_rating_phone_zone_spinner, 2);
		type(main, R.id.staff_rating_phone_edit_text, "66123456");
		main.findViewById(R.id.staff_rating_female_radio_button).performClick();
		type(main, R.id.staff_rating_invoice_number_edit_text, "INV-0042");
		// Shop zone position 2 leaves one shop radio; clicking it gives shop_id "201".
		select(main, R.id.staff_rating_shop_zone_spinner, 2);
		RadioGroup shops = main.findViewById(R.id.staff_rating_shop_address_radio_group);
		assertEquals(1, shops.getChildCount());
		assertEquals("Tsim Sha Tsui Shop - 5 Harbour Lane, Tsim Sha Tsui", ((TextView) shops.getChildAt(0)).getText().toString());
		shops.getChildAt(0).performClick();
		type(main, R.id.staff_rating_staff_name_edit_text, "Ken");

		// Only the radio question answered: the server lists the required ones left
		int before = AppHarness.SERVER.received.size();
		((ViewGroup) questions.getChildAt(0).findViewById(R.id.layout_option_input_radio_group)).getChildAt(0).performClick();
		main.findViewById(R.id.staff_rating_submit_button).performClick();
		AppHarness.settle();
		// Each required question left unanswered takes one line, and every line ends in a newline.
		assertEquals("Please answer: How did you hear of us?\nPlease answer: Your mood after the visit\n", dialogMessage());
		// A refused rating adds no record.
		assertEquals(before, AppHarness.SERVER.received.size());

		// Answers the remaining questions by layout type: the select goes to position 3, the image
		// list gets its second item, and the checkboxes get their first and third boxes. Other
		// inputs get the text "Very kind". Radio questions are skipped because the first one is
		// already answered.
		for (int i = 0; i < questions.getChildCount(); i++) {
			View q = questions.getChildAt(i);
			if (q instanceof OptionSelectLayout) {
				((Spinner) q.findViewById(R.id.layout_option_input_spinner)).setSelection(3);
			} else if (q instanceof OptionImageLayout) {
				((RecyclerView) q.findViewById(R.id.layout_option_input_recycler_view)).getChildAt(1).performClick();
			} else if (q instanceof OptionCheckboxLayout) {
				ViewGroup boxes = q.findViewById(R.id.layout_option_input_linear_layout);
				((CompoundButton) boxes.getChildAt(0)).performClick();
				((CompoundButton) boxes.getChildAt(2)).performClick();
			} else if (!(q instanceof OptionRadioLayout)) {
				((TextView) q.findViewById(R.id.layout_option_input_edit_text)).setText("Very kind");
			}
		}
		// Settles the posted selection changes before the screen is captured and the form
		// submitted.
		AppHarness.settle();
		AppHarness.show(main, "staff-rating-answered");
		main.findViewById(R.id.staff_rating_submit_button).performClick();
		AppHarness.settle();
		assertEquals(main.getString(R.string.rating_thank_you), answerDialog());
		JsonObject got = AppHarness.SERVER.received.get(before);
		assertEquals("staff_rating", got.get("type").getAsString());
		assertEquals("Eve Lam", got.get("name").getAsString());
		assertEquals("853", got.get("telephone_zone").getAsString());
		assertEquals("1", got.get("gender").getAsString());
		assertEquals("201", got.get("shop_id").getAsString());
		// The answers are keyed by question id and the two checkbox answers are joined by a comma,
		// as in "41,43".
		assertEquals("{\"1\":\"11\",\"2\":\"23\",\"3\":\"32\",\"4\":\"41,43\",\"5\":\"Very kind\"}", got.get("answers").toString());
	}

	/**
	 * The about page shows two HTML pages in one WebView; every font the second page uses must be
	 * declared and present in the app's assets.
	 */
	@Test
	public void aboutShowsTheTwoInformationPagesWithTheirFonts() throws Exception {
		MainActivity main = openPage(8);
		WebView page = main.findViewById(R.id.about_ctf_club_description_web_view);
		// The page is loaded with loadDataWithBaseURL, so its HTML is read back from the shadow
		// rather than from a URL.
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Members earn points on every purchase."));
		assertTrue(main.findViewById(R.id.about_ctf_register_view).isShown());
		AppHarness.show(main, "about");
		// Spinner entry 1 loads the second page into the same WebView.
		select(main, R.id.about_ctf_club_filter_spinner, 1);
		html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Follower, Silver, Gold, Platinum and Diamond."));
		// every font the page names is one the page declares from the app's assets
		Matcher face = Pattern.compile("font-family: ([\\w-]+); src: url\\(\"file:///android_asset/([^\"]+)\"\\)").matcher(html);
		Set<String> declared = new HashSet<>();
		while (face.find()) {
			declared.add(face.group(1));
			main.getAssets().open(face.group(2)).close();
		}
		// Every family the page uses must be one declared above; the declarations also match this
		// pattern and pass trivially.
		Matcher named = Pattern.compile("font-family:\\s*([\\w-]+)").matcher(html);
		while (named.find()) {
			assertTrue(named.group(1), declared.contains(named.group(1)));
		}
		main.findViewById(R.id.about_ctf_register).performClick();
		assertEquals(FirstTimeRegActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/* ------------------------------------------------------------------ helpers */

	/** Shows a fragment in MainActivity's container, as MainActivity shows its pages. */
	private static void show(MainActivity main, Fragment fragment) throws Exception {
		// commit runs later, not at once, so settle is called before the new views are looked up.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		AppHarness.settle();
	}

	/** What the WebView hands over for an <input type="file">. */
	private static class Chooser extends WebChromeClient.FileChooserParams {
		/**
		 * Fixed answers for opening one image file, with no capture, title or filename hint.
		 */
		@Override public int getMode() { return MODE_OPEN; }
		@Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
		@Override public boolean isCaptureEnabled() { return false; }
		@Override public CharSequence getTitle() { return null; }
		@Override public String getFilenameHint() { return null; }
		/**
		 * Gives an ACTION_GET_CONTENT intent for any image type.
		 */
		@Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
	}
}
