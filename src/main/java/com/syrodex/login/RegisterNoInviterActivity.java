/*
 * Registers a new user by mobile number and SMS code, and lends two static helpers to the other
 * account screens. sendCode checks the number, disables the button and posts the request; on a
 * success answer it runs a 60-second countdown on that button. checkInput refuses blank or
 * mismatched entries before any submit. onCreate calls getLayoutId, then init, and getInputInfo is
 * read later when the form is posted. RegisterWithInviter overrides all three.
 */
package com.syrodex.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 注册(无邀请人): mobile, SMS code, password twice, the agreement; on success back to login.
 */
public class RegisterNoInviterActivity extends CommonActivity implements View.OnClickListener {

	/**
	 * Package-visible so the static sendCode can serve ForgetPwdActivity too.
	 */
	static final String sendcode_url = "http://203.0.113.10/index.php?m=home&c=user&a=sendcode";
	private final String register_url = "http://203.0.113.10/index.php?m=home&c=user&a=register";

	protected EditText eTxt_username;
	protected EditText eTxt_verify_num;
	protected EditText eTxt_reg_pwd;
	protected EditText eTxt_confirm_pwd;
	private TextView btn_get_confirm_code;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// getLayoutId can be overridden, so a subclass's layout is set before init looks up its
		// views.
		setContentView(getLayoutId());
		init();
	}

	protected int getLayoutId() {
		return R.layout.register_no_inviter_layout;
	}

	/**
	 * Every id looked up here must exist in the chosen layout, a subclass's included, since the
	 * click listeners are set without a null check.
	 */
	protected void init() {
		((TextView) findViewById(R.id.tv_title)).setText("注册");
		eTxt_username = (EditText) findViewById(R.id.eTxt_username);
		eTxt_verify_num = (EditText) findViewById(R.id.eTxt_verify_num);
		eTxt_reg_pwd = (EditText) findViewById(R.id.eTxt_reg_pwd);
		eTxt_confirm_pwd = (EditText) findViewById(R.id.eTxt_confirm_pwd);
		btn_get_confirm_code = (TextView) findViewById(R.id.btn_get_confirm_code);
		int[] resIds = new int[] { R.id.btn_return, R.id.btn_get_confirm_code, R.id.btn_reg_contract,
				R.id.btn_reg_finish };
		for (int resId : resIds) {
			findViewById(resId).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_get_confirm_code) {
			// The username field holds the mobile number the code goes to.
			sendCode(this, eTxt_username, btn_get_confirm_code, "register");
		} else if (id == R.id.btn_reg_contract) {
			startActivity(new Intent(this, RegisterContractActivity.class));
		} else if (id == R.id.btn_reg_finish) {
			register();
		}
	}

	/** Asks the server to send an SMS code to the mobile; the button counts down 60 s meanwhile. */
	static void sendCode(final CommonActivity activity, EditText mobile, final TextView button, String type) {
		// Only emptiness is checked; any non-blank text goes to the server as the number.
		String number = mobile.getText().toString().trim();
		if (number.isEmpty()) {
			Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", number);
		params.put("type", type);
		params.put("api_username", "API_USERNAME");
		params.put("api_password", "API_PASSWORD");
		// Disabled before the request so further taps send nothing. Every path below either starts
		// the countdown or enables the button again.
		button.setEnabled(false);
		VolleyUtil.getRequestQueue().add(new PostRequest(sendcode_url, params, new ResponseListener<String>() {
			@Override
			public void onResponse(String response) {
				// toJson belongs to CommonActivity; the server's message is shown whether or not
				// the send worked.
				JSONObject json = activity.toJson(response);
				Toast.makeText(activity, Utils.getStringValueInJSON(json, "message"), Toast.LENGTH_SHORT).show();
				if (!Utils.isSuccessful(json)) {
					button.setEnabled(true);
					return;
				}
				// Ticks every second for 60 seconds: with 45000 ms left the button reads 45秒后重发,
				// and at the end it is enabled and relabelled.
				new CountDownTimer(60000, 1000) {
					public void onTick(long left) {
						button.setText(left / 1000 + "秒后重发");
					}

					public void onFinish() {
						button.setEnabled(true);
						button.setText("获取验证码");
					}
				}.start();
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				button.setEnabled(true);
				// A network failure shows the generic error and frees the button at once, with no
				// countdown.
				Toast.makeText(activity, R.string.neterror, Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/** A blank field or two passwords that differ are refused here, before anything is sent. */
	static boolean checkInput(CommonActivity activity, EditText mobile, EditText code, EditText pwd, EditText pwd2) {
		// Checks run in this order and stop at the first failure, so only one toast shows. The
		// mobile is trimmed but the password is not, so a password made of spaces passes.
		if (mobile.getText().toString().trim().isEmpty() || pwd.getText().toString().isEmpty()) {
			Toast.makeText(activity, R.string.moble_password_isnotnull, Toast.LENGTH_SHORT).show();
			return false;
		}
		if (code.getText().toString().trim().isEmpty()) {
			Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Compared exactly, spaces included; a blank confirmation fails here because pwd is
		// already known to be non-empty.
		if (!pwd.getText().toString().equals(pwd2.getText().toString())) {
			Toast.makeText(activity, R.string.password_isnotequal, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void register() {
		if (checkInput(this, eTxt_username, eTxt_verify_num, eTxt_reg_pwd, eTxt_confirm_pwd)) {
			sendData(register_url);
		}
	}

	protected HashMap<String, String> getInputInfo() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		// The field that sendCode reads as the mobile goes out under the key username.
		inputInfo.put("username", eTxt_username.getText().toString().trim());
		inputInfo.put("code", eTxt_verify_num.getText().toString().trim());
		inputInfo.put("password", eTxt_reg_pwd.getText().toString());
		inputInfo.put("password_1", eTxt_confirm_pwd.getText().toString());
		inputInfo.put("api_username", "API_USERNAME");
		inputInfo.put("api_password", "API_PASSWORD");
		return inputInfo;
	}

	@Override
	public JSONObject postNetWork() {
		HashMap<String, String> inputInfo = getInputInfo();
		// deviceid comes from CommonActivity's getDevicetoken and is added only at post time,
		// after the overridable hook has built the map.
		inputInfo.put("deviceid", getDevicetoken());
		return Utils.postInfo(register_url, inputInfo);
	}

	@Override
	public void handleData(JSONObject data) {
		// After the base handling this screen closes, going back to the one below it.
		super.handleData(data);
		finish();
	}
}
