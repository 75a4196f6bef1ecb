/*
 * Robolectric tests of the check-in screen, opened from the home shell's right button. Opening the
 * screen posts a check-in to the stub. It then shows the reward, the running totals and the daily
 * and all-time rankings. The tests compare these with the stub's check-in, ledger and user rows.
 * Further tests check that a second check-in on the same day, a refused check-in and a failed
 * request leave no extra records, either in the stub or in local preferences.
 */
package com.syrodex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.stub.StubServer;
import com.syrodex.stub.StubState;
import com.syrodex.util.SharedPreferencesUtil;
import com.syrodex.util.Utils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class QianDaoTest extends StubTest {


	private QianDaoActivity openCheckIn(MainActivity main) {
		main.findViewById(R.id.btn_right).performClick();
		// Each call builds a new screen, so each call runs the screen's check-in logic again.
		return Robolectric.buildActivity(QianDaoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void openingTheCheckInChecksInOnceAndShowsTheMoneyAndTheRankings() {
		MainActivity main = openShell();
		QianDaoActivity checkIn = openCheckIn(main);
		// A dialog is expected to show during the opening check-in.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		waitUntil(() -> text(checkIn, R.id.tv_accumulate_money_info).startsWith("累计签到6天"));

		List<JSONObject> today = stub.state.where("checkins", "date", StubState.today());
		// This user's check-in was added last, so the last of today's rows is taken as the one the
		// screen just made.
		JSONObject mine = today.get(today.size() - 1);
		assertEquals("10001", mine.optString("userid"));
		String money = String.format("%.2f", mine.optDouble("money"));
		assertEquals("今日签到奖励" + money + "金", text(checkIn, R.id.tv_money_info));
		assertEquals(String.format("累计签到6天,累计奖励%.2f金,每天签到就有机会抽到大奖", 0.62 + mine.optDouble("money")),
				text(checkIn, R.id.tv_accumulate_money_info));
		// Sorting today's check-ins by money, highest first, gives the expected top two of the
		// daily ranking.
		today.sort((a, b) -> Double.compare(b.optDouble("money"), a.optDouble("money")));
		assertEquals(today.get(0).optString("userid"), text(checkIn, R.id.tv_today_one_userid));
		assertEquals(today.get(1).optString("userid"), text(checkIn, R.id.tv_today_two_userid));
		assertEquals("10001", text(checkIn, R.id.tv_accmulated_one_userid));
		assertEquals("10002", text(checkIn, R.id.tv_accmulated_two_userid));
		assertEquals("0.48", text(checkIn, R.id.tv_accmulated_two_count));

		JSONObject user = stub.state.find("users", "id", "10001");
		// The reward is added to the seeded 86.50 commission, and the result is formatted to two
		// places as the stub stores it.
		assertEquals(String.format("%.2f", 86.50 + mine.optDouble("money")), user.optString("commission"));
		List<JSONObject> ledger = stub.state.where("ledger", "pointdisplay", "签到奖励");
		assertEquals("+" + money, ledger.get(ledger.size() - 1).optString("transmoney"));
		assertEquals(5, stub.state.where("points", "userid", "10001").size());

		checkIn.findViewById(R.id.tv_qiandao_rule).performClick();
		Intent rule = shadowOf(checkIn).getNextStartedActivity();
		QianDaoRuleActivity rules = Robolectric.buildActivity(QianDaoRuleActivity.class, rule).setup().get();
		assertEquals("签到规则", text(rules, R.id.tv_title));
	}

	@Test
	public void aSecondCheckInTheSameDayIsRefusedAndTheScreenDoesNotCheckInAgain() {
		MainActivity main = openShell();
		openCheckIn(main);
		// Dialogs are reset after the first check-in so the assertion below can prove that
		// reopening shows none.
		waitUntil(() -> checkedInToday() && ShadowDialog.getLatestDialog() != null);
		ShadowDialog.reset();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", "10001");
		params.put("money", "0.2");
		// Posts straight to the stub; a second check-in on the same day is refused.
		JSONObject again = Utils.postInfo("http://203.0.113.10/index.php?m=home&c=user&a=dopoints", params);
		assertEquals("今天已签到", Utils.getStringValueInJSON(again, "message"));
		assertFalse(Utils.isSuccessful(again));

		QianDaoActivity reopened = openCheckIn(main);
		waitUntil(() -> text(reopened, R.id.tv_accumulate_money_info).startsWith("累计签到6天"));
		assertEquals(null, ShadowDialog.getLatestDialog());
		// Still 2 reward entries after the refused post and the reopened screen.
		assertEquals(2, stub.state.where("ledger", "pointdisplay", "签到奖励").size());
		// A fresh login reports the user as checked in.
		assertEquals(1, Utils.getIntValueInJSON(Utils.getJSONObjectInJSON(logIn("13800000001", "Abc123"), "data"),
				"is_signin"));
	}

	@Test
	public void aCheckInTheServerDoesNotTakeIsNotRecordedHereAndIsSaid() {
		MainActivity main = openShell();
		// The stub refuses the check-in with a message, and the screen shows that message as a
		// toast.
		stub.on("user", "dopoints", req -> StubServer.fail("签到失败"));
		QianDaoActivity refused = openCheckIn(main);
		waitUntil(() -> "签到失败".equals(ShadowToast.getTextOfLatestToast()));
		// Next the request fails outright, which must show the network-failure toast instead.
		stub.on("user", "dopoints", req -> {
			throw new IllegalStateException("down");
		});
		openCheckIn(main);
		waitUntil(() -> "网络连接失败，请检查网络后重试".equals(ShadowToast.getTextOfLatestToast()));

		// Neither failure shows a dialog, stores the check-in flag or count in preferences, or
		// adds a stub row.
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertFalse(SharedPreferencesUtil.getQianDao(refused));
		assertEquals(0, SharedPreferencesUtil.getQianDaoCount(refused));
		assertFalse(checkedInToday());
	}

	/**
	 * Scans this user's check-ins for one dated with the stub's idea of today.
	 */
	private boolean checkedInToday() {
		for (JSONObject c : stub.state.where("checkins", "userid", "10001")) {
			if (c.optString("date").equals(StubState.today())) {
				return true;
			}
		}
		return false;
	}
}
