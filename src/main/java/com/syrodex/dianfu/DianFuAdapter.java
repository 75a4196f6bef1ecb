/*
 * Shows the orders of the signed-in user as list rows, one layout per row kind, and opens a task
 * progress screen when a row is tapped. getView reads each order's JSON from the list held by
 * BasicListAdapter, which the fragment and the search screen fill. Cancelled orders (orderstate 5)
 * get the cancellation layout with cancel time and reason. Every other order gets the general
 * layout with price, date, a coloured state badge, the advance amount and the refund type. Each
 * row's click listener parses the order back from the view tag and passes it on as an extra, so
 * the next screen gets the same JSON the row showed.
 */
package com.syrodex.dianfu;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrodex.BasicListAdapter;
import com.syrodex.R;
import com.syrodex.task.TaskLiulanProgressActivity;
import com.syrodex.task.TaskProgressActivity;
import com.syrodex.task.TaskSpecialProgressActivity;
import com.syrodex.util.Constants;
import com.syrodex.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class DianFuAdapter extends  BasicListAdapter{
		
	public static final int DIANFU_CHEXIAO = 1;
	public static final int DIANFU_OTHER = 2;
	public int type=DIANFU_OTHER;
	/**
	 * One formatter serves both row kinds; this pattern prints month and day without leading
	 * zeros.
	 */
	SimpleDateFormat dateF = new SimpleDateFormat("yyyy-M-d");
	public  DianFuAdapter(Context context){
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
		View itemView;
		JSONObject json = infoItems.get(position);
		// orderstate picks the row layout: 5 gets the cancellation layout and every other value
		// gets the general one, which then picks its own state label.
		int orderstate = Utils.getIntValueInJSON(json, "orderstate");
		if(orderstate==5){
			itemView = View.inflate(context, R.layout.dianfu_chexiao_list_item, null);
			ImageView iv_shop_icon = (ImageView)itemView.findViewById(R.id.iv_shop_icon);
			TextView dingdan_no = (TextView)itemView.findViewById(R.id.dingdan_no);
			TextView dingdan_chexiao_time =  (TextView)itemView.findViewById(R.id.dingdan_chexiao_time);
			TextView dingdan_chexiao_reason = (TextView)itemView.findViewById(R.id.dingdan_chexiao_reason);
			TextView tv_shop_name = (TextView)itemView.findViewById(R.id.tv_shop_name);
			String img_url = Utils.getStringValueInJSON(json, "missionpic");
			// The image is loaded only when missionpic is present, is not the literal text "null"
			// and is not blank; otherwise the icon keeps whatever the layout sets.
			if(img_url!=null&&!img_url.equalsIgnoreCase("null")&&!img_url.trim().equals("")){
				int firstPos = img_url.indexOf("/");
				if(img_url!=null&&!img_url.startsWith("file://")){
					img_url = "http://203.0.113.10/"+img_url.substring(firstPos+1);
				}
				imageLoader.displayImage(img_url, iv_shop_icon, options, null);
			}
			String orderid = Utils.getStringValueInJSON(json, "orderid");
			dingdan_no.setText(orderid==null?"":"订单编号:"+orderid);
			long canceltime =  Utils.getLongValueInJSON(json,"canceltime");
			Calendar cal = Calendar.getInstance();
			// canceltime holds seconds; multiplying by 1000L in long arithmetic turns it into the
			// milliseconds Calendar expects without int overflow.
			cal.setTimeInMillis(canceltime*1000L);
			dingdan_chexiao_time.setText("撤销时间:"+dateF.format(cal.getTime()));
			String cancelreason =  Utils.getStringValueInJSON(json,"cancelreason");
			// The reason and shop name lines are blanked whenever orderid is missing, not only
			// when their own field is.
			dingdan_chexiao_reason.setText(orderid==null?"":"撤销类型:"+cancelreason);
			String shopname = Utils.getStringValueInJSON(json,"shopname");
			tv_shop_name.setText(orderid==null?"":  shopname);
		}else{
			itemView = View.inflate(context, R.layout.dianfu_list_item, null);
			 ImageView iv_shop_icon = (ImageView)itemView.findViewById(R.id.iv_shop_icon);
			 TextView tv_user_chat_name = (TextView)itemView.findViewById(R.id.tv_user_chat_name);
			 TextView dianfu_task_time =  (TextView)itemView.findViewById(R.id.dianfu_task_time);
			
			 TextView dianfu_task_price = (TextView)itemView.findViewById(R.id.dianfu_task_price);
			 TextView dianfu_task_state = (TextView)itemView.findViewById(R.id.dianfu_task_state);
			 TextView dianfu_dianzi =  (TextView)itemView.findViewById(R.id.dianfu_dianzi);
			 TextView dianfu_fankuan_type = (TextView)itemView.findViewById(R.id.dianfu_fankuan_type);
			 TextView dianfu_fankuan_desc = (TextView)itemView.findViewById(R.id.dianfu_fankuan_desc);
			 String img_url = Utils.getStringValueInJSON(json, "missionpic");
			 if(img_url!=null&&!img_url.equalsIgnoreCase("null")&&!img_url.trim().equals("")){
					int firstPos = img_url.indexOf("/");
					if(img_url!=null&&!img_url.startsWith("file://")){
						img_url = "http://203.0.113.10/"+img_url.substring(firstPos+1);
					}
					imageLoader.displayImage(img_url, iv_shop_icon, options, null);
				}
			 
			 String orderid = Utils.getStringValueInJSON(json, "orderid");
			 tv_user_chat_name.setText(orderid==null?"":  orderid);
			 
			 String commission = Utils.getStringValueInJSON(json, "commission");
			 dianfu_task_price.setText(commission==null?"":  commission);
			 long ordertime =  Utils.getLongValueInJSON(json,"ordertime");
			 Calendar cal = Calendar.getInstance();
			 // ordertime is in seconds, like canceltime above, so it is scaled to milliseconds
			 // first.
			 cal.setTimeInMillis(ordertime*1000L);
			 dianfu_task_time.setText(dateF.format(cal.getTime()));
			 // States 0 to 3 get the blue filled badge and 4 gets the gray one; any value not
			 // listed leaves the label empty and the badge with the layout's own background.
			 String mOrderState = "";			   
			 if (orderstate == 0) {
					mOrderState = "待操作";
					dianfu_task_state.setBackgroundResource(R.drawable.round_rect_blue_fill);
				} else if (orderstate == 1) {
					mOrderState = "待返款";
					dianfu_task_state.setBackgroundResource(R.drawable.round_rect_blue_fill);
				} else if (orderstate == 2) {
					mOrderState = "发货中";
					dianfu_task_state.setBackgroundResource(R.drawable.round_rect_blue_fill);
				} else if (orderstate == 3) {
					mOrderState = "已评价";
					dianfu_task_state.setBackgroundResource(R.drawable.round_rect_blue_fill);
				} else  if(orderstate==4){
					mOrderState = "已完结";
					dianfu_task_state.setBackgroundResource(R.drawable.round_rect_gray);
				} else  if(orderstate==5){
					mOrderState = "已撤销";
					dianfu_task_state.setBackgroundResource(R.drawable.round_rect_gray);
				}
				dianfu_task_state.setText(mOrderState);
				String goodsprice =  Utils.getStringValueInJSON(json,"goodsprice");
				// The advance amount line is left blank when goodsprice is missing rather than
				// showing an amount with no value.
				dianfu_dianzi.setText(goodsprice==null?"":"垫资"+goodsprice+"元");
				
				int missionpayway = Utils.getIntValueInJSON(json, "missionpayway");
				// A value of 1 selects the first refund label; every other value gets the second.
				if(missionpayway==1){
					dianfu_fankuan_type.setText("平台返款");
				}else{
					dianfu_fankuan_type.setText("用户返款");
				}
		}
		
		// The order JSON is stored on the row as text, so the listener reads it back from the
		// clicked view and acts on that row's own order, then hands the same text on as the
		// "order" extra.
		itemView.setTag(json.toString());
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				String orderJsonTmp = (String) v.getTag();
				JSONObject orderJson = null;
				try {
					orderJson = new JSONObject(orderJsonTmp);
				} catch (Exception e) {
				}
				int missiontype = Utils.getIntValueInJSON(orderJson, "missiontype");
				Log.d("123","onClick:missiontype="+missiontype);
				// missiontype chooses the progress screen: Task_special has its own, Task_Liulan
				// and Task_PC_Liulan share one, and every other value opens TaskProgressActivity;
				// all three get the same two extras.
				if(missiontype ==Constants.Task_special){
					Log.d("123","Constants.Task_special=4");
					Intent intent=new Intent(context,TaskSpecialProgressActivity.class);
					intent.putExtra("order", orderJsonTmp);
				    intent.putExtra("task_type", missiontype);
				    context.startActivity(intent);
				}else if(missiontype ==Constants.Task_Liulan || missiontype ==Constants.Task_PC_Liulan){
					Intent intent=new Intent(context,TaskLiulanProgressActivity.class);
					intent.putExtra("order", orderJsonTmp);
				    intent.putExtra("task_type", missiontype);
				    context.startActivity(intent);
				}else{
					Intent intent=new Intent(context,TaskProgressActivity.class);
					intent.putExtra("order", orderJsonTmp);
				    intent.putExtra("task_type", missiontype);
				    context.startActivity(intent);
				} 
		    }

		});	
		
		return itemView;
	}
}
