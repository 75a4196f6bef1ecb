/*
 * Shows the sign-in rules screen with its title set in code; the return button simply closes it.
 */
package com.syrodex.home;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;

/** 签到规则: the sign-in rules (R.string.qiandao_rule_desc). */
public class QianDaoRuleActivity extends CommonActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is removed before setContentView, the only order Android accepts for
		// window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.qiandao_rule);
		((TextView) findViewById(R.id.tv_title)).setText("签到规则");
		findViewById(R.id.btn_return).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_return) {
			finish();
		}
	}
}
