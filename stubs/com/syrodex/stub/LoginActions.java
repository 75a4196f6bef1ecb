package com.syrodex.stub;

import org.json.JSONObject;

/**
 * The stub's login actions: log in, register (with or without an inviter), reset a password, the
 * registration agreement, and the SMS codes those need. Sending an SMS is a service that can't be
 * had: the stub keeps each code in its state and prints it.
 */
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
		s.on("user", "sendcode", req -> {
			String mobile = req.param("mobile");
			boolean known = st.find("users", "username", mobile) != null;
			if (mobile == null) {
				return StubServer.fail("请输入手机号");
			} else if ("forget".equals(req.param("type")) && !known) {
				return StubServer.fail("该手机号未注册");
			} else if (!"forget".equals(req.param("type")) && known) {
				return StubServer.fail("该手机号已注册");
			}
			String code = String.format("%06d", new java.util.Random().nextInt(1000000));
			st.smsCodes.put(mobile, code);
			System.out.println("[stub] SMS code for " + mobile + ": " + code);
			return StubServer.ok("验证码已发送", new JSONObject());
		});
		s.on("user", "register", req -> {
			String mobile = req.param("username");
			String error = checkCodeAndPasswords(st, mobile, req);
			if (error != null) {
				return StubServer.fail(error);
			}
			if (st.find("users", "username", mobile) != null) {
				return StubServer.fail("该手机号已注册");
			}
			String inviter = req.param("inviter");
			if (inviter != null && st.find("users", "id", inviter) == null) {
				return StubServer.fail("邀请人不存在");
			}
			JSONObject user = new JSONObject().put("username", mobile).put("password", req.param("password"))
					.put("role", "buyer").put("userpic", "").put("linkqq", "").put("linkwechat", "")
					.put("truename", "").put("useridcard", "").put("inviterid", inviter == null ? "" : inviter)
					.put("principal", "0.00").put("commission", "0.00").put("userscore", 0).put("is_compexam", 0)
					.put("registime", StubState.now()).put("deviceid", req.param("deviceid"));
			st.insert("users", "id", user);
			st.smsCodes.remove(mobile);
			return StubServer.ok("注册成功", userObject(st, user));
		});
		s.on("user", "findpwd", req -> {
			String mobile = req.param("mobile");
			String error = checkCodeAndPasswords(st, mobile, req);
			JSONObject user = st.find("users", "username", mobile);
			if (error == null && user == null) {
				error = "该手机号未注册";
			}
			if (error != null) {
				return StubServer.fail(error);
			}
			user.put("password", req.param("password"));
			st.smsCodes.remove(mobile);
			return StubServer.ok("密码已重置", new JSONObject());
		});
		s.on("index", "getRegistRule", req -> StubServer.ok("", "<h3>用户注册使用协议</h3>"
				+ "<p>1. 用户须使用本人手机号注册，并对账号下的一切行为负责。</p>"
				+ "<p>2. 用户须按任务要求如实操作并上传真实截图。</p>"
				+ "<p>3. 平台有权对违规账号冻结处理。</p>"));
	}

	/** Null when the SMS code is the one sent to the mobile and the two passwords are equal and given. */
	private static String checkCodeAndPasswords(StubState st, String mobile, StubServer.Req req) {
		String code = req.param("code");
		if (mobile == null || code == null || !code.equals(st.smsCodes.get(mobile))) {
			return "验证码错误";
		}
		String pwd = req.param("password");
		if (pwd == null || !pwd.equals(req.params.get("password_1"))) {
			return "两次输入的密码不一致";
		}
		return null;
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
		out.put("hidemenu", user.optInt("is_compexam") == 1 && HomeActions.bindingsDone(st, user) ? 1 : 0);
		return out;
	}
}
