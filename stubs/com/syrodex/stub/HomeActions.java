package com.syrodex.stub;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The stub's home actions: the home figures, the notices, the daily check-in and its rankings,
 * the novice tasks' state, the exam, and the novice training page.
 */
public class HomeActions {

	static void register(StubServer s) {
		StubState st = s.state;
		s.on("user", "getIndexInfo", req -> {
			JSONObject user = st.find("users", "id", req.param("userid"));
			if (user == null) {
				return StubServer.fail("用户不存在");
			}
			BigDecimal task = BigDecimal.ZERO.setScale(2), invites = BigDecimal.ZERO.setScale(2);
			for (JSONObject row : st.where("ledger", "userid", user.optString("id"))) {
				if (!row.optString("kind").equals("commission") || !isToday(row.optLong("dotime"))) {
					continue;
				}
				if (!row.optString("fromuserid").isEmpty()) {
					invites = invites.add(new BigDecimal(row.optString("transmoney")));
				} else if (row.optString("pointdisplay").equals("任务佣金")) {
					task = task.add(new BigDecimal(row.optString("transmoney")));
				}
			}
			return StubServer.ok("", new JSONObject().put("today_sumtransmoney", task.toPlainString())
					.put("today_suminvitesmoney", invites.toPlainString())
					.put("total_principal", user.optString("principal"))
					.put("total_commission", user.optString("commission")));
		});
		s.on("index", "getnews", req -> {
			List<JSONObject> news = new ArrayList<JSONObject>(st.rows("news"));
			news.sort((a, b) -> Long.compare(b.optLong("sendtime"), a.optLong("sendtime")));
			return StubServer.ok("", StubState.page(news, req.intParam("page", 1), req.intParam("pagesize", 10)));
		});
		s.on("index", "getnewsdetail", req -> {
			JSONObject news = st.find("news", "id", req.param("newsid"));
			return news == null ? StubServer.fail("公告不存在") : StubServer.ok("", news);
		});
		s.on("user", "dopoints", req -> {
			JSONObject user = st.find("users", "id", req.param("userid"));
			if (user == null) {
				return StubServer.fail("用户不存在");
			}
			if (signedInToday(st, user.optString("id"))) {
				return StubServer.fail("今天已签到");
			}
			BigDecimal money = bonus(req.param("money"));
			st.rows("checkins").add(new JSONObject().put("userid", user.optString("id"))
					.put("date", StubState.today()).put("money", money.doubleValue()));
			BigDecimal balance = new BigDecimal(user.optString("commission", "0")).add(money).setScale(2);
			user.put("commission", balance.toPlainString());
			st.insert("ledger", "id", new JSONObject().put("userid", user.optString("id")).put("kind", "commission")
					.put("transmoney", "+" + money.toPlainString()).put("pointdisplay", "签到奖励")
					.put("dotime", StubState.now()).put("balance", balance.toPlainString()));
			st.insert("points", "id", new JSONObject().put("userid", user.optString("id")).put("pointnum", "+1")
					.put("pointdisplay", "每日签到").put("dotime", StubState.now()));
			user.put("userscore", user.optInt("userscore") + 1);
			return StubServer.ok("签到成功", new JSONObject().put("money", money.toPlainString()));
		});
		s.on("user", "pointlist", req -> {
			String userid = req.param("userid");
			int days = 0;
			BigDecimal total = BigDecimal.ZERO, today = BigDecimal.ZERO;
			List<JSONObject> todayList = new ArrayList<JSONObject>();
			Map<String, BigDecimal> totals = new LinkedHashMap<String, BigDecimal>();
			for (JSONObject c : st.rows("checkins")) {
				BigDecimal money = BigDecimal.valueOf(c.optDouble("money"));
				String who = c.optString("userid");
				boolean isToday = c.optString("date").equals(StubState.today());
				totals.merge(who, money, BigDecimal::add);
				if (isToday) {
					todayList.add(new JSONObject().put("userid", who).put("transmoney", money.doubleValue()));
				}
				if (who.equals(userid)) {
					days++;
					total = total.add(money);
					today = isToday ? money : today;
				}
			}
			todayList.sort((a, b) -> Double.compare(b.optDouble("transmoney"), a.optDouble("transmoney")));
			List<JSONObject> totalList = new ArrayList<JSONObject>();
			for (Map.Entry<String, BigDecimal> e : totals.entrySet()) {
				totalList.add(new JSONObject().put("userid", e.getKey()).put("totalmoney", e.getValue().doubleValue()));
			}
			totalList.sort((a, b) -> Double.compare(b.optDouble("totalmoney"), a.optDouble("totalmoney")));
			return StubServer.ok("", new JSONObject()
					.put("today_userinfo", new JSONObject().put("point_tatal", days)
							.put("total_money", total.doubleValue()).put("today_money", today.doubleValue()))
					.put("today_list", StubState.page(todayList, 1, 3))
					.put("total_list", StubState.page(totalList, 1, 9)));
		});
		s.on("index", "getnewrwcompstate", req -> {
			JSONObject user = st.find("users", "id", req.param("userid"));
			if (user == null) {
				return StubServer.fail("用户不存在");
			}
			return StubServer.ok("", new JSONObject().put("is_compexam", user.optInt("is_compexam"))
					.put("is_compband", bindingsDone(st, user) ? 1 : 0));
		});
		s.on("index", "getquestionlist", req -> {
			List<JSONObject> questions = new ArrayList<JSONObject>(st.rows("questions"));
			questions.sort((a, b) -> Integer.compare(a.optInt("id"), b.optInt("id")));
			return StubServer.ok("", StubState.page(questions, 1, questions.size()));
		});
		s.on("index", "answerquestion", req -> {
			JSONObject user = st.find("users", "id", req.param("userid"));
			if (user == null) {
				return StubServer.fail("用户不存在");
			}
			user.put("is_compexam", 1);
			return StubServer.ok("恭喜您通过考试", new JSONObject());
		});
		s.on("wapapp", "getGreenHand", req -> new StubServer.Page("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<title>新手教学</title></head><body><h3>新手教学</h3><ol>"
				+ "<li>在「账号信息」绑定身份证、银行卡、QQ或微信，以及淘宝或京东账号，等待审核通过。</li>"
				+ "<li>完成新手任务里的考试。</li>"
				+ "<li>在首页「任务赚金」接取任务，按步骤操作并上传清晰的截图。</li>"
				+ "<li>商家返款、平台确认后，佣金计入账户，可在首页提现。</li>"
				+ "<li>遇到问题可在「申诉中心」提交申诉。</li></ol></body></html>"));
	}

