/*
 * Robolectric tests of the principal and commission ledgers and withdrawals, run against the
 * in-process stub server that `StubTest` provides. The UI tests start at the home shell and open a
 * `MoneyGetDetail` ledger. From there they open `WithDrawActivity` and then `MoneyGetDetail` again
 * as the withdrawal list. After each step they check both the screen and the stub's tables in
 * `stub.state`. The `draw` helper posts straight to the stub, skipping the UI, so refusal rules
 * can be checked one at a time. Each check also confirms that balances and row counts stay
 * unchanged afterwards.
 */
package com.syrodex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.stub.StubServer;
import com.syrodex.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MoneyTest extends StubTest {


	/** The text of a view in the adapter's row at the position. */
	static String rowText(BasicListAdapter adapter, int position, int id) {
		// Builds a fresh row view without a parent, so this reads the adapter's binding for the
		// position rather than whatever row the list happens to show.
		return ((TextView) adapter.getView(position, null, null).findViewById(id)).getText().toString();
	}

	/** Clicks the view and opens the screen it starts, checking that screen's class. */
	static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		// Looks up the view by id in the source activity and passes it to the `open` overload that
		// takes a View.
		return open(from, from.findViewById(id), screen);
	}

	private static MoneyGetDetail openDetail(Activity from, int id, int rows) {
		MoneyGetDetail detail = open(from, id, MoneyGetDetail.class);
		// The rows arrive after the screen is set up, so the exact count is awaited before any row
		// is read; a wrong count makes the wait fail instead of letting a later assertion read a
		// partly loaded list.
		waitUntil(() -> detail.dataAdapter.getCount() == rows);
		return detail;
	}

	private WithDrawActivity withdraw(MoneyGetDetail detail) {
		WithDrawActivity w = open(detail, R.id.btn_right, WithDrawActivity.class);
		// The screen fills the bank name, balance and description after it opens, and they may not
		// all be set at once. Waiting on all three keeps later assertions from seeing a
		// half-filled form.
		waitUntil(() -> text(w, R.id.tv_bank).equals("招商银行") && !text(w, R.id.tv_money).isEmpty()
				&& !text(w, R.id.tv_tixiandesc).isEmpty());
		return w;
	}

	@Test
	public void principalLedgerAndWithdrawalsFromTheHomePage() {
		MainActivity main = openShell();
		MoneyGetDetail ledger = openDetail(main, R.id.benjin_container, 6);
		assertEquals("账户本金", text(ledger, R.id.tv_title));
		// The same `MoneyGetDetail` class serves as the ledger, with its table header hidden, and
		// as the withdrawal list, with the header shown (see the second list below).
		assertEquals(View.GONE, ledger.findViewById(R.id.table_header_container).getVisibility());
		assertEquals("+222.00", rowText(ledger.dataAdapter, 0, R.id.tv_money_amount));
		assertEquals("任务返款", rowText(ledger.dataAdapter, 0, R.id.tv_item_title));
		assertEquals("账户余额:320.00", rowText(ledger.dataAdapter, 0, R.id.tv_money_remained));
		assertEquals("-100.00", rowText(ledger.dataAdapter, 3, R.id.tv_money_amount));

		WithDrawActivity w = withdraw(ledger);
		assertEquals("账户本金", text(w, R.id.tv_title));
		// Opens the withdrawal list from the withdraw screen's detail button; it holds 2 rows in
		// the seeded data.
		MoneyGetDetail draws = openDetail(w, R.id.btn_detail, 2);
		assertEquals(View.VISIBLE, draws.findViewById(R.id.table_header_container).getVisibility());
		assertEquals("30.00", rowText(draws.dataAdapter, 0, R.id.tv_money_amount));
		assertEquals("未通过", rowText(draws.dataAdapter, 0, R.id.tv_money_state));
		assertEquals("通过", rowText(draws.dataAdapter, 1, R.id.tv_money_state));
	}

	@Test
	public void withdrawCommissionByOptionThenItShowsPending() {
		MainActivity main = openShell();
		// The commission ledger starts with 7 rows; after the 50 option is drawn it holds 8.
		WithDrawActivity w = withdraw(openDetail(main, R.id.charge_benefit_container, 7));
		assertEquals("86.50", text(w, R.id.tv_money));
		assertEquals("当前佣金", text(w, R.id.tv_money_label));
		Spinner options = (Spinner) w.findViewById(R.id.spinner_withdraw_amount);
		assertEquals(3, options.getCount());
		assertEquals("50元", options.getSelectedItem());
		w.findViewById(R.id.btn_detail).performClick();
		// Takes the withdrawal-list intent now, while `w` is still open, because confirming
		// finishes `w`; the list is built from this intent after the withdrawal.
		Intent drawList = shadowOf(w).getNextStartedActivity();

		((EditText) w.findViewById(R.id.etxt_account_pwd)).setText("Abc123");
		w.findViewById(R.id.btn_confirm).performClick();
		waitUntil(w::isFinishing);
		assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
		// 86.50 minus the selected 50 option leaves 36.50 in the stub's user row.
		assertEquals("36.50", stub.state.find("users", "id", "10001").optString("commission"));

		MoneyGetDetail ledger = openDetail(main, R.id.charge_benefit_container, 8);
		// The new debit is row 0, so the newest entry is listed first, and its remaining balance
		// matches the user row.
		assertEquals("-50.00", rowText(ledger.dataAdapter, 0, R.id.tv_money_amount));
		assertEquals("账户余额:36.50", rowText(ledger.dataAdapter, 0, R.id.tv_money_remained));
		// Built from the intent saved earlier, so the list loads after the withdrawal and shows it
		// as the first of 2 rows.
		MoneyGetDetail draws = Robolectric.buildActivity(MoneyGetDetail.class, drawList).setup().get();
		waitUntil(() -> draws.dataAdapter.getCount() == 2);
		assertEquals("50.00", rowText(draws.dataAdapter, 0, R.id.tv_money_amount));
		assertEquals("待审核", rowText(draws.dataAdapter, 0, R.id.tv_money_state));
	}

	@Test
	public void withdrawThePrincipalInFullThenNothingIsLeft() {
		MainActivity main = openShell();
		MoneyGetDetail ledger = openDetail(main, R.id.benjin_container, 6);
		WithDrawActivity w = withdraw(ledger);
		// The amount field shows the whole principal of 320.00; the principal path has no amount
		// choice.
		assertEquals("可提现本金 320.00 元", text(w, R.id.etxt_withdraw_amount));
		assertTrue(w.findViewById(R.id.btn_confirm).isClickable());
		((EditText) w.findViewById(R.id.etxt_account_pwd)).setText("Abc123");
		w.findViewById(R.id.btn_confirm).performClick();
		waitUntil(w::isFinishing);
		assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
		// Drawing everything leaves 0.00 in the stub. The new withdrawal row is then found by its
		// amount of 320.00.
		assertEquals("0.00", stub.state.find("users", "id", "10001").optString("principal"));
		JSONObject draw = stub.state.find("withdrawals", "drawmoney", "320.00");
		assertEquals(0, draw.optInt("isdo"));
		assertEquals(1, draw.optInt("type"));

		// Reopened from the same ledger activity, so the form reads the now-empty principal.
		WithDrawActivity again = withdraw(ledger);
		assertEquals("0.00", text(again, R.id.tv_money));
		assertFalse(again.findViewById(R.id.btn_confirm).isClickable());
		((EditText) again.findViewById(R.id.etxt_account_pwd)).setText("Abc123");
		// `performClick` still runs the click listener on a view that is not clickable, so this
		// reaches the activity's own refusal path.
		again.findViewById(R.id.btn_confirm).performClick();
		waitUntil(() -> "没有可提现的本金".equals(ShadowToast.getTextOfLatestToast()));
		// Still one 320.00 row, so the refused attempt did not reach the stub or add a withdrawal.
		assertEquals(1, stub.state.where("withdrawals", "drawmoney", "320.00").size());
	}

	@Test
	public void withdrawingCommissionWhenTheOptionsDidNotLoadIsRefusedAndNothingIsDrawn() {
		// The stub answers the option request with HTML instead of JSON, so no options load and
		// the spinner stays empty.
		stub.on("index", "drawOption", req -> new StubServer.Page("<html>busy</html>"));
		MainActivity main = openShell();
		// Opened directly rather than through `withdraw`, because the wait below checks only the
		// balance and the bank, not the description field.
		WithDrawActivity w = open(openDetail(main, R.id.charge_benefit_container, 7), R.id.btn_right, WithDrawActivity.class);
		waitUntil(() -> text(w, R.id.tv_money).equals("86.50") && text(w, R.id.tv_bank).equals("招商银行"));
		assertEquals(0, ((Spinner) w.findViewById(R.id.spinner_withdraw_amount)).getCount());

		((EditText) w.findViewById(R.id.etxt_account_pwd)).setText("Abc123");
		w.findViewById(R.id.btn_confirm).performClick();
		waitUntil(() -> "请选择提现金额".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(w.isFinishing());
		// The commission is unchanged at 86.50, so the refusal happened before any amount was
		// drawn.
		assertEquals("86.50", stub.state.find("users", "id", "10001").optString("commission"));
	}

	/**
	 * Posts a withdrawal to the stub's endpoint for `action`. It returns "code message" as one
	 * string, so each assertion checks the result code and the reason together.
	 */
	private static String draw(String action, String password, String bankcardid, String optionid) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("userid", "10001");
		p.put("password", password);
		p.put("bankcardid", bankcardid);
		p.put("optionid", optionid);
		JSONObject answer = Utils.postInfo("http://203.0.113.1/index.php?m=home&c=index&a=" + action, p);
		return answer.optInt("code") + " " + answer.optString("message");
	}

	@Test
	public void refusedWithdrawalsChangeNothing() throws Exception {
		assertEquals("-1 密码错误", draw("drawCommission", "wrong", "1", "1"));
		assertEquals("-1 佣金余额不足", draw("drawCommission", "Abc123", "1", "2"));
		assertEquals("-1 请选择提现金额", draw("drawCommission", "Abc123", "1", null));
		assertEquals("-1 请先绑定审核通过的银行卡", draw("drawMoney", "Abc123", "99", null));
		// Setting the bound card's state to 0 makes the card that was valid above count as
		// unapproved. Card 99 already got the same refusal because it does not exist.
		stub.state.find("bankcards", "id", "1").put("state", 0);
		assertEquals("-1 请先绑定审核通过的银行卡", draw("drawCommission", "Abc123", "1", "1"));
		// After five refusals the balances and the seeded row counts (3 withdrawals, 13 ledger
		// rows) are exactly as before.
		assertEquals("86.50", stub.state.find("users", "id", "10001").optString("commission"));
		assertEquals("320.00", stub.state.find("users", "id", "10001").optString("principal"));
		assertEquals(3, stub.state.rows("withdrawals").size());
		assertEquals(13, stub.state.rows("ledger").size());
	}

	@Test
	public void aPendingPrincipalOrTooLittleCommissionIsRefused() throws Exception {
		// The first principal withdrawal succeeds and stays pending.
		assertEquals("0 提现申请已提交", draw("drawMoney", "Abc123", "1", null));
		// A nonzero principal is put back so the next refusal can only come from the pending
		// withdrawal, not from an empty balance.
		stub.state.find("users", "id", "10001").put("principal", "10.00");
		assertEquals("-1 已有本金提现正在审核", draw("drawMoney", "Abc123", "1", null));
		// A commission of 40.00 is below the 50 threshold, so the draw with option 1 is refused.
		stub.state.find("users", "id", "10001").put("commission", "40.00");
		assertEquals("-1 佣金满50元才能提现", draw("drawCommission", "Abc123", "1", "1"));
	}
}
