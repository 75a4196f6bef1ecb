/*
 * Holds one user's login credentials, an optional token pair, the login mode and a modification
 * time; it is Serializable so it can be stored or passed as a whole.
 */
package com.syrodex.login;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginUser implements Serializable {

	// 常量设置
	public static final int NORMAL_LOGIN = 0;// 普通登录（点击“登录”）
	public static final int AUTO_LOGIN = 1; // 自动登录（后台为点击退出）

	public static final String ID = "_id";
	public static final String USER_NAME = "user_name";
	public static final String USER_PASSWORD = "user_password";
	public static final String TOKEN = "token";
	public static final String TOKEN_SECRET = "tokenSecret";

	public int _id;
	public String user_name;
	public String user_password;
	public String token;
	public String token_secret;
	/**
	 * Takes NORMAL_LOGIN or AUTO_LOGIN; the token constructor leaves it at 0, which is
	 * NORMAL_LOGIN.
	 */
	public int login_state;// 0-普通登录 1-自动登录
	public Date lastModifiedDate;
	public String strModifiedDate;

	public LoginUser() {
	}

	public LoginUser(String user_name, String user_password, int login_state,
			Date lastModifiedDate) {
		this.user_name = user_name;
		this.user_password = user_password;
		this.login_state = login_state;
		this.lastModifiedDate = lastModifiedDate;
	}

	/**
	 * Stamps lastModifiedDate with the time of construction, unlike the four-argument form, which
	 * keeps the date it is given.
	 */
	public LoginUser(String user_name, String user_password, int login_state) {
		this.user_name = user_name;
		this.user_password = user_password;
		this.login_state = login_state;
		this.lastModifiedDate = new Date();
	}

	public LoginUser(String user_name, String user_password, String token,
			String token_secret) {
		super();
		this.user_name = user_name;
		this.user_password = user_password;
		this.token = token;
		this.token_secret = token_secret;
	}

	@SuppressLint("SimpleDateFormat")
	public String getModifiedDate() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return df.format(new java.util.Date());
	}

}
