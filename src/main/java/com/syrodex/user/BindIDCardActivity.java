/*
 * Lets the logged-in user enter a real name and ID number, pick two ID photos, and upload them in
 * one post. The photo buttons open PhotoTakingDialog with a request code. onActivityResult uses
 * that code to keep each returned image's path and show a preview. Save checks the text fields and
 * calls sendData; postNetWork then joins the typed fields, the user id and both photo paths.
 * handleData copies the submitted name and number into the application's cached login JSON, shows
 * the server message and closes the screen.
 */
package com.syrodex.user;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.photo.BitmapUtil;
import com.syrodex.photo.PhotoTakingDialog;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class BindIDCardActivity extends CommonActivity implements
		View.OnClickListener {
	/**
	 * Both onClick and postNetWork read this same endpoint.
	 */
	private final String bindUrl = "http://203.0.113.10/index.php?m=home&c=user&a=band_idcard";

	private TextView tv_title;
	private ImageView btn_id_front;
	private ImageView btn_id_card_with_photo;

	/**
	 * Maps the cached-user JSON keys (truename, useridcard) to the same two EditTexts that
	 * fieldToUIValue maps under the request keys (realname, idcard), so the two maps must name the
	 * same views.
	 */
	private HashMap<String, Integer> inFieldToUIValue = null;
	/**
	 * Each path comes from the result URI's getPath() and stays null until an image comes back for
	 * that request code.
	 */
	private String idcardFrontFile = null;
	private String idcardwithPhotoFile = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 禁止横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Must follow requestWindowFeature, which the platform only accepts before content is set.
		setContentView(R.layout.bind_id_card_layout);
		init();
	}

	private void init() {
		this.initLoginInfo();
		
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText("身份证信息");

		int ids[] = { R.id.btn_return, R.id.btn_save,
				R.id.btn_view_id_requirement, R.id.btn_id_front,
				R.id.btn_id_card_with_photo };
		for (int id : ids) {
			View v = this.findViewById(id);
			// Ids missing from the layout are skipped instead of throwing.
			if (v != null) {
				v.setOnClickListener(this);
			}
		}

		btn_id_front = (ImageView) this.findViewById(R.id.btn_id_front);
		btn_id_card_with_photo = (ImageView) this
				.findViewById(R.id.btn_id_card_with_photo);

		// Both maps are built here; checkRequiredField, getInputInfo and initValues read the
		// fields directly, so init must run first.
		fieldToUIValue = this.getFieldToUIItem();
		inFieldToUIValue = this.getInFieldToUIItem();
	}
	
	/**
	 * Fills the name and number from userJson. It skips null, blank or literal "null" values and
	 * locks each filled field.
	 */
	private void initValues(){
		String fields[] = {"truename", "useridcard"};
		boolean isModified = false;
		
		for(String field: fields){
			int textViewId = inFieldToUIValue.get(field);
			View tmpView = this.findViewById(textViewId);
			if(tmpView != null){
				if(tmpView instanceof EditText){
					EditText tv = (EditText)tmpView;

					String value = Utils.getStringValueInJSON(userJson, field);
					// Example: a stored useridcard of "null" counts as empty, so that field stays
					// editable and does not set isModified.
					if(value == null || value.equalsIgnoreCase("null") || value.trim().equals("")){
						continue;
					}
					isModified = true;
					tv.setText(value);
					tv.setEnabled(false);
				}
			}
		}

		// 已绑定的信息不允许再次提交
		if(isModified){
			int btns[] = {R.id.btn_save, R.id.btn_id_front, R.id.btn_id_card_with_photo};
			for(int btnid: btns){
				View btn = this.findViewById(btnid);
				// This has to come after init, because setOnClickListener there makes a view
				// clickable again.
				if(btn != null)
					btn.setClickable(false);
			}
		}
	}
	
	private HashMap<String, Integer> getInFieldToUIItem(){
		if(inFieldToUIValue == null){
			inFieldToUIValue = new HashMap<>();
			inFieldToUIValue.put("truename", R.id.etxt_name);
			inFieldToUIValue.put("useridcard", R.id.etxt_idcard_num);
		}
		return inFieldToUIValue;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A missing Intent or URI, as after a cancel, leaves the earlier path and preview
		// untouched.
		if (data != null) {
			Uri imgUri = data.getData();
			
			if (imgUri != null) {
				if (requestCode == Constants.ID_Card_front) {
					idcardFrontFile = imgUri.getPath();
					btn_id_front.setImageBitmap(BitmapUtil.decodeUriAsBitmap(this, imgUri));
				} else if (requestCode == Constants.ID_card_with_Photo) {
					idcardwithPhotoFile = imgUri.getPath();
					btn_id_card_with_photo.setImageBitmap(BitmapUtil.decodeUriAsBitmap(this, imgUri));
			    }
			} 
		}
	}
	
	/**
	 * Walks fieldToUIValue in HashMap order, so which blank field is reported first is not fixed.
	 * Example: a name of "  " trims to "", which shows a toast, focuses that field and returns
	 * false. An empty map also returns false, so nothing is sent.
	 */
	private boolean checkRequiredField(){
		Set<String> keys = fieldToUIValue.keySet();
		for(String key : keys){
			int ctrlid = fieldToUIValue.get(key);
			EditText etxt  = (EditText) this.findViewById(ctrlid);
			String value = "";
			// Concatenating onto "" turns the Editable into a String.
			value += etxt.getText();
			value = value.trim();
			if("".equals(value)){
				Toast.makeText(this, "请输入有效值", Toast.LENGTH_LONG).show();
				etxt.requestFocus();
				return false;
			}
		}
		return !keys.isEmpty();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			this.finish();
		} else if (id == R.id.btn_save) {
			if(this.checkRequiredField() == true){
				this.sendData(bindUrl);	
			}
		} else if (id == R.id.btn_view_id_requirement) {
			Intent intent = new Intent(this, BindIDCardRequirement.class);
			startActivity(intent);
		} else if (id == R.id.btn_id_front
				|| id == R.id.btn_id_card_with_photo) {
			// Front and with-photo share this launch and differ only in the request code. The code
			// is passed both as an extra and as the result code, so onActivityResult can tell
			// which image came back.
			Intent intent = new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			int requestCode = Constants.ID_Card_front;
			if (id == R.id.btn_id_card_with_photo)
				requestCode = Constants.ID_card_with_Photo;

			intent.putExtra("requestCode", requestCode);
			startActivityForResult(intent, requestCode);
		}
	}
	
	private HashMap<String, Integer> fieldToUIValue  = null;
	private HashMap<String, Integer> getFieldToUIItem(){
		if(fieldToUIValue == null){
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("realname", R.id.etxt_name);
			fieldToUIValue.put("idcard", R.id.etxt_idcard_num);
		}
		return fieldToUIValue;
	}
	
	/**
	 * Keys are the request names realname and idcard, plus userid. A view that is missing from the
	 * layout leaves its key out.
	 */
	private HashMap<String, String> getInputInfo(){
		HashMap<String, String> inputInfo = new HashMap<>();
		Set<String> fields = fieldToUIValue.keySet();
		for(String field : fields){
			EditText uiItem = null;
			int resid = fieldToUIValue.get(field);
			
			View v = this.findViewById(resid);
			// EditText is tested first because it is a TextView subclass; both branches store the
			// text the same way.
			if(v instanceof EditText){
				uiItem = (EditText) v;
				String etValue = uiItem.getText() + "";
				inputInfo.put(field, etValue);
			}
			else if(v instanceof TextView){
				TextView tv = (TextView) v;
				String etValue = tv.getText() + "";
				inputInfo.put(field, etValue);
			}
		}
		
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return inputInfo;
	}

	@Override
	public String getTipInfo() {
		return "绑定身份证...";
	}

	@Override
	public void handleData(JSONObject data) {
		// Reads the values back from the still-open form, under the request keys, and stores them
		// under the cache keys. Any exception skips the cache update but still reaches the toast
		// and finish.
		JSONObject jsonUserFull = SyrodexApplication.getSharedApplication().getLoginUserJSON();
		userJson = Utils.getJSONObjectInJSON(jsonUserFull, "data");
		try{
			HashMap<String, String> inputInfo = this.getInputInfo();
			userJson.put("truename", inputInfo.get("realname"));
			userJson.put("useridcard", inputInfo.get("idcard"));
			jsonUserFull.put("data", userJson);
			SyrodexApplication.getSharedApplication().setLoginUserJSON(jsonUserFull);
		}catch(Exception e){
		}
		
		// With a null response no toast appears, but the screen still closes.
		if(data != null){
			String message = Utils.getStringValueInJSON(data, "message");
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		finish();
	}

	@Override
	public JSONObject postNetWork() {
		HashMap<String, String> inputInfo = this.getInputInfo();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");

		HashMap<String, String> fileInfo = new HashMap<String, String>();
		// Array-style part names send both pictures under one cardpic field. An image that was
		// never picked is passed on as a null path.
		fileInfo.put("cardpic[0]", idcardFrontFile);
		fileInfo.put("cardpic[1]", idcardwithPhotoFile);

		return Utils.postInfoWithFile(bindUrl, inputInfo,
				fileInfo);
	}
}
