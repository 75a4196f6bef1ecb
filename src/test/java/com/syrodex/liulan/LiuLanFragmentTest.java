/*
 * Drives the accepted browse-order list and one order's progress screen against the stub server
 * inherited from OrderScreenTest. It checks that the state tabs filter the list, and that a
 * screenshot upload, the operate button and cancellation each reach the stub's stored order. Every
 * step that loads data is followed by waitUntil, so the asserts run only after the asynchronous
 * results have arrived.
 */
package com.syrodex.liulan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.task.OrderScreenTest;
import com.syrodex.task.TaskLiulanProgressActivity;
import com.syrodex.task.TaskLiulanOrder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LiuLanFragmentTest extends OrderScreenTest {

	@Test
	public void acceptedBrowseOrdersShowByStateTab() throws Exception {
		BasicListAdapter rows = openList("已接浏览任务");
		waitUntil(() -> rows.getCount() == 3);
		row(rows, "2025120008");

		// Each tab click reloads the same adapter, so the count is awaited again before any row is
		// looked up; 2025120008 appears both on the first tab and on the completed tab.
		page.getView().findViewById(R.id.pending_confirm_container).performClick();
		waitUntil(() -> rows.getCount() == 1);
		row(rows, "2025120010");
		page.getView().findViewById(R.id.complete_container).performClick();
		waitUntil(() -> rows.getCount() == 1);
		assertEquals("已完结", text(row(rows, "2025120008"), R.id.dianfu_task_state));
		page.getView().findViewById(R.id.disbanded_container).performClick();
		// The visible placeholder signals that the empty tab has finished loading; only then is
		// the zero count asserted.
		waitUntil(() -> page.getView().findViewById(R.id.placeholder_container).getVisibility() == View.VISIBLE);
		assertEquals(0, rows.getCount());
	}

	@Test
	public void aBrowseOrderTakesScreenshotsGoesOnAndIsCancelled() throws Exception {
		TaskLiulanProgressActivity screen = openOrder("已接浏览任务", "2025120002", TaskLiulanProgressActivity.class).get();
		assertEquals("手机浏览任务详情", text(screen, R.id.tv_title));
		assertEquals("待操作", text(screen, R.id.tv_task_state));

		// A long click on the cart_2 button starts a picture pick, which pick() answers; the path
		// later read back under shoppic and cart_2 must start with ./Uploads/.
		screen.findViewById(R.id.btn_clip_cart_2).performLongClick();
		pick(screen, 118);
		waitUntil(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(storedPicture("2025120002", "shoppic", "cart_2").startsWith("./Uploads/"));

		screen.findViewById(R.id.btn_operate_task).performClick();
		// The progress screen passes the whole order to TaskLiulanOrder as a JSON string, plus
		// task_type 5.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TaskLiulanOrder.class.getName(), next.getComponent().getClassName());
		assertEquals("2025120002", new JSONObject(next.getStringExtra("order")).getString("orderid"));
		assertEquals(5, next.getIntExtra("task_type", -1));

		screen.findViewById(R.id.btn_cancel_task).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Choosing the other-reason button in the cancel dialog sends the cancellation, after
		// which the stub's order row holds orderstate 5 and that reason text.
		dialog.findViewById(R.id.btn_other_reason).performClick();
		waitUntil(screen::isFinishing);
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
		JSONObject order = stub.state.find("orders", "orderid", "2025120002");
		assertEquals(5, order.getInt("orderstate"));
		assertEquals("其他原因", order.getString("cancelreason"));
	}
}
