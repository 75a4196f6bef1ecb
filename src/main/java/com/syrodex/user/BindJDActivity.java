/*
 * Collects a JD account binding. Three chained spinners pick province, city and area from address
 * lookups, two image views pick a credit picture and a real-name picture, and edit texts hold the
 * account number, receiver and mobile. init fetches provinces first. Each spinner update then
 * requests the level below for its first entry, and again whenever another entry is chosen. Submit
 * checks that all three spinners have a selection before sendData. postNetWork then posts the form
 * fields, the joined address and both picture files to the bind URL, and handleData shows the
 * server message and closes the screen.
 */
package com.syrodex.user;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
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

public class BindJDActivity extends CommonActivity implements View.OnClickListener{
	private final String bindUrl = "http://203.0.113.1/index.php?m=home&c=user&a=bandaccount";
	private final String provinceUrl = "http://203.0.113.1/index.php?m=home&c=index&a=getProvinces";
	private final String cityUrl = "http://203.0.113.1/index.php?m=home&c=index&a=getCities";
	private final String areaUrl = "http://203.0.113.1/index.php?m=home&c=index&a=getAreas";
	/**
	 * Local paths of the chosen pictures, set in onActivityResult from the picker's Uri. Either
	 * one stays null until its picture is picked, and is sent as it stands in postNetWork.
	 */
	private String creditpic=null,truenamepic=null;
    /**
     * Maps server field names to the ids of the views whose text fills them. getFieldToUIItem
     * builds it once and getInputInfo reads it.
     */
    private HashMap<String, Integer> fieldToUIValue = null;
    private TextView tv_title;
    private Spinner btn_choose_province,btn_choose_city,btn_choose_area;
    private ImageView btn_xinyu_level,btn_real_name_level;
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bind_jd_layout);
		initLoginInfo();
		init();
	}
    
	private void init(){
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("京东账号绑定");
		btn_choose_province = (Spinner) findViewById(R.id.btn_choose_province);
		btn_choose_city = (Spinner) findViewById(R.id.btn_choose_city);
		btn_choose_area = (Spinner) findViewById(R.id.btn_choose_area);
		// Ids missing from the layout are skipped, not dereferenced. The two image views also
		// route through onClick to open the picture picker.
		int[] resIds = {R.id.btn_return,R.id.btn_submit,R.id.btn_view_requirement,
				R.id.btn_xinyu_level,R.id.btn_real_name_level};
		for(int resId:resIds){
			View v = findViewById(resId);
			if(v != null){
				v.setOnClickListener(this);
			}
		}
		
		btn_xinyu_level = (ImageView) findViewById(R.id.btn_xinyu_level);
		btn_real_name_level = (ImageView) findViewById(R.id.btn_real_name_level);
		// Must run before any submit, because getInputInfo iterates this map without a null check.
		fieldToUIValue = getFieldToUIItem();
		// Starts the province, city and area lookup chain. The spinners stay empty until the
		// responses arrive.
		obtainProvinces();
	}

	/**
	 * Fills the province spinner with each data entry's province name; if the array is absent the
	 * spinner is left untouched. The adapter and the array share positions, so selecting position
	 * n requests cities for entry n's provinceid.
	 */
	private void updateSpinner(JSONObject json){
		final JSONArray provinces = Utils.getJSONArrayInJSON(json, "data");
		if(provinces==null)return;
		String[] mProvinces = Utils.getNames(provinces,"province");
		ArrayAdapter<String> provinceAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_layout, mProvinces);
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		btn_choose_province.setAdapter(provinceAdapter);
		btn_choose_province.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				JSONObject areaJo = provinces.optJSONObject(position);
				obtainCities(Utils.getStringValueInJSON(areaJo, "provinceid"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		// Loads cities for the first province at once, so the lower spinners fill without waiting
		// for the user to choose.
		obtainCities(Utils.getStringValueInJSON(provinces.optJSONObject(0), "provinceid"));
		btn_choose_province.setSelection(0, true);
	}
	
	/**
	 * Same pattern one level down: city names come from data, and choosing position n requests
	 * areas for entry n's cityid.
	 */
	private void updateCitySpinner(JSONObject json){
		final JSONArray cities = Utils.getJSONArrayInJSON(json, "data");
		if(cities==null)return;
		String[] mDatas = Utils.getNames(cities,"city");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_layout, mDatas);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		btn_choose_city.setAdapter(dataAdapter);
		btn_choose_city.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				JSONObject areaJo = cities.optJSONObject(position);
				obtainAreas(Utils.getStringValueInJSON(areaJo, "cityid"));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		
		});
		obtainAreas(Utils.getStringValueInJSON(cities.optJSONObject(0), "cityid"));
		btn_choose_city.setSelection(0, true);
	}
	
	/**
	 * Last level of the chain. Only names are needed, so no listener is attached; the area text is
	 * read back at submit through getSelectedItem.
	 */
	private void updateAreaSpinner(JSONObject json){
		final JSONArray jaData = Utils.getJSONArrayInJSON(json, "data");
		if(jaData==null)return;
		String[] mDatas = Utils.getNames(jaData,"area");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_item_layout, mDatas);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		btn_choose_area.setAdapter(dataAdapter);
		btn_choose_area.setSelection(0, true);
	}
	
	/**
	 * Builds a new map on each call from the API parameters plus one parent key, for example
	 * cityid=12 for the area lookup, so requests never share a map.
	 */
	private Map<String, String> getAddressParams(String fieldName,String id){
		Map<String, String> inputInfo = getNormalParams();
		inputInfo.put(fieldName, id);
		return inputInfo;
	}
	
	/**
	 * get areas list by cityId
	 * @param cityId
	 */
	private void obtainAreas(String cityId){
		// The response body is parsed as JSON and passed to updateAreaSpinner. After an error
		// response, or a body that doesn't parse, the area spinner keeps what it already showed.
		PostRequest request = new PostRequest( areaUrl, getAddressParams("cityid",cityId), new ResponseListener<String>(){

			@Override
			public void onErrorResponse(VolleyError error) {
				
			}

			@Override
			public void onResponse(String result) {
				Log.d("123","provinceUrl="+provinceUrl+",result="+result);
				try{
					JSONObject data = new JSONObject(result);
					updateAreaSpinner(data);
				}catch(Exception e){
					
				}
			}
			
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * get city list by provinceid
	 * @param provinceId
	 */
	private void obtainCities(String provinceId){
		// The reply fills the city spinner, which in turn requests areas for its first city.
		PostRequest request = new PostRequest( cityUrl, getAddressParams("provinceid",provinceId), new ResponseListener<String>(){

			@Override
			public void onErrorResponse(VolleyError error) {
				
			}

			@Override
			public void onResponse(String result) {
				Log.d("123","provinceUrl="+provinceUrl+",result="+result);
				try{
					JSONObject data = new JSONObject(result);
					updateCitySpinner(data);
				}catch(Exception e){
					
				}
			}
			
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private void obtainProvinces(){
		// The province lookup sends only the API parameters, and its response starts the chain in
		// updateSpinner.
		PostRequest request = new PostRequest( provinceUrl, getNormalParams(), new ResponseListener<String>(){

			@Override
			public void onErrorResponse(VolleyError error) {
				
			}

			@Override
			public void onResponse(String result) {
				Log.d("123","provinceUrl="+provinceUrl+",result="+result);
				try{
					JSONObject data = new JSONObject(result);
					updateSpinner(data);
				}catch(Exception e){
					
				}
			}
			
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * API parameters sent with every lookup; postNetWork adds the same two keys to the bind
	 * request.
	 */
	private Map<String, String> getNormalParams(){
		HashMap<String,String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "API_USERNAME_PLACEHOLDER");
		inputInfo.put("api_password", "API_PASSWORD_PLACEHOLDER");
		return inputInfo;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 401 and 402 come from the two picker launches in onClick and decide which picture
		// the result fills. resultCode is not checked, so any return carrying a Uri is used; a
		// return without data keeps the earlier choice.
		if (data != null) {
			Uri imgUri = data.getData();
			if (imgUri != null) {
				if(requestCode==401)
				{
					// The path kept for upload is only the Uri's path part, while the preview is
					// decoded from the full Uri.
					creditpic = imgUri.getPath();
					btn_xinyu_level.setImageBitmap(BitmapUtil.decodeUriAsBitmap(
							this, imgUri));
				}
				else if(requestCode==402)
				{
					truenamepic = imgUri.getPath();
					btn_real_name_level.setImageBitmap(BitmapUtil.decodeUriAsBitmap(
							this, imgUri));
				}
					
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.btn_return)
		{
			finish();
		}
		else if(id==R.id.btn_submit)
		{
			// getAddress calls toString on all three selections. Submit therefore shows a prompt
			// and stops until every level has loaded and has a selected entry.
			if(btn_choose_province.getSelectedItem()==null||btn_choose_city.getSelectedItem()==null
					||btn_choose_area.getSelectedItem()==null){
				Toast.makeText(this, R.string.area_prompt, Toast.LENGTH_SHORT).show();
				return;
			}
			sendData(bindUrl);
		}
		else if(id==R.id.btn_view_requirement)
		{
			Intent intent = new Intent(this,BindJDRequirement.class);
			startActivity(intent);
		}
		else if(id==R.id.btn_xinyu_level)
		{
			Intent intent = new Intent(this,
					PhotoTakingDialog.class);
			// The two picker launches differ only in request code, which onActivityResult uses to
			// route the picture.
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			startActivityForResult(intent, 401);
		}
		else if(id==R.id.btn_real_name_level)
		{
			Intent intent = new Intent(this,
					PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			startActivityForResult(intent, 402);
		}
	}
	
	/**
	 * Joins province, city, area and the typed detail with commas. For example, A, B, C and "Room
	 * 5" give "A,B,C,Room 5", and an empty detail leaves a trailing comma, "A,B,C,". All three
	 * spinners must have a selection.
	 */
	private String getAddress(){
		EditText txt = (EditText) findViewById(R.id.eTxt_detail_address);
		String sAddress = txt.getText().toString();
		return new StringBuilder(btn_choose_province.getSelectedItem().toString()).append(",")
				.append(btn_choose_city.getSelectedItem().toString()).append(",")
				.append(btn_choose_area.getSelectedItem().toString()).append(",")
				.append(sAddress).toString();
	}
	
	  /**
	   * Lazy builder: the first call fills the map and later calls return the same instance, so
	   * init assigning the result back to the field changes nothing.
	   */
	  private HashMap<String, Integer> getFieldToUIItem() {
	        if (fieldToUIValue == null) {
	            fieldToUIValue = new HashMap<String, Integer>();
	            fieldToUIValue.put("accountnum",
	                    R.id.eTxt_jd_num);
	            fieldToUIValue.put("accounttel",
	                    R.id.eTxt_receiver_mobile);  
	            fieldToUIValue.put("accountname",
	            		R.id.eTxt_receiver);
	        }
	        return fieldToUIValue;
	    }
	
	    /**
	     * Reads the current text of each mapped view under its field name, then adds userid from
	     * the inherited userJson, accounttype 1 and the joined address. Returns a new map, which
	     * postNetWork extends.
	     */
	    private HashMap<String, String> getInputInfo() {
	        HashMap<String, String> inputInfo = new HashMap<String, String>();
	        Set<String> fields = fieldToUIValue.keySet();
	        for (String field : fields) {
	            int resid = fieldToUIValue.get(field).intValue();
	            View v = findViewById(resid);
	            // EditText is tested first even though it is also a TextView, so both branches
	            // store the same text. Views of any other type add no key.
	            if (v instanceof EditText) {
	            	EditText uiItem = (EditText) v;
		            String etValue = "" + uiItem.getText();
		            inputInfo.put(field, etValue);
	            }else if (v instanceof TextView) {
	            	TextView uiItem = (TextView) v;
		            String etValue = "" + uiItem.getText();
		            inputInfo.put(field, etValue);
	            }
	            
	         
	        }
	        
        	inputInfo.put("userid",
        			Utils.getStringValueInJSON(userJson, "id"));
        	inputInfo.put("accounttype",
        			"1");
        	inputInfo.put("accountaddress",
        			getAddress());
	        return inputInfo;
	    }

	@Override
	public String getTipInfo() {
		return "绑定京东号...";
	}

	@Override
	public void handleData(JSONObject data) {
		// Any non-null reply shows its message field and closes the screen, whatever outcome it
		// reports. A null reply keeps the form open for another try.
		if(data!=null){
			Log.d("123", "handleData:::data="+data.toString());
			String message = Utils.getStringValueInJSON(data, "message");
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public JSONObject postNetWork() {
		// The form fields and API parameters go as text fields, and the two picture paths go as
		// file entries under creditpic and truenamepic.
		HashMap<String,String> inputInfo = getInputInfo();
		inputInfo.put("api_username", "API_USERNAME_PLACEHOLDER");
		inputInfo.put("api_password", "API_PASSWORD_PLACEHOLDER");
		HashMap<String,String> fileInfo=new HashMap<String, String>();
		fileInfo.put("creditpic", creditpic);
		fileInfo.put("truenamepic", truenamepic);
		return Utils.postInfoWithFile(bindUrl, inputInfo,fileInfo);
	}
	
}
