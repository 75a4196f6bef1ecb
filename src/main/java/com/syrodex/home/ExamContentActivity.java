/*
 * Runs a multiple-choice exam. On creation it posts for the question list and builds one ViewPager
 * page per question, each with four radio options. It records each chosen option letter in
 * hmAnswer, keyed by 1-based question number, and stores the expected answer in hmAnswerStandard
 * under the same key. The previous and next buttons move currentItemIndex and the pager together,
 * and a page-change listener keeps both in step when the user swipes. Next will not advance until
 * the current question has an answer. Stepping past the last page calls finishExam, which compares
 * every answer and, only when all match, posts the completion request.
 */
package com.syrodex.home;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExamContentActivity extends CommonActivity implements View.OnClickListener {
	
	private ViewPager vp_exam_content;
	private TextView tv_title;
	private TextView exam_item_info;
	private TextView btn_next;
	
	private final String exam_question_url = "http://203.0.113.1/index.php?m=home&c=index&a=getquestionlist";
	private final String exam_answer_url = "http://203.0.113.1/index.php?m=home&c=index&a=answerquestion";
	private String questionId = null;
	private String answer = null;
	
	/**
	 * Starts at 5 and is replaced by the real question count in buidViewPager; onClick compares
	 * against it to detect the last page.
	 */
	private int itemSize = 5;
	/**
	 * Holds two placeholders; [Total] is filled in once when the questions arrive and the result
	 * is stored back here, so later updates only replace [CurrentIndex].
	 */
	private String examInfoTemplate = "第[CurrentIndex]题，共[Total]题";
	/**
	 * Zero-based pager position; the matching question number and answer-map key is
	 * currentItemIndex + 1.
	 */
	private int currentItemIndex = 0;
	/**
	 * Maps a 1-based question number to the option letter taken from the checked button's tag,
	 * e.g. 2 -> "c".
	 */
	private HashMap<Integer,String> hmAnswer;
	private HashMap<Integer,String> hmAnswerStandard;
	
	/**
	 * Both maps are created here, before onCreate, so the option listeners and answerRight never
	 * read a null map.
	 */
	public ExamContentActivity(){
		hmAnswer = new HashMap<Integer, String>();
		hmAnswerStandard = new HashMap<Integer, String>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws when the
		// feature is requested after content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.exam_content_layout);
		init();
	}
	
	private void init() {		
		exam_item_info = (TextView) findViewById(R.id.exam_item_info);
		btn_next = (TextView) findViewById(R.id.btn_next);
		vp_exam_content = (ViewPager) findViewById(R.id.vp_exam_content);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("考试任务");
		
		int[] resIds = new int[]{
			R.id.btn_return,
			R.id.btn_previous,
			R.id.btn_next
		};
		for(int resId:resIds) {
			View v = findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		
		// The questions arrive asynchronously; until the response is handled the pager has no
		// adapter and itemSize is still the default 5.
		obtainQuestions();
	}
	
	private Map<String, String> getExamParams(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("api_username", "apiadmin");
		params.put("api_password", "YOUR_API_PASSWORD");
		
		return params;
	}
	
	/**
	 * Takes a 1-based question number and returns true only when an answer is recorded for it;
	 * otherwise it shows a prompt toast and returns false.
	 */
	private boolean checkDoExam(int itemNO) {
		boolean isCanDo = false;
		String itemAnswer = hmAnswer.get(itemNO);
		if (itemAnswer == null) {
			Toast.makeText(this, "请选择答案", Toast.LENGTH_SHORT).show();
		}else {
			isCanDo = true;
		}
		
		return isCanDo;
	}
	
	/**
	 * Walks the expected answers in ascending question order so the message lists them in order. A
	 * missing answer and a mismatch each append a fragment and clear the flag. Example: answers
	 * {1:"a"} against expected {1:"A", 2:"c"} passes question 1 because the comparison ignores
	 * case, and reports question 2 as not done.
	 */
	private boolean answerRight() {
		Set<Integer> itemNOs = hmAnswerStandard.keySet();
		List<Integer> listNOs = new ArrayList<Integer>(itemNOs);
		Collections.sort(listNOs);
		String errorItem = "";
		boolean isAllRight = true;
		for(Integer itemNO:listNOs) {
			Log.d("123", "itemNO="+itemNO);
			String itemAnswer = hmAnswer.get(itemNO);
			String itemAnswerStandard = hmAnswerStandard.get(itemNO);
			if (itemAnswer != null) {
				if (!itemAnswer.equalsIgnoreCase(itemAnswerStandard)) {
					errorItem += "第" + itemNO + "题答案错误," ;
					isAllRight = false;
				}
			}else {
				errorItem += "第" + itemNO + "题没有做," ;
				isAllRight = false;
				
			}
		}
		
		Log.d("123", "errorItem="+errorItem);
		Toast.makeText(this, errorItem, Toast.LENGTH_LONG).show();
		return isAllRight;
	}
	
	private void finishExam() {
		// The request is only sent when every question matches; otherwise the toast from
		// answerRight is all the user sees.
		if (answerRight()) {
			// The progress dialog opened here is closed in handleData on success; the error paths
			// leave it to handleError.
			showProgress("完成答题...");
			PostRequest request = new PostRequest(exam_answer_url, getAnswerParams(), new ResponseListener<String>() {

				@Override
				public void onErrorResponse(VolleyError error) {
					handleError(null, -1);
				}

				@Override
				public void onResponse(String jsonStr) {
					try {
						JSONObject jsonObj = new JSONObject(jsonStr);
						// A failing status, an unparsable body and a network error all end in
						// handleError with -1.
						if (isSuccessful(jsonObj)) {
							ExamContentActivity.this.handleData(jsonObj);
						} else {
							handleError(jsonObj, -1);
						}
					}catch(Exception e) {
						handleError(null, -1);
					}
				}
			});
			VolleyUtil.getRequestQueue().add(request);
		}
	}
	
	/**
	 * Runs only on the successful completion response: it closes the progress dialog, calls the
	 * application's killAll and finishes this activity.
	 */
	@Override
	public void handleData(JSONObject json) {
		super.handleData(json);
		closeProgressDialog();
		
		SyrodexApplication.getSharedApplication().killAll();
		finish();
	}

	
	private Map<String, String> getAnswerParams(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("api_username", "apiadmin");
		params.put("api_password", "YOUR_API_PASSWORD");
		// userJson comes from CommonActivity; its "id" field is sent as userid.
		params.put("userid",  Utils.getStringValueInJSON(userJson, "id"));
		
		return params;
	}
	
	/**
	 * Expects a "data" array whose elements carry "question", "answer" and "option_a" to
	 * "option_d". On a missing or empty array it only shows a toast, leaving the pager empty and
	 * itemSize unchanged.
	 */
	private void buidViewPager(JSONObject data) {
		JSONArray questions = Utils.getJSONArrayInJSON(data, "data");
		if (questions == null || questions.length() == 0) {
			Toast.makeText(this, "没有试题，请等待服务器更新", Toast.LENGTH_LONG).show();
			return;
		}
		itemSize = questions.length();
		
		// With 3 questions the stored template becomes the text with [Total] replaced by 3, and
		// the first page shows it with [CurrentIndex] replaced by 1.
		examInfoTemplate = examInfoTemplate.replace("[Total]", itemSize+"");
		String curInfo = examInfoTemplate.replace("[CurrentIndex]", 1+"");
		exam_item_info.setText(curInfo);
		
		final List<View> viewPageData = new ArrayList<View>();
		for (int i = 0; i < itemSize; i++) {
			final int itemNO = i + 1;	// answers are kept by page number, as 第N题 shows
			View mView = View.inflate(this, R.layout.exam_content_vp_item, null);
			final RadioGroup mainContent = (RadioGroup) mView.findViewById(R.id.rg_container);
			TextView tv_item_title = (TextView) mView.findViewById(R.id.vp_item_title);
			
			try {
				// If any read in this block throws, the remaining options for that question are
				// skipped, but the page is still added below so page positions keep matching
				// question numbers.
				final JSONObject itemJson = questions.getJSONObject(i);
				tv_item_title.setText(Utils.getStringValueInJSON(itemJson, "question"));
				hmAnswerStandard.put(itemNO, Utils.getStringValueInJSON(itemJson, "answer"));
				
				// The tag suffix after "_" (a to d) is what gets stored and compared with the
				// question's "answer" field.
				String[] itemOptions = new String[]{"option_a","option_b","option_c","option_d"};
				for(String itemOption:itemOptions) {
					final RadioButton itemView = new RadioButton(this);
					itemView.setTag(itemOption);
					itemView.setText(Utils.getStringValueInJSON(itemJson, itemOption));
					itemView.setTextColor(Color.parseColor("#333333"));
					itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					// All four buttons share one RadioGroup, so checking one unchecks the others;
					// only the check event writes, and the latest choice overwrites the stored
					// answer.
					itemView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								// the part of the tag after "_" is the chosen answer
								String mItemOpt = (String) buttonView.getTag();
								int pos = mItemOpt.indexOf("_");
								String answerNO = mItemOpt.substring(pos+1);
								hmAnswer.put(itemNO, answerNO);
								
								Log.d("123", mItemOpt + ",answer=" + answerNO);
							}
						}
					});
					mainContent.addView(itemView);
				}
			}catch(Exception e) {
				
			}
			
			viewPageData.add(mView);
		}
		
		// Keeps currentItemIndex in step with swipes so the buttons act on the visible page.
		ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener(){
			
			@Override
			public void onPageSelected(int position) {
				currentItemIndex = position;
				String curInfo = examInfoTemplate.replace("[CurrentIndex]", (position+1)+"");
				exam_item_info.setText(curInfo);
			}
			
		};
		vp_exam_content.setOnPageChangeListener(listener);
		
		// Serves the pre-built views; each view is its own key object, which is why
		// isViewFromObject compares by identity.
		vp_exam_content.setAdapter(new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return viewPageData.size();
			}

			@Override
			public Object instantiateItem(View view, int position) {
				((ViewPager) view).addView(viewPageData.get(position), 0);
				return viewPageData.get(position);
			}
		
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(viewPageData.get(position));
			}
		});
		vp_exam_content.setCurrentItem(currentItemIndex);
		
		// With a single question, index 0 already equals itemSize - 1, so the button shows the
		// finish label from the start.
		if (currentItemIndex == itemSize-1) {
			btn_next.setText("完成答题");
		}else {
			btn_next.setText("下一题");
		}
	}
	
	private void obtainQuestions() {
		// Network errors and parse failures are ignored, so the screen simply stays without
		// questions.
		PostRequest request = new PostRequest(exam_question_url, getExamParams(), new ResponseListener<String>() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}

			@Override
			public void onResponse(String jsonStr) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					buidViewPager(jsonObj);
				}catch(Exception e) {
					
				}
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		}else if (id == R.id.btn_previous) {
			currentItemIndex--;
			// Clamps at the first page so repeated presses cannot go negative.
			if (currentItemIndex < 0) {
				currentItemIndex = 0;
			}
			
			vp_exam_content.setCurrentItem(currentItemIndex);
		}else if (id == R.id.btn_next) {
			// Passes the 1-based number: on page index 2 it checks hmAnswer key 3.
			if (checkDoExam(currentItemIndex+1)) {
				currentItemIndex++;
				// Reaching itemSize means the last question was just answered. Example with 4
				// questions: index 3 becomes 4, finishExam runs, and the clamp below sets the
				// index back to 3 so the pager stays on the last page.
				if (currentItemIndex == itemSize) {
					finishExam();
				}
				
				if (currentItemIndex > itemSize-1) {
					currentItemIndex = itemSize-1;
				}
				
				Log.d("123", "currentItemIndex="+currentItemIndex+",len="+itemSize);
				
				vp_exam_content.setCurrentItem(currentItemIndex);
				
			}
			
			// Runs even when the answer check failed, so the label always matches the current
			// page.
			if (currentItemIndex == itemSize-1) {
				btn_next.setText("完成答题");
			}else {
				btn_next.setText("下一题");
			}
		}
	}

}
