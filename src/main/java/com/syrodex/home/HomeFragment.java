/*
 * Shows the home dashboard: four earnings figures, a scrolling notice, and tiles that open other
 * screens. A pull-down refresh, also fired once from init, waits two seconds and then requests the
 * home figures through the Volley queue and the newest notice on a plain background thread.
 * Home-figure responses are written to views through the fieldToUIValue key-to-view map. Thread
 * results return as Messages to mFHandler, which applies them on the thread that created it. The
 * user record from the login JSON supplies the userid for requests and the hidemenu flag.
 */
package com.syrodex.home;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonFragment;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;
import com.syrodex.widget.MarqueeTextView;
import com.syrodex.widget.PullDownElasticImp;
import com.syrodex.widget.PullDownScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends CommonFragment implements PullDownScrollView.RefreshListener, View.OnClickListener{
	private PullDownScrollView mPullDownScrollView;
	private TextView charge_benefit;
	private TextView principal_benefit;
	private TextView today_task_money;
	private TextView today_spread_money;
	private View newboy_training_container;
	private View newboy_task_container;
	private MarqueeTextView notice_content;
	
	private String yongjinUrl = "http://203.0.113.1/index.php?m=home&c=user&a=gettotalcommision";
	private String benjinUrl = "http://203.0.113.1/index.php?m=home&c=user&a=gettotalpay";
	private String home_value_url = "http://203.0.113.1/index.php?m=home&c=user&a=getIndexInfo";
	private final String notice_url = "http://203.0.113.1/index.php?m=home&c=index&a=getnews";
	
	/**
	 * A value of 1 hides the two newcomer tiles; any other value leaves them visible.
	 */
	private int hidemenu = 0;
	
	@Override
	public int getLayoutId() {
		return R.layout.page_home;
	}

	@Override
	protected void init() {
		charge_benefit = (TextView) parentView.findViewById(R.id.charge_benefit);
		principal_benefit = (TextView) parentView.findViewById(R.id.principal_benefit);
		today_task_money = (TextView) parentView.findViewById(R.id.today_task_money);
		today_spread_money = (TextView) parentView.findViewById(R.id.today_spread_money);
		newboy_training_container = parentView.findViewById(R.id.newboy_training_container);
		newboy_task_container = parentView.findViewById(R.id.newboy_task_container);
		
		mPullDownScrollView = (PullDownScrollView) parentView.findViewById(R.id.refresh_root);
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(getActivity()));
		
		notice_content = (MarqueeTextView) parentView.findViewById(R.id.notice_content);
		// Scrolling started here is stopped in onDestroy.
		notice_content.startScroll();
		
		int[] resIds = new int[] { 
			R.id.newboy_training_container,
			R.id.newboy_task_container,
			R.id.task_money_container,
			R.id.spread_money_container,
			R.id.notice_content,
			R.id.charge_benefit_container,
			R.id.benjin_container
		};
		
		for(int resId:resIds) {
			View v = parentView.findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		
		// Must be set before any refresh response arrives, because updateHomeValue iterates this
		// map directly.
		fieldToUIValue = getFieldToUIItem();
		
		// onRefresh only schedules work two seconds ahead on the main looper, so the userJson
		// assignment below has run before getNormalParams reads the user id.
		onRefresh(mPullDownScrollView);
		
		// userJson belongs to CommonFragment; it is the "data" object of the stored login JSON.
		userJson = Utils.getJSONObjectInJSON(SyrodexApplication.getSharedApplication().getLoginUserJSON(), "data");
        hidemenu = Utils.getIntValueInJSON(userJson, "hidemenu");
    	if (hidemenu == 1) {
    		newboy_training_container.setVisibility(View.GONE);
    		newboy_task_container.setVisibility(View.GONE);
    	}
	}
	
	private HashMap<String, Integer> fieldToUIValue = null;
	
	// maps a field of the home info response to the view that shows it
	private HashMap<String, Integer> getFieldToUIItem(){
		// Built on the first call only; later calls return the same map.
		if (fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("today_sumtransmoney", R.id.today_task_money);
			fieldToUIValue.put("today_suminvitesmoney", R.id.today_spread_money);
			fieldToUIValue.put("total_principal", R.id.principal_benefit);
			fieldToUIValue.put("total_commission", R.id.charge_benefit);
		}
		
		return fieldToUIValue;
	}
	
	@Override
	public void onDestroy() {
		notice_content.stopScroll();
		super.onDestroy();
	}
	

	@Override
	public void onRefresh(PullDownScrollView view) {
		// The Handler binds to the calling thread, so run executes there. The requests are queued
		// and the refresh header is finished immediately, without waiting for the responses; the
		// label shows the local time as HH:mm, e.g. 14:05.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				obtainHomeValue();
				
				obtainLatestNotice();
				mPullDownScrollView.finishRefresh("上次刷新时间:" + new SimpleDateFormat("HH:mm").format(new Date()));
			}
		}, 2000);
	}
	
	/**
	 * For each mapped key it reads the string from the response's "data" object. A null value, or
	 * the literal "null" in any case with surrounding spaces, is shown as "0"; mapped views that
	 * are not TextViews are skipped.
	 */
	private void updateHomeValue(JSONObject json) {
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		
		Set<String> keys = fieldToUIValue.keySet();
		for(String key:keys) {
			String value = Utils.getStringValueInJSON(data, key);
			int resId = fieldToUIValue.get(key);
			View v = parentView.findViewById(resId);
			if (v instanceof TextView) {
				TextView uiTV = (TextView) v;
				if (value == null || value.trim().equalsIgnoreCase("null")) {
					value = "0";
				}
				uiTV.setText(value);
			}
		}
	}
	
	
	private Map<String, String> getNormalParams(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("api_username", "apiadmin");
		params.put("api_password", "YOUR_API_PASSWORD");
		params.put("userid",  Utils.getStringValueInJSON(userJson, "id"));
		
		return params;
	}
	
	/**
	 * Network errors are ignored; a parse or update failure in the response shows the neterror
	 * toast.
	 */
	private void obtainHomeValue() {
		PostRequest request = new PostRequest(home_value_url, getNormalParams(), new ResponseListener<String>() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}

			@Override
			public void onResponse(String jsonStr) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					updateHomeValue(jsonObj);
				}catch(Exception e) {
					Toast.makeText(parentView.getContext(), R.string.neterror, Toast.LENGTH_SHORT).show();
				}
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * Shows only the title of the first notice; a null result or an empty or missing array leaves
	 * the current text unchanged.
	 */
	private void updateNotice(JSONObject notices) {
		if (notices != null) {
			JSONArray jaNotice = Utils.getJSONArrayInJSON(notices, "data");
			if (jaNotice != null && jaNotice.length() > 0) {
				try{
					JSONObject first = jaNotice.getJSONObject(0);
					notice_content.setText(Utils.getStringValueInJSON(first, "newstitle"));
				}catch(Exception e){
					
				}
			}
		}
	}
	
	/**
	 * Writes the response's "data" field to charge_benefit as is, without a numeric check.
	 */
	private void updateBenjinInfo(JSONObject data) {
		if (data != null) {
			String jValue = Utils.getStringValueInJSON(data, "data");
			charge_benefit.setText(jValue);
		}
	}
	
	/**
	 * Utils.isNumeric decides between showing the value and showing "0" in principal_benefit.
	 */
	private void updateYongjinInfo(JSONObject data) {
		if (data != null) {
			String jValue = Utils.getStringValueInJSON(data, "data");
			if (Utils.isNumeric(jValue)) {
				principal_benefit.setText(jValue);
			}else {
				principal_benefit.setText("0");
			}
		}
	}
	
	/**
	 * Utils.postInfo runs on a new thread. The outcome is carried in msg.what, and the result
	 * object is passed in msg.obj even when it failed.
	 */
	private void obtainLatestNotice() {
		new Thread() {
			public void run() {
				HashMap<String, String> inputInfo = new HashMap<String, String>();
				inputInfo.put("api_username", "apiadmin");
				inputInfo.put("api_password", "YOUR_API_PASSWORD");
				JSONObject resultInfo = Utils.postInfo(notice_url, inputInfo);
				Message msg = Message.obtain();

				if (Utils.isSuccessful(resultInfo)) {
					msg.what = Constants.Get_notice_OK;
				} else {
					msg.what = Constants.Get_notice_FAILED;
				}
				msg.obj = resultInfo;
				mFHandler.sendMessage(msg);
			}
		}.start();
		
	}
	
	// handles the results posted by the background request threads
	private Handler mFHandler = new Handler() {
		// Runs on the thread that created the handler and dispatches on msg.what; the failure
		// codes and a failed notice change nothing on screen.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == Constants.Get_benjin_OK) {
				JSONObject data = (JSONObject) msg.obj;
				updateBenjinInfo(data);
			}else if (msg.what == Constants.Get_benjin_FAILED) {
			}else if (msg.what == Constants.Get_yongjin_OK) {
				JSONObject data = (JSONObject) msg.obj;
				updateYongjinInfo(data);
			}else if (msg.what == Constants.Get_yongjin_FAILED) {
			}else if (msg.what == Constants.Get_notice_OK) {
				JSONObject data = (JSONObject) msg.obj;
				updateNotice(data);
			}
			super.handleMessage(msg);
		};
	};

