/*
 * Singleton that keeps one Volley RequestQueue per application context. getInstance creates it
 * lazily under a lock, and init returns the cached queue or creates and stores a new one. test
 * puts user and pwd into a fresh base parameter map and passes them to post.
 */
package com.syrodex.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class NetCenter {

	private static final String TAG = NetCenter.class.getSimpleName();
	
	private static String timestamp = "";
	
	private static NetCenter mNetCenter;
	
	private static Map<Context, RequestQueue> mRequestMap;
	
	private NetCenter(){
		mRequestMap = new HashMap<Context, RequestQueue>();
	}
	
	/**
	 * Synchronized so two threads cannot both see null and create instances, since each new
	 * instance replaces the static map of queues.
	 */
	public synchronized static NetCenter getInstance(){
		if(mNetCenter == null){
			mNetCenter = new NetCenter();
		}
		return mNetCenter;
	}
	
	public RequestQueue init(Context context){
		// Keying by the application context means every activity passed in maps to the same queue,
		// and the map never holds an activity.
		context = context.getApplicationContext();
		RequestQueue mRequestQueue = mRequestMap.get(context);
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(context);
			mRequestMap.put(context, mRequestQueue);
		}
		return mRequestQueue;
	}
	
	public void post(Map<String, String> params, String url, Response.Listener<String> onSuccess, Response.ErrorListener onError){
	    
	}
	
	public <T> void gson(int method, String url, Class<T> clazz, Map<String, String> headers, Map<String, String> params, Response.Listener<T> onSuccess, Response.ErrorListener onError){
	}
	
	private Map<String, String> secretPrams(Map<String, String> params){
	    
	    return params;
	}
	
	/**
	 * Returns a new empty map on each call, so callers can add fields without affecting one
	 * another.
	 */
	public Map<String, String> getBaseParams(){
	    Map<String, String> params = new HashMap<String, String>();
	    return params;
	}
	
	public void test(String user, String pwd, Response.Listener<String> onSuccess, Response.ErrorListener onError){
	    String url = "http://www.baidu.com";
	    Map<String, String> params = getBaseParams();
	    params.put("user", user);
	    params.put("pwd", pwd);
	    post(params, url, onSuccess, onError);
	}
}
