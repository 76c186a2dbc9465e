package com.quavevel.ctfclub.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.quavevel.ctfclub.R;
import com.quavevel.ctfclub.android.util.ApiClient;
import com.quavevel.ctfclub.android.util.LocaleResolver;
import com.quavevel.ctfclub.stub.ClubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a launcher does, against the club server's stand-in: the stand-in is
 * started once and the app's base URL (the system property that ApiConfig reads) points at it.
 */
public final class AppHarness {

	/**
	 * The base URL property must be set before ApiConfig first reads it, so AppHarness has to load
	 * before the app's API code runs.
	 */
	public static final ClubServer SERVER = startServer();

	private static ClubServer startServer() {
		try {
			// Port 0 asks for any free port, and getBaseUrl carries the port chosen.
			ClubServer server = ClubServer.start(0);
			System.setProperty("ctfclub.baseUrl", server.getBaseUrl());
			return server;
		} catch (Exception e) {
			// A failed start fails class initialisation, so every test using the harness errors.
			throw new IllegalStateException(e);
		}
	}

	/** The app's HTTP requests not yet done: counted from their hand-off to the pool to their end. */
	private static final AtomicInteger REQUESTS = countRequests();

	/**
	 * Replaces the thread pool of ApiClient's static client, so every request it runs afterwards
	 * is counted.
	 */
	private static AtomicInteger countRequests() {
		AtomicInteger running = new AtomicInteger();
		try {
			// Depends on ApiClient keeping its AsyncHttpClient in a static field named "client".
			// If that field is renamed, this throws.
			Field client = ApiClient.class.getDeclaredField("client");
			client.setAccessible(true);
			((AsyncHttpClient) client.get(null)).setThreadPool(
					new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
						@Override
						public void execute(Runnable request) {
							// Counted before the hand-off, so there is no moment when a request
							// has been submitted but is not yet counted.
							running.incrementAndGet();
							super.execute(() -> {
								try {
									request.run();
								} finally {
									running.decrementAndGet();
								}
							});
						}
					});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return running;
	}

	private AppHarness() {
	}