/**
 * Same thread-and-message pattern as the notice request, with the user's id added as userid; the
 * result is handled by the Get_benjin branches.
 */
private void obtainBenjin() {
		
		new Thread() {
			public void run() {
				HashMap<String, String> inputInfo = new HashMap<String, String>();
				inputInfo.put("userid",  Utils.getStringValueInJSON(userJson, "id"));
				inputInfo.put("api_username", "apiadmin");
				inputInfo.put("api_password", "YOUR_API_PASSWORD");
				JSONObject resultInfo = Utils.postInfo(benjinUrl, inputInfo);
				Message msg = Message.obtain();

				if (Utils.isSuccessful(resultInfo)) {
					msg.what = Constants.Get_benjin_OK;
				} else {
					msg.what = Constants.Get_benjin_FAILED;
				}
				msg.obj = resultInfo;
				mFHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Mirrors obtainBenjin against yongjinUrl; its result reaches updateYongjinInfo through the
	 * Get_yongjin_OK code.
	 */
	private void obtainYongjin() {
		new Thread() {
			public void run() {
				HashMap<String, String> inputInfo = new HashMap<String, String>();
				inputInfo.put("userid",  Utils.getStringValueInJSON(userJson, "id"));
				inputInfo.put("api_username", "apiadmin");
				inputInfo.put("api_password", "YOUR_API_PASSWORD");
				JSONObject resultInfo = Utils.postInfo(yongjinUrl, inputInfo);
				Message msg = Message.obtain();

				if (Utils.isSuccessful(resultInfo)) {
					msg.what = Constants.Get_yongjin_OK;
				} else {
					msg.what = Constants.Get_yongjin_FAILED;
				}
				msg.obj = resultInfo;
				mFHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Each tile opens its own screen. Both money tiles open MoneyGetDetail, differing only in the
	 * "type" extra, Constants.Type_yongjin or Constants.Type_benjin; both pass Type_Oper_self as
	 * "operate_type".
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.newboy_training_container) {
			Intent intent = new Intent(getActivity(), NewBoyTraining.class);
			getActivity().startActivity(intent);
		}else if (id == R.id.newboy_task_container) {
			Intent intent = new Intent(getActivity(), NewBoyTask.class);
			getActivity().startActivity(intent);
		}else if (id == R.id.task_money_container) {
			Intent intent = new Intent(getActivity(), TaskGetMoney.class);
			getActivity().startActivity(intent);
		}else if (id == R.id.spread_money_container) {
			Intent intent = new Intent(getActivity(), SpreadGetMoney.class);
			getActivity().startActivity(intent);
		}else if (id == R.id.notice_content) {
			Intent intent = new Intent(getActivity(), NoticeActivity.class);
			getActivity().startActivity(intent);
		}else if (id == R.id.charge_benefit_container) {
			Intent intent = new Intent(getActivity(), MoneyGetDetail.class);
			intent.putExtra("type", Constants.Type_yongjin);
			intent.putExtra("operate_type", Constants.Type_Oper_self);
			getActivity().startActivity(intent);
		}else if (id == R.id.benjin_container) {
			Intent intent = new Intent(getActivity(), MoneyGetDetail.class);
			intent.putExtra("type", Constants.Type_benjin);
			intent.putExtra("operate_type", Constants.Type_Oper_self);
			getActivity().startActivity(intent);
		}
	}
	
}
