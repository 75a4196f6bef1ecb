/*
 * Static helpers shared across the app. The JSON getters treat a null object or key as absent and
 * return null, 0 or false instead of throwing. The HTTP helpers share open, read and copy, block
 * the calling thread, and return the parsed JSON answer or null on any failure. The rest cover
 * version comparison, image paths, rounded bitmaps, the MAC address and the image cache folder.
 */
package com.syrodex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers: null-safe JSON getters, the synchronous HTTP calls the screens make on their
 * background threads, and small image, version and cache helpers.
 */
public class Utils {

	public static final String Server_Root = "http://203.0.113.10/";

	/**
	 * In milliseconds: ten seconds to connect and twenty to wait for data, used by both POST
	 * helpers.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	public static String getStringValueInJSON(JSONObject json, String key) {
		// An absent key gives null, but a key that is present is returned as text whatever its
		// JSON type, so the number 5 comes back as "5".
		if (json == null || key == null || !json.has(key)) {
			return null;
		}
		return json.optString(key);
	}

	/** The nested object itself, so that changes made to it are seen by every holder. */
	public static JSONObject getJSONObjectInJSON(JSONObject json, String key) {
		return json == null || key == null ? null : json.optJSONObject(key);
	}

	public static JSONArray getJSONArrayInJSON(JSONObject json, String key) {
		return json == null || key == null ? null : json.optJSONArray(key);
	}

	public static int getIntValueInJSON(JSONObject json, String key) {
		return json == null || key == null ? 0 : json.optInt(key);
	}

	public static long getLongValueInJSON(JSONObject json, String key) {
		return json == null || key == null ? 0 : json.optLong(key);
	}

	public static double getDoubleValueInJSON(JSONObject json, String key) {
		// The default of 0 keeps a missing or non-numeric value from coming back as NaN.
		return json == null || key == null ? 0 : json.optDouble(key, 0);
	}

	public static boolean getBooleanValueInJSON(JSONObject json, String key) {
		return json != null && key != null && json.optBoolean(key);
	}

	public static int getIntValueInJSONString(String jsonText, String key) {
		return getIntValueInJSON(parse(jsonText), key);
	}

	public static String getStringValueInJSONString(String jsonText, String key) {
		return getStringValueInJSON(parse(jsonText), key);
	}

	/**
	 * Malformed text gives null, which the getters above treat as absent:
	 * getIntValueInJSONString("oops", "x") is 0.
	 */
	private static JSONObject parse(String jsonText) {
		try {
			return jsonText == null ? null : new JSONObject(jsonText);
		} catch (Exception e) {
			return null;
		}
	}

	/** Each element's field, in order, for a Spinner's adapter. */
	public static String[] getNames(JSONArray arr, String field) {
		if (arr == null) {
			return new String[0];
		}
		String[] names = new String[arr.length()];
		for (int i = 0; i < names.length; i++) {
			String name = getStringValueInJSON(arr.optJSONObject(i), field);
			names[i] = name == null ? "" : name;
		}
		return names;
	}

	/** Success is a code of 0 or more, as in CommonActivity.isSuccessful. */
	public static boolean isSuccessful(JSONObject json) {
		// A missing code counts as failure even though getIntValueInJSON would read it as 0; codes
		// 0 and 3 succeed, and -1 fails.
		return json != null && json.has("code") && getIntValueInJSON(json, "code") >= 0;
	}

	public static boolean isNumeric(String value) {
		// After trimming it accepts an optional minus, digits and an optional decimal part: "12"
		// and " -3.5 " pass, while "1e5", ".5" and "" do not.
		return value != null && value.trim().matches("-?\\d+(\\.\\d+)?");
	}

