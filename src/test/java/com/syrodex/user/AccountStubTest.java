/*
 * Shared helpers for the account tests on top of StubTest: one logs in and opens the shell with
 * its queued main-thread work already run, the other pages a list by scrolling and waiting for
 * more rows.
 */
package com.syrodex.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;



import org.robolectric.Robolectric;

/** What the account tests share: a user's shell, typing, picked pictures and opening the next screen. */
public abstract class AccountStubTest extends StubTest {

	/** Logs a seeded user in and opens the shell on the home page, as the login screen does. */
	protected static MainActivity openShellAs(String username, String password) {
		logIn(username, password);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Running the queued main-looper tasks lets the shell's posted setup finish before the
		// test touches it.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Scrolls the screen's list to its end, as the user does for the next page, and waits for more rows. */
	protected static void scrollToTheEnd(Activity screen, BasicListAdapter rows) {
		// The count is taken first so the wait below ends only once a later page has added rows;
		// callers then assert the exact total.
		int before = rows.getCount();
		ListView list = (ListView) screen.findViewById(R.id.pull_listview);
		list.setSelection(list.getCount() - 2);
		waitUntil(() -> rows.getCount() > before);
	}



}
