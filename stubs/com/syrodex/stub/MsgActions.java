package com.syrodex.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stub's message actions: a user's conversations (one row per counterpart), one conversation
 * page by page, and sending a message.
 */
public class MsgActions {

	static void register(StubServer s) {
		StubState st = s.state;
		s.on("index", "getmsglist", req -> {
			String userid = req.param("userid");
			Map<String, JSONObject> byOther = new LinkedHashMap<String, JSONObject>();
			for (JSONObject m : newestFirst(st, userid, null)) {
				boolean mine = m.optString("postuserid").equals(userid);
				String other = mine ? m.optString("touserid") : m.optString("postuserid");
				JSONObject row = byOther.get(other);
				if (row == null) {
					row = new JSONObject().put("adminuserid", other).put("touserid", userid).put("content", m.optString("content"))
							.put("addtime", m.optLong("addtime")).put("is_new", 0).put("postmsguserhead", avatar(st, other));
					byOther.put(other, row);
				}
				if (!mine && m.optInt("is_read") == 0) {
					row.put("is_new", 1);
				}
			}
			return StubServer.ok("", StubState.page(new ArrayList<JSONObject>(byOther.values()),
					req.intParam("page", 1), req.intParam("pagesize", 10)));
		});
		s.on("index", "getmsgdetaillist", req -> {
			String userid = req.param("userid");
			JSONArray newest = StubState.page(newestFirst(st, userid, req.param("adminuserid")),
					req.intParam("page", 1), req.intParam("pagesize", 10));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = newest.length() - 1; i >= 0; i--) {
				JSONObject m = newest.getJSONObject(i);
				boolean mine = m.optString("postuserid").equals(userid);
				if (!mine) {
					m.put("is_read", 1);
				}
				rows.add(new JSONObject().put("isme", mine ? 1 : 0).put("content", m.optString("content"))
						.put("addtime", m.optLong("addtime")).put("postmsguserhead", avatar(st, m.optString("postuserid"))));
			}
			return StubServer.ok("", new JSONArray(rows));
		});
		s.on("index", "postmsg", req -> {
			String content = req.param("content");
			if (content == null || content.trim().isEmpty()) {
				return StubServer.fail("消息内容不能为空");
			} else if (req.param("postuserid") == null || st.find("users", "id", req.param("touserid")) == null) {
				return StubServer.fail("接收人不存在");
			}
			st.insert("messages", "id", new JSONObject().put("postuserid", req.param("postuserid"))
					.put("touserid", req.param("touserid")).put("content", content).put("addtime", StubState.now()).put("is_read", 0));
			return StubServer.ok("发送成功", new JSONObject());
		});
	}

	/** The user's messages, with one counterpart only unless other is null, newest first. */
	private static List<JSONObject> newestFirst(StubState st, String userid, String other) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject m : st.rows("messages")) {
			String from = m.optString("postuserid"), to = m.optString("touserid");
			if ((from.equals(userid) && (other == null || to.equals(other)))
					|| (to.equals(userid) && (other == null || from.equals(other)))) {
				found.add(m);
			}
		}
		Collections.reverse(found);
		found.sort((a, b) -> Long.compare(b.optLong("addtime"), a.optLong("addtime")));
		return found;
	}

	private static String avatar(StubState st, String userid) {
		JSONObject user = st.find("users", "id", userid);
		return user == null ? "" : user.optString("userpic");
	}
}
