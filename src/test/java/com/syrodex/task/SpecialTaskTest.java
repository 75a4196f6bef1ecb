/*
 * Runs the special-task flow: the take screen, the protocol, the special order screen with its
 * search pictures, and the upload screen where the two shots and the amount are submitted. The
 * other tests cover an account approved while the take screen is stopped, a take that the server
 * fails, a mission without step texts, and a submit the server fails. They use the stub's seeded
 * mission 1014, and some of them change the stub's state or handlers before acting.
 */
package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.R;
import com.syrodex.user.BindTaobaoListActivity;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SpecialTaskTest extends TaskFlowTest {


	@Test
	public void takeASpecialTaskFindTheGoodsByItsCodeUploadTheTwoShotsAndSubmit() throws Exception {
		MoneyTask list = openTaskList(R.id.mobile_special_task_container);
		TaskSpecialOrderTake take = takeFirstTask(list, TaskSpecialOrderTake.class, "tb_zhangsan(可接3单)");
		// The take screen shows the mission id once it has loaded, which is also the sign that it
		// is ready.
		waitUntil(() -> text(take, R.id.tv_task_id).equals("1014"));
		assertEquals("1件|99.00元", text(take, R.id.tv_goods_price_each));
		// Confirming the take starts the protocol screen.
		TaskOrderProtocol protocol = next(TaskOrderProtocol.class);
		protocol.findViewById(R.id.btn_start_operate).performClick();
		TaskSpecialOrder special = next(TaskSpecialOrder.class);
		// The button label is set only after the order has loaded.
		waitUntil(() -> text(special, R.id.btn_open_taobao).equals("打开淘口令"));
		LinearLayout searchPictures = (LinearLayout) special.findViewById(R.id.product_search_way_container);
		assertEquals(2, searchPictures.getChildCount());
		searchPictures.getChildAt(1).findViewById(R.id.iv_image).performClick();
		Intent big = shadowOf(special).getNextStartedActivity();
		assertEquals(TaskBigImage.class.getName(), big.getComponent().getClassName());
		// The two search pictures are passed as one comma-joined list of relative paths, with the
		// index of the tapped one; this is the list form that TaskBigImage opens.
		assertEquals("./Uploads/seed/spec_1.jpg,./Uploads/seed/spec_2.jpg", big.getStringExtra("imgUrl"));
		assertEquals(1, big.getIntExtra("index", -1));

		special.findViewById(R.id.btn_upload_clip_pic).performClick();
		TaskSpecialUploadClip clip = next(TaskSpecialUploadClip.class);
		assertEquals("输入实际付款金额(参考金额为99.00元)", text(clip, R.id.task_second_step_desc));
		clip.findViewById(R.id.btn_upload_two_pic).performClick();
		// Two shots, one minute apart.
		pickSeveral(clip, 0, 60000);
		awaitToast("上传成功");
		((EditText) clip.findViewById(R.id.etxt_real_amount)).setText("99.00");
		clip.findViewById(R.id.btn_upload_task).performClick();
		waitUntil(clip::isFinishing);

		assertEquals("任务提交成功", ShadowToast.getTextOfLatestToast());
		// The submit from the upload screen finishes the whole chain of screens before it.
		assertTrue(take.isFinishing() && protocol.isFinishing() && special.isFinishing());
		// The protocol screen's intent carries the order extra that orderOf parses.
		JSONObject order = orderOf(protocol);
		assertEquals("1014", order.getString("missionid"));
		assertEquals(1, order.getInt("orderstate"));
		assertEquals(99, order.getInt("ordermoney"));
		assertEquals(Set.of("special_target_goods", "special_order_detail"), names(order.getJSONObject("goodspic")));
	}

	@Test
	public void anAccountApprovedWhileBindingShowsOnReturnAndATakeTheServerFailsSaysSo() throws Exception {
		MoneyTask list = openTaskList(R.id.mobile_special_task_container);
		ListView rows = (ListView) list.findViewById(R.id.pull_listview);
		waitUntil(() -> rows.getChildCount() > rows.getHeaderViewsCount());
		rows.getChildAt(rows.getHeaderViewsCount()).performClick();
		// A controller is kept, rather than only the activity, so the test can stop and restart
		// the screen.
		ActivityController<TaskSpecialOrderTake> take = Robolectric
				.buildActivity(TaskSpecialOrderTake.class, shadowOf(list).getNextStartedActivity()).setup();
		LinearLayout accounts = (LinearLayout) take.get().findViewById(R.id.account_container);
		// At first only one account is offered; account 2 is not yet approved.
		waitUntil(() -> accounts.getChildCount() == 1);
		take.get().findViewById(R.id.btn_add_account).performClick();
		Intent bind = shadowOf(take.get()).getNextStartedActivity();
		assertEquals(BindTaobaoListActivity.class.getName(), bind.getComponent().getClassName());
		take.pause().stop();
		// The account is approved while the screen is stopped; the restart must reload the
		// accounts for it to appear as the second row.
		stub.state.find("accounts", "id", "2").put("state", 1);
		take.restart().resume();
		waitUntil(() -> accounts.getChildCount() == 2);

		// From here on, taking the task fails on the server.
		stub.on("index", "doorder", req -> {
			throw new IllegalStateException("backend down");
		});
		accounts.getChildAt(1).performClick();
		// The confirm dialog opened by tapping the account sends the take.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
		awaitToast("网络连接失败，请检查网络后重试");
	}

	@Test
	public void aSpecialTaskWithoutStepTextsOpensItsUploadScreenAndAFailedSubmitSaysSo() throws Exception {
		// Without step texts the upload screen shows an empty first-step description instead of
		// failing.
		stub.state.find("missions", "id", "1014").remove("step_descriptions");
		takeFirstTask(openTaskList(R.id.mobile_special_task_container), TaskSpecialOrderTake.class, "tb_zhangsan(可接3单)");
		next(TaskOrderProtocol.class).findViewById(R.id.btn_start_operate).performClick();
		TaskSpecialOrder special = next(TaskSpecialOrder.class);
		waitUntil(() -> text(special, R.id.btn_open_taobao).equals("打开淘口令"));
		special.findViewById(R.id.btn_upload_clip_pic).performClick();
		TaskSpecialUploadClip clip = next(TaskSpecialUploadClip.class);
		assertEquals("", text(clip, R.id.task_first_step_desc));

		stub.on("index", "sendmoney", req -> {
			throw new IllegalStateException("backend down");
		});
		((EditText) clip.findViewById(R.id.etxt_real_amount)).setText("99.00");
		clip.findViewById(R.id.btn_upload_task).performClick();
		awaitToast("网络连接失败，请检查网络后重试");
		// The progress dialog is closed after the failed submit.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
