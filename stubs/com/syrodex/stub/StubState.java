package com.syrodex.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stub's in-memory state: tables of JSON rows seeded from seed.txt (one "table {json}" per
 * line; a date "today" becomes the day the stub starts), the uploaded files, and the SMS codes it pretends to send.
 */
public class StubState {

	public final Map<String, List<JSONObject>> tables = new LinkedHashMap<String, List<JSONObject>>();
	public final Map<String, String> smsCodes = new LinkedHashMap<String, String>();
	private final File uploadRoot;

	public StubState() throws Exception {
		uploadRoot = Files.createTempDirectory("stub-uploads").toFile();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				StubState.class.getResourceAsStream("/seed.txt"), StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int sp = line.indexOf(' ');
			JSONObject row = new JSONObject(line.substring(sp + 1));
			if ("today".equals(row.optString("date"))) {
				row.put("date", today());
			}
			rows(line.substring(0, sp)).add(row);
			placeholders(row);
		}
		in.close();
	}

	/** A seeded picture path gets a plain image, so that the app can load it. */
	private void placeholders(Object value) throws Exception {
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			for (java.util.Iterator<String> it = o.keys(); it.hasNext();) {
				placeholders(o.get(it.next()));
			}
		} else if (value instanceof JSONArray) {
			JSONArray arr = (JSONArray) value;
			for (int i = 0; i < arr.length(); i++) {
				placeholders(arr.get(i));
			}
		} else if (value instanceof String) {
			for (String part : ((String) value).split(",")) {
				if (part.startsWith("./Uploads/") && (part.endsWith(".png") || part.endsWith(".jpg"))) {
					File f = new File(uploadRoot, part.substring(2));
					if (!f.exists()) {
						f.getParentFile().mkdirs();
						BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
						java.awt.Graphics g = img.getGraphics();
						g.setColor(new Color(Math.abs(part.hashCode()) & 0xffffff));
						g.fillRect(0, 0, 64, 64);
						ImageIO.write(img, part.endsWith(".png") ? "png" : "jpg", f);
					}
				}
			}
		}
	}

	public List<JSONObject> rows(String table) {
		List<JSONObject> rows = tables.get(table);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			tables.put(table, rows);
		}
		return rows;
	}

	/** The first row whose field has the value (compared as text), or null. */
	public JSONObject find(String table, String field, Object value) {
		for (JSONObject row : rows(table)) {
			if (value != null && row.has(field) && row.optString(field).equals(String.valueOf(value))) {
				return row;
			}
		}
		return null;
	}

	/** Every row whose field has the value. */
	public List<JSONObject> where(String table, String field, Object value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : rows(table)) {
			if (value != null && row.has(field) && row.optString(field).equals(String.valueOf(value))) {
				found.add(row);
			}
		}
		return found;
	}

	/** Adds a row; it gets the next free numeric id (as text) under idField unless it has one. */
	public JSONObject insert(String table, String idField, JSONObject row) throws Exception {
		if (!row.has(idField)) {
			long max = 0;
			for (JSONObject r : rows(table)) {
				try {
					max = Math.max(max, Long.parseLong(r.optString(idField)));
				} catch (NumberFormatException ignored) {
				}
			}
			row.put(idField, String.valueOf(max + 1));
		}
		rows(table).add(row);
		return row;
	}

	/** A page (1-based) of rows, as the app's lists ask for them. */
	public static JSONArray page(List<JSONObject> rows, int page, int pageSize) {
		JSONArray out = new JSONArray();
		for (int i = Math.max(0, (page - 1) * pageSize); i < rows.size() && i < page * pageSize; i++) {
			out.put(rows.get(i));
		}
		return out;
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** Keeps an uploaded file; the path it answers is what the app stores and shows. */
	public String saveUpload(StubServer.Upload upload) throws Exception {
		String name = upload.filename == null ? "" : upload.filename;
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg";
		String path = "./Uploads/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
				+ UUID.randomUUID().toString().replace("-", "") + ext;
		store(path, upload.bytes);
		return path;
	}

	/** Keeps the bytes under a path like ./Uploads/apk/x.apk, so that GET serves them. */
	public void store(String path, byte[] bytes) throws Exception {
		File f = new File(uploadRoot, path.substring(2));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	/** The stored file under a path like Uploads/20261215/x.jpg, or null. */
	public File uploaded(String rel) {
		File f = new File(uploadRoot, rel);
		try {
			if (rel.contains("..") || !f.isFile()) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		return f;
	}
}
