/*
 * Runs the daily sign-in screen. On start it checks the user's is_signin flag and a local flag to
 * see whether today is still unsigned. If it is, it draws a random bonus and posts it; only a
 * success answer records the count, total and today's amount locally and shows the reward overlay.
 * In every case a refresh then loads the rankings two seconds later and fills the today and total
 * rank rows, and pulling the view down repeats that load. todayBonus is shared by the generator,
 * the submit parameters and the success handler.
 */
package com.syrodex.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.SharedPreferencesUtil;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;
import com.syrodex.widget.PullDownElasticImp;
import com.syrodex.widget.PullDownScrollView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 签到
 */
public class QianDaoActivity extends CommonActivity implements PullDownScrollView.RefreshListener, View.OnClickListener{

	private PullDownScrollView mPullDownScrollView;
	
	private TextView tv_money_info;	//当日签到奖励金额
	
	private TextView tv_accumulate_money_info;
	
	private TextView tv_cal_date;	//日历：几号
	private TextView tv_cal_week;	//日历：星期
	private TextView tv_cal_month;	//日历：年月
	
	private View dlgView;
	private Dialog dlgQiandao;		//签到遮罩、奖励
	
	private final String qiandao_url = "http://203.0.113.10/index.php?m=home&c=user&a=dopoints";
	private final String qiandao_rank = "http://203.0.113.10/index.php?m=home&c=user&a=pointlist";
	
	SimpleDateFormat mDateF = new SimpleDateFormat("d");	//几号
	SimpleDateFormat mWeekF = new SimpleDateFormat("E");	//星期
	SimpleDateFormat mYearMonthF = new SimpleDateFormat("yyyy/M");	//年月
	/**
	 * Set in init to exactly two decimals.
	 */
	NumberFormat nf = NumberFormat.getNumberInstance();	//格式化每天的奖励金额
	
	//记录今天是否签到
	int is_signin = 0;
	//记录今天的签到奖励金额
	private double todayBonus = 0;
	
