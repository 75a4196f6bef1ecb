/*
 * Turns each task JSON held in infoItems into a list row and opens the take screen when a row is
 * tapped. getView reads rows from infoItems directly by position.
 */
package com.syrodex.task;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.util.Utils;

import java.util.Date;

import org.json.JSONObject;

/** The rows of MoneyTask; a special task (type 4) opens TaskSpecialOrderTake, the others TaskDetail. */
public class MoneyTaskAdapter extends BasicListAdapter {

	private final int task_type;

	/**
	 * task_type is fixed for the whole list and picks the screen a tap opens.
	 */
	public MoneyTaskAdapter(Context context, int task_type) {
		super(context);
		this.context = context;
		this.task_type = task_type;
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
		// Recycled rows are reused, so every field and the click listener are set again for each
		// position.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.task_list_item, null);
		}
		final JSONObject json = infoItems.get(position);
		// Each label is a fixed prefix plus the JSON value; starttime is in seconds, so times 1000
		// gives the milliseconds Date expects, e.g. 60 becomes 60000.
		setImageToUI(Utils.getStringValueInJSON(json, "missionpic"), (ImageView) convertView.findViewById(R.id.iv_shop_icon));
		((TextView) convertView.findViewById(R.id.tv_shop_name)).setText(Utils.getStringValueInJSON(json, "shopname"));
		((TextView) convertView.findViewById(R.id.tv_task_price)).setText("佣金:￥" + Utils.getStringValueInJSON(json, "missionprice"));
		((TextView) convertView.findViewById(R.id.tv_task_price_duration)).setText("价格区间:" + Utils.getStringValueInJSON(json, "goodspriceitem"));
		((TextView) convertView.findViewById(R.id.tv_task_count)).setText("剩" + Utils.getIntValueInJSON(json, "missionnum_can") + "单");
		((TextView) convertView.findViewById(R.id.tv_task_start_time)).setText(
				timeF.format(new Date(Utils.getLongValueInJSON(json, "starttime") * 1000)));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next screen gets the task id, the whole row as JSON text and the list's
				// type.
				Intent intent = new Intent(context, task_type == 4 ? TaskSpecialOrderTake.class : TaskDetail.class);
				intent.putExtra("task_id", Utils.getStringValueInJSON(json, "id"));
				intent.putExtra("taskJson", json.toString());
				intent.putExtra("task_type", task_type);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
}
