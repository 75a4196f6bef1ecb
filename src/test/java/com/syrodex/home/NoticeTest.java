/*
 * Robolectric tests of the notice list opened from the home page's notice line, and of the notice
 * detail screen. The list is a `ListView` whose adapter also counts header and footer views, so
 * row counts and positions leave those out. A second test fills the stub with more notices than
 * fit on one page and checks that scrolling near the end loads the rest exactly once.
 */
package com.syrodex.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NoticeTest extends StubTest {



	@Test
	public void theScrollingLineOpensTheNoticesAndARowItsDetail() {
		MainActivity main = openShell();
		main.findViewById(R.id.notice_content).performClick();
		NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) notices.findViewById(R.id.pull_listview);
		// The 3 seeded notices are counted without the list's header and footer views.
		waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
		assertEquals("公告", text(notices, R.id.tv_title));

		// Positions are shifted by the header count because the adapter's position 0 is the
		// header.
		View newest = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("平台春节放假安排", text(newest, R.id.tv_item_title));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.tv_item_is_new).getVisibility());
		View second = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		assertEquals("关于规范上传截图的通知", text(second, R.id.tv_item_title));
		assertEquals(View.GONE, second.findViewById(R.id.tv_item_is_new).getVisibility());

		second.performClick();
		Intent intent = shadowOf(notices).getNextStartedActivity();
		// Tapping the second row passes that notice's id, "2", to the detail screen.
		assertEquals("2", intent.getStringExtra("newsid"));
		NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
		waitUntil(() -> text(detail, R.id.tv_title).length() > 0);
		assertEquals("关于规范上传截图的通知", text(detail, R.id.tv_title));
		assertEquals("请上传清晰完整的截图，模糊截图将被驳回。", text(detail, R.id.tv_detail_content).trim());
	}

	/**
	 * Counts only data rows; for example 13 adapter items with no header and no footer give 13.
	 */
	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void scrollingToTheEndLoadsTheNextNoticesOnce() throws Exception {
		// Adds 10 notices to the 3 seeded ones, 13 in all. Each added notice has a smaller
		// `sendtime` than the one before, so the last added one, number 9, sorts to the end.
		for (int i = 0; i < 10; i++) {
			stub.state.rows("news").add(new JSONObject().put("id", String.valueOf(10 + i)).put("newstitle", "旧公告" + i)
					.put("newstype", 0).put("sendtime", 1760000000 - i).put("newscontent", "<p>旧公告</p>"));
		}
		MainActivity main = openShell();
		main.findViewById(R.id.notice_content).performClick();
		NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) notices.findViewById(R.id.pull_listview);
		// The first page holds 10 rows and a footer, which shows that more notices remain.
		waitUntil(() -> rows(list) == 10 && list.getFooterViewsCount() == 1);

		// Selecting near the end of the adapter triggers loading the next page.
		list.setSelection(list.getAdapter().getCount() - 2);
		// The last 3 rows arrive and the footer goes, so there is nothing more to load. A second
		// load would push the count past 13.
		waitUntil(() -> rows(list) == 13 && list.getFooterViewsCount() == 0);
		View last = list.getAdapter().getView(list.getHeaderViewsCount() + 12, null, list);
		assertEquals("旧公告9", text(last, R.id.tv_item_title));
	}
}
