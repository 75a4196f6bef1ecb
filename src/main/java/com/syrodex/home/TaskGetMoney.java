/*
 * Task hub screen where each task entry opens MoneyTask with a title and a task_type constant, and
 * small red dots mark entries with new tasks. init binds the click handlers, builds hmType2UI,
 * then posts one request for new-task counts. updateUI walks the returned data array and uses
 * hmType2UI to show a type's dot when its num is above zero and hide it otherwise. hmType2UI must
 * exist before the response is handled, which the call order in init arranges.
 */
package com.syrodex.home;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.task.MoneyTask;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetMoney extends CommonActivity implements View.OnClickListener {

	private final String task_list_url = "http://203.0.113.10/index.php?m=home&c=index&a=getIsHaveNewTask";

	private TextView tv_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_get_money_layout);

		init();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("任务赚金");

		// Container ids absent from the layout are skipped by the null check.
		final int[] resIds = { R.id.btn_return, R.id.mobile_taobao_container, R.id.pc_taobao_container,
				R.id.mobile_liulan_container, R.id.mobile_jd_container, R.id.mobile_tianmao_container,
				R.id.mobile_special_task_container, R.id.pc_liulan_container };
		for (int resId : resIds) {
			View v = findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}

		// The map is built before the request is sent, so it is ready when updateUI looks up
		// types.
		initHMData();
		obtainTaskList();
	}

	/**
	 * Maps a task type constant to the id of its red dot view; the seven types map to seven
	 * distinct dot ids.
	 */
	HashMap<Integer, Integer> hmType2UI = null;

	private void initHMData() {
		// Filled once; later calls keep the existing map.
		if (hmType2UI == null) {
			hmType2UI = new HashMap<Integer, Integer>();
			hmType2UI.put(Constants.Task_Taobao, R.id.iv_red_dot_1);
			hmType2UI.put(Constants.Task_PC_Taobao, R.id.iv_red_dot_2);
			hmType2UI.put(Constants.Task_tmall, R.id.iv_red_dot_5);
			hmType2UI.put(Constants.Task_JD, R.id.iv_red_dot_4);
			hmType2UI.put(Constants.Task_special, R.id.iv_red_dot_6);
			hmType2UI.put(Constants.Task_Liulan, R.id.iv_red_dot_3);
			hmType2UI.put(Constants.Task_PC_Liulan, R.id.iv_red_dot_3_1);
		}
	}

	private void updateUI(JSONObject json) {
		if (json != null) {
			JSONArray data = Utils.getJSONArrayInJSON(json, "data");
			if (data != null) {
				int len = data.length();
				// Each element carries a missiontype and a num; types not in the response keep
				// their dot as the layout set it.
				for (int i = 0; i < len; i++) {
					JSONObject taskItem = data.optJSONObject(i);
					int missiontype = Utils.getIntValueInJSON(taskItem, "missiontype");
					int num = Utils.getIntValueInJSON(taskItem, "num");
					View hotView = findViewById(hmType2UI.get(missiontype));
					if (hotView != null) {
						// For example, num 3 shows the dot and num 0 removes it from the layout
						// with GONE.
						if (num > 0) {
							hotView.setVisibility(View.VISIBLE);
						} else {
							hotView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	private Map<String, String> getNormalParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		// The user id comes from userJson held by the base activity.
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return params;
	}

	private void obtainTaskList() {
		final PostRequest request = new PostRequest(task_list_url, getNormalParams(),
				new ResponseListener<String>() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(final String result) {
						// A reply that fails to parse or update is ignored, leaving every dot as
						// it was.
						try {
							final JSONObject data = new JSONObject(result);
							updateUI(data);
						} catch (Exception e) {
						}
					}
				});

		VolleyUtil.getRequestQueue().add(request);
	}

	@Override
	public void onClick(View v) {
		// Each entry starts MoneyTask with its own title and task_type; the return button only
		// finishes this screen.
		final int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.mobile_taobao_container) {
			final Intent intent = new Intent(TaskGetMoney.this, MoneyTask.class);
			intent.putExtra("title", "手机淘宝任务");
			intent.putExtra("task_type", Constants.Task_Taobao);
			startActivity(intent);
		} else if (id == R.id.pc_taobao_container) {
			final Intent intent = new Intent(TaskGetMoney.this, MoneyTask.class);
			intent.putExtra("title", "电脑淘宝任务");
			intent.putExtra("task_type", Constants.Task_PC_Taobao);
			startActivity(intent);
		} else if (id == R.id.pc_liulan_container) {
			final Intent intent = new Intent(TaskGetMoney.this, MoneyTask.class);
			intent.putExtra("title", "电脑浏览任务");
			intent.putExtra("task_type", Constants.Task_PC_Liulan);
			startActivity(intent);
		} else if (id == R.id.mobile_liulan_container) {
			final Intent intent = new Intent(TaskGetMoney.this, MoneyTask.class);
			intent.putExtra("title", "手机浏览任务");
			intent.putExtra("task_type", Constants.Task_Liulan);
			startActivity(intent);
		} else if (id == R.id.mobile_jd_container) {
			final Intent intent = new Intent(TaskGetMoney.this, MoneyTask.class);
			intent.putExtra("title", "手机京东");
			intent.putExtra("task_type", Constants.Task_JD);
			startActivity(intent);
		} else if (id == R.id.mobile_tianmao_container) {
			final Intent intent = new Intent(TaskGetMoney.this, MoneyTask.class);
			intent.putExtra("title", "手机天猫任务");
			intent.putExtra("task_type", Constants.Task_tmall);
			startActivity(intent);
		} else if (id == R.id.mobile_special_task_container) {
			final Intent intent = new Intent(TaskGetMoney.this, MoneyTask.class);
			intent.putExtra("title", "特别任务");
			intent.putExtra("task_type", Constants.Task_special);
			startActivity(intent);
		}
	}
}
