/*
 * Lets the user enter a WeChat account to bind and save it. The save button calls
 * CommonActivity.sendData with the bind URL. The postNetWork override builds the request from the
 * on-screen field plus the user id and posts it. The handleData override writes the entered value
 * into the application's cached login user JSON and closes the screen. Both overrides read the
 * screen through fieldToUIValue.
 */
package com.syrodex.user;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.util.Utils;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class BindWechatActivity extends CommonActivity implements
		OnClickListener {
	private final String bindUrl = "http://203.0.113.10/index.php?m=home&c=user&a=banduserinfo";
	private TextView tv_title;
	// 输入项到UI控件的转换表
	private HashMap<String, Integer> fieldToUIValue = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bind_wechat_layout);

		init();

	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("微信绑定");

		int[] resIds = new int[] { R.id.btn_return, R.id.btn_save };
		View v;
		for (int resId : resIds) {
			v = findViewById(resId);
			if (v != null)
				v.setOnClickListener(this);
		}

		// getInputInfo walks this map, so init must run before any save.
		fieldToUIValue = getFieldToUIItem();
	}

	/**
	 * Built once and reused afterwards: a later call returns the same map.
	 */
	private HashMap<String, Integer> getFieldToUIItem() {
		if (fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("linkwechat", R.id.eTxt_wechat_num);
		}
		return fieldToUIValue;
	}

	private HashMap<String, String> getInputInfo() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		Set<String> fields = fieldToUIValue.keySet();
		// EditText is a subclass of TextView, so the first branch catches edit fields and the
		// second catches plain text views. A view that is not found is skipped, because instanceof
		// fails on null.
		for (String field : fields) {
			int resid = fieldToUIValue.get(field);
			View v = findViewById(resid);
			if (v instanceof EditText) {
				EditText uiItem = (EditText) v;
				String etValue = "" + uiItem.getText();
				inputInfo.put(field, etValue);
			} else if (v instanceof TextView) {
				TextView uiItem = (TextView) v;
				String etValue = "" + uiItem.getText();
				inputInfo.put(field, etValue);
			}
		}
		// 将未输入的必填项从userJson中取一些值。
		String fields2[] = { "id" };
		// Added after the screen fields, so the user's id overrides any screen field with the same
		// name.
		for (String field : fields2) {
			inputInfo.put(field, Utils.getStringValueInJSON(userJson, field));
		}
		return inputInfo;
	}

	@Override
	public String getTipInfo() {
		return "绑定微信号...";
	}

	@Override
	public void handleData(JSONObject data) {
		// The reply itself is not read. userJson is replaced by the application's cached "data"
		// object so that the change lands in the shared copy.
		JSONObject jsonUserFull = SyrodexApplication.getSharedApplication()
				.getLoginUserJSON();
		userJson = Utils.getJSONObjectInJSON(jsonUserFull, "data");
		try {
			HashMap<String, String> inputInfo = getInputInfo();
			// The value is taken from the input field again, not from the server reply.
			userJson.put("linkwechat", inputInfo.get("linkwechat"));
			jsonUserFull.put("data", userJson);
			SyrodexApplication.getSharedApplication().setLoginUserJSON(
					jsonUserFull);
		} catch (Exception e) {
		}
		// Runs even when the cache update throws, because the exception is swallowed above.
		finish();
	}

	@Override
	public JSONObject postNetWork() {
		HashMap<String, String> inputInfo = getInputInfo();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		return Utils.postInfo(bindUrl, inputInfo);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_save) {
			sendData(bindUrl);
		}
	}
}
