/*
 * Shows the registration agreement. On create it sets up a WebView and posts a request through the
 * shared Volley queue; the response is parsed as JSON and its "data" string is loaded into the
 * WebView as HTML. Network errors and replies that cannot be parsed only show a toast and leave
 * the view empty.
 */
package com.syrodex.login;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterContractActivity extends CommonActivity implements
		OnClickListener {

	private TextView tv_title; // 标题
	private WebView wv_content;

	private final String service_url = "http://203.0.113.10/index.php?m=home&c=index&a=getRegistRule";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.register_contract_layout);
		init();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("用户注册使用协议");

		wv_content = (WebView) findViewById(R.id.wv_content);
		// 0 is fully transparent ARGB, so the layout background shows behind the page.
		wv_content.setBackgroundColor(0); // 设置背景色
		wv_content.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		wv_content.getSettings().setJavaScriptEnabled(true); // 可用JS
		wv_content.requestFocus();
		wv_content.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // 滚动条风格，覆盖在视图边缘

		int[] resIds = new int[] { R.id.btn_return, };
		for (int resId : resIds) {
			View v = findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}

		// Runs once per onCreate and nothing is cached, so each new instance of the activity
		// fetches the text again.
		obtainContent();
	}

	/**
	 * A null object or a missing "data" key leaves the WebView as it was.
	 */
	private void updateUI(JSONObject json) {
		if (json != null) {
			String data = Utils.getStringValueInJSON(json, "data");
			if (data != null) {
				// The HTML string is rendered directly as UTF-8 text instead of being fetched from
				// a URL.
				wv_content.loadDataWithBaseURL(null, data, "text/html", "utf-8",
						null);
			}
		}
	}

	private void obtainContent() {
		PostRequest request = new PostRequest(service_url, getNormalParams(),
				new ResponseListener<String>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(RegisterContractActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String result) {
						// The catch also covers exceptions thrown inside updateUI, which then show
						// the same network error toast.
						try {
							JSONObject data = new JSONObject(result);
							updateUI(data);
						} catch (Exception e) {
							Toast.makeText(RegisterContractActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}

	private HashMap<String, String> getNormalParams() {
		// Builds a new map for each request holding only the API credential pair; this request
		// carries no user input.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "API_USERNAME");
		params.put("api_password", "API_PASSWORD");

		// 只记录参数名，不输出凭据
		Log.d("123", "params=" + params.keySet());
		return params;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_return) {
			finish();
		}
	}
}
