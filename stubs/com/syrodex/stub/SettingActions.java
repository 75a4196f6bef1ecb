package com.syrodex.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The stub's settings and static pages: the about and help pages, the app version and its APK. */
public class SettingActions {

	static void register(StubServer s) throws Exception {
		s.on("wapapp", "about", req -> new StubServer.Page("<html><head><meta charset=\"utf-8\"></head><body>"
				+ "<h3>任务平台</h3><p>版本 1.0</p><p>客服QQ：800012345</p></body></html>"));
		s.on("index", "helpIndex", req -> new StubServer.Page("<html><head><meta charset=\"utf-8\"></head><body>"
				+ "<h3>帮助中心</h3><p><a href=\"http://203.0.113.10/index.php?m=home&c=wapapp&a=about\">关于我们</a></p>"
				+ "<p>客服电话：<a href=\"tel:4001234567\">400-123-4567</a></p></body></html>"));
		s.on("index", "appUpdate", req -> StubServer.ok("", s.state.rows("app").get(0)));
		makeApk(s.state, s.state.rows("app").get(0).getString("download"));
	}

	/** Writes a stand-in APK (a zip of 64 KB) at the app row's download path, so that it is served. */
	private static void makeApk(StubState state, String download) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(buf);
		zip.setLevel(0);
		zip.putNextEntry(new ZipEntry("assets/stub.txt"));
		byte[] line = "stand-in APK served by the stub\n".getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < 2048; i++) {
			zip.write(line);
		}
		zip.close();
		state.store(download, buf.toByteArray());
	}
}
