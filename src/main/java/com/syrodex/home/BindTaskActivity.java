/*
 * Shows on one screen whether the user has bound an ID card, a bank card, QQ, WeChat, Taobao and
 * JD accounts, and opens the matching bind screen when a row is tapped. onCreate inflates the
 * layout, and init caches the views and wires the taps. Each onResume fills QQ and WeChat from the
 * inherited userJson, then fires four Volley POST requests whose callbacks redraw the ID card row,
 * the bank row and the two account lists. The ID card JSON, its state and the bank state are kept
 * in fields, so onClick can pick the next screen from the last responses. Responses may arrive in
 * any order, and each one touches only its own rows.
 */
package com.syrodex.home;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.user.BindBankCardActivity;
import com.syrodex.user.BindIDCardActivity;
import com.syrodex.user.BindIDCardDetail;
import com.syrodex.user.BindJDListActivity;
import com.syrodex.user.BindQQActivity;
import com.syrodex.user.BindTaobaoListActivity;
import com.syrodex.user.BindWechatActivity;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindTaskActivity extends CommonActivity implements
		OnClickListener {
	
	/**
	 * Shared by the JD and Taobao requests; only the accounttype parameter tells the server which
	 * list to return (1 for JD, 0 for Taobao).
	 */
	private String bind_url = "http://203.0.113.10/index.php?m=home&c=user&a=getbandlist";
	private final String bank_url 			= "http://203.0.113.10/index.php?m=home&c=user&a=getbanklist";
	private final String bind_idcard_url 	= "http://203.0.113.10/index.php?m=home&c=user&a=get_idcard_info";

	private TextView tv_title;
	
	private TextView user_idcard_state;
	private TextView user_idcard_name;
	private TextView user_qq_number;
	private TextView user_wechat_number;
	
	private TextView user_bankcard_number;
	private TextView user_idcard_number;
	
	private View user_idcard_info_container;
	private View user_bankcard_info_container;
	
	private TextView tv_qq_state;
	private TextView tv_bankcard_state;
	private TextView tv_wechat_state;
	private TextView tv_jd_state;
	private TextView tv_taobao_state;
	
	private TextView idcard_refuse_reason;
	private TextView bank_refuse_reason;
	
	private LinearLayout jd_list_container;
	private LinearLayout taobao_list_container;
	
	private View taobao_num_container;
	private View jd_num_container;
	
	/**
	 * The "data" object from the last successful ID card response; it stays null until one arrives
	 * and is handed to BindIDCardDetail as a string.
	 */
	private JSONObject jsonIDCard = null;
	/**
	 * Stays -1 until an ID card response arrives, so a tap before then opens BindIDCardActivity
	 * rather than the detail screen.
	 */
	private int idcardState = -1;
	/**
	 * The bank "state" from the last successful bank response, -1 before any arrives.
	 */
	private int bankState = -1;
	private TextView bankcard_label;
	private TextView bankcard_username;
	
	/**
	 * Prepended to each account row's name and number in updateJDTaobaoList.
	 */
	private final String Contact_Name_Prefix = "联系人:";
	private final String Account_Name_Prefix = "账号:";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, because Android rejects
		// window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bind_task_layout);
		init();
	}

	private void init() {
		user_idcard_state 		= (TextView) findViewById(R.id.user_idcard_state);
		tv_qq_state 			= (TextView) findViewById(R.id.tv_qq_state);
		tv_bankcard_state 		= (TextView) findViewById(R.id.tv_bankcard_state);
		tv_wechat_state 		= (TextView) findViewById(R.id.tv_wechat_state);
		tv_jd_state 			= (TextView) findViewById(R.id.tv_jd_state);
		tv_taobao_state 		= (TextView) findViewById(R.id.tv_taobao_state);
		
		idcard_refuse_reason 	= (TextView) findViewById(R.id.idcard_refuse_reason);
		bank_refuse_reason 		= (TextView) findViewById(R.id.bank_refuse_reason);
		
		taobao_num_container 	= findViewById(R.id.taobao_num_container);
		jd_num_container 		= findViewById(R.id.jd_num_container);
		
		bankcard_label 			= (TextView) findViewById(R.id.bankcard_label);
		bankcard_username 		= (TextView) findViewById(R.id.bankcard_username);
		
		user_idcard_name 		= (TextView) findViewById(R.id.user_idcard_name);
		user_bankcard_number 	= (TextView) findViewById(R.id.user_bankcard_number);
		user_qq_number = (TextView) findViewById(R.id.user_qq_number);
		user_wechat_number = (TextView) findViewById(R.id.user_wechat_number);
		user_idcard_number 			= (TextView) findViewById(R.id.user_idcard_number);
		user_idcard_info_container 	= findViewById(R.id.user_idcard_info_container);
		user_bankcard_info_container = findViewById(R.id.user_bankcard_info_container);
		
		jd_list_container = (LinearLayout) findViewById(R.id.jd_list_container);
		taobao_list_container = (LinearLayout) findViewById(R.id.taobao_list_container);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("绑定任务");
		// Every row in this list routes to onClick; the null check lets a layout leave out any of
		// these ids without a crash.
		int[] resIds = new int[]{R.id.btn_return,R.id.user_idcard_container,R.id.bankcard_container,
				R.id.qq_num_container,R.id.taobao_num_container,R.id.jd_num_container,
				R.id.wechat_num_container};
		
		for(int resId : resIds) {
			View v = findViewById(resId);
			if(v != null) v.setOnClickListener(this);
		}
	}
	
	/**
	 * Treats a null, blank or literal "null" field value as unbound. A bound value makes the row
	 * unclickable so it cannot be opened again, and an unbound one makes it clickable. For
	 * example, linkqq "  " trims to "", so the state reads 未绑定. showResId of zero or less means no
	 * extra view; vShow is only ever made visible, never hidden.
	 */
	private void setBindText(TextView tv,TextView tvState,JSONObject data,String fieldName,int clickResId,int showResId) {
		String value = Utils.getStringValueInJSON(data, fieldName);
		View vShow = showResId > 0 ? findViewById(showResId) : null;
		View vClick = findViewById(clickResId);
		if(value != null && !value.trim().equals("") && !value.trim().equalsIgnoreCase("null")) {
			if(vShow != null) vShow.setVisibility(View.VISIBLE);
			tv.setText(value);
			tvState.setText("已绑定");
			vClick.setClickable(false);
		} else {
			tv.setText("");
			tvState.setText("未绑定");
			vClick.setClickable(true);
		}
	}

	/**
	 * Uses only the locally held userJson and no network call, so QQ and WeChat show whatever
	 * userJson holds when onResume runs.
	 */
	private void initValues() {
		setBindText(user_qq_number, tv_qq_state, userJson, "linkqq", R.id.qq_num_container,-1);
		setBindText(user_wechat_number, tv_wechat_state, userJson, "linkwechat", R.id.wechat_num_container,-1);
	}

	private void updateIDCard(JSONObject json) {
		// Without a non-null, successful envelope nothing changes, and idcardState and jsonIDCard
		// keep their previous values.
		boolean successed = json != null && Utils.isSuccessful(json);
		if (successed) {
			JSONObject data = Utils.getJSONObjectInJSON(json, "data");
			jsonIDCard = data;
			String useridcard = Utils.getStringValueInJSON(data, "useridcard");
			// The number row is hidden when useridcard is null, blank or the literal "null".
			if (useridcard != null && !useridcard.trim().equals("")
					&& !useridcard.trim().equalsIgnoreCase("null")) {
				user_idcard_number.setText(useridcard);
				user_idcard_info_container.setVisibility(View.VISIBLE);
			} else {
				user_idcard_info_container.setVisibility(View.GONE);
			}
			
			View vClick = findViewById(R.id.user_idcard_container);
			// A state outside -1..2 leaves stateDesc empty, so the state text goes blank and the
			// refusal reason keeps its previous visibility.
			idcardState = Utils.getIntValueInJSON(jsonIDCard, "state");
			String stateDesc = "";
			if(idcardState == -1) {
				stateDesc = "未绑定";
				idcard_refuse_reason.setVisibility(View.GONE);
			} else if(idcardState == 0) {
				stateDesc = "待审核";
				idcard_refuse_reason.setVisibility(View.GONE);
			} else if(idcardState == 1) {
				stateDesc = "审核通过";
				idcard_refuse_reason.setVisibility(View.GONE);
			} else if(idcardState == 2) {
				stateDesc = "拒绝";
				idcard_refuse_reason.setVisibility(View.VISIBLE);
				String checkreason = Utils.getStringValueInJSON(jsonIDCard, "checkreason");
				// A missing reason or the literal "null" shows as empty text instead of the word
				// null.
				idcard_refuse_reason.setText(checkreason == null || checkreason.equalsIgnoreCase("null") ? "" : checkreason);
			}
			user_idcard_state.setText(stateDesc);
			
			user_idcard_name
					.setText(Utils.getStringValueInJSON(jsonIDCard, "truename"));
			
			// Unlike the bank row, this row is made clickable after every successful response;
			// onClick then picks between the detail and edit screens.
			vClick.setClickable(true);
		}
	}
	
	/**
	 * Returns true as soon as truename or useridcard is non-null in jsonIDCard, and false while no
	 * response has been stored. The do/while(false) body runs exactly once.
	 */
	private boolean hasIDCard() {
		boolean hasIDCard = false;
		do {
			if (jsonIDCard != null) {
				String[] fields = new String[] {"truename","useridcard"};
				for(String field : fields) {
					String value = Utils.getStringValueInJSON(jsonIDCard, field);
					if(value != null) {
						hasIDCard = true;
						break;
					}
				}
			} 
		} while(false);
		
		return hasIDCard;
	}
	
	private void updateBank(JSONObject json) {
		// A failed or null envelope, or one without a "data" object, leaves the bank row as it
		// was.
		boolean successed = json != null && Utils.isSuccessful(json);
		if (successed) {
			View vClick = findViewById(R.id.bankcard_container);
				JSONObject data = Utils.getJSONObjectInJSON(json, "data");
				if(data != null) {
					bankState = Utils.getIntValueInJSON(data, "state");
					String stateDesc = "";
					// Only state 1 disables the tap, so approved cards cannot be reopened. An
					// unknown state leaves clickability unchanged and the state text blank.
					if(bankState == -1) {
						stateDesc = "未绑定";
						vClick.setClickable(true);
						bank_refuse_reason.setVisibility(View.GONE);
					} else if(bankState == 0) {
						stateDesc = "待审核";
						vClick.setClickable(true);
						bank_refuse_reason.setVisibility(View.GONE);
					} else if(bankState == 1) {
						stateDesc = "已绑定";
						bank_refuse_reason.setVisibility(View.GONE);
						vClick.setClickable(false);
					} else if(bankState == 2) {
						stateDesc = "拒绝";
						vClick.setClickable(true);
						bank_refuse_reason.setVisibility(View.VISIBLE);
						String checkreason = Utils.getStringValueInJSON(data, "checkreason");
						bank_refuse_reason.setText(checkreason == null || checkreason.equalsIgnoreCase("null") ? "" : checkreason);
					}
					tv_bankcard_state.setText(stateDesc);
					// The card details are hidden only for -1. State 0, for instance, still shows
					// bank name, card holder and number while the card awaits review.
					if(bankState == -1) {
						user_bankcard_info_container.setVisibility(View.GONE);
					} else {
						user_bankcard_info_container.setVisibility(View.VISIBLE);
						bankcard_label.setText(Utils.getStringValueInJSON(data, "bankname"));
						bankcard_username.setText(Utils.getStringValueInJSON(data, "cardname"));
						user_bankcard_number.setText(Utils.getStringValueInJSON(data, "bankcard"));
					}
				}
		}
	}
	
	// type: 0 = taobao, 1 = jd
	private void updateJDTaobaoList(JSONObject data,int type) {
		Log.d("123", (type == 0 ? "taobao=" : "jd=") + data);
		// Only non-null is checked, not the success flag. A response without a "data" array gives
		// len 0, so the list ends empty and the state reads 未绑定.
		boolean successed = data!= null;
		if (successed) {
			JSONArray accountList = Utils.getJSONArrayInJSON(data, "data");
			int len = accountList == null ? 0 : accountList.length();
			// The list is cleared and the label reset before the loop, so repeated onResume calls
			// do not stack duplicate rows. The label becomes 已绑定 only when an entry is added.
			if(type == 0)
				taobao_list_container.removeAllViews();
			else
				jd_list_container.removeAllViews();
			(type == 0 ? tv_taobao_state : tv_jd_state).setText("未绑定");
			if(accountList != null && len > 0) {
				for (int i = 0; i < len; i++) {
					{
						JSONObject json = null;
						try {
							// An entry that cannot be read leaves json null, and that null is what
							// the state and name lookups below receive.
							json = accountList.getJSONObject(i);
						} catch(Exception ex) {}
						// A row is inflated for every entry but attached only when its state is 1.
						// For example, states 1, 0, 1 give two rows and the 已绑定 label.
						View childView = View.inflate(this, R.layout.bind_tb_jd_list_item, null);
						TextView tv_contact_name = (TextView) childView.findViewById(R.id.tv_contact_name);
						TextView tv_account_num = (TextView) childView.findViewById(R.id.tv_account_num);
						/*
						 *state 			int 1 正常
						 */
						int accountstate = Utils.getIntValueInJSON(json, "state");
						if(accountstate == 1) {
							tv_contact_name.setText(Contact_Name_Prefix + Utils.getStringValueInJSON(json, "accountname"));
							tv_account_num.setText(Account_Name_Prefix + Utils.getStringValueInJSON(json, "accountnum"));
							if(type == 0){
								taobao_list_container.addView(childView);
								tv_taobao_state.setText("已绑定");
							}
							else if(type == 1) {
								jd_list_container.addView(childView);
								tv_jd_state.setText("已绑定");
							}
						}
					}
				}

			}
		}
	}
	
	/**
	 * Posts the JD parameters to bind_url and feeds the parsed reply to updateJDTaobaoList with
	 * type 1. A reply that is not valid JSON is dropped, leaving the JD rows as they were.
	 */
	private void obtainBoundJD() {
		PostRequest request = new PostRequest(bind_url,getBindParams(),new ResponseListener<String>(
				){

					@Override
					public void onErrorResponse(VolleyError error) {
						
					}

					@Override
					public void onResponse(String result) {
						try {
							JSONObject data = new JSONObject(result);
							updateJDTaobaoList(data,1);
						} catch(Exception ex) {
							
						}
					
					}
			
		});
		// The request runs asynchronously; this method returns before the callback fires.
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * userid comes from the "id" field of the inherited userJson; accounttype 1 selects JD
	 * accounts, matching type 1 in the callback.
	 */
	private Map<String, String> getBindParams() {
		HashMap<String,String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username","apiadmin");
		inputInfo.put("api_password","API_PASSWORD_PLACEHOLDER");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("accounttype","1");
		return inputInfo;
	
	}
	
	private void obtainBoundIDCard() {
		PostRequest request = new PostRequest(bind_idcard_url,getBindIDCardParams(),new ResponseListener<String>(
				){

					@Override
					public void onErrorResponse(VolleyError error) {
						
					}

					@Override
					public void onResponse(String result) {
						Log.d("123","bind_idcard_url="+bind_idcard_url+",result="+result);
						try {
							JSONObject data = new JSONObject(result);
							updateIDCard(data);
						} catch(Exception ex){}
					}
			
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * Takes no accounttype, unlike the account-list parameters.
	 */
	private Map<String, String> getBindIDCardParams() {
		HashMap<String,String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username","apiadmin");
		inputInfo.put("api_password","API_PASSWORD_PLACEHOLDER");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		Log.d("123","inputInfo userid="+inputInfo.get("userid"));
		return inputInfo;
	
	}
	
	/**
	 * Same flow as obtainBoundJD, with the Taobao parameters and type 0.
	 */
	private void obtainBoundTaobao() {
		PostRequest request = new PostRequest(bind_url,getTaobaoParams(),new ResponseListener<String>(
				){

					@Override
					public void onErrorResponse(VolleyError error) {
						
					}

					@Override
					public void onResponse(String result) {
						try {
							JSONObject data = new JSONObject(result);
							updateJDTaobaoList(data,0);
						} catch(Exception ex){}
					}
			
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * accounttype 0 selects Taobao accounts, matching type 0 passed to updateJDTaobaoList.
	 */
	private Map<String, String> getTaobaoParams() {
		HashMap<String,String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username","apiadmin");
		inputInfo.put("api_password","API_PASSWORD_PLACEHOLDER");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("accounttype","0");
		return inputInfo;
	
	}
	
	/**
	 * The parsed reply goes to updateBank; a parse failure leaves the bank row untouched.
	 */
	private void obtainBoundBank() {
		PostRequest request = new PostRequest(bank_url,getBankParams(),new ResponseListener<String>(
				){

					@Override
					public void onErrorResponse(VolleyError error) {
						
					}

					@Override
					public void onResponse(String result) {
						Log.d("123","request_url="+bank_url+",bankInfo="+result);
						try {
							JSONObject data = new JSONObject(result);
							updateBank(data);
						} catch(Exception ex){}
					}
			
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private Map<String, String> getBankParams() {
		HashMap<String,String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username","apiadmin");
		inputInfo.put("api_password","API_PASSWORD_PLACEHOLDER");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return inputInfo;
	
	}

	/**
	 * Rows set unclickable by setBindText or updateBank stop taking taps, so a bound QQ or WeChat
	 * row or an approved bank row never reaches these branches.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_return) {
			this.finish();
		} else if(id == R.id.user_idcard_container) {
			// Only an approved ID card (state 1) opens the detail screen, with the stored JSON as
			// the "idcard" extra. Pending, refused, unbound or not yet loaded states open the edit
			// screen.
			if(idcardState == 1) {
				Intent intent = new Intent(this,
						BindIDCardDetail.class);
				intent.putExtra("idcard", jsonIDCard == null ? null : jsonIDCard.toString());
				startActivity(intent);
			} else {
				Intent intent = new Intent(this,
						BindIDCardActivity.class);
				startActivity(intent);
			}
		} else if(id == R.id.bankcard_container) {
			Intent intent = new Intent(this,
					BindBankCardActivity.class);
			startActivity(intent);
		} else if(id == R.id.qq_num_container) {
			Intent intent = new Intent(this,
					BindQQActivity.class);
			startActivity(intent);
		} else if(id == R.id.taobao_num_container) {
			Intent intent = new Intent(this,
					BindTaobaoListActivity.class);
			startActivity(intent);
		} else if(id == R.id.jd_num_container) {
			Intent intent = new Intent(this,
					BindJDListActivity.class);
			startActivity(intent);
		} else if(id == R.id.wechat_num_container) {
			Intent intent = new Intent(this,
					BindWechatActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Runs on first show and again after returning from any bind screen, so every row reflects the
	 * latest server data. The four requests may complete in any order.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initValues();
		obtainBoundJD();
		obtainBoundTaobao();
		obtainBoundBank();
		obtainBoundIDCard();
	}
	
}
