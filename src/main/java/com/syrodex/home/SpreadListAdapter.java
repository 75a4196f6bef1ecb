/*
 * Turns each referral object in infoItems into one row showing its id, registration time and
 * state. Rows are reused: a view is inflated only when the list offers none, and every field is
 * rewritten on each call.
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

public class SpreadListAdapter extends BasicListAdapter {

	public SpreadListAdapter(Context mContext) {
		super(mContext);
		this.context = mContext;
	}

	@Override
	public int getCount() {
		return infoItems.size();
	}

	/**
	 * getItem and getItemId return fixed values, so row data is read only from infoItems by
	 * position.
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
			convertView = View.inflate(context, R.layout.spread_list_item, null);
		}
		JSONObject json = infoItems.get(position);
		TextView tv_userid = (TextView) convertView.findViewById(R.id.tv_userid);
		TextView tv_register_date = (TextView) convertView.findViewById(R.id.tv_register_date);
		TextView tv_user_state = (TextView) convertView.findViewById(R.id.tv_user_state);

		tv_userid.setText(Utils.getStringValueInJSON(json, "id"));
		long registime = Utils.getLongValueInJSON(json, "registime");
		Calendar cal = Calendar.getInstance();
		// registime is in seconds; multiplying by 1000 gives milliseconds, so 1000 becomes
		// 1,000,000.
		cal.setTimeInMillis(registime * 1000);
		tv_register_date.setText(timeF.format(cal.getTime()));
		tv_user_state.setText(Utils.getStringValueInJSON(json, "userstate"));

		return convertView;
	}

}
