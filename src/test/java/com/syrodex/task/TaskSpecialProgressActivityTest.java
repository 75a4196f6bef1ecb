/*
 * Drives the special-task progress screen through three cases: a pending order that uploads an
 * order screenshot and is cancelled with a reason, a shipped order that uploads review shots and
 * starts the review screen with its id, and a cancel the stub refuses because the order moved on
 * behind the screen. Results are read from the stub's stored order rows and from the toasts.
 */
package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syrodex.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TaskSpecialProgressActivityTest extends OrderScreenTest {

	private TaskSpecialProgressActivity open(String orderid) throws Exception {
		return openOrder("已接垫付任务", orderid, TaskSpecialProgressActivity.class).get();
	}

	@Test
	public void aPendingSpecialOrderTakesScreenshotsAndIsCancelled() throws Exception {
		TaskSpecialProgressActivity screen = open("2025120003");
		assertEquals("特别任务详情", text(screen, R.id.tv_title));
		assertEquals("待操作", text(screen, R.id.tv_task_state));
		screen.findViewById(R.id.btn_clip_pic_2).performLongClick();
		pick(screen, 113);
		waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// The long press on the second clip button stores its upload under special_order_detail in
		// the order's goods pictures.
		assertTrue(storedPicture("2025120003", "goodspic", "special_order_detail").startsWith("./Uploads/"));

		screen.findViewById(R.id.btn_cancel_task).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_not_do_it).performClick();
		waitUntil(screen::isFinishing);
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
		JSONObject order = stub.state.find("orders", "orderid", "2025120003");
		// Cancelling sets the stored state to 5 and records the pressed reason button's text as
		// the cancel reason.
		assertEquals(5, order.getInt("orderstate"));
		assertEquals("不想做了", order.getString("cancelreason"));
	}

	@Test
	public void aShippedSpecialOrderTakesReviewShotsAndGoesToTheReview() throws Exception {
		TaskSpecialProgressActivity screen = open("2025120012");
		assertEquals("发货中", text(screen, R.id.tv_task_state));
		assertEquals("13800000001", text(screen, R.id.tv_return_money_account));
		screen.findViewById(R.id.btn_review_clip_1).performLongClick();
		pick(screen, 110);
		waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(storedPicture("2025120012", "recomentpic", "review_clip_1").startsWith("./Uploads/"));

		screen.findViewById(R.id.btn_view_recomment).performClick();
		Intent review = shadowOf(screen).getNextStartedActivity();
		assertEquals(TaskReviewActivity.class.getName(), review.getComponent().getClassName());
		assertEquals("2025120012", review.getStringExtra("orderid"));
	}

	@Test
	public void aCancelTheServerRefusesKeepsTheScreenAndSaysWhy() throws Exception {
		TaskSpecialProgressActivity screen = open("2025120003");
		// the order is submitted from elsewhere while the screen is open
		stub.state.find("orders", "orderid", "2025120003").put("orderstate", 1);
		screen.findViewById(R.id.btn_cancel_task).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_not_do_it).performClick();
		// The stub's refusal message is shown as given, and the screen stays open.
		waitUntil(() -> "只有待操作的订单可以撤销".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
	}
}
