/*
 * Drives the review screen that confirms receipt of a shipped order: uploading the logistics and
 * review screenshots, confirming, and what the stub's order and the progress screen show
 * afterwards. It also checks that a confirm without both shots is refused. A thrown or non-JSON
 * reply must only show the network error, closing the progress dialog and leaving the screen open.
 */
package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syrodex.R;
import com.syrodex.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TaskReviewActivityTest extends OrderScreenTest {

	@Test
	public void confirmingReceiptWithTwoReviewShotsMovesTheOrderOn() throws Exception {
		ActivityController<TaskProgressActivity> progress = openOrder("已接垫付任务", "2025120005", TaskProgressActivity.class);
		assertEquals("发货中", text(progress.get(), R.id.tv_task_state));
		progress.get().findViewById(R.id.btn_accept_goods).performClick();
		Intent intent = shadowOf(progress.get()).getNextStartedActivity();
		assertEquals("2025120005", intent.getStringExtra("orderid"));
		TaskReviewActivity review = Robolectric.buildActivity(TaskReviewActivity.class, intent).setup().get();

		review.findViewById(R.id.btn_logistics).performClick();
		pick(review, 110);
		// Toast counts are awaited rather than texts because both uploads end with the same
		// success toast, so the latest text could not tell them apart.
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		review.findViewById(R.id.btn_review_clip).performClick();
		pick(review, 111);
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		review.findViewById(R.id.btn_confirm_review).performClick();
		waitUntil(review::isFinishing);
		assertEquals("确认收货成功", ShadowToast.getTextOfLatestToast());
		JSONObject order = stub.state.find("orders", "orderid", "2025120005");
		assertEquals(3, order.getInt("orderstate"));
		// The second review shot is stored under review_clip_2 in the order's review pictures.
		assertTrue(storedPicture("2025120005", "recomentpic", "review_clip_2").startsWith("./Uploads/"));

		// Resuming the progress screen reloads the order, which must now read reviewed and lock
		// the accept button.
		progress.pause().resume();
		waitUntil(() -> text(progress.get(), R.id.tv_task_state).equals("已评价"));
		assertFalse(progress.get().findViewById(R.id.btn_accept_goods).isClickable());
	}

	@Test
	public void confirmingWithoutBothReviewShotsIsRefused() throws Exception {
		// No shell is opened here, so the session comes from logIn directly before the screen is
		// built.
		logIn("13800000001", "Abc123");
		TaskReviewActivity review = Robolectric.buildActivity(TaskReviewActivity.class,
				new Intent().putExtra("orderid", "2025120005")).setup().get();
		review.findViewById(R.id.btn_logistics).performClick();
		pick(review, 110);
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		review.findViewById(R.id.btn_confirm_review).performClick();
		// Even with one shot missing the screen closes; the refusal shows only in the toast and in
		// the order state staying at 2.
		waitUntil(review::isFinishing);
		assertEquals("请先上传两张好评截图", ShadowToast.getTextOfLatestToast());
		assertEquals(2, stub.state.find("orders", "orderid", "2025120005").getInt("orderstate"));
	}

	@Test
	public void aConfirmThatFailsOrIsNotUnderstoodClosesTheProgressAndSaysSo() {
		logIn("13800000001", "Abc123");
		TaskReviewActivity review = Robolectric.buildActivity(TaskReviewActivity.class,
				new Intent().putExtra("orderid", "2025120005")).setup().get();
		stub.on("index", "comfirmcoms", req -> {
			throw new IllegalStateException("server down");
		});
		review.findViewById(R.id.btn_confirm_review).performClick();
		// A handler that throws makes the stub fail the call; the screen must show its network
		// error string and dismiss its progress dialog.
		waitUntil(() -> review.getString(R.string.neterror).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Clearing the toasts makes the next wait need a new toast instead of matching the first
		// one.
		ShadowToast.reset();
		// A page of HTML instead of JSON must take the same path as a failed call.
		stub.on("index", "comfirmcoms", req -> new StubServer.Page("<html>busy</html>"));
		review.findViewById(R.id.btn_confirm_review).performClick();
		waitUntil(() -> review.getString(R.string.neterror).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(review.isFinishing());
	}
}
