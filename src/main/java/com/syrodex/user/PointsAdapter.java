/*
 * Binds point history rows, showing each entry's point amount, its description and the date it
 * happened from the base adapter's JSON items, reusing recycled row views.
 */
package com.syrodex.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.util.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class PointsAdapter extends BasicListAdapter {

	public PointsAdapter(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public int getCount() {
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
			convertView = View.inflate(context, R.layout.point_list_item, null);
		}
		JSONObject json = infoItems.get(position);

		TextView tv_pointnum = (TextView) convertView
				.findViewById(R.id.tv_pointnum);
		TextView tv_pointdisplay = (TextView) convertView
				.findViewById(R.id.tv_pointdisplay);
		TextView tv_dotime = (TextView) convertView
				.findViewById(R.id.tv_dotime);

		// dotime is given in seconds and is multiplied by 1000 to form the milliseconds Calendar
		// expects, then formatted with the base class's dateF.
		long dotime = Utils.getLongValueInJSON(json, "dotime");
		dotime = dotime * 1000;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dotime);
		tv_dotime.setText(dateF.format(cal.getTime()));

		// Missing text fields become empty strings so a reused row never keeps the previous
		// entry's text.
		String pointdisplay = Utils.getStringValueInJSON(json, "pointdisplay");
		if (pointdisplay == null) {
			pointdisplay = "";
		}
		tv_pointdisplay.setText(pointdisplay);
		String pointnum = Utils.getStringValueInJSON(json, "pointnum");
		if (pointnum == null) {
			pointnum = "";
		}
		tv_pointnum.setText(pointnum);
		return convertView;
	}

}
