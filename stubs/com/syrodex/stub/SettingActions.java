package com.syrodex.stub;

/** The stub's settings and static pages: the about page. */
public class SettingActions {

	static void register(StubServer s) {
		s.on("wapapp", "about", req -> new StubServer.Page("<html><head><meta charset=\"utf-8\"></head><body>"
				+ "<h3>任务平台</h3><p>版本 1.0</p><p>客服QQ：800012345</p></body></html>"));
	}
}
