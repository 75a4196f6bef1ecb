/*
 * Checks the task-type page and the task list it opens, all against the stub's seeded missions.
 * The first test reads the type page's red dots, one list row and the intent that taking a task
 * starts. The second test adds missions until paging is needed and follows the list while it loads
 * its second page.
 */
package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.R;
import com.syrodex.home.TaskGetMoney;

import org.json.JSONObject;
import org.junit.Test;

public class MoneyTaskTest extends TaskFlowTest {


	@Test
	public void taskTypesMarkThoseWithOpenTasksAndAListShowsTheOpenTasksOfItsType() {
		TaskGetMoney types = openTaskTypes();
		// The dots are set only once the counts arrive, so one dot becoming visible is the sign
		// that the page is ready.
		waitUntil(() -> types.findViewById(R.id.iv_red_dot_1).getVisibility() == View.VISIBLE);
		// 10001 has open tasks left of types 0 (1010), 4, 5 and 6, none of types 1-3
		int[] marked = { R.id.iv_red_dot_6, R.id.iv_red_dot_3, R.id.iv_red_dot_3_1 };
		for (int dot : marked) {
			assertEquals(View.VISIBLE, types.findViewById(dot).getVisibility());
		}
		int[] unmarked = { R.id.iv_red_dot_2, R.id.iv_red_dot_5, R.id.iv_red_dot_4 };
		for (int dot : unmarked) {
			assertEquals(View.GONE, types.findViewById(dot).getVisibility());
		}

		types.findViewById(R.id.mobile_taobao_container).performClick();
		MoneyTask list = next(MoneyTask.class);
		assertEquals("手机淘宝任务", text(list.getWindow().getDecorView(), R.id.tv_title));
		ListView rows = (ListView) list.findViewById(R.id.pull_listview);
		waitUntil(() -> rows.getChildCount() > rows.getHeaderViewsCount());
		// Counts only the data rows: one open task of this type.
		assertEquals(1, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
		View row = rows.getChildAt(rows.getHeaderViewsCount());
		assertEquals("淘宝店主A的店", text(row, R.id.tv_shop_name));
		assertEquals("佣金:￥6.00", text(row, R.id.tv_task_price));
		assertEquals("剩5单", text(row, R.id.tv_task_count));

		row.performClick();
		Intent take = shadowOf(list).getNextStartedActivity();
		assertEquals(TaskDetail.class.getName(), take.getComponent().getClassName());
		// The row hands the mission id and the task type to the detail screen.
		assertEquals("1010", take.getStringExtra("task_id"));
		assertEquals(0, take.getIntExtra("task_type", -1));
	}

	@Test
	public void aFullPageOffersTheNextAndAShortOneEndsTheList() throws Exception {
		JSONObject pcBrowse = stub.state.find("missions", "id", "1006");
		for (int i = 0; i < 11; i++) {
			// Eleven copies of mission 1006 with ids 1100 to 1110, each a fresh copy made through
			// toString, give 12 pc browse missions in all.
			stub.state.rows("missions").add(new JSONObject(pcBrowse.toString()).put("id", String.valueOf(1100 + i)));
		}
		MoneyTask list = openTaskList(R.id.pc_liulan_container);
		ListView rows = (ListView) list.findViewById(R.id.pull_listview);
		waitUntil(() -> rows.getFooterViewsCount() == 1);
		// A full first page shows 10 rows plus the footer that offers the next page; the 1
		// subtracted is that footer.
		assertEquals(10, rows.getCount() - rows.getHeaderViewsCount() - 1);

		// Scrolling near the end makes the list ask for the next page. That page has only 2 rows,
		// so the footer is removed and 12 rows remain.
		rows.setSelection(rows.getCount() - 2);
		waitUntil(() -> rows.getFooterViewsCount() == 0);
		assertEquals(12, rows.getCount() - rows.getHeaderViewsCount());
	}
}
