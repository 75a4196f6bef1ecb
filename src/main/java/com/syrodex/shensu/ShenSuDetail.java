/*
 * Shows one appeal's details, loaded by the id passed in the launching intent, and lets the
 * current user act on it. onResume posts the detail request, and afterObtain turns the JSON reply
 * into button states, text fields, a row of evidence images, a chat log and a progress line. Each
 * action button posts its own request with a progress dialog. A successful reply goes to
 * handleData, which closes the dialog and fetches the detail again, so the screen always shows the
 * server's latest state. detail_id, shensuTime and fieldToUIValue are shared across these calls;
 * shensuTime is only meaningful after the first detail reply.
 */
package com.syrodex.shensu;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShenSuDetail extends CommonActivity implements View.OnClickListener {
	private TextView tv_title;
	private String shensu_detail_url = "http://203.0.113.10/index.php?m=home&c=index&a=getstateinfo";
	private String platform_url = "http://203.0.113.10/index.php?m=home&c=index&a=applayword";
	private String finish_shensu_url = "http://203.0.113.10/index.php?m=home&c=index&a=overstate";
	private String cancel_shensu_url = "http://203.0.113.10/index.php?m=home&c=index&a=docancelappeal";
	private String agree_cancel_url = "http://203.0.113.10/index.php?m=home&c=index&a=agreeorder";

	/**
	 * Read from the intent extra "id" in init. It stays null if the extra is missing, and every
	 * request then sends that null as its id or stateid.
	 */
	private String detail_id = null;

	private TextView btn_agree_chexiao, btn_request_platform, btn_answer_shensu;

	/**
	 * The poster's buttons, which updateButtons shows or hides as a group. The seller's cancel
	 * button is handled on its own.
	 */
	private int[] userButtons = { R.id.btn_user_chexiao, R.id.btn_confirm_finish_shensu };
	private int[] allUserButtons = { R.id.btn_seller_chexiao, R.id.btn_user_chexiao, R.id.btn_confirm_finish_shensu };

	private HashMap<String, Integer> fieldToUIValue = null;

	/**
	 * Chat rows take view ids item_prefix + i for the time line and item_prefix_2 + i for the
	 * content line. The two id ranges stay apart while the chat log has fewer than 9000 entries.
	 */
	protected static final int item_prefix = 1000;
	protected static final int item_prefix_2 = item_prefix * 10;

	/**
	 * The pattern does not pad month or day, so March 5 prints as 3-5 and not 03-05.
	 */
	private SimpleDateFormat timeF = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
	/**
	 * Creation time of the appeal in seconds, from the server's "dotime". It is set in afterObtain
	 * and read by canRequestPlatformDo, and is 0 until the first detail reply arrives.
	 */
	private long shensuTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView; Android rejects a feature
		// request once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.shensu_detail);
		init();
	}

	private void init() {
		detail_id = getIntent().getStringExtra("id");
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("申诉详情");

		btn_agree_chexiao = (TextView) findViewById(R.id.btn_agree_chexiao);
		btn_request_platform = (TextView) findViewById(R.id.btn_request_platform);
		btn_answer_shensu = (TextView) findViewById(R.id.btn_answer_shensu);

		// Every clickable button goes to onClick. The null check lets the loop run even if the
		// layout lacks some of these ids.
		int[] resIds = new int[] { R.id.btn_return, R.id.btn_seller_chexiao, R.id.btn_user_chexiao, R.id.btn_confirm_finish_shensu,
				R.id.btn_answer_shensu, R.id.btn_request_platform, R.id.btn_agree_chexiao };
		for (int resId : resIds) {
			View v = findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		fieldToUIValue = getFieldToUIItem();
	}

	/**
	 * 更新按钮
	 * 
	 * @param type
	 *            类型，0-我接的单，1-我发的单
	 * @param shensuState
	 *            申诉状态
	 */
	private void updateButtons(int type, int shensuState) {
		// For type 0 only the seller's cancel button shows, and shensuState is ignored. For type 1
		// the user buttons show, and their enabled look depends on the state.
		View sellerView = findViewById(R.id.btn_seller_chexiao);
		if (type == 0) {// 我接的单
			sellerView.setVisibility(View.VISIBLE);
			for (int userResId : userButtons) {
				View userView = findViewById(userResId);
				userView.setVisibility(View.GONE);
			}
		} else {// 我发的单
			sellerView.setVisibility(View.GONE);
			for (int userResId : userButtons) {
				View userView = findViewById(userResId);
				userView.setVisibility(View.VISIBLE);
				// State 0 enables both user buttons. States 1 and 2 grey out only the user cancel
				// button, and state 2 also shows the agree-to-cancel button. Any other state
				// leaves the buttons as they were.
				switch (shensuState) {
				case 0:
					userView.setSelected(false);
					userView.setClickable(true);
					btn_agree_chexiao.setVisibility(View.GONE);
					break;
				case 2:
					if (userResId == R.id.btn_user_chexiao) {
						userView.setSelected(true);
						userView.setClickable(false);
					}
					btn_agree_chexiao.setVisibility(View.VISIBLE);
					break;
				case 1:
					if (userResId == R.id.btn_user_chexiao) {
						userView.setSelected(true);
						userView.setClickable(false);
					}
					btn_agree_chexiao.setVisibility(View.GONE);
					break;
				}
			}
		}
	}

	/**
	 * Lazily builds the map from JSON field name to view id. afterObtain uses this map to fill
	 * views generically by their type.
	 */
	private HashMap<String, Integer> getFieldToUIItem() {
		if (fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("orderid", R.id.tv_task_num);
			fieldToUIValue.put("linkqq", R.id.tv_qq_num);
			fieldToUIValue.put("missionpic", R.id.v_target_goods_icon);
		}
		return fieldToUIValue;
	}

	// 获取详情发送的参数
	private HashMap<String, String> getDetailParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("id", detail_id);
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return inputInfo;
	}

	/**
	 * 处理数据
	 * 
	 * @param json
	 */
	private void afterObtain(JSONObject json) {
		// userJson is the logged-in user's record. Its "id" is compared with the order's "userid"
		// below.
		String userId = Utils.getStringValueInJSON(userJson, "id");
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		int isdo = Utils.getIntValueInJSON(data, "isdo");
		// 操作角色null/myget/mypost
		String from = Utils.getStringValueInJSON(data, "from");
		int display_menu = Utils.getIntValueInJSON(data, "display_menu");
		// A "from" value other than myget or mypost leaves all role buttons untouched. The state 1
		// passed for myget has no effect on the type 0 path.
		if ("myget".equalsIgnoreCase(from)) {// 我接的单
			updateButtons(0, 1);
		} else if ("mypost".equalsIgnoreCase(from)) {// 我发的单
			updateButtons(1, display_menu);
		}
		// This overrides any agree-button visibility updateButtons just set, so display_menu == 2
		// shows it whatever the role.
		if (display_menu == 2) {
			btn_agree_chexiao.setVisibility(View.VISIBLE);
		} else {
			btn_agree_chexiao.setVisibility(View.GONE);
		}
		String OrderUserId = Utils.getStringValueInJSON(data, "userid");
		View btn_confirm_finish_shensu = findViewById(R.id.btn_confirm_finish_shensu);
		// Only the account that published the order can confirm finishing the appeal. This
		// replaces the selected and clickable state updateButtons gave the button.
		if (userId.equalsIgnoreCase(OrderUserId)) {// 自己发布的单
			btn_confirm_finish_shensu.setSelected(false);
			btn_confirm_finish_shensu.setClickable(true);
		} else {// 别人发布的单
			btn_confirm_finish_shensu.setSelected(true);
			btn_confirm_finish_shensu.setClickable(false);
		}

		Set<String> fields = fieldToUIValue.keySet();
		for (String field : fields) {
			int resid = fieldToUIValue.get(field);
			View v = findViewById(resid);
			if (v instanceof TextView) {
				TextView uiTextView = (TextView) v;
				String tvValue = Utils.getStringValueInJSON(data, field);
				// The server may send the literal text "null". It is shown as empty, like a
				// missing value.
				if (tvValue == null || tvValue.equalsIgnoreCase("null")) {
					tvValue = "";
				}
				uiTextView.setText(tvValue);
				continue;
			}
			if (v instanceof ImageView) {
				ImageView iv = (ImageView) v;
				String imgUrl = Utils.getStringValueInJSON(data, field);
				if (imgUrl == null || imgUrl.equalsIgnoreCase("null") || imgUrl.trim().equals("")) {
					continue;
				}
				int firstPos = imgUrl.indexOf("/");
				if (imgUrl != null && !imgUrl.startsWith("file://")) {
					imgUrl = "http://203.0.113.10/" + imgUrl.substring(firstPos + 1);
				}
				iv.setTag(imgUrl);
				iv.setOnClickListener(bigImgListener);
				imageLoader.displayImage(imgUrl, iv, options, null);
			}
		}

		JSONArray statepic = Utils.getJSONArrayInJSON(data, "statepic");
		if (statepic != null) {
			int piclen = statepic.length();
			// The container is cleared and refilled only when the list is non-empty. An empty or
			// absent list leaves whatever an earlier fetch put there.
			if (piclen > 0) {
				LinearLayout img_container = (LinearLayout) findViewById(R.id.img_container);
				img_container.setVisibility(View.VISIBLE);
				img_container.removeAllViews();
				for (int i = 0; i < piclen; i++) {
					ImageView ivShenSu = new ImageView(this);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dipToPx(80), dipToPx(80));
					params.topMargin = dipToPx(5);
					params.leftMargin = dipToPx(5);
					String picUrl = statepic.optString(i);
					// Blank entries still add an 80dp square view, tagged with the raw value but
					// with no image loaded.
					if (picUrl != null && !picUrl.equalsIgnoreCase("null") && !picUrl.trim().equals("")) {
						int firstPos = picUrl.indexOf("/");
						if (picUrl != null && !picUrl.startsWith("file://")) {
							picUrl = "http://203.0.113.10/" + picUrl.substring(firstPos + 1);
						}
						imageLoader.displayImage(picUrl, ivShenSu, options, null);
					}
					Log.d("123", "picUrl=" + picUrl);
					ivShenSu.setTag(picUrl);
					ivShenSu.setOnClickListener(bigImgListener);
					img_container.addView(ivShenSu, params);
				}
			}
		}

		TextView shensu_first_step_time = (TextView) findViewById(R.id.shensu_first_step_time);
		shensuTime = Utils.getLongValueInJSON(data, "dotime");
		Calendar cal = Calendar.getInstance();
		// "dotime" is in seconds, so it is scaled to milliseconds. A missing value of 0 would
		// print the epoch.
		cal.setTimeInMillis(shensuTime * 1000);
		shensu_first_step_time.setText(timeF.format(cal.getTime()));

		int intervene = Utils.getIntValueInJSON(data, "intervene");
		Log.d("123", "intervene=" + intervene);
		// The platform button is active only once six hours have passed and the platform has not
		// already been asked in (intervene 1). The isdo branches below reapply this same rule or
		// override it.
		if (canRequestPlatformDo() && intervene != 1) {
			btn_request_platform.setClickable(true);
			btn_request_platform.setTextColor(Color.parseColor("#0398D6"));
		} else {
			btn_request_platform.setClickable(false);
			btn_request_platform.setTextColor(Color.parseColor("#666666"));
		}

		TextView shensu_content = (TextView) findViewById(R.id.shensu_content);
		String firstStepContent = "";
		String statereason = Utils.getStringValueInJSON(data, "statereason");
		// Builds "类型:reason 原因:display", leaving out any part whose field is null.
		firstStepContent = firstStepContent + (statereason == null ? "" : ("类型:" + statereason));
		String statedisplay = Utils.getStringValueInJSON(data, "statedisplay");
		firstStepContent = firstStepContent + (statedisplay == null ? "" : (" 原因:" + statedisplay));
		shensu_content.setText(firstStepContent);

		ImageView shensu_first_step = (ImageView) findViewById(R.id.shensu_first_step);
		ImageView shensu_second_step = (ImageView) findViewById(R.id.shensu_second_step);
		ImageView shensu_third_step = (ImageView) findViewById(R.id.shensu_third_step);

		// 处理聊天记录
		RelativeLayout second_step_row_container = (RelativeLayout) findViewById(R.id.second_step_row_container);
		if (second_step_row_container != null) {
			// Clearing first keeps repeated fetches, one on every resume and after every action,
			// from stacking duplicate chat rows.
			second_step_row_container.removeAllViews();
		}
		JSONArray jaWordList = Utils.getJSONArrayInJSON(data, "statewordlist");
		if (jaWordList != null) {
			int len = jaWordList.length();
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					try {
						JSONObject chatRecord = jaWordList.getJSONObject(i);

						TextView tv_item_time = new TextView(this);
						int itemId = item_prefix + i;
						tv_item_time.setId(itemId);
						tv_item_time.setGravity(Gravity.LEFT);
						tv_item_time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						tv_item_time.setTextColor(Color.parseColor("#999999"));
						long mDotime = Utils.getLongValueInJSON(chatRecord, "dotime");
						Calendar mCal = Calendar.getInstance();
						mCal.setTimeInMillis(mDotime * 1000);
						tv_item_time.setText(timeF.format(mCal.getTime()));
						tv_item_time.setGravity(Gravity.LEFT | Gravity.BOTTOM);

						LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.rightMargin = dipToPx(10);
						params.leftMargin = dipToPx(10);
						// Time line i sits below content line i-1. For example, at i = 2 the time
						// view 1002 goes below 10001, and content view 10002 then goes below 1002
						// and aligns left with it.
						if (i != 0) {
							params.topMargin = dipToPx(5);
							int aboveLineId = item_prefix_2 + i - 1;
							params.addRule(RelativeLayout.BELOW, aboveLineId);
						}
						second_step_row_container.addView(tv_item_time, params);

						TextView tv_item_content = new TextView(this);
						int itemId2 = item_prefix_2 + i;
						tv_item_content.setId(itemId2);
						tv_item_content.setGravity(Gravity.LEFT);
						tv_item_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						tv_item_content.setTextColor(Color.parseColor("#999999"));
						String content = Utils.getStringValueInJSON(chatRecord, "content");
						String contentHtml = "";
						String colorValue = "";
						int author = Utils.getIntValueInJSON(chatRecord, "author");
						// Author 1 is the appellant, 2 the respondent, and any other value the
						// platform. Each gets its own label color.
						if (author == 1) {// 申诉人
							contentHtml = "申诉人:";
							colorValue = "#999999";
						} else {
							if (author == 2) {// 被申诉人
								contentHtml = "被申诉人:";
								colorValue = "#F35412";
							} else {// 平台
								contentHtml = "平台:";
								colorValue = "#0B95ED";
							}
						}
						contentHtml = contentHtml + (content == null ? "" : content);
						SpannableString ss = new SpannableString(contentHtml);
						// The label always ends in an ASCII colon, so indexOf finds the label's
						// colon before any colon in the message. The span up to it takes the role
						// color and the rest stays grey.
						int colorSplit = contentHtml.indexOf(":");
						ss.setSpan(new ForegroundColorSpan(Color.parseColor(colorValue)), 0, colorSplit, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), colorSplit, contentHtml.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						tv_item_content.setText(ss);

						LayoutParams params_2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params_2.addRule(RelativeLayout.ALIGN_LEFT, itemId);
						params_2.addRule(RelativeLayout.BELOW, itemId);
						params_2.rightMargin = dipToPx(10);
						second_step_row_container.addView(tv_item_content, params_2);
					} catch (Exception e) {
						// A malformed record stops the loop. Rows added before it stay on screen.
						break;
					}
				}
			}
		}

		final View vLine = findViewById(R.id.v_line);
		final View v_line_blue = findViewById(R.id.v_line_blue);
		final RelativeLayout shensu_progress_container = (RelativeLayout) findViewById(R.id.shensu_progress_container);
		
		// Measuring with UNSPECIFIED specs gives the container's natural height before any layout
		// pass. The grey vertical line is then sized to that height minus 30dp.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		shensu_progress_container.measure(widthSpec, heightSpec);
		int actualHeight = shensu_progress_container.getMeasuredHeight();
		RelativeLayout.LayoutParams vline_params = (RelativeLayout.LayoutParams) vLine.getLayoutParams();
		Log.d("123", "vline_params.height=" + vline_params.height);
		vline_params.height = actualHeight - dipToPx(30);
		vLine.setLayoutParams(vline_params);
		Log.d("123", "actualHeight=" + actualHeight);

		// When finished, the button bar hides, all three steps light up, and the blue line runs
		// the full measured length. Answer and platform are disabled as well.
		if (isdo == 1) {// 已完成申诉
			findViewById(R.id.btn_container).setVisibility(View.GONE);
			shensu_first_step.setSelected(true);
			shensu_second_step.setSelected(true);
			shensu_third_step.setSelected(true);
			RelativeLayout.LayoutParams vline_blue_params = (RelativeLayout.LayoutParams) v_line_blue.getLayoutParams();
			Log.d("123", "vline_blue_params.height=" + vline_blue_params.height);
			vline_blue_params.height = actualHeight - dipToPx(30);
			v_line_blue.setLayoutParams(vline_blue_params);

			btn_answer_shensu.setClickable(false);
			btn_answer_shensu.setTextColor(Color.parseColor("#666666"));

			btn_request_platform.setClickable(false);
			btn_request_platform.setTextColor(Color.parseColor("#666666"));
		} else if (isdo == 0) {// 申诉中
			shensu_first_step.setSelected(true);
			shensu_second_step.setSelected(true);
			RelativeLayout.LayoutParams vline_blue_params = (RelativeLayout.LayoutParams) v_line_blue.getLayoutParams();
			vline_blue_params.height = dipToPx(160);
			v_line_blue.setLayoutParams(vline_blue_params);

			if (intervene == 1 || !canRequestPlatformDo()) {
				btn_request_platform.setClickable(false);
				btn_request_platform.setTextColor(Color.parseColor("#666666"));
			} else {
				btn_request_platform.setClickable(true);
				btn_request_platform.setTextColor(Color.parseColor("#0398D6"));
			}

			btn_answer_shensu.setClickable(true);
			btn_answer_shensu.setTextColor(Color.parseColor("#0398D6"));
		}
	}

	// 获取申诉详情
	private void obtainDetail() {
		// Network errors and unparseable replies both show the same network-error toast. No
		// progress dialog is used for this background refresh.
		PostRequest request = new PostRequest(shensu_detail_url, getDetailParams(), new ResponseListener<String>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ShenSuDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String result) {
				try {
					JSONObject data = new JSONObject(result);
					afterObtain(data);
				} catch (Exception e) {
					Toast.makeText(ShenSuDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				}
			}
		});

		VolleyUtil.getRequestQueue().add(request);
	}

	// 获取平台介入参数
	private HashMap<String, String> getPlatformParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		// The platform and finish requests name the appeal "stateid", while the detail, agree and
		// cancel requests send it as "id".
		inputInfo.put("stateid", detail_id);
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return inputInfo;
	}

	// 是否可申请平台介入（申诉已满6小时）
	private boolean canRequestPlatformDo() {
		Calendar cal = Calendar.getInstance();
		long nowTime = cal.getTimeInMillis();
		// Six hours is 21,600,000 ms, which fits in int arithmetic. With dotime 1000 s (1,000,000
		// ms), the button becomes active once the clock reaches 22,600,000 ms.
		return (nowTime - shensuTime * 1000) >= (6 * 60 * 60 * 1000);
	}

	// 申请平台介入
	private void requestPlatformDo() {
		// The dialog is closed on every path: in onErrorResponse, in the catch, or inside
		// handleData on success.
		showProgress("申请平台介入中...");
		PostRequest request = new PostRequest(platform_url, getPlatformParams(), new ResponseListener<String>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
				Toast.makeText(ShenSuDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String result) {
				Log.d("123", "request_url=" + platform_url);
				try {
					JSONObject data = new JSONObject(result);
					handleData(data);
				} catch (Exception e) {
					closeProgressDialog();
					Toast.makeText(ShenSuDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				}
			}
		});

		VolleyUtil.getRequestQueue().add(request);
	}

	// 获取确定完结申诉发送的参数
	private HashMap<String, String> getFinishParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("stateid", detail_id);
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return inputInfo;
	}

	// 确定完结申诉
	private void finishShensu() {
		// Follows the same dialog and reply pattern as requestPlatformDo, with a reply going to
		// handleData to refresh.
		showProgress("确定完结申诉中...");
		PostRequest request = new PostRequest(finish_shensu_url, getFinishParams(), new ResponseListener<String>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
				Toast.makeText(ShenSuDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String result) {
				Log.d("123", "request_url=" + finish_shensu_url);
				try {
					JSONObject data = new JSONObject(result);
					handleData(data);
				} catch (Exception e) {
					closeProgressDialog();
					Toast.makeText(ShenSuDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				}
			}
		});

		VolleyUtil.getRequestQueue().add(request);
	}

	// 获取同意取消订单参数
	private HashMap<String, String> getAgreeParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("id", detail_id);
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return inputInfo;
	}

	// 同意取消订单
	private void agreeCancelShensu() {
		// A successful reply refreshes through handleData, so the agree button's visibility then
		// follows the new display_menu.
		showProgress("同意撤销任务中...");
		PostRequest request = new PostRequest(agree_cancel_url, getAgreeParams(), new ResponseListener<String>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
				Toast.makeText(ShenSuDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String result) {
				Log.d("123", "request_url=" + finish_shensu_url);
				try {
					JSONObject data = new JSONObject(result);
					handleData(data);
				} catch (Exception e) {
					closeProgressDialog();
					Toast.makeText(ShenSuDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				}
			}
		});

		VolleyUtil.getRequestQueue().add(request);
	}

	// 获取取消申诉参数
	private HashMap<String, String> getCancelParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("id", detail_id);
		return inputInfo;
	}

	@Override
	public void handleData(JSONObject data) {
		// The reply content is passed to the base class. Whatever it holds, the dialog is closed
		// and the detail fetched again.
		super.handleData(data);
		closeProgressDialog();
		obtainDetail();
	}

	// 申请撤销
	private void cancelShensu() {
		// Shared by the seller's and the poster's cancel buttons, which send the same request.
		showProgress("申请撤销任务中...");
		PostRequest request = new PostRequest(cancel_shensu_url, getCancelParams(), new ResponseListener<String>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
				Toast.makeText(ShenSuDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String result) {
				Log.d("123", "request_url=" + cancel_shensu_url);
				try {
					JSONObject data = new JSONObject(result);
					handleData(data);
				} catch (Exception e) {
					closeProgressDialog();
					Toast.makeText(ShenSuDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				}
			}
		});

		VolleyUtil.getRequestQueue().add(request);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_seller_chexiao:
		case R.id.btn_user_chexiao:
			cancelShensu();
			break;
		case R.id.btn_confirm_finish_shensu:
			finishShensu();
			break;
		case R.id.btn_answer_shensu:
			// The answer screen receives the appeal id as "stateid". When it closes, onResume
			// fetches the detail again, so new chat records appear.
			Intent intent = new Intent(ShenSuDetail.this, ShenSuAnswerActivity.class);
			intent.putExtra("stateid", detail_id);
			startActivity(intent);
			break;
		case R.id.btn_request_platform:
			requestPlatformDo();
			break;
		case R.id.btn_agree_chexiao:
			agreeCancelShensu();
			break;
		}
	}

	@Override
	protected void onResume() {
		// Fetching on every resume, not only in onCreate, keeps the screen current after returning
		// from the answer screen or from the background.
		obtainDetail();
		super.onResume();
	}
}
