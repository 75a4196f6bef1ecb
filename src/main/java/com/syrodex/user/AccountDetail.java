/*
 * Shows the details of a single account fetched from the server. onCreate lays out the screen and
 * calls init, which reads the account id and type from the launching intent, wires the return
 * button, builds the field-to-view map and only then starts the request, so the map is ready
 * before any reply reaches updateUI. The reply's "data" object is copied into views through that
 * map: text fields go to TextViews and picture paths to ImageViews, and a numeric state picks the
 * review-status label.
 */
package com.syrodex.user;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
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
import java.util.Set;

import org.json.JSONObject;

public class AccountDetail extends CommonActivity implements OnClickListener{
	private final String account_detail_url = "http://203.0.113.10/index.php?m=home&c=user&a=getAccountInfo";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, which is why
        // this step comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.account_detail);
        init();
    }
    /**
     * Both are read from the intent extras in init; accountId is sent as the accountid request
     * parameter, and accountType 3 hides the second row.
     */
    private String accountId = null;
    private int accountType = 0;
    private TextView tv_title = null;
    private TextView tv_account_state = null;
    private View second_row;
    private void init(){
    	Intent intent = getIntent();
    	accountId = intent.getStringExtra("accountId");
    	accountType = intent.getIntExtra("accountType",0);
        tv_title = (TextView)findViewById(R.id.tv_title);
        tv_title.setText("账号详情");
        tv_account_state = (TextView)findViewById(R.id.tv_account_state);
        
        // Lists every clickable view; ids missing from the layout are skipped by the null check.
        int[] res_ids = new int[]{R.id.btn_return};
        for(int id: res_ids){
        	View v = findViewById(id);
        	if(v != null){
        		v.setOnClickListener(this);
        	}
        }
        second_row = findViewById(R.id.second_row);
        if(accountType==3){
        	second_row.setVisibility(View.GONE);
        }
        fieldToUIValue = getFieldToUIItem();
        obtainAccountDetail();
    }
    private HashMap<String,Integer> fieldToUIValue = null;
    /**
     * Builds the map only once. Keys are JSON field names in the reply's data object and values
     * are view ids; the widget class of each view decides whether the value is shown as text or
     * loaded as an image.
     */
    private HashMap<String,Integer> getFieldToUIItem(){
    	if(fieldToUIValue ==null){
    		fieldToUIValue = new HashMap<String,Integer>();
    		fieldToUIValue.put("accountnum", R.id.tv_account);
    		fieldToUIValue.put("accounttel", R.id.tv_mobile);
    		fieldToUIValue.put("accountaddress", R.id.tv_address);
    		fieldToUIValue.put("accountname", R.id.tv_account_name);
    		fieldToUIValue.put("creditpic", R.id.iv_account_1);
    		fieldToUIValue.put("truenamepic", R.id.iv_account_2);    		
    	}
    	return fieldToUIValue;
    }
    /**
     * A null reply leaves the screen as it is.
     */
    private void updateUI(JSONObject json){
    	if(json != null){
    		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
	    	Set<String> fields = fieldToUIValue.keySet();
	    	for(String field: fields){
	    		int resid = fieldToUIValue.get(field);
    			View v = findViewById(resid);
    			if(v instanceof TextView){
    				TextView uiTextView = (TextView)v;
    				uiTextView.setText(Utils.getStringValueInJSON(data, field));
    			}else if(v instanceof ImageView){
    				ImageView uiImageView = (ImageView)v;
    				String imgUrl = Utils.getStringValueInJSON(data, field);    				
    				// Blank, missing or literal "null" paths are skipped, so the image view keeps
    				// its current content.
    				if (imgUrl != null && !imgUrl.equalsIgnoreCase("null") && !imgUrl.trim().equals("")) {
    					// Example: "upload/a/b.jpg" gives firstPos 6, so the path becomes the
    					// server root plus "a/b.jpg". With no slash, firstPos is -1 and
    					// substring(0) keeps the whole path.
    					int firstPos = imgUrl.indexOf("/");
    					// Server paths are resolved against the server root, dropping the first segment
        				if(imgUrl != null && ! imgUrl.startsWith("file://")){
        					imgUrl = "http://203.0.113.10/" + imgUrl.substring(firstPos + 1);
        				}    					
    					imageLoader.displayImage(imgUrl, uiImageView, options,null);
					}
    			}
	    	}
	    	// Only states 0 and 1 set the label; any other value leaves the text from the layout.
	    	int state = Utils.getIntValueInJSON(data, "state");
	    	if(state == 0){
	    		tv_account_state.setText("待审核");
	    	}else if(state == 1){
	    		tv_account_state.setText("审核通过");
	    	}
    	}
    }
    /**
     * State 0 hides one basic container. State 1 hides the top block, the basic container, the tip
     * label, the divider and the submit button. Ids absent from the layout are ignored.
     */
    private void showHideUIItem(int state){
    	int[] hideIds = null;
    	if(state == 0){
    		hideIds = new int[]{R.id.account_basic_container_1};
    	}
    	else if(state == 1){ 
    		hideIds = new int[]{R.id.top_container, R.id.account_basic_container,
    				R.id.tv_tip_label, R.id.h_line_1, R.id.btn_submit};
    	}
    	for(int id: hideIds){
    		View hideUI = findViewById(id);
    		if(hideUI != null){
    			hideUI.setVisibility(View.GONE);
    		}
    	}
    }
    /**
     * Builds a POST with the account parameters and adds it to the shared Volley queue; the reply
     * arrives later in onResponse.
     */
    private void obtainAccountDetail(){
    	PostRequest request = new PostRequest(account_detail_url, getDetailParams(), new ResponseListener<String>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				
			}

			@Override
			public void onResponse(String result) {
				Log.d("123", "account_detail_url="+account_detail_url+",result="+result);
				// If the body is not valid JSON, or anything throws while the views are filled, a
				// network error toast is shown instead.
				try {
					JSONObject data = new JSONObject(result);
					updateUI(data);
				} catch (Exception e) {
					Toast.makeText(AccountDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				}
			}
		});
    	VolleyUtil.getRequestQueue().add(request);
    	
    }
    /**
     * Creates a new map on each call, holding the API login pair and the account id read in init.
     */
    private HashMap<String, String> getDetailParams(){
    	HashMap<String,String> params = new HashMap<String,String>();
    	params.put("api_username", "API_USERNAME_PLACEHOLDER");
    	params.put("api_password", "API_PASSWORD_PLACEHOLDER");
    	params.put("accountid", this.accountId);
    	Log.d("123", "accountid="+this.accountId);
    	return params;
    }
	@Override
	public void onClick(View v) {
		// Only the return button is registered, and it closes this screen.
		switch(v.getId()){
		case R.id.btn_return:
			finish();
			break;
		}
		
	}
}
