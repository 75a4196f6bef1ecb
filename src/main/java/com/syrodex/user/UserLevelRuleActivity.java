/*
 * Shows the level rules by loading the server page at data_url into a WebView, with a return
 * button that closes the screen. All setup happens in init during onCreate. Of the callbacks
 * inherited from CommonActivity, handleData ignores its input, and postNetWork builds a form post
 * to the same URL.
 */
package com.syrodex.user;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserLevelRuleActivity extends CommonActivity implements View.OnClickListener, Constants{
	
	private TextView tv_title;
	private WebView wv_rule_content;
	private final String data_url = Url_Prefix+"index.php?m=home&c=wapapp&a=pointrules";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制为竖屏
		setContentView(R.layout.user_level_rule_layout);
		
		init();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		
		tv_title.setText("用户等级");
		
		int[] idArr = new int[]{
				R.id.btn_return,
		};
		
		View v = null;
		for(int tempId:idArr){
			v = findViewById(tempId);
			if(v!=null){
				v.setOnClickListener(this);
			}
			
		}
		
		
		wv_rule_content = (WebView) findViewById(R.id.wv_rule_content);
		// A background colour of 0 is fully transparent, so the layout behind shows through the
		// page.
		wv_rule_content.setBackgroundColor(0); // 设置背景色
		// SINGLE_COLUMN reflows the page content to the width of the view.
		wv_rule_content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		wv_rule_content.getSettings().setJavaScriptEnabled(true);
		wv_rule_content.requestFocus();
		wv_rule_content.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wv_rule_content.loadUrl(data_url);
		
		
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.btn_return){
			finish();
		}
	}

	@Override
	public void handleData(JSONObject data) {
		
	}

	@Override
	public String getTipInfo() {
		
		return "正在获取数据中...";
	}

	@Override
	public JSONObject postNetWork() {
		final Map<String,String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		return Utils.postInfo(data_url, inputInfo);
	}
	
}
