/*
 * Gives each test a new StubServer on a free port, with the proxy properties routing the app's
 * fixed addresses to it, and stops the server afterwards. Before the stub starts, the app's
 * long-lived Volley queue is dropped. Helpers log the seeded user in, open MainActivity, pick
 * side-menu items by title, read and type texts, make picture results and follow clicks to the
 * next screen. waitUntil is for any result that arrives from a background thread.
 */
package com.syrodex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.slidingmenu.ResideMenuItem;
import com.syrodex.stub.StubServer;

import com.android.volley.RequestQueue;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: a fresh stub per test, reached through the proxy setting, and a
 * bounded wait that lets the main looper run what the background threads post to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

	protected StubServer stub;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void startStub() throws Exception {
		// Runs before the new stub exists, so no queue left from an earlier test can deliver into
		// this one.
		freshVolleyQueue();
		stub = StubServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.port()));
	}

	/**
	 * The app keeps one Volley queue for good, and a request whose answer was still on its way
	 * to the main looper when an earlier test ended holds back every later request of its URL.
	 */
	private static void freshVolleyQueue() throws Exception {
		Field field = VolleyUtil.class.getDeclaredField("requestQueue");
		field.setAccessible(true);
		// The field is static, so get and set take null as the instance.
		RequestQueue queue = (RequestQueue) field.get(null);
		if (queue != null) {
			// Stopping ends the queue's dispatcher threads; clearing the field then leaves no
			// queue from the earlier test.
			queue.stop();
			field.set(null, null);
		}
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Logs a seeded user in at the stub and keeps the answer, as LoginActivity does on success. */
	protected static JSONObject logIn(String username, String password) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", username);
		params.put("password", password);
		// The proxy properties route this to the stub, and the parsed answer comes back from the
		// call directly.
		JSONObject answer = Utils.postInfo("http://203.0.113.10/index.php?m=home&c=user&a=login", params);
		// A refused login fails here, instead of later at a screen that needs a user.
		if (!Utils.isSuccessful(answer)) {
			throw new AssertionError("login refused: " + answer);
		}
		SyrodexApplication.getSharedApplication().setLoginUserJSON(answer);
		return answer;
	}

	/** Logs the seeded user 10001 in and opens the shell, as the login screen does on success. */
	protected static MainActivity openShell() {
		logIn("13800000001", "Abc123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Picks the side menu's item with this title, as the user does; returns the page shown. */
	protected static android.support.v4.app.Fragment openMenuPage(MainActivity main, String title) {
		// The search starts at the decor view, which holds the menu; a title with no item throws a
		// NullPointerException on the click.
		findMenuItem(main.getWindow().getDecorView(), title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Looked up after the looper has run the fragment transaction the click posted.
		return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
	}

	/**
	 * Depth-first: the first ResideMenuItem whose tv_title text matches wins, and null comes back
	 * when none does.
	 */
	private static View findMenuItem(View view, String title) {
		if (view instanceof ResideMenuItem
				&& title.equals(((TextView) view.findViewById(R.id.tv_title)).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findMenuItem(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** What PhotoTakingDialog hands back: a real picture of this size, with its time. */
	protected Intent picture(int width, int height) throws Exception {
		File file = tmp.newFile();
		// A black PNG of the given size in a unique temporary file, so code that decodes it sees
		// real dimensions.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		// A file Uri, plus the file's own last-modified time under "lastModified".
		return new Intent().setData(Uri.fromFile(file)).putExtra("lastModified", file.lastModified());
	}

	/** Clicks the view and starts the screen it opens, checking that screen's class. */
	protected static <T extends Activity> T open(Activity from, View clicked, Class<T> screen) {
		clicked.performClick();
		// If the click started nothing, this is null and the next line throws a
		// NullPointerException.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Runs the main looper, its clock going on, until the condition holds; fails after thirty seconds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// The deadline uses wall-clock time, because idleFor moves the looper's own clock.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast());
			}
			// Advances the looper clock 10 ms and runs what falls due, delayed posts included; the
			// real sleep gives background threads time to answer.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs anything already due once the condition holds, so the assertions that follow see
		// it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
