/*
 * Extends the no-inviter registration with its own layout and an inviter field, bound after the
 * base views; the inviter's text is added to the posted form.
 */
package com.syrodex.login;

import android.widget.EditText;
import android.widget.TextView;

import com.syrodex.R;

import java.util.HashMap;

/** 注册(有邀请人): the same as without, plus the inviter's id. */
public class RegisterWithInviter extends RegisterNoInviterActivity {

	private EditText eTxt_inviter;

	@Override
	protected int getLayoutId() {
		return R.layout.register_with_inviter;
	}

	@Override
	protected void init() {
		// The base binds the shared fields and sets its own title first; the title set next
		// replaces it.
		super.init();
		((TextView) findViewById(R.id.tv_title)).setText("邀请注册");
		eTxt_inviter = (EditText) findViewById(R.id.eTxt_inviter);
	}

	@Override
	protected HashMap<String, String> getInputInfo() {
		HashMap<String, String> inputInfo = super.getInputInfo();
		// Sent trimmed even when empty; checkInput doesn't look at this field.
		inputInfo.put("inviter", eTxt_inviter.getText().toString().trim());
		return inputInfo;
	}
}
