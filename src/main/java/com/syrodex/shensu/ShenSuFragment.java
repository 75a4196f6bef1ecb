/*
 * Supplies a paged list screen of appeals to the base navigation fragment. It creates the list
 * adapter and names the layout, the two header views and the JSON field "data" that holds the
 * list. It fetches each page by posting the user id and the paging values. The two headers set
 * head_index, which obtainData reads to decide which of the two endpoints is queried.
 */
package com.syrodex.shensu;

import android.view.View;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.TopNaviFragment;
import com.syrodex.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class ShenSuFragment extends TopNaviFragment{
	private final String my_shensu_url = "http://203.0.113.1/index.php?m=home&c=index&a=getmystates";
	private final String my_accept_shensu_url = "http://203.0.113.1/index.php?m=home&c=index&a=getmyapplaystate";
	
	// 0: appeals filed by me, 1: appeals filed against me
	private int head_index = 0;
	@Override
	public BasicListAdapter createAdapter() {
		return new ShenSuAdapter(getActivity());
	}

	@Override
	public JSONObject obtainData() {
		HashMap<String,String> inputInfo = new HashMap<String,String>();
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("page", curPageNo+"");
		inputInfo.put("pagesize", pageSize+"");
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		String mUrl = "";
		// Any index other than 0 picks the second endpoint.
		if(head_index == 0){
			mUrl = my_shensu_url;
		}else {
			mUrl = my_accept_shensu_url;
		}
		// On any exception the trace is printed and null is returned instead of a result.
		JSONObject resultInfo = null;
		try {
			resultInfo = Utils.postInfo(mUrl, inputInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultInfo;
	}

	@Override
	public String getFieldName() {
		return "data";
	}

	@Override
	public int[] getNaviHeaderIDs() {
		return new int[]{R.id.shensu_byme_container,R.id.shensu_forme_container};
	}

	@Override
	public int getLayoutId() {
		return R.layout.page_shensu;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shensu_byme_container:
			setStated(v, true);
			head_index = 0;
			freshData();
			break;

		case R.id.shensu_forme_container:
			setStated(v, true);
			head_index = 1;
			freshData();
			break;
		default:
			break;
		}
	}
}
