package com.syrodex.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stub's task actions (c=index): the open tasks of a type and their counts, a task's detail,
 * taking a task and its agreement, an order's whole detail, the screenshot uploads, the shop check,
 * submitting an order, and the example pages (c=wapapp&a=example).
 */
public class TaskActions {

	static void register(StubServer s) {
		StubState st = s.state;
		s.on("index", "getmissionlist", req -> StubServer.ok("", StubState.page(
				openMissions(st, req.param("userid"), req.param("missiontype")), req.intParam("page", 1), req.intParam("pagesize", 10))));
		s.on("index", "getIsHaveNewTask", req -> {
			JSONArray counts = new JSONArray();
			for (int type = 0; type <= 6; type++) {
				counts.put(new JSONObject().put("missiontype", type).put("num", openMissions(st, req.param("userid"), String.valueOf(type)).size()));
			}
			return StubServer.ok("", counts);
		});
		s.on("index", "getmissioninfo", req -> {
			JSONObject m = st.find("missions", "id", req.param("id"));
			return m == null ? StubServer.fail("任务不存在") : StubServer.ok("", m);
		});
		s.on("index", "doorder", req -> {
			String userid = req.param("userid");
			JSONObject m = st.find("missions", "id", req.param("missionid"));
			JSONObject account = st.find("accounts", "id", req.param("accountid"));
			if (m == null || m.optInt("missionnum_can") <= 0) {
				return StubServer.fail("该任务已被抢完");
			} else if (account == null || !account.optString("userid").equals(userid) || account.optInt("state") != 1) {
				return StubServer.fail("请选择审核通过的买号");
			} else if (account.optInt("hascount") <= 0) {
				return StubServer.fail("该买号今日接单数已满");
			} else if (openOrder(st, userid, m.optString("id")) != null) {
				return StubServer.fail("您已接过该任务");
			}
			m.put("missionnum_can", m.optInt("missionnum_can") - 1);
			account.put("hascount", account.optInt("hascount") - 1);
			JSONObject order = new JSONObject().put("orderid", String.valueOf(nextOrderId(st))).put("missionid", m.optString("id"))
					.put("userid", userid).put("accountid", account.optString("id")).put("orderstate", 0).put("is_appealing", 0)
					.put("ordertime", StubState.now()).put("sendordertime", 0).put("returntime", 0).put("comtime", 0)
					.put("confirmtime", 0).put("ordermoney", 0).put("commission", m.optString("missionprice"))
					.put("goodspic", new JSONObject()).put("shoppic", new JSONObject()).put("saywordpic", new JSONObject())
					.put("recomentpic", new JSONObject()).put("urlchecked", 0).put("canceltime", 0).put("cancelreason", "");
			st.rows("orders").add(order);
			return StubServer.ok("接单成功", orderRow(st, order));
		});
		s.on("index", "doorderRead", req -> {
			JSONObject order = st.find("orders", "orderid", req.param("orderid"));
			JSONObject m = order == null ? null : st.find("missions", "id", order.optString("missionid"));
			return StubServer.ok("", new JSONObject().put("ps_str", "<h3>接单协议</h3>"
					+ (m == null ? "" : "<p>任务：" + m.optString("missionname") + "</p>")
					+ "<p>1. 请使用接单买号按任务步骤操作，如实上传截图。</p><p>2. 请勿使用信用卡和花呗付款。</p>"
					+ "<p>3. 未完成的任务可在已接任务中撤销。</p>"));
		});
		s.on("index", "checkurl", req -> {
			JSONObject order = userOrder(st, req);
			JSONObject m = order == null ? null : st.find("missions", "id", order.optString("missionid"));
			String url = req.param("url");
			if (m == null || url == null || !url.contains(m.optString("checkkey"))) {
				return new JSONObject().put("code", -1).put("message", "链接不正确，请重新核对").put("data", false);
			}
			order.put("urlchecked", 1);
			return StubServer.ok("链接核对正确", true);
		});
		s.on("index", "sendmoney", req -> {
			JSONObject order = userOrder(st, req);
			if (order == null || order.optInt("orderstate") != 0) {
				return StubServer.fail("当前订单不能提交");
			}
			boolean browse = st.find("missions", "id", order.optString("missionid")).optInt("missiontype") >= 5;
			String typed = req.param("money");
			double money = typed != null && typed.trim().matches("\\d+(\\.\\d+)?") ? Double.parseDouble(typed.trim()) : 0;
			if (!browse && !(money > 0)) {
				return StubServer.fail("请输入正确的实际付款金额");
			}
			order.put("ordermoney", Math.round(money)).put("sendordertime", StubState.now()).put("orderstate", 1);
			return StubServer.ok("任务提交成功", new JSONObject());
		});
		s.on("wapapp", "example", req -> {
			String text = EXAMPLES.get(String.valueOf(req.param("step")));
			return new StubServer.Page("<html><head><meta charset=\"utf-8\"></head><body><h3>示例</h3><p>"
					+ (text == null ? "没有这个示例" : text) + "</p></body></html>");
		});
		s.on("index", "getuserorder", req -> {
			JSONObject order = st.find("orders", "orderid", req.param("orderid"));
			return order == null ? StubServer.fail("订单不存在") : StubServer.ok("", orderDetail(st, order));
		});
		upload(s, "uploadegoospic", "goodspic");
		upload(s, "uploadeshoppic", "shoppic");
		upload(s, "uploadesaywordpic", "saywordpic");
		upload(s, "uploaderecomentpic", "recomentpic");
	}