	/** True when version one is greater than version two, compared part by part as numbers. */
	public static boolean isOneGreatTwo(String one, String two, String splitRegex) {
		if (one == null || two == null) {
			return false;
		}
		// splitRegex is a regular expression, so a dot separator must be passed as "\\."; a plain
		// "." matches every character.
		String[] a = one.trim().split(splitRegex);
		String[] b = two.trim().split(splitRegex);
		// Missing or non-numeric parts count as 0. "1.10" beats "1.9" because 10 > 9, while "1.0"
		// against "1" is equal, so the answer is false.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			long x = i < a.length && isNumeric(a[i]) ? Long.parseLong(a[i].trim()) : 0;
			long y = i < b.length && isNumeric(b[i]) ? Long.parseLong(b[i].trim()) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	/**
	 * The app's image-path rule: a server path loses its first segment and goes under the root;
	 * a local file or a whole web address stays as it is.
	 */
	public static String getRightUrl(String path) {
		// The "http" prefix also covers https addresses.
		if (path == null || path.startsWith("file://") || path.startsWith("http")) {
			return path;
		}
		// Everything up to the first slash is dropped, so "a/b/c.jpg" becomes the root followed by
		// "b/c.jpg". A path with no slash is kept whole, because indexOf gives -1.
		return Server_Root + path.substring(path.indexOf("/") + 1);
	}

	public static int getIndexOfArray(String[] arr, String value) {
		if (arr != null) {
			for (int i = 0; i < arr.length; i++) {
				if (arr[i] != null && arr[i].equals(value)) {
					return i;
				}
			}
		}
		// A value that is not found, or a null array, also gives 0, which looks the same as a
		// match at the first position.
		return 0;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps the source pixels only where the rounded rectangle was drawn, which trims
		// the corners to transparent in the ARGB_8888 output; the input bitmap is left unchanged.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** The MAC address busybox's ifconfig reports, or null. */
	public static String getLocalMacAddressFromBusybox() {
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "busybox", "ifconfig" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				int pos = line.indexOf("HWaddr");
				if (pos >= 0) {
					// 6 is the length of "HWaddr", so the trimmed rest of the first such line is
					// returned as the address.
					return line.substring(pos + 6).trim();
				}
			}
		} catch (Exception e) {
			// exec throws when busybox is absent; that case and output with no HWaddr line both
			// give null.
			Log.d("Utils", "no busybox: " + e);
		}
		return null;
	}

	/** The image cache, as the image loader is set up in SyrodexApplication. */
	public static File getCacheDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "/xingwang/images/");
		// mkdirs runs on every call, so the folder is recreated if it has been removed; its result
		// is not checked.
		dir.mkdirs();
		return dir;
	}

	public static void clearCache() {
		deleteContents(getCacheDir());
	}

	/**
	 * Each folder is emptied depth first before its own delete, since File.delete fails on a
	 * folder that still has entries; the top folder itself is kept.
	 */
	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteContents(f);
				}
				f.delete();
			}
		}
	}

	/** The JSON answer to a POST without parameters, or null. */
	public static JSONObject getContent(String url) {
		return url == null ? null : postInfo(url, new HashMap<String, String>());
	}

	/** A synchronous form POST; the parsed answer, or null on any failure. */
	public static JSONObject postInfo(String url, Map<String, String> params) {
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				// Fields are joined as k=v&k=v in the map's iteration order, each part
				// URL-encoded: {name: "a b"} gives "name=a+b", and a null value is sent as empty.
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection conn = open(url, "application/x-www-form-urlencoded; charset=UTF-8");
			conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
			return read(conn);
		} catch (Exception e) {
			// Any exception ends here and gives null, including an answer that is not a JSON
			// object.
			Log.d("Utils", "postInfo " + url + ": " + e);
			return null;
		}
	}

	/** A synchronous multipart POST of the fields and of each file (field name to absolute path). */
	public static JSONObject postInfoWithFile(String url, Map<String, String> params, Map<String, String> files) {
		String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
		try {
			HttpURLConnection conn = open(url, "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (Map.Entry<String, String> e : files.entrySet()) {
					// A field whose path is null is skipped; a path that cannot be opened throws,
					// and the whole upload then gives null.
					if (e.getValue() == null) {
						continue;
					}
					File file = new File(e.getValue());
					// Only the file's last path segment is sent as the filename, and every file is
					// sent as application/octet-stream.
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
							+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
							.getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					copy(in, out);
					in.close();
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			return read(conn);
		} catch (Exception e) {
			Log.d("Utils", "postInfoWithFile " + url + ": " + e);
			return null;
		}
	}

	private static HttpURLConnection open(String url, String contentType) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", contentType);
		return conn;
	}

	private static JSONObject read(HttpURLConnection conn) throws Exception {
		// Status 400 and above is read from the error stream, so a JSON error body still comes
		// back parsed; an empty body makes the JSONObject constructor throw.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			copy(in, bytes);
			in.close();
		}
		conn.disconnect();
		return new JSONObject(bytes.toString("UTF-8"));
	}

	private static void copy(InputStream in, java.io.OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at the end of the stream, which ends the loop; up to 8 KB is copied on
		// each pass.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
