/*
 * Renders one row per account JSON from the inherited infoItems: account number, review state,
 * address, contact and phone. The state field picks the label and decides whether the refusal
 * reason shows. Each row keeps its JSON as a string tag. Tapping a rejected account reopens the
 * bind form; any other account opens AccountDetail, in both cases with the account id.
 */
package com.syrodex.user;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.util.Utils;

import org.json.JSONObject;

public class BindListAdapter extends BasicListAdapter{
	/**
	 * Chooses the bind form a rejected row reopens. 3 opens BindJDActivity; any other value,
	 * including the default 0 from the one-argument constructor, opens BindTaobaoActivity.
	 */
	private int accountType = 0;
	public BindListAdapter(Context context) {
		super(context);
		this.context = context;
	}

	public BindListAdapter(Context context,int accountType) {
		super(context);
		this.context = context;
		this.accountType = accountType;
	}

	@Override
	public int getCount() {
		return infoItems.size();
	}

	/**
	 * Rows are read from infoItems directly, so getItem and getItemId carry no data.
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
		// A recycled row is refilled field by field, so any view one state changes must be set
		// again for the other states.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.bind_list_item, null);
		}
		JSONObject json=infoItems.get(position);
		TextView tv_item_title = (TextView) convertView.findViewById(R.id.tv_item_title);
		TextView tv_item_state = (TextView) convertView.findViewById(R.id.tv_item_state);
		TextView tv_item_address = (TextView) convertView.findViewById(R.id.tv_item_address);
		TextView tv_item_contact = (TextView) convertView.findViewById(R.id.tv_item_contact);
		TextView tv_item_mobile = (TextView) convertView.findViewById(R.id.tv_item_mobile);
		TextView idcard_refuse_reason = (TextView) convertView.findViewById(R.id.idcard_refuse_reason);
		
		tv_item_title.setText(Utils.getStringValueInJSON(json,"accountnum"));
		int state=Utils.getIntValueInJSON(json,"state");
		String checkreason = Utils.getStringValueInJSON(json,"checkreason");
		// States 0 to 3 map to labels. Only state 2 shows the refusal reason with its prefix, or
		// empty text when checkreason is null.
		if(state==0){
			tv_item_state.setText("待审核");
			idcard_refuse_reason.setVisibility(View.GONE);
		}else if(state==1){
			tv_item_state.setText("审核通过");
			idcard_refuse_reason.setVisibility(View.GONE);
		}else if(state==2){
			tv_item_state.setText("审核不通过");
			idcard_refuse_reason.setText(checkreason==null?"":"拒绝理由:"+checkreason);
			// a recycled row may have hidden the reason view
			idcard_refuse_reason.setVisibility(View.VISIBLE);
		}else if(state==3){
			tv_item_state.setText("冻结");
			idcard_refuse_reason.setVisibility(View.GONE);
		}
		tv_item_address.setText(Utils.getStringValueInJSON(json,"accountaddress"));
		
		String accountname=Utils.getStringValueInJSON(json,"accountname");
		// A null name or phone gives empty text rather than a bare prefix.
		tv_item_contact.setText(accountname==null?"":"联系人:"+accountname);
		
		String accounttel = Utils.getStringValueInJSON(json,"accounttel");
		tv_item_mobile.setText(accounttel==null?"":"电话:"+accounttel);
		
		// The listener reads the row's data back from the tag at tap time, so it matches whatever
		// this recycled view currently shows.
		convertView.setTag(json.toString());
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String jsonString = (String)v.getTag();
				int state=Utils.getIntValueInJSONString(jsonString,"state");
				String accountId=null; 
				try {
					// If the id lookup throws, accountId stays null and is still passed on.
					accountId = Utils.getStringValueInJSONString(jsonString,"id");
				} catch (Exception e) {
					
				}
				// Rejected accounts go back to the bind form to be submitted again; other accounts
				// open AccountDetail, which also gets the account type.
				if(state==2){
					Intent intent = new Intent(context,accountType==3?BindJDActivity.class:BindTaobaoActivity.class);
					intent.putExtra("accountId", accountId);
					context.startActivity(intent);
				}
				else{
					Intent intent = new Intent(context,AccountDetail.class);
					intent.putExtra("accountId", accountId);
					intent.putExtra("accountType", accountType);
					context.startActivity(intent);
				}
			}
		});
		return convertView;
	}
}
