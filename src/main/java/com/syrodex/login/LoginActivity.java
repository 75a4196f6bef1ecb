/*
 * Signs a user in and opens the main screen. On create, saved credentials from
 * SharedPreferencesUtil fill the two fields, and if the saved login flag is set, login starts at
 * once; otherwise the login button starts it. login checks the fields, sets the flag, builds
 * nowUser and passes the URL to the inherited sendData. handleData then saves nowUser, gives it to
 * SyrodexApplication and switches to MainActivity. The register button toggles a full-width dialog
 * that offers two registration screens, and getInputInfo reads the request fields from the views
 * listed in fieldToUIValue.
 */
package com.syrodex.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrodex.CommonActivity;
import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.util.SharedPreferencesUtil;
import com.syrodex.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 登录页面
 */
public class LoginActivity extends CommonActivity implements OnClickListener {

	private TextView tv_title; // 标题

	private EditText eTxt_userName;
	private EditText eTxt_password;

	private final String login_url = "http://203.0.113.10/index.php?m=home&c=user&a=login";

	private Dialog mPop; // 注册弹框
	private View popView;

	/**
	 * Holds the credentials of the attempt in progress; login sets it and handleData saves it, so
	 * it must be built before sendData runs.
	 */
	private LoginUser nowUser = null;

