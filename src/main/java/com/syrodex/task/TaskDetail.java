/*
 * Loads a task and the user's bound accounts on every resume, shows them, and lets one approved
 * account take the task. All three server calls go through post, which routes each answer by step:
 * 1 fills the task fields, 2 rebuilds the account rows, 3 handles the take. Tapping an account
 * stores it in taskAccount and shows a confirm dialog built once in initDialog; confirming posts
 * doorder with that account, and success carries task, account and order JSON on to
 * TaskOrderProtocol.
 */
package com.syrodex.task;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.user.BindJDListActivity;
import com.syrodex.user.BindTaobaoListActivity;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Taking a task of types 0-3, 5 and 6 (type 4 has TaskSpecialOrderTake): the task, the user's
 * approved accounts of its kind (JD for type 3, Taobao otherwise); an account takes the task with
 * doorder and goes on to TaskOrderProtocol.
 */
public class TaskDetail extends CommonActivity implements View.OnClickListener {
	private final String detail_url = "http://203.0.113.10/index.php?m=home&c=index&a=getmissioninfo";
	private final String account_url = "http://203.0.113.10/index.php?m=home&c=user&a=getbandlist";
	private final String do_order_url = "http://203.0.113.10/index.php?m=home&c=index&a=doorder";
	/**
	 * The [title] mark is replaced by the chosen account's accountnum.
	 */
	private final String dlgTitleTemplate = "确定使用买号[title]接单？";

