/*
 * Shows a withdrawal screen for one of two balance kinds, picked by the "type" intent extra: one
 * kind offers fixed amounts in a spinner filled from the server, the other shows a server-filled
 * text field and enables confirmation from a server flag. init looks up the views, wires the
 * clicks, then sends independent Volley POSTs for the bound bank card, the current balance, and
 * either the draw options or the description. Each response callback parses JSON and updates the
 * views and the shared fields bankId, optionList, moneyValue and the two can-draw flags. The
 * withdrawal goes through the CommonActivity hooks overridden at the bottom, which read those
 * fields, so what is sent depends on which responses have arrived by then.
 */
package com.syrodex.home;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithDrawActivity extends CommonActivity implements View.OnClickListener {
	
	private Spinner spinner_withdraw_amount;
	private EditText etxt_account_pwd;
	private TextView tv_tixiandesc;
	private TextView tv_money;
	private TextView tv_money_label;
	private TextView tv_bank;
	private TextView tv_account_user;
	private TextView tv_card_number;
	private TextView btn_yj_detail;
	private TextView tv_title;
	private TextView btn_confirm;
	private TextView etxt_withdraw_amount;
	
	/**
	 * The two withdraw endpoints are chosen by type in both postNetWork and onClick; the other
	 * five are queries sent once from init.
	 */
	private final String withdraw_benjin_url = 
			"http://203.0.113.1/index.php?m=home&c=index&a=drawMoney";
	private final String withdraw_yongjin_url = 
			"http://203.0.113.1/index.php?m=home&c=index&a=drawCommission";
	private final String get_bank_url = 
			"http://203.0.113.1/index.php?m=home&c=user&a=getbanklist";
	private final String yongjin_url = 
			"http://203.0.113.1/index.php?m=home&c=user&a=gettotalcommision";
	private final String benjin_url = 
			"http://203.0.113.1/index.php?m=home&c=user&a=gettotalpay";
	private final String draw_option_url =
			"http://203.0.113.1/index.php?m=home&c=index&a=drawOption";
	private final String benjin_tixian_desc_url = 
			"http://203.0.113.1/index.php?m=home&c=index&a=drawCorpus";
	/**
	 * Put before the incoming title for the header, while the detail button shows the same title
	 * with a suffix.
	 */
	private final String titlePrefix = "账户";
	
	
	/**
	 * init re-reads this from the intent with the same default, so a caller that passes no type
	 * gets the spinner flow; any other integer matches neither branch, so no balance or options
	 * are fetched and the withdraw URL stays empty.
	 */
	private int type = Constants.Type_yongjin;
	/**
	 * Set only from the description response, true exactly when its is_draw field equals 1.
	 */
	private boolean canDrawBenjin = false;
	/**
	 * Filled in spinner order by updateSpinner, so a spinner position indexes the option object
	 * whose id is sent as optionid.
	 */
	private ArrayList<JSONObject> optionList = new ArrayList<JSONObject>();
	/**
	 * Card id from the bank-list response; it stays null until that response is handled and is
	 * sent as bankcardid.
	 */
	private String bankId = null;
	/**
	 * Last balance that parsed; a failed parse leaves the previous value, and canWithDraw is
	 * computed from it.
	 */
	private double moneyValue = 0;
	
	private boolean canWithDraw = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.withdraw_layout);
		
		init();
	}

	private void init(){
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		// Falls back to Type_yongjin when the extra is absent, matching the field's initial value.
		type = intent.getIntExtra("type", Constants.Type_yongjin);
		
		
		spinner_withdraw_amount = (Spinner)findViewById(R.id.spinner_withdraw_amount);
		etxt_withdraw_amount = (TextView)findViewById(R.id.etxt_withdraw_amount);
		etxt_account_pwd = (EditText)this.findViewById(R.id.etxt_account_pwd);
		tv_tixiandesc = (TextView) this.findViewById(R.id.tv_tixiandesc);
		tv_money = (TextView)this.findViewById(R.id.tv_money);
		tv_money_label = (TextView)this.findViewById(R.id.tv_money_label);
		tv_bank = (TextView)this.findViewById(R.id.tv_bank);
		tv_account_user = (TextView)this.findViewById(R.id.tv_account_user);
		tv_card_number = (TextView)this.findViewById(R.id.tv_card_number);
		btn_yj_detail = (TextView)this.findViewById(R.id.btn_yj_detail);
		btn_yj_detail.setText(title + "明细");
		
		tv_title = (TextView)this.findViewById(R.id.tv_title);
		tv_title.setText(titlePrefix+title);
		btn_confirm = (TextView)this.findViewById(R.id.btn_confirm);
		
		int[] ids = new int[]{
				R.id.btn_return,R.id.btn_detail,R.id.btn_yj_detail,R.id.btn_confirm
		};
		View view = null;
		// The null check lets the layout leave out any of these views without a crash on start-up.
		for(int vId:ids){
			view = this.findViewById(vId);
			if(view!=null){
				view.setOnClickListener(this);
			}
		}
		
		// The bank request goes out for both types; the branches differ in which amount widget is
		// visible, the balance label and endpoint, and the extra request.
		obtainBindBank();
		if(type == Constants.Type_benjin){
			etxt_withdraw_amount.setVisibility(View.VISIBLE);
			spinner_withdraw_amount.setVisibility(View.GONE);
			tv_money_label.setText("当前本金");
			obtainMoney(benjin_url);
			
			obtainBenJinDesc();
		}else if(type == Constants.Type_yongjin){
			etxt_withdraw_amount.setVisibility(View.GONE);
			spinner_withdraw_amount.setVisibility(View.VISIBLE);
			tv_money_label.setText("当前佣金");
			obtainMoney(yongjin_url);
			
			obtainDrawOption();
		}
	}
	
	private void updateDesc(JSONObject json){
		if(json==null){
			return;
		}
		// Expects {"data":{"is_draw":..,"drawdis":..,"corpusdis":..}}; the three fields are read
		// independently.
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		int is_draw =  Utils.getIntValueInJSON(data, "is_draw");
		canDrawBenjin = is_draw == 1;
		
		String drawdis = Utils.getStringValueInJSON(data, "drawdis");
		// A missing value or the text "null" in any letter case clears the description instead of
		// being displayed.
		tv_tixiandesc.setText(((drawdis==null||drawdis.equalsIgnoreCase("null"))?"":drawdis));
		
		String corpusdis= Utils.getStringValueInJSON(data, "corpusdis");
		etxt_withdraw_amount.setText(((corpusdis==null||corpusdis.equalsIgnoreCase("null"))?"":corpusdis));
		
		// In the text-field flow the confirm button's color and clickability come only from this
		// flag, because updateShowMoney changes the button only for Type_yongjin.
		if(canDrawBenjin){
			btn_confirm.setTextColor(Color.parseColor("#0398D6"));
			btn_confirm.setClickable(true);
		}else{
			btn_confirm.setTextColor(Color.parseColor("#999999"));
			btn_confirm.setClickable(false);
		}
	}
	/**
	 * userid comes from the inherited userJson, so that must already hold the logged-in user when
	 * init runs.
	 */
	private Map<String,String> getNormalParams(){
		Map<String,String> map = new HashMap<String,String>();
		map.put("api_username", "API_USERNAME");
		map.put("api_password", "API_PASSWORD");
		map.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		// Only the key names are logged, never the values.
		Log.d("123","params="+map.keySet());
		return map;
	}
	/**
	 * Network errors and unparsable bodies are swallowed, leaving the description, amount field
	 * and button as they were.
	 */
	private void obtainBenJinDesc(){
		PostRequest request = new PostRequest(benjin_tixian_desc_url,getNormalParams(), new ResponseListener<String>() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
			@Override
			public void onResponse(String result) {
				Log.d("123","draw_option_url="+draw_option_url+",result="+result);
				try{
					JSONObject data = new JSONObject(result);
					updateDesc(data);
				}catch(Exception e){
					
				}
			}
		});
		
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * Expects {"data":{"drawdis":..,"options":[{"id":..,"value":..},...]}}; each value becomes a
	 * spinner label and each whole object is kept for its id.
	 */
	private void updateSpinner(JSONObject json){
		if(json==null){
			return;
		}
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		String drawdis = Utils.getStringValueInJSON(data, "drawdis");
		tv_tixiandesc.setText(((drawdis==null||drawdis.equalsIgnoreCase("null"))?"":drawdis));

		JSONArray options = Utils.getJSONArrayInJSON(data, "options");
		// Without an options array the description still shows but the spinner gets no adapter, so
		// nothing can be selected.
		if(options==null){
			return;
		}
		
		int len = options.length();
		ArrayList<String> drawOptions = new ArrayList<String>();
		for (int i=0;i<len;i++){
			// If getJSONObject throws, the element is skipped before either list grows, keeping
			// spinner positions and optionList indexes aligned.
			try{
				JSONObject jsonOption = options.getJSONObject(i);
				optionList.add(jsonOption);
				drawOptions.add(Utils.getStringValueInJSON(jsonOption, "value"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// The labels are copied into an array because this adapter is built from a String array.
		String[] sOption = new String[drawOptions.size()];
		drawOptions.toArray(sOption);
		ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sOption);
		optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_withdraw_amount.setAdapter(optionsAdapter);
		
	}
	
	private void updateBindBank(JSONObject json){
		if(json==null){
			tv_bank.setText("");
			tv_account_user.setText("");
			tv_card_number.setText("");
		}
		// Reads id, bankname, cardname and bankcard from the data object; the id is kept for the
		// withdrawal request and the rest are only displayed.
		JSONObject bankInfo = Utils.getJSONObjectInJSON(json, "data");
		bankId = Utils.getStringValueInJSON(bankInfo, "id");
		tv_bank.setText(Utils.getStringValueInJSON(bankInfo, "bankname"));
		tv_account_user.setText(Utils.getStringValueInJSON(bankInfo, "cardname"));
		tv_card_number.setText(Utils.getStringValueInJSON(bankInfo, "bankcard"));
	}
	
	private void obtainDrawOption(){
		PostRequest request = new PostRequest(draw_option_url,getDrawOptionParams(), new ResponseListener<String>() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
			@Override
			public void onResponse(String result) {
				Log.d("123","draw_option_url="+draw_option_url+",result="+result);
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
	 * Unlike the other parameter builders this one sends no userid, so the option list does not
	 * depend on the user.
	 */
	private Map<String,String> getDrawOptionParams(){
		Map<String,String> map = new HashMap<String,String>();
		map.put("api_username", "API_USERNAME");
		map.put("api_password", "API_PASSWORD");
		return map;
	}
	
	private void obtainBindBank(){
		// As with the other queries, failures are silent and the card fields keep whatever the
		// layout shows.
		PostRequest request = new PostRequest(get_bank_url,getBankParams(), new ResponseListener<String>() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
			@Override
			public void onResponse(String result) {
				try{
					JSONObject data = new JSONObject(result);
					updateBindBank(data);
				}catch(Exception e){
					
				}
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	private Map<String,String> getBankParams(){
		Map<String,String> map = new HashMap<String,String>();
		map.put("api_username", "API_USERNAME");
		map.put("api_password", "API_PASSWORD");
		map.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return map;
	}
	
	private void updateShowMoney(JSONObject data){
		if(data!=null){
			// The balance arrives as a string under "data"; it is displayed as-is even when it
			// fails to parse as a number.
			String sValue = Utils.getStringValueInJSON(data, "data");
			tv_money.setText(sValue);
			
			try{
				moneyValue = Double.parseDouble(sValue);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
			// The cut-off is inclusive: {"data":"120.5"} parses to 120.5, which is at least 50, so
			// withdrawal is allowed; "49.99" gives false.
			if(moneyValue<50){
				canWithDraw = false;
			}else{
				canWithDraw = true;
			}
			
			// Only the spinner flow ties the confirm button to the balance; the text-field flow
			// leaves it to canDrawBenjin.
			if(type==Constants.Type_yongjin){
				if(canWithDraw){
					btn_confirm.setTextColor(Color.parseColor("#0398D6"));
					btn_confirm.setClickable(true);
				}else{
					btn_confirm.setTextColor(Color.parseColor("#999999"));
					btn_confirm.setClickable(false);
				}
			}
		}
	}
	
	private void obtainMoney(String url){
		PostRequest request = new PostRequest(url,getMoneyParams(), new ResponseListener<String>() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				
			}
			@Override
			public void onResponse(String result) {
				try{
					JSONObject data = new JSONObject(result);
					updateShowMoney(data);
				}catch(Exception e){
					
				}
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	private Map<String,String> getMoneyParams(){
		Map<String,String> map = new HashMap<String,String>();
		map.put("api_username", "API_USERNAME");
		map.put("api_password", "API_PASSWORD");
		map.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return map;
	}

	/**
	 * Collects the user, card, selected option and password; the caller adds the API credentials.
	 */
	private HashMap<String,String> getInputInfo(){
		HashMap<String,String> inputInfo = new HashMap<String,String>();
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("bankcardid", bankId);
		if(type == Constants.Type_yongjin){
			int optionPos = spinner_withdraw_amount.getSelectedItemPosition();
			// no option chosen (the options did not load): no optionid is sent
			if(optionPos >= 0 && optionPos < optionList.size())
				inputInfo.put("optionid",Utils.getStringValueInJSON(optionList.get(optionPos), "id"));
		}
		// The password is sent exactly as typed, and may be empty.
		inputInfo.put("password", etxt_account_pwd.getText().toString());
		Log.d("123","inputInfo="+inputInfo.keySet());
		return inputInfo;
	}
	
	@Override
	public String getTipInfo() {
		return "提现中...";
	}
	
	@Override
	public void handleData(JSONObject data) {
		// Closes the screen after the base class has handled the withdrawal response, so a new
		// balance is only seen when the screen is opened again.
		super.handleData(data);
		finish();
	}
	@Override
	public JSONObject postNetWork() {
		// The input map is reused and the credentials are added to it, so one HashMap carries
		// every form field.
		HashMap<String,String> inputInfo = getInputInfo();
		inputInfo.put("api_username", "API_USERNAME");
		inputInfo.put("api_password", "API_PASSWORD");
		String withdraw_url = "";
		// The URL stays empty for a type other than the two known ones.
		if(type==Constants.Type_benjin){
			withdraw_url = withdraw_benjin_url;
		}else if(type == Constants.Type_yongjin){
			withdraw_url = withdraw_yongjin_url;
		}
		return Utils.postInfo(withdraw_url, inputInfo);
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == R.id.btn_return) {
			this.finish();
		}else if(id == R.id.btn_detail){
			// Both detail buttons open MoneyGetDetail with the same type; only operate_type
			// differs, Type_Oper_tixian here and Type_Oper_self for the other.
			Intent intent = new Intent(this, MoneyGetDetail.class);
			intent.putExtra("type", this.type);
			intent.putExtra("operate_type", Constants.Type_Oper_tixian);
			startActivity(intent);
		}else if(id == R.id.btn_yj_detail){
			Intent intent = new Intent(this, MoneyGetDetail.class);
			intent.putExtra("type", this.type);
			intent.putExtra("operate_type", Constants.Type_Oper_self);
			startActivity(intent);
		}else if(id ==R.id.btn_confirm){
			// Picks the same URL as postNetWork and hands it to the inherited sendData.
			String withdraw_url = "";
			if(type==Constants.Type_benjin){
				withdraw_url = withdraw_benjin_url;
			}else if(type == Constants.Type_yongjin){
				withdraw_url = withdraw_yongjin_url;
			}
			sendData(withdraw_url);
		}
	}
}
