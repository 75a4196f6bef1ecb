/*
 * Shows a paged list of open tasks fetched from the server. Refresh restarts at the first page and
 * load-more asks for the next; each fetch runs obtainData on its own thread and hands the answer
 * to mHandler on the main thread, which fills the adapter and decides whether a load-more footer
 * is still needed.
 */
package com.syrodex.task;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;
import com.syrodex.widget.PullToRefreshListView;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The open tasks of one type (extras title and task_type from TaskGetMoney), paged; a row opens
 * the take screen of its task.
 */
public class MoneyTask extends CommonActivity implements View.OnClickListener {

	private final String data_url = "http://203.0.113.10/index.php?m=home&c=index&a=getmissionlist";
	protected int curPageNo = StartPageNo;
	/**
	 * A page shorter than this marks the end of the list.
	 */
	protected int pageSize = 10;
	private int task_type;
	private MoneyTaskAdapter dataAdapter;
	private PullToRefreshListView pullListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_list_layout);
		task_type = getIntent().getIntExtra("task_type", 0);
		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.btn_return).setOnClickListener(this);

		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
		// Refresh goes back to the first page; load-more advances curPageNo first, so obtainData
		// asks for the next page.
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
		dataAdapter = new MoneyTaskAdapter(this, task_type);
		pullListView.setAdapter(dataAdapter);
		pullListView.setDivider(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A task taken meanwhile leaves the list, so every return shows it afresh.
		dataAdapter.clearData();
		pullListView.pullRefresh();
	}

	public void fetchInfoData() {
		final int no = ++fetchNo;
		// obtainData blocks on the network, so it runs on a new thread and only the Message
		// crosses to mHandler.
		new Thread() {
			public void run() {
				JSONObject data = obtainData();
				Message msg = Message.obtain();
				msg.what = Utils.isSuccessful(data) ? Constants.OBTAIN_OK : Constants.OBTAIN_FAILED;
				msg.obj = data;
				msg.arg1 = no;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	// the number of the latest fetch; an answer to an earlier one is dropped
	private int fetchNo = 0;

	/**
	 * Created on the main thread, so handleMessage runs there and may touch the list and adapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// E.g. a refresh numbered 1 followed by a load-more numbered 2: if 1 answers last it
			// is ignored.
			if (msg.arg1 != fetchNo) {
				return;
			}
			if (msg.what == Constants.OBTAIN_OK) {
				// The first page replaces the rows; later pages are appended.
				if (curPageNo == StartPageNo) {
					dataAdapter.clearData();
				}
				dataAdapter.addInfoJson((JSONObject) msg.obj, "data");
				// E.g. 7 new rows against pageSize 10 mean no further page, so the footer goes; a
				// full 10 keeps it.
				if (dataAdapter.getNewDataCount() < pageSize) {
					pullListView.setLoadMoreRowLayoutID(0);
					pullListView.removeMoreFooterView();
				} else {
					pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
					pullListView.addMoreFooterView();
				}
			} else {
				// A failed fetch sets the load-more layout to 0 and keeps the rows already shown.
				pullListView.setLoadMoreRowLayoutID(0);
			}
			// Both are ended, since either a refresh or a load-more may have started this fetch.
			pullListView.onRefreshComplete();
			pullListView.onLoadMoreCompleted();
		}
	};

	public JSONObject obtainData() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		// Runs on the fetch thread and sends curPageNo as it is at that moment; the user id comes
		// from userJson.
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("missiontype", task_type + "");
		inputInfo.put("page", curPageNo + "");
		inputInfo.put("pagesize", pageSize + "");
		return Utils.postInfo(data_url, inputInfo);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_return) {
			finish();
		}
	}
}
