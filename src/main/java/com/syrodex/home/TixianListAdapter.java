/*
 * Turns each money draw record in infoItems into a reused row showing the amount, the review state
 * and the time of the request.
 */
package com.syrodex.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.util.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class TixianListAdapter extends BasicListAdapter {

	public TixianListAdapter(Context mContext) {
		super(mContext);
		this.context = mContext;
	}

	@Override
	public int getCount() {
		return infoItems.size();
	}

	/**
	 * getItem and getItemId return fixed values, so rows are read only from infoItems by position.
	 */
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
			convertView = View.inflate(context, R.layout.money_tixian_list_item, null);
		}
		JSONObject json = infoItems.get(position);
		TextView tv_money_amount = (TextView) convertView.findViewById(R.id.tv_money_amount);
		TextView tv_money_state = (TextView) convertView.findViewById(R.id.tv_money_state);
		TextView tv_money_time = (TextView) convertView.findViewById(R.id.tv_money_time);
		tv_money_amount.setText(Utils.getStringValueInJSON(json, "drawmoney"));
		// isdo 1 shows passed, 0 shows pending review, and 2 shows not passed; any other value
		// sets no state text on this row.
		int isdo = Utils.getIntValueInJSON(json, "isdo");
		if (1 == isdo) {
			tv_money_state.setText("通过");
		} else if (0 == isdo) {
			tv_money_state.setText("待审核");
		} else if (2 == isdo) {
			tv_money_state.setText("未通过");
		}
		
		long drawtime = Utils.getLongValueInJSON(json, "drawtime");
		Calendar cal = Calendar.getInstance();
		// drawtime is in seconds and is scaled to milliseconds, so 60 becomes 60,000 before
		// formatting with timeF.
		cal.setTimeInMillis(drawtime * 1000);
		tv_money_time.setText(timeF.format(cal.getTime()));
		return convertView;
	}

}
