/*
 * Checks binding Taobao and JD accounts, the ID card and the bank card against the stub server,
 * from the account page through the list, form and detail screens. Forms load their region
 * spinners asynchronously, so tests wait for them to settle before submitting; pictures come back
 * through the picker result and are uploaded. After each submit the stub's stored rows are
 * compared, then the list or page is resumed or reopened to see the new state. Refused submits
 * must keep the form open and leave the row count at the seeded five.
 */
package com.syrodex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.syrodex.BasicListAdapter;
import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.photo.PhotoTakingDialog;
import com.syrodex.stub.StubServer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Binding Taobao and JD accounts, the ID card and the bank card, and what the app then shows of them. */
public class BindTest extends AccountStubTest {

	/** Clicks a picture button and hands back a picked picture, as PhotoTakingDialog does. */
	private void pick(Activity form, int button) throws Exception {
		form.findViewById(button).performClick();
		// The started intent must be the picker, and a fixed 8 by 8 picture is returned as its
		// result.
		Intent started = shadowOf(form).getNextStartedActivity();
		assertEquals(PhotoTakingDialog.class.getName(), started.getComponent().getClassName());
		shadowOf(form).receiveResult(started, Activity.RESULT_OK, picture(8, 8));
	}

	/**
	 * The form asks for each level of regions more than once, and the answers replace the
	 * spinners' lists; submit reads them off the main thread, so the test waits until the last
	 * answer is in: the three spinners chosen and nothing changing for half a second.
	 */
	private static void waitForRegions(Activity form) {
		int[] ids = { R.id.btn_choose_province, R.id.btn_choose_city, R.id.btn_choose_area };
		// One-element arrays hold the state the lambda changes, since captured locals must be
		// effectively final.
		Object[] last = new Object[3];
		long[] quietSince = { System.currentTimeMillis() };
		waitUntil(() -> {
			for (int i = 0; i < 3; i++) {
				Object adapter = ((Spinner) form.findViewById(ids[i])).getAdapter();
				// An adapter that differs from the last one seen, or a spinner with nothing
				// selected, restarts the quiet period; if regions never load the selection stays
				// null and this wait never ends, which is why the failing-provinces test waits on
				// the request instead.
				if (adapter != last[i] || ((Spinner) form.findViewById(ids[i])).getSelectedItem() == null) {
					last[i] = adapter;
					quietSince[0] = System.currentTimeMillis();
				}
			}
			// Example: with the last adapter swap at time t, the wait ends at the first poll after
			// t plus 500 ms.
			return System.currentTimeMillis() - quietSince[0] > 500;
		});
	}

