/*
 * Shows the order-taking agreement for one task, then sends the user on to the screen that carries
 * out that task. On creation it reads the task extras from the launching intent and sets up a
 * WebView. It then posts the order id through the Volley queue and renders the returned HTML. The
 * start button passes the same extras on to one of three activities, picked by task type, and
 * registers this activity with the application.
 */
package com.syrodex.task;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 展示接单协议
 * 
 */
public class TaskOrderProtocol extends CommonActivity implements View.OnClickListener{
	private final String protocol_url = "http://203.0.113.10/index.php?m=home&c=index&a=doorderRead";
	private TextView tv_title;
	private WebView tv_content;
	/**
	 * Copied from the launching intent in init and handed on unchanged in onClick; taskType falls
	 * back to 0 when the extra is absent, and the strings stay null.
	 */
	private int taskType = 0;
	private String task_id = null;
	private String account = null;
	private String taskJson = null;
	private String order = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_order_protocol_layout);
		init();
	}
	
	private void init() {
		Intent intent = getIntent();
		taskType = intent.getIntExtra("task_type", 0);
		account = intent.getStringExtra("account");
		task_id = intent.getStringExtra("task_id");
		taskJson = intent.getStringExtra("task");
		order = intent.getStringExtra("order");
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("接单协议");
		tv_content = (WebView)findViewById(R.id.tv_content);
		tv_content.setBackgroundColor(Color.TRANSPARENT);
		tv_content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// JavaScript is switched on so that scripts inside the returned agreement HTML run.
		tv_content.getSettings().setJavaScriptEnabled(true);
		tv_content.requestFocus();
		tv_content.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		int[] resIds = {R.id.btn_return,R.id.btn_start_operate};
		for (int res_id : resIds) {
			View v = findViewById(res_id);
			if(v != null){
				v.setOnClickListener(this);
			}
		}
		// The request goes out only after tv_content is bound, because updateProtocol writes into
		// it from the response callback.
		obtainProtocol();
	}
	
	private void updateProtocol(JSONObject json){
		if(json!=null){
			// Expects a response shaped like {"data":{"ps_str":"<html…>"}}; a null object skips
			// loading and leaves the WebView empty.
			JSONObject jObj = Utils.getJSONObjectInJSON(json, "data");
			String sValue = Utils.getStringValueInJSON(jObj, "ps_str");
			// The markup is loaded as UTF-8 HTML with a null base URL, so it has to be
			// self-contained.
			tv_content.loadDataWithBaseURL(null,sValue, "text/html",  "utf-8", null);
		}
	}
	
	private void obtainProtocol() {
		PostRequest request = new PostRequest(protocol_url,
				getNormalParams(), new ResponseListener<String>() {
					// Network errors are ignored; the screen simply shows no agreement text.
					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(String response) {
						Log.d("123","protocol_url="+protocol_url+",result="+response);
						// A body that is not valid JSON is swallowed the same way.
						try {
							JSONObject obj = new JSONObject(response);
							updateProtocol(obj);
						} catch (Exception e) {
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private Map<String, String> getNormalParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "apiadmin");
		params.put("api_password", "API_PASSWORD_PLACEHOLDER");
		// The order id comes from the "order" extra, which is a JSON string; for example,
		// {"orderid":"42"} sends orderid=42.
		params.put("orderid",Utils.getStringValueInJSONString(order, "orderid"));
		Log.d("123","getNormalParams orderid="+params.get("orderid")+",order="+order);
		return params;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_return){
			finish();
		}else if(id ==R.id.btn_start_operate){
			// The special type goes to TaskSpecialOrder and both browse types share
			// TaskLiulanOrder; any other value, including the default 0, goes to
			// OrderTakeActivity.
			if(taskType==Constants.Task_special){
				Intent intent = new Intent(this, TaskSpecialOrder.class);
				intent.putExtra("task_id", task_id);
				intent.putExtra("task_type", taskType);
				intent.putExtra("account", account);
				intent.putExtra("task", taskJson!=null?taskJson.toString():null);
				intent.putExtra("order", order);
				startActivity(intent);
			}else if(taskType==Constants.Task_Liulan || taskType == Constants.Task_PC_Liulan){
				Intent intent = new Intent(this, TaskLiulanOrder.class);
				intent.putExtra("task_id", task_id);
				intent.putExtra("task_type", taskType);
				intent.putExtra("account", account);
				intent.putExtra("task", taskJson!=null?taskJson.toString():null);
				intent.putExtra("order", order.toString());
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, OrderTakeActivity.class);
				intent.putExtra("task_id", task_id);
				intent.putExtra("account", account);
				intent.putExtra("task_type", taskType);
				intent.putExtra("task", taskJson!=null?taskJson.toString():null);
				intent.putExtra("order", order);
				startActivity(intent);
			}
			// Runs after whichever startActivity call was taken, and this screen is not finished
			// here.
			SyrodexApplication.getSharedApplication().pushActivity(this);
		}
	}
	
}
