package com.syrodex.stub;

import java.util.List;

import org.json.JSONObject;

/** The stub's account actions: bound accounts, the ID and bank card, the banks and regions to choose from. */
public class AccountActions {

	static void register(StubServer s) {
		StubState st = s.state;
		s.on("user", "getbandlist", req -> {
			List<JSONObject> rows = st.where("accounts", "userid", req.param("userid"));
			rows.removeIf(a -> !a.optString("accounttype").equals(req.param("accounttype")));
			return StubServer.ok("", StubState.page(rows, 1, 9));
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
		s.on("index", "getbanks", req -> StubServer.ok("", StubState.page(st.rows("banks"), 1, 100)));
		s.on("index", "getProvinces", req -> StubServer.ok("", StubState.page(st.rows("provinces"), 1, 100)));
		s.on("index", "getCities", req -> StubServer.ok("",
				StubState.page(st.where("cities", "provinceid", req.param("provinceid")), 1, 100)));
		s.on("index", "getAreas", req -> StubServer.ok("",
				StubState.page(st.where("areas", "cityid", req.param("cityid")), 1, 100)));
	}
}
