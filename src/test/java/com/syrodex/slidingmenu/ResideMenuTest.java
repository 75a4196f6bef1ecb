/*
 * Drives a ResideMenu attached to a bare activity with synthetic touches and direct calls. Every
 * listener callback and every click on the content is appended to one shared buffer, and a single
 * assertion checks the whole sequence at the end. The steps must run in this order, because each
 * one starts from the open or closed state the previous one left.
 */
package com.syrodex.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResideMenuTest {

	/**
	 * Collects "click", "open" and "close" in the order they happen, so one missing, extra or
	 * reordered callback breaks the final string comparison.
	 */
	private final StringBuilder heard = new StringBuilder();
	private ResideMenu menu;

	private void touch(int action, float x, float y) {
		// Down and event times and meta state are all 0. Events go to the menu's
		// dispatchTouchEvent after it is attached, so the menu decides whether the content behind
		// it receives them.
		menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void listenerHearsOpenAndCloseFromCodeSwipesAndTaps() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Button button = new Button(activity);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				heard.append("click ");
			}
		});
		activity.setContentView(button);
		menu = new ResideMenu(activity);
		menu.attachToActivity(activity);
		menu.setMenuListener(new ResideMenu.OnMenuListener() {
			public void openMenu() {
				heard.append("open ");
			}

			public void closeMenu() {
				heard.append("close ");
			}
		});
		// Disables the side that a leftward swipe would open, as the comment on the first swipe
		// states, so that swipe opens nothing.
		menu.setDirectionDisable(1);
		// The item goes to side 0, the menu that openMenu(0) and the rightward swipe open.
		menu.addMenuItem(new ResideMenuItem(activity, android.R.drawable.star_on, "首页"), 0);
		// Runs the posted layout work so the menu and the content have sizes before any touch
		// arrives.
		shadowOf(Looper.getMainLooper()).idle();

		// A swipe toward the disabled right side passes on to the content, which clicks.
		touch(MotionEvent.ACTION_DOWN, 120, 100);
		// Moves 110 px left with 5 px of vertical drift, a clearly horizontal swipe.
		touch(MotionEvent.ACTION_MOVE, 10, 105);
		touch(MotionEvent.ACTION_UP, 10, 105);
		// Lets the content's posted click run, so "click" is recorded before the calls from code.
		shadowOf(Looper.getMainLooper()).idle();
		// From code, as the menu button and the back key do; a second close is no close.
		menu.openMenu(0);
		menu.closeMenu();
		menu.closeMenu();
		// A swipe to the right opens the left menu.
		touch(MotionEvent.ACTION_DOWN, 120, 100);
		// Moves 130 px to the right.
		touch(MotionEvent.ACTION_MOVE, 250, 105);
		touch(MotionEvent.ACTION_UP, 250, 105);
		// A tap on the shrunk content closes the menu and does not click it.
		touch(MotionEvent.ACTION_DOWN, 300, 200);
		touch(MotionEvent.ACTION_UP, 300, 200);
		shadowOf(Looper.getMainLooper()).idle();
		// Trace: the first swipe gives "click", the calls from code give "open close", the second
		// swipe gives "open" and the tap gives "close". The second closeMenu and the tap's click
		// add nothing.
		assertEquals("click open close open close ", heard.toString());
	}
}