	/** The account page's row opens the list of that kind of account, shown once loaded. */
	private static ActivityController<? extends Activity> openList(MainActivity main, int row, Class<? extends Activity> cls) {
		View page = openMenuPage(main, "账号信息").getView();
		page.findViewById(row).performClick();
		// The list is built from the intent the row started, and the controller is returned so a
		// test can pause and resume it.
		return Robolectric.buildActivity(cls, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static BasicListAdapter rows(Activity list) {
		// Any list that is not the Taobao list is cast to the JD list.
		return list instanceof BindTaobaoListActivity ? ((BindTaobaoListActivity) list).dataAdapter
				: ((BindJDListActivity) list).dataAdapter;
	}

	private static View row(Activity list, int position) {
		// A fresh row view is made from the adapter for that position, with no parent.
		return rows(list).getView(position, null, null);
	}

	private static void submit(Activity form) {
		form.findViewById(R.id.btn_submit).performClick();
		// The form closes only on a successful submit; the success toast is checked after that.
		waitUntil(form::isFinishing);
		assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void boundTaobaoAccountWaitsForReviewInTheListAndItsDetail() throws Exception {
		ActivityController<? extends Activity> listC = openList(openShell(), R.id.taobao_num_container, BindTaobaoListActivity.class);
		Activity list = listC.get();
		// The seeded user has two Taobao accounts.
		waitUntil(() -> rows(list).getCount() == 2);
		BindTaobaoActivity form = open(list, list.findViewById(R.id.btn_add_num), BindTaobaoActivity.class);
		waitForRegions(form);
		form.findViewById(R.id.btn_view_requirement).performClick();
		// The requirement button only starts the requirement screen; it is not built here.
		assertEquals(BindTaobaoRequirement.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		type(form, R.id.eTxt_taobao_num, "tb_new");
		type(form, R.id.eTxt_receiver, "王小二");
		type(form, R.id.eTxt_receiver_mobile, "13900001111");
		type(form, R.id.eTxt_detail_address, "科技园2号");
		pick(form, R.id.btn_xinyu_level);
		pick(form, R.id.btn_real_name_level);
		submit(form);

		JSONObject account = stub.state.find("accounts", "accountnum", "tb_new");
		// A new binding is stored pending review (state 0) with type "0" for Taobao, and the
		// address joins the first province, city and area with the typed detail, separated by
		// commas.
		assertEquals(0, account.optInt("state"));
		assertEquals("0", account.optString("accounttype"));
		assertEquals("广东省,深圳市,南山区,科技园2号", account.optString("accountaddress"));
		assertTrue(account.optString("creditpic").startsWith("./Uploads/"));
		assertTrue(account.optString("truenamepic").startsWith("./Uploads/"));
		// Resuming the list reloads it, and the new account comes in third, at position 2.
		listC.pause().resume();
		waitUntil(() -> rows(list).getCount() == 3);
		assertEquals("tb_new", text(row(list, 2), R.id.tv_item_title));
		assertEquals("待审核", text(row(list, 2), R.id.tv_item_state));
		AccountDetail detail = open(list, row(list, 2), AccountDetail.class);
		waitUntil(() -> text(detail.getWindow().getDecorView(), R.id.tv_account).equals("tb_new"));
		assertEquals("待审核", text(detail.getWindow().getDecorView(), R.id.tv_account_state));
		assertEquals("王小二", text(detail.getWindow().getDecorView(), R.id.tv_account_name));
	}

	@Test
	public void rejectedTaobaoAccountIsCorrectedInItsFilledForm() throws Exception {
		// Marking seeded account 2 rejected with a reason makes the list show it that way.
		stub.state.find("accounts", "id", "2").put("state", 2).put("checkreason", "实名截图不清晰");
		Activity list = openList(openShell(), R.id.taobao_num_container, BindTaobaoListActivity.class).get();
		waitUntil(() -> rows(list).getCount() == 2);
		assertEquals("审核不通过", text(row(list, 1), R.id.tv_item_state));
		assertEquals("拒绝理由:实名截图不清晰", text(row(list, 1), R.id.idcard_refuse_reason));

		BindTaobaoActivity form = open(list, row(list, 1), BindTaobaoActivity.class);
		// The form is filled from the rejected account, so the account number is awaited before
		// the regions.
		waitUntil(() -> text(form, R.id.eTxt_taobao_num).equals("tb_lisi"));
		waitForRegions(form);
		assertEquals("科技园1号", text(form.getWindow().getDecorView(), R.id.eTxt_detail_address));
		type(form, R.id.eTxt_receiver_mobile, "13900002222");
		// Only the mobile is changed; the pictures are not picked again.
		submit(form);

		JSONObject account = stub.state.find("accounts", "id", "2");
		// Resubmitting edits the same row: it goes back to pending, loses its reason, takes the
		// new mobile and keeps its seeded picture, and the table still holds five rows.
		assertEquals(0, account.optInt("state"));
		assertEquals("", account.optString("checkreason"));
		assertEquals("13900002222", account.optString("accounttel"));
		assertEquals("./Uploads/seed/credit_2.jpg", account.optString("creditpic"));
		assertEquals(5, stub.state.rows("accounts").size());
	}

	@Test
	public void rejectedJdAccountIsBoundAgainInTheJdFormAndWaitsForReview() throws Exception {
		MainActivity main = openShell();
		Activity first = openList(main, R.id.jd_num_container, BindJDListActivity.class).get();
		waitUntil(() -> rows(first).getCount() == 2);
		// The first JD row of the seeded user is already rejected.
		assertEquals("审核不通过", text(row(first, 0), R.id.tv_item_state));
		BindJDActivity form = open(first, row(first, 0), BindJDActivity.class);
		waitForRegions(form);

		type(form, R.id.eTxt_jd_num, "jd_zhangsan");
		type(form, R.id.eTxt_receiver, "张三");
		type(form, R.id.eTxt_receiver_mobile, "13800000001");
		type(form, R.id.eTxt_detail_address, "科技园3号");
		pick(form, R.id.btn_xinyu_level);
		pick(form, R.id.btn_real_name_level);
		submit(form);

		JSONObject account = stub.state.find("accounts", "id", "3");
		assertEquals(0, account.optInt("state"));
		// Both pictures were picked again, so they are fresh uploads rather than the seeded paths.
		assertTrue(account.optString("creditpic").startsWith("./Uploads/2"));
		assertTrue(account.optString("truenamepic").startsWith("./Uploads/2"));
		// The rebind changes account 3 in place, so no row is added.
		assertEquals(5, stub.state.rows("accounts").size());
		Activity list = openList(main, R.id.jd_num_container, BindJDListActivity.class).get();
		waitUntil(() -> rows(list).getCount() == 2);
		assertEquals("待审核", text(row(list, 0), R.id.tv_item_state));
		AccountDetail detail = open(list, row(list, 0), AccountDetail.class);
		waitUntil(() -> text(detail.getWindow().getDecorView(), R.id.tv_account).equals("jd_zhangsan"));
		assertEquals("广东省,深圳市,南山区,科技园3号", text(detail.getWindow().getDecorView(), R.id.tv_address));
		// The detail of a JD account hides its second row.
		assertEquals(View.GONE, detail.findViewById(R.id.second_row).getVisibility());
		list.findViewById(R.id.btn_add_num).performClick();
		assertEquals(BindJDActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountNumberBoundAlreadyIsRefusedWithTheStubsMessage() {
		logIn("13800000001", "Abc123");
		BindJDActivity form = Robolectric.buildActivity(BindJDActivity.class).setup().get();
		waitForRegions(form);
		// This JD number is already bound, so the stub refuses it with its own message; the form
		// stays and the table keeps five rows.
		type(form, R.id.eTxt_jd_num, "jd_wangwu");
		type(form, R.id.eTxt_receiver, "王五");
		type(form, R.id.eTxt_receiver_mobile, "13800000001");
		form.findViewById(R.id.btn_submit).performClick();
		waitUntil(() -> "该账号已绑定".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertEquals(5, stub.state.rows("accounts").size());
	}

	@Test
	public void submitWithoutRegionsToChooseIsRefusedInBothForms() {
		AtomicBoolean asked = new AtomicBoolean();
		// Every province request fails, and the flag records that the form has asked, because
		// waitForRegions would never settle with no region selected.
		stub.on("index", "getProvinces", req -> {
			asked.set(true);
			return StubServer.fail("服务器忙");
		});
		logIn("13800000001", "Abc123");
		for (Class<? extends Activity> cls : Arrays.asList(BindTaobaoActivity.class, BindJDActivity.class)) {
			asked.set(false);
			Activity form = Robolectric.buildActivity(cls).setup().get();
			waitUntil(asked::get);
			form.findViewById(R.id.btn_submit).performClick();
			// Any toast is awaited, then its text must be the missing-area message.
			waitUntil(() -> ShadowToast.getLatestToast() != null);
			assertEquals("请选择区县", ShadowToast.getTextOfLatestToast());
			assertFalse(form.isFinishing());
			// Clearing toasts makes the next form's wait need a toast of its own.
			ShadowToast.reset();
		}
		assertEquals(5, stub.state.rows("accounts").size());
	}

	@Test
	public void bothAccountListsLoadTheirNextPageWithoutRepeats() throws Exception {
		// Nine more accounts per type join the two seeded ones: eleven per list, ten on the first
		// page and the ninth insert alone on the next, as the title check at position 10 expects.
		for (int i = 1; i <= 9; i++) {
			for (int type = 0; type < 2; type++) {
				stub.state.insert("accounts", "id", new JSONObject().put("userid", "10001").put("accounttype", type)
						.put("accountnum", "more_" + type + "_" + i).put("state", 0));
			}
		}
		MainActivity main = openShell();
		Activity taobao = openList(main, R.id.taobao_num_container, BindTaobaoListActivity.class).get();
		Activity jd = openList(main, R.id.jd_num_container, BindJDListActivity.class).get();
		for (Activity list : Arrays.asList(taobao, jd)) {
			waitUntil(() -> rows(list).getCount() == 10);
			scrollToTheEnd(list, rows(list));
			assertEquals(11, rows(list).getCount());
			assertEquals(list == taobao ? "more_0_9" : "more_1_9", text(row(list, 10), R.id.tv_item_title));
		}
	}

	@Test
	public void accountsNoLongerBoundLeaveTheAccountPageWhenItResumes() {
		logIn("13800000001", "Abc123");
		ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
		View page = openMenuPage(shell.get(), "账号信息").getView();
		ViewGroup taobao = (ViewGroup) page.findViewById(R.id.taobao_list_container);
		ViewGroup jd = (ViewGroup) page.findViewById(R.id.jd_list_container);
		waitUntil(() -> taobao.getChildCount() == 1 && jd.getChildCount() == 1);

		// Removing every account of the user behind the page and then resuming the shell must
		// reload the page and clear the old child views rather than keep them.
		stub.state.rows("accounts").removeIf(a -> a.optString("userid").equals("10001"));
		shell.pause().resume();
		waitUntil(() -> taobao.getChildCount() == 0 && jd.getChildCount() == 0);
		assertEquals("未绑定", text(page, R.id.taobao_state));
		assertEquals("未绑定", text(page, R.id.jd_state));
	}

	@Test
	public void boundIdCardWaitsForReviewOnThePageAndInItsDetail() throws Exception {
		MainActivity main = openShellAs("13800000002", "123456");
		View page = openMenuPage(main, "账号信息").getView();
		// This user starts with no ID card, which the page must show before the form is opened.
		waitUntil(() -> text(page, R.id.user_idcard_state).equals("未绑定"));
		BindIDCardActivity form = open(main, page.findViewById(R.id.user_idcard_container), BindIDCardActivity.class);
		form.findViewById(R.id.btn_view_id_requirement).performClick();
		assertEquals(BindIDCardRequirement.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		type(form, R.id.etxt_name, "李四");
		type(form, R.id.etxt_idcard_num, "440301199202021234");
		pick(form, R.id.btn_id_front);
		pick(form, R.id.btn_id_card_with_photo);
		form.findViewById(R.id.btn_save).performClick();
		waitUntil(form::isFinishing);
		assertEquals("提交成功，请等待审核", ShadowToast.getTextOfLatestToast());

		JSONObject card = stub.state.find("idcards", "userid", "10002");
		assertEquals(0, card.optInt("state"));
		// Both pictures are stored as fresh uploads, and the typed name is copied onto the user's
		// row.
		assertTrue(card.optString("cardpic0").startsWith("./Uploads/") && card.optString("cardpic1").startsWith("./Uploads/"));
		assertEquals("李四", stub.state.find("users", "id", "10002").optString("truename"));
		View again = openMenuPage(main, "账号信息").getView();
		waitUntil(() -> text(again, R.id.user_idcard_state).equals("待审核"));
		BindIDCardDetail detail = open(main, again.findViewById(R.id.user_idcard_container), BindIDCardDetail.class);
		assertEquals("李四", text(detail.getWindow().getDecorView(), R.id.tv_idcard_name));
		assertEquals("440301199202021234", text(detail.getWindow().getDecorView(), R.id.tv_idcard_num));
		assertEquals("您的身份信息待审核", text(detail.getWindow().getDecorView(), R.id.tv_idcard_state_desc));
	}

	/** Picks the item of the chooser dialog that opens next. */
	private static void choose(AlertDialog before, int item) {
		// Waits for a showing dialog other than the one given, so null accepts the first dialog
		// and each later call skips the chooser just used.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void boundBankCardWaitsForReviewAndIsShownReadOnly() {
		MainActivity main = openShellAs("13800000002", "123456");
		View page = openMenuPage(main, "账号信息").getView();
		waitUntil(() -> text(page, R.id.bankcard_state).equals("未绑定"));
		BindBankCardActivity form = open(main, page.findViewById(R.id.bankcard_container), BindBankCardActivity.class);
		form.findViewById(R.id.btn_choose_bank_card).performClick();
		// Item 1 of the bank chooser is the bank expected in the stored row.
		choose(null, 1);
		AlertDialog banks = ShadowAlertDialog.getLatestAlertDialog();
		form.findViewById(R.id.btn_choose_bank_address).performClick();
		// The address button opens the province chooser; its first item is picked, which opens the
		// city chooser, whose first item is picked next.
		choose(banks, 0);
		AlertDialog provinces = ShadowAlertDialog.getLatestAlertDialog();
		choose(provinces, 0);
		type(form, R.id.eTxt_bank_card_username, "赵六");
		type(form, R.id.eTxt_bank_card_num, "6217000011112222");
		form.findViewById(R.id.btn_save).performClick();
		waitUntil(form::isFinishing);

		JSONObject card = stub.state.find("bankcards", "userid", "10002");
		assertEquals(0, card.optInt("state"));
		assertEquals("建设银行", card.optString("bankname"));
		// The bank address joins the chosen province and city with a comma.
		assertEquals("广东省,深圳市", card.optString("bankaddress"));
		View again = openMenuPage(main, "账号信息").getView();
		waitUntil(() -> text(again, R.id.bankcard_state).equals("待审核"));
		assertEquals("6217000011112222", text(again, R.id.bankcard_number));
		BindBankCardActivity view = open(main, again.findViewById(R.id.bankcard_container), BindBankCardActivity.class);
		waitUntil(() -> text(view.getWindow().getDecorView(), R.id.eTxt_bank_card_num).equals("6217000011112222"));
		assertEquals("建设银行", text(view.getWindow().getDecorView(), R.id.btn_choose_bank_card));
		// Opened again with a card pending, the form only shows it: save is hidden and the number
		// field disabled.
		assertEquals(View.GONE, view.findViewById(R.id.btn_save).getVisibility());
		assertFalse(view.findViewById(R.id.eTxt_bank_card_num).isEnabled());
	}
}
