/*
 * Checks the low-level HTTP helpers in Utils and the Volley-based PostRequest against the stub
 * server. capture registers a handler on the test/echo route that keeps the parsed request in
 * captured and replies with a success envelope. That envelope carries the message 收到 and the
 * number of fields received, so each test can compare what was sent with what arrived.
 */
package com.syrodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.syrodex.StubTest;
import com.syrodex.stub.StubServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class NetworkTest extends StubTest {

	private static final String URL = "http://203.0.113.10/index.php?m=home&c=test&a=echo";

	private StubServer.Req captured;

	private void capture() {
		stub.on("test", "echo", req -> {
			captured = req;
			return StubServer.ok("收到", new JSONObject().put("n", req.params.size()));
		});
	}

	@Test
	public void postInfoReachesTheStubWithItsFieldsIntact() throws Exception {
		capture();
		HashMap<String, String> params = new HashMap<String, String>();
		// The space, ampersand and equals sign must be form-encoded, or the stub would split this
		// value into extra fields.
		params.put("username", "张 三&x=1");
		// An empty value must still arrive as a present, empty field.
		params.put("empty", "");
		JSONObject answer = Utils.postInfo(URL, params);
		assertEquals("收到", answer.getString("message"));
		assertEquals("张 三&x=1", captured.params.get("username"));
		assertEquals("", captured.params.get("empty"));
		assertEquals("POST", captured.method);
	}

	@Test
	public void postInfoWithFileSendsFieldsAndFileBytes() throws Exception {
		capture();
		File file = File.createTempFile("shot", ".jpg");
		// The 3000 bytes cycle through every byte value, so any text-mode handling of the upload
		// would alter them.
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(file.toPath(), bytes);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("picname[0]", "goods_1");
		HashMap<String, String> files = new HashMap<String, String>();
		files.put("goodspic[0]", file.getAbsolutePath());
		JSONObject answer = Utils.postInfoWithFile(URL, params, files);
		assertTrue(Utils.isSuccessful(answer));
		assertEquals("goods_1", captured.params.get("picname[0]"));
		assertArrayEquals(bytes, captured.files.get("goodspic[0]").bytes);
		// The multipart part keeps the local file's name as its filename.
		assertEquals(file.getName(), captured.files.get("goodspic[0]").filename);
	}

	@Test
	public void postsAnswerNullWhenNothingAnswers() throws Exception {
		// Port 0 binds a free port, and closing it leaves a port where nothing listens. Pointing
		// http.proxyPort at it makes both requests fail to connect, and both helpers then return
		// null instead of throwing.
		ServerSocket free = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
		free.close();
		assertNull(Utils.postInfo(URL, new HashMap<String, String>()));
		assertNull(Utils.postInfoWithFile(URL, new HashMap<String, String>(), new HashMap<String, String>()));
	}

	@Test
	public void postRequestAnswersOnTheMainThread() throws Exception {
		capture();
		// One-element arrays let the anonymous listener hand its results back to the test.
		final String[] got = new String[1];
		final boolean[] onMain = new boolean[1];
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("keyword", "店铺");
		VolleyUtil.getRequestQueue().add(new PostRequest(URL, params, new ResponseListener<String>() {
			@Override
			public void onResponse(String response) {
				// Records whether the response was delivered on the main looper, which the
				// listener code then uses directly.
				onMain[0] = Looper.myLooper() == Looper.getMainLooper();
				got[0] = response;
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				got[0] = "error " + error;
			}
		}));
		waitUntil(() -> got[0] != null);
		assertEquals("收到", new JSONObject(got[0]).getString("message"));
		assertTrue(onMain[0]);
		// The stub's captured request confirms that the Chinese form value arrived intact.
		assertEquals("店铺", captured.params.get("keyword"));
	}
}
