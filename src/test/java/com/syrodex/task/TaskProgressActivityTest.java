/*
 * Drives the order progress screen, opened from the accepted-orders tab, against the stub server
 * and checks it by order state: the labels a pending order shows, the screens its buttons start
 * and the extras they carry, replacing a screenshot with a long press, cancelling with a reason,
 * and which buttons lock once an order is past pending. Each test opens one seeded order through
 * openOrder and acts on the live views. It then reads either the next started intent or the stub's
 * stored rows, waiting for the asynchronous replies with waitUntil.
 */
package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.shensu.PostShensuActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TaskProgressActivityTest extends OrderScreenTest {

	/**
	 * Opens the seeded order from the accepted-orders tab and returns the running screen; tests
	 * that must pause and resume it call openOrder directly to keep the controller.
	 */
	private TaskProgressActivity open(String orderid) throws Exception {
		return openOrder("已接垫付任务", orderid, TaskProgressActivity.class).get();
	}

	@Test
	public void aPendingOrderShowsItsStateAndGoesOnToBeOperated() throws Exception {
		TaskProgressActivity screen = open("2025120001");
		assertEquals("手机淘宝任务详情", text(screen, R.id.tv_title));
		assertEquals("待操作", text(screen, R.id.tv_task_state));
		assertEquals("tb_zhangsan", text(screen, R.id.tv_buy_num));
		assertEquals("平台返款", text(screen, R.id.tv_money_type));

		screen.findViewById(R.id.btn_operate_task).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(OrderTakeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2025120001", next.getStringExtra("task_id"));
		assertEquals("2025120001", new JSONObject(next.getStringExtra("order")).getString("orderid"));
		// The -1 defaults make a missing extra fail instead of passing by chance as zero.
		assertEquals(0, next.getIntExtra("task_type", -1));
		assertEquals(1, next.getIntExtra("missionpayway", -1));
	}

	@Test
	public void aLongPressReplacesAScreenshotAndATapShowsItBig() throws Exception {
		TaskProgressActivity screen = open("2025120004");
		assertEquals("待返款", text(screen, R.id.tv_task_state));
		screen.findViewById(R.id.btn_goods_1).performClick();
		// A tap opens the large image with the stored relative path passed on as it is.
		assertEquals("./Uploads/seed/search_result.jpg", shadowOf(screen).getNextStartedActivity().getStringExtra("imgUrl"));

		// The upload from this long press must replace the stored goods_1 picture with a fresh
		// path while goods_2 keeps its seeded one, as the asserts below check.
		screen.findViewById(R.id.btn_goods_2).performLongClick();
		pick(screen, 102);
		// The toast text is awaited because the upload reply arrives asynchronously.
		waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		String replaced = storedPicture("2025120004", "goodspic", "goods_1");
		assertNotEquals("./Uploads/seed/goods_1.jpg", replaced);
		assertTrue(replaced.startsWith("./Uploads/"));
		assertEquals("./Uploads/seed/goods_2.jpg", storedPicture("2025120004", "goodspic", "goods_2"));
	}

	@Test
	public void cancellingWithAReasonShowsTheOrderAsCancelled() throws Exception {
		TaskProgressActivity screen = open("2025120001");
		screen.findViewById(R.id.btn_cancel_task).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_not_found_goods).performClick();
		// The screen closes itself once the stub accepts the cancel; the checks that follow read
		// the stub's mission and account rows after that.
		waitUntil(screen::isFinishing);
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
		assertEquals(19, stub.state.find("missions", "id", "1000").getInt("missionnum_can"));
		assertEquals(4, stub.state.find("accounts", "id", "1").getInt("hascount"));

		// Switches the list page to its cancelled tab, which must now hold two rows, this order's
		// showing the reason of the button pressed.
		page.getView().findViewById(R.id.disbanded_container).performClick();
		BasicListAdapter rows = rows(page.getView().findViewById(R.id.pull_listview));
		waitUntil(() -> rows.getCount() == 2);
		assertEquals("撤销类型:找不到商品", text(row(rows, "2025120001"), R.id.dingdan_chexiao_reason));
	}

	@Test
	public void theTaskDetailTheBigImageAndTheAppealOpenFromTheOrder() throws Exception {
		TaskProgressActivity screen = open("2025120001");
		screen.findViewById(R.id.v_target_goods_icon).performClick();
		Intent big = shadowOf(screen).getNextStartedActivity();
		assertEquals(TaskBigImage.class.getName(), big.getComponent().getClassName());
		// Here the image address is made absolute, and index -1 must be set explicitly since the
		// default read here is 0.
		assertEquals("http://203.0.113.1/Uploads/seed/mission_0.jpg", big.getStringExtra("imgUrl"));
		assertEquals(-1, big.getIntExtra("index", 0));

		screen.findViewById(R.id.btn_shensu_task).performClick();
		Intent appeal = shadowOf(screen).getNextStartedActivity();
		assertEquals(PostShensuActivity.class.getName(), appeal.getComponent().getClassName());
		assertEquals("2025120001", appeal.getStringExtra("orderid"));

		screen.findViewById(R.id.btn_view_task_detail).performClick();
		// The detail screen is built from the intent the button started, so it gets exactly the
		// extras the progress screen passed.
		ViewTaskDetailActivity detail = Robolectric.buildActivity(ViewTaskDetailActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		// The shop name is awaited because the detail loads its data after setup.
		waitUntil(() -> text(detail, R.id.tv_shopname).length() > 0);
		assertEquals("手机淘宝任务详情", text(detail, R.id.tv_title));
		assertEquals("淘宝店主A的*", text(detail, R.id.tv_shopname));
		assertEquals("夏季连衣裙 雪纺", text(detail, R.id.tv_search_keyword));
		assertEquals("浙江杭州", text(detail, R.id.tv_address));
		detail.findViewById(R.id.v_target_goods_icon).performClick();
		// The detail screen builds its absolute image address on a different host from the
		// progress screen's, so each screen's own base is pinned.
		assertEquals("http://203.0.113.10/Uploads/seed/mission_0.jpg", shadowOf(detail).getNextStartedActivity().getStringExtra("imgUrl"));
	}

	@Test
	public void ordersPastPendingCanNoLongerBeOperatedOrCancelled() throws Exception {
		TaskProgressActivity reviewed = open("2025120006");
		assertEquals("已评价", text(reviewed, R.id.tv_task_state));
		// Past pending, these three buttons must all be shown selected and stop taking clicks,
		// while the appeal button stays live.
		for (int id : new int[] { R.id.btn_operate_task, R.id.btn_cancel_task, R.id.btn_accept_goods }) {
			View button = reviewed.findViewById(id);
			assertTrue(button.isSelected());
			assertFalse(button.isClickable());
		}
		assertTrue(reviewed.findViewById(R.id.btn_shensu_task).isClickable());

		// Opened with an order carrying only its id, so the state shown must come from the
		// screen's own fetch, hence the wait.
		TaskProgressActivity cancelled = Robolectric.buildActivity(TaskProgressActivity.class, new Intent()
				.putExtra("order", new JSONObject().put("orderid", "2025120009").toString())).setup().get();
		waitUntil(() -> text(cancelled, R.id.tv_task_state).equals("已撤销"));
		// A cancelled order also loses the appeal and the screenshot long press.
		assertFalse(cancelled.findViewById(R.id.btn_shensu_task).isClickable());
		assertFalse(cancelled.findViewById(R.id.btn_goods_1).isLongClickable());
	}

	@Test
	public void returningToAnOrderWithAttachedGoodsShowsThemOnce() throws Exception {
		ActivityController<TaskProgressActivity> screen = openOrder("已接垫付任务",
				"2025120001", TaskProgressActivity.class);
		ViewGroup attached = (ViewGroup) screen.get().findViewById(R.id.attachgoods_container);
		int shown = attached.getChildCount();
		// The seeded order has seven attached goods views.
		assertEquals(7, shown);
		screen.get().findViewById(R.id.btn_operate_task).performClick();
		// Moving the stored order to state 1 makes the resume reload show a changed state, which
		// proves the reload ran before the child count is compared.
		stub.state.find("orders", "orderid", "2025120001").put("orderstate", 1);
		screen.pause().resume();
		waitUntil(() -> text(screen.get(), R.id.tv_task_state).equals("待返款"));
		// The reload must rebuild the attached goods rather than append a second set.
		assertEquals(shown, attached.getChildCount());
	}
}
