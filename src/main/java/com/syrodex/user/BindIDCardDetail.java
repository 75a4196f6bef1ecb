/*
 * Shows the bound ID name, number and review status from a JSON string passed in the "idcard"
 * Intent extra. init reads the extra, finds the views and calls initValues. initValues parses the
 * string and maps the numeric state to a description and icon. The only action is the return
 * button, which closes the screen.
 */
package com.syrodex.user;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Utils;

import org.json.JSONObject;

public class BindIDCardDetail extends CommonActivity implements View.OnClickListener{
	private TextView tv_title;

	private TextView tv_idcard_name;
	private TextView tv_idcard_num;
	private TextView tv_idcard_state_desc;
	private ImageView iv_idcard_state;
	
	/**
	 * Null when the extra is absent, in which case initValues leaves every view with its layout
	 * default.
	 */
	private String idcard = null;// 存放身份证信息相关的json
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 禁止横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.id_card_detail);
		this.init();
	}
	
	private void init(){	
		idcard = this.getIntent().getStringExtra("idcard");
		
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText("身份证信息");
		
		int ids[] = {R.id.btn_return};
		for(int id: ids){
			View v = this.findViewById(id);
			if(v != null)v.setOnClickListener(this);
		}
		
		tv_idcard_name = (TextView) this.findViewById(R.id.tv_idcard_name);
		tv_idcard_num = (TextView) this.findViewById(R.id.tv_idcard_num);
		tv_idcard_state_desc = (TextView) this.findViewById(R.id.tv_idcard_state_desc);
		iv_idcard_state = (ImageView) this.findViewById(R.id.iv_idcard_state);
		
		this.initValues();
	}
	
	private void initValues(){
		try{
			// A parse failure is caught below, so the screen opens with default view contents
			// instead of crashing.
			if(idcard != null){
				JSONObject idcardJson = new JSONObject(this.idcard);
				
				
				String truename = Utils.getStringValueInJSON(idcardJson, "truename");
				// Missing keys show as empty text rather than the word null.
				tv_idcard_name.setText(truename != null ? truename : "");
				
				
				String useridcard = Utils.getStringValueInJSON(idcardJson, "useridcard");
				tv_idcard_num.setText(useridcard != null ? useridcard : "");

				int state = Utils.getIntValueInJSON(idcardJson, "state");
				
				// These defaults apply to any state outside -1 to 2: the success icon is shown
				// with an empty description.
				int resId = R.drawable.id_card_successful_icon;
				String desc = "";
				
				// Unbound (-1) and pending (0) share the verifying icon and differ only in text; 2
				// uses the fail icon.
				if(state == -1){
					desc = "您的身份信息未绑定";
					resId = R.drawable.id_card_verifying_icon;
				}
				else if(state == 0){
					desc = "您的身份信息待审核";
					resId = R.drawable.id_card_verifying_icon;
				}else if(state == 1){
					desc = "您的身份信息审核通过";
					resId = R.drawable.id_card_successful_icon;
				}
				else if(state == 2){
					desc = "您的身份信息被拒绝";
					resId = R.drawable.id_card_fail_icon;
				}
				
				iv_idcard_state.setBackgroundResource(resId);
				tv_idcard_state_desc.setText(desc);
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_return){
			this.finish();
		}
	}
}
