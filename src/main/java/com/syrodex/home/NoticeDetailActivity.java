/*
 * Shows one notice: the id passed in the starting intent is posted with fixed API parameters
 * through the shared Volley queue, and the JSON reply fills a title view and an HTML-rendered body
 * view. init must run after setContentView, because it looks up views and starts the request.
 * updateUI runs from the response callback and reads the fields it needs from the reply's "data"
 * object.
 */
package com.syrodex.home;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NoticeDetailActivity extends CommonActivity implements View.OnClickListener{

	private TextView tv_title;
	private TextView tv_detail_content;
	
	private final String notice_url = "http://203.0.113.10/index.php?m=home&c=index&a=getnewsdetail";
	
	//定义要联网获取的通知公告的ID
	private String newsid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.notice_detail_layout);
		
		init();
	}
	
	private void init() {
		Intent intent = getIntent();
		// Read before obtainNoticeDetail builds its parameters; if the extra is absent, the posted
		// newsid value is null.
		newsid = intent.getStringExtra("newsid");
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_detail_content = (TextView)findViewById(R.id.tv_detail_content);
		
		int[] resIds = new int[]{R.id.btn_return};
		for(int resId : resIds){
			View v = findViewById(resId);
			if(v != null){
				v.setOnClickListener(this);
			}
		}
		
		obtainNoticeDetail();
	}
	
	private void updateUI(JSONObject json){
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		String newstitle = Utils.getStringValueInJSON(data, "newstitle");
		tv_title.setText(newstitle!=null ? newstitle : "");
		
		String newscontent = Utils.getStringValueInJSON(data, "newscontent");
		// The content is HTML, so it is rendered with Html.fromHtml; a missing field clears the
		// view instead of showing the text null.
		tv_detail_content.setText(newscontent!=null ? Html.fromHtml(newscontent) : "");
	}

	private Map<String,String> getNormalParams(){
		HashMap<String,String> params = new HashMap<String,String>();
		
		//公共用的用户名、密码
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		params.put("newsid", newsid);
		
		return params;
	}
	
	private void obtainNoticeDetail(){
		PostRequest request = new PostRequest(notice_url, getNormalParams(), new ResponseListener<String>() {
			@Override
			public void onResponse(String result) {
				JSONObject data;
				try {
					// The whole reply is parsed here, so updateUI receives the outer object and
					// pulls out its data object itself.
					data = new JSONObject(result);
					updateUI(data);
				} catch (Exception e) {
					
				}
			}
			
			@Override
			public void onErrorResponse(VolleyError error){
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_return){
			finish();
		}
	}
}
