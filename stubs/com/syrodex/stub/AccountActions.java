package com.syrodex.stub;

import java.util.List;

import org.json.JSONObject;

/**
 * The stub's account actions: the user's avatar, password, level and points (and the rules page),
 * bound accounts, QQ and WeChat, the ID and bank card, the banks and regions to choose from. What
 * a bind screen submits waits for review (state 0); nothing here reviews it.
 */
public class AccountActions {

	static void register(StubServer s) {
		StubState st = s.state;
		s.on("user", "getbandlist", req -> {
			List<JSONObject> rows = st.where("accounts", "userid", req.param("userid"));
			rows.removeIf(a -> !a.optString("accounttype").equals(req.param("accounttype")));
			return StubServer.ok("", StubState.page(rows, req.intParam("page", 1), req.intParam("pagesize", 10)));
		});
		s.on("user", "getbanklist", req -> {
			JSONObject card = st.find("bankcards", "userid", req.param("userid"));
			return StubServer.ok("", card == null ? new JSONObject().put("state", -1) : card);
		});
		s.on("user", "get_idcard_info", req -> {
			JSONObject card = st.find("idcards", "userid", req.param("userid"));
			return StubServer.ok("", card == null ? new JSONObject().put("state", -1) : card);
		});
		s.on("user", "bandbank", req -> {
			String userid = req.param("userid");
			JSONObject card = st.find("bankcards", "userid", userid);
			if (card != null && (card.optInt("state") == 0 || card.optInt("state") == 1)) {
				return StubServer.fail("银行卡已绑定或正在审核");
			}
			for (String key : new String[] { "bankname", "cardname", "bankcard", "bankaddress" }) {
				if (req.param(key) == null) {
					return StubServer.fail("请填写完整的银行卡信息");
				}
			}
			if (card == null) {
				card = st.insert("bankcards", "id", new JSONObject().put("userid", userid));
			}
			for (String key : new String[] { "bankname", "cardname", "bankcard", "bankaddress" }) {
				card.put(key, req.param(key));
			}
			card.put("state", 0).put("checkreason", "");
			return StubServer.ok("提交成功，请等待审核", new JSONObject());
		});
		s.on("user", "getUserinfo", req -> {
			JSONObject user = st.find("users", "id", req.param("userid"));
			if (user == null) {
				return StubServer.fail("用户不存在");
			}
			int score = user.optInt("userscore");
			return StubServer.ok("", new JSONObject().put("userpic", user.optString("userpic"))
					.put("userscore", String.valueOf(score)).put("userlever", "LV" + (score < 100 ? 1 : score < 500 ? 2 : 3)));
		});
		s.on("user", "changeuserinfo", req -> {
			JSONObject user = st.find("users", "id", req.param("id"));
			if (user == null) {
				return StubServer.fail("用户不存在");
			}
			if (req.files.containsKey("userpic")) {
				user.put("userpic", st.saveUpload(req.files.get("userpic")));
				return StubServer.ok("头像已更新", new JSONObject());
			}
			String pwd = req.param("password");
			if (pwd == null || req.param("password_1") == null) {
				return StubServer.fail("请输入新密码并确认");
			} else if (!pwd.equals(req.params.get("password_1"))) {
				return StubServer.fail("两次输入的密码不一致");
			}
			user.put("password", pwd);
			return StubServer.ok("密码已修改", new JSONObject());
		});
		s.on("user", "pointDetail", req -> {
			List<JSONObject> rows = st.where("points", "userid", req.param("userid"));
			rows.sort((a, b) -> Long.compare(b.optLong("dotime"), a.optLong("dotime")));
			return StubServer.ok("", StubState.page(rows, req.intParam("page", 1), req.intParam("pagesize", 10)));
		});
		s.on("wapapp", "pointrules", req -> new StubServer.Page("<html><head><meta charset=\"utf-8\"></head><body>"
				+ "<h3>用户等级规则</h3><p>旺分低于100为LV1，100至499为LV2，500及以上为LV3。</p>"
				+ "<p>完成任务+5分，每日签到+1分，绑定账号+10分。</p></body></html>"));
		s.on("user", "getAccountInfo", req -> {
			JSONObject account = st.find("accounts", "id", req.param("accountid"));
			return account == null ? StubServer.fail("账号不存在") : StubServer.ok("", account);
		});
		s.on("user", "bandaccount", req -> bandAccount(st, req));
		s.on("user", "banduserinfo", req -> {
			JSONObject user = st.find("users", "id", req.param("id"));
			boolean qq = req.params.containsKey("linkQQ");
			String value = req.param(qq ? "linkQQ" : "linkwechat");
			if (user == null) {
				return StubServer.fail("用户不存在");
			} else if (value == null) {
				return StubServer.fail(qq ? "请输入QQ号" : "请输入微信号");
			}
			user.put(qq ? "linkqq" : "linkwechat", value);
			return StubServer.ok("绑定成功", new JSONObject());
		});
		s.on("user", "band_idcard", req -> {
			String userid = req.param("userid");
			JSONObject user = st.find("users", "id", userid);
			JSONObject card = st.find("idcards", "userid", userid);
			if (user == null) {
				return StubServer.fail("用户不存在");
			} else if (card != null && (card.optInt("state") == 0 || card.optInt("state") == 1)) {
				return StubServer.fail("身份证已绑定或正在审核");
			} else if (req.param("realname") == null || req.param("idcard") == null) {
				return StubServer.fail("请输入姓名和身份证号");
			}
			if (card == null) {
				card = new JSONObject().put("userid", userid);
				st.rows("idcards").add(card);
			}
			card.put("state", 0).put("checkreason", "").put("truename", req.param("realname"))
					.put("useridcard", req.param("idcard"));
			for (int i = 0; i < 2; i++) {
				StubServer.Upload pic = req.files.get("cardpic[" + i + "]");
				card.put("cardpic" + i, pic == null ? card.optString("cardpic" + i) : st.saveUpload(pic));
			}
			user.put("truename", req.param("realname")).put("useridcard", req.param("idcard"));
			return StubServer.ok("提交成功，请等待审核", new JSONObject());
		});
		s.on("index", "getbanks", req -> StubServer.ok("", StubState.page(st.rows("banks"), 1, 100)));
		s.on("index", "getProvinces", req -> StubServer.ok("", StubState.page(st.rows("provinces"), 1, 100)));
		s.on("index", "getCities", req -> StubServer.ok("",
				StubState.page(st.where("cities", "provinceid", req.param("provinceid")), 1, 100)));
		s.on("index", "getAreas", req -> StubServer.ok("",
				StubState.page(st.where("areas", "cityid", req.param("cityid")), 1, 100)));
	}

