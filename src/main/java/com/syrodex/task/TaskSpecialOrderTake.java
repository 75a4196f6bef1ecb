/*
 * Lets the user pick one of their bound shopping accounts and take an order on a special task. On
 * creation it reads the task id and type from the launching intent, builds the confirmation dialog
 * and requests the user's account list; each active account becomes a row, clickable only while it
 * has remaining capacity. Every resume also fetches the task details and fills the mapped views.
 * Clicking an account stores it in taskAccount and shows the dialog, whose confirm button posts
 * the order. On success the next screen opens with the account, task and order JSON; returning
 * from the add-account screen reloads the list.
 */
package com.syrodex.task;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.user.BindTaobaoListActivity;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskSpecialOrderTake extends CommonActivity implements View.OnClickListener{
	private final String detail_url = "http://203.0.113.1/index.php?m=home&c=index&a=getmissioninfo";
	private String taobao_url = "http://203.0.113.1/index.php?m=home&c=user&a=getbandlist";
	private LinearLayout account_container;
	private final String do_order_url = "http://203.0.113.1/index.php?m=home&c=index&a=doorder";
	private Dialog dlgPopWin;
	private View dlgView;
	private int missionpayway = 0;
	private JSONObject mtaskJsonItem = null;
	private TextView tv_title;
	private String task_id = null;
	private int task_type = 0;
	/**
	 * Maps response field names to view ids. It is built once by getFieldToUIItem, and updateUI
	 * walks it to fill each view.
	 */
	private HashMap<String, Integer> fieldToUIValue = null;
	
	/**
	 * The whole last task-detail response, including its "data" wrapper; null until the first
	 * response arrives. It is forwarded as the "task" extra after a successful order.
	 */
	private JSONObject taskJson = null;
	
	
	private TextView tv_dialog_title = null;
	/**
	 * "[title]" is replaced with the account's accountnum in showPopupWindow.
	 */
	private final String dlgTitleTemplate = "确定使用买号[title]接单？";
	/**
	 * The account chosen from the list. Row clicks and showPopupWindow set it; getOrderParams and
	 * afterDoOrder read it, so it must be set before the order is posted.
	 */
	private JSONObject taskAccount = null;
	/**
	 * Set when leaving for the binding screen; onResume reloads the accounts once and then clears
	 * it.
	 */
	private boolean isJumpToOtherUI  = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_special_order_take);
		// init runs after setContentView because it looks views up by id.
		init();
	}

	private void init() {
		Intent intent = getIntent();
		task_id = intent.getStringExtra("task_id");
		String tmpTask = intent.getStringExtra("taskJson");
		try {
			// If the extra is absent or not valid JSON, the exception is caught and mtaskJsonItem
			// stays null.
			mtaskJsonItem = new JSONObject(tmpTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Defaults to 0 when the extra is absent.
		task_type = intent.getIntExtra("task_type", 0);
		
		Log.d("123", "task_id=" + task_id);
		
		account_container = (LinearLayout) findViewById(R.id.account_container);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getTaskName(task_type));
		
		int[] resIds = {R.id.btn_return,R.id.btn_add_account};
		for (int resId : resIds) {
			View v = findViewById(resId);
			// The null check lets the layout leave out either button.
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		fieldToUIValue = getFieldToUIItem();
		
		// The dialog is built before the account request, so any row click can already show it.
		initDialog();
		
		// Details are not requested here: onResume always follows onCreate and calls obtainDetail.
		obtainTaobaoAccount();
	}
	private HashMap<String, Integer> getFieldToUIItem() {
		// Built lazily; init stores the returned map back into the same field.
		if (fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();
			
			fieldToUIValue.put("id", R.id.tv_task_id);
			fieldToUIValue.put("attention",R.id.tv_warning_info);
			fieldToUIValue.put("missiondetail",R.id.tv_shop_extra_requirement);
			
		}
		return fieldToUIValue;
	}
	private void updateUI(JSONObject json) {
		taskJson = json;
		if (json != null) {
			// Every mapped field is read from the nested "data" object, not from the top level.
			JSONObject data = Utils.getJSONObjectInJSON(json, "data");
			Set<String> fields = fieldToUIValue.keySet();
			for (String field : fields) {
				int resid = fieldToUIValue.get(field);
				View v = findViewById(resid);
				
				// TextViews get the raw string. A WebView is filled only for "attention", rendered
				// as HTML with JavaScript off and a transparent background.
				if (v instanceof TextView) {
					TextView uiTextView = (TextView) v;
					uiTextView.setText(Utils.getStringValueInJSON(data, field));
				}else if (v instanceof WebView) {
					if ("attention".equals(field)) {
						String sValue = Utils.getStringValueInJSON(data, field);
						WebView uiWebView = (WebView)v;
						uiWebView.setBackgroundColor(0); // 设置背景色
						uiWebView.loadDataWithBaseURL(null, sValue, "text/html", "utf-8", null);
						uiWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
						uiWebView.getSettings().setJavaScriptEnabled(false);
						uiWebView.requestFocus();
						uiWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					}
				}
			}
			TextView tv_goods_price_each = (TextView) findViewById(R.id.tv_goods_price_each);
			String goodsprice = Utils.getStringValueInJSON(data, "goodsprice");
			int goodsnum = Utils.getIntValueInJSON(data, "goodsnum");
			
			// For example, goodsnum 2 and goodsprice "15.00" give "2件|15.00元".
			String goodPriceEach = goodsnum+"件|"+goodsprice+"元";
			tv_goods_price_each.setText(goodPriceEach);
			
			
			int missionnum_can = Utils.getIntValueInJSON(data, "missionnum_can");
			TextView tv_remained_count = (TextView) this.findViewById(R.id.tv_remained_count);
			// For example, missionnum_can 3 shows "剩3单".
			String sRemained = "剩"+missionnum_can+"单";
			tv_remained_count.setText(sRemained);
			
			TextView tv_task_price = (TextView) this.findViewById(R.id.tv_task_price);
			String missionprice = Utils.getStringValueInJSON(data, "missionprice");
			// The currency sign is added only when a price exists; a missing price leaves the text
			// empty.
			tv_task_price.setText(missionprice==null?"":"￥"+missionprice);
			
		}
	}
	private void obtainDetail(){
		PostRequest request = new PostRequest(detail_url,getDetailParams(),new ResponseListener<String>(){

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors, and the parse errors below, all reach handleError with the same
				// null and -1 arguments.
				handleError(null, -1);
			}

			@Override
			public void onResponse(String result) {
				Log.d("123",  "detail_url=" + detail_url + ",result=" + result);
				try {
					JSONObject data = new JSONObject(result);
					updateUI(data);
				} catch (Exception e) {
					handleError(null, -1);
				}
			}
			
		});
		// Queued asynchronously; updateUI runs only once the response comes back.
		VolleyUtil.getRequestQueue().add(request);
	}
	private HashMap<String, String> getDetailParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "<api_username>");
		params.put("api_password", "<api_password>");
		params.put("id", task_id+"");
		Log.d("123", "params.id=" + params.get("id"));
		return params;
	}
	private void obtainTaobaoAccount() {
		PostRequest request = new PostRequest(taobao_url,getTaobaoParams(),new ResponseListener<String>(){

			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(null, -1);
			}

			@Override
			public void onResponse(String result) {
				
				try {
					JSONObject data = new JSONObject(result);
					updateTabaoAccount(data);
				} catch (Exception e) {
					handleError(null, -1);
				}
			}
			
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	private void updateTabaoAccount(JSONObject data) {
		if (data != null) {
			Log.d("123", "data="+data.toString());
			// Expects a "data" array; if it is missing, the rows already shown are kept.
			JSONArray jaArray = Utils.getJSONArrayInJSON(data, "data");
			if (jaArray != null) {
				// Cleared before rebuilding, so reloading after the binding screen does not
				// duplicate rows.
				account_container.removeAllViews();
				int len = jaArray.length();
				for (int i = 0; i < len; i++) {
					try {
						JSONObject jsonTaobao = jaArray.getJSONObject(i);
						int accountstate = Utils.getIntValueInJSON(jsonTaobao, "state");
						// Only accounts with state 1 get a row; all others are skipped.
						if (accountstate == 1) {
							View vRow = View.inflate(this, R.layout.task_detail_account_row, null);
							TextView  taobao_account = (TextView) vRow.findViewById(R.id.taobao_account);
							taobao_account.setOnClickListener(new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									// The account JSON is attached with setTag below, so the
									// listener reads it from the clicked view rather than from the
									// loop.
									taskAccount = (JSONObject) v.getTag();
									Log.i("123", "选择了一个淘宝账号,taskAccount="+taskAccount.toString());
									showPopupWindow(taskAccount);
								}
								
							});
							vRow.findViewById(R.id.h_line);
							taobao_account.setTag(jsonTaobao);
							String accountnum = Utils.getStringValueInJSON(jsonTaobao, "accountnum");
							int hascount = Utils.getIntValueInJSON(jsonTaobao, "hascount");
							if (accountstate == 1) {
								String taobaoInfo = accountnum+"(可接"+hascount+"单)";
								taobao_account.setText(taobaoInfo);
								// Accounts with no remaining orders are shown grey and made
								// unclickable, so they cannot open the dialog. For example,
								// hascount 0 shows "name(可接0单)".
								if (hascount>0) {
									taobao_account.setTextColor(Color.parseColor("#0398D6"));
									taobao_account.setClickable(true);
								}else {
									taobao_account.setTextColor(Color.parseColor("#BAB7B7"));
									taobao_account.setClickable(false);
								}
							}
							account_container.addView(vRow);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
	private Map<String, String> getTaobaoParams(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "<api_username>");
		params.put("api_password", "<api_password>");
		params.put("accounttype", "0");
		// userJson is inherited from CommonActivity and supplies the logged-in user's id.
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return params;
	}

	private void afterDoOrder(JSONObject json) {
		// Utils.isSuccessful decides between opening the protocol screen and showing the server's
		// "message" as a toast.
		if (Utils.isSuccessful(json)) {
			JSONObject data = Utils.getJSONObjectInJSON(json, "data");
			Intent intent = new Intent(TaskSpecialOrderTake.this,TaskOrderProtocol.class);
			intent.putExtra("task_type", Constants.Task_special);
			intent.putExtra("task_id", task_id);
			intent.putExtra("account", taskAccount==null?null:taskAccount.toString());
			intent.putExtra("task", taskJson==null?null:taskJson.toString());
			// Each extra is passed as a JSON string, or null when that object is missing.
			intent.putExtra("order", data==null?null:data.toString());
			
			SyrodexApplication.getSharedApplication().pushActivity(TaskSpecialOrderTake.this);
			startActivity(intent);
		}else {
			
			Toast.makeText(this, Utils.getStringValueInJSON(json, "message"), Toast.LENGTH_LONG).show();
		}
		
		
		
	}
	private void doOrder() {
		// Parameters are built when the request is created, so they capture the taskAccount chosen
		// at confirm time.
		PostRequest request = new PostRequest(do_order_url,getOrderParams(),new ResponseListener<String>(){

			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(null, -1);
			}

			@Override
			public void onResponse(String result) {
				try {
					JSONObject data = new JSONObject(result);
					afterDoOrder(data);
				} catch (Exception e) {
					handleError(null, -1);
				}
			}
			
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	private HashMap<String, String> getOrderParams(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "<api_username>");
		params.put("api_password", "<api_password>");
		params.put("missionid", task_id+"");
		// The account id comes from the row selected before the dialog was shown.
		params.put("accountid", Utils.getStringValueInJSON(taskAccount, "id"));
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		
		return params;
		
	}
	private void initDialog() {
		// One dialog is built and reused for every account; only its title text changes between
		// uses.
		dlgView = View.inflate(this, R.layout.popwin_shua_dan, null);
		dlgPopWin = new Dialog(this, R.style.simple_dialog);
		
		tv_dialog_title = (TextView) dlgView.findViewById(R.id.tv_dialog_title);
		int[] popbtnIds = {R.id.btn_confirm,R.id.btn_cancel};
		for (int btnId: popbtnIds) {
			View popBtn = dlgView.findViewById(btnId);
			if (popBtn != null) {
				popBtn.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						int id =v.getId() ;
						if (id == R.id.btn_confirm) {
							// The request is queued before the dismiss; closing the dialog does
							// not cancel it.
							doOrder();
							dlgPopWin.dismiss();
							
						}else if (id== R.id.btn_cancel) {							
							dlgPopWin.dismiss();
						}
					}
					
				});
			}
		}
		// Tapping the dialog's root view outside the buttons also closes it.
		dlgView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dlgPopWin.dismiss();
			}
			
		});
		dlgPopWin.setContentView(dlgView);
		// The dialog window's attribute object is handed to setParams, which sizes it in place.
		ViewGroup.LayoutParams lay = dlgPopWin.getWindow().getAttributes();
		setParams(lay);
		dlgPopWin.setOnKeyListener(new DialogInterface.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean res = false;
				// Checking for a repeat count of 0 means only the first event of a held back key
				// closes the dialog. Returning true consumes that event.
				if (keyCode== KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					
					dialog.dismiss();
					res = true;
				}
				return res ;
			}
			
		});
	}
	private void setParams(ViewGroup.LayoutParams lay) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rect = new Rect();
        View view = getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        
        // The height excludes the top inset of the visible frame. For example, a 1920-pixel
        // display with rect.top 72 gives 1848.
        lay.height = dm.heightPixels - rect.top;
        lay.width = dm.widthPixels;
	}
	private void showPopupWindow(JSONObject account) {
		taskAccount = account;
		String dlgTitle = Utils.getStringValueInJSON(account, "accountnum");
		// If accountnum is missing, the previous title is kept.
		if (tv_dialog_title != null && dlgTitle != null) {
			tv_dialog_title.setText( dlgTitleTemplate.replace("[title]", dlgTitle )  );
		}
		// Acts as a toggle: a call while the dialog is showing closes it instead of reopening it.
		if(dlgPopWin.isShowing()){
			dlgPopWin.dismiss();
		}else{
			dlgPopWin.show();	
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The account list is reloaded only after returning from the binding screen; the first
		// load happens in init.
		if(isJumpToOtherUI){
			obtainTaobaoAccount();
			isJumpToOtherUI = false;
		}
		// Task details are refreshed on every resume, including the first one after onCreate.
		obtainDetail();
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.btn_return) {
			finish();
		}else if (id == R.id.btn_add_account) {
			// Set before leaving, so onResume knows to reload accounts that may have been added.
			isJumpToOtherUI = true;
			Intent intent = new Intent(this,BindTaobaoListActivity.class);
			startActivity(intent);
		}
	}

}
