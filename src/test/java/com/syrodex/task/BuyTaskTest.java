/*
 * Runs the paid-in-advance task on its order screen. One test reaches that screen from the task
 * list; the others open the seeded order directly through openSeededOrder. The tests cover
 * screenshot uploads under their timing rule, the shop-link and amount checks, the sample pages,
 * the big image, copying the keyword, and failed submits. Results are read from the stub's order
 * row, which the submit changes.
 */
package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.R;
import com.syrodex.stub.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BuyTaskTest extends TaskFlowTest {

	/**
	 * Milliseconds, the unit of the lastModified times handed to the picker helpers.
	 */
	private static final long MINUTE = 60 * 1000;

	/** The paid-in-advance screen on the seeded open order 2025120001 (mission 1000), as the accepted-task list opens it. */
	private OrderTakeActivity openSeededOrder() {
		// The account that the seeded order belongs to must be logged in before the screen asks
		// for the order.
		logIn("13800000001", "Abc123");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderTakeActivity.class);
		// The extra is JSON holding only the order id; orderOf later parses the same extra.
		intent.putExtra("order", "{\"orderid\":\"2025120001\"}");
		// Type 0 is the type that the mobile list passes for its tasks, as MoneyTaskTest checks.
		intent.putExtra("task_type", 0);
		OrderTakeActivity screen = Robolectric.buildActivity(OrderTakeActivity.class, intent).setup().get();
		waitForSteps(screen);
		return screen;
	}

	private static void waitForSteps(OrderTakeActivity screen) {
		TextView keyword = (TextView) screen.findViewById(R.id.tv_search_keyword);
		// The keyword is filled only once the order's details have arrived, so it serves as the
		// sign that the steps are loaded.
		waitUntil(() -> keyword.getText().length() > 0);
	}


	@Test
	public void takeAPaidInAdvanceTaskUploadTheScreenshotsAndSubmitIt() throws Exception {
		MoneyTask list = openTaskList(R.id.mobile_taobao_container);
		TaskDetail detail = takeFirstTask(list, TaskDetail.class, "tb_zhangsan(可接3单)");
		TaskOrderProtocol protocol = next(TaskOrderProtocol.class);
		WebView agreement = (WebView) protocol.findViewById(R.id.tv_content);
		// The agreement is loaded asynchronously with loadDataWithBaseURL, and the shadow reports
		// null until that call is made.
		waitUntil(() -> shadowOf(agreement).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(agreement).getLastLoadDataWithBaseURL().data.contains("手机淘宝任务-纯棉T恤"));
		protocol.findViewById(R.id.btn_start_operate).performClick();
		OrderTakeActivity screen = next(OrderTakeActivity.class);
		waitForSteps(screen);
		assertEquals("夏季连衣裙 雪纺", ((TextView) screen.findViewById(R.id.tv_search_keyword)).getText().toString());
		// The label asks for six pictures, matching the six times picked below.
		assertEquals("一次上传6张图片", ((TextView) screen.findViewById(R.id.btn_upload_four_pic)).getText().toString());
		// The same row is asserted again after the submit, where it is expected to show the values
		// the submit stored.
		JSONObject order = orderOf(screen);
		assertEquals("1010", order.getString("missionid"));

		screen.findViewById(R.id.btn_search_result).performClick();
		pickOne(screen, 0);
		awaitToast("上传成功");
		screen.findViewById(R.id.btn_upload_four_pic).performClick();
		// The gaps are 1, 1, 3, 1 and 1 minutes; the 3-minute gap between the third and fourth
		// shots meets the rule the next test breaks.
		pickSeveral(screen, 0, MINUTE, 2 * MINUTE, 5 * MINUTE, 6 * MINUTE, 7 * MINUTE);
		awaitToast("上传成功");
		screen.findViewById(R.id.btn_upload_two_pic).performClick();
		pickSeveral(screen, 8 * MINUTE, 9 * MINUTE);
		awaitToast("上传成功");
		type(screen, R.id.etxt_shop_url, "http://203.0.113.10/item.htm?id=5201314");
		screen.findViewById(R.id.btn_check_shop).performClick();
		awaitToast("链接核对正确");
		// Read back below as ordermoney 99.
		type(screen, R.id.etxt_real_amount, "99");
		screen.findViewById(R.id.btn_upload_task).performClick();
		waitUntil(screen::isFinishing);

		assertEquals("任务提交成功", ShadowToast.getTextOfLatestToast());
		// A successful submit finishes the detail and protocol screens too, but leaves the list
		// open.
		assertTrue(detail.isFinishing());
		assertTrue(protocol.isFinishing());
		assertFalse(list.isFinishing());
		assertEquals(1, order.getInt("orderstate"));
		assertEquals(99, order.getInt("ordermoney"));
		assertEquals(1, order.getInt("urlchecked"));
		assertEquals(Set.of("search_result"), names(order.getJSONObject("goodspic")));
		assertEquals(Set.of("shop_goods_1", "shop_goods_2", "target_goods_head", "target_goods_tail", "attach_goods_1",
				"attach_goods_2"), names(order.getJSONObject("shoppic")));
		assertEquals(Set.of("chat_clip", "order_pay_clip"), names(order.getJSONObject("saywordpic")));
	}

	@Test
	public void shopShotsLessThanThreeMinutesApartAreDroppedAndBlockTheSubmit() throws Exception {
		OrderTakeActivity screen = openSeededOrder();
		screen.findViewById(R.id.btn_upload_four_pic).performClick();
		// The third and fourth shots are only 2 minutes apart, so the whole set is refused and
		// none of it is stored.
		pickSeveral(screen, 0, MINUTE, 2 * MINUTE, 4 * MINUTE, 5 * MINUTE, 6 * MINUTE);
		assertEquals("第三张和第四张截图时间必须隔3分钟", ShadowToast.getTextOfLatestToast());
		// Clears the toast so the next assertion can only pass on a toast shown by the submit.
		ShadowToast.reset();

		type(screen, R.id.etxt_real_amount, "99");
		screen.findViewById(R.id.btn_upload_task).performClick();
		// The submit repeats the same message, so missing shop shots block it even though an
		// amount was entered.
		assertEquals("第三张和第四张截图时间必须隔3分钟", ShadowToast.getTextOfLatestToast());
		JSONObject order = stub.state.find("orders", "orderid", "2025120001");
		assertEquals(0, order.getJSONObject("shoppic").length());
		assertEquals(0, order.getInt("orderstate"));
	}

	@Test
	public void refusedStepsAreToldAndLeaveTheOrderAsItWas() {
		OrderTakeActivity screen = openSeededOrder();
		screen.findViewById(R.id.btn_upload_task).performClick();
		// Read straight after the click, so this refusal is shown synchronously.
		assertEquals("实际付款金额不能为空", ShadowToast.getTextOfLatestToast());
		type(screen, R.id.etxt_real_amount, "0");
		screen.findViewById(R.id.btn_upload_task).performClick();
		awaitToast("请输入正确的实际付款金额");
		// The id differs from the one accepted in the first test, so the check is refused.
		type(screen, R.id.etxt_shop_url, "http://203.0.113.10/item.htm?id=1234");
		screen.findViewById(R.id.btn_check_shop).performClick();
		awaitToast("链接不正确，请重新核对");

		assertFalse(screen.isFinishing());
		JSONObject order = stub.state.find("orders", "orderid", "2025120001");
		// optInt yields 0 when a field is absent, so "never set" and "set to 0" both pass.
		assertEquals(0, order.optInt("orderstate"));
		assertEquals(0, order.optInt("urlchecked"));
	}

	@Test
	public void theStepsSamplePagesAndTheGoodsBigImageOpen() throws Exception {
		OrderTakeActivity screen = openSeededOrder();
		screen.findViewById(R.id.btn_click_view_sample_2).performClick();
		ViewExampleActivity sample = next(ViewExampleActivity.class);
		String url = shadowOf((WebView) sample.findViewById(R.id.wv_content)).getLastLoadedUrl();
		assertEquals("http://203.0.113.10/index.php?m=home&c=wapapp&a=example&step=2", url);
		// Fetches the sample page from the stub server itself to confirm that the loaded URL
		// serves the second step's page.
		try (InputStream page = new URL(url).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("第二步"));
		}
		screen.findViewById(R.id.btn_view_shop_sample).performClick();
		sample = next(ViewExampleActivity.class);
		assertEquals("http://203.0.113.10/index.php?m=home&c=wapapp&a=example&step=shop",
				shadowOf((WebView) sample.findViewById(R.id.wv_content)).getLastLoadedUrl());

		screen.findViewById(R.id.v_target_goods_icon).performClick();
		Intent big = shadowOf(screen).getNextStartedActivity();
		assertEquals(TaskBigImage.class.getName(), big.getComponent().getClassName());
		assertEquals("http://203.0.113.10/Uploads/seed/mission_0.jpg", big.getStringExtra("imgUrl"));
		// Index -1 is the single-picture form that TaskBigImageTest also opens with.
		assertEquals(-1, big.getIntExtra("index", 0));
	}

	@Test
	public void copyKeywordAndOpenTaobaoWithoutALaunchableTaobaoLeavesTheKeywordCopied() {
		OrderTakeActivity screen = openSeededOrder();
		// The package is registered with no launchable activity, so opening the app cannot start
		// anything; the test checks that the keyword is still copied and the toast still shown.
		PackageInfo taobao = new PackageInfo();
		taobao.packageName = "com.taobao.taobao";
		taobao.applicationInfo = new ApplicationInfo();
		taobao.applicationInfo.packageName = taobao.packageName;
		shadowOf(screen.getPackageManager()).installPackage(taobao);
		screen.findViewById(R.id.btn_copy_open_taobao).performClick();
		assertEquals("搜索关键字已复制，请打开淘宝手机客户端粘贴~~", ShadowToast.getTextOfLatestToast());
		assertEquals(((TextView) screen.findViewById(R.id.tv_search_keyword)).getText().toString(),
				((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void aSubmitThatFailsOrIsNotUnderstoodClosesTheProgressAndSaysSo() {
		OrderTakeActivity screen = openSeededOrder();
		type(screen, R.id.etxt_real_amount, "99");
		// A handler that throws stands for a server failure on the submit.
		stub.on("index", "sendmoney", req -> {
			throw new IllegalStateException("server down");
		});
		screen.findViewById(R.id.btn_upload_task).performClick();
		awaitToast(screen.getString(R.string.neterror));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A readable page that is not the expected reply must be handled the same way as the
		// failure: the network error toast is shown and the progress dialog is closed.
		stub.on("index", "sendmoney", req -> new StubServer.Page("<html>busy</html>"));
		screen.findViewById(R.id.btn_upload_task).performClick();
		awaitToast(screen.getString(R.string.neterror));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(screen.isFinishing());
	}
}
