/*
 * Shared steps for the task tests, run against the stub server: opening the task-type page and a
 * task list, waiting for the next screen the app starts, and taking the first task with its only
 * account. It also answers the photo pickers the screens open, with real small PNG files whose
 * modification times the tests choose. The remaining helpers read the order's row from the stub,
 * wait for toasts and collect picture names. Screens are found through the application's queue of
 * started intents, so each helper consumes intents that later calls will not see again.
 */
package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.home.TaskGetMoney;
import com.syrodex.photo.PhotoTakingDialog;
import com.syrodex.widget.album.LocalImageHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The steps the task tests share: from the home page to a task list, taking a task, picking screenshots. */
public abstract class TaskFlowTest extends StubTest {

	/** The home page's 任务赚金, then the type entry; returns the list of that type's open tasks. */
	protected TaskGetMoney openTaskTypes() {
		MainActivity main = openShell();
		main.findViewById(R.id.task_money_container).performClick();
		// Clicking the entry starts the type page; next builds it.
		return next(TaskGetMoney.class);
	}

	/**
	 * Opens the type page, then clicks the given entry, which starts that type's task list.
	 */
	protected MoneyTask openTaskList(int typeEntryId) {
		openTaskTypes().findViewById(typeEntryId).performClick();
		return next(MoneyTask.class);
	}

	/** Waits for the screen the app starts next (skipping the others started meanwhile) and opens it. */
	protected static <T extends Activity> T next(Class<T> cls) {
		// A one-element array, because the lambda cannot assign to a captured local variable.
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			Intent started;
			// Empties the application's queue of started intents. Intents for other classes are
			// dropped, so a later next for one of those classes will not find them.
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (cls.getName().equals(started.getComponent().getClassName())) {
					found[0] = started;
					return true;
				}
			}
			return false;
		});
		// setup creates, starts and resumes the screen with the intent that was found.
		return Robolectric.buildActivity(cls, found[0]).setup().get();
	}

	/** Taps the list's first task, then the take screen's first account, and confirms the dialog. */
	protected static <T extends Activity> T takeFirstTask(MoneyTask list, Class<T> takeScreen, String accountRow) {
		ListView rows = (ListView) list.findViewById(R.id.pull_listview);
		// More children than headers means the first task rows have been drawn.
		waitUntil(() -> rows.getChildCount() > rows.getHeaderViewsCount());
		rows.getChildAt(rows.getHeaderViewsCount()).performClick();
		T take = next(takeScreen);
		LinearLayout accounts = (LinearLayout) take.findViewById(R.id.account_container);
		waitUntil(() -> accounts.getChildCount() > 0);
		// Exactly one account is expected to be offered.
		assertEquals(1, accounts.getChildCount());
		assertEquals(accountRow, ((android.widget.TextView) accounts.getChildAt(0)).getText().toString());
		accounts.getChildAt(0).performClick();
		// Tapping the account opens a confirm dialog, and confirming it sends the take.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		return take;
	}

	/** The order a screen works on, as the stub holds it. */
	protected JSONObject orderOf(Activity screen) throws Exception {
		// Parses the order extra's JSON and looks up the stub's order row by its orderid; the
		// screen must have been started with that extra.
		return stub.state.find("orders", "orderid", new JSONObject(screen.getIntent().getStringExtra("order")).getString("orderid"));
	}

	/** A small real picture with the given time. */
	protected File picture(long lastModified) throws Exception {
		File file = tmp.newFile();
		// Writes a real 8x8 PNG so that code decoding the picture gets a valid image.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file);
		// The timing rules on screenshots compare these times, for example 60000 ms for shots one
		// minute apart.
		file.setLastModified(lastModified);
		return file;
	}

	private static ShadowActivity.IntentForResult pickerOf(Activity screen) {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		// Only a request for the photo picker is accepted here.
		assertEquals(PhotoTakingDialog.class.getName(), request.intent.getComponent().getClassName());
		return request;
	}

	/** Answers the picker the screen opened with one picture, as PhotoTakingDialog does. */
	protected void pickOne(Activity screen, long lastModified) throws Exception {
		File file = picture(lastModified);
		shadowOf(screen).receiveResult(pickerOf(screen).intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)).putExtra("lastModified", lastModified));
	}

	/** Answers the picker the screen opened for several pictures, one for each time given. */
	protected void pickSeveral(Activity screen, long... lastModified) throws Exception {
		ShadowActivity.IntentForResult request = pickerOf(screen);
		// The screen must ask for exactly as many pictures as times are given.
		assertEquals(lastModified.length, request.intent.getIntExtra("imgCount", 0));
		for (long time : lastModified) {
			String uri = Uri.fromFile(picture(time)).toString();
			// The several-picture path returns no data in its intent; the screen reads the checked
			// items and the OK flag from the LocalImageHelper singleton, so both are set before
			// the result is delivered.
			LocalImageHelper.getInstance().getCheckedItems().add(new LocalImageHelper.LocalFile(uri, uri, time, 0));
		}
		LocalImageHelper.getInstance().setResultOk(true);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
	}

	/** Waits for the toast with this text, then forgets the toasts shown. */
	protected static void awaitToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toasts keeps an old toast from satisfying the next awaitToast.
		ShadowToast.reset();
	}

	protected static Set<String> names(JSONObject pictures) {
		Set<String> names = new TreeSet<String>();
		// Keeps the keys of the picture object in a sorted set, so the order of the keys does not
		// matter.
		pictures.keys().forEachRemaining(names::add);
		return names;
	}
}
