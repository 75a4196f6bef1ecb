/*
 * Shows whether the user has finished two starter tasks, and opens each task's screen from its
 * row. On every onResume the user id is posted through the Volley queue and the reply is parsed.
 * updateUI then marks each task finished or not, and a finished row is made unclickable. Because
 * the state is fetched on resume, coming back from a task screen refreshes the labels.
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
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewBoyTask extends CommonActivity implements View.OnClickListener {

	private TextView tv_title, tv_examtask_state, tv_bindtask_state;
	private View exam_task_container, bind_task_container;

	private static final String exam_state_url = "http://203.0.113.10/index.php?m=home&c=index&a=getnewrwcompstate";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.newboy_task_layout);
		init();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_examtask_state = (TextView) findViewById(R.id.tv_examtask_state);
		tv_bindtask_state = (TextView) findViewById(R.id.tv_bindtask_state);
		exam_task_container = findViewById(R.id.exam_task_container);
		bind_task_container = findViewById(R.id.bind_task_container);

		tv_title.setText("新手任务");
		// Listeners are registered here, before the first onResume, because setOnClickListener
		// makes a view clickable; the later setClickable call in setTextViewState only takes
		// effect if it comes after this.
		int[] resIds = { R.id.btn_return, R.id.exam_task_container,
				R.id.bind_task_container };
		for (int resId : resIds) {
			View v = findViewById(resId);
			if (v != null)
				v.setOnClickListener(this);
		}
	}

	private void updateUI(JSONObject json) {
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		// Both flags are read from the reply's data object; a value of 1 counts as done and any
		// other value as not done.
		int is_compexam = Utils.getIntValueInJSON(data, "is_compexam");// 是否完成考试，0为未完成，1为完成
		int is_compband = Utils.getIntValueInJSON(data, "is_compband");// 是否完成绑定

		setTextViewState(tv_examtask_state, is_compexam, exam_task_container);
		setTextViewState(tv_bindtask_state, is_compband, bind_task_container);
	}

	private void setTextViewState(TextView tvState, int state, View clickView) {
		// If either view is missing, the row is left untouched.
		if (tvState != null && clickView != null) {
			if (state == 1) {
				tvState.setText("已完成");
				// Turning clickability off stops a finished task from being opened again; an
				// unfinished row stays clickable.
				clickView.setClickable(false);
			} else {
				tvState.setText("未完成");
				clickView.setClickable(true);
			}
		}
	}

	private Map<String, String> getNormalParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return params;
	}

	private void obtainState() {
		PostRequest request = new PostRequest(exam_state_url,
				getNormalParams(), new ResponseListener<String>() {

					// A failed request leaves the current labels as they are.
					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(String result) {
						try {
							// A body that is not valid JSON is dropped in the catch, and the
							// labels stay unchanged.
							JSONObject data = new JSONObject(result);
							updateUI(data);
						} catch (Exception e) {
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, not only after creation.
		obtainState();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return: {
			finish();
		}
			break;
		case R.id.exam_task_container: {
			Intent intent = new Intent(this, ExamTaskActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.bind_task_container: {
			Intent intent = new Intent(this, BindTaskActivity.class);
			startActivity(intent);
		}
			break;
		}
	}

}
