/*
 * Builds the orders screen, a TopNaviFragment with seven header tabs above a list shown through
 * DianFuAdapter. Each tab sets an orderstate filter, empties the adapter and calls freshData.
 * obtainData then posts the user id, the page, the page size and that filter to the list endpoint.
 * The fragment starts with the filter for all orders.
 */
package com.syrodex.dianfu;

import android.view.View;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.TopNaviFragment;
import com.syrodex.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class DianfuFragment extends TopNaviFragment {
	private final String  list_url="http://203.0.113.10/index.php?m=home&c=index&a=getusermissionlist";
    /**
     * Filter sent as orderstate: 6 is the value used for the all-orders tab, and 0 to 5 are the
     * state codes the adapter draws.
     */
    private int state ; 
    public DianfuFragment(){
        state = 6;
        
    }
	@Override
	public BasicListAdapter createAdapter() {		
		return new  DianFuAdapter(getActivity());
	}

	@Override
	public JSONObject obtainData() {		
		// Posts the request for the current page and filter; if the post throws, the trace is
		// printed and null is returned, so the caller gets null instead of an exception.
		HashMap<String,String> inputInfo = new HashMap<String,String> ();
		inputInfo.put("userid",Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("page", curPageNo+"");
		inputInfo.put("pagesize", pageSize+"");
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("orderstate",state+"");
		inputInfo.put("datatype", "0");
		JSONObject resultInfo = null;
		try {			
			resultInfo = Utils.postInfo(list_url, inputInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultInfo;
	}
	@Override
	public String getFieldName() {		
		// The same key TaskSearchActivity passes to addInfoJson when it adds a page of results.
		return "data";
	}
	@Override
	public int[] getNaviHeaderIDs() {
		// Every id listed here has a branch in onClick below that sets its filter.
		return new int[]{R.id.all_container,R.id.pending_oper_container,R.id.withdraw_container,
				R.id.delivery_container,R.id.disbanded_container,R.id.reviewed_container,R.id.finish_container};
	}
	@Override
	public int getLayoutId() {
		return R.layout.page_dianfu;
	}
	@Override
	public void onClick(View v) {		
		// Each branch marks its tab, empties the adapter so rows from the old filter don't mix
		// with the new ones, sets state and only then calls freshData, because obtainData reads
		// state to build the request.
		int id = v.getId();
		if(id==R.id.all_container){
			setStated(v,true);
			dataAdapter.clearData();
			state=6;
			this.freshData();
		}else if(id==R.id.pending_oper_container){
			//待操作
			setStated(v,true);
			dataAdapter.clearData();
			state=0;
			this.freshData();
		}else if(id==R.id.withdraw_container){
			setStated(v,true);
			dataAdapter.clearData();
			state=1;
			this.freshData();
		}else if(id==R.id.delivery_container){
			setStated(v,true);
			dataAdapter.clearData();
			state = 2;
			this.freshData();
		}else if(id==R.id.disbanded_container){
			setStated(v,true);
			state=5;
			dataAdapter.clearData();
			this.freshData();
		}else if(id==R.id.reviewed_container){
			setStated(v,true);
			state=3;
			dataAdapter.clearData();
			this.freshData();
		}else if(id==R.id.finish_container){
			setStated(v,true);
			state=4;
			dataAdapter.clearData();
			this.freshData();
		}
	}		
}
