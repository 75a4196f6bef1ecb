/*
 * Drives the appeal centre inside MainActivity, plus the appeal detail and reply screens, against
 * the stub. It checks the two list tabs, the revoke, platform-intervention and finish actions,
 * replies, and server failures. Screens are reached as a user would reach them: appealRow opens
 * the menu page and switches tabs, and openDetail taps a row and builds ShenSuDetail from the
 * Intent it started. Results are checked both on screen and in the stub's appeal and order rows.
 * Each test sets main first, because appealRow and openDetail read it.
 */
package com.syrodex.shensu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.stub.StubServer;
import com.syrodex.stub.StubState;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShenSuTest extends StubTest {

	/**
	 * Set by each test from openShell; the helpers open the menu page from it and read the Intents
	 * it started.
	 */
	private MainActivity main;


	private static ListAdapter rows(ListView list) {
		// The list wraps its data adapter to hold header views, so counts and rows are taken from
		// the wrapped adapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The appeal centre on the tab with this header, once it shows the appeal on this order; returns its row. */
	private View appealRow(int tab, String orderid) {
		View page = openMenuPage(main, "申诉中心").getView();
		ListView list = (ListView) page.findViewById(R.id.pull_listview);
		// The first tab must show its one row before the switch, so the switch follows the initial
		// load.
		waitUntil(() -> rows(list).getCount() == 1);
		page.findViewById(tab).performClick();
		// Matching the order number as well as the count keeps the previous tab's single row from
		// passing the wait.
		waitUntil(() -> rows(list).getCount() == 1
				&& text(rows(list).getView(0, null, list), R.id.task_item_no).equals("任务编号:" + orderid));
		return rows(list).getView(0, null, list);
	}

	/** Taps the appeal's row and opens its detail from the Intent the row starts. */
	private ActivityController<ShenSuDetail> openDetail(View row, String orderid) {
		row.performClick();
		ActivityController<ShenSuDetail> c = Robolectric.buildActivity(ShenSuDetail.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// The detail loads over the network, and its order number appearing marks that load as
		// done.
		waitUntil(() -> text(decor(c.get()), R.id.tv_task_num).equals(orderid));
		return c;
	}

	private static View decor(android.app.Activity a) {
		return a.getWindow().getDecorView();
	}

	private static void clickAndWaitFor(ShenSuDetail detail, int button, String toast) {
		ShadowToast.reset();
		detail.findViewById(button).performClick();
		waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// Runs pending main-looper work, so view updates posted after the toast are applied before
		// the caller checks them.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int words(ShenSuDetail detail) {
		// Each message takes two children of the container, so the count is halved: six children
		// are three messages, and the third message's text sits at index 5.
		return ((ViewGroup) detail.findViewById(R.id.second_step_row_container)).getChildCount() / 2;
	}

	/** Taps the button, waits for the network-error toast and checks the progress dialog it opened is closed. */
	private static void failsWithNetError(Activity screen, int button) {
		ShadowToast.reset();
		screen.findViewById(button).performClick();
		waitUntil(() -> screen.getString(R.string.neterror).equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is the progress dialog that this tap opened, and a failure must close
		// it.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private JSONObject appeal(String id) {
		return stub.state.find("appeals", "id", id);
	}

	@Test
	public void appealCentreListsAppealsFiledByMeAndAgainstMe() {
		main = openShell();
		View mine = appealRow(R.id.shensu_byme_container, "2025120004");
		assertEquals("已付款两天，商家一直未返款", text(mine, R.id.task_item_desc));
		assertEquals("进行中", text(mine, R.id.task_item_state));
		// The appeal filed by this user shows no new marker, while the one against them does.
		assertEquals(View.GONE, mine.findViewById(R.id.task_item_isnew).getVisibility());

		View against = appealRow(R.id.shensu_forme_container, "2025120005");
		assertEquals(View.VISIBLE, against.findViewById(R.id.task_item_isnew).getVisibility());
	}

	@Test
	public void agreeingToTheShopsRevokeRequestCancelsTheOrder() {
		main = openShell();
		ShenSuDetail detail = openDetail(appealRow(R.id.shensu_forme_container, "2025120005"), "2025120005").get();
		// On the side the appeal is against, the agree-to-revoke button shows and the finish
		// button stays hidden.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_agree_chexiao).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_confirm_finish_shensu).getVisibility());

		clickAndWaitFor(detail, R.id.btn_agree_chexiao, "已同意撤销，任务已撤销");
		waitUntil(() -> detail.findViewById(R.id.btn_container).getVisibility() == View.GONE);
		JSONObject order = stub.state.find("orders", "orderid", "2025120005");
		assertEquals(5, order.optInt("orderstate"));
		assertEquals("申诉撤销", order.optString("cancelreason"));
		// Agreeing cancels the order with that reason and a cancel time, clears is_appealing and
		// marks the appeal with isdo 1.
		assertTrue(order.optLong("canceltime") > 0);
		assertEquals(0, order.optInt("is_appealing"));
		assertEquals(1, appeal("2").optInt("isdo"));
	}

	@Test
	public void theFilerAsksThePlatformInAsksToRevokeAndFinishes() {
		main = openShell();
		ShenSuDetail detail = openDetail(appealRow(R.id.shensu_byme_container, "2025120004"), "2025120004").get();
		assertEquals(View.GONE, detail.findViewById(R.id.btn_seller_chexiao).getVisibility());
		// The appeal starts with two messages, and the platform request adds a third.
		assertEquals(2, words(detail));

		clickAndWaitFor(detail, R.id.btn_request_platform, "已申请平台介入");
		waitUntil(() -> words(detail) == 3);
		// Once requested, the platform button is no longer clickable, and the stub records
		// intervene 1.
		assertFalse(detail.findViewById(R.id.btn_request_platform).isClickable());
		assertEquals(1, appeal("1").optInt("intervene"));

		clickAndWaitFor(detail, R.id.btn_user_chexiao, "已申请撤销，等待对方同意");
		waitUntil(() -> detail.findViewById(R.id.btn_user_chexiao).isSelected());
		// The filer's revoke request stores their user id in cancel_by, and the button shows as
		// selected.
		assertEquals("10001", appeal("1").optString("cancel_by"));

		clickAndWaitFor(detail, R.id.btn_confirm_finish_shensu, "申诉已完结");
		waitUntil(() -> detail.findViewById(R.id.btn_container).getVisibility() == View.GONE);
		assertEquals(1, appeal("1").optInt("isdo"));
		assertEquals(0, stub.state.find("orders", "orderid", "2025120004").optInt("is_appealing"));
	}

	@Test
	public void aReplyShowsInTheAppealAndIsNewForTheOtherSide() throws Exception {
		main = openShell();
		ActivityController<ShenSuDetail> c = openDetail(appealRow(R.id.shensu_byme_container, "2025120004"), "2025120004");
		c.get().findViewById(R.id.btn_answer_shensu).performClick();
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals("1", next.getStringExtra("stateid"));
		ShenSuAnswerActivity answer = Robolectric.buildActivity(ShenSuAnswerActivity.class, next).setup().get();
		((EditText) answer.findViewById(R.id.etxt_answer_content)).setText("已联系商家");
		answer.findViewById(R.id.btn_right).performClick();
		waitUntil(answer::isFinishing);
		assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
		// After the reply, the other party 20001 is absent from seen_by.
		assertFalse(appeal("1").getJSONArray("seen_by").toString().contains("20001"));

		// Pausing and resuming the detail reloads it, and the reply then appears as the third
		// message.
		c.pause().resume();
		waitUntil(() -> words(c.get()) == 3);
		ViewGroup wordRows = (ViewGroup) c.get().findViewById(R.id.second_step_row_container);
		// Child 5 is the third message's text, with the filer's label in front.
		assertEquals("申诉人:已联系商家", ((TextView) wordRows.getChildAt(5)).getText().toString());
	}

	@Test
	public void anEmptyReplyAndAnEarlyCallForThePlatformAreRefused() throws Exception {
		// dotime is moved 3600 back from StubState.now(), short of the six hours the refusal
		// names, so the button is disabled yet still answers a tap with the refusal.
		appeal("1").put("dotime", StubState.now() - 3600);
		main = openShell();
		ShenSuDetail detail = openDetail(appealRow(R.id.shensu_byme_container, "2025120004"), "2025120004").get();
		assertFalse(detail.findViewById(R.id.btn_request_platform).isClickable());
		clickAndWaitFor(detail, R.id.btn_request_platform, "申诉满6小时后才能申请平台介入");
		assertEquals(0, appeal("1").optInt("intervene"));

		// The reply screen is built directly with the stateid extra that the detail passes.
		Intent intent = new Intent(detail, ShenSuAnswerActivity.class).putExtra("stateid", "1");
		ShenSuAnswerActivity answer = Robolectric.buildActivity(ShenSuAnswerActivity.class, intent).setup().get();
		answer.findViewById(R.id.btn_right).performClick();
		waitUntil(answer::isFinishing);
		// An empty reply finishes the screen with a toast and adds no message, so the appeal still
		// holds two words.
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(2, appeal("1").getJSONArray("words").length());
	}

	@Test
	public void aCallForThePlatformOrAReplyTheServerFailsOnClosesTheDialogAndSaysSo() throws Exception {
		main = openShell();
		ShenSuDetail detail = openDetail(appealRow(R.id.shensu_byme_container, "2025120004"), "2025120004").get();
		// A thrown error and an HTML page in place of the reply both count as network failures;
		// the same pair is then applied to the reply endpoint.
		stub.on("index", "applayword", req -> { throw new IllegalStateException("down"); });
		failsWithNetError(detail, R.id.btn_request_platform);
		stub.on("index", "applayword", req -> new StubServer.Page("<html>busy</html>"));
		failsWithNetError(detail, R.id.btn_request_platform);

		ShenSuAnswerActivity answer = Robolectric.buildActivity(ShenSuAnswerActivity.class,
				new Intent(detail, ShenSuAnswerActivity.class).putExtra("stateid", "1")).setup().get();
		type(answer, R.id.etxt_answer_content, "已联系商家");
		stub.on("index", "sendstateword", req -> { throw new IllegalStateException("down"); });
		failsWithNetError(answer, R.id.btn_right);
		stub.on("index", "sendstateword", req -> new StubServer.Page("<html>busy</html>"));
		failsWithNetError(answer, R.id.btn_right);
		// A failed reply keeps the screen open and stores nothing.
		assertFalse(answer.isFinishing());
		assertEquals(2, appeal("1").getJSONArray("words").length());
	}
}
