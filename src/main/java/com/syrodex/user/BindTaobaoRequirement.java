/*
 * Shows a static requirement page. onCreate fills the layout's title and text from three
 * overridable hooks, so one screen serves each account type and subclasses change only those
 * hooks.
 */
package com.syrodex.user;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;

/** 淘宝买号要求: what a Taobao account must meet to be bound. */
public class BindTaobaoRequirement extends CommonActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The layout from getLayoutId must contain tv_title, tv_idcard_content and btn_return, or
		// the lines below fail on a null view.
		setContentView(getLayoutId());
		((TextView) findViewById(R.id.tv_title)).setText(getPageTitle());
		((TextView) findViewById(R.id.tv_idcard_content)).setText(getContent());
		findViewById(R.id.btn_return).setOnClickListener(this);
	}

	protected int getLayoutId() {
		return R.layout.bind_requirement_layout;
	}

	protected String getPageTitle() {
		return "淘宝买号要求";
	}

	protected String getContent() {
		return "1. 买号须实名认证，信用等级一心以上；\n2. 注册满三个月，近一个月有购物记录；\n3. 上传的信用截图和实名截图须清晰完整；\n4. 一个买号只能绑定一个平台账号。";
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_return) {
			finish();
		}
	}
}
