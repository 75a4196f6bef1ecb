/*
 * Drives PullDownScrollView with synthetic touches to check two things. Only a drag past the
 * header's threshold calls the refresh listener, and finishRefresh resets the hint text and shows
 * the given time text. The refresh counter is an instance field so the anonymous listener can
 * update it.
 */
package com.syrodex.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrodex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullDownScrollViewTest {

	private int refreshes;

	@Test
	public void aPullPastTheHeaderRefreshesAndFinishShowsTheTime() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final PullDownScrollView view = new PullDownScrollView(activity, null);
		view.addView(new TextView(activity));
		// The elastic header supplies the refresh_hint and refresh_time views, so it must be set
		// before those are looked up.
		view.setPullDownElastic(new PullDownElasticImp(activity));
		view.setRefreshListener(new PullDownScrollView.RefreshListener() {
			public void onRefresh(PullDownScrollView refreshed) {
				assertEquals(view, refreshed);
				refreshes++;
			}
		});
		activity.setContentView(view);
		// Idling the main looper finishes layout, so the header has its size before the drags.
		shadowOf(Looper.getMainLooper()).idle();

		// The first drag moves 30 px (10 to 40) and stays short of the threshold. The second moves
		// 390 px and passes it, so the listener runs exactly once.
		for (float y : new float[] { 40, 400 }) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, y, 0));
		}
		assertEquals(1, refreshes);
		TextView hint = (TextView) view.findViewById(R.id.refresh_hint);
		assertEquals("正在刷新…", hint.getText().toString());

		// The text passed in is shown as given, and the hint returns to its pull-down prompt.
		view.finishRefresh("上次刷新时间:12:23");
		TextView time = (TextView) view.findViewById(R.id.refresh_time);
		assertEquals("上次刷新时间:12:23", time.getText().toString());
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals("下拉刷新", hint.getText().toString());
	}
}
