package com.syrodex.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stub's money actions: the principal and commission ledgers, the balances, the withdrawals
 * (which take the amount off the balance at once, booked in the ledger, pending until the platform
 * pays), and what a user's invitees (users whose inviterid is his id) earn him.
 */
public class MoneyActions {

	static void register(StubServer s) {
		StubState st = s.state;
		s.on("index", "getuserbenlist", req -> ledger(st, req, "principal"));
		s.on("index", "getcommisionlist", req -> ledger(st, req, "commission"));
		s.on("index", "getdrawlist", req -> {
			List<JSONObject> rows = st.where("withdrawals", "userid", req.param("userid"));
			rows.removeIf(w -> !w.optString("type").equals(req.param("type")));
			return StubServer.ok("", StubState.page(newestFirst(rows, "drawtime"), req.intParam("page", 1),
					req.intParam("pagesize", 10)));
		});
		s.on("user", "gettotalpay", req -> balance(st, req, "principal"));
		s.on("user", "gettotalcommision", req -> balance(st, req, "commission"));
		s.on("index", "drawCorpus", req -> {
			JSONObject user = st.find("users", "id", req.param("userid"));
			if (user == null) {
				return StubServer.fail("用户不存在");
			}
			JSONObject card = st.find("bankcards", "userid", user.optString("id"));
			String refusal = principalRefusal(st, user, card == null ? null : card.optString("id"));
			return StubServer.ok("", new JSONObject().put("is_draw", refusal == null ? 1 : 0)
					.put("drawdis", "本金全额提现，1-3个工作日到账")
					.put("corpusdis", "可提现本金 " + money(user, "principal").toPlainString() + " 元"));
		});
		s.on("index", "drawOption", req -> {
			JSONArray options = new JSONArray();
			for (JSONObject o : st.rows("drawoptions")) {
				options.put(new JSONObject().put("id", o.optString("id")).put("value", o.optString("value")));
			}
			return StubServer.ok("", new JSONObject().put("drawdis", "佣金满50元可提现，1-3个工作日到账").put("options", options));
		});
		s.on("index", "drawMoney", req -> draw(st, req, "principal"));
		s.on("index", "drawCommission", req -> draw(st, req, "commission"));
		s.on("user", "getrecomedInfo", req -> {
			String userid = req.param("userid");
			List<JSONObject> invitees = invitees(st, userid);
			BigDecimal credits = BigDecimal.ZERO.setScale(2);
			for (JSONObject row : st.where("ledger", "userid", userid)) {
				if (!row.optString("fromuserid").isEmpty()) {
					credits = credits.add(new BigDecimal(row.optString("transmoney")));
				}
			}
			return StubServer.ok("", new JSONObject()
					.put("share_url", "http://203.0.113.10/index.php?m=home&c=wapapp&a=invite&inviter=" + userid)
					.put("totalcount", String.valueOf(invitees.size()))
					.put("buyers", traders(st, invitees, "buyer", 0).size())
					.put("buyers_do", traders(st, invitees, "buyer", 1).size())
					.put("sellers", traders(st, invitees, "seller", 0).size())
					.put("sellers_do", traders(st, invitees, "seller", 1).size())
					.put("recomendmoney", credits.toPlainString()));
		});
		s.on("user", "getrecommends", req -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject u : invitees(st, req.param("userid"))) {
				rows.add(new JSONObject().put("id", u.optString("id")).put("registime", u.optLong("registime"))
						.put("userstate", activated(st, u) ? "已激活" : "未激活"));
			}
			return StubServer.ok("", new JSONObject().put("list",
					StubState.page(rows, req.intParam("page", 1), req.intParam("pagesize", 10))));
		});
		s.on("user", "getbuyerlist", req -> traderList(st, req, "buyer", "ordertime"));
		s.on("user", "getsellerlist", req -> traderList(st, req, "seller", "sendtime"));
	}

	/** A balance as a number: users.principal or users.commission. */
	static BigDecimal money(JSONObject user, String kind) {
		return new BigDecimal(user.optString(kind, "0")).setScale(2);
	}

	/** Changes the user's principal or commission by the amount and books it in his ledger. */
	static void book(StubState st, JSONObject user, String kind, BigDecimal amount, String display) throws Exception {
		BigDecimal balance = money(user, kind).add(amount);
		user.put(kind, balance.toPlainString());
		st.insert("ledger", "id", new JSONObject().put("userid", user.optString("id")).put("kind", kind)
				.put("transmoney", (amount.signum() < 0 ? "" : "+") + amount.setScale(2).toPlainString())
				.put("pointdisplay", display).put("dotime", StubState.now()).put("balance", balance.toPlainString()));
	}

	private static JSONObject ledger(StubState st, StubServer.Req req, String kind) throws Exception {
		List<JSONObject> rows = st.where("ledger", "userid", req.param("userid"));
		rows.removeIf(r -> !r.optString("kind").equals(kind));
		return StubServer.ok("", StubState.page(newestFirst(rows, "dotime"), req.intParam("page", 1),
				req.intParam("pagesize", 10)));
	}

	/** Rows newest first by the time field; rows of one time, the later added first. */
	private static List<JSONObject> newestFirst(List<JSONObject> rows, String timeField) {
		Collections.reverse(rows);
		rows.sort((a, b) -> Long.compare(b.optLong(timeField), a.optLong(timeField)));
		return rows;
	}

	private static JSONObject balance(StubState st, StubServer.Req req, String kind) throws Exception {
		JSONObject user = st.find("users", "id", req.param("userid"));
		return user == null ? StubServer.fail("用户不存在") : StubServer.ok("", money(user, kind).toPlainString());
	}

	/** Why nothing can be withdrawn to that card: it must be the user's, and approved; or null. */
	private static String cardRefusal(StubState st, JSONObject user, String bankcardid) {
		JSONObject card = st.find("bankcards", "userid", user.optString("id"));
		return card != null && card.optInt("state") == 1 && card.optString("id").equals(bankcardid) ? null
				: "请先绑定审核通过的银行卡";
	}

	/** Why the principal can't be withdrawn to that card now, or null. */
	private static String principalRefusal(StubState st, JSONObject user, String bankcardid) {
		String refusal = cardRefusal(st, user, bankcardid);
		if (refusal != null) {
			return refusal;
		} else if (money(user, "principal").signum() <= 0) {
			return "没有可提现的本金";
		}
		for (JSONObject w : st.where("withdrawals", "userid", user.optString("id"))) {
			if (w.optInt("type") == 1 && w.optInt("isdo") == 0) {
				return "已有本金提现正在审核";
			}
		}
		return null;
	}

	/** A withdrawal: the whole principal, or the commission option chosen; pending (isdo 0) until paid. */
	private static JSONObject draw(StubState st, StubServer.Req req, String kind) throws Exception {
		JSONObject user = st.find("users", "id", req.param("userid"));
		if (user == null || !user.optString("password").equals(req.params.get("password"))) {
			return StubServer.fail("密码错误");
		}
		BigDecimal balance = money(user, kind), amount = balance;
		String refusal;
		if (kind.equals("principal")) {
			refusal = principalRefusal(st, user, req.param("bankcardid"));
		} else {
			JSONObject option = st.find("drawoptions", "id", req.param("optionid"));
			amount = option == null ? null : new BigDecimal(option.optString("amount")).setScale(2);
			if (amount == null) {
				refusal = "请选择提现金额";
			} else if (balance.compareTo(new BigDecimal(50)) < 0) {
				refusal = "佣金满50元才能提现";
			} else if (balance.compareTo(amount) < 0) {
				refusal = "佣金余额不足";
			} else {
				refusal = cardRefusal(st, user, req.param("bankcardid"));
			}
		}
		if (refusal != null) {
			return StubServer.fail(refusal);
		}
		book(st, user, kind, amount.negate(), "提现");
		st.insert("withdrawals", "id", new JSONObject().put("userid", user.optString("id"))
				.put("type", kind.equals("principal") ? 1 : 0).put("drawmoney", amount.toPlainString()).put("isdo", 0)
				.put("drawtime", StubState.now()));
		return StubServer.ok("提现申请已提交", new JSONObject());
	}

	/** The users this user invited, newest registration first. */
	private static List<JSONObject> invitees(StubState st, String userid) {
		return newestFirst(st.where("users", "inviterid", userid), "registime");
	}

	/** When an invitee first took an order (a buyer) or published a task (a seller); 0 if never. */
	private static long firstDeal(StubState st, JSONObject u) {
		long first = 0;
		boolean buyer = u.optString("role").equals("buyer");
		for (JSONObject row : buyer ? st.where("orders", "userid", u.optString("id"))
				: st.where("missions", "shopuserid", u.optString("id"))) {
			long t = row.optLong(buyer ? "ordertime" : "starttime");
			first = first == 0 ? t : Math.min(first, t);
		}
		return first;
	}

	/** An invitee is activated once an order is finished: one he did (a buyer) or one on his task (a seller). */
	private static boolean activated(StubState st, JSONObject u) {
		for (JSONObject o : st.rows("orders")) {
			JSONObject m = st.find("missions", "id", o.optString("missionid"));
			String doer = u.optString("role").equals("buyer") ? o.optString("userid") : m == null ? "" : m.optString("shopuserid");
			if (o.optInt("orderstate") == 4 && doer.equals(u.optString("id"))) {
				return true;
			}
		}
		return false;
	}

	/** The invitees of the role who have dealt (type 0) or are activated (type 1). */
	private static List<JSONObject> traders(StubState st, List<JSONObject> invitees, String role, int type) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject u : invitees) {
			if (u.optString("role").equals(role) && (type == 0 ? firstDeal(st, u) > 0 : activated(st, u))) {
				found.add(u);
			}
		}
		return found;
	}

	private static JSONObject traderList(StubState st, StubServer.Req req, String role, String timeField) throws Exception {
		String userid = req.param("userid");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject u : traders(st, invitees(st, userid), role, req.intParam("type", 0))) {
			BigDecimal total = BigDecimal.ZERO.setScale(2);
			for (JSONObject row : st.where("ledger", "fromuserid", u.optString("id"))) {
				if (row.optString("userid").equals(userid)) {
					total = total.add(new BigDecimal(row.optString("transmoney")));
				}
			}
			rows.add(new JSONObject().put("userid", u.optString("id")).put("total", total.toPlainString())
					.put(timeField, firstDeal(st, u)).put("registime", u.optLong("registime")));
		}
		return StubServer.ok("", StubState.page(rows, req.intParam("page", 1), req.intParam("pagesize", 10)));
	}
}
