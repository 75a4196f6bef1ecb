/*
 * Binds each notice JSON in the inherited infoItems list to a row showing the title, a marker for
 * newstype 1, the send time and the HTML content. Tapping a row opens NoticeDetailActivity with
 * the notice's full JSON and its id.
 */
package com.syrodex.home;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.util.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class NoticeAdapter extends BasicListAdapter {

	public NoticeAdapter(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return infoItems.size();
	}

	@Override
	public Object getItem(int position) {
		// getView reads rows straight from infoItems, so no item object or id is provided.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its inflated layout; every field, tag and listener below is set
		// again, so no value from an earlier notice remains.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.notice_list_item, null);
		}
		JSONObject json = infoItems.get(position);
		TextView tv_item_title = (TextView) convertView
				.findViewById(R.id.tv_item_title);
		TextView tv_item_is_new = (TextView) convertView
				.findViewById(R.id.tv_item_is_new);
		TextView tv_item_time = (TextView) convertView
				.findViewById(R.id.tv_item_time);
		TextView tv_item_content = (TextView) convertView
				.findViewById(R.id.tv_item_content);

		// sendtime is in seconds and is converted to milliseconds before formatting with the
		// inherited dateF; for example, 1500 becomes 1500000.
		long sendtime = Utils.getLongValueInJSON(json, "sendtime") * 1000;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(sendtime);

		tv_item_title.setText(Utils.getStringValueInJSON(json, "newstitle"));
		if (Utils.getIntValueInJSON(json, "newstype") == 1) {
			tv_item_is_new.setVisibility(View.VISIBLE);
		} else {
			tv_item_is_new.setVisibility(View.GONE);
		}
		tv_item_time.setText(dateF.format(cal.getTime()));
		String newscontent = Utils.getStringValueInJSON(json, "newscontent");
		// Missing content shows as empty text instead of being passed to Html.fromHtml.
		tv_item_content.setText(newscontent == null ? ""
				: Html.fromHtml(newscontent));
		// The notice travels as a JSON string in the tag and is parsed again on click; if parsing
		// fails, the error is printed and no screen opens.
		convertView.setTag(json.toString());
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String jsonString = (String) v.getTag();
				try {
					JSONObject noticeJson = new JSONObject(jsonString);
					Intent intent = new Intent(context,
							NoticeDetailActivity.class);
					intent.putExtra("notice", jsonString);
					intent.putExtra("newsid",
							Utils.getStringValueInJSON(noticeJson, "id"));
					context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return convertView;
	}

}
