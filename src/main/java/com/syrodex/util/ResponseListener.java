/*
 * Combines Volley's error and success callbacks, so the one object handed to PostRequest handles
 * both outcomes.
 */
package com.syrodex.util;

import com.android.volley.Response;

public interface ResponseListener<T>  extends Response.ErrorListener, Response.Listener<T> {
}
