/*
 * Renders one row per JSON record in the inherited infoItems list, showing its content text and
 * its dotime timestamp. The divider is hidden after the last row, and btn_agree_chexiao is shown
 * only on the row at position 1. Each call sets every view's text and visibility again, so a
 * recycled convertView never keeps another row's state.
 */
package com.syrodex.shensu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class DetailListAdapter extends BasicListAdapter {

	/**
	 * Used only from getView; SimpleDateFormat is not thread-safe, so it must not be shared across
	 * threads.
	 */
	SimpleDateFormat timeF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public DetailListAdapter(Context context) {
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
			convertView = View.inflate(context,
					R.layout.shensu_detail_list_item, null);
		}

		JSONObject json = infoItems.get(position);
		TextView tv_item_title = (TextView) convertView
				.findViewById(R.id.tv_item_title);
		TextView tv_item_time = (TextView) convertView
				.findViewById(R.id.tv_item_time);
		TextView shensu_content = (TextView) convertView
				.findViewById(R.id.shensu_content);
		ImageView iv_item_icon = (ImageView) convertView
				.findViewById(R.id.iv_item_icon);
		View v_line = convertView.findViewById(R.id.v_line);
		shensu_content.setText(Utils.getStringValueInJSON(json, "content"));
		long dotime = Utils.getLongValueInJSON(json, "dotime");
		Calendar cal = Calendar.getInstance();
		// dotime is in seconds; multiplying by 1000 gives the milliseconds Calendar expects, so
		// 1,700,000,000 becomes 1,700,000,000,000 ms.
		cal.setTimeInMillis(dotime * 1000);
		tv_item_time.setText(timeF.format(cal.getTime()));
		iv_item_icon.setSelected(true);
		// The last row has no divider below it.
		if (position == infoItems.size() - 1) {
			v_line.setVisibility(View.GONE);
		} else {
			v_line.setVisibility(View.VISIBLE);
		}
		TextView btn_agree_chexiao = (TextView)convertView.findViewById(R.id.btn_agree_chexiao);
		if(position==1){
			btn_agree_chexiao.setVisibility(View.VISIBLE);
		}else{
			btn_agree_chexiao.setVisibility(View.GONE);
		}
		
		btn_agree_chexiao.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			}
			
		});
		return convertView;
	}
}
