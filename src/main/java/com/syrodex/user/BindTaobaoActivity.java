/*
 * Lets the user add a Taobao account, or edit one when an "accountId" extra is present. The form
 * holds text fields, two proof pictures and a province/city/area address chosen through three
 * chained spinners. In edit mode the account details are fetched first, and updateUI fills the
 * form before starting the province request. Each spinner's response preselects the entry that
 * matches the saved address string, then requests the next level. On submit, the inherited
 * sendData path uses postNetWork to post the fields, the combined address and the picture files as
 * a multipart request. handleData then closes the screen.
 */
package com.syrodex.user;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.photo.BitmapUtil;
import com.syrodex.photo.PhotoTakingDialog;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindTaobaoActivity extends CommonActivity implements View.OnClickListener{
	private final String account_detail_url = "http://203.0.113.1/index.php?m=home&c=user&a=getAccountInfo";
	private final String bindUrl = "http://203.0.113.1/index.php?m=home&c=user&a=bandaccount";
	private final String provinceUrl="http://203.0.113.1/index.php?m=home&c=index&a=getProvinces";
	private final String cityUrl="http://203.0.113.1/index.php?m=home&c=index&a=getCities";
	private final String areaUrl="http://203.0.113.1/index.php?m=home&c=index&a=getAreas";
	private TextView tv_title;
	private ImageView btn_xinyu_level;
	private ImageView btn_real_name_level;
	private Spinner btn_choose_province;
	private Spinner btn_choose_city;
	private Spinner btn_choose_area;
	/**
	 * A non-null value means edit mode. The details are loaded on start and sent back as "id" on
	 * submit.
	 */
	private String accountId = null;
	EditText eTxt_detail_address = null;
	/**
	 * The saved "province,city,area,detail" string from the account details. It is set before the
	 * spinners load so that each level can preselect its part.
	 */
	private String address=null;
	/**
	 * Local paths of the pictures picked in onActivityResult. They stay null until a picture is
	 * chosen, and postNetWork uploads them as files.
	 */
	private String creditpic=null;
	private String truenamepic=null;
	private HashMap<String,Integer> fieldToUIValue = null;
	/**
	 * The display map extends the submit map with the two picture fields, which only updateUI uses
	 * to show existing images.
	 */
	private HashMap<String,Integer> fieldToUIValueEdit = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bind_taobao_layout);
		initLoginInfo();
		init();
	}

	private void init(){
		accountId = getIntent().getStringExtra("accountId");
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("淘宝账号");
		eTxt_detail_address = (EditText) findViewById(R.id.eTxt_detail_address);
		btn_choose_province = (Spinner) findViewById(R.id.btn_choose_province);
		btn_choose_city = (Spinner) findViewById(R.id.btn_choose_city);
		btn_choose_area = (Spinner) findViewById(R.id.btn_choose_area);
		int views[] = {
				R.id.btn_return,R.id.btn_submit,R.id.btn_view_requirement,
				R.id.btn_xinyu_level,R.id.btn_real_name_level
		};
		for (int resId:views){
			View v = findViewById(resId);
			if (v != null){
				v.setOnClickListener(this);
			}
		}
		btn_xinyu_level = (ImageView) findViewById(R.id.btn_xinyu_level);
		btn_real_name_level = (ImageView) findViewById(R.id.btn_real_name_level);
		fieldToUIValue = getFieldToUIItem();
		fieldToUIValueEdit = getEditFieldToUIItem();
		// Provinces are not requested here in edit mode. updateUI requests them once address is
		// known, so the spinners can preselect the saved values.
		if (accountId != null){
			obtainAccountDetail();
		}else{
			obtainProvinces();
		}
	}

	private void obtainAccountDetail(){
		PostRequest request = new PostRequest(account_detail_url,getDetailParams(),
				new ResponseListener<String>() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(String result) {
						Log.d("123", "account_detail_url="+account_detail_url+",result="+result);
						try{
							JSONObject data = new JSONObject(result);
							updateUI(data);
						}catch (Exception e){
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}

	private void updateUI(JSONObject json){
		if (json != null){
			// The details response wraps the account in a "data" object. Every field below is read
			// from that inner object.
			json = Utils.getJSONObjectInJSON(json,"data");
			address = Utils.getStringValueInJSON(json, "accountaddress");
			Log.d("123", "address="+address);
			Set<String> fields = fieldToUIValueEdit.keySet();
			for (String field :fields){
				int resid = fieldToUIValueEdit.get(field);
				View v = findViewById(resid);
				if (v instanceof EditText){
					EditText uiItem = (EditText) v;
					Log.d("123", "accountnum:::accountId="+accountId);
					uiItem.setText(Utils.getStringValueInJSON(json, field));
				}else if (v instanceof ImageView){
					ImageView uiImageView = (ImageView) v;
					String imgUrl = Utils.getStringValueInJSON(json, field);
					// Missing values, the literal text "null" and blank strings are skipped,
					// leaving the placeholder image in place.
					if (imgUrl != null&&!imgUrl.equalsIgnoreCase("null")&&!imgUrl.trim().equals("")){
						// Server paths are relative; drop the leading segment and prefix the host
						int firstPos = imgUrl.indexOf("/");
						if (imgUrl != null &&(!imgUrl.startsWith("file://"))){
							imgUrl = "http://203.0.113.1/"+imgUrl.substring(firstPos+1);
						}
						imageLoader.displayImage(imgUrl, uiImageView, options, null);
					}
				}else if (v instanceof TextView){
					Log.d("123", "field="+field);
					TextView uiTextView = (TextView) v;
					uiTextView.setText(Utils.getStringValueInJSON(json, field));
				}
			}
			// Address is stored as "province,city,area,detail"
			if (address != null){
				String[] addressValues = address.split(",");
				if (addressValues != null && addressValues.length == 4){
					eTxt_detail_address.setText(addressValues[3] == null?"":addressValues[3]);
				}
			}
			// Starts the province → city → area cascade only after address has been parsed.
			obtainProvinces();
		}
	}

	/**
	 * When locked, typed text is replaced by "". A deletion has empty source and returns the
	 * characters being removed from dest, so they are put back and the text cannot change. When
	 * unlocked, returning null accepts every edit.
	 */
	private void lockUnlock(EditText editText, boolean value){
		if(value){  
			// Locked: reject any new input
			editText.setFilters(new InputFilter[]{new InputFilter() {

				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					return source.length()<1?dest.subSequence(dstart, dend):"";
				}
			}});
		}else{    
			editText.setFilters(new InputFilter[]{new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					return null;
				}
			}});
		}
	}

	private HashMap<String, String> getDetailParams(){
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("api_username", "apiadmin");
		params.put("api_password","YOUR_API_PASSWORD");
		params.put("accountid", accountId);
		Log.d("123","accountid="+accountId);
		return params;
	}


	/**
	 * Returns 0 when the value is null or absent, so each spinner falls back to its first entry.
	 */
	private int getIndexOfArray(String[] arrayValues,String value){
		if (arrayValues == null || value == null)
			return 0;
		for (int i= 0;i<arrayValues.length;++i){
			if (value.equals(arrayValues[i])){
				return i;
			}
		}
		return 0;
	}
	
	private void updateSpinner(JSONObject json){
		// The selection listener maps an adapter position straight to a JSONArray index, so it
		// relies on getNames keeping the array's order.
		final JSONArray provinces = Utils.getJSONArrayInJSON(json,"data");
		if (provinces != null){
			String provinceValue = null;
			if (address != null){
				String[] addressValues = address.split(",");
				// A saved address needs at least three parts before any level is preselected. For
				// example, "P,C" leaves provinceValue null and index 0 is used.
				if (addressValues.length >= 3)
					provinceValue = address.split(",")[0];
			}
			final String[] mProvinces = Utils.getNames(provinces,"province");
			int provicePos = getIndexOfArray(mProvinces,provinceValue);
			ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item_layout,mProvinces);
			provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			btn_choose_province.setAdapter(provinceAdapter);
			btn_choose_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					JSONObject areaJo = provinces.optJSONObject(position);
					obtainCities(Utils.getStringValueInJSON(areaJo, "provinceid"));
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Cities are requested directly for the preselected province, or for the first one
			// when there is no saved address. The saved province's cities therefore load along
			// with the selection below.
			if (provinceValue != null){
				obtainCities(Utils.getStringValueInJSON(provinces.optJSONObject(provicePos), "provinceid"));
			}else{
				obtainCities(Utils.getStringValueInJSON(provinces.optJSONObject(0), "provinceid"));
			}
			// Passing true animates the move to the preselected entry. That entry is also the one
			// whose cities were just requested.
			btn_choose_province.setSelection(provicePos,true);
		}
	}
	
	private void updateCitySpinner(JSONObject json){
		// Same pattern as the province level, using part [1] of the address and chaining to
		// obtainAreas with the chosen city's "cityid".
		final JSONArray cities = Utils.getJSONArrayInJSON(json,"data");
		if (cities != null){
			String cityValue = null;
			if (address != null){
				String[] addressValues = address.split(",");
				if (addressValues.length >= 3)
					cityValue = address.split(",")[1];
			}
			String[] mDatas = Utils.getNames(cities, "city");
			int cityPos = getIndexOfArray(mDatas,cityValue);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item_layout,mDatas);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			btn_choose_city.setAdapter(dataAdapter);
			btn_choose_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					JSONObject areaJo = cities.optJSONObject(position);
					obtainAreas(Utils.getStringValueInJSON(areaJo, "cityid"));
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			if (cityValue != null){
				obtainAreas(Utils.getStringValueInJSON(cities.optJSONObject(cityPos), "cityid"));
			}else{
				obtainAreas(Utils.getStringValueInJSON(cities.optJSONObject(0), "cityid"));
			}
			btn_choose_city.setSelection(cityPos,true);
		}
	}
	
	/**
	 * The last level of the cascade. It only fills and preselects, with part [2] of the address,
	 * and no listener is attached.
	 */
	private void updateAreaSpinner(JSONObject json){
		JSONArray jaData = Utils.getJSONArrayInJSON(json,"data");

		if (jaData != null){
			String areaValue = null;
			if (address != null){
				String[] addressValues = address.split(",");
				if (addressValues.length >= 3)
					areaValue = address.split(",")[2];
			}
			String[] mDatas = Utils.getNames(jaData, "area");
			int areaPos = getIndexOfArray(mDatas,areaValue);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item_layout,mDatas);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			btn_choose_area.setAdapter(dataAdapter);
			btn_choose_area.setSelection(areaPos,true);
		}
	}
	
	/**
	 * Adds the parent level's id to the credential parameters. For example, ("cityid", "12")
	 * yields the credentials plus cityid=12.
	 */
	private Map<String,String> getAddressParams(String nameField,String id){
		Map<String,String> inputInfo = getNormalParams();
		inputInfo.put(nameField,id);
		return inputInfo;
	}
	
	private void obtainAreas(String cityId){
		// Network errors and unparsable responses are ignored, leaving the area spinner with its
		// previous adapter.
		PostRequest request = new PostRequest(areaUrl, getAddressParams("cityid",cityId),
				new ResponseListener<String>() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(String result) {
						Log.d("123", "provinceUrl="+provinceUrl+",result="+result);
						try{
							JSONObject data = new JSONObject(result);
							updateAreaSpinner(data);
						}catch (Exception e){
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private void obtainCities(String provinceId){
		// On a failed response the area spinner is not refreshed either, because the chain stops
		// here.
		PostRequest request = new PostRequest(cityUrl, getAddressParams("provinceid",provinceId),
				new ResponseListener<String>() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(String result) {
						Log.d("123", "provinceUrl="+provinceUrl+",result="+result);
						try{
							JSONObject data = new JSONObject(result);
							updateCitySpinner(data);
						}catch (Exception e){
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private void obtainProvinces(){
		// Provinces need only the credentials. Their response drives the rest of the cascade
		// through updateSpinner.
		PostRequest request = new PostRequest(provinceUrl, getNormalParams(),
				new ResponseListener<String>() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(String result) {
						Log.d("123", "provinceUrl="+provinceUrl+",result="+result);
						try{
							JSONObject data = new JSONObject(result);
							updateSpinner(data);
						}catch (Exception e){
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private Map<String,String> getNormalParams(){
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password","YOUR_API_PASSWORD");
		return inputInfo;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 401 comes from the credit picture button and 402 from the real-name button.
		// A cancelled pick with no data or no URI leaves the previous path and preview.
		if (data != null){
			Uri imgUri = data.getData();
			if (imgUri != null){
				// 401: credit level picture, 402: real-name picture
				if (requestCode == 401){
					// The URI path is kept for the upload, and the image is decoded from the URI
					// for the on-screen preview.
					creditpic = imgUri.getPath();
					Log.d("123", "imgurl::creditpic= "+creditpic);
					btn_xinyu_level.setImageBitmap(BitmapUtil.decodeUriAsBitmap(this,imgUri));
				}else if (requestCode == 402){
					truenamepic = imgUri.getPath();
					btn_real_name_level.setImageBitmap(BitmapUtil.decodeUriAsBitmap(this,imgUri));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_submit:
			// Submission waits until all three levels have a selection. This also keeps getAddress
			// from calling toString on a null item.
			if (btn_choose_province.getSelectedItem() == null || btn_choose_city.getSelectedItem() == null
					|| btn_choose_area.getSelectedItem() == null){
				Toast.makeText(this, R.string.area_prompt, Toast.LENGTH_SHORT).show();
				break;
			}
			sendData(bindUrl);
			break;
		case R.id.btn_view_requirement:
			Intent intent = new Intent(this,BindTaobaoRequirement.class);
			startActivity(intent);
			break;
		case R.id.btn_xinyu_level:
			intent = new Intent(this,PhotoTakingDialog.class);
			// Both picture buttons open the same picker, asking for no crop and a compressed
			// image. Only the request code tells the results apart.
			intent.putExtra("needCrop",false);
			intent.putExtra("compress",true);
			startActivityForResult(intent,401);
			break;
		case R.id.btn_real_name_level:
			intent = new Intent(this,PhotoTakingDialog.class);
			intent.putExtra("needCrop",false);
			intent.putExtra("compress",true);
			startActivityForResult(intent,402);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the same comma-separated format that updateUI parses back. For example, P, C, A and
	 * "Room 5" give "P,C,A,Room 5", so a comma typed in the detail text adds extra parts.
	 */
	private String getAddress(){
		EditText txt = (EditText) findViewById(R.id.eTxt_detail_address);
		String sAddress = txt.getText().toString();
		return btn_choose_province.getSelectedItem().toString() + "," +
				btn_choose_city.getSelectedItem().toString() + "," + 
				btn_choose_area.getSelectedItem().toString() + "," + sAddress;
	}

	private HashMap<String,Integer> getFieldToUIItem(){
		if (fieldToUIValue == null){
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("accountnum",R.id.eTxt_taobao_num);
			fieldToUIValue.put("accounttel", R.id.eTxt_receiver_mobile);
			fieldToUIValue.put("accountname",R.id.eTxt_receiver);
		}
		return fieldToUIValue;
	}
	
	private HashMap<String,Integer> getEditFieldToUIItem(){
		if (fieldToUIValueEdit == null){
			fieldToUIValueEdit = new HashMap<String, Integer>();
			fieldToUIValueEdit.put("accountnum",R.id.eTxt_taobao_num);
			fieldToUIValueEdit.put("accounttel", R.id.eTxt_receiver_mobile);
			fieldToUIValueEdit.put("accountname",R.id.eTxt_receiver);
			fieldToUIValueEdit.put("creditpic",R.id.btn_xinyu_level);
			fieldToUIValueEdit.put("truenamepic",R.id.btn_real_name_level);
		}
		return fieldToUIValueEdit;
	}

	/**
	 * Collects the form texts, then adds the user id, a fixed account type of "0" and the combined
	 * address. "id" is only sent in edit mode, which marks the post as an update of that account.
	 */
	private HashMap<String, String> getInputInfo(){
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		Set<String> fields = fieldToUIValue.keySet();
		for (String field :fields){
			int resid = fieldToUIValue.get(field);
			View v = findViewById(resid);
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
		inputInfo.put("userid",Utils.getStringValueInJSON(userJson,"id"));
		inputInfo.put("accounttype","0");
		inputInfo.put("accountaddress",getAddress());
		if (accountId != null)
			inputInfo.put("id",accountId);
		return inputInfo;
	}

	@Override
	public String getTipInfo() {
		return "绑定淘宝号...";
	}

	@Override
	public void handleData(JSONObject data) {
		// Runs the base-class handling of the response first, then closes the form.
		super.handleData(data);
		finish();
	}

	@Override
	public JSONObject postNetWork() {
		HashMap<String,String> inputInfo = getInputInfo();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password","YOUR_API_PASSWORD");
		// Picture paths go in a separate map so Utils.postInfoWithFile can send them as file
		// parts. A picture that was never picked stays null here.
		HashMap<String,String> fileInfo = new HashMap<String, String>();
		fileInfo.put("creditpic",creditpic);
		fileInfo.put("truenamepic",truenamepic);
		return Utils.postInfoWithFile(bindUrl, inputInfo,fileInfo);
	}
}
