package com.syrodex.stub;

import org.json.JSONObject;

/** The stub's user and login actions (c=user): log in. */
public class LoginActions {

	static void register(StubServer s) {
		StubState st = s.state;
		s.on("user", "login", req -> {
			JSONObject user = st.find("users", "username", req.param("username"));
			if (user == null || !user.optString("password").equals(req.params.get("password"))) {
				return StubServer.fail("用户名或密码错误");
			}
			user.put("deviceid", req.params.get("deviceid"));
			return StubServer.ok("登录成功", userObject(st, user));
		});
	}

	/** The user as the app keeps it after logging in. */
	static JSONObject userObject(StubState st, JSONObject user) throws Exception {
		JSONObject out = new JSONObject();
		for (String key : new String[] { "id", "username", "userpic", "linkqq", "linkwechat", "truename", "useridcard" }) {
			out.put(key, user.optString(key));
		}
		boolean signedIn = false;
		for (JSONObject c : st.where("checkins", "userid", user.optString("id"))) {
			signedIn |= c.optString("date").equals(StubState.today());
		}
		out.put("is_signin", signedIn ? 1 : 0);
		out.put("hidemenu", user.optInt("is_compexam") == 1 && user.optInt("is_compband") == 1 ? 1 : 0);
		return out;
	}
}
