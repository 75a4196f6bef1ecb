/*
 * Keeps small app state in three private SharedPreferences files: a per-day sign-in record with
 * running count and money totals, the saved login user plus a login flag, and an account stored as
 * a JSON string. Each method reopens its file by name and each writer commits synchronously on the
 * calling thread.
 */
package com.syrodex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrodex.login.LoginUser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class SharedPreferencesUtil {
	private static final String FirstQianDao = "FirstQianDao";

	private static final String LOGIN_USER = "login_user";

	private static final String Taobao = "taobao";
	
	/**
	 * Shared by saveQianDao and getQianDao so both build the same per-day key, which changes at
	 * local midnight.
	 */
	private static SimpleDateFormat dateF = new SimpleDateFormat("yyyy-MM-dd");
			
	/**
	 * Stores true under today's date string; older days keep their own keys, so one entry
	 * accumulates per day.
	 */
	public static void saveQianDao(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FirstQianDao, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(dateF.format(Calendar.getInstance().getTime()), true);
		editor.commit();
	}
	
	public static int getQianDaoCount(Context context) {
		return context.getSharedPreferences(FirstQianDao, Context.MODE_PRIVATE).getInt("QianDaoCount", 0);
	}
	
	/**
	 * An absent counter reads as 0, so the first call stores 1 and a call after 3 stores 4.
	 */
	public static void saveQianDaoCount(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FirstQianDao, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		int qiandaoCount = sp.getInt("QianDaoCount", 0);
		qiandaoCount = qiandaoCount + 1;
		editor.putInt("QianDaoCount", qiandaoCount);
		editor.commit();
	}
	
	public static double getQianDaoMoney(Context context) {
		return context.getSharedPreferences(FirstQianDao, Context.MODE_PRIVATE).getFloat("QianDaoMoney", 0.0f);
	}
	
	/**
	 * Adds to the running total instead of replacing it: with 1.5 stored, passing 0.5 stores 2.0.
	 */
	public static void saveQianDaoMoney(Context context, float todayMoney) {
		SharedPreferences sp = context.getSharedPreferences(FirstQianDao, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		float qiandaoMoney = sp.getFloat("QianDaoMoney", 0.0f);
		qiandaoMoney = qiandaoMoney + todayMoney;
		editor.putFloat("QianDaoMoney", qiandaoMoney);
		editor.commit();
	}
	
	public static double getQianDaoTodayMoney(Context context) {
		return context.getSharedPreferences(FirstQianDao, Context.MODE_PRIVATE).getFloat("QianDaoTodayMoney", 0.0f);
	}
	
	/**
	 * Overwrites rather than adds, unlike saveQianDaoMoney.
	 */
	public static void saveQianDaoTodayMoney(Context context, float todayMoney) {
		SharedPreferences sp = context.getSharedPreferences(FirstQianDao, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putFloat("QianDaoTodayMoney", todayMoney);
		editor.commit();
	}
	
	/**
	 * True once saveQianDao has run on the current local date; keys from other days are ignored.
	 */
	public static boolean getQianDao(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FirstQianDao, Context.MODE_PRIVATE);
		return sp.getBoolean(dateF.format(Calendar.getInstance().getTime()), false);
	}

	/**
	 * A null field passed to putString removes that key, which getLoginUser reads back as an empty
	 * string.
	 */
	public static void saveLoginUser(Context context, LoginUser loginUser) {
		SharedPreferences sp = context.getSharedPreferences(LOGIN_USER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_name", loginUser.user_name);
		editor.putString("user_password", loginUser.user_password);
		editor.putString("token", loginUser.token);
		editor.putString("tokenSecret", loginUser.token_secret);
		
		editor.commit();
	}

	public static LoginUser getLoginUser(Context context) {
		SharedPreferences shareLogin = context.getSharedPreferences(LOGIN_USER, Context.MODE_PRIVATE);
		String password = shareLogin.getString("user_password", "");
		String username = shareLogin.getString("user_name", "");
		String token = shareLogin.getString("token", "");
		String tokenSecret = shareLogin.getString("tokenSecret", "");

		// A missing or blank user name means no saved user, so null is returned even if a token
		// exists.
		if (username != null && !"".equals(username.trim()))
			return new LoginUser(username, password, token, tokenSecret);
		else
			return null;
	}

	/**
	 * Returns null both when nothing is saved and when the saved string is not valid JSON, since
	 * the parse exception is swallowed.
	 */
	public static JSONObject getTaobaoAccount(Context context) {
		JSONObject taobaoAccount = null;
		String taobaoAccountS = context.getSharedPreferences(Taobao, Context.MODE_PRIVATE).getString("TaobaoAccount", null);
		
		if (taobaoAccountS != null) {
			try {
				taobaoAccount = new JSONObject(taobaoAccountS);
			} catch (Exception e) {
			}
		}
		return taobaoAccount;
	}
    
	public static void saveTaobaoAccount(Context context, String taobaoAccount) {
		SharedPreferences sp = context.getSharedPreferences(Taobao, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("TaobaoAccount", taobaoAccount);
		editor.commit();
	}

	public static void cleanTaobaoAccount(Context context) {
		SharedPreferences sp = context.getSharedPreferences(Taobao, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Putting null removes the key, so getTaobaoAccount then returns null.
		editor.putString("TaobaoAccount", null);
		editor.commit();
	}

	public static void saveLoginState(Context context, boolean isLoggedIn) {
		SharedPreferences sp = context.getSharedPreferences(LOGIN_USER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("LogOff", isLoggedIn);
		editor.commit();
	}

	/**
	 * Returns true when saveLoginState has never written the LogOff key.
	 */
	public static boolean getLoginState(Context context) {
		SharedPreferences sp = context.getSharedPreferences(LOGIN_USER, Context.MODE_PRIVATE);
		return sp.getBoolean("LogOff", true);
	}

}
