/*
 * Binds each JSON row of the activated-trader list to a user id, an optional total and a formatted
 * time. head_index, set by the activity, decides whether the total shows. Together with
 * spread_type it also decides which timestamp field is read.
 */
package com.syrodex.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class ActivatedTraderAdapter extends BasicListAdapter {
	/**
	 * Stays 0 when the one-argument constructor is used; any value other than the buyer type takes
	 * the seller branch in getView.
	 */
	private int spread_type = 0;

	public ActivatedTraderAdapter(Context context) {
		super(context);
		this.context = context;
	}

	public ActivatedTraderAdapter(Context context, int spread_type) {
		super(context);
		this.context = context;
		this.spread_type = spread_type;
	}

	@Override
	public int getCount() {
		// The row count is the number of parsed JSON items held by the base adapter.
		return infoItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.activated_list_item,
					null);
		}
		JSONObject json = infoItems.get(position);
		TextView tv_userid = (TextView) convertView.findViewById(R.id.tv_userid);
		TextView tv_total_money = (TextView) convertView.findViewById(R.id.tv_total_money);
		// Visibility is set on every bind, not only when a row is inflated, because a recycled row
		// may come from the other tab.
		if(head_index==0){
			tv_total_money.setVisibility(View.GONE);
		}else{
			tv_total_money.setVisibility(View.VISIBLE);
		}
		TextView tv_register_time = (TextView) convertView.findViewById(R.id.tv_register_time);
		tv_userid.setText(Utils.getStringValueInJSON(json, "userid"));
		tv_total_money.setText( Utils.getStringValueInJSON(json, "total"));
		long itemTime;
		// On the ordered tab buyers show ordertime and sellers show sendtime; on the activated tab
		// both show registime.
		if (spread_type == Constants.Spread_Type_Buyer) {
			if (head_index == 0) {
				itemTime = Utils.getLongValueInJSON(json, "ordertime");
			} else {
				itemTime = Utils.getLongValueInJSON(json, "registime");
			}
		} else {
			if (head_index == 0) {
				itemTime = Utils.getLongValueInJSON(json, "sendtime");
			} else {
				itemTime = Utils.getLongValueInJSON(json, "registime");
			}
		}
		Calendar cal = Calendar.getInstance();
		// The JSON time is in seconds and Calendar takes milliseconds, so a value of 1500 becomes
		// 1500000. The product is computed as a long because itemTime is long.
		cal.setTimeInMillis(1000 * itemTime);
		tv_register_time.setText(timeF.format(cal.getTime()));
		return convertView;
	}

}
