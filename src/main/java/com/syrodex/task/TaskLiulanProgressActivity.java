/*
 * Shows the progress of one task order and lets the user act on it. On creation it reads the
 * logged-in user and the order JSON passed in the intent, wires the click and long-click
 * listeners, builds the cancel dialog and the lookup maps, and then fetches the order details.
 * updateUI renders those details, and the order state decides which buttons stay enabled, which
 * step is highlighted and how tall the blue progress line is. onActivityResult stores each
 * returned image path under its request code, and all stored images of the same group are posted
 * from a background thread whose result reaches the main thread through fileHandler. Cancelling
 * goes through a reason dialog and a POST that closes the screen on success, and coming back from
 * the order or task-detail screens refetches the details.
 */
package com.syrodex.task;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.shensu.PostShensuActivity;
import com.syrodex.user.MsgDetailActivity;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Handles its own button clicks and screenshot-slot long presses, so onClick and onLongClick
 * switch on the view id.
 */
public class TaskLiulanProgressActivity extends CommonActivity implements OnClickListener, OnLongClickListener{

	/**
	 * Cancel-reason dialog and its content view; both are built once in initDialog and reused
	 * every time the dialog is shown.
	 */
	private Dialog dlgPopWin;
	private View dlgView;
	private Button btn_operate_task;  //进入流量订单界面
	private Button btn_cancel_task;
	private Button btn_shensu_task;
	
	/**
	 * Upload endpoint for the "goodspic" group; picType2Url maps the group name to this address.
	 */
	private final String goods_url = "http://203.0.113.10/index.php?m=home&c=index&a=uploadegoospic";
	private final String shop_url = "http://203.0.113.10/index.php?m=home&c=index&a=uploadeshoppic";
	/**
	 * Receives orderid and the numeric cancel reason from getOrderParams.
	 */
	private final String cancel_order_url = "http://203.0.113.10/index.php?m=home&c=index&a=cancelOrder";
	/**
	 * Returns the order details that updateUI renders; it is queried by orderid.
	 */
	private final String order_detail_url = "http://203.0.113.10/index.php?m=home&c=index&a=getuserorder";
	/**
	 * Read from the intent's order JSON in init and sent with every request; it stays null if that
	 * JSON could not be parsed.
	 */
	private String orderid = null;
	private TextView tv_title;
	/**
	 * Order JSON as passed in the intent; it is forwarded unchanged to the order and task-detail
	 * screens.
	 */
	private JSONObject order = null;
	private int addcart;
	/**
	 * Holds the server's "data" object from the last successful detail fetch.
	 */
	private JSONObject orderDetail = null; //订单详情
	private int task_type = 0;  //任务类型
	/**
	 * Seller id from the order details, passed on when the user opens a chat with the seller.
	 */
	private String shopUserId = null;
	private View vLine;
	private View v_line_blue;
	
	/**
	 * Blue line heights in dp: index 0 is used while the order waits for action or confirmation,
	 * and index 1 once it is finished.
	 */
	private int[] blueLineH = {118, 300};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/** 无标题栏 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/** 设置为竖屏 */
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The layout must be set before init, because init looks up all of its views by id.
		setContentView(R.layout.task_liulan_progress_layout);
		
