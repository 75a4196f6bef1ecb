/*
 * Base class for tests of order screens reached from the menu pages of the main shell. openList
 * logs in, opens a menu page and waits for its rows. row finds one order's row among them, and
 * openOrder clicks that row and builds the screen it starts. openOrder relies on the main field
 * that openList sets, because the started intent is read from that activity's shadow. pick answers
 * a photo request with a small picture, and storedPicture reads what the stub kept for it.
 */
package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.photo.PhotoTakingDialog;



import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Opens the accepted-order pages and an order's screen as the user does, and answers their photo picks. */
public abstract class OrderScreenTest extends StubTest {

	/**
	 * Set by openList; openOrder reads the intents started from it.
	 */
	protected MainActivity main;
	protected Fragment page;

	/** The rows of a list page or screen. */
	protected static BasicListAdapter rows(View list) {
		// The list wraps its adapter in a HeaderViewListAdapter because of its header and footer
		// views, so the app's own adapter is taken from inside that wrapper.
		return (BasicListAdapter) ((HeaderViewListAdapter) ((ListView) list).getAdapter()).getWrappedAdapter();
	}

	/** Logs in, picks the menu's page and waits for its first rows. */
	protected BasicListAdapter openList(String menuTitle) {
		main = openShell();
		page = openMenuPage(main, menuTitle);
		BasicListAdapter rows = rows(page.getView().findViewById(R.id.pull_listview));
		waitUntil(() -> rows.getCount() > 0);
		return rows;
	}

	/** The row of that order as the list draws it. */
	protected static View row(BasicListAdapter rows, String orderid) throws Exception {
		for (int i = 0; i < rows.getCount(); i++) {
			// Builds each row fresh, with no view to reuse. The row's tag holds the order as a
			// JSON string, and the row is matched on its orderid field.
			View row = rows.getView(i, null, null);
			if (new JSONObject((String) row.getTag()).getString("orderid").equals(orderid)) {
				return row;
			}
		}
		// Fails with the order id so a missing row is easy to trace.
		throw new AssertionError("no row of order " + orderid);
	}

	/** Clicks the order's row on the menu's page and builds the screen it starts, once it shows the order. */
	protected <T extends Activity> ActivityController<T> openOrder(String menuTitle, String orderid, Class<T> screen)
			throws Exception {
		row(openList(menuTitle), orderid).performClick();
		// The intent is taken from the main activity's shadow, so the row's click must start the
		// screen from that activity.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// The order number appears once the screen has loaded the order, so the controller is
		// returned only after that.
		waitUntil(() -> text(controller.get(), R.id.tv_task_num).equals(orderid));
		return controller;
	}



	/** Answers the photo picker the screen opened for that slot with a real small picture. */
	protected void pick(Activity activity, int requestCode) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PhotoTakingDialog.class.getName(), started.intent.getComponent().getClassName());
		// The request code tells which photo slot the screen asked for.
		assertEquals(requestCode, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picture(8, 8));
	}

	/** The picture the stub now holds for that order under category and name. */
	protected String storedPicture(String orderid, String category, String picname) throws Exception {
		// getJSONObject requires the category to exist; optString covers a name that has no stored
		// picture.
		return stub.state.find("orders", "orderid", orderid).getJSONObject(category).optString(picname);
	}
}
