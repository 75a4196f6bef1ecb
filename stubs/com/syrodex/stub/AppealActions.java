package com.syrodex.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stub's appeal actions (申诉): the reasons, filing an appeal on an order, the appeals filed by
 * and against a user, an appeal's detail as one party sees it, and the parties' acts: a reply,
 * asking the platform in, finishing, asking to revoke the task and agreeing to the other's request.
 * An act marks the appeal new for the other party (seen_by holds who has seen the latest change).
 */
public class AppealActions {

	static void register(StubServer s) {
		StubState st = s.state;
		s.on("index", "getstatereason", req -> {
			JSONObject reasons = new JSONObject();
			for (JSONObject r : st.rows("reasons")) {
				reasons.put(r.optString("id"), r.optString("text"));
			}
			return StubServer.ok("", reasons);
		});
		s.on("index", "dogoodstate", req -> {
			String userid = req.param("userid");
			JSONObject order = st.find("orders", "orderid", req.param("orderid"));
			JSONObject reason = st.find("reasons", "id", req.param("statereason"));
			if (order == null || !order.optString("userid").equals(userid)) {
				return StubServer.fail("订单不存在");
			} else if (order.optInt("orderstate") == 5) {
				return StubServer.fail("已撤销的订单不能申诉");
			} else if (order.optInt("is_appealing") == 1) {
				return StubServer.fail("该订单已在申诉中");
			} else if (reason == null) {
				return StubServer.fail("请选择申诉类型");
			} else if (req.param("statedisplay") == null) {
				return StubServer.fail("请填写申诉内容");
			}
			JSONArray pics = new JSONArray();
			for (int k = 0; req.files.containsKey("statepic[" + k + "]"); k++) {
				pics.put(st.saveUpload(req.files.get("statepic[" + k + "]")));
			}
			JSONObject mission = st.find("missions", "id", order.optString("missionid"));
			st.insert("appeals", "id", new JSONObject().put("orderid", order.optString("orderid")).put("filer", userid)
					.put("respondent", mission.optString("shopuserid")).put("statereason", reason.optString("text"))
					.put("statedisplay", req.param("statedisplay")).put("statepic", pics).put("dotime", StubState.now())
					.put("isdo", 0).put("intervene", 0).put("cancel_by", "").put("seen_by", new JSONArray().put(userid))
					.put("words", new JSONArray()));
			order.put("is_appealing", 1);
			return StubServer.ok("申诉已提交", new JSONObject());
		});
		s.on("index", "getmystates", req -> list(st, "filer", req));
		s.on("index", "getmyapplaystate", req -> list(st, "respondent", req));
		s.on("index", "getstateinfo", req -> {
			String userid = req.param("userid");
			JSONObject a = st.find("appeals", "id", req.param("id"));
			if (a == null || party(a, userid) == 0) {
				return StubServer.fail("申诉不存在");
			}
			seenBy(a, userid, false);
			JSONObject order = st.find("orders", "orderid", a.optString("orderid"));
			JSONObject mission = st.find("missions", "id", order.optString("missionid"));
			JSONObject other = st.find("users", "id", party(a, userid) == 1 ? a.optString("respondent") : a.optString("filer"));
			String cancelBy = a.optString("cancel_by");
			JSONObject data = new JSONObject().put("isdo", a.optInt("isdo")).put("isapplay", a.optInt("intervene"))
					.put("from", party(a, userid) == 1 ? "mypost" : "myget")
					.put("display_menu", cancelBy.isEmpty() ? 0 : cancelBy.equals(userid) ? 1 : 2)
					.put("userid", a.optString("filer")).put("orderid", a.optString("orderid"))
					.put("linkqq", other == null ? "" : other.optString("linkqq")).put("missionpic", mission.optString("missionpic"))
					.put("statepic", a.getJSONArray("statepic")).put("dotime", a.optLong("dotime"))
					.put("intervene", a.optInt("intervene")).put("statereason", a.optString("statereason"))
					.put("statedisplay", a.optString("statedisplay")).put("statewordlist", a.getJSONArray("words"));
			return StubServer.ok("", data);
		});
		s.on("index", "sendstateword", req -> {
			String userid = req.param("userid");
			JSONObject a = openAppeal(st, req.param("stateid"), userid);
			String content = req.param("content");
			if (a == null) {
				return StubServer.fail("申诉不存在或已完结");
			} else if (content == null || content.trim().isEmpty()) {
				return StubServer.fail("回复内容不能为空");
			}
			word(a, userid, party(a, userid), content);
			return StubServer.ok("回复成功", new JSONObject());
		});
		s.on("index", "applayword", req -> {
			String userid = req.param("userid");
			JSONObject a = openAppeal(st, req.param("stateid"), userid);
			if (a == null) {
				return StubServer.fail("申诉不存在或已完结");
			} else if (a.optInt("intervene") == 1) {
				return StubServer.fail("平台已介入");
			} else if (StubState.now() - a.optLong("dotime") < 6 * 3600) {
				return StubServer.fail("申诉满6小时后才能申请平台介入");
			}
			a.put("intervene", 1);
			word(a, userid, 3, "平台已介入");
			return StubServer.ok("已申请平台介入", new JSONObject());
		});
		s.on("index", "overstate", req -> {
			String userid = req.param("userid");
			JSONObject a = openAppeal(st, req.param("stateid"), userid);
			if (a == null || party(a, userid) != 1) {
				return StubServer.fail("只有申诉人可以完结申诉");
			}
			close(st, a, userid);
			return StubServer.ok("申诉已完结", new JSONObject());
		});
		s.on("index", "docancelappeal", req -> {
			String userid = req.param("userid");
			JSONObject a = openAppeal(st, req.param("id"), userid);
			if (a == null) {
				return StubServer.fail("申诉不存在或已完结");
			} else if (a.optString("cancel_by").equals(userid)) {
				return StubServer.fail("已申请撤销，等待对方同意");
			} else if (!a.optString("cancel_by").isEmpty()) {
				return StubServer.fail("对方已申请撤销，请同意撤销");
			}
			a.put("cancel_by", userid);
			word(a, userid, party(a, userid), "申请撤销任务");
			return StubServer.ok("已申请撤销，等待对方同意", new JSONObject());
		});
		s.on("index", "agreeorder", req -> {
			String userid = req.param("userid");
			JSONObject a = openAppeal(st, req.param("id"), userid);
			if (a == null || a.optString("cancel_by").isEmpty() || a.optString("cancel_by").equals(userid)) {
				return StubServer.fail("对方没有申请撤销");
			}
			word(a, userid, party(a, userid), "同意撤销任务");
			JSONObject order = close(st, a, userid);
			order.put("orderstate", 5).put("canceltime", StubState.now()).put("cancelreason", "申诉撤销");
			return StubServer.ok("已同意撤销，任务已撤销", new JSONObject());
		});
	}

