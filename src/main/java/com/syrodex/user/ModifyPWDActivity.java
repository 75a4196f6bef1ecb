/*
 * Lets the signed-in user set a new password. The save button calls CommonActivity.sendData with
 * the change URL. The postNetWork override gathers the new-password and confirmation fields
 * through fieldToUIValue, adds the user id and the API login fields, and posts them. The
 * handleData override just closes the screen.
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
import com.syrodex.util.Utils;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class ModifyPWDActivity extends CommonActivity implements
		OnClickListener {
	private final String user_modify_url = "http://203.0.113.10/index.php?m=home&c=user&a=changeuserinfo";
	private TextView tv_title;
	// 输入项到UI控件的转换表
	private HashMap<String, Integer> fieldToUIValue = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.modify_pwd_layout);

		init();

	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("修改密码");

		int[] resIds = new int[] { R.id.btn_return, R.id.btn_save };
		View v;
		for (int resId : resIds) {
			v = findViewById(resId);
			if (v != null)
				v.setOnClickListener(this);
		}

		// getInputInfo reads this map, so it must be built here before any save.
		fieldToUIValue = getFieldToUIItem();
	}

	/**
	 * The two request keys map to the new-password field and the confirmation field. The map is
	 * built only on the first call.
	 */
	private HashMap<String, Integer> getFieldToUIItem() {
		if (fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("password", R.id.etxt_new_pwd);
			fieldToUIValue.put("password_1", R.id.etxt_confirm_new_pwd);
		}
		return fieldToUIValue;
	}

	private HashMap<String, String> getInputInfo() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		Set<String> fields = fieldToUIValue.keySet();
		for (String field : fields) {
			int resid = fieldToUIValue.get(field);
			View v = findViewById(resid);
			// Only EditText views are read: any other view type, or a missing view, adds nothing
			// for that key.
			if (v instanceof EditText) {
				EditText uiEdit = (EditText) v;
				String etValue = "" + uiEdit.getText();
				inputInfo.put(field, etValue);
			}
		}
		// 将未输入的必填项从userJson中取一些值。
		String fields2[] = { "id" };
		// The id comes from userJson and is written last, so it cannot be replaced by a screen
		// field.
		for (String field : fields2) {
			inputInfo.put(field, Utils.getStringValueInJSON(userJson, field));
		}
		return inputInfo;
	}

	@Override
	public String getTipInfo() {
		return "密码修改中...";
	}

	@Override
	public void handleData(JSONObject data) {
		// Closes the screen whatever the reply contains.
		finish();
	}

	@Override
	public JSONObject postNetWork() {
		// The API login fields are added after the screen fields, so they win over any screen
		// field with the same key.
		HashMap<String, String> inputInfo = getInputInfo();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		return Utils.postInfo(user_modify_url, inputInfo);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_save) {
			sendData(user_modify_url);
		}
	}
}