	private String task_id;
	private int task_type;
	/**
	 * The whole step 1 answer, not just its data, later passed on as the task extra.
	 */
	private JSONObject taskJson;
	/**
	 * Set by tapping an account row before the dialog opens; read on confirm and after the take.
	 */
	private JSONObject taskAccount;
	private LinearLayout account_container;
	private Dialog dlgPopWin;
	private TextView tv_dialog_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_detail);
		task_id = getIntent().getStringExtra("task_id");
		task_type = getIntent().getIntExtra("task_type", 0);
		((TextView) findViewById(R.id.tv_title)).setText(getTaskName(task_type));
		account_container = (LinearLayout) findViewById(R.id.account_container);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_add_account).setOnClickListener(this);
		initDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both requests go out on every resume, so accounts bound on the add-account screen appear
		// on return; each request gets its own map.
		HashMap<String, String> params = getNormalParams();
		params.put("id", task_id);
		post(detail_url, params, 1);
		params = getNormalParams();
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		// Account type 1 for type 3 tasks and 0 otherwise, matching the bind screen
		// btn_add_account opens.
		params.put("accounttype", task_type == 3 ? "1" : "0");
		post(account_url, params, 2);
	}

	/**
	 * A fresh map each call, holding the API login pair every request starts with.
	 */
	private HashMap<String, String> getNormalParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "<api_username>");
		params.put("api_password", "<api_password>");
		return params;
	}

	/** Posts on the Volley queue; the answer goes to the step: 1 the task, 2 the accounts, 3 doorder. */
	private void post(String url, HashMap<String, String> params, final int step) {
		// A network error only shows a toast; the two resume requests answer independently and in
		// any order.
		VolleyUtil.getRequestQueue().add(new PostRequest(url, params, new ResponseListener<String>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(TaskDetail.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String result) {
				JSONObject json = toJson(result);
				if (step == 1) {
					updateTask(json);
				} else if (step == 2) {
					updateAccounts(Utils.getJSONArrayInJSON(json, "data"));
				} else {
					afterDoOrder(json);
				}
			}
		}));
	}

	private void updateTask(JSONObject json) {
		taskJson = json;
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		// fieldToUI and resIds are parallel: entry i's JSON key fills view i after prefix
		// fieldToUI[i][1], so missionprice "12.5" shows as "￥12.5". Both arrays must keep the same
		// order and length.
		String[][] fieldToUI = { { "id", "" }, { "missionprice", "￥" }, { "goodsprice", "￥" }, { "levelrequire", "" },
				{ "goodskeyword", "" }, { "goodspriceitem", "" }, { "goodsnum", "" }, { "size", "" },
				{ "order_message", "" }, { "missionrecoment", "" }, { "missiondetail", "" }, { "attention", "" } };
		int[] resIds = { R.id.tv_task_id, R.id.tv_task_price, R.id.tv_goods_price, R.id.tv_level_requirement,
				R.id.tv_search_keyword, R.id.tv_price_duration, R.id.tv_goods_count, R.id.tv_specification,
				R.id.tv_dingdan_msg, R.id.tv_pingjia, R.id.tv_shop_extra_requirement, R.id.tv_warning_info };
		for (int i = 0; i < resIds.length; i++) {
			// A missing value leaves the view empty; attention is rendered as HTML and gets no
			// prefix.
			String value = Utils.getStringValueInJSON(data, fieldToUI[i][0]);
			((TextView) findViewById(resIds[i])).setText(value == null ? ""
					: resIds[i] == R.id.tv_warning_info ? Html.fromHtml(value) : fieldToUI[i][1] + value);
		}
	}

	private void updateAccounts(JSONArray accounts) {
		// Rows are rebuilt from scratch so repeated resumes don't stack duplicates; a null array
		// gives an empty list.
		account_container.removeAllViews();
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			final JSONObject account = accounts.optJSONObject(i);
			// Only accounts in state 1 are shown.
			if (Utils.getIntValueInJSON(account, "state") != 1) {
				continue;
			}
			View vRow = View.inflate(this, R.layout.task_detail_account_row, null);
			TextView taobao_account = (TextView) vRow.findViewById(R.id.taobao_account);
			int hascount = Utils.getIntValueInJSON(account, "hascount");
			taobao_account.setText(Utils.getStringValueInJSON(account, "accountnum") + "(可接" + hascount + "单)");
			// An account with hascount above 0 is blue and opens the dialog; one with 0 is grey
			// and has no click listener.
			taobao_account.setTextColor(Color.parseColor(hascount > 0 ? "#0398D6" : "#BAB7B7"));
			if (hascount > 0) {
				taobao_account.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						taskAccount = account;
						tv_dialog_title.setText(dlgTitleTemplate.replace("[title]",
								Utils.getStringValueInJSON(account, "accountnum")));
						dlgPopWin.show();
					}
				});
			}
			account_container.addView(vRow);
		}
	}

	private void initDialog() {
		View dlgView = View.inflate(this, R.layout.popwin_shua_dan, null);
		dlgPopWin = new Dialog(this, R.style.simple_dialog);
		tv_dialog_title = (TextView) dlgView.findViewById(R.id.tv_dialog_title);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons close the dialog; only confirm goes on to post doorder.
				dlgPopWin.dismiss();
				if (v.getId() == R.id.btn_confirm) {
					HashMap<String, String> params = getNormalParams();
					params.put("missionid", task_id);
					// Uses the account saved by the last row tap.
					params.put("accountid", Utils.getStringValueInJSON(taskAccount, "id"));
					params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
					post(do_order_url, params, 3);
				}
			}
		};
		dlgView.findViewById(R.id.btn_confirm).setOnClickListener(listener);
		dlgView.findViewById(R.id.btn_cancel).setOnClickListener(listener);
		dlgPopWin.setContentView(dlgView);
	}

	private void afterDoOrder(JSONObject json) {
		// On success the step 1 task, chosen account and order data travel as JSON text, each null
		// if missing.
		if (Utils.isSuccessful(json)) {
			JSONObject data = Utils.getJSONObjectInJSON(json, "data");
			Intent intent = new Intent(this, TaskOrderProtocol.class);
			intent.putExtra("task_type", task_type);
			intent.putExtra("task_id", task_id);
			intent.putExtra("account", taskAccount == null ? null : taskAccount.toString());
			intent.putExtra("task", taskJson == null ? null : taskJson.toString());
			intent.putExtra("order", data == null ? null : data.toString());
			// The screen is passed to the application's pushActivity before the next one starts
			// and is not finished here.
			SyrodexApplication.getSharedApplication().pushActivity(this);
			startActivity(intent);
		} else {
			Toast.makeText(this, Utils.getStringValueInJSON(json, "message"), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_add_account) {
			// Opens the JD binding list for type 3 tasks and the Taobao list otherwise, in step
			// with the account type requested.
			startActivity(new Intent(this, task_type == 3 ? BindJDListActivity.class : BindTaobaoListActivity.class));
		}
	}
}
