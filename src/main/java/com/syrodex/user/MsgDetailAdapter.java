/*
 * Binds one chat message per row of a conversation list, taking rows from the base adapter's JSON
 * items. Each row's layout is chosen by the message's "isme" flag, then filled with its text, a
 * send time and the sender's avatar through the base class's image loader.
 */
package com.syrodex.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.util.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class MsgDetailAdapter extends BasicListAdapter {

	public MsgDetailAdapter(Context context) {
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
		JSONObject json = infoItems.get(position);
		// A new view is inflated on every call instead of reusing convertView, because rows come
		// in two different layouts and a recycled view may hold the other one.
		View view = null;
		int isme = Utils.getIntValueInJSON(json, "isme");
		if(isme==1) {
			view = View.inflate(context, R.layout.msg_my_listview_item,null);
		}else {
			view = View.inflate(context, R.layout.msg_other_listview_item,null);
		}
		ImageView iv_icon = (ImageView) view.findViewById(R.id.msg_item_img);
		TextView tv_item_time = (TextView) view.findViewById(R.id.msg_time);
		TextView tv_item_content = (TextView) view.findViewById(R.id.msg_item_txt);

		String content = Utils.getStringValueInJSON(json, "content");
		if (content == null) {
			content = "";
		}
		tv_item_content.setText(content);

		// addtime holds seconds and is scaled to milliseconds in long arithmetic, e.g. 1500000000
		// becomes 1500000000000 ms.
		long addtime = Utils.getLongValueInJSON(json, "addtime");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(1000 * addtime);
		tv_item_time.setText(timeF.format(cal.getTime()));
		String imgUrl = Utils.getStringValueInJSON(json, "postmsguserhead");
		this.setImageToUI(imgUrl, iv_icon);
		return view;
	}

}
