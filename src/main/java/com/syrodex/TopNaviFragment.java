/*
 * Provides a paged, pull-to-refresh list screen with a row of header tabs on top of the
 * CommonFragment lifecycle. init wires the tab clicks, selects the first tab, and hooks refresh to
 * reload from StartPageNo and load-more to ask for the next page. Each fetch runs obtainData on a
 * new thread and posts the result to mHandler, which drops answers from superseded fetches and
 * then fills the list through handleListData or shows the placeholder. Subclasses override
 * getLayoutId, getNaviHeaderIDs, createAdapter, obtainData and getFieldName, and every onResume
 * clears the list and starts a pull refresh.
 */
package com.syrodex;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.syrodex.shensu.ShenSuAdapter;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;
import com.syrodex.widget.PullToRefreshListView;

import org.json.JSONObject;

public class TopNaviFragment extends CommonFragment implements
		View.OnClickListener {
	protected PullToRefreshListView pullListView;
	protected BasicListAdapter dataAdapter;
	protected int curPageNo = StartPageNo;
	/**
	 * A page that adds fewer new rows than this ends paging.
	 */
	protected int pageSize = 10;
	protected int[] resIds;
	private View placeholder_container;
	private View list_container;

	@Override
	protected void init() {
		resIds = getNaviHeaderIDs();
		// Headers missing from the layout are skipped here and in setStated.
		for (int resId : resIds) {
			View v = parentView.findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		pullListView = (PullToRefreshListView) parentView
				.findViewById(R.id.pull_listview);
		placeholder_container = parentView
				.findViewById(R.id.placeholder_container);
		list_container = parentView.findViewById(R.id.list_container);

		Log.d("123", "resIds.length=" + resIds.length);
		// resIds needs at least one entry; the first header starts selected.
		setStated(parentView.findViewById(resIds[0]), true);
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
						// The page number is raised before the fetch, and handleListData reads it
						// later on the handler thread.
						curPageNo++;
						fetchInfoData();
					}
				});
		initValues();
	}

	public void initValues() {
		// Each call builds a fresh, empty adapter and puts it on the list.
		dataAdapter = createAdapter();
		pullListView.setAdapter(dataAdapter);
		pullListView.setDivider(null);
	}

	// the number of the latest fetch; an answer to an earlier one is dropped
	private int fetchNo = 0;

	public void fetchInfoData() {
		// Each fetch takes the next number and sends it back in arg1. If refresh starts fetch 3
		// and load-more then starts fetch 4, the answer to 3 arrives with arg1 3, which is not 4,
		// and is dropped.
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
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * OBTAIN_OK means success and goes to handleListData. OBTAIN_FAILED disables the load-more
	 * row, ends both refresh states and shows the placeholder.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// fetchNo is read on the handler's thread, so only the answer to the latest fetch
			// changes the list.
			if (msg.arg1 != fetchNo) {
				return;
			}
			if (msg.what == Constants.OBTAIN_OK) {
				JSONObject data = (JSONObject) msg.obj;
				handleListData(data);
			} else if (msg.what == Constants.OBTAIN_FAILED) {
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.onRefreshComplete();
				pullListView.onLoadMoreCompleted();
				list_container.setVisibility(View.GONE);
				placeholder_container.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};

	protected void handleListData(JSONObject data) {
		if (data == null) {
			// A failed later page also switches load-more off. Either way the list is hidden and
			// the placeholder shown.
			if (curPageNo != StartPageNo) {
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			}
            list_container.setVisibility(View.GONE);
            placeholder_container.setVisibility(View.VISIBLE);

		} else {
			pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
			if (curPageNo == StartPageNo) {
				// The first page replaces the adapter's rows; later pages append to them.
				dataAdapter.clearData();
			}
			Log.d("handleData", "handleData:::curPageNo=" + curPageNo);
			dataAdapter.addInfoJson(data, getFieldName());
			// With pageSize 10, a page of 7 new rows removes the footer and disables load-more,
			// while a page of 10 keeps it.
			if (dataAdapter.getNewDataCount() < pageSize) {
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			} else {
				pullListView.addMoreFooterView();
			}
			Log.d("123", "dataAdapter.getCount()=" + dataAdapter.getCount());
			// Visibility follows the adapter's total count, so an empty later page still leaves
			// earlier rows on screen.
			if (dataAdapter.getCount() > 0) {
				list_container.setVisibility(View.VISIBLE);
				placeholder_container.setVisibility(View.GONE);
			} else {
				list_container.setVisibility(View.GONE);
				placeholder_container.setVisibility(View.VISIBLE);
			}
		}
		// Both refresh states end on every path, so neither pull refresh nor load-more stays
		// spinning.
		pullListView.onRefreshComplete();
		pullListView.onLoadMoreCompleted();
	}

	// 设置按钮选中状态
	protected void setStated(View v, boolean isSel) {
		// Only a LinearLayout v gets its children marked; every other header id is looked up and
		// cast to LinearLayout and has its children set to the opposite state.
		if (v != null) {
			int id = v.getId();
			int len = resIds.length;
			for (int k = 0; k < len; k++) {
				if (id == resIds[k]) {
					if (v instanceof LinearLayout) {
						LinearLayout mContainer = (LinearLayout) v;
						int childCount = mContainer.getChildCount();
						for (int i = 0; i < childCount; i++) {
							View childV = mContainer.getChildAt(i);
							childV.setSelected(isSel);
						}
					}
				} else {
					LinearLayout mContainer = (LinearLayout) parentView
							.findViewById(resIds[k]);
					int childCount = mContainer == null ? 0 : mContainer.getChildCount();
					for (int i = 0; i < childCount; i++) {
						View childV = mContainer.getChildAt(i);
						childV.setSelected(!isSel);
					}
				}
			}

		}
	}

	public void onClick(View v) {

	}

	public BasicListAdapter createAdapter() {
		return new ShenSuAdapter(getActivity());
	}

	/**
	 * 获取列表数据，子类可重写
	 * 
	 * @return 返回的JSONObject
	 */
	public JSONObject obtainData() {
		JSONObject result = null;
		try {
			// Runs on the worker thread from fetchInfoData, so it must not touch views; any
			// exception gives null.
			result = Utils.getContent(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	// 获取展示的数据列表字段
	public String getFieldName() {
		// Key in the response JSON whose list the adapter reads.
		return "data";
	}

	public int[] getNaviHeaderIDs() {
		return new int[] { R.id.shensu_byme_container,
				R.id.shensu_forme_container };
	}

	@Override
	public int getLayoutId() {
		return -1;
	}

	@Override
	public void onResume() {
		super.onResume();
		freshData();
	}

	public void freshData() {
		// Shows the list and hides the placeholder before the refresh; needs the views found in
		// init.
		list_container.setVisibility(View.VISIBLE);
		placeholder_container.setVisibility(View.GONE);
		if (dataAdapter != null) {
			dataAdapter.clearData();
		}
		pullListView.pullRefresh();
	}
}
