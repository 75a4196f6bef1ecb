/*
 * Robolectric tests of the referral screen, its invitee list and the activated-trader lists, all
 * against the stub server. The screen's counters and lists are compared with the stub's seeded
 * users and orders. One test holds the stub's state lock while switching tabs, to check that a
 * late response for the old tab never reaches the list. Another registers a new invitee through
 * the stub's endpoints and changes his order state to see how the counts change.
 */
package com.syrodex.home;

import static com.syrodex.home.MoneyTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;

import com.syrodex.BasicListAdapter;
import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SpreadTest extends StubTest {

	private static String time(long seconds) {
		// Turns Unix seconds into milliseconds and formats them in the default time zone; for
		// example 1764500000 becomes 1764500000000 ms. Rows are expected to show times in this
		// format.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}

	private static SpreadGetMoney openSpread(MainActivity main, String invitees) {
		SpreadGetMoney spread = MoneyTest.open(main, R.id.spread_money_container, SpreadGetMoney.class);
		// The invitee total is awaited as text, for example "3" from the seed or "4" after a new
		// registration.
		waitUntil(() -> text(spread, R.id.tv_spread_sum).equals(invitees));
		return spread;
	}

	private static ActivatedTraderActivity openTraders(SpreadGetMoney spread, int button, int rows) {
		ActivatedTraderActivity traders = MoneyTest.open(spread, button, ActivatedTraderActivity.class);
		waitUntil(() -> traders.dataAdapter.getCount() == rows);
		return traders;
	}

	@Test
	public void referralEarningsInviteesAndActivatedTraders() {
		SpreadGetMoney spread = openSpread(openShell(), "3");
		assertEquals("1.50", text(spread, R.id.tv_spread_accum));
		assertEquals("已接单1人", text(spread, R.id.rb_accepted_count));
		assertEquals("已激活1人", text(spread, R.id.rb_activated_count));
		assertEquals("已发单1人", text(spread, R.id.rb_publish_count));
		assertEquals("已激活0人", text(spread, R.id.rb_activated_pub_count));
		spread.findViewById(R.id.btn_share_spread).performClick();
		ClipboardManager clip = (ClipboardManager) spread.getSystemService(Context.CLIPBOARD_SERVICE);
		// Sharing puts the invite link, carrying the current user's id as inviter, on the
		// clipboard.
		assertEquals("http://203.0.113.10/index.php?m=home&c=wapapp&a=invite&inviter=10001", clip.getText().toString());

		SpreadListActivity list = MoneyTest.open(spread, R.id.spread_sum_container, SpreadListActivity.class);
		assertEquals("3", text(list, R.id.tv_spread_sum));
		waitUntil(() -> list.dataAdapter.getCount() == 3);
		// The newest invitee is listed first: 20003 is row 0 and 10002 is row 2.
		assertEquals("20003", rowText(list.dataAdapter, 0, R.id.tv_userid));
		assertEquals("未激活", rowText(list.dataAdapter, 0, R.id.tv_user_state));
		assertEquals("10002", rowText(list.dataAdapter, 2, R.id.tv_userid));
		assertEquals("已激活", rowText(list.dataAdapter, 2, R.id.tv_user_state));
		assertEquals(time(1764500000), rowText(list.dataAdapter, 2, R.id.tv_register_date));

		ActivatedTraderActivity buyers = openTraders(spread, R.id.rb_activated_count, 1);
		assertEquals("激活买手", text(buyers, R.id.tv_title));
		assertEquals("注册时间", text(buyers, R.id.tv_header_time));
		assertEquals("10002", rowText(buyers.dataAdapter, 0, R.id.tv_userid));
		assertEquals("1.50", rowText(buyers.dataAdapter, 0, R.id.tv_total_money));
		// Switching tabs inside the trader screen reloads the list. Here the header label changes
		// to the taking time and the total-money column is hidden.
		buyers.findViewById(R.id.rb_publish_count).performClick();
		waitUntil(() -> buyers.dataAdapter.getCount() == 1
				&& rowText(buyers.dataAdapter, 0, R.id.tv_register_time).equals(time(1765660400)));
		assertEquals("收单时间", text(buyers, R.id.tv_header_time));
		assertEquals(View.GONE, buyers.dataAdapter.getView(0, null, null).findViewById(R.id.tv_total_money).getVisibility());

		ActivatedTraderActivity sellers = openTraders(spread, R.id.rb_publish_count, 1);
		assertEquals("激活商家", text(sellers, R.id.tv_title));
		assertEquals("20003", rowText(sellers.dataAdapter, 0, R.id.tv_userid));
		assertEquals(time(1765200000), rowText(sellers.dataAdapter, 0, R.id.tv_register_time));
		sellers.findViewById(R.id.rb_activated_pub_count).performClick();
		// The activated-publisher tab is empty, matching the zero count on the referral screen.
		waitUntil(() -> sellers.dataAdapter.getCount() == 0);

		// The same tab buttons on the referral screen open the trader screen rather than switching
		// a list.
		spread.findViewById(R.id.rb_publish_count).performClick();
		assertEquals(ActivatedTraderActivity.class.getName(),
				shadowOf(spread).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchingTheTabWhileTheListLoadsShowsOnlyTheNewTabsRows() {
		SpreadGetMoney spread = openSpread(openShell(), "3");
		List<String> shown = new ArrayList<String>();
		ActivatedTraderActivity sellers;
		synchronized (stub.state) {
			// the stub answers neither the published tab's fetch nor the activated tab's until both are sent
			sellers = MoneyTest.open(spread, R.id.rb_publish_count, ActivatedTraderActivity.class);
			BasicListAdapter adapter = sellers.dataAdapter;
			// Records every user id the adapter ever shows, so a stale row from the first tab is
			// caught even if it is shown only briefly.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					for (int i = 0; i < adapter.getCount(); i++) {
						shown.add(rowText(adapter, i, R.id.tv_userid));
					}
				}
			});
			sellers.findViewById(R.id.rb_activated_pub_count).performClick();
		}
		// Waits at least one second, and until the list's last-updated label shows, so a late
		// reply for the first tab has had time to arrive.
		long settled = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > settled
				&& sellers.findViewById(R.id.ptr_id_last_updated).getVisibility() == View.VISIBLE);
		assertEquals(0, sellers.dataAdapter.getCount());
		// 20003 is the only published-tab row, so it must never have appeared after the switch.
		assertFalse(shown.contains("20003"));
	}

	private static JSONObject post(String action, String... keyValues) {
		HashMap<String, String> p = new HashMap<String, String>();
		// Reads the arguments as key and value pairs; an odd count would throw on the missing
		// value.
		for (int i = 0; i < keyValues.length; i += 2) {
			p.put(keyValues[i], keyValues[i + 1]);
		}
		return Utils.postInfo("http://203.0.113.10/index.php?m=home&c=user&a=" + action, p);
	}

	@Test
	public void aRegisteredInviteeAppearsThenCountsAsHisOrdersGo() throws Exception {
		// Registers with the code the stub recorded for this mobile number when it was sent.
		post("sendcode", "mobile", "13977778888", "type", "register");
		post("register", "username", "13977778888", "password", "Pw1", "password_1", "Pw1", "inviter", "10001",
				"code", stub.state.smsCodes.get("13977778888"));
		String id = stub.state.find("users", "username", "13977778888").optString("id");
		MainActivity main = openShell();
		// The new invitee brings the total from 3 to 4 and shows as the first, inactive row.
		SpreadGetMoney spread = openSpread(main, "4");
		assertEquals("已接单1人", text(spread, R.id.rb_accepted_count));
		SpreadListActivity list = MoneyTest.open(spread, R.id.spread_sum_container, SpreadListActivity.class);
		waitUntil(() -> list.dataAdapter.getCount() == 4);
		assertEquals(id, rowText(list.dataAdapter, 0, R.id.tv_userid));
		assertEquals("未激活", rowText(list.dataAdapter, 0, R.id.tv_user_state));

		// The order is added to the stub's list and then changed in place, so later requests see
		// each new state without adding it again.
		JSONObject order = new JSONObject().put("orderid", "1").put("missionid", "1100").put("userid", id)
				.put("orderstate", 1).put("ordertime", 1765700000);
		stub.state.rows("orders").add(order);
		JSONObject info = post("getrecomedInfo", "userid", "10001").getJSONObject("data");
		// With an order in state 1, the new invitee counts among the buyers, but only 1 buyer
		// counts as done.
		assertEquals(2, info.getInt("buyers"));
		assertEquals(1, info.getInt("buyers_do"));
		// Moving the order to state 4 makes 2 buyers count as done.
		order.put("orderstate", 4);
		info = post("getrecomedInfo", "userid", "10001").getJSONObject("data");
		assertEquals(2, info.getInt("buyers_do"));
		assertEquals(1, info.getInt("sellers_do"));
		// The first row of the type 1 buyer list shows a total of 0.00.
		assertEquals("0.00", post("getbuyerlist", "userid", "10001", "type", "1").getJSONArray("data")
				.getJSONObject(0).getString("total"));
	}
}