	/**
	 * Holds the user's own totals from the last ranking answer; only updateQianDaoInfo sets or
	 * reads it.
	 */
	private JSONObject today_userinfo = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.qiandao_layout);
		
		init();
	}
	
	private void init() {
		// userJson comes from CommonActivity and is loaded here when still null, because is_signin
		// and the user id in every request are read from it.
		if(userJson == null){
			initLoginInfo();
		}
		is_signin = Utils.getIntValueInJSON(userJson, "is_signin");
		
		// Two fixed decimals, so 0.1 shows as 0.10 and longer amounts are rounded to two places.
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		
		mPullDownScrollView = (PullDownScrollView)findViewById(R.id.refresh_root);
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(this));
		
		tv_accumulate_money_info = (TextView)findViewById(R.id.tv_accumulate_money_info);
		
		tv_cal_date = (TextView)findViewById(R.id.tv_cal_date);
		tv_cal_week = (TextView)findViewById(R.id.tv_cal_week);
		tv_cal_month = (TextView)findViewById(R.id.tv_cal_month);
		
		tv_money_info = (TextView)findViewById(R.id.tv_money_info);
		
		Calendar cal = Calendar.getInstance();
		tv_cal_date.setText(mDateF.format(cal.getTime()));	//几日
		tv_cal_week.setText(mWeekF.format(cal.getTime()));	//星期几
		tv_cal_month.setText(mYearMonthF.format(cal.getTime()));	//当前年月
		
		// Views missing from the layout are skipped rather than failing.
		int[] resIds = new int[]{R.id.btn_return,R.id.tv_qiandao_rule};
		for(int resId : resIds){
			View v = findViewById(resId);
			if(v != null){
				v.setOnClickListener(this);
			}
		}
		
		// The dialog must exist before submitQiandaoMoney, whose success handler shows it.
		initDialog();
		//获取今天是否已经签到，先读取本地数据
		if(is_signin==0 && !SharedPreferencesUtil.getQianDao(this)){
			// The result goes into todayBonus, which getInputInfo reads when the next call builds
			// the request.
			generateBonus();
			//向服务器提交签到以及金额，服务器接受后才在本地记录
			submitQiandaoMoney();
		}else{
			todayBonus = SharedPreferencesUtil.getQianDaoTodayMoney(this);
		}	
		
		//刷新显示签到信息
		onRefresh(mPullDownScrollView);
	}
	
	/**
	 * 随机生成签到奖励金额
	 */
	private double generateBonus(){
		int base = 2;
		int range = 20;
		// Math.random() is in [0, 1), so the bonus is in [0.02, 0.22): for 0.5 it is (10 + 2) /
		// 100 = 0.12.
		double bonus = (Math.random()*range + base)/100;
		// Sets the field as well as returning it, because init uses only the field.
		return (todayBonus = bonus);
	}
	
	private void initDialog(){
		
		dlgView = View.inflate(this, R.layout.popwin_qiandao, null);
		dlgQiandao = new Dialog(QianDaoActivity.this, R.style.simple_dialog);
		dlgQiandao.setContentView(dlgView);
		
		// These are the dialog window's own attributes, changed in place by setParams.
		ViewGroup.LayoutParams lay = dlgQiandao.getWindow().getAttributes();
		setParams(lay);
		
		dlgQiandao.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first back event is consumed and closes the dialog; repeats while the
				// key is held fall through.
				if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		
		// Tapping anywhere on the overlay closes it.
		dlgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlgQiandao.dismiss();
			}
		});
	}
	
	private void setParams(ViewGroup.LayoutParams lay){
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        
        Rect rect = new Rect();  
        View view = getWindow().getDecorView();  
        view.getWindowVisibleDisplayFrame(rect); 
        // The visible frame's top is where the status bar ends, so the overlay fills the rest: a
        // 1920-pixel screen whose frame starts at 72 gives a height of 1848.
        lay.height = dm.heightPixels - rect.top;  
        lay.width = dm.widthPixels;  
	}
	
	/**
	 * 显示签到奖励
	 */
	private void showPopupWindow(){
		// Acts as a toggle. The local signed-today flag is saved only on the showing branch, which
		// the submit success path reaches with the dialog closed.
		if(dlgQiandao.isShowing()){
			dlgQiandao.dismiss();
		}else{
			dlgQiandao.show();
			SharedPreferencesUtil.saveQianDao(this);	//保存今日已经签到
		}
	}
	
	
	@Override
	public void onRefresh(final PullDownScrollView view) {
		// The Handler is created on the main thread, so the ranking request and finishRefresh run
		// there after two seconds. The view parameter is not used; the field is.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				//加载签到排行信息
				obtainQiandaoRank();
				// finishRefresh runs right after the request is queued, not when its answer
				// arrives.
				mPullDownScrollView.finishRefresh("上次刷新时间:" + new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime()));
			}
		}, 2000);
	}
	
	private void updateQianDaoInfo(JSONObject json){
		// The ranking answer keeps everything under data; today_userinfo holds the user's own
		// totals.
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		today_userinfo = Utils.getJSONObjectInJSON(data, "today_userinfo");
		
		String accumulateInfo = "累计签到"+Utils.getIntValueInJSON(today_userinfo, "point_tatal") + "天,"
				+ "累计奖励"+nf.format(Utils.getDoubleValueInJSON(today_userinfo, "total_money")) + "金,"
				+ "每天签到就有机会抽到大奖";
		// Today's amount is shown only once a local sign-in record exists, so a failed submit
		// leaves this line unchanged.
		if(SharedPreferencesUtil.getQianDao(this)){
			tv_money_info.setText("今日签到奖励"+nf.format(Utils.getDoubleValueInJSON(today_userinfo, "today_money"))+"金");
		}
		tv_accumulate_money_info.setText(accumulateInfo);
		
		Log.d("123", "updateQianDaoInfo::::data="+data.toString());
		
		// Row views for the today ranking (three places) and the total ranking (nine places); each
		// pair is the amount view, then the user id view.
		int[][] resTodayIds = new int[][]{
				new int[]{R.id.tv_today_one_count,R.id.tv_today_one_userid},
				new int[]{R.id.tv_today_two_count,R.id.tv_today_two_userid},
				new int[]{R.id.tv_today_three_count,R.id.tv_today_three_userid}
		};
		
		int[][] resAccIds = new int[][]{
				new int[]{R.id.tv_accmulated_one_count,R.id.tv_accmulated_one_userid},
				new int[]{R.id.tv_accmulated_two_count,R.id.tv_accmulated_two_userid},
				new int[]{R.id.tv_accmulated_three_count,R.id.tv_accmulated_three_userid},
				new int[]{R.id.tv_accmulated_four_count,R.id.tv_accmulated_four_userid},
				new int[]{R.id.tv_accmulated_five_count,R.id.tv_accmulated_five_userid},
				new int[]{R.id.tv_accmulated_six_count,R.id.tv_accmulated_six_userid},
				new int[]{R.id.tv_accmulated_seven_count,R.id.tv_accmulated_seven_userid},
				new int[]{R.id.tv_accmulated_eight_count,R.id.tv_accmulated_eight_userid},
				new int[]{R.id.tv_accmulated_nine_count,R.id.tv_accmulated_nine_userid}
		};
		
		// Matched by position with childIds: index 0 is the amount, formatted with nf, and index 1
		// is the user id shown as text.
		String[] fieldNames = new String[]{"transmoney","userid"};
		JSONArray todayList = Utils.getJSONArrayInJSON(data, "today_list");
		if(todayList != null){
			int todayLen = todayList.length();
			for(int i = 0; i < todayLen; i++){
				try{
					
					JSONObject todayJson = todayList.getJSONObject(i);
					Log.d("123", "todayJson="+todayJson);
					// Entries beyond the three rows throw here; the catch below lets the loop go
					// on to the next entry.
					int[] childIds = resTodayIds[i];
					for(int k = 0; k < childIds.length; k++){
						if(k==0){
							double money = Utils.getDoubleValueInJSON(todayJson, fieldNames[k]);
							((TextView)findViewById(childIds[k])).setText(nf.format(money));
						}else{
							((TextView)findViewById(childIds[k])).setText(Utils.getStringValueInJSON(todayJson, fieldNames[k]));
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}else{
			Log.d("123", "todayList is null");
		}
		
		// The total ranking reads totalmoney instead of transmoney and has up to nine rows.
		String[] totalFields = new String[]{"totalmoney","userid"};
		JSONArray total_list = Utils.getJSONArrayInJSON(data, "total_list");
		if(total_list != null){
			int totalLen = total_list.length();
			for(int i = 0; i < totalLen; i++){
				try{
					JSONObject mJson = total_list.getJSONObject(i);
					Log.d("123", "mJson="+mJson);
					int[] childIds = resAccIds[i];
					for(int k = 0; k < childIds.length; k++){
						if(k==0){
							double money = Utils.getDoubleValueInJSON(mJson, totalFields[k]);
							((TextView)findViewById(childIds[k])).setText(nf.format(money));
						}else{
							((TextView)findViewById(childIds[k])).setText(Utils.getStringValueInJSON(mJson, totalFields[k]));
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Ranking request parameters: the shared API account fields and the user's id from userJson.
	 */
	private HashMap<String,String> getQiandaoInfo(){
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));		
		return params;
	}
	private void obtainQiandaoRank(){
		PostRequest request = new PostRequest(qiandao_rank, getQiandaoInfo(), new ResponseListener<String>() {
			@Override
			public void onResponse(String result) {
				JSONObject data;
				try {
					// Any parse or display failure, and any network error, is dropped silently,
					// leaving the ranking as it was.
					data = new JSONObject(result);
					Log.d("123", "return::::data="+data.toString());
					updateQianDaoInfo(data);
				} catch (Exception e) {
					
				}
			}
			
			@Override
			public void onErrorResponse(VolleyError error){
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private HashMap<String,String> getInputInfo(){
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		// The double is sent with all the digits Double.toString gives, while the screen shows
		// two.
		params.put("money", todayBonus+"");
		
		//公共用的用户名、密码
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		
		return params;
	}
	
	/**
	 * 向服务器提交签到信息，userid(会员id)、money(金额)
	 */
	private void submitQiandaoMoney(){
		PostRequest request = new PostRequest(qiandao_url, getInputInfo(), new ResponseListener<String>() {
			@Override
			public void onResponse(String result) {
				JSONObject data;
				try {
					data = new JSONObject(result);
					// isSuccessful and handleError come from CommonActivity. On failure nothing is
					// saved locally, so a later visit with is_signin still 0 submits again.
					if (!isSuccessful(data)) {
						handleError(data, -1);
						return;
					}
					//保存签到次数信息，保存在本地
					SharedPreferencesUtil.saveQianDaoCount(QianDaoActivity.this);
					//保存它总共获取了多少金额
					SharedPreferencesUtil.saveQianDaoMoney(QianDaoActivity.this, (float)todayBonus);
					//保存今日签到获取的金额
					SharedPreferencesUtil.saveQianDaoTodayMoney(QianDaoActivity.this, (float)todayBonus);
					//显示
					showPopupWindow();
					
					//刷新当前签到信息
					tv_money_info.setText("今日签到奖励"+nf.format(todayBonus)+"金");
				} catch (Exception e) {
					// A parse failure and a failure in the local saves both end here, reported
					// without answer data.
					handleError(null, -1);
				}
			}
			
			@Override
			public void onErrorResponse(VolleyError error){
				handleError(null, -1);
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_return){
			finish();
		}else if(id == R.id.tv_qiandao_rule){
			// The rules screen opens on top; coming back returns to this screen as it was.
			Intent intent = new Intent(this, QianDaoRuleActivity.class);
			startActivity(intent);
		}
	}
}
