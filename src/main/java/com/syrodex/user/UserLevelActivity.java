/*
 * Shows the ID, avatar, level and score for the user in userJson above a pull-to-refresh list of
 * point records that are paged from the server. init finds the views and fills the header from
 * userJson. It then attaches the adapter in initValues, queues a Volley POST whose answer
 * updateHead draws, and starts a pull refresh through freshData. Refresh and load-more set
 * curPageNo and call fetchInfoData, which posts on a background thread and hands the result to
 * mHandler tagged with a fetch number. handleData then replaces or appends rows and decides
 * whether the load-more footer stays.
 */
package com.syrodex.user;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

public class UserLevelActivity extends CommonActivity implements View.OnClickListener, Constants{
	
	private PullToRefreshListView pull_listview;
	protected BasicListAdapter dataAdapter;
	private TextView tv_user_id,tv_user_level,tv_title;
	private ImageView iv_head_info;
	private String head_url = Url_Prefix+"index.php?m=home&c=user&a=getUserinfo";
	private final String point_url = Url_Prefix+"index.php?m=home&c=user&a=pointDetail";
	/**
	 * Page sent by obtainData. Refresh resets it to StartPageNo and load more increments it, and
	 * handleData compares it with StartPageNo to choose between replacing and appending rows.
	 */
	protected int curPageNo = StartPageNo;
	/**
	 * Sent as the page size; a page that brings fewer new rows than this is treated as the last
	 * one.
	 */
	protected int pageSize = 10;
	
	// the number of the latest fetch; an answer to an earlier one is dropped
	private int fetchNo = 0;

