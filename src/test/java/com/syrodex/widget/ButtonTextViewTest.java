/*
 * Checks that ButtonTextView shows its press color only while it is clickable and pressed, and
 * that on release it restores the text color set before the touch.
 */
package com.syrodex.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ButtonTextViewTest {

	private static void touch(ButtonTextView view, int action) {
		// Every event lands at (1,1) with no meta state, so only the action differs between calls.
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	@Test
	public void aTouchShowsTheFilterColorOnlyWhileClickableAndTheReleaseKeepsTheTextColor() {
		ButtonTextView view = new ButtonTextView(RuntimeEnvironment.getApplication(), null);
		view.setTextColor(Color.BLUE);
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
		// Not clickable yet, so the touch leaves the text color as it was.
		assertEquals(Color.BLUE, view.getCurrentTextColor());

		view.setClickable(true);
		touch(view, MotionEvent.ACTION_DOWN);
		// While clickable and pressed, the text takes the fixed filter color.
		assertEquals(Color.parseColor("#FA4802"), view.getCurrentTextColor());
		touch(view, MotionEvent.ACTION_UP);
		assertEquals(Color.BLUE, view.getCurrentTextColor());
	}
}
