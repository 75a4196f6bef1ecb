/*
 * Lists notices in a pull-to-refresh list with paging. Refresh resets to the first page and
 * load-more advances curPageNo. Each fetch posts the page and page size from a worker thread, and
 * mHandler applies only the reply of the latest fetch. handleListData clears the rows on a
 * first-page result and appends otherwise, keeping the load-more footer only while full pages
 * arrive.
 */
package com.syrodex.home;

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

public class NoticeActivity extends CommonActivity implements View.OnClickListener {

	private TextView tv_title;
	private final String data_url = "http://203.0.113.10/index.php?m=home&c=index&a=getnews";

	/**
	 * Read by obtainData on the worker thread when it runs, so it must be set before fetchInfoData
	 * is called.
	 */
	protected int curPageNo = StartPageNo;
	protected int pageSize = 10;
	// the number of the latest fetch; an answer to an earlier one is dropped
	private int fetchNo = 0;

	protected BasicListAdapter dataAdapter;
	protected PullToRefreshListView pullListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.notice_layout);
		init();
	}

	private void init() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("公告");
		int[] resIds = { R.id.btn_return };
		for (int resId : resIds) {
			View v = findViewById(resId);
			if (v != null)
				v.setOnClickListener(this);
		}
		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);

		pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
		pullListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

					// Refresh restarts at StartPageNo and load-more moves one page on; the page
					// number changes before the fetch starts.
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
		// The adapter is created first so that freshData can clear it and the first reply has a
		// place to go.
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
		// A newer fetch, such as a refresh during a load-more, causes mHandler to drop the older
		// reply.
		final int no = ++fetchNo;

		new Thread() {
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
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Built on the UI thread along with the activity, so replies are applied on that thread.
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
				// A failure turns off the load-more row and stops both indicators.
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.onRefreshComplete();
				pullListView.onLoadMoreCompleted();
			}
			super.handleMessage(msg);
		}
	};

	protected void handleListData(JSONObject data) {
		if (data == null) {
			// A null reply on a later page ends paging; on the first page the list is left as it
			// was.
			if (curPageNo != StartPageNo) {
				// 没有更多数据加载
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			}
		} else {
			pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);

			if (curPageNo == StartPageNo) {
				dataAdapter.clearData();
			}
			Log.d("handleData", "handleData:::curPageNo=" + curPageNo);
			dataAdapter.addInfoJson(data, getFieldName());
			// With pageSize 10, a page of 4 new notices removes the footer, while a page of 10
			// keeps it.
			if (dataAdapter.getNewDataCount() < pageSize) {
				// 没有更多数据加载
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
		return new NoticeAdapter(this);
	}

	public JSONObject obtainData() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		// Notices are requested by page only; no user id is sent.
		inputInfo.put("page", curPageNo + "");
		inputInfo.put("pagesize", pageSize + "");
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		JSONObject resultInfo = null;
		// Exceptions are printed and give a null result, which the worker then classes with
		// Utils.isSuccessful.
		try {
			resultInfo = Utils.postInfo(data_url, inputInfo);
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
		case R.id.btn_return:
			finish();
			break;
		}
	}
}