	/** The launcher activity of the manifest, started as the launcher starts it. */
	public static Activity launchApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(launch);
	}

	/** Creates, starts and resumes the activity that the intent names, then lets its calls finish. */
	public static Activity start(Intent intent) throws Exception {
		// The intent must name a component; for an implicit intent, getClassName is called on null
		// and throws.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible in turn.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Starts the activity that the app asked for last, if any. */
	public static Activity next() throws Exception {
		Intent intent = started();
		// An intent without a component is still taken off the queue, but it is not started.
		return intent == null || intent.getComponent() == null ? null : start(intent);
	}

	/** The intent of the activity that the app asked for last (taken off the queue), or null. */
	public static Intent started() {
		// Each call removes one intent from Robolectric's queue of started activities.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** MainActivity on a page, as the menu opens it: the start page stored, the section (if not -1) in the intent. */
	public static MainActivity openPage(int page, int category) throws Exception {
		new LocaleResolver(RuntimeEnvironment.getApplication()).setStartTab(page);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (category != -1) {
			intent.putExtra("category", category);
		}
		return (MainActivity) start(intent);
	}

	public static MainActivity openPage(int page) throws Exception {
		return openPage(page, -1);
	}

	/**
	 * Runs the main looper until the app's calls have been answered and handled: nothing queued on the
	 * looper, no request left in the app's HTTP client, no JSON reply being parsed, no new answer from the
	 * stand-in for a moment.
	 */
	public static void settle() throws Exception {
		int answered = SERVER.answered.get();
		long quietSince = System.currentTimeMillis();
		// Gives up after 20 seconds without failing, and the test's asserts then show what was
		// left undone.
		long end = quietSince + 20000;
		while (System.currentTimeMillis() < end) {
			// Read before idle() runs the queue. Any one of the four conditions restarts the quiet
			// timer.
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
					|| REQUESTS.get() != 0 || SERVER.answered.get() != answered
					|| parsing();
			shadowOf(Looper.getMainLooper()).idle();
			// Taken after idle(), so answers already seen in this pass do not count as new next
			// time.
			answered = SERVER.answered.get();
			if (busy) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 300) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/**
	 * True while android-async-http parses a JSON reply on a thread of its own, before it posts it to the looper;
	 * a thread of that unnamed kind that has started but not yet run counts too.
	 */
	private static boolean parsing() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = thread.getValue();
			// A default-named thread with an empty stack has not begun running yet, so it is
			// counted as busy.
			if (stack.length == 0 && thread.getKey().getName().startsWith("Thread-")) {
				return true;
			}
			for (StackTraceElement frame : stack) {
				// The parsing runs in anonymous inner classes of JsonHttpResponseHandler, whose
				// names contain "$".
				if (frame.getClassName().startsWith("com.loopj.android.http.JsonHttpResponseHandler$")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Signs in through the log-in screen with a card number and password; returns the log-in screen. */
	public static Activity signIn(String cardNumber, String password) throws Exception {
		Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		type(login, R.id.login_form_card_number, cardNumber);
		type(login, R.id.login_form_password, password);
		login.findViewById(R.id.login_form_submit_button).performClick();
		settle();
		// The activity the log-in opened (profile or validation) stays on the queue for next().
		return login;
	}

	/** The text of a TextView of the activity. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types a text into a TextView (or EditText) of the activity. */
	public static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	/** Selects a position of a spinner of the activity, as a user's choice does, and lets its calls finish. */
	public static void select(Activity activity, int spinnerId, int position) throws Exception {
		((AdapterView<?>) activity.findViewById(spinnerId)).setSelection(position);
		settle();
	}

	/** Selects the item with the given text in a spinner of the activity, and lets its calls finish. */
	public static void select(Activity activity, int spinnerId, String item) throws Exception {
		AdapterView<?> spinner = activity.findViewById(spinnerId);
		// Matches items with equals, so this works only for spinners whose items are the shown
		// strings.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) {
				select(activity, spinnerId, i);
				return;
			}
		}
		throw new AssertionError(item + " not in " + activity.getResources().getResourceEntryName(spinnerId));
	}

	/** The message of the dialog on the screen, left showing. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails the test if no dialog is up, or if the latest one has been dismissed.
		assertTrue("no dialog", dialog != null && dialog.isShowing());
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The message of the dialog on the screen, which is then answered with its OK button. */
	public static String answerDialog() throws Exception {
		String message = dialogMessage();
		// Only the latest dialog is answered. Any dialog beneath it stays open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		return message;
	}

	/** The titles (title_text_view) of the items a list shows, scrolled through to its end. */
	public static List<String> titles(RecyclerView list) throws Exception {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// Scrolling binds each position to a view, so items that start off screen can be read.
			list.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			View item = list.getLayoutManager().findViewByPosition(i);
			TextView title = item == null ? null : (TextView) item.findViewById(R.id.title_text_view);
			// Hidden items and items without a title_text_view are skipped, so the result can be
			// shorter than the item count.
			if (title != null && item.isShown()) {
				out.add(title.getText().toString());
			}
		}
		return out;
	}

	/**
	 * Lets Picasso hand over a picture it loads from the stand-in: its dispatcher delivers results in batches
	 * after a delay on the app's clock, so the clock is moved on while waiting. True once the picture is shown.
	 */
	public static boolean pictureArrives(BooleanSupplier shown) throws InterruptedException {
		// At most 50 rounds of 100 ms on both clocks, which is about 5 seconds.
		for (int i = 0; i < 50 && !shown.getAsBoolean(); i++) {
			// Moves the looper's clock past Picasso's batch delay, while the sleep lets its real
			// threads load the picture.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return shown.getAsBoolean();
	}

	/** What the stand-in keeps under a key of its data: its bookings, applications and the like. */
	@SuppressWarnings("unchecked")
	public static List<JsonObject> records(String key) throws Exception {
		Method list = ClubServer.class.getDeclaredMethod("list", String.class);
		list.setAccessible(true);
		return (List<JsonObject>) list.invoke(SERVER, key);
	}

	/** The page the stand-in serves at a URL (what a WebView given the URL would show). */
	public static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The "\\A" delimiter makes next() return the whole stream. An empty page throws
			// NoSuchElementException.
			return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		}
	}

	/** The texts a user sees on the activity's window. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// A hidden view hides its whole subtree, so the walk does not go into it.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Prints the screen's texts and writes a PNG of it under target/screens/. */
	public static void show(Activity activity, String name) throws Exception {
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
		for (String text : texts(activity)) {
			System.out.println("   " + text.replace('\n', ' '));
		}
		View root = activity.getWindow().getDecorView();
		// At least 1x1, because createBitmap throws for a zero width or height, as before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens/ on first use. A file with the same name is overwritten.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   -> " + file.getPath());
	}
}
