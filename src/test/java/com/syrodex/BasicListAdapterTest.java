/*
 * Checks BasicListAdapter's row handling through a minimal subclass that reads the inherited
 * infoItems: appending and prepending the JSON array found under a key, the count of rows the last
 * call added, clearing, and one notifyDataSetChanged per call.
 */
package com.syrodex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasicListAdapterTest {

	/**
	 * Counts notifyDataSetChanged calls instead of notifying observers, and lists the row ids in
	 * order.
	 */
	private static class Rows extends BasicListAdapter {
		int notified;

		Rows() {
			super(RuntimeEnvironment.getApplication());
		}

		public int getCount() {
			return infoItems.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

		public void notifyDataSetChanged() {
			notified++;
		}

		String ids() {
			StringBuilder b = new StringBuilder();
			for (JSONObject o : infoItems) {
				b.append(o.optString("id"));
			}
			return b.toString();
		}
	}

	@Test
	public void addPrependClearAndNewRowCount() throws Exception {
		Rows rows = new Rows();
		rows.addInfoJson(new JSONObject("{\"data\":[{\"id\":1},{\"id\":2}]}"), "data");
		assertEquals("12", rows.ids());
		assertEquals(2, rows.getNewDataCount());
		rows.addTopInfoJson(new JSONObject("{\"list\":[{\"id\":3},{\"id\":4},{\"id\":5}]}"), "list");
		// Prepended rows keep their own order ahead of the old ones: 3, 4, 5, then 1, 2.
		assertEquals("34512", rows.ids());
		assertEquals(3, rows.getNewDataCount());
		// With no array under the key, nothing is added and the new-row count drops to 0.
		rows.addInfoJson(new JSONObject("{\"code\":0}"), "data");
		assertEquals(0, rows.getNewDataCount());
		assertEquals("34512", rows.ids());
		rows.clearData();
		assertEquals(0, rows.getCount());
		// Four calls, four notifications, including the call that added nothing.
		assertEquals(4, rows.notified);
	}
}
