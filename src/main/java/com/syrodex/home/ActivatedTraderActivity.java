/*
 * Shows a paged, pull-to-refresh list of the users linked to the current user, either buyers or
 * sellers according to the spread_type extra, with two radio tabs that switch between the ordered
 * list and the activated list. A refresh or load-more gesture sets curPageNo and calls
 * fetchInfoData. That method posts the request on a new thread and hands the JSON reply to
 * mHandler on the main thread. The handler passes current replies to handleListData, which
 * replaces or extends the adapter rows and decides whether the load-more footer stays. The type
 * field and the adapter's head index are always changed together, so the request and the row
 * layout agree.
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
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;
import com.syrodex.widget.PullToRefreshListView;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivatedTraderActivity extends CommonActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Values sent as the type request parameter; item_index 0 selects TYPE_ORDERED and any other
	 * index selects TYPE_ACTIVATED.
	 */
	private static final int TYPE_ORDERED = 0;
	private static final int TYPE_ACTIVATED = 1;
	protected PullToRefreshListView pullListView;
	protected BasicListAdapter dataAdapter;
	private final String buyer_url = "http://203.0.113.1/"
			+ "index.php?m=home&c=user&a=getbuyerlist";
	private final String seller_url = "http://203.0.113.1/"
			+ "index.php?m=home&c=user&a=getsellerlist";
	private int spread_type = Constants.Spread_Type_Buyer;

	/**
	 * Page asked for by the next fetch; onRefresh resets it to StartPageNo and onLoadMore raises
	 * it by one.
	 */
	protected int curPageNo = StartPageNo;
	/**
	 * Rows requested per page; a reply with fewer new rows than this is taken as the last page.
	 */
	protected int pageSize = 10;
	private TextView tv_title;
	private RadioButton rb_publish_count;
	private RadioButton rb_activated_pub_count;
	private TextView tv_total_money;
	private int bill_num;
	private int activated_num;
	private int item_index;
	private int type = TYPE_ORDERED;
	private TextView tv_header_time;
	// the number of the latest fetch; an answer to an earlier one is dropped
	private int fetchNo = 0;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Replies are matched by the number stamped into arg1. If fetches 3 and 4 are both in
			// flight, the late reply to 3 fails 3 != 4 and is ignored, so a slower old request
			// never overwrites the newer list.
			if (msg.arg1 != fetchNo) {
				return;
			}
			if (msg.what == Constants.OBTAIN_OK) {
				JSONObject data = (JSONObject) msg.obj;
				handleListData(data);
			} else if (msg.what == Constants.OBTAIN_FAILED) {
				// On failure the footer layout is cleared and both spinners are stopped, so the
				// list does not keep showing a loading state.
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.onRefreshComplete();
				pullListView.onLoadMoreCompleted();

			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activated_buyers_layout);

		init();
	}

	private void init() {
		tv_total_money = (TextView) findViewById(R.id.tv_total_money);
		tv_header_time = (TextView) findViewById(R.id.tv_header_time);
		Intent intent = getIntent();
		// spread_type picks the wording and the URL; item_index picks the starting tab, list type
		// and header text.
		spread_type = intent.getIntExtra("spread_type", Constants.Spread_Type_Buyer);
		bill_num = intent.getIntExtra("bill_num", 0);
		activated_num = intent.getIntExtra("activated_num", 0);
		item_index = intent.getIntExtra("item_index", 0);
		type = (item_index == 0) ? TYPE_ORDERED : TYPE_ACTIVATED;
		rb_publish_count = (RadioButton) findViewById(R.id.rb_publish_count);
		rb_activated_pub_count = (RadioButton) findViewById(R.id.rb_activated_pub_count);
		// The tab is checked here, before the change listeners are attached further down, so this
		// does not call onCheckedChanged; the first fetch comes only from freshData at the end of
		// init.
		if (item_index == 0) {
			tv_total_money.setVisibility(View.GONE);
			tv_header_time.setText("收单时间");
			rb_publish_count.setChecked(true);
		} else {
			tv_total_money.setVisibility(View.VISIBLE);
			tv_header_time.setText("注册时间");
			rb_activated_pub_count.setChecked(true);
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		int[] resIds = { R.id.btn_return };
		for (int resId : resIds) {
			View v = findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		int[] resRBIds = { R.id.rb_publish_count, R.id.rb_activated_pub_count };
		for (int resRBId : resRBIds) {
			RadioButton v = (RadioButton) findViewById(resRBId);
			if (v != null) {
				v.setOnCheckedChangeListener(this);
			}
		}
		if (spread_type == Constants.Spread_Type_Buyer) {
			tv_title.setText("激活买手");
			// Counts come from the launching intent and are shown as passed, defaulting to 0.
			rb_publish_count.setText("已接单" + bill_num + "人");
			rb_activated_pub_count.setText("已激活" + activated_num + "人");
		} else {
			tv_title.setText("激活商家");
			rb_publish_count.setText("已发单" + bill_num + "人");
			rb_activated_pub_count.setText("已激活" + activated_num + "人");
		}
		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		// The footer layout is set up front so the first page can offer load-more.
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
						curPageNo++;
						fetchInfoData();
					}
				});
		// initValues must run before freshData, so the list has its adapter before the first
		// refresh.
		initValues();
		freshData();
	}

	// 读取数据
	public void freshData() {
		// Old rows are cleared at once, so a tab switch does not show the other tab's rows while
		// the new page loads.
		if (dataAdapter != null) {
			dataAdapter.clearData();
		}
		pullListView.pullRefresh();
	}

	// 初始化数据内容
	public void initValues() {
		dataAdapter = createAdapter();
		dataAdapter.setHead_index(item_index);
		pullListView.setAdapter(dataAdapter);
		pullListView.setDivider(null);
	}

	public void fetchInfoData() {
		// The number is taken on the main thread before the worker starts, so every reply carries
		// the number of the fetch that made it.
		final int no = ++fetchNo;
		new Thread() {
			@Override
			public void run() {
				// The network call runs off the main thread. obtainData reads curPageNo and type
				// when the thread runs, not when it was started.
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
			}
		}.start();
	}

	protected void handleListData(JSONObject json) {
		// A null result on a later page removes the footer and leaves the first page's rows in
		// place.
		if (json == null) {
			if (curPageNo != StartPageNo) {
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			}
		} else {
			pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
			// The first page replaces the list contents, and later pages append to it.
			if (curPageNo == StartPageNo) {
				dataAdapter.clearData();
			}
			Log.d("handleData", "handleData:::curPageNo=" + curPageNo);
			dataAdapter.addInfoJson(json, getFieldName());
			// With pageSize 10, a page of 7 new rows removes the footer and a page of 10 keeps it,
			// so an exact final page of 10 still offers load-more.
			if (dataAdapter.getNewDataCount() < pageSize) {
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			} else {
				pullListView.addMoreFooterView();
			}

		}

		// Both completions are called whichever gesture started the fetch, because only one of
		// them is active.
		pullListView.onRefreshComplete();
		pullListView.onLoadMoreCompleted();
	}

	public BasicListAdapter createAdapter() {
		return new ActivatedTraderAdapter(this, spread_type);
	}

	public JSONObject obtainData() {
		String mUrl = null;
		if (spread_type == Constants.Spread_Type_Buyer) {
			mUrl = buyer_url;
		} else if (spread_type == Constants.Spread_Type_Seller) {
			mUrl = seller_url;
		}
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		// The user id comes from userJson, and page, pagesize and type follow the current paging
		// and tab state.
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("page", curPageNo + "");
		inputInfo.put("pagesize", pageSize + "");
		inputInfo.put("api_username", "API_USERNAME");
		inputInfo.put("api_password", "API_PASSWORD");
		inputInfo.put("type", type + "");
		JSONObject resultInfo = null;
		// Any exception from the post is printed and null is returned to the fetch thread, which
		// then judges it with Utils.isSuccessful.
		try {
			resultInfo = Utils.postInfo(mUrl, inputInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultInfo;
	}

	/**
	 * Key of the JSON array whose entries addInfoJson turns into rows.
	 */
	private String arrayName = "data";

	public String getFieldName() {
		return arrayName;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_return) {
			this.finish();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		// The button that becomes unchecked also fires, with false, and is ignored, so each tab
		// switch triggers one refresh.
		if (isChecked) {
			if (id == R.id.rb_publish_count) {
				type = TYPE_ORDERED;
				tv_total_money.setVisibility(View.GONE);
				tv_header_time.setText("收单时间");
				// The head index must match type, so rows read the matching time field and show
				// the total only on the activated tab.
				dataAdapter.setHead_index(0);
				freshData();
			} else if (id == R.id.rb_activated_pub_count) {
				type = TYPE_ACTIVATED;
				tv_total_money.setVisibility(View.VISIBLE);
				tv_header_time.setText("注册时间");
				dataAdapter.setHead_index(1);
				freshData();
			}
		}
	}
}