	/**
	 * Created along with the activity, so it handles messages on the main thread, and the list
	 * updates in handleData run there rather than on the fetch thread.
	 */
	private Handler mHandler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			// For example, if a refresh starts fetch 3 while fetch 2 is still running, fetch 2
			// arrives with arg1 2, which does not match fetchNo 3, so its page never reaches the
			// list.
			if (msg.arg1 != fetchNo) {
				return;
			}
			if(msg.what==OBTAIN_OK){
				//正式处理数据
				JSONObject data = (JSONObject) msg.obj;
				handleData(data);
			}else if(msg.what==OBTAIN_FAILED){
				//没有更多了
				pull_listview.setLoadMoreRowLayoutID(0);
				pull_listview.onRefreshComplete();
				pull_listview.onLoadMoreCompleted();
			}
			super.handleMessage(msg);
		};
		
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制为竖屏
		setContentView(R.layout.user_level_layout);
		
		init();
	}

	private void init() {
		tv_user_id = (TextView) findViewById(R.id.tv_user_id);
		tv_user_level = (TextView) findViewById(R.id.tv_user_level);
		iv_head_info = (ImageView) findViewById(R.id.iv_head_info);
		tv_title = (TextView) findViewById(R.id.tv_title);
		
		tv_title.setText("用户等级");
		
		int[] idArr = new int[]{
				R.id.btn_return,
				R.id.tv_user_level_rule,
		};
		
		View v = null;
		for(int tempId:idArr){
			v = findViewById(tempId);
			if(v!=null){
				v.setOnClickListener(this);
			}
			
		}
		
		
		
		// Filled from the locally held userJson so the header shows something before
		// obtainUserInfo's answer arrives.
		String userId = "ID:"+Utils.getStringValueInJSON(userJson, "id");
		tv_user_id.setText(userId);
		
		String imgHeadUrl = Utils.getStringValueInJSON(userJson,"userpic");
		
		int firstPos = imgHeadUrl.indexOf("/");
		if(!imgHeadUrl.startsWith("file://")){
			imgHeadUrl = Url_Prefix + imgHeadUrl.substring(firstPos+1);
		}
		
		imageLoader.displayImage(imgHeadUrl, iv_head_info, options,null);
		
		pull_listview = (PullToRefreshListView) findViewById(R.id.pull_listview);
		pull_listview.setLoadMoreRowLayoutID(R.layout.load_more_footer);
		// Both callbacks only set curPageNo before fetching, and obtainData reads it later on the
		// fetch thread.
		pull_listview.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// 刷新数据
				curPageNo = StartPageNo;
				fetchInfoData();

			}

			@Override
			public void onLoadMore() {
				// 加载更多
				curPageNo ++;
				fetchInfoData();
			}
		});
		
		// The adapter must be attached before freshData, which clears it and then starts the pull
		// refresh.
		initValues();
		obtainUserInfo();
		freshData();
	}

	/**
	 * Parameters for the user-info request; obtainData builds the same map and adds the paging
	 * fields.
	 */
	private Map<String, String> getNormalParams() {
		Map<String, String> mInfo = new HashMap<String, String>();
		mInfo.put("api_username", "YOUR_API_USERNAME");
		mInfo.put("api_password", "YOUR_API_PASSWORD");
		mInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return mInfo;
	}
	private void obtainUserInfo() {
		
		final PostRequest request = new PostRequest(
				head_url,
		        getNormalParams(),
		        new ResponseListener<String>() {
		            @Override
		            public void onErrorResponse(VolleyError error) {
		            
		            }

		            @Override
		            public void onResponse(String result) {
		            	// A parse or display error shows the network-error toast. onErrorResponse
		            	// does nothing, so a transport failure leaves the header as init drew it.
		            	try{
		            		
		            		JSONObject data = new JSONObject(result);
		            		
		            		updateHead(data);

		            	}catch(Exception ex){
		            		Toast.makeText(UserLevelActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
		            	}
		            	
		                
		            }
		        });
		VolleyUtil.getRequestQueue().add(request);
		
		
	}

	private void updateHead(JSONObject json) {
		
		if(json!=null){
			JSONObject data = Utils.getJSONObjectInJSON(json, "data");
			String imgHeadUrl = Utils.getStringValueInJSON(data,"userpic");
			
			// The avatar is replaced only when the server sends a non-blank value other than the
			// text "null"; otherwise the picture from userJson stays.
			if(imgHeadUrl!=null&&!imgHeadUrl.equalsIgnoreCase("null")&&!imgHeadUrl.trim().equals("")){
			
				int firstPos = imgHeadUrl.indexOf("/");
				if(imgHeadUrl!=null&&!imgHeadUrl.startsWith("file://")){
					imgHeadUrl = Url_Prefix + imgHeadUrl.substring(firstPos+1);
				}
				
				imageLoader.displayImage(imgHeadUrl, iv_head_info, options,null);
			}
			
			
			String score = Utils.getStringValueInJSON(data,"userscore");
			String userlever = Utils.getStringValueInJSON(data,"userlever");//用户等级数字
			// For example, level "3" and score "120" are shown as "3  旺分:120".
			tv_user_level.setText(userlever+"  旺分:"+score);
			
		}
		
	}

	public void freshData(){
		if(dataAdapter!=null){
			dataAdapter.clearData();
		}
		pull_listview.pullRefresh();
	}

	public void initValues(){
		
		dataAdapter = createAdapter();
		pull_listview.setAdapter(dataAdapter);
		pull_listview.setDivider(null);
		
	}

	public void fetchInfoData() {
		// The pre-increment on the UI thread gives each request a new number, captured in no,
		// which mHandler compares with fetchNo.
		final int no = ++fetchNo;
		new Thread(){
			public void run() {
				JSONObject data = obtainData();
				
				Message msg = Message.obtain();
				// Utils.isSuccessful picks the message code. The JSON is attached either way, but
				// only OBTAIN_OK passes it on to handleData.
				if(Utils.isSuccessful(data)){
					msg.what = OBTAIN_OK;
				}else{
					msg.what = OBTAIN_FAILED;
				}
				msg.obj = data;
				msg.arg1 = no;
				mHandler.sendMessage(msg);
			};
		}.start();
	}

	@Override
	public void handleData(JSONObject data) {
		
		
		// When a later page brings no data, load-more is switched off and its footer removed; on
		// the first page the list only stops refreshing.
		if(data==null){
			if(curPageNo!=StartPageNo){
				pull_listview.setLoadMoreRowLayoutID(0);
				pull_listview.removeMoreFooterView();
			}
		}else{
			pull_listview.setLoadMoreRowLayoutID(R.layout.load_more_footer);
			if(curPageNo == StartPageNo){
				dataAdapter.clearData();
			}
			Log.d("handleData", "handleData:::curPageNo="+curPageNo);
			dataAdapter.addInfoJson(data,getFieldName());
			// For example, 7 new rows against a pageSize of 10 mark the last page and remove the
			// footer, while 10 rows keep the footer for another load.
			if(dataAdapter.getNewDataCount() < pageSize){
				pull_listview.setLoadMoreRowLayoutID(0);
				pull_listview.removeMoreFooterView();
			}else{
				pull_listview.addMoreFooterView();
			}

		}
		
		// Both completion calls run on every path, so whichever gesture started the fetch is
		// ended.
		pull_listview.onRefreshComplete();
		pull_listview.onLoadMoreCompleted();
		
	}

	public BasicListAdapter createAdapter() {
		return new PointsAdapter(this);
	}

	/**
	 * Runs on the fetch thread and blocks on Utils.postInfo; an exception is printed and null is
	 * returned.
	 */
	public JSONObject obtainData() {
		final Map<String,String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("page", curPageNo + "");
		inputInfo.put("pagesize", pageSize + "");
		JSONObject resultInfo = null;
		try{
			resultInfo = Utils.postInfo(point_url, inputInfo);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return resultInfo;
	}

	/**
	 * Field of the response that addInfoJson reads the rows from.
	 */
	public String getFieldName() {
		return "data";
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.btn_return){
			finish();
		}else if(id==R.id.tv_user_level_rule){
			//规则说明
			Intent intent = new Intent(this,UserLevelRuleActivity.class);
			startActivity(intent);
		}
	}
}
