/*
 * Binds the user's message list rows, each showing a sender label, the text, a send time, a
 * new-message badge and an avatar, reusing recycled row views. The row's JSON is stored as the
 * view tag so that a click can read it back and start MsgDetailActivity for the other party of
 * that message, worked out against the logged-in user held by SyrodexApplication.
 */
package com.syrodex.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.util.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class MyMsgAdapter extends BasicListAdapter {

	public MyMsgAdapter(Context context) {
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
			convertView = View.inflate(context, R.layout.msg_list_item, null);
		}
		JSONObject json = infoItems.get(position);
		ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
		TextView tv_item_title = (TextView) convertView
				.findViewById(R.id.tv_item_title);
		TextView tv_item_time = (TextView) convertView
				.findViewById(R.id.tv_item_time);
		TextView tv_item_content = (TextView) convertView
				.findViewById(R.id.tv_item_content);
		TextView tv_item_is_new = (TextView) convertView
				.findViewById(R.id.tv_item_is_new);
		// The sender id "-1" is shown as a fixed label instead of an id, and a missing id leaves
		// the title empty.
		String postuserid = Utils.getStringValueInJSON(json, "adminuserid");
		if (postuserid == null) {
			postuserid = "";
		} else {
			if (postuserid.equals("-1")) {
				postuserid = "系统管理员";
			}
		}
		tv_item_title.setText(postuserid);

		String content = Utils.getStringValueInJSON(json, "content");
		if (content == null) {
			content = "";
		}
		tv_item_content.setText(content);

		long addtime = Utils.getLongValueInJSON(json, "addtime");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(1000 * addtime);
		tv_item_time.setText(timeF.format(cal.getTime()));

		// Both branches set visibility explicitly, since a recycled row may still show the badge
		// from the message it held before.
		int is_new = Utils.getIntValueInJSON(json, "is_new");
		if (is_new == 1) {
			tv_item_is_new.setVisibility(View.VISIBLE);
		} else {
			tv_item_is_new.setVisibility(View.GONE);
		}
		String imgUrl = Utils.getStringValueInJSON(json, "postmsguserhead");
		this.setImageToUI(imgUrl, iv_icon);

		// The tag is replaced on every bind, so the click handler reads the message now in this
		// row, not the one present when the view was first made.
		convertView.setTag(json.toString());
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String msg = (String) v.getTag();
				try {
					JSONObject msgJson = new JSONObject(msg);
					String postuserid = Utils.getStringValueInJSON(msgJson,
							"adminuserid");
					String touserid = Utils
							.getStringValueInJSON(msgJson, "touserid");

					// The conversation partner defaults to the sender; when the logged-in user
					// sent the message, the recipient is used instead, e.g. user 5 sending to 9
					// opens the chat with 9.
					String shopUserId = postuserid;
					JSONObject jsonUserFull = SyrodexApplication
							.getSharedApplication().getLoginUserJSON();
					// With no logged-in user JSON the click does nothing.
					if (jsonUserFull != null) {
						JSONObject userJson = Utils.getJSONObjectInJSON(
								jsonUserFull, "data");
						String userId = Utils
								.getStringValueInJSON(userJson, "id");
						if (userId.equals(postuserid)) {
							shopUserId = touserid;
						}

						Intent intent = new Intent(context,
								MsgDetailActivity.class);
						intent.putExtra("shopUserId", shopUserId);
						context.startActivity(intent);

					}
				} catch (Exception e) {

				}
			}
		});
		return convertView;
	}

}
