/*
 * Runs the browse-task flow from a type entry to its order screen: uploading screenshots, checking
 * the shop link, submitting, and reading back what the stub server stored. Every test begins with
 * startBrowseTask, which is built from the steps shared in TaskFlowTest. The mobile entry's task
 * has a cart step. The pc entry's task hides that step, and the tests use that entry where no cart
 * is needed.
 */
package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.R;
import com.syrodex.stub.StubServer;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTaskTest extends TaskFlowTest {

	/** From the home page, takes the first browse task behind the entry and starts doing it. */
	private TaskLiulanOrder startBrowseTask(int typeEntryId) {
		// takeFirstTask asserts that exactly one account row with this label is offered and
		// confirms taking the task with it.
		takeFirstTask(openTaskList(typeEntryId), TaskDetail.class, "tb_zhangsan(可接3单)");
		next(TaskOrderProtocol.class).findViewById(R.id.btn_start_operate).performClick();
		TaskLiulanOrder screen = next(TaskLiulanOrder.class);
		TextView firstStep = (TextView) screen.findViewById(R.id.task_first_step_desc);
		// The step text appears only after the order has loaded asynchronously; waiting for it
		// keeps the clicks below from acting on an empty screen.
		waitUntil(() -> firstStep.getText().length() > 0);
		return screen;
	}

	@Test
	public void takeABrowseTaskUploadTheBrowseAndCartShotsCheckTheShopAndSubmit() throws Exception {
		TaskLiulanOrder screen = startBrowseTask(R.id.mobile_liulan_container);
		assertEquals("操作手机浏览任务", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_upload_cart).getVisibility());

		screen.findViewById(R.id.btn_upload_three_pic).performClick();
		// The times are 0, 60000 and 120000 ms, one minute apart, which passes the spacing rule
		// tested further down.
		pickSeveral(screen, 0, 60000, 120000);
		awaitToast("上传成功");
		screen.findViewById(R.id.btn_upload_cart).performClick();
		// The cart button opens its own picker request, so these three times are answered
		// separately from the first three.
		pickSeveral(screen, 180000, 240000, 300000);
		awaitToast("上传成功");
		((EditText) screen.findViewById(R.id.etxt_shop_url)).setText("http://203.0.113.10/item.htm?id=5201314");
		// The check reads the link typed into the field just before it.
		screen.findViewById(R.id.btn_check_shop).performClick();
		awaitToast("链接核对正确");
		screen.findViewById(R.id.btn_upload_task).performClick();
		// A successful submit finishes the screen, so waiting for isFinishing covers the whole
		// request.
		waitUntil(screen::isFinishing);

		assertEquals("任务提交成功", ShadowToast.getTextOfLatestToast());
		JSONObject order = orderOf(screen);
		assertEquals("1015", order.getString("missionid"));
		assertEquals(1, order.getInt("orderstate"));
		assertEquals(1, order.getInt("urlchecked"));
		// names keeps only the keys of the stored picture objects, so the slot names are compared
		// as an unordered set.
		assertEquals(Set.of("liulan_1", "liulan_2", "liulan_3"), names(order.getJSONObject("goodspic")));
		assertEquals(Set.of("cart_1", "cart_2", "cart_3"), names(order.getJSONObject("shoppic")));
	}

	@Test
	public void aBrowseTaskWithoutCartHidesTheCartStep() {
		TaskLiulanOrder screen = startBrowseTask(R.id.pc_liulan_container);
		// The label, the description, the picture container and the upload button that make up the
		// cart step.
		int[] cartStep = { R.id.task_second_step_l, R.id.task_second_step_desc, R.id.shop_goods_container_1, R.id.btn_upload_cart };
		for (int id : cartStep) {
			assertEquals(View.GONE, screen.findViewById(id).getVisibility());
		}
		assertTrue(screen.findViewById(R.id.btn_upload_three_pic).isShown());
	}

	@Test
	public void browseShotsTakenLessThanAMinuteApartAreNotUploaded() throws Exception {
		TaskLiulanOrder screen = startBrowseTask(R.id.mobile_liulan_container);
		screen.findViewById(R.id.btn_upload_three_pic).performClick();
		// The first and second shots are 30000 ms apart, under one minute, so the upload is
		// refused and goodspic stays empty.
		pickSeveral(screen, 0, 30000, 120000);
		assertEquals("第一张和第二张截图时间至少须隔1-2分钟", ShadowToast.getTextOfLatestToast());
		assertEquals(0, orderOf(screen).getJSONObject("goodspic").length());
	}

	@Test
	public void aSubmitAnsweredWithAnErrorPageClosesTheProgressAndSaysSo() throws Exception {
		TaskLiulanOrder screen = startBrowseTask(R.id.pc_liulan_container);
		// Answers the submit with an HTML page instead of the reply the app expects.
		stub.on("index", "sendmoney", req -> new StubServer.Page("<html><body>502 Bad Gateway</body></html>"));
		screen.findViewById(R.id.btn_upload_task).performClick();
		awaitToast("网络连接失败，请检查网络后重试");
		// The progress dialog is dismissed and the screen stays open, so the user can submit
		// again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
	}
}
