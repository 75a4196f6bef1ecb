/*
 * Shows a paged, pull-to-refresh list of money records for the current user, switching between a
 * withdrawal list and a principal or commission list by the two Intent extras read in init.
 * Refresh resets the page number and load-more advances it. Each fetch runs on its own thread and
 * posts its result back through mHandler. handleListData then merges the result into the adapter
 * and decides whether the load-more footer stays. The page number and the fetchNo counter are
 * shared between the UI callbacks and the handler, and obtainData reads curPageNo only when its
 * thread runs.
 */
package com.syrodex.home;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;
import com.syrodex.widget.PullToRefreshListView;

import java.util.HashMap;

import org.json.JSONObject;

public class MoneyGetDetail extends CommonActivity implements
		View.OnClickListener {
	private TextView tv_title;

	/**
	 * The three endpoints are chosen in obtainData: the withdrawal list for operate_type
	 * Type_Oper_tixian, and otherwise the principal or commission list by type.
	 */
	private final String tixian_list_url = "http://203.0.113.10/index.php?m=home&c=index&a=getdrawlist";
	private final String benjin_list_url = "http://203.0.113.10/index.php?m=home&c=index&a=getuserbenlist";
	private final String yongjin_list_url = "http://203.0.113.10/index.php?m=home&c=index&a=getcommisionlist";

	/**
	 * Shared by the refresh listener, obtainData and handleListData; it is sent as the page
	 * parameter, and a value equal to StartPageNo marks the first page.
	 */
	protected int curPageNo = StartPageNo;
	/**
	 * Sent as pagesize, and also the threshold for spotting the last page: fewer new rows than
	 * this ends load-more.
	 */
	protected int pageSize = 10;
	// the number of the latest fetch; an answer to an earlier one is dropped
	private int fetchNo = 0;
	private int type = 0; // 1为本金，2为佣金，默认为0
	private View table_header_container, h_line;
	private int operate_type = 0; // operate_type : 3为提现详情，4为本金和佣金之中
	private TextView btn_right;

	protected BasicListAdapter dataAdapter;
	protected PullToRefreshListView pullListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.list_layout);
		init();
	}

	private void init() {
		btn_right = (TextView) findViewById(R.id.btn_right);
		Intent intent = getIntent();
		// Missing extras default to the principal type and the withdrawal-detail mode.
		type = intent.getIntExtra("type", Constants.Type_benjin);
		operate_type = intent.getIntExtra("operate_type", Constants.Type_Oper_tixian);

		// Only modes other than withdrawal detail offer the right-hand withdraw button.
		if (operate_type == Constants.Type_Oper_tixian) {// 提现详情
			btn_right.setVisibility(View.GONE);
		} else {// 本金和佣金之中
			btn_right.setVisibility(View.VISIBLE);
			btn_right.setText("提现");
		}

		table_header_container = findViewById(R.id.table_header_container);
		h_line = findViewById(R.id.h_line);
		tv_title = (TextView) findViewById(R.id.tv_title);
		int[] resIds = { R.id.btn_return, R.id.btn_right };
		for (int resId : resIds) {
			View v = findViewById(resId);
			if (v != null)
				v.setOnClickListener(this);
		}
		String title = null;

		// Both branches hide the table header and its line in self mode and show them otherwise;
		// only the title depends on type.
		if (type == Constants.Type_yongjin) {
			title = "账户佣金";
			if (operate_type == Constants.Type_Oper_self) {
				table_header_container.setVisibility(View.GONE);
				h_line.setVisibility(View.GONE);
			} else {
				table_header_container.setVisibility(View.VISIBLE);
				h_line.setVisibility(View.VISIBLE);
			}
		} else {
			title = "账户本金";
			if (operate_type == Constants.Type_Oper_self) {
				table_header_container.setVisibility(View.GONE);
				h_line.setVisibility(View.GONE);
			} else {
				table_header_container.setVisibility(View.VISIBLE);
				h_line.setVisibility(View.VISIBLE);
			}
		}
		tv_title.setText(title);

		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
		pullListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					// Refresh goes back to StartPageNo and load-more moves one page on; the page
					// number is changed before the fetch starts, because the fetch reads it.
					@Override
					public void onRefresh() {
						curPageNo = StartPageNo;
						fetchInfoData();
					}

					@Override
					public void onLoadMore() {
						curPageNo++;
						fetchInfoData();
					}
				});
		// The adapter must exist before freshData, since the first refresh result is added to it.
		initValues();
		freshData();
	}

	public void freshData() {
		if (dataAdapter != null) {
			dataAdapter.clearData();
		}
		pullListView.pullRefresh();
	}

	public void initValues() {
		dataAdapter = createAdapter();
		pullListView.setAdapter(dataAdapter);
		pullListView.setDivider(null);
	}

	public void fetchInfoData() {
		// Each call takes a new number so that only the latest fetch's reply is applied; for
		// example, a refresh started while a load-more is running causes the load-more reply to be
		// ignored.
		final int no = ++fetchNo;

		new Thread() {
			public void run() {
				JSONObject data = obtainData();
				Message msg = Message.obtain();

				// The network call runs off the UI thread; Utils.isSuccessful classes the outcome,
				// and the JSON and the fetch number travel back in one Message.
				if (Utils.isSuccessful(data)) {
					msg.what = Constants.OBTAIN_OK;
				} else {
					msg.what = Constants.OBTAIN_FAILED;
				}
				msg.obj = data;
				msg.arg1 = no;
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch the
	 * views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != fetchNo) {
				return;
			}
			if (msg.what == Constants.OBTAIN_OK) {
				JSONObject data = (JSONObject) msg.obj;
				handleListData(data);
			} else if (msg.what == Constants.OBTAIN_FAILED) {
				// On failure the load-more row is disabled and both the refresh and load-more
				// indicators are stopped, so the list does not stay in a loading state.
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.onRefreshComplete();
				pullListView.onLoadMoreCompleted();
			}
			super.handleMessage(msg);
		}
	};

	protected void handleListData(JSONObject data) {
		// A null result on a later page means there is nothing more to load; on the first page
		// nothing changes before the indicators stop.
		if (data == null) {
			if (curPageNo != StartPageNo) {
				// 没有更多数据加载
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			}
		} else {
			pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);

			// A first-page result replaces the rows instead of adding to them.
			if (curPageNo == StartPageNo) {
				dataAdapter.clearData();
			}
			Log.d("handleData", "handleData:::curPageNo=" + curPageNo);
			dataAdapter.addInfoJson(data, getFieldName());
			// With pageSize 10, a page that brings 7 new rows removes the footer, while a page of
			// 10 rows keeps it for another load-more.
			if (dataAdapter.getNewDataCount() < pageSize) {
				// 没有更多数据加载
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			} else {
				pullListView.addMoreFooterView();
			}
		}
		// Both indicators are stopped on every path, whichever kind of fetch this was.
		pullListView.onRefreshComplete();
		pullListView.onLoadMoreCompleted();
	}

	public BasicListAdapter createAdapter() {
		// Withdrawal-detail mode uses TixianListAdapter; every other operate_type uses
		// SelfListAdapter.
		return operate_type == Constants.Type_Oper_tixian ? new TixianListAdapter(this)
				: new SelfListAdapter(this);
	}

	public JSONObject obtainData() {
		String mUrl = null;
		if (operate_type == Constants.Type_Oper_tixian) {
			mUrl = tixian_list_url;
		} else if (operate_type == Constants.Type_Oper_self) {
			if (type == Constants.Type_benjin) {
				mUrl = benjin_list_url;
			} else if (type == Constants.Type_yongjin) {
				mUrl = yongjin_list_url;
			}
		}
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		if (operate_type == Constants.Type_Oper_tixian) {
			// Only the withdrawal list sends type, as "1" for principal and "0" for any other
			// type.
			inputInfo.put("type", type == Constants.Type_benjin ? "1" : "0");
		}
		// The user id is taken from the inherited userJson.
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("page", "" + curPageNo);
		inputInfo.put("pagesize", "" + pageSize);
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		JSONObject resultInfo = null;
		// Any exception from the post is printed and null is returned, which the worker thread
		// then passes to Utils.isSuccessful.
		try {
			resultInfo = Utils.postInfo(mUrl, inputInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultInfo;
	}

	public String getFieldName() {
		return "data";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return: {
			finish();
		}
			break;
		case R.id.btn_right: {
			Intent intent = new Intent(this, WithDrawActivity.class);
			// The withdraw screen receives a label chosen by type, together with the type itself.
			intent.putExtra("title", type == Constants.Type_yongjin ? "佣金" : "本金");
			intent.putExtra("type", type);
			startActivity(intent);
		}
			break;
		}
	}
}
