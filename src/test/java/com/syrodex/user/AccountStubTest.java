package com.syrodex.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.MainActivity;
import com.syrodex.StubTest;



import org.robolectric.Robolectric;

/** What the account tests share: a user's shell, typing, picked pictures and opening the next screen. */
public abstract class AccountStubTest extends StubTest {

	/** Logs a seeded user in and opens the shell on the home page, as the login screen does. */
	protected static MainActivity openShellAs(String username, String password) {
		logIn(username, password);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}



}