	/**
	 * An upload action: file category[k] is stored under the text picname[k] in the order's
	 * pictures of that category, replacing an earlier one of that name.
	 */
	private static void upload(StubServer s, String action, String category) {
		StubState st = s.state;
		s.on("index", action, req -> {
			JSONObject order = st.find("orders", "orderid", req.param("orderid"));
			int state = order == null ? -1 : order.optInt("orderstate");
			if (order == null || !order.optString("userid").equals(req.param("userid"))) {
				return StubServer.fail("订单不存在");
			} else if (state < 0 || state > 3 || (category.equals("recomentpic") && state < 2)) {
				return StubServer.fail("当前订单状态不能上传图片");
			}
			int stored = 0;
			for (java.util.Map.Entry<String, StubServer.Upload> file : req.files.entrySet()) {
				String field = file.getKey();
				String picname = req.param("picname" + field.substring(category.length()));
				if (field.startsWith(category + "[") && picname != null) {
					order.getJSONObject(category).put(picname, st.saveUpload(file.getValue()));
					stored++;
				}
			}
			return stored == 0 ? StubServer.fail("没有收到图片") : StubServer.ok("上传成功", new JSONObject());
		});	}

	/** What each example page (c=wapapp&a=example&step=...) tells the user to capture. */
	private static final java.util.Map<String, String> EXAMPLES = java.util.Map.of(
			"1", "第一步：在手机淘宝搜索关键词，截取搜索结果页，再截取两家其他店铺的商品页。",
			"2", "第二步：进入目标店铺，截取店铺内两件商品和目标商品的头部与尾部，第三张和第四张截图相隔3分钟以上。",
			"3", "第三步：与客服聊天后截取聊天记录，下单付款后截取订单付款页。",
			"shop", "核对店铺：复制目标商品的链接，粘贴到输入框后点击核对。");

	/** The order named by orderid when it is the requesting user's, else null. */
	private static JSONObject userOrder(StubState st, StubServer.Req req) {
		JSONObject order = st.find("orders", "orderid", req.param("orderid"));
		return order != null && order.optString("userid").equals(req.param("userid")) ? order : null;
	}

	/** The missions of a type that still have orders to give and on which the user has no open order. */
	static List<JSONObject> openMissions(StubState st, String userid, String missiontype) {
		List<JSONObject> open = new ArrayList<JSONObject>();
		for (JSONObject m : st.where("missions", "missiontype", missiontype)) {
			if (m.optInt("missionnum_can") > 0 && openOrder(st, userid, m.optString("id")) == null) {
				open.add(m);
			}
		}
		return open;
	}

	/** The user's order on the mission that is not finished or cancelled, or null. */
	static JSONObject openOrder(StubState st, String userid, String missionid) {
		for (JSONObject o : st.where("orders", "missionid", missionid)) {
			if (o.optString("userid").equals(userid) && o.optInt("orderstate") < 4) {
				return o;
			}
		}
		return null;
	}

	private static long nextOrderId(StubState st) {
		long max = 0;
		for (JSONObject o : st.rows("orders")) {
			max = Math.max(max, Long.parseLong(o.optString("orderid")));
		}
		return max + 1;
	}

	/** An order joined with its mission and account, every field getuserorder promises. */
	static JSONObject orderDetail(StubState st, JSONObject order) throws Exception {
		JSONObject m = st.find("missions", "id", order.optString("missionid"));
		JSONObject detail = new JSONObject(m.toString());
		detail.remove("id");
		detail.remove("checkkey");
		if (detail.optJSONArray("attachgoods").length() == 0) {
			// The screens show the attached-goods block whenever the field is there.
			detail.remove("attachgoods");
		}
		for (java.util.Iterator<String> it = order.keys(); it.hasNext();) {
			String key = it.next();
			detail.put(key, order.get(key));
		}
		JSONObject account = st.find("accounts", "id", order.optString("accountid"));
		detail.put("accountnum", account == null ? "" : account.optString("accountnum"));
		detail.put("com_canclick", order.optInt("orderstate") == 2 ? 1 : 0);
		return detail;
	}

	/** An order as the lists show it: the order joined with its mission's shop, picture and type. */
	static JSONObject orderRow(StubState st, JSONObject order) throws Exception {
		JSONObject m = st.find("missions", "id", order.optString("missionid"));
		JSONObject row = new JSONObject(order.toString());
		for (String key : new String[] { "missiontype", "missionpayway", "missionname", "missionpic", "shopname", "goodsprice" }) {
			row.put(key, m.get(key));
		}
		return row;
	}
}
