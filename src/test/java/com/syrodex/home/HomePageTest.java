/*
 * Drives the shell's home page against the stub. Ledger rows and notices seeded in StubState feed
 * its figures, and a touch drag on refresh_root fetches them again. Each entry on the page starts
 * its screen with the expected extras. The novice entries show or hide according to the user's
 * record, which the next login answer carries.
 */
package com.syrodex.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.stub.StubState;

import org.json.JSONObject;
import org.junit.Test;

public class HomePageTest extends StubTest {


	/** A commission credited to 10001 now, as the platform does outside the app. */
	private void credit(String money, String display, String fromuserid) throws Exception {
		// A ledger row dated now; the task credits pass no fromuserid and the spread credit names
		// another user, and the page counts them in separate figures.
		stub.state.insert("ledger", "id", new JSONObject().put("userid", "10001").put("kind", "commission")
				.put("transmoney", "+" + money).put("pointdisplay", display).put("dotime", StubState.now())
				.put("fromuserid", fromuserid));
	}

	@Test
	public void homeShowsTheFiguresAndTheLatestNoticeAndAPullRefreshesThem() throws Exception {
		credit("6.00", "任务佣金", "");
		credit("1.50", "推广佣金", "10002");
		MainActivity main = openShell();
		View page = main.findViewById(R.id.refresh_root);
		// Figures and notice come from background fetches, so both are awaited.
		waitUntil(() -> text(page, R.id.principal_benefit).equals("320.00")
				&& text(page, R.id.notice_content).length() > 0);
		assertEquals("86.50", text(page, R.id.charge_benefit));
		// Today's figures are exactly the two credits inserted above.
		assertEquals("6.00", text(page, R.id.today_task_money));
		assertEquals("1.50", text(page, R.id.today_spread_money));
		assertEquals("平台春节放假安排", text(page, R.id.notice_content));
		assertEquals(View.VISIBLE, page.findViewById(R.id.newboy_task_container).getVisibility());

		credit("4.00", "任务佣金", "");
		// find returns the live row, so notice 3 gets a new send time and the refresh must show a
		// different latest notice.
		stub.state.find("news", "id", "3").put("sendtime", 1L);
		// A drag from y 10 down to 600, far past the header height, then a lift, as a user pulls
		// to refresh.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (float y : new float[] { 40, 60, 600 }) {
			page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		page.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 600, 0));
		// 6.00 from before plus the new 4.00.
		waitUntil(() -> text(page, R.id.today_task_money).equals("10.00"));
		waitUntil(() -> text(page, R.id.notice_content).equals("关于规范上传截图的通知"));
	}

	@Test
	public void theHomeEntriesOpenTheirScreens() {
		MainActivity main = openShell();
		// The two arrays run in parallel: clicking views[i] must start screens[i].
		int[] views = { R.id.newboy_training_container, R.id.newboy_task_container, R.id.task_money_container,
				R.id.spread_money_container, R.id.notice_content, R.id.charge_benefit_container, R.id.benjin_container,
				R.id.btn_right };
		Class<?>[] screens = { NewBoyTraining.class, NewBoyTask.class, TaskGetMoney.class, SpreadGetMoney.class,
				NoticeActivity.class, MoneyGetDetail.class, MoneyGetDetail.class, QianDaoActivity.class };
		for (int i = 0; i < views.length; i++) {
			main.findViewById(views[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (screens[i] == MoneyGetDetail.class) {
				// Both money entries open MoneyGetDetail: charge_benefit_container (i = 5) with
				// type 2 and benjin_container (i = 6) with type 1, each with operate_type 4.
				assertEquals(i == 5 ? 2 : 1, next.getIntExtra("type", 0));
				assertEquals(4, next.getIntExtra("operate_type", 0));
			}
		}
	}

	@Test
	public void theNoviceEntriesHideOnceTheExamIsPassedAndEveryBindingIsDone() throws Exception {
		// Changes the stub's live user row, which the next login answer carries.
		JSONObject user = stub.state.find("users", "id", "10001");
		user.put("is_compexam", 1);
		MainActivity main = openShell();
		// A passed exam alone leaves the training entry shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.newboy_training_container).getVisibility());

		user.put("linkwechat", "wx_zhangsan");
		// Logs in again so the app gets the updated record; with the binding also set, both
		// entries are hidden.
		main = openShell();
		assertEquals(View.GONE, main.findViewById(R.id.newboy_training_container).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.newboy_task_container).getVisibility());
	}
}
