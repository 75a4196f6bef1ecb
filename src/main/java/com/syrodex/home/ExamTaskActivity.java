/*
 * Shows the exam introduction screen; the return button closes it, and the start button opens the
 * exam content screen on top of it.
 */
package com.syrodex.home;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;

/** 新手考试: the exam's introduction; btn_exam_now starts the exam (ExamContentActivity). */
public class ExamTaskActivity extends CommonActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android refuses window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.exam_task_layout);
		((TextView) findViewById(R.id.tv_title)).setText("新手考试");
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_exam_now).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_exam_now) {
			// This screen stays below the exam, so leaving the exam lands back here.
			startActivity(new Intent(this, ExamContentActivity.class));
		}
	}
}
