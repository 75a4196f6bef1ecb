/*
 * Shows a single QQ number field, submits it to the server as a bind request for the logged-in
 * user, then stores the entered number in the cached login user. The save button hands off to the
 * inherited sendData. The overridden getTipInfo, postNetWork and handleData supply the progress
 * text, build the POST parameters from the field map plus the user's id, and update the login JSON
 * before closing. The field map must be built in init before getInputInfo runs.
 */
package com.syrodex.user;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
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

public class BindQQActivity extends CommonActivity implements View.OnClickListener{
	private TextView tv_title;
	private final String bindUrl = "http://203.0.113.1/index.php?m=home&c=user&a=banduserinfo";
	/**
	 * Maps each request parameter name to the id of the view whose text is sent under it. It is
	 * built once by getFieldToUIItem and read by getInputInfo.
	 */
	private HashMap<String,Integer> fieldToUIValue = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bind_qq_layout);
		init();
	}

	private void init(){
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("绑定QQ号");
		int views[] = {
				R.id.btn_return,R.id.btn_save
		};
		// Ids not present in the layout are skipped instead of failing.
		for (int resId:views){
			View v = findViewById(resId);
			if (v != null)
				v.setOnClickListener(this);
		}
		fieldToUIValue = getFieldToUIItem();
	}

	private HashMap<String,Integer> getFieldToUIItem(){
		if (fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("linkQQ", R.id.eTxt_qq_num);
		}
		return fieldToUIValue;
	}

	private HashMap<String, String> getInputInfo(){
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		Set<String> fields = fieldToUIValue.keySet();
		for (String field :fields){
			int resid = fieldToUIValue.get(field);
			View v = findViewById(resid);
			// EditText is tested first because it is a subclass of TextView. Both branches read
			// the text the same way, and appending "" turns the CharSequence into a String.
			if (v instanceof EditText){
				EditText uiItem = (EditText) v;
				String etValue = uiItem.getText() + "";
				inputInfo.put(field,etValue);
			}else if (v instanceof TextView){
				TextView uiItem = (TextView) v;
				String etValue = uiItem.getText() + "";
				inputInfo.put(field,etValue);
			}
		}
		String[] requiredFields = {"id"};
		for (String field:requiredFields){
			// The "id" value comes from the inherited userJson, which handleData reassigns from
			// the login JSON.
			inputInfo.put(field,Utils.getStringValueInJSON(userJson,field));
		}
		return inputInfo;
	}

	@Override
	public String getTipInfo() {
		return "绑定QQ号...";
	}

	@Override
	public void handleData(JSONObject data) {
		// userJson is refreshed from the login JSON's "data" object before getInputInfo reads its
		// id. The number is then stored under the lowercase key "linkqq", unlike the "linkQQ"
		// request key, and written back into the shared application.
		JSONObject jsonUserFull = SyrodexApplication.getSharedApplication().getLoginUserJSON();
		userJson = Utils.getJSONObjectInJSON(jsonUserFull,"data");
		try{
			HashMap<String,String> inputInfo = getInputInfo();
			userJson.put("linkqq",inputInfo.get("linkQQ"));
			jsonUserFull.put("data",userJson);
			SyrodexApplication.getSharedApplication().setLoginUserJSON(jsonUserFull);
		}catch (Exception e){

		}
		// The screen closes even when updating the cached JSON throws, because the catch block is
		// empty.
		finish();
	}

	@Override
	public JSONObject postNetWork() {
		HashMap<String,String> inputInfo = getInputInfo();
		// API credentials are added after the form fields, so they override any field with the
		// same name.
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password","YOUR_API_PASSWORD");
		return Utils.postInfo(bindUrl, inputInfo);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_save:
			sendData(bindUrl);
		}

	}
}
