/*
 * Lists the user's browse tasks inside the shared top-navigation list fragment and draws them with
 * the DianFu adapter. The tapped header sets state, which obtainData sends as orderstate along
 * with the paging fields kept by the base class. A header tap clears the rows and reloads through
 * the base's freshData.
 */
package com.syrodex.liulan;

import android.view.View;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.TopNaviFragment;
import com.syrodex.dianfu.DianFuAdapter;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/** 已接浏览任务: the user's browse orders (types 5, 6) by state, as DianfuFragment does for the others. */
public class LiuLanFragment extends TopNaviFragment implements Constants {
	private final String list_url = "http://203.0.113.10/index.php?m=home&c=index&a=getusermissionlist";
	/**
	 * Starts on the all-orders filter; only onClick changes it.
	 */
	private int state = Task_LiuLan_State_All;

	@Override
	public BasicListAdapter createAdapter() {
		return new DianFuAdapter(getActivity());
	}

	@Override
	public JSONObject obtainData() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		// curPageNo and pageSize belong to TopNaviFragment, so paging moves the page while the
		// filter stays.
		inputInfo.put("page", curPageNo + "");
		inputInfo.put("pagesize", pageSize + "");
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("orderstate", state + "");
		inputInfo.put("datatype", "1");
		return Utils.postInfo(list_url, inputInfo);
	}

	@Override
	public int[] getNaviHeaderIDs() {
		// These containers are the filter headers; onClick maps each one to a state by its id, not
		// by its position.
		return new int[] { R.id.all_container, R.id.pending_oper_container, R.id.pending_confirm_container,
				R.id.complete_container, R.id.disbanded_container };
	}

	@Override
	public int getLayoutId() {
		return R.layout.page_liulan;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.all_container) {
			state = Task_LiuLan_State_All;
		} else if (id == R.id.pending_oper_container) {
			state = Task_LiuLan_State_Pending_Oper;
		} else if (id == R.id.pending_confirm_container) {
			state = Task_LiuLan_State_Pending_Confirm;
		} else if (id == R.id.complete_container) {
			state = Task_LiuLan_State_Completed;
		} else if (id == R.id.disbanded_container) {
			state = Task_LiuLan_State_Cancel;
		} else {
			// Clicks on any other view leave the filter and the rows as they are.
			return;
		}
		setStated(v, true);
		// Rows are cleared first so the new filter's first page doesn't sit below the old filter's
		// rows.
		dataAdapter.clearData();
		freshData();
	}
}
