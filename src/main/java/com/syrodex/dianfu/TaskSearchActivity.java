/*
 * Runs a keyword search over the user's orders and shows the hits in a pull-to-refresh list
 * through DianFuAdapter. A search from the button or the keyboard resets to the first page, clears
 * the list and asks it to refresh. Refresh and load-more both call fetchInfoData, which posts the
 * request on a new thread and sends the reply to a Handler on the UI thread. Each fetch is
 * numbered, and the handler drops any reply that isn't from the latest one. handleListData adds
 * the page to the adapter and decides from its size whether a load-more footer stays.
 */
package com.syrodex.dianfu;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syrodex.BasicListAdapter;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;
import com.syrodex.widget.PullToRefreshListView;

import java.util.HashMap;

import org.json.JSONObject;

public class TaskSearchActivity extends CommonActivity implements
		View.OnClickListener {
	protected BasicListAdapter dataAdapter;
	/**
	 * Page of the next request: it goes back to StartPageNo for a refresh or a new search and is
	 * raised by one for load-more.
	 */
	protected int curPageNo;
	protected int pageSize;
	private TextView tv_title;
	private View btn_clean_keyword;
	private PullToRefreshListView pull_listview;
	private EditText edit_keyword;
	private final String  list_url="http://203.0.113.10/index.php?m=home&c=index&a=getusermissionlist";
    /**
     * Replaced in init by the "datatype" extra of the starting intent.
     */
    private String datatype = "0";
	// the number of the latest fetch; an answer to an earlier one is dropped
	private int fetchNo = 0;

	/**
	 * Created with the default constructor while the activity is built, so it handles messages on
	 * the main looper and the list is only updated on the UI thread.
	 */
	private Handler mHandler = new Handler() {
        
		public void handleMessage(Message msg) {
			// A reply carries the number of the fetch that made it: after fetches 1 and 2, the
			// reply to fetch 1 has arg1 1 while fetchNo is 2, so it is ignored.
			if (msg.arg1 != fetchNo) {
				return;
			}
			if (msg.what == Constants.OBTAIN_OK) {
				JSONObject data = (JSONObject) msg.obj;
				handleListData(data);
			} else if (msg.what == Constants.OBTAIN_FAILED) {
				// On failure the load-more row is switched off and both the refresh and load-more
				// indicators are ended.
				pull_listview.setLoadMoreRowLayoutID(0);
				pull_listview.onRefreshComplete();
				pull_listview.onLoadMoreCompleted();
			}
            super.handleMessage(msg);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_search_layout);
		// Paging must be set before init, because init asks the list to refresh and so starts the
		// first fetch.
		curPageNo = StartPageNo;
		pageSize = 10;
		init();
	}

	private void init() {
		datatype = this.getIntent().getStringExtra("datatype");
		tv_title = (TextView)this.findViewById(R.id.tv_title);
		btn_clean_keyword = this.findViewById(R.id.btn_clean_keyword);
		tv_title.setText("搜索任务");
		int[] resIds = { R.id.btn_return, R.id.btn_search_task,R.id.btn_clean_keyword};
		for (int resId : resIds) {
			View v = this.findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		pull_listview = (PullToRefreshListView) this.findViewById(R.id.pull_listview);
		edit_keyword = (EditText) this.findViewById(R.id.edit_txt_keyword);
		if (edit_keyword != null) {
			edit_keyword
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {				
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							// Keyboard actions arrive with a null event; hardware keys count only
							// on key down, so one key press starts one search rather than two.
							if ((event == null
									|| event.getAction() == KeyEvent.ACTION_DOWN)
									&& (actionId == EditorInfo.IME_ACTION_SEND
											|| actionId == EditorInfo.IME_ACTION_DONE
											|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED)) {
								InputMethodManager imm = (InputMethodManager) v
										.getContext().getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(v.getWindowToken(),
										0);
								startSearch();
								handled = true;
							}
							return handled;
						}
					});
		}
		this.setEditTextWatcher(edit_keyword,btn_clean_keyword);
		pull_listview.setLoadMoreRowLayoutID(R.layout.load_more_footer);
		pull_listview
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						// A refresh always starts over from the first page; handleListData then
						// clears the old rows.
						curPageNo = StartPageNo;
						fetchInfoData();
					}

					public void onLoadMore() {
						// Load-more asks for the page after the last one fetched.
						curPageNo++;						
						fetchInfoData();
					}
				});			
		initValues();	
		if (dataAdapter != null) {
			dataAdapter.clearData();
		}
		// Asks the list to refresh so results show without the user having to search first.
		pull_listview.pullRefresh();
	}
	public void initValues() {
		dataAdapter = new DianFuAdapter(this);
		pull_listview.setAdapter(dataAdapter);
		pull_listview.setDivider(null);
	}

	public void fetchInfoData() {
		// The number is taken on the UI thread before the worker starts, so later fetches always
		// get higher numbers.
		final int no = ++fetchNo;
		new Thread() {
			public void run() {
				JSONObject data = obtainData();
				Message msg = Message.obtain();
				// A null result means the request threw; it is sent as OBTAIN_OK so handleListData
				// can tell a network error on the first page from running out of pages later.
				if (data == null || Utils.isSuccessful(data)) {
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

	protected void handleListData(JSONObject data) {
		if (data == null) {
			// With no data on the first page a network error toast is shown; on a later page the
			// footer is removed and the list ends there.
			if(curPageNo == StartPageNo){
				Toast.makeText(this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}else{
				pull_listview.setLoadMoreRowLayoutID(0);
				pull_listview.removeMoreFooterView();
			}
		} else {
			pull_listview.setLoadMoreRowLayoutID(R.layout.load_more_footer);
			if (curPageNo == StartPageNo) {
				dataAdapter.clearData();
			}
			Log.d("handleData","handleData:::curPageNo="+curPageNo);
			dataAdapter.addInfoJson(data, "data");
			// Fewer new rows than a full page means the last page: with pageSize 10 and 7 rows
			// returned the footer goes, while 10 rows keep it for another load.
			if (dataAdapter.getNewDataCount() < pageSize) {
				pull_listview.setLoadMoreRowLayoutID(0);
				pull_listview.removeMoreFooterView();
			} else {
				pull_listview.addMoreFooterView();
			}
		}
		// Both indicators are ended on every path, whatever the data was.
		pull_listview.onRefreshComplete();
		pull_listview.onLoadMoreCompleted();
	}

	public JSONObject obtainData() {
		HashMap<String,String> inputInfo = new HashMap<String,String> ();
		inputInfo.put("userid",Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("page", curPageNo+"");
		inputInfo.put("pagesize", pageSize+"");
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("datatype", datatype);
		// The keyword is read when the fetch runs, so load-more pages use whatever text is in the
		// box at that time.
		inputInfo.put("keyword", edit_keyword.getText().toString());
		JSONObject resultInfo = null;
		try {			
			resultInfo = Utils.postInfo(list_url, inputInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultInfo;
	}

	protected void startSearch() {
		prepareForSearch();
		// The refresh goes through the listener above, which makes a first-page fetch with the new
		// keyword.
		pull_listview.pullRefresh();
	}

	private void prepareForSearch() {
		Log.d("click search", "click search");
		curPageNo = StartPageNo;
		if (dataAdapter != null) {
			dataAdapter.clearData();
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_search_task) {
			startSearch();
		}else if(id==R.id.btn_clean_keyword){
		     // Clearing the keyword only empties the box and hides the button; the current results
		     // stay until the next search.
		     edit_keyword.setText("");
		     btn_clean_keyword.setVisibility(View.GONE);
		}
	}
}