	/** The appeals where the user is the filer or the respondent, newest first, as the list rows. */
	private static JSONObject list(StubState st, String side, StubServer.Req req) throws Exception {
		String userid = req.param("userid");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : st.where("appeals", side, userid)) {
			rows.add(new JSONObject().put("id", a.optString("id")).put("orderid", a.optString("orderid"))
					.put("is_new", seen(a, userid) ? 0 : 1).put("isdo", a.optInt("isdo")).put("statedisplay", a.optString("statedisplay"))
					.put("dotime", a.optLong("dotime")));
		}
		rows.sort((x, y) -> Long.compare(y.optLong("dotime"), x.optLong("dotime")));
		return StubServer.ok("", StubState.page(rows, req.intParam("page", 1), req.intParam("pagesize", 10)));
	}

	/** 1 if the user filed the appeal, 2 if it is against him, 0 otherwise. */
	private static int party(JSONObject a, String userid) {
		return a.optString("filer").equals(userid) ? 1 : a.optString("respondent").equals(userid) ? 2 : 0;
	}

	/** The appeal if it is still open and the user is one of its parties, else null. */
	private static JSONObject openAppeal(StubState st, String id, String userid) {
		JSONObject a = st.find("appeals", "id", id);
		return a == null || a.optInt("isdo") != 0 || party(a, userid) == 0 ? null : a;
	}

	/** Adds a word by the author (1 filer, 2 respondent, 3 platform); only the user has seen it. */
	private static void word(JSONObject a, String userid, int author, String content) throws Exception {
		a.getJSONArray("words").put(new JSONObject().put("dotime", StubState.now()).put("content", content)
				.put("author", author).put("userid", userid));
		seenBy(a, userid, true);
	}

	private static void seenBy(JSONObject a, String userid, boolean only) throws Exception {
		if (only) {
			a.put("seen_by", new JSONArray());
		}
		if (!seen(a, userid)) {
			a.getJSONArray("seen_by").put(userid);
		}
	}

	private static boolean seen(JSONObject a, String userid) {
		JSONArray seen = a.optJSONArray("seen_by");
		for (int i = 0; i < seen.length(); i++) {
			if (seen.optString(i).equals(userid)) {
				return true;
			}
		}
		return false;
	}

	/** Finishes the appeal: its order is no longer under appeal. */
	private static JSONObject close(StubState st, JSONObject a, String userid) throws Exception {
		a.put("isdo", 1);
		seenBy(a, userid, true);
		JSONObject order = st.find("orders", "orderid", a.optString("orderid"));
		order.put("is_appealing", 0);
		return order;
	}
}