	/**
	 * Binds a Taobao or JD account, or resubmits one: the one named by id, or the user's rejected
	 * account of that type and number (the JD form sends no id). It then waits for review.
	 */
	private static JSONObject bandAccount(StubState st, StubServer.Req req) throws Exception {
		String userid = req.param("userid");
		String num = req.param("accountnum");
		if (num == null || req.param("accountname") == null || req.param("accounttel") == null) {
			return StubServer.fail("请填写完整的账号信息");
		}
		JSONObject account = null;
		if (req.param("id") != null) {
			account = st.find("accounts", "id", req.param("id"));
			if (account == null || !account.optString("userid").equals(userid)) {
				return StubServer.fail("账号不存在");
			}
		} else {
			for (JSONObject a : st.where("accounts", "userid", userid)) {
				if (a.optString("accountnum").equals(num) && a.optInt("state") == 2
						&& a.optString("accounttype").equals(req.param("accounttype"))) {
					account = a;
				}
			}
		}
		for (JSONObject a : st.where("accounts", "accountnum", num)) {
			if (a != account) {
				return StubServer.fail("该账号已绑定");
			}
		}
		if (account == null) {
			account = st.insert("accounts", "id", new JSONObject().put("userid", userid)
					.put("accounttype", req.intParam("accounttype", 0)).put("hascount", 3)
					.put("creditpic", "").put("truenamepic", ""));
		}
		for (String key : new String[] { "accountnum", "accountname", "accounttel", "accountaddress" }) {
			account.put(key, req.params.get(key));
		}
		for (String key : new String[] { "creditpic", "truenamepic" }) {
			if (req.files.containsKey(key)) {
				account.put(key, st.saveUpload(req.files.get(key)));
			}
		}
		account.put("state", 0).put("checkreason", "");
		return StubServer.ok("提交成功，请等待审核", new JSONObject());
	}
}
