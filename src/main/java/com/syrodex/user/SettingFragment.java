/*
 * Drives the settings screen: checking for a newer app version, showing and clearing the cache
 * size, opening the about page and logging out. init wires the rows and starts two background
 * jobs: a Volley POST whose answer goes to updateUI, which fills the version row and builds the
 * update dialog, and a thread that measures the cache and reports through fileHandler. The version
 * row stays unclickable until a newer version is found, so the dialog exists before it can be
 * shown. Choosing update now starts UpdateService with the resolved download URL.
 */
package com.syrodex.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonFragment;
import com.syrodex.R;
import com.syrodex.login.LoginActivity;
import com.syrodex.service.UpdateService;
import com.syrodex.util.FileSizeUtil;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.SharedPreferencesUtil;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingFragment extends CommonFragment implements
		View.OnClickListener {
	private TextView clean_cache_label;
	private TextView version_info;
	private View version_info_container;
	/**
	 * Download address from the version answer, kept as given or rebuilt on the server base in
	 * updateUI.
	 */
	private String downloadUrl = null;
	private View dlgView;
	private Dialog dlgVerionUpdate;
	private String latestVersion;

	@Override
	public int getLayoutId() {
		return R.layout.page_setting;
	}

	private String version_url = "http://203.0.113.10/index.php?m=home&c=index&a=appUpdate";

	@Override
	protected void init() {
		clean_cache_label = (TextView) parentView.findViewById(
				R.id.clean_cache_label);
		version_info = (TextView) parentView.findViewById(R.id.version_info);
		version_info_container = parentView.findViewById(R.id.version_info_container);

		int[] resIds = { R.id.version_info_container, R.id.about_container,
				R.id.clean_cache_container, R.id.logout_container };
		View v = null;
		for (int resId : resIds) {
			v = parentView.findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		// Must follow the loop because setOnClickListener makes a view clickable; this keeps the
		// version row inert until updateUI finds a newer version.
		version_info_container.setClickable(false);
		this.obtainNewVersion();
		this.obtainCache();
	}

	private void updateUI(JSONObject json) {
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		downloadUrl = Utils.getStringValueInJSON(data, "download");
		if (downloadUrl != null && !downloadUrl.equalsIgnoreCase("null")
				&& !downloadUrl.trim().equals("")) {
			// A relative path is rebuilt on the fixed server base after dropping everything up to
			// the first slash, e.g. "./apk/a.apk" gives index 1 and keeps "apk/a.apk"; with no
			// slash the index is -1 and the whole path is kept.
			int firstPos = downloadUrl.indexOf("/");
			if (downloadUrl != null && !downloadUrl.startsWith("http:")
					&& !downloadUrl.startsWith("file:")) {
				downloadUrl = "http://203.0.113.10/"
						+ downloadUrl.substring(firstPos + 1);
			}
		}
		latestVersion = Utils.getStringValueInJSON(data, "version");
		String currentVersion = getAppVersionName(getActivity());
		// isOneGreatTwo compares the two version names split on dots; only when it reports the
		// latest as greater does the row become clickable, keeping the layout's own text.
		if (Utils.isOneGreatTwo(latestVersion, currentVersion, "\\.")) {
			version_info.setVisibility(View.VISIBLE);
			version_info_container.setClickable(true);
		} else {
			version_info.setVisibility(View.VISIBLE);
			version_info.setText("当前版本:" + currentVersion);
			version_info_container.setClickable(false);
		}
		Log.d("123", "currentVersion=" + currentVersion + ",latestVersion="
				+ latestVersion);
		// The dialog is rebuilt on each answer, whether or not an update is offered.
		this.initVersionDialog();
	}

	private HashMap<String, String> getNormalParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "<API_USERNAME>");
		params.put("api_password", "<API_PASSWORD>");
		Log.d("123", "params=" + params.keySet());
		return params;
	}

	private void obtainNewVersion() {
		PostRequest request = new PostRequest(version_url, this
				.getNormalParams(), new ResponseListener<String>() {
			// Network errors and unparsable answers leave the row unclickable, and no dialog is
			// built.
			public void onErrorResponse(VolleyError error) {
			}

			public void onResponse(String result) {
				try {
					JSONObject data = new JSONObject(result);
					updateUI(data);
				} catch (Exception e) {
				}
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}

	private void initVersionDialog() {
		dlgView = View.inflate(getActivity(), R.layout.dialog_version_update,
				null);
		dlgVerionUpdate = new Dialog(getActivity(), R.style.simple_dialog);
		int[] popbtnIds = { R.id.rb_update_now, R.id.rb_update_later };
		View popBtn = null;
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.rb_update_now:
					startUpdate();
					dlgVerionUpdate.dismiss();
					break;
				case R.id.rb_update_later:
					dlgVerionUpdate.dismiss();
					break;
				default:
					break;
				}
			}
		};
		TextView tv_version_update_title = (TextView) dlgView
				.findViewById(R.id.tv_version_update_title);
		for (int btnId : popbtnIds) {
			popBtn = dlgView.findViewById(btnId);
			if (popBtn != null) {
				popBtn.setOnClickListener(listener);
			}
		}
		// The title uses latestVersion, so this must run after updateUI has set it.
		tv_version_update_title.setText("V" + latestVersion + "更新提示");
		dlgVerionUpdate.setContentView(dlgView);
		ViewGroup.LayoutParams lay = dlgVerionUpdate.getWindow().getAttributes();
		// Width becomes the full screen width and height the screen height less the visible
		// frame's top, e.g. 1920 minus 72 gives 1848.
		this.setParams(lay);
		dlgVerionUpdate.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean flag = false;
				// Only the first back press, with repeat count 0, dismisses the dialog and is
				// consumed; other keys fall through to the dialog's default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					dialog.dismiss(); // 让dialog消失
					flag = true;
				}
				return flag;
			}
		});
	}

	private void startUpdate() {
		Intent updateIntent = new Intent(this.getActivity(),
				UpdateService.class);
		// UpdateService receives the app name resource id and the download URL resolved in
		// updateUI.
		updateIntent.putExtra("titleId", R.string.app_name);
		updateIntent.putExtra("downloadUrl", downloadUrl);
		this.getActivity().startService(updateIntent);
	}

	@SuppressWarnings("deprecation")
	private void setParams(ViewGroup.LayoutParams lay) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		Rect rect = new Rect();
		View view = this.getActivity().getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);

		lay.height = dm.heightPixels - rect.top;
		lay.width = dm.widthPixels;
	}

	/**
	 * Toggles the dialog; it is reachable only through the version row, which is clickable only
	 * after initVersionDialog has run.
	 */
	private void showPopupWindow() {
		if (dlgVerionUpdate.isShowing()) {
			dlgVerionUpdate.dismiss();
		} else {
			dlgVerionUpdate.show();
		}
	}

	private Handler fileHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// what 1 carries the measured cache size as a boxed Double in megabytes; what 2
			// signals that clearing finished.
			if (msg.what == 1) {
				double fileSize = (Double) msg.obj;
				// A size of 0 shows the plain label, while 12.5 shows it followed by "(12.5M)".
				if (fileSize > 0) {
					clean_cache_label.setText("清除缓存(" + fileSize + "M)");
				} else {
					clean_cache_label.setText("清除缓存");
				}
			} else if (msg.what == 2) {
				Toast.makeText(getActivity(), "清理缓存完成", Toast.LENGTH_LONG)
						.show();
				clean_cache_label.setText("清除缓存");
			}
			super.handleMessage(msg);
		}
	};

	private void obtainCache() {
		new Thread() {
			public void run() {
				// size type 3: megabytes
				double fileSize = FileSizeUtil.getFileOrFilesSize(Utils.getCacheDir()
						.getAbsolutePath(), FileSizeUtil.SIZETYPE_MB);
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = fileSize;
				fileHandler.sendMessage(msg);
			}
		}.start();
	}

	private void clearCache() {
		new Thread() {
			public void run() {
				Utils.clearCache();
				Message msg = Message.obtain();
				msg.what = 2;
				fileHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = null;
		switch (id) {
		case R.id.version_info_container:
			this.showPopupWindow();
			break;
		case R.id.about_container:
			intent = new Intent(getActivity(), AboutActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.clean_cache_container:
			Toast.makeText(getActivity(), "正在清理缓存...",
					Toast.LENGTH_LONG).show();
			this.clearCache();
			break;
		case R.id.logout_container:
			// Logout clears the saved login flag, opens LoginActivity and finishes the hosting
			// activity so back does not return here.
			SharedPreferencesUtil.saveLoginState(
					getActivity(), false);
			intent = new Intent(getActivity(), LoginActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
			break;
		default:
			break;
		}

	}
}
