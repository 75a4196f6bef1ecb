/*
 * Tests the accepted-order list pages with OrderScreenTest's helpers: openList picks a menu page
 * and returns its list adapter, row gets an order's row view by order number, and page and main
 * are the shown fragment and the shell. Each test uses waitUntil until the stub's answers fill the
 * adapter. The tests cover the state tabs, pull-to-refresh and load-more paging on
 * PullToRefreshListView, the right button's search, and a late answer from a tab the user has
 * already left.
 */
package com.syrodex.dianfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.view.ViewGroup;
import android.widget.EditText;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.task.OrderScreenTest;
import com.syrodex.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DianfuFragmentTest extends OrderScreenTest {

	/**
	 * Clicks a state tab inside the shown page's view.
	 */
	private void tab(int id) {
		page.getView().findViewById(id).performClick();
	}

	@Test
	public void acceptedOrdersShowByStateTab() throws Exception {
		BasicListAdapter rows = openList("已接垫付任务");
		waitUntil(() -> rows.getCount() == 8);
		assertEquals("待操作", text(row(rows, "2025120001"), R.id.dianfu_task_state));

		tab(R.id.withdraw_container);
		// The picked tab marks its first child as selected.
		assertTrue(((ViewGroup) page.getView().findViewById(R.id.withdraw_container)).getChildAt(0).isSelected());
		waitUntil(() -> rows.getCount() == 1);
		android.view.View row = row(rows, "2025120004");
		assertEquals("待返款", text(row, R.id.dianfu_task_state));
		assertEquals("垫资99.00元", text(row, R.id.dianfu_dianzi));
		assertEquals("用户返款", text(row, R.id.dianfu_fankuan_type));
		assertEquals("6.00", text(row, R.id.dianfu_task_price));

		tab(R.id.disbanded_container);
		waitUntil(() -> rows.getCount() == 1);
		row = row(rows, "2025120009");
		assertEquals("订单编号:2025120009", text(row, R.id.dingdan_no));
		assertEquals("撤销类型:不想做了", text(row, R.id.dingdan_chexiao_reason));
	}

	@Test
	public void pullToRefreshShowsNewOrdersAndTheFooterLoadsTheNextPage() throws Exception {
		BasicListAdapter rows = openList("已接垫付任务");
		waitUntil(() -> rows.getCount() == 8);
		// find returns the stub's live row, so the copies inherit all of its other fields.
		JSONObject taken = stub.state.find("orders", "orderid", "2025120001");
		for (int i = 0; i < 5; i++) {
			// Five copies with new order numbers and times 60 to 64 later than the original.
			stub.state.rows("orders").add(new JSONObject(taken.toString()).put("orderid", "20251201" + (50 + i))
					.put("ordertime", taken.getLong("ordertime") + 60 + i));
		}
		PullToRefreshListView list = (PullToRefreshListView) page.getView().findViewById(R.id.pull_listview);
		// Shows the refreshing header and calls onRefresh directly, as a released drag would.
		list.pullRefresh();
		// The refresh fills a first page of 10 of the now 13 orders.
		waitUntil(() -> rows.getCount() == 10);
		// The copy made last, with i = 4, has the latest time and heads the list.
		assertEquals("2025120154", text(rows.getView(0, null, null), R.id.tv_user_chat_name));

		// Scrolling near the end brings the footer into view, so onScroll asks for the next page.
		list.setSelection(list.getCount() - 2);
		// The next page adds the 3 remaining orders: 10 + 3 = 13.
		waitUntil(() -> rows.getCount() == 13);
		assertEquals("2025120012", text(rows.getView(12, null, null), R.id.tv_user_chat_name));
	}

	@Test
	public void theRightButtonSearchesTheOrdersOfThePage() throws Exception {
		openList("已接垫付任务");
		main.findViewById(R.id.btn_right).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("0", intent.getStringExtra("datatype"));
		TaskSearchActivity search = Robolectric.buildActivity(TaskSearchActivity.class, intent).setup().get();
		BasicListAdapter rows = rows(search.findViewById(R.id.pull_listview));
		waitUntil(() -> rows.getCount() == 8);
		((EditText) search.findViewById(R.id.edit_txt_keyword)).setText("京东");
		// The keyword narrows the page's 8 orders to one.
		search.findViewById(R.id.btn_search_task).performClick();
		waitUntil(() -> rows.getCount() == 1);
		row(rows, "2025120005");

		openMenuPage(main, "已接浏览任务");
		main.findViewById(R.id.btn_right).performClick();
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals("1", intent.getStringExtra("datatype"));
		search = Robolectric.buildActivity(TaskSearchActivity.class, intent).setup().get();
		BasicListAdapter browse = rows(search.findViewById(R.id.pull_listview));
		// The browse page search starts with its 3 orders; an order number also works as a
		// keyword.
		waitUntil(() -> browse.getCount() == 3);
		((EditText) search.findViewById(R.id.edit_txt_keyword)).setText("2025120010");
		search.findViewById(R.id.btn_search_task).performClick();
		waitUntil(() -> browse.getCount() == 1);
		row(browse, "2025120010");
	}

	@Test
	public void switchingTabsWhileAListLoadsShowsOnlyTheLastTabsRows() throws Exception {
		BasicListAdapter rows = openList("已接垫付任务");
		waitUntil(() -> rows.getCount() == 8);
		List<String> shown = new ArrayList<String>();
		// Records the row tags after every change, so any moment the withdraw tab's rows reached
		// the list is caught.
		rows.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				for (int i = 0; i < rows.getCount(); i++) {
					shown.add((String) rows.getView(i, null, null).getTag());
				}
			}
		});
		// Holding the lock on stub.state is what keeps the stub from answering.
		synchronized (stub.state) {
			// the stub answers neither tab's fetch until both are sent
			tab(R.id.withdraw_container);
			// Gives the first fetch time to reach the stub and wait on the lock.
			Thread.sleep(300);
			tab(R.id.disbanded_container);
		}
		// Waits at least a second after release, so a late answer for the withdraw tab would have
		// arrived by then.
		long settled = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > settled && rows.getCount() == 1);
		row(rows, "2025120009");
		// The withdraw tab's order must never have been drawn, even briefly.
		assertFalse(shown.toString(), shown.toString().contains("2025120004"));
	}
}
