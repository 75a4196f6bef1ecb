/*
 * Adapts a list of JSON transaction records, held in the inherited infoItems, to rows showing
 * title, amount, date and remaining balance. getView inflates a row only when no recycled view is
 * offered. It then refills every field from the record at that position, so a reused row does not
 * keep text from an earlier record.
 */
package com.syrodex.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class SelfListAdapter extends BasicListAdapter{

	private SimpleDateFormat dateF = new SimpleDateFormat("yyyy-M-d");	//时间
	
	public SelfListAdapter(Context context){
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
		if(convertView == null){
			convertView = View.inflate(context, R.layout.money_self_list_item, null);
		}
		
		JSONObject json = infoItems.get(position);
		
		TextView tv_item_title = (TextView)convertView.findViewById(R.id.tv_item_title);	//标题
		TextView tv_money_amount = (TextView)convertView.findViewById(R.id.tv_money_amount);	//金额
		TextView tv_item_date = (TextView)convertView.findViewById(R.id.tv_item_date);		//日期
		TextView tv_money_remained = (TextView)convertView.findViewById(R.id.tv_money_remained);	//剩余金额
		
		tv_money_amount.setText(Utils.getStringValueInJSON(json, "transmoney"));
		tv_item_title.setText(Utils.getStringValueInJSON(json, "pointdisplay"));
		
		Calendar cal = Calendar.getInstance();
		// dotime is in seconds and is scaled to milliseconds, so 1500000000 becomes 1500000000000.
		// The pattern then prints year-month-day without zero padding, as in 2017-7-5.
		cal.setTimeInMillis(Utils.getLongValueInJSON(json, "dotime")*1000);
		tv_item_date.setText(dateF.format(cal.getTime()));
		
		tv_money_remained.setText("账户余额:"+Utils.getStringValueInJSON(json, "balance"));
		
		return convertView;
	}

}
