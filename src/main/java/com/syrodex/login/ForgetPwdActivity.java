/*
 * Resets a forgotten password using the static helpers of RegisterNoInviterActivity. sendCode,
 * with type forget, requests the SMS code and runs its countdown on this screen's button.
 * checkInput vets the form before sendData submits it. postNetWork builds and posts the form to
 * the reset address, and handleData closes the screen after the base handling.
 */
package com.syrodex.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/** 忘记密码: mobile, SMS code, the new password twice; on success back to login. */
public class ForgetPwdActivity extends CommonActivity implements View.OnClickListener {

	private final String findpwd_url = "http://203.0.113.10/index.php?m=home&c=user&a=findpwd";

	private EditText etxt_input_mobile;
	private EditText etxt_verify_code;
	private EditText etxt_pwd_one;
	private EditText etxt_confirm_pwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.forget_pwd_layout);
		((TextView) findViewById(R.id.tv_title)).setText("找回密码");
		etxt_input_mobile = (EditText) findViewById(R.id.etxt_input_mobile);
		etxt_verify_code = (EditText) findViewById(R.id.etxt_verify_code);
		etxt_pwd_one = (EditText) findViewById(R.id.etxt_pwd_one);
		etxt_confirm_pwd = (EditText) findViewById(R.id.etxt_confirm_pwd);
		int[] resIds = new int[] { R.id.btn_return, R.id.btn_get_verify_code, R.id.btn_finish };
		for (int resId : resIds) {
			// Every listed id must exist in forget_pwd_layout, because the lookup is used without
			// a null check.
			findViewById(resId).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_get_verify_code) {
			// The type forget tells the server which code to send, and the button passed in is the
			// one that counts down.
			RegisterNoInviterActivity.sendCode(this, etxt_input_mobile,
					(TextView) findViewById(R.id.btn_get_verify_code), "forget");
		} else if (id == R.id.btn_finish) {
			if (RegisterNoInviterActivity.checkInput(this, etxt_input_mobile, etxt_verify_code, etxt_pwd_one,
					etxt_confirm_pwd)) {
				sendData(findpwd_url);
			}
		}
	}

	@Override
	public JSONObject postNetWork() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("mobile", etxt_input_mobile.getText().toString().trim());
		inputInfo.put("code", etxt_verify_code.getText().toString().trim());
		// Passwords are sent untrimmed, matching how checkInput compared them, while the mobile
		// and the code are trimmed.
		inputInfo.put("password", etxt_pwd_one.getText().toString());
		inputInfo.put("password_1", etxt_confirm_pwd.getText().toString());
		inputInfo.put("api_username", "API_USERNAME");
		inputInfo.put("api_password", "API_PASSWORD");
		return Utils.postInfo(findpwd_url, inputInfo);
	}

	@Override
	public String getTipInfo() {
		return "正在提交...";
	}

	@Override
	public void handleData(JSONObject data) {
		// The base handling runs first, then this screen closes, going back to the one below it.
		super.handleData(data);
		finish();
	}
}
