/*
 * Shows the signed-in user's bound accounts as a paged pull-to-refresh list. Every resume clears
 * the adapter and pulls a refresh. The refresh and load-more listeners set curPageNo and call
 * fetchInfoData, which posts the page request on a new thread and hands the reply to mHandler.
 * mHandler drops stale replies and passes fresh ones to handleData, which fills the adapter and
 * decides whether the load-more footer stays. The add button opens BindTaobaoActivity, and coming
 * back reloads the list through onResume.
 */
package com.syrodex.user;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

public class BindTaobaoListActivity extends CommonActivity implements
		OnClickListener {
	private String taobao_url = "http://203.0.113.10/index.php?m=home&c=user&a=getbandlist";
	private TextView tv_title;
	protected BasicListAdapter dataAdapter;
	protected PullToRefreshListView pullListView;
	/**
	 * Page asked for by the next fetch: set back to StartPageNo on refresh and raised by one on
	 * each load-more. obtainData reads it on the worker thread.
	 */
	protected int curPageNo = StartPageNo;
	/**
	 * Rows per request, and also the threshold in handleData: a reply with fewer new rows than
	 * this is taken as the last page.
	 */
	protected int pageSize = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bind_num_list);
		init();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("淘宝账号");

		int[] resIds = new int[] { R.id.btn_return, R.id.btn_add_num };
		View v;
		for (int resId : resIds) {
			v = findViewById(resId);
			if (v != null)
				v.setOnClickListener(this);
		}
		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
		// Refresh starts over from the first page, and load-more asks for the next one. Both go
		// through the same fetchInfoData path.
		pullListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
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

		initValues();
	}

	/**
	 * Clearing first keeps old rows from staying on screen under the new first page. pullRefresh
	 * then hands control to the list widget.
	 */
	public void freshData() {
		if (dataAdapter != null)
			dataAdapter.clearData();
		pullListView.pullRefresh();
	}

	public void initValues() {
		dataAdapter = createAdapter();
		pullListView.setAdapter(dataAdapter);
		pullListView.setDivider(null);
	}

	public void fetchInfoData() {
		// Each fetch takes a fresh number before its thread starts, and the number travels in arg1
		// so the handler can match a reply to the latest request.
		final int no = ++fetchNo;
		new Thread() {
			@Override
			public void run() {
				JSONObject data = obtainData();
				Message msg = Message.obtain();
				if (Utils.isSuccessful(data)) {
					msg.what = Constants.OBTAIN_OK;
				} else {
					msg.what = Constants.OBTAIN_FAILED;
				}
				msg.obj = data;
				msg.arg1 = no;
				// The network call runs off the UI thread, and the result comes back through
				// mHandler so that list changes happen on the handler's thread.
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	// the number of the latest fetch; an answer to an earlier one is dropped
	private int fetchNo = 0;

	/**
	 * Created with no explicit Looper, so it is tied to the thread that builds the activity, and
	 * handleMessage runs there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Example: a refresh (fetch 3) and then a load-more (fetch 4) are both in flight. The
			// reply tagged 3 arrives while fetchNo is 4, so it is ignored.
			if (msg.arg1 != fetchNo) {
				return;
			}
			if (msg.what == Constants.OBTAIN_OK) {
				JSONObject data = (JSONObject) msg.obj;
				handleData(data);
			} else if (msg.what == Constants.OBTAIN_FAILED) {
				// On failure the footer layout is set to 0 and both indicators are stopped, so the
				// pull spinner ends while the rows already shown are kept.
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.onRefreshComplete();
				pullListView.onLoadMoreCompleted();
			}
			super.handleMessage(msg);
		};
	};

	@Override
	public void handleData(JSONObject data) {
		// With no data on a later page, the footer is removed because there is nothing more to
		// load. On the first page only the indicators are stopped.
		if (data == null) {
			if (curPageNo != StartPageNo) {
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			}
		} else {
			// Restores the footer layout, which an earlier failure or last page may have set to 0.
			pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
			// The first page replaces the rows, and every later page appends to them.
			if (curPageNo == StartPageNo) {
				dataAdapter.clearData();
			}
			Log.d("handleData", "handleData:::curPageNo=" + curPageNo);
			dataAdapter.addInfoJson(data, getFieldName());
			// Example: with pageSize 10, a page bringing 7 rows removes the footer, while a full
			// page of 10 keeps it so load-more can go on.
			if (dataAdapter.getNewDataCount() < pageSize) {
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			} else {
				pullListView.addMoreFooterView();
			}
		}
		pullListView.onRefreshComplete();
		pullListView.onLoadMoreCompleted();
	}

	public BasicListAdapter createAdapter() {
		return new BindListAdapter(this);
	}

	public JSONObject obtainData() {
		JSONObject resultInfo = null;
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("accounttype", "0");
		// Sent as strings, because postInfo takes a String-to-String map.
		inputInfo.put("page", curPageNo + "");
		inputInfo.put("pagesize", pageSize + "");
		try {
			// Any exception leaves resultInfo null, and fetchInfoData then judges the reply
			// through Utils.isSuccessful.
			resultInfo = Utils.postInfo(taobao_url, inputInfo);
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
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_add_num) {
			Intent intent = new Intent(this, BindTaobaoActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate does not fetch, so this is the first load and also the reload after returning
		// from the add screen.
		freshData();
	}
}