	/**
	 * Maps request field names to the ids of the EditText views that hold their values;
	 * getInputInfo walks it to build the request body.
	 */
	private HashMap<String, Integer> fieldToUIValue = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.login_layout);
		init();
	}

	private void init() {
		// The return button is hidden on this screen, though the loop below still gives it the
		// click listener.
		findViewById(R.id.btn_return).setVisibility(View.GONE);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("登录");

		int[] resIds = new int[] { R.id.btn_return, R.id.btn_login_container,
				R.id.btn_register, R.id.btn_forget_pwd, };
		for (int resId : resIds) {
			View v = findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}

		// 初始化注册的弹框
		initPopupWin();

		fieldToUIValue = getFieldToUIItem();

		eTxt_userName = (EditText) findViewById(R.id.eTxt_userName);
		eTxt_password = (EditText) findViewById(R.id.eTxt_password);

		// 读取本地用户登录的信息
		nowUser = SharedPreferencesUtil.getLoginUser(this);
		// A null result means nothing was saved, so the fields stay empty and no automatic login
		// happens.
		if (nowUser != null) {
			eTxt_userName.setText(nowUser.user_name);
			eTxt_password.setText(nowUser.user_password);

			// 判断是否上次退出的时候是主动退出还是非主动退出，如果是非主动退出，则直接自动登录
			if (SharedPreferencesUtil.getLoginState(this)) {
				// This runs during onCreate with the fields just filled, so the request starts
				// before the user can touch the screen.
				login();
			}
		}
	}

	/**
	 * 点击注册之后出现的弹框
	 */
	private void initPopupWin() {
		popView = View.inflate(this, R.layout.register_type_popwin, null);
		mPop = new Dialog(this, R.style.simple_dialog);

		// 添加事件
		int[] popbtnIds = new int[] { R.id.btn_with_inviter,
				R.id.btn_without_inviter, R.id.btn_cancel };
		for (int btnId : popbtnIds) {
			View popBtn = popView.findViewById(btnId);
			if (popBtn != null) {
				popBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final int id = v.getId();
						if (id == R.id.btn_with_inviter) {
							// 带邀请人的注册
							Intent intent = new Intent(LoginActivity.this,
									RegisterWithInviter.class);
							startActivity(intent);
							mPop.dismiss();
						} else if (id == R.id.btn_without_inviter) {
							// 不带邀请人的注册
							Intent intent = new Intent(LoginActivity.this,
									RegisterNoInviterActivity.class);
							startActivity(intent);
							mPop.dismiss();
						} else if (id == R.id.btn_cancel) {
							mPop.dismiss();
						}
					}
				});
			}
		}
		mPop.setContentView(popView);
		// Sizing needs the dialog window's attributes, so it comes after setContentView; setParams
		// writes straight into this object.
		LayoutParams lay = mPop.getWindow().getAttributes();
		setParams(lay);

		mPop.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean result = false;
				// Only the first back event dismisses the dialog and consumes the key; every other
				// key returns false and gets default handling.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					dialog.dismiss();
					result = true;
				}

				return result;
			}
		});
	}

	/**
	 * Toggles the dialog, so a second call while it is showing closes it.
	 */
	private void showPopupWindow() {
		if (mPop.isShowing()) {
			mPop.dismiss();
		} else {
			mPop.show();
		}
	}

	private void setParams(LayoutParams lay) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect rect = new Rect();
		View view = getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		// The height leaves out the area above the visible frame, usually the status bar; for
		// example, a 1920 px screen with rect.top 72 gives 1848.
		lay.height = dm.heightPixels - rect.top;
		lay.width = dm.widthPixels;
	}

	/**
	 * Builds the map once and returns the same instance afterwards; its keys are the names sent to
	 * the server.
	 */
	private HashMap<String, Integer> getFieldToUIItem() {
		if (fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("username", R.id.eTxt_userName);
			fieldToUIValue.put("password", R.id.eTxt_password);
		}
		return fieldToUIValue;
	}

	private HashMap<String, String> getInputInfo() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		Set<String> fields = fieldToUIValue.keySet();
		for (String field : fields) {
			final int resid = fieldToUIValue.get(field);
			View v = findViewById(resid);
			// Missing views and views that are not EditText are skipped, so their fields are left
			// out of the request rather than sent empty.
			if (v instanceof EditText) {
				EditText uiEdit = (EditText) v;
				// Concatenation turns the Editable into a String.
				String etValue = uiEdit.getText() + "";
				inputInfo.put(field, etValue);
			}
		}
		return inputInfo;
	}

	@Override
	public JSONObject postNetWork() {
		HashMap<String, String> inputInfo = getInputInfo();
		// Only this request body adds the device id; getInputParams sends the same fields without
		// it.
		inputInfo.put("deviceid", getDevicetoken());
		inputInfo.put("api_username", "API_USERNAME");
		inputInfo.put("api_password", "API_PASSWORD");

		return Utils.postInfo(login_url, inputInfo);
	}

	private void login() {

		String userName = eTxt_userName.getText() + "";
		String passWord = eTxt_password.getText() + "";

		// Both fields must be non-empty; otherwise a toast is shown and no state changes.
		if (userName.isEmpty() || passWord.isEmpty()) {
			Toast.makeText(this, R.string.moble_password_isnotnull,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 将登录状态记录到本地
		SharedPreferencesUtil.saveLoginState(this, true);

		// The flag was saved before the request, so it stays true even if the request fails, and
		// the next launch logs in again on its own. nowUser is marked AUTO_LOGIN and stamped with
		// the current time.
		nowUser = new LoginUser(userName, passWord, LoginUser.AUTO_LOGIN);

		sendData(login_url);
	}

	@Override
	public void handleData(JSONObject data) {
		Log.d("123", "登录成功");

		// 保存用户的信息
		SharedPreferencesUtil.saveLoginUser(this, nowUser);

		// 把sharepreference里面的数据保存在内存中
		SyrodexApplication.getSharedApplication().setLoginUserJSON(data);
		SyrodexApplication.getSharedApplication().setLoginInfo(nowUser);
		SyrodexApplication.getSharedApplication().isLogin = true;

		// The Handler binds to the calling thread's looper, and the 300 ms delay keeps this screen
		// briefly before switching.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				jumpToMain();
			}
		}, 300);
	}

	private void jumpToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so going back from the main screen
		// does not return here.
		finish();
	}

	@Override
	public String getTipInfo() {
		return "正在登录中...";
	}

	@Override
	protected Map<String, String> getInputParams() {
		HashMap<String, String> inputInfo = getInputInfo();
		inputInfo.put("api_username", "API_USERNAME");
		inputInfo.put("api_password", "API_PASSWORD");
		return inputInfo;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_login_container) {
			login();
		} else if (id == R.id.btn_register) {
			showPopupWindow();
		} else if (id == R.id.btn_forget_pwd) {
			// 忘记密码
			Intent intent = new Intent(this, ForgetPwdActivity.class);
			startActivity(intent);
		}
	}

}
