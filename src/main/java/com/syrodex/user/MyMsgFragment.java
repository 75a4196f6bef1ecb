/*
 * Shows the logged-in user's messages in a pull-to-refresh list, loading them page by page from
 * the server. A pull resets to the first page and a load-more advances curPageNo; each request
 * runs obtainData on its own thread and hands the result to mHandler on the main thread.
 * handleListData then replaces or extends the adapter's rows and decides from the page size
 * whether more pages may follow.
 */
package com.syrodex.user;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syrodex.BasicListAdapter;
import com.syrodex.CommonFragment;
import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;
import com.syrodex.widget.PullToRefreshListView;

import java.util.HashMap;

import org.json.JSONObject;

public class MyMsgFragment extends CommonFragment {
	protected PullToRefreshListView pullListView;
	protected BasicListAdapter dataAdapter;
	/**
	 * Page requested by the next fetch; StartPageNo marks the first page, whose answer clears the
	 * list before adding rows.
	 */
	protected int curPageNo = StartPageNo;
	protected int pageSize = 10;
	private final String msg_url = "http://203.0.113.10/index.php?m=home&c=index&a=getmsglist";

	@Override
	protected void init() {
		pullListView = (PullToRefreshListView) parentView.findViewById(
				R.id.pull_listview);
		pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
		pullListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						curPageNo = StartPageNo;
						fetchInfoData();
					}
					@Override
					public void onLoadMore() {
						// The page is advanced before fetching so obtainData sends the next page
						// number.
						curPageNo++;
						fetchInfoData();
					}
				});
		initValues();
		this.freshData();
	}

	public void freshData() {
		if (dataAdapter != null) {
			dataAdapter.clearData();
		}
		pullListView.pullRefresh();
	}

	@Override
	public int getLayoutId() {
		return R.layout.page_mymsg;
	}

	public void initValues() {
		dataAdapter = createAdapter();
		pullListView.setAdapter(dataAdapter);
		pullListView.setDivider(null);
	}

	public void fetchInfoData() {
		final int no = ++fetchNo;
		new Thread() {
			public void run() {
				JSONObject data = MyMsgFragment.this.obtainData();
				Message msg = Message.obtain();
				// The message kind depends on Utils.isSuccessful, and the JSON goes along in
				// either case.
				if (Utils.isSuccessful(data)) {
					msg.what = Constants.OBTAIN_OK;
				} else {
					msg.what = Constants.OBTAIN_FAILED;
				}
				msg.obj = data;
				msg.arg1 = no;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	// the number of the latest fetch; an answer to an earlier one is dropped
	private int fetchNo = 0;

	private Handler mHandler = new Handler() {
		// handleMessage为处理消息的方法
		public void handleMessage(android.os.Message msg) {
			if (msg.arg1 != fetchNo) {
				return;
			}
			if (msg.what == Constants.OBTAIN_OK) {
				JSONObject data = (JSONObject) msg.obj;
				handleListData(data);
			} else if (msg.what == Constants.OBTAIN_FAILED) {
				// On failure no footer row is kept and both the refresh and load-more indicators
				// are stopped; rows already shown stay.
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.onRefreshComplete();
				pullListView.onLoadMoreCompleted();
			}
			super.handleMessage(msg);
		}

	};
	public void handleListData(JSONObject data) {
		if (data == null) {
			if (curPageNo != StartPageNo) {
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			}
		} else {
			pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
			// Only an answer for the first page clears earlier rows; later pages are appended to
			// them.
			if (curPageNo == StartPageNo) {
				dataAdapter.clearData();
			}
			Log.d("handleData", "handleData:::curPageNo=" + curPageNo);
			dataAdapter.addInfoJson(data, this.getFieldName());
			// A page shorter than pageSize is taken as the last one, e.g. 7 new rows against 10
			// remove the footer while exactly 10 keep offering load-more.
			if (dataAdapter.getNewDataCount() < this.pageSize) {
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
		return new MyMsgAdapter(getActivity());
	}

	/**
	 * Runs on the fetch thread: posts the API credentials, the user id from userJson, the current
	 * page and the page size, and returns null if the request throws.
	 */
	public JSONObject obtainData() {
		JSONObject resultInfo = null;
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "<API_USERNAME>");
		inputInfo.put("api_password", "<API_PASSWORD>");

		inputInfo.put("userid", Utils.getStringValueInJSON(this.userJson, "id"));
		inputInfo.put("page", curPageNo + "");
		inputInfo.put("pagesize", this.pageSize + "");
		try {
			resultInfo = Utils.postInfo(msg_url,
					inputInfo);
		} catch (Exception e) {
			resultInfo = null;
			e.printStackTrace();
		}
		return resultInfo;
	}

	public String getFieldName() {
		return "data";
	}
}
