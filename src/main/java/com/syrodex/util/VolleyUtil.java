/*
 * Builds a single RequestQueue lazily. The method is synchronized so that two threads using it for
 * the first time cannot build two queues, and the queue is built on the application context so it
 * keeps no Activity alive.
 */
package com.syrodex.util;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.syrodex.SyrodexApplication;

/** The app's one Volley queue, made on first use from the application context. */
public class VolleyUtil {

	private static RequestQueue requestQueue;

	public static synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(SyrodexApplication.getSharedApplication());
		}
		return requestQueue;
	}
}