	/**
	 * The novice bindings task is done: ID card and bank card approved, QQ or WeChat given, and
	 * an approved Taobao account.
	 */
	static boolean bindingsDone(StubState st, JSONObject user) {
		String id = user.optString("id");
		JSONObject idcard = st.find("idcards", "userid", id);
		JSONObject bankcard = st.find("bankcards", "userid", id);
		boolean taobao = false;
		for (JSONObject a : st.where("accounts", "userid", id)) {
			taobao |= a.optInt("accounttype") == 0 && a.optInt("state") == 1;
		}
		return idcard != null && idcard.optInt("state") == 1 && bankcard != null && bankcard.optInt("state") == 1
				&& (!user.optString("linkqq").isEmpty() || !user.optString("linkwechat").isEmpty()) && taobao;
	}

	static boolean signedInToday(StubState st, String userid) {
		for (JSONObject c : st.where("checkins", "userid", userid)) {
			if (c.optString("date").equals(StubState.today())) {
				return true;
			}
		}
		return false;
	}

	/** The bonus the app rolled, to 2 decimals and at most 0.22; one is rolled here if it sent none that fits. */
	private static BigDecimal bonus(String sent) {
		double money;
		try {
			money = Double.parseDouble(sent);
		} catch (Exception e) {
			money = 0;
		}
		if (!(money > 0)) {
			money = (Math.random() * 20 + 2) / 100;
		}
		BigDecimal rounded = BigDecimal.valueOf(money).setScale(2, RoundingMode.HALF_UP);
		return rounded.max(new BigDecimal("0.01")).min(new BigDecimal("0.22"));
	}

	private static boolean isToday(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000)).equals(StubState.today());
	}
}
