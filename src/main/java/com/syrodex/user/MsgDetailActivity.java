/*
 * Shows the message thread between the signed-in user and the sender passed in the intent, and
 * lets the user reply. The thread is a paged list: the list listeners set curPageNo and call
 * fetchInfoData, whose worker thread posts the request and hands the reply to mHandler. mHandler
 * discards stale replies and passes the rest to handleListData. A reply is sent as a Volley
 * PostRequest from the send button or the keyboard action. afterSendMsg then clears the input and
 * reloads the list. init ends with freshData, so loading starts in onCreate.
 */
package com.syrodex.user;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.syrodex.BasicListAdapter;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;
import com.syrodex.widget.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MsgDetailActivity extends CommonActivity implements OnClickListener {
	private final String msg_list_url = "http://203.0.113.10/index.php?m=home&c=index&a=getmsgdetaillist";
	private final String post_msg_url = "http://203.0.113.10/index.php?m=home&c=index&a=postmsg";
	private TextView tv_title;
	protected BasicListAdapter dataAdapter;
	protected PullToRefreshListView pullListView;
	protected int curPageNo = StartPageNo;
	protected int pageSize = 10;
	/**
	 * Read from the intent. It sets the title and is sent as adminuserid when loading and as
	 * touserid when sending, so it may be null if the extra is absent.
	 */
	private String shopUserId = null;
	private String msgId = null;
	private EditText etxt_msg_content;
	private View btn_clean_txt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.my_msg_detail);
		init();
	}

	private void init() {
		Intent intent = getIntent();
		shopUserId = intent.getStringExtra("shopUserId");
		msgId = intent.getStringExtra("msgId");

		etxt_msg_content = (EditText) findViewById(R.id.etxt_msg_content);
		btn_clean_txt = findViewById(R.id.btn_clean_txt);

		tv_title = (TextView) findViewById(R.id.tv_title);
		// Example: with no extra the fixed inbox title is shown, with "-1" the administrator label
		// is shown, and any other value is shown as is.
		tv_title.setText(shopUserId == null ? "我的消息" : (shopUserId
				.equals("-1") ? "系统管理员" : shopUserId));

		int[] resIds = new int[] { R.id.btn_return, R.id.btn_send,
				R.id.btn_clean_txt };
		View v;
		for (int resId : resIds) {
			v = findViewById(resId);
			if (v != null)
				v.setOnClickListener(this);
		}

		if (etxt_msg_content != null) {
			etxt_msg_content
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							// A null event means a soft-keyboard action. For a hardware Enter
							// (IME_NULL) only the key-down passes, so one press does not send
							// twice.
							if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
									&& (actionId == EditorInfo.IME_ACTION_SEND
											|| actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)) {
								InputMethodManager imm = (InputMethodManager) v
										.getContext().getSystemService(
												INPUT_METHOD_SERVICE);
								// Hides the keyboard before sending so the refreshed list is not
								// covered.
								imm.hideSoftInputFromWindow(v.getWindowToken(),
										0);
								sendMsg();
								handled = true;
							}
							return handled;
						}
					});
		}

		setEditTextWatcher(etxt_msg_content, btn_clean_txt);

		pullListView = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pullListView.setLoadMoreRowLayoutID(R.layout.load_more_footer);
		// Starts at 0 so that the first onRefresh, which adds one, asks for page 1.
		curPageNo = 0;
		// Here pull-to-refresh moves on to the next page, and load-more goes back to StartPageNo:
		// the reverse of the bound-account list.
		pullListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				curPageNo++;
				fetchInfoData();
			}

			@Override
			public void onLoadMore() {
				curPageNo = StartPageNo;
				fetchInfoData();
			}
		});

		initValues();

		freshData();
	}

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
		// Same numbering as in the list screen: the tag in arg1 lets mHandler keep only the latest
		// reply.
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

	// the number of the latest fetch; an answer to an earlier one is dropped
	private int fetchNo = 0;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Example: if fetch 5 starts before the reply to fetch 4 arrives, the reply tagged 4
			// is dropped when it comes in.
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
			}
			super.handleMessage(msg);
		};
	};

	public void handleListData(JSONObject data) {
		if (data == null) {
			// With no data on a later page, the footer is removed. On StartPageNo only the
			// indicators are stopped.
			if (curPageNo != StartPageNo) {
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			}
		} else {
			// StartPageNo replaces the thread. Any other page is passed to addTopInfoJson together
			// with the rows already loaded.
			if (curPageNo == StartPageNo) {
				dataAdapter.clearData();
			}
			Log.d("handleData", "handleData:::curPageNo=" + curPageNo);
			dataAdapter.addTopInfoJson(data, getFieldName());
			// A short page (for example 4 of 10) removes the footer. Unlike the bound-account
			// list, nothing adds the footer back here.
			if (dataAdapter.getNewDataCount() < pageSize) {
				pullListView.setLoadMoreRowLayoutID(0);
				pullListView.removeMoreFooterView();
			}
		}
		pullListView.onRefreshComplete();
		pullListView.onLoadMoreCompleted();
		// 将滚动条滚动到最底部
		pullListView.setSelection(dataAdapter.getCount() - 1);
	}

	public BasicListAdapter createAdapter() {
		return new MsgDetailAdapter(this);
	}

	public JSONObject obtainData() {
		JSONObject resultInfo = null;
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("adminuserid", shopUserId);
		inputInfo.put("page", curPageNo + "");
		inputInfo.put("pagesize", pageSize + "");
		try {
			resultInfo = Utils.postInfo(msg_list_url, inputInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultInfo;
	}

	public String getFieldName() {
		return "data";
	}

	private Map<String, String> getMsgParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("postuserid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("touserid", shopUserId);
		// The text is read when the request is built, so edits made later are not sent.
		inputInfo.put("content", etxt_msg_content.getText().toString());
		return inputInfo;
	}

	private void afterSendMsg(JSONObject data) {
		// Passes the send reply to the handleData inherited from CommonActivity, since this class
		// does not override it.
		handleData(data);
		etxt_msg_content.setText("");
		// 刷新列表
		curPageNo = 0;
		freshData();
	}

	private void sendMsg() {
		PostRequest request = new PostRequest(post_msg_url, getMsgParams(),
				new ResponseListener<String>() {
					// Errors are ignored: the typed text stays in the field and the list is not
					// reloaded.
					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(String result) {
						try {
							// If the reply is not valid JSON the exception is swallowed and
							// afterSendMsg does not run, so the input is kept.
							JSONObject data = new JSONObject(result);
							afterSendMsg(data);
						} catch (Exception e) {
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_send) {
			sendMsg();
		} else if (id == R.id.btn_clean_txt) {
			// Clears the input and hides the clear button together, since there is nothing left to
			// clear.
			etxt_msg_content.setText("");
			btn_clean_txt.setVisibility(View.GONE);
		}
	}

}
