/*
 * Serves as a base fragment: it inflates the layout from getLayoutId, reads the "data" object of
 * the stored login user, builds image display options and then calls the init hook for subclasses.
 * sendData shows a non-cancelable progress dialog, runs postNetWork on a new thread and posts the
 * result to netWHandler. On success that handler passes the data to handleData and then closes the
 * dialog. Subclasses customize the screen by overriding getLayoutId, init, getTipInfo, postNetWork
 * and handleData. progressDlg tracks one dialog at a time, and showProgress closes any earlier one
 * first.
 */
package com.syrodex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;

import org.json.JSONObject;

public class CommonFragment extends Fragment {
	/**
	 * First page number for paged lists; subclasses reset their page counter to it on refresh.
	 */
	protected static final int StartPageNo = 1;
	/** Define loader for download image. */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;
	protected View parentView;
	/**
	 * Stays null when no login user JSON is stored.
	 */
	protected JSONObject userJson;
	protected String versionName;
	protected ProgressDialog progressDlg = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the container only supplies layout params here; the
		// fragment manager attaches the returned view itself.
		parentView = inflater.inflate(getLayoutId(), container, false);
		JSONObject jsonUserFull = SyrodexApplication.getSharedApplication()
				.getLoginUserJSON();
		if (jsonUserFull != null) {
			userJson = Utils.getJSONObjectInJSON(jsonUserFull, "data");
		}
		Log.d("123", "CommonFragment:::userJson="
				+ (userJson == null ? " is null" : userJson.toString()));
		Log.d("123", "CommonFragment:::parentView="
				+ (parentView == null ? " is null" : "is not null"));

		// Shows icon_profile for an empty or failed URI and clears the view before loading, so a
		// reused view never shows its old image. RGB_565 takes 2 bytes per pixel instead of 4, and
		// images fade in over 300 ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_profile)
				.showImageOnFail(R.drawable.icon_profile)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		// Runs last, so overrides of init can already use parentView, userJson and options.
		init();

		return parentView;
	}

	protected void init() {

	}

	/**
	 * 返回layout布局
	 * 
	 * @return
	 */
	public int getLayoutId() {
		return R.layout.page_home;
	}

	public int dipToPx(int dip) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		Log.d("CommonActivity", "density=" + displayMetrics.density);
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5
		// + 0.5 = 5.0, so 5 px.
		return (int) (dip * displayMetrics.density + 0.5f);
	}

	/**
	 * 关闭正在进展框进度条
	 */
	public void closeProgressDialog() {
		if (progressDlg != null) {
			progressDlg.dismiss();
			// Cleared so a repeated call does nothing and showProgress can tell that no dialog is
			// open.
			progressDlg = null;
		}
	}

	/**
	 * 显示正在读取提示
	 * 
	 * @param msg
	 *            提示显示信息
	 */
	public void showProgress(String msg) {
		// Closing first keeps a previous dialog from staying on screen after the field no longer
		// refers to it.
		closeProgressDialog();
		progressDlg = new ProgressDialog(getActivity());
		progressDlg.setMessage(msg);
		progressDlg.setIndeterminate(true);
		// The user cannot dismiss the dialog, so only closeProgressDialog removes it, usually from
		// netWHandler.
		progressDlg.setCancelable(false);
		progressDlg.show();
	}

	/**
	 * Send_OK means success: handleData runs and then the dialog closes. Send_FAILED means failure
	 * and only closes the dialog. Both run on the thread that created this handler.
	 */
	private Handler netWHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == Constants.Send_OK) {
				JSONObject data = (JSONObject) msg.obj;
				handleData(data);
				closeProgressDialog();
			} else if (msg.what == Constants.Send_FAILED) {
				closeProgressDialog();
			}
			super.handleMessage(msg);
		}
	};

	public String getTipInfo() {
		return "正在注册中...";
	}

	public void handleData(JSONObject data) {

	}

	/**
	 * Call on the UI thread, since showProgress creates and shows a dialog before the worker
	 * thread starts.
	 */
	protected void sendData() {
		showProgress(getTipInfo());
		new Thread() {
			@Override
			public void run() {
				JSONObject data = postNetWork();
				Message msg = Message.obtain();
				// Utils.isSuccessful picks the message code, and the data object is attached in
				// both cases.
				if (Utils.isSuccessful(data)) {
					msg.what = Constants.Send_OK;
				} else {
					msg.what = Constants.Send_FAILED;
				}
				msg.obj = data;
				// The worker thread hands the result to the handler rather than touching views or
				// the dialog itself.
				netWHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Runs on the worker thread started by sendData, so overrides must not touch views; this
	 * default returns null.
	 */
	public JSONObject postNetWork() {
		return null;
	}

	/**
	 * get unique devicetoken
	 * 
	 * @return
	 */
	public String getDevicetoken() {
		String devicetoken;
		WifiManager wifi = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		// Colons in the returned address become underscores, e.g. "aa:bb" gives "aa_bb"; a null
		// address is returned as null. Needs the fragment to be attached, since it calls
		// getActivity.
		devicetoken = info.getMacAddress();
		if (devicetoken != null) {
			devicetoken = devicetoken.replaceAll(":", "_");
		}
		return devicetoken;
	}

	/**
	 * 获得版本名
	 * 
	 * @param context
	 * @return
	 */
	public String getAppVersionName(Context context) {
		// This local hides the field of the same name, so the field is not set here.
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A null or empty version name is returned as ""; an exception also leaves the initial
			// "".
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}
}
