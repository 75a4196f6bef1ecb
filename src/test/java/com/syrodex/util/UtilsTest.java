/*
 * Pins how the pure helpers in Utils behave. These are the tolerant JSON getters, the success
 * check on response envelopes, dotted version comparison, picking one field from each element of a
 * JSON array, and building image URLs. Most assertions cover null, missing or mistyped input,
 * where the helpers return a default instead of throwing.
 */
package com.syrodex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void jsonGettersTolerateNullMissingAndMistypedValues() throws Exception {
		JSONObject json = new JSONObject("{\"id\":10001,\"state\":\"2\",\"money\":\"3.5\",\"ok\":\"true\","
				+ "\"user\":{\"name\":\"a\"},\"list\":[1],\"text\":\"x\",\"none\":null}");
		assertNull(Utils.getStringValueInJSON(null, "id"));
		assertNull(Utils.getStringValueInJSON(json, "missing"));
		assertEquals("10001", Utils.getStringValueInJSON(json, "id"));
		// A JSON null reads as the string "null", unlike a missing key, which reads as Java null.
		assertEquals("null", Utils.getStringValueInJSON(json, "none"));
		// The string "2" converts to the int 2, while non-numeric text gives 0.
		assertEquals(2, Utils.getIntValueInJSON(json, "state"));
		assertEquals(0, Utils.getIntValueInJSON(json, "text"));
		assertEquals(0, Utils.getIntValueInJSON(null, "state"));
		assertEquals(10001L, Utils.getLongValueInJSON(json, "id"));
		assertEquals(3.5, Utils.getDoubleValueInJSON(json, "money"), 0);
		assertEquals(0, Utils.getDoubleValueInJSON(json, "missing"), 0);
		assertTrue(Utils.getBooleanValueInJSON(json, "ok"));
		assertFalse(Utils.getBooleanValueInJSON(null, "ok"));
		// A value of the wrong type gives null instead of an exception.
		assertNull(Utils.getJSONObjectInJSON(json, "text"));
		assertNull(Utils.getJSONArrayInJSON(json, "user"));
		assertNull(Utils.getJSONObjectInJSON(null, "user"));
		assertEquals(1, Utils.getJSONArrayInJSON(json, "list").length());
		assertEquals(2, Utils.getIntValueInJSONString("{\"state\":2}", "state"));
		// A string that does not parse as JSON gives null.
		assertNull(Utils.getStringValueInJSONString("not json", "id"));
	}

	@Test
	public void nestedObjectIsTheLiveOneSoChangesAreShared() throws Exception {
		JSONObject login = new JSONObject("{\"data\":{\"userpic\":\"\"}}");
		Utils.getJSONObjectInJSON(login, "data").put("userpic", "file:///a.jpg");
		// The getter returns the same nested instance, so writes made through it change the parent
		// object.
		assertSame(login.getJSONObject("data"), Utils.getJSONObjectInJSON(login, "data"));
		assertEquals("file:///a.jpg", login.getJSONObject("data").getString("userpic"));
	}

	@Test
	public void successIsACodeOfZeroOrMore() throws Exception {
		assertTrue(Utils.isSuccessful(new JSONObject("{\"code\":0}")));
		// A code sent as the string "1" is parsed as a number. A missing code, a negative one or a
		// null object counts as failure.
		assertTrue(Utils.isSuccessful(new JSONObject("{\"code\":\"1\"}")));
		assertFalse(Utils.isSuccessful(new JSONObject("{\"code\":-1}")));
		assertFalse(Utils.isSuccessful(new JSONObject("{\"message\":\"x\"}")));
		assertFalse(Utils.isSuccessful(null));
	}

	@Test
	public void versionsCompareByNumberPartByPart() {
		// Parts compare as numbers, so 10 beats 9 even though "1.10" sorts below "1.9" as text. An
		// extra part makes "2.0.1" greater than "2.0", but "1.0" is not greater than "1.0.0".
		assertTrue(Utils.isOneGreatTwo("1.10", "1.9", "\\."));
		assertTrue(Utils.isOneGreatTwo("2.0.1", "2.0", "\\."));
		assertFalse(Utils.isOneGreatTwo("1.0", "1.0.0", "\\."));
		assertFalse(Utils.isOneGreatTwo("1.2", "1.3", "\\."));
		assertFalse(Utils.isOneGreatTwo(null, "1.0", "\\."));
	}

	@Test
	public void namesAreTheFieldOfEachElement() throws Exception {
		JSONArray arr = new JSONArray("[{\"province\":\"浙江\"},{\"city\":\"x\"},{\"province\":\"广东\"}]");
		// An element without the key yields an empty string, which keeps positions aligned with
		// the array. A null array yields an empty result.
		assertArrayEquals(new String[] { "浙江", "", "广东" }, Utils.getNames(arr, "province"));
		assertEquals(0, Utils.getNames(null, "province").length);
	}

	@Test
	public void imagePathsDropTheirFirstSegmentUnderTheServerRoot() {
		// The leading "." segment is dropped and the rest is placed under the server root, while
		// file: URLs pass through unchanged.
		assertEquals("http://203.0.113.10/Uploads/a.jpg", Utils.getRightUrl("./Uploads/a.jpg"));
		assertEquals("file:///sdcard/a.jpg", Utils.getRightUrl("file:///sdcard/a.jpg"));
		// A decimal counts as numeric, and null does not.
		assertTrue(Utils.isNumeric("12.50"));
		assertFalse(Utils.isNumeric(null));
	}
}