		init();
	}
	
	/**
	 * Parses the intent extras, hooks up the listeners, prepares the dialog and maps, and starts
	 * the detail request.
	 */
	private void init() {
		JSONObject jsonUserFull = SyrodexApplication.getSharedApplication().getLoginUserJSON();
		
		// Without a logged-in user nothing below runs, so no listeners are set and no details are
		// fetched.
		if (jsonUserFull == null) {
			return;
		}
		
		// userJson is read later by getNormalParams to send the user id with uploads.
		userJson = Utils.getJSONObjectInJSON(jsonUserFull, "data");
		
		Intent intent = getIntent();
		
		String orderTmp = intent.getStringExtra("order");
		// Falls back to Constants.Task_Liulan when the caller passes no task type.
		task_type = intent.getIntExtra("task_type", Constants.Task_Liulan);
		
		// A missing or malformed order extra is only printed here; order and orderid then stay
		// null.
		try {
			order = new JSONObject(orderTmp);
			orderid = Utils.getStringValueInJSON(order, "orderid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d("123", "orderTmp=" + orderTmp);
		
		btn_operate_task = (Button)findViewById(R.id.btn_operate_task);
		btn_shensu_task = (Button)findViewById(R.id.btn_shensu_task);
		btn_cancel_task = (Button)findViewById(R.id.btn_cancel_task);
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		// The title is the task type's name with "详情" appended.
		tv_title.setText(getTaskName(task_type)+"详情");
	
		//初始化一些必要的view的监听事件
		int[] resIds = { R.id.btn_return, R.id.btn_operate_task, R.id.btn_shensu_task, R.id.btn_cancel_task, R.id.v_target_goods_icon, R.id.btn_contact_seller, R.id.btn_view_task_detail };
		// Views missing from the layout are skipped, so the same id list works even if a layout
		// lacks some buttons.
		for ( int resId : resIds ) {
			View v = findViewById(resId);
			
			if ( v != null ) {
				v.setOnClickListener(this);
			}
		}
		
		// The six screenshot slots react only to long presses, and onLongClick turns each one into
		// its request code.
		int[] res2Ids = { R.id.btn_clip_pic_1, R.id.btn_clip_pic_2, R.id.btn_clip_pic_3, 
		                 R.id.btn_clip_cart_3, R.id.btn_clip_cart_2, R.id.btn_clip_cart_1 };
		
		for ( int resId : res2Ids ) {
			View v = findViewById(resId);
			
			if ( v != null ) {
				v.setOnLongClickListener(this); //长按图片获取相应截图
			}
		}

		vLine = findViewById(R.id.v_line);
		v_line_blue = findViewById(R.id.v_line_blue);
		
		// The dialog and the maps are built before the detail request is sent, because the
		// response handlers use the maps.
		initDialog();
		
		initHashMap();
		
		//获取订单详情.
		obtainOrderDetail();
	}
	
	//禁用所有截图按钮
	private void diableAllButtons() {
		// Removes both click and long-click from every screenshot slot, so no new picture can be
		// picked for a finished or cancelled order.
		int[] resIds = { R.id.btn_clip_pic_1, 
				R.id.btn_clip_pic_2, R.id.btn_clip_pic_3, 
				R.id.btn_clip_cart_3, R.id.btn_clip_cart_2, 
				R.id.btn_clip_cart_1 };
				
		for ( int resId : resIds ) {
			View v = findViewById(resId);
			
			if ( v != null ) {
				v.setClickable(false);
				v.setLongClickable(false);
			}
		}
	}
	
	/**
	 * 禁用前两个截图按钮
	 */
	private void diableAllClipButtons() {
		// Only the first two goods screenshot slots are locked here.
		int[] resIds = { R.id.btn_clip_pic_1, R.id.btn_clip_pic_2 };
		for ( int resId : resIds ) {
			View v = findViewById(resId);
			
			if ( v != null ) {
				v.setClickable(false);
				v.setLongClickable(false);
			}
		}
	}
	
	/**
	 * The grey line is sized to fit the measured step container, and the blue line drawn over it
	 * marks how far the order has progressed.
	 */
	private void updateLine(int orderstate) {
		//根据orderstate 更改蓝色部分的line的高度.
		RelativeLayout tasks_container = (RelativeLayout)findViewById(R.id.tasks_container);
		
		// Measuring with UNSPECIFIED specs gives the container's natural content height even
		// before layout has run.
		int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		tasks_container.measure(widthSpec, heightSpec);
		
		int actualHeight = tasks_container.getMeasuredHeight();
		
		RelativeLayout.LayoutParams vline_params = (RelativeLayout.LayoutParams)vLine.getLayoutParams();
		// The grey line is 60dp shorter than the container; for example, a 900px container on a
		// density-3 screen gives 900 − 180 = 720px.
		vline_params.height = actualHeight - dipToPx(60);
		vLine.setLayoutParams(vline_params);
		
		// Any other state leaves the blue line at whatever height the layout gave it.
		if ( orderstate == 0 || orderstate == 1 ) {
			//待操作
			RelativeLayout.LayoutParams vline_blue_params = (RelativeLayout.LayoutParams)v_line_blue.getLayoutParams();
			vline_blue_params.height = dipToPx(blueLineH[0]);
			v_line_blue.setLayoutParams(vline_blue_params);
		}
		else if ( orderstate == 4 ) {
			//最后完结状态
			RelativeLayout.LayoutParams vline_blue_params = (RelativeLayout.LayoutParams)v_line_blue.getLayoutParams();
			if ( addcart == 1 ) {
				vline_blue_params.height = dipToPx(blueLineH[1]);
			} else {
				// Without a cart step the last segment is skipped: 300 − 50 = 250dp.
				vline_blue_params.height = dipToPx(blueLineH[1] - 50);
			}
			
			v_line_blue.setLayoutParams(vline_blue_params);
		}
	}
	
	/**
	 * Receives the whole server reply and reads everything from its "data" object, so a reply
	 * without "data" leaves every field at the helper defaults.
	 */
	private void updateUI(JSONObject json) {
		JSONObject orderJSON = Utils.getJSONObjectInJSON(json, "data");
		
		orderDetail = orderJSON;
		
		addcart = Utils.getIntValueInJSON(orderJSON, "addcart");
		
		View cart_row_container = findViewById(R.id.cart_row_container);
		// The whole cart screenshot row is hidden unless addcart is exactly 1.
		cart_row_container.setVisibility(addcart == 1 ? View.VISIBLE : View.GONE);
		
		TextView tv_money_type = (TextView)findViewById(R.id.tv_money_type);  //返款方式
		
		shopUserId = Utils.getStringValueInJSON(orderJSON, "shopuserid");
		
		//返款方式 missionpayway  0 用户返款  1 平台返款
		int missionpayway = Utils.getIntValueInJSON(orderJSON, "missionpayway");
		
		// Any value other than 1, including a missing field, is shown as user refund.
		if ( missionpayway == 1 ) {
			tv_money_type.setText("平台返款");
		} else {
			tv_money_type.setText("用户返款");
		}
		
		TextView tv_target_goods_desc = (TextView)findViewById(R.id.tv_target_goods_desc);  //目标商品描述
		
		String missionname = Utils.getStringValueInJSON(orderJSON, "missionname");
		String sValue = "";
		
		if ( missionname != null ) {
			int sLen = missionname.length();
			
			if ( sLen > 0 ) {
				// Stars cover the first third of the name, rounded. A 7-character name gives
				// round(2.33) = 2, so it shows "**" and the last 5 characters; a 1-character name
				// gives round(0.33) = 0 and shows unmasked.
				int startPos = (int)Math.round((sLen / 3.0));
				
				String hideCharacter = "";
				for( int i = 0; i < startPos; i++ ) {
					hideCharacter += "*";
				}
				
				sValue = hideCharacter + missionname.substring(startPos, sLen);
			}
		}
		
		if ( sValue == null ) {
			sValue = "";
		}
		
		tv_target_goods_desc.setText(sValue);
		
		TextView tv_task_requirement = (TextView)findViewById(R.id.tv_task_requirement);  //任务要求
		String missiondetail = Utils.getStringValueInJSON(orderJSON, "missiondetail");
		if ( missiondetail == null ) {
			missiondetail = "";
		}
		tv_task_requirement.setText(missiondetail);
		
		TextView tv_target_goods_price = (TextView)findViewById(R.id.tv_target_goods_price); //目标商品价格
		
		// The same price is written to two views; a missing price leaves both empty instead of
		// showing just "元".
		String goodsprice = Utils.getStringValueInJSON(orderJSON, "goodsprice");
		tv_target_goods_price.setText(goodsprice == null ? "" : goodsprice + "元");
		
		TextView tv_goods_price = (TextView)findViewById(R.id.tv_goods_price);	
		tv_goods_price.setText(goodsprice == null ? "":goodsprice + "元");
		
		TextView tv_target_goods_count = (TextView)findViewById(R.id.tv_target_goods_count); //目标商品数量
		String goodsnum = Utils.getStringValueInJSON(orderJSON, "goodsnum");
		if ( goodsnum == null ) {
			goodsnum = "";
		}
		
		tv_target_goods_count.setText(goodsnum);
		
		ImageView v_target_goods_icon = (ImageView)findViewById(R.id.v_target_goods_icon);
		
		// Kept in missionpic so that tapping the goods icon can open the large-image screen with
		// the same value.
		String img_url = Utils.getStringValueInJSON(orderJSON, "missionpic");
		missionpic = img_url;
		// Empty, blank or the literal text "null" means there is no picture, and the icon is left
		// unloaded.
		if ( img_url != null && !img_url.equalsIgnoreCase("null") && !img_url.trim().equals("") ) {
			// Everything up to and including the first "/" is dropped before the fixed server base
			// is prepended. For example, "a/b/c.jpg" becomes base + "b/c.jpg"; with no "/",
			// firstPos is −1 and the whole path is kept.
			int firstPos = img_url.indexOf("/");
			
			if ( img_url != null && !img_url.startsWith("file://") ) {
				img_url = "http://203.0.113.10/" +  img_url.substring(firstPos + 1);
			}
		
			//加载网络图片
			imageLoader.displayImage(img_url, v_target_goods_icon, options, null);
		}
		
		//任务状态 orderstate  
		int orderstate = Utils.getIntValueInJSON(orderJSON, "orderstate");
		
		// The three step views are passed to setTextViewBackground with index 1 for states 0 and
		// 1, and index 2 for state 4.
		int[] stateUIResIds = new int[] { R.id.task_first_step, R.id.task_second_step, R.id.task_third_step };
		
		TextView tv_obtain_money = (TextView)findViewById(R.id.tv_obtain_money); 
		TextView tv_task_state = (TextView)findViewById(R.id.tv_task_state); //任务状态
		
		// A state outside 0, 1, 4 and 5 leaves this empty, so the header shows only "任务" and no
		// buttons change.
		String mOrderState = "";
		if ( orderstate == 0 ) {  //待操作
			mOrderState = "待操作";
			
			setTextViewBackground(stateUIResIds, 1, R.drawable.round_blue_bg);
			
			btn_operate_task.setSelected(false);
			btn_operate_task.setClickable(true);
		} else if ( orderstate == 1 ) {  //待确认
			// While the seller confirms, the user can neither operate on nor cancel the order.
			mOrderState = "待确认";
			
			setTextViewBackground(stateUIResIds, 1, R.drawable.round_blue_bg);
			
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			
			btn_cancel_task.setSelected(true);
			btn_cancel_task.setClickable(false);
		} else if ( orderstate == 4 ) {  //已完结
			mOrderState = "已完结";
			setTextViewBackground(stateUIResIds, 2, R.drawable.round_blue_bg);
			
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			
			btn_cancel_task.setSelected(true);
			btn_cancel_task.setClickable(false);
			// A finished order also locks every screenshot slot, so nothing can be uploaded again.
			diableAllButtons();
		} else if ( orderstate == 5 ) { //已撤销
			// A cancelled order disables operate, appeal and cancel together; the appeal check
			// below is skipped for state 5 so that appeal stays disabled.
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			
			btn_shensu_task.setSelected(true);
			btn_shensu_task.setClickable(false);
			
			btn_cancel_task.setSelected(true);
			btn_cancel_task.setClickable(false);
			
			diableAllButtons();
			
			mOrderState = "已撤销"; //设置为已撤销，不能操作.
		}
		
		// Set after the branches so that every state, including unknown ones, writes the label.
		tv_task_state.setText(mOrderState);
		
		//更新lines的高度
		updateLine(orderstate);
		
		//顶部
		TextView tv_task_state_desc = (TextView)findViewById(R.id.tv_task_state_desc);
		// The line heights are recomputed after the cart row's visibility is set, so the measured
		// height already includes or leaves out that row.
		tv_task_state_desc.setText("任务"+mOrderState);
		
		if ( orderstate != 5 ){
			//是否申诉   目前逻辑是看用户是否申诉了
			int is_appealing = Utils.getIntValueInJSON(orderJSON, "is_appealing");  //0没有申诉,可以申诉  1已经申诉了
			
			// 0 re-enables appealing; any other value, including one written by an earlier
			// refresh, disables it.
			if ( is_appealing == 0 ) {  //没有申诉，可以申诉
				btn_shensu_task.setSelected(false);
				btn_shensu_task.setClickable(true);
			} else {  //已经申诉了，不能再次申诉了
				btn_shensu_task.setSelected(true);
				btn_shensu_task.setClickable(false);
			}
			
			
		}
		
		//任务编号 
		TextView tv_task_num = (TextView)findViewById(R.id.tv_task_num); //任务编号
		
		// This local orderid shadows the field and only feeds the displayed task number.
		String orderid = Utils.getStringValueInJSON(orderJSON, "orderid");
		if ( orderid == null ) {
			orderid = "";
		}
		tv_task_num.setText(orderid);
		
		//账号 accountnum
		TextView tv_buy_num = (TextView)findViewById(R.id.tv_buy_num);
		
		String accountnum = Utils.getStringValueInJSON(orderJSON, "accountnum");
		if ( accountnum == null ) {
			accountnum = "";
		}
		
		tv_buy_num.setText(accountnum);
		
		//接单时间 
		TextView task_first_step_time = (TextView)findViewById(R.id.task_first_step_time);
		
		// The server times are in seconds and are multiplied by 1000 for Calendar; a value of 0 or
		// a missing time leaves the step's time view untouched.
		long ordertime = Utils.getLongValueInJSON(orderJSON, "ordertime");
		if ( ordertime > 0 ) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ordertime * 1000);
			
			task_first_step_time.setText(timeF.format(cal.getTime()));
		}
		
		//第二步时间 sendordertime
		TextView task_second_step_time = (TextView)findViewById(R.id.task_second_step_time);
		long sendordertime = Utils.getLongValueInJSON(orderJSON, "sendordertime");
		if ( sendordertime > 0 ) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(sendordertime * 1000);
			task_second_step_time.setText(timeF.format(cal.getTime()));
		}
		
		//确认时间 confirmtime
		TextView task_third_step_time = (TextView)findViewById(R.id.task_third_step_time);
		// The commission text is shown only once a confirmation time exists.
		long confirmtime = Utils.getLongValueInJSON(orderJSON, "confirmtime");
		if ( confirmtime > 0 ) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(confirmtime * 1000);
			
			task_third_step_time.setText(timeF.format(cal.getTime()));
			
			//获得佣金
			String commission = Utils.getStringValueInJSON(orderJSON, "commission");
			tv_obtain_money.setText(commission == null ? "":"获得佣金"+commission);
		}
		
		//三张商品截图
		JSONObject goodspic = Utils.getJSONObjectInJSON(orderJSON, "goodspic");
		String[] goodTags = new String[]{"liulan_1","liulan_2","liulan_3"};
		setImageToUI(goodspic, goodTags, picTag2ImgResId);
		
		//三张购物车截图
		JSONObject shoppic = Utils.getJSONObjectInJSON(orderJSON, "shoppic");
		String[] shopTags = new String[]{"cart_1", "cart_2", "cart_3"};
		setImageToUI(shoppic, shopTags, picTag2ImgResId);
	}
	
	/**
	 * Builds each map once. Request codes 114–116 are the goods slots and 117–119 the cart slots,
	 * and each map links a code or tag to a view, an upload name, a group or an address.
	 */
	private void initHashMap() {
		if ( reqCode2ImgResId == null ) {
			reqCode2ImgResId = new HashMap<Integer, Integer>();
			
			reqCode2ImgResId.put( 114, R.id.btn_clip_pic_1);
			reqCode2ImgResId.put( 115, R.id.btn_clip_pic_2);
			reqCode2ImgResId.put( 116, R.id.btn_clip_pic_3);
			reqCode2ImgResId.put( 117, R.id.btn_clip_cart_1);
			reqCode2ImgResId.put( 118, R.id.btn_clip_cart_2);
			reqCode2ImgResId.put( 119, R.id.btn_clip_cart_3);
		}
		
		if ( reqCode2ImgName == null ) {
			reqCode2ImgName = new HashMap<Integer, String>();
			
			reqCode2ImgName.put( 114, "liulan_1");
			reqCode2ImgName.put( 115, "liulan_2");
			reqCode2ImgName.put( 116, "liulan_3");
			reqCode2ImgName.put( 117, "cart_1");
			reqCode2ImgName.put( 118, "cart_2");
			reqCode2ImgName.put( 119, "cart_3");
		}
		
		if ( picTag2ImgResId == null ) {
			picTag2ImgResId = new HashMap<String, Integer>();
			
			picTag2ImgResId.put( "liulan_1", R.id.btn_clip_pic_1);
			picTag2ImgResId.put( "liulan_2", R.id.btn_clip_pic_2);
			picTag2ImgResId.put( "liulan_3", R.id.btn_clip_pic_3);
			picTag2ImgResId.put( "cart_1", R.id.btn_clip_cart_1);
			picTag2ImgResId.put( "cart_2", R.id.btn_clip_cart_2);
			picTag2ImgResId.put( "cart_3", R.id.btn_clip_cart_3);
		}
		
		// The group decides which endpoint gets the file and which codes are uploaded together;
		// 206 and 207 are grouped here but have no slot view or image name.
		if ( hmPicBelongs == null ) {
			hmPicBelongs = new HashMap<Integer, String>();
			
			hmPicBelongs.put( 114,  "goodspic");
			hmPicBelongs.put( 115,  "goodspic");
			hmPicBelongs.put( 116,  "goodspic");
			hmPicBelongs.put( 117,  "shoppic");
			hmPicBelongs.put( 118,  "shoppic");
			hmPicBelongs.put( 119,  "shoppic");
			hmPicBelongs.put( 206,  "goodspic");
			hmPicBelongs.put( 207,  "shoppic");
		}
		
		if ( picType2Url == null ) {
			picType2Url = new HashMap<String, String>();
			
			picType2Url.put("goodspic", goods_url);
			picType2Url.put("shoppic", shop_url);
		}
		
		// Starts empty and fills as images come back in onActivityResult; it is never cleared in
		// this class, so earlier picks stay in it.
		if ( reqCode2ImgPath == null ) {
			reqCode2ImgPath = new HashMap<Integer, String>();
		}
	}
	
	/**
	 * Inflates the reason dialog once. Each reason button records its text and index, then sends
	 * the cancel request and closes the dialog.
	 */
	private void initDialog() {
		dlgView = View.inflate(TaskLiulanProgressActivity.this, R.layout.dialog_cancel_order, null);
	    // The custom style decides the dialog look, and setParams then makes its window cover the
	    // screen below the status bar.
	    dlgPopWin = new Dialog(TaskLiulanProgressActivity.this, R.style.simple_dialog);
	    
	    int[] popbtnIds = { R.id.btn_not_found_goods, R.id.btn_not_do_it, 
	    		R.id.btn_other_reason, R.id.btn_cancel };
	    
	    for ( int btnId : popbtnIds ) {
	    	View popBtn = dlgView.findViewById(btnId);
	    	
	    	if ( popBtn != null ) {
	    		popBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						
						// The reason index must be set before cancelOrder runs, because
						// getOrderParams reads it to build the request.
						if (id == R.id.btn_not_found_goods) {     //未找到商品
							cancelOrderReson = "找不到商品";
							cancelOrderReasonIndex = "1";
							cancelOrder();
							dlgPopWin.dismiss();
						}  else if (id == R.id.btn_not_do_it) {     //不想做了
							cancelOrderReson = "不想做了";
							cancelOrderReasonIndex = "2";
							cancelOrder();
							dlgPopWin.dismiss();
						}  else if (id == R.id.btn_other_reason) {    //其他原因
							cancelOrderReson = "其他原因";
							cancelOrderReasonIndex = "3";
							cancelOrder();
							dlgPopWin.dismiss();
						} else if (id == R.id.btn_cancel) { //取消对话框
							dlgPopWin.dismiss();
						}
					}
	    		});
	    	}
	    }
	    
	    // Tapping outside the buttons closes the dialog, since the inflated root fills the window.
	    dlgView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {  //点击其他地方消失
				dlgPopWin.dismiss();
			}
		});
	    
	    dlgPopWin.setContentView(dlgView);
	    
	    // The window attributes object is passed to setParams, which writes the width and height
	    // into it.
	    LayoutParams lay = dlgPopWin.getWindow().getAttributes();
	    
	    setParams(lay);
	    
	    dlgPopWin.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean bRet = false;
				// Back closes only the dialog, and the repeat-count check ignores auto-repeated
				// key events.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					dialog.dismiss();
					bRet = true;
				} 
				
				return bRet;
			}
		});
	}
	
	/**
	 * Width becomes the full display width, and height the display height minus the top of the
	 * visible frame. For example, 1920 − 72 = 1848px when the status bar takes 72px.
	 */
	private void setParams(LayoutParams lay) {
		DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);

	    Rect rect = new Rect();
	    View view = getWindow().getDecorView();
	    view.getWindowVisibleDisplayFrame(rect);

	    lay.height = dm.heightPixels - rect.top;
	    lay.width = dm.widthPixels;
	}
	
	/**
	 * Toggles the dialog: it is shown if hidden and dismissed if already showing.
	 */
	private void showCancelDialog() {
		if ( dlgPopWin.isShowing() ) {
			dlgPopWin.dismiss();
		} else {
			dlgPopWin.show();
		}
	}
	
	/**
	 * The result code is not checked, so any returned data carrying a Uri is recorded under its
	 * request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//获取imgPath	
		if ( data != null ) {
			Uri imgUri = data.getData();
			
			if ( imgUri != null ) {
				reqCode2ImgPath.put(requestCode, imgUri.getPath());
			}
		}
		
		// This runs even when nothing new arrived; uploadAnyPic returns early only if no path was
		// ever stored.
		uploadAnyPic();
	}
	
	/**
	 * Uploads every stored image in currentReqCode's group in one request. For example, code 115
	 * maps to "goodspic", so the keys become 114, 115, 116 and 206 in HashMap order, and the goods
	 * endpoint is used.
	 */
	private void uploadAnyPic() {
		if ( reqCode2ImgPath.size() == 0 ) {
			return;
		}
		
		// An unknown currentReqCode gives a null group; keys and uploadUrl then stay null, and
		// buildExtraParams adds no files.
		String fileParam = hmPicBelongs.get(currentReqCode);
		
		ArrayList<Integer> keyList = new ArrayList<Integer>();
		Set<Integer> hmKeys = hmPicBelongs.keySet();
		
		for ( int hmKey : hmKeys ) {
			String hmValue = hmPicBelongs.get(hmKey);
			if ( fileParam != null && fileParam.equalsIgnoreCase(hmValue) ) {
				keyList.add(hmKey);
			}
		}
		
		// Converted to an int array because buildExtraParams takes one; the array stays null when
		// no code matched.
		int[] keys = null;
		
		int len = keyList.size();
		if ( len > 0 ) {
			keys = new int[len];
			for ( int i = 0; i < len; i++ ) {
				keys[i] = keyList.get(i);
			}
		}
		keyList.clear();
		
		String uploadUrl = picType2Url.get(fileParam);
		
		uploadPicture("上传图片中...", keys, fileParam, uploadUrl);
	}
	
	//图片上传结果回调
	@SuppressLint("HandlerLeak")
	private Handler fileHandler = new Handler(){
        // Runs on the thread that created the activity, so the progress dialog and views can be
        // touched here after the worker thread posts its result.
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	
            // Both outcomes close the progress dialog first; success then refreshes the images,
            // and failure passes the server reply to handleError.
            if ( msg.what == Constants.Upload_Pic_OK ) {
            	closeProgressDialog();
            	JSONObject data = (JSONObject)msg.obj;
            	afterUploadPic(data);
            } else if( msg.what == Constants.Upload_Pic_Fail) {
            	closeProgressDialog();
            	JSONObject data = (JSONObject)msg.obj;
            	handleError(data, -1);
            }
            
            super.handleMessage(msg);
        }
	};
	
	/**
	 * Checks the server's success flag; on success it shows a toast and finishes the screen,
	 * otherwise the reply goes to handleError.
	 */
	private void afterCancelOrder(JSONObject data) {
		if (!Utils.isSuccessful(data)) {
			handleError(data, -1);
			return;
		}
		Toast.makeText(TaskLiulanProgressActivity.this, "订单已取消", Toast.LENGTH_LONG).show();
	
		finish();
	}
	
	/**
	 * Sends orderid and the chosen reason index; network errors and unparseable replies both end
	 * in handleError with no data.
	 */
	private void cancelOrder() {
		PostRequest request = new PostRequest(cancel_order_url, getOrderParams(), new ResponseListener<String>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(null, -1);
			}

			@Override
			public void onResponse(String result) {
				Log.d("123", "request_url="+cancel_order_url);
				try {
					JSONObject data = new JSONObject(result);
					afterCancelOrder(data);
				} catch (Exception e) {
					handleError(null, -1);
				}
			}
		});
		
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * The cancel request sends orderid, the API credentials and cancelreason as "1", "2" or "3",
	 * as set by the dialog buttons.
	 */
	private Map<String, String> getOrderParams() {
		Map<String, String> inputParams = new HashMap<String, String>();
		
		inputParams.put("orderid", orderid);
		inputParams.put("api_username", "YOUR_API_USERNAME");
		inputParams.put("api_password", "YOUR_API_PASSWORD");
		inputParams.put("cancelreason", cancelOrderReasonIndex);
		
		Log.d("123", "getOrderParams orderid=" + orderid + ", cancelreason=" + cancelOrderReasonIndex);
		
		return inputParams;
	}
	
	/**
	 * The multipart post is blocking, so it runs on a new thread, and its result is posted to
	 * fileHandler. The progress dialog is opened on the calling thread first.
	 */
	private void uploadPicture(final String uploadMsg, final int[] keys, final String fileParam, final String uploadUrl) {
		showProgress(uploadMsg);
		
		new Thread() { 
			public void run() {
				Map<String, String> inputInfo = getNormalParams();
				
				HashMap<String, String> fileInfo = new HashMap<String, String>();
				// Fills the file map with the group name and index, and the text map with picname
				// and index, taken from the stored paths for these keys.
				buildExtraParams(fileInfo, inputInfo, keys, fileParam, "picname");
				
				JSONObject resultInfo = Utils.postInfoWithFile(uploadUrl, inputInfo, fileInfo);
       	
				Message msg = Message.obtain();
				
				// The message type comes from the server's success flag, and the raw reply is
				// attached as the message object for the handler.
				if ( Utils.isSuccessful(resultInfo) ) {
					msg.what = Constants.Upload_Pic_OK;
				} else {
					msg.what = Constants.Upload_Pic_Fail;
				}
				
				msg.obj = resultInfo;
				
				fileHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Only keys that already have a stored path are sent, and they are indexed without gaps. For
	 * example, if only 114 and 116 have paths, the request gets goodspic[0], picname[0],
	 * goodspic[1] and picname[1].
	 */
	private void buildExtraParams(Map<String, String> fileInfo, Map<String, String> inputInfo, int[] keys, String paramName, String paramTagName) {
		// With no keys, group name or tag name nothing is added, and the upload goes out with only
		// the normal fields.
		if ( keys == null || paramName == null || paramTagName == null ) {
			return;
		}
		
		if ( fileInfo == null ) {
			fileInfo = new HashMap<String, String>();
		}
		
		int len = keys.length;
		
		int k = 0;
		for(int i = 0; i < len; i++ ) {
			String paramValue = reqCode2ImgPath.get(keys[i]);
			
			if ( paramValue != null ) {
				fileInfo.put(paramName+"["+k+"]", paramValue);
				inputInfo.put(paramTagName+"["+k+"]", reqCode2ImgName.get(keys[i]));
				k++;
			}
		}
	}
	
	/**
	 * Fields sent with every upload: the user id from userJson, orderid and the API credentials.
	 */
	private Map<String, String> getNormalParams() {
		Map<String, String> inputParams = new HashMap<String, String>();
		
		inputParams.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputParams.put("orderid", orderid);
		inputParams.put("api_username", "YOUR_API_USERNAME");
		inputParams.put("api_password", "YOUR_API_PASSWORD");
		
		return inputParams;
	}
	
	/**
	 * After the server's reply is handled, every stored local image is redrawn in its slot,
	 * including images picked before this upload.
	 */
	private void afterUploadPic(JSONObject data) {
		//处理返回数据,并显示已选择的本地图片
		handleData(data);
		
		Set<Integer> reqCodes = reqCode2ImgPath.keySet();
		for( int reqCode : reqCodes ) {
			int resId = reqCode2ImgResId.get(reqCode);
			final ImageView ivShow = (ImageView)findViewById(resId);
		
			String imgPath = reqCode2ImgPath.get(reqCode);
			ImageLoader.getInstance().displayImage("file://"+imgPath, new ImageViewAware(ivShow), options, null, null);
		}
	}
	
	/**
	 * Handles the buttons registered in init. Only the operate and task-detail buttons set
	 * isJumpToOtherUI, so only coming back from those screens refetches the details.
	 */
	@Override
	public void onClick(View v) {
		
		int id  = v.getId();
		if ( id == R.id.btn_return ) {
			finish();
		} else if ( id == R.id.btn_operate_task ) {  //进入流量订单任务界面
			// Set before leaving so that onResume reloads the order state that the next screen may
			// have changed.
			isJumpToOtherUI = true;
			
			Intent intent = new Intent(this, TaskLiulanOrder.class);
			intent.putExtra("task_type", task_type);
			// The refund type is read from the intent's order JSON, not from the fetched details.
			intent.putExtra("missionpayway", Utils.getIntValueInJSON(order, "missionpayway")); //平台返款还是用户返款
			intent.putExtra("order", order.toString());
			
			startActivity(intent);
		} else if ( id == R.id.btn_shensu_task ) {
			
			Intent intent = new Intent(this, PostShensuActivity.class);
			intent.putExtra("orderid", orderid);
			startActivity(intent);
			
		} else if ( id == R.id.btn_cancel_task ) {
			// The same button dismisses the dialog if it is already showing.
			showCancelDialog();
		} else if ( id == R.id.v_target_goods_icon ) { //查看大图
			Intent intent = new Intent(this, TaskBigImage.class);
			intent.putExtra("imgUrl", missionpic);
			// Index −1 is what this screen passes to TaskBigImage together with the goods picture
			// value.
			intent.putExtra("index", -1);
			startActivity(intent);
			
		} else if ( id == R.id.btn_contact_seller ) {  //和商家交谈
			Intent intent = new Intent(this, MsgDetailActivity.class);
			intent.putExtra("shopUserId", shopUserId);
			startActivity(intent);
		} else if ( id == R.id.btn_view_task_detail ) { //查看任务详情
			isJumpToOtherUI = true;
			
			Intent intent = new Intent(this, ViewTaskDetailActivity.class);
			intent.putExtra("order", order == null? null:order.toString());
			intent.putExtra("task_type", task_type);
			
			startActivity(intent);
			
		}
	}
	
	/**
	 * The detail query sends the API credentials and orderid only.
	 */
	private HashMap<String, String> getOrderDetailParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		
		params.put("orderid", orderid);
		
		Log.d("123", "params orderid="+orderid);
		
		return params;
	}
	
	/**
	 * Sends the detail request through the shared Volley queue; the reply is parsed and rendered
	 * on the main thread, and parse or network failures go to handleError.
	 */
	private void obtainOrderDetail() {
		PostRequest request = new PostRequest(order_detail_url, getOrderDetailParams(), 
				new ResponseListener<String>() {
					
			    @Override
			    public void onResponse(String result) {
			    	try {
			    		JSONObject data = new JSONObject(result);
			    		updateUI(data);
			    		
			    	} catch (Exception e) {
			    		handleError(null, -1);
					}
			    }

			    @Override
			    public void onErrorResponse(VolleyError error) {
			    	handleError(null, -1);
			    }
			});
				
		VolleyUtil.getRequestQueue().add(request);
	}

	/**
	 * Maps each screenshot slot to its request code, 114–116 for goods and 117–119 for cart, the
	 * same codes the maps in initHashMap use.
	 */
	@Override
	public boolean onLongClick(View v) {
		
		int id = v.getId();
		
		if ( id == R.id.btn_clip_pic_1 ) {
			openPicWindow(114);
		} else if ( id == R.id.btn_clip_pic_2 ) {
			openPicWindow(115);
		} else if ( id == R.id.btn_clip_pic_3 ) {
			openPicWindow(116);
		} else if ( id == R.id.btn_clip_cart_1 ) {
			openPicWindow(117);
		} else if ( id == R.id.btn_clip_cart_2 ) {
			openPicWindow(118);
		} else if ( id == R.id.btn_clip_cart_3 ) {
			openPicWindow(119);
		}
		
		// Returning false leaves the long press unconsumed.
		return false;
	}
	
	/**
	 * Refetches the order only after the user went to the order or task-detail screen; the flag is
	 * then reset so that later resumes do not trigger another request.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//可能需要更新UI
		if ( isJumpToOtherUI ) {
			obtainOrderDetail();
			isJumpToOtherUI = false;
		}
	}
	
	//图片url
	private String missionpic;
	//取消原因
	private String cancelOrderReson = "其他";
	//请求码==》图片资源id
	private HashMap<Integer,Integer> reqCode2ImgResId = null;
	//请求码==》图片名称
	private HashMap<Integer, String> reqCode2ImgName = null;
	//请求码==》图片类型
	private HashMap<Integer, String> hmPicBelongs = null;
	//图片类型TAG==>ResId
	private HashMap<String, Integer> picTag2ImgResId = null;
	//请求码==》图片路径
	private HashMap<Integer, String> reqCode2ImgPath = null;
	//图片类型==》url地址
	private HashMap<String,String> picType2Url = null;
	// 取消原因标识
	private String cancelOrderReasonIndex = "1";
	//是否压缩
	private boolean compress = true;
	/**
	 * Formats the step times, which come from the server in seconds and are converted to
	 * milliseconds first.
	 */
	SimpleDateFormat timeF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set in onClick before the order or task-detail screen is opened, and cleared in onResume
	 * after the refetch.
	 */
	private boolean isJumpToOtherUI = false; //从当前界面是否跳转到其它的界面.
}
