/*
 * Exercises LoginActivity against the stub server from StubTest. A correct login starts
 * MainActivity and stores both the user JSON and the typed password, while a wrong one shows the
 * stub's error toast. An empty field is refused before anything is sent, and a saved login state
 * makes a later launch log in without typing. The tests share the application's login JSON and the
 * saved preferences, so the last test clears the JSON and changes the saved state where it needs
 * them.
 */
package com.syrodex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.SyrodexApplication;
import com.syrodex.util.SharedPreferencesUtil;
import com.syrodex.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StubTest {

	/**
	 * Builds a fresh LoginActivity, fills both fields and taps login without waiting, so each
	 * caller waits for the outcome it expects.
	 */
	private LoginActivity typeAndLogIn(String user, String pwd) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.eTxt_userName)).setText(user);
		((EditText) login.findViewById(R.id.eTxt_password)).setText(pwd);
		login.findViewById(R.id.btn_login_container).performClick();
		return login;
	}

	@Test
	public void logInOpensTheShellAndKeepsThePasswordAsSent() {
		LoginActivity login = typeAndLogIn("13800000001", "Abc123");
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("10001", Utils.getStringValueInJSON(Utils.getJSONObjectInJSON(
				SyrodexApplication.getSharedApplication().getLoginUserJSON(), "data"), "id"));
		// The saved password must equal what was typed, not some transformed form of it.
		assertEquals("Abc123", SharedPreferencesUtil.getLoginUser(login).user_password);
	}

	@Test
	public void wrongPasswordIsRefusedWithTheStubsMessage() {
		// This password differs from the right one only in the case of its first letter, so the
		// stub must refuse it and nothing may be started.
		LoginActivity login = typeAndLogIn("13800000001", "abc123");
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsAreCaughtBeforeSending() {
		LoginActivity login = typeAndLogIn("13800000001", "");
		// No wait is needed because the toast is already shown right after the click, and the
		// login JSON stays null.
		assertEquals(login.getString(R.string.moble_password_isnotnull), ShadowToast.getTextOfLatestToast());
		assertNull(SyrodexApplication.getSharedApplication().getLoginUserJSON());
	}

	@Test
	public void aUserWhoLoggedInBeforeIsLoggedInAgainByItself() {
		LoginActivity first = typeAndLogIn("13800000001", "Abc123");
		waitUntil(() -> shadowOf(first).peekNextStartedActivity() != null);
		// Clearing the in-memory JSON leaves the saved preferences in place, so the next
		// LoginActivity has to log in from those alone.
		SyrodexApplication.getSharedApplication().setLoginUserJSON(null);

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// With the saved login state turned off, the screen only prefills the user name and starts
		// nothing.
		SharedPreferencesUtil.saveLoginState(RuntimeEnvironment.getApplication(), false);
		LoginActivity loggedOff = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800000001", ((EditText) loggedOff.findViewById(R.id.eTxt_userName)).getText().toString());
		assertNull(shadowOf(loggedOff).getNextStartedActivity());
	}
}
