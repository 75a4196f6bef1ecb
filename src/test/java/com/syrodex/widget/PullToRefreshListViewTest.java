/*
 * Exercises PullToRefreshListView's two triggers. One is the header refresh, fired by pullRefresh
 * or by a drag past the header; the other is the footer load-more, fired when the footer row comes
 * into view. showList builds a 30-row list inside an activity and counts listener calls in fields,
 * so each test asserts exactly how often each callback fired.
 */
package com.syrodex.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrodex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	private PullToRefreshListView list;
	private int refreshes;
	private int loads;

	@Before
	public void showList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new PullToRefreshListView(activity, null);
		// Thirty rows are more than one screen holds, so the footer starts off screen and only a
		// scroll reveals it.
		String[] rows = new String[30];
		java.util.Arrays.fill(rows, "row");
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
		list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
			}

			public void onLoadMore() {
				loads++;
			}
		});
		activity.setContentView(list);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The drag starts at y=10, so its length is toY minus 10.
	 */
	private void drag(float toY) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	private String text(int id) {
		return ((TextView) list.findViewById(id)).getText().toString();
	}

	@Test
	public void pullRefreshAndAPullPastTheHeaderRefresh() {
		// pullRefresh calls the listener at once and switches the header to its refreshing text.
		list.pullRefresh();
		assertEquals(1, refreshes);
		assertEquals("正在刷新…", text(R.id.ptr_id_text));
		list.onRefreshComplete();
		assertEquals("下拉刷新", text(R.id.ptr_id_text));
		assertEquals(View.VISIBLE, list.findViewById(R.id.ptr_id_last_updated).getVisibility());

		// A 20 px drag stays short of the header, and a 390 px drag starts a second refresh.
		drag(30);
		assertEquals(1, refreshes);
		drag(400);
		assertEquals(2, refreshes);
		assertEquals("正在刷新…", text(R.id.ptr_id_text));
	}

	@Test
	public void reachingTheFooterLoadsMoreOnceUntilCompleted() {
		list.setLoadMoreRowLayoutID(R.layout.load_more_footer);
		list.addMoreFooterView();
		// Selecting past the last row scrolls the footer into view, and idling lets the scroll
		// callback request more rows.
		list.setSelection(30);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, loads);
		assertEquals("正在加载…", text(R.id.tv_load_more));
		// Another layout while a load is still running does not fire again.
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, loads);

		// Once completed, the footer text resets and its spinner hides, so the next layout with
		// the footer visible fires a second load.
		list.onLoadMoreCompleted();
		assertEquals("加载更多", text(R.id.tv_load_more));
		assertEquals(View.GONE, list.findViewById(R.id.loading_more_progress).getVisibility());
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, loads);

		list.onLoadMoreCompleted();
		// With no row layout and the footer removed, layouts no longer trigger loads, and no
		// header refresh fired during any of this.
		list.setLoadMoreRowLayoutID(0);
		list.removeMoreFooterView();
		list.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, loads);
		assertEquals(0, refreshes);
	}
}
