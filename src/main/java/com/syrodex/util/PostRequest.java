/*
 * Wraps a form POST for the shared Volley queue. Volley takes the fields from getParams, decodes
 * the body in parseNetworkResponse on its worker thread, then passes the text to deliverResponse
 * on the main thread.
 */
package com.syrodex.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley POST of form fields in UTF-8. The answer is read as UTF-8 text and handed to the
 * listener on the main thread; errors go to the same listener.
 */
public class PostRequest extends Request<String> {

	private final Map<String, String> params;
	private final ResponseListener<String> listener;

	public PostRequest(String url, Map<String, String> params, ResponseListener<String> listener) {
		super(Method.POST, url, listener);
		this.params = params;
		this.listener = listener;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley form-encodes this map into the body; a null or empty map sends no body.
		return params;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String text;
		try {
			// The charset comes from the Content-Type header, with UTF-8 used when the header
			// names none; a charset Java cannot decode falls back to the platform default.
			text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			text = new String(response.data);
		}
		return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
