/*
 * Holds a list's rows as JSON objects and lets subclasses draw them. Callers pass a server answer
 * and the name of its array field. The rows are either appended, for paging, or put on top, for a
 * refresh. Each add reports its row count through getNewDataCount until the next add. Row images
 * go through setImageToUI, which shares one display setup that uses a profile icon as placeholder.
 */
package com.syrodex;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.syrodex.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The base of the app's list adapters: rows are the JSON objects of the server's list answers. */
public abstract class BasicListAdapter extends BaseAdapter {

	protected Context context;
	/**
	 * The adapter's rows in display order; only addRows and clearData change it here.
	 */
	protected List<JSONObject> infoItems = new ArrayList<JSONObject>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;
	protected SimpleDateFormat timeF = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	protected SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Set from outside through setHead_index; nothing in this class reads it.
	 */
	protected int head_index = 0;
	/**
	 * Size of the latest add only, not a running total; clearData leaves it unchanged.
	 */
	private int newDataCount = 0;

	public BasicListAdapter(Context context) {
		this.context = context;
		// RGB_565 uses two bytes per pixel instead of four, and EXACTLY scales to the view's size;
		// an empty or failed uri shows the profile icon.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_profile)
				.showImageOnFail(R.drawable.icon_profile)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void setHead_index(int head_index) {
		this.head_index = head_index;
	}

	/** Appends the objects of container[arrayField]. */
	public void addInfoJson(JSONObject container, String arrayField) {
		addRows(container, arrayField, false);
	}

	/** Puts the objects of container[arrayField] above the rows already shown, in their order. */
	public void addTopInfoJson(JSONObject container, String arrayField) {
		addRows(container, arrayField, true);
	}

	private void addRows(JSONObject container, String arrayField, boolean top) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		// Entries that are not objects are skipped, so fewer rows than arr.length() can be stored;
		// a missing array adds nothing.
		JSONArray arr = Utils.getJSONArrayInJSON(container, arrayField);
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject row = arr.optJSONObject(i);
				if (row != null) {
					rows.add(row);
				}
			}
		}
		// Inserting at 0 keeps the batch's own order: with rows [a, b] and batch [x, y], a top add
		// gives [x, y, a, b] and a bottom add gives [a, b, x, y].
		infoItems.addAll(top ? 0 : infoItems.size(), rows);
		// Set even when zero, so a caller paging on getNewDataCount sees that an empty answer
		// brought nothing.
		newDataCount = rows.size();
		notifyDataSetChanged();
	}

	public void clearData() {
		infoItems.clear();
		notifyDataSetChanged();
	}

	/** How many rows the last add brought. */
	public int getNewDataCount() {
		return newDataCount;
	}

	/** Shows a server image path (or a file:// uri); blank and "null" leave the view as it is. */
	public void setImageToUI(String imgUrl, ImageView iv) {
		// The literal text null from the server counts as no image, and so does blank text; the
		// view then keeps whatever it showed before.
		if (imgUrl != null && !imgUrl.equalsIgnoreCase("null") && !imgUrl.trim().equals("")) {
			imageLoader.displayImage(Utils.getRightUrl(imgUrl), iv, options, null);
		}
	}
}
