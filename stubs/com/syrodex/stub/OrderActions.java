package com.syrodex.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The stub's actions on accepted orders (c=index): the user's orders by kind, state and keyword,
 * cancelling one still pending, and confirming receipt with the review screenshots.
 */
public class OrderActions {

	private static final String[] CANCEL_REASONS = { "找不到商品", "不想做了", "其他原因" };

	static void register(StubServer s) {
		StubState st = s.state;
		s.on("index", "getusermissionlist", req -> {
			boolean browse = "1".equals(req.param("datatype"));
			int state = req.intParam("orderstate", 6);
			String keyword = req.param("keyword");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject order : st.where("orders", "userid", req.param("userid"))) {
				JSONObject row = TaskActions.orderRow(st, order);
				int type = row.optInt("missiontype");
				if ((type >= 5) == browse && (state == 6 || order.optInt("orderstate") == state)
						&& (keyword == null || row.optString("orderid").contains(keyword)
								|| row.optString("shopname").contains(keyword) || row.optString("missionname").contains(keyword))) {
					rows.add(row);
				}
			}
			rows.sort((a, b) -> Long.compare(b.optLong("ordertime"), a.optLong("ordertime")));
			return StubServer.ok("", StubState.page(rows, req.intParam("page", 1), req.intParam("pagesize", 10)));
		});
		s.on("index", "cancelOrder", req -> {
			JSONObject order = st.find("orders", "orderid", req.param("orderid"));
			int reason = req.intParam("cancelreason", 3);
			if (order == null) {
				return StubServer.fail("订单不存在");
			} else if (order.optInt("orderstate") != 0) {
				return StubServer.fail("只有待操作的订单可以撤销");
			}
			order.put("orderstate", 5).put("canceltime", StubState.now())
					.put("cancelreason", CANCEL_REASONS[reason >= 1 && reason <= 3 ? reason - 1 : 2]);
			JSONObject m = st.find("missions", "id", order.optString("missionid"));
			m.put("missionnum_can", m.optInt("missionnum_can") + 1);
			JSONObject account = st.find("accounts", "id", order.optString("accountid"));
			if (account != null) {
				account.put("hascount", account.optInt("hascount") + 1);
			}
			return StubServer.ok("订单已取消", new JSONObject());
		});
		s.on("index", "comfirmcoms", req -> {
			JSONObject order = st.find("orders", "orderid", req.param("orderid"));
			if (order == null) {
				return StubServer.fail("订单不存在");
			} else if (order.optInt("orderstate") != 2) {
				return StubServer.fail("该订单不能确定收货和好评");
			}
			JSONObject clips = order.getJSONObject("recomentpic");
			if (!clips.has("review_clip_1") || !clips.has("review_clip_2")) {
				return StubServer.fail("请先上传两张好评截图");
			}
			order.put("orderstate", 3).put("comtime", StubState.now());
			return StubServer.ok("确认收货成功", new JSONObject());
		});
	}
}
