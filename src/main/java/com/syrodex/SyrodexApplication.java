/*
 * Keeps app-wide state in one instance, reached through getSharedApplication and set when the
 * process starts. onCreate sets up the shared image loader with an unlimited disk cache before any
 * screen runs. The login answer and the parsed user are kept side by side for screens to read.
 * Screens that must close together are pushed one by one and finished at once by killAll.
 */
package com.syrodex;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.syrodex.login.LoginUser;
import com.syrodex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The app: holds the logged-in user's login answer, the screens of a task chain that close
 * together, and sets up the image loader.
 */
public class SyrodexApplication extends Application {

	/**
	 * Null until onCreate runs; set once per process.
	 */
	private static SyrodexApplication sharedApplication;

	public boolean isLogin = false;

	private JSONObject loginUserJSON;
	private LoginUser loginInfo;
	/**
	 * Holds every pushed screen until killAll; nothing removes one sooner.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	public static SyrodexApplication getSharedApplication() {
		return sharedApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sharedApplication = this;
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(Utils.getCacheDir()))
				.build();
		// The image loader must be initialised before any adapter shows an image, so this runs in
		// the application's onCreate.
		ImageLoader.getInstance().init(config);
	}

	/** The whole login answer ({code, message, data: user}), or null when nobody is logged in. */
	public JSONObject getLoginUserJSON() {
		return loginUserJSON;
	}

	public void setLoginUserJSON(JSONObject loginUserJSON) {
		this.loginUserJSON = loginUserJSON;
	}

	public LoginUser getLoginInfo() {
		return loginInfo;
	}

	public void setLoginInfo(LoginUser loginInfo) {
		this.loginInfo = loginInfo;
	}

	public void pushActivity(Activity activity) {
		activities.add(activity);
	}

	/** Finishes every screen pushed since the last call. */
	public void killAll() {
		for (Activity activity : activities) {
			// A screen pushed twice, or one already closing, is finished only once.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// Cleared so the next chain starts empty.
		activities.clear();
	}
}
