/*
 * Shows one task order's progress and lets the user attach screenshots to it. onCreate builds the
 * screen from the logged-in user and the "order" extra, wires the buttons, builds the cancel
 * dialog and the lookup maps, and then posts a detail request. The response drives updateUI, which
 * fills in the texts, step times, slot thumbnails, generated attached-goods rows and line heights.
 * A long press on a screenshot slot opens a picker under a request code; onActivityResult records
 * the chosen file under that code in reqCode2ImgPath, and uploadAnyPic posts every recorded file
 * of the current category on a worker thread, with fileHandler finishing on the main thread.
 * Opening another screen sets isJumpToOtherUI, so onResume fetches the details again.
 */
package com.syrodex.task;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.syrodex.photo.CompressImageUtils;
import com.syrodex.photo.CropHelper;
import com.syrodex.photo.CropParams;
import com.syrodex.shensu.PostShensuActivity;
import com.syrodex.user.MsgDetailActivity;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;
import com.syrodex.widget.album.ImageUtils;
import com.syrodex.widget.album.LocalImageHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskProgressActivity extends CommonActivity implements View.OnClickListener, View.OnLongClickListener{
	/**
	 * Four of these endpoints are picked per picture category through picType2Url in initHashMap;
	 * the others serve cancelling the order and fetching its details.
	 */
	private final String accept_goods_url = "http://203.0.113.1/index.php?m=home&c=index&a=uploaderecomentpic";
	private final String goods_url = "http://203.0.113.1/index.php?m=home&c=index&a=uploadegoospic";
	private final String shop_url = "http://203.0.113.1/index.php?m=home&c=index&a=uploadeshoppic";
	private final String chat_url = "http://203.0.113.1/index.php?m=home&c=index&a=uploadesaywordpic";
	private final String cancel_order_url = "http://203.0.113.1/index.php?m=home&c=index&a=cancelOrder";
	private final String order_detail_url = "http://203.0.113.1/index.php?m=home&c=index&a=getuserorder";
	private final String pic_replace_url = "http://203.0.113.1/index.php?m=home&c=index&a=replacepic";
	private String shopUserId = null; 		// 店家的ID
	private String orderid = null; 			// 任务的订单号
	/**
	 * Parsed from the "order" intent extra, and stays null if that fails; it is passed on as a
	 * string to OrderTakeActivity and ViewTaskDetailActivity.
	 */
	private JSONObject order = null; 		// 这是一个相对完整的订单对象
	/**
	 * The "data" object of the latest detail response, replaced on every updateUI call.
	 */
	private JSONObject orderDetail = null;	// 这里面是订单的详细信息
	private RelativeLayout attachgoods_container;
	/**
	 * Read from the intent; in this class only Constants.Task_JD changes the icon, and the value
	 * is passed on to the screens opened from here.
	 */
	private int task_type = 0;				// 3:京东
	private Button btn_operate_task;
	private Button btn_shensu_task;
	private Button btn_cancel_task;
	private ImageView iv_task_icon;
	private TextView tv_title;
	/**
	 * 1 enables the accept-goods button and canUploadReviewClip; any other value locks both review
	 * slots and that button.
	 */
	private int com_canclick;
	/**
	 * Order state from the server, 0 to 5, as labelled in updateUI; it decides which slots are
	 * locked, which step is marked and how tall the blue line is.
	 */
	private int orderState; 
	private Dialog dlgPopWin;				// 取消订单的对话框
	private View dlgView;
	private String missionpic;
	private View vLine;						// 单据的主分割线
	private View v_line_blue; 				// 蓝颜色的分割线
	/**
	 * Heights in dp, indexed by state group in updateLine; updateLine swaps in a larger set once
	 * attached goods exist.
	 */
	private int[] blueLineH = {130, 400, 555, 700};			// 蓝颜色分割线的最大高度
	/**
	 * Server times arrive in seconds and are multiplied by 1000 before being formatted with this
	 * pattern; it is used only from updateUI on the main thread.
	 */
	SimpleDateFormat timeF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Set from the attachgoods array length in updateUI; it decides how many of btn_shops_5..8
	 * stay visible and which blue-line heights apply.
	 */
	private int attachGoodsCount = 0; 		// 附加商品的数量
	/**
	 * Request codes 101-103 (goods), 104-107 (shop), 1041/1051/1061/1071 (attached goods), 108-109
	 * (chat) and 110-111 (review) identify screenshot slots; these maps share that key set.
	 */
	private HashMap<Integer, Integer> reqCode2ImgResId = null; 	// 哪一个按键要上传哪一个图片
	/**
	 * Filled by onActivityResult with local file paths and read by buildExtraParams and
	 * afterUploadPic; nothing removes entries, so earlier picks stay included.
	 */
	private HashMap<Integer, String> reqCode2ImgPath = null; 	// requestCode和图片路径的映射关系
	/**
	 * Maps a request code to its category, which is both the multipart field name and the key for
	 * the endpoint in picType2Url.
	 */
	private HashMap<Integer, String> hmPicBelongs = null; 		// 上传的图片是属于哪一个分类的
	private HashMap<String, Integer> picTag2ImgResId = null; 	// 图片的标识和按钮的ID 之间的映射关系
	private HashMap<Integer, String> reqCode2ImgName = null; 	// 每一个请求对应的图片名称
	private HashMap<String, String> picType2Url = null;
	private String cancelOrderReson = "其他"; 			// 取消订单的原因
	private String cancelOrderReasonIndex = "1";  		// 取消订单原因标识
	private boolean compress = true; 					// 是否要对图片进行压缩操作
	/**
	 * Request codes consumed in order against the files returned for request code 2: file i goes
	 * to the slot of remainedImgs[i].
	 */
	private ArrayList<Integer> remainedImgs = new ArrayList<Integer>();
	/**
	 * Position of the long-pressed slot within its category, set by onLongClick before the picker
	 * opens.
	 */
	private int replacePicIndex = 0; 					// 替换截图的索引,即第几张图
	private boolean isReplace = false;
	/**
	 * Set when another screen is started from onClick, so that onResume reloads the order once on
	 * return.
	 */
	private boolean isJumpToOtherUI = false; 			// 跳转到其他界面后返回时刷新订单
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        // A window feature has to be requested before setContentView adds content; the platform
        // throws if it comes later.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.task_progress_layout);
        init();
	}	
	
	private void init(){
		// Without a logged-in user init returns at once, so no listeners, dialog, maps or detail
		// request are set up.
		JSONObject jsonUserFull = SyrodexApplication.getSharedApplication().getLoginUserJSON();
		if (jsonUserFull == null){
			return ;
		} else {
			userJson = Utils.getJSONObjectInJSON(jsonUserFull, "data");
		}
		Intent intent = this.getIntent();
		// A missing or malformed extra makes the JSONObject constructor throw; the catch leaves
		// order and orderid null, and every request then sends a null orderid.
		String orderTmp = intent.getStringExtra("order");
		try {
			order = new JSONObject(orderTmp);
			orderid = Utils.getStringValueInJSON(order, "orderid");
		} catch (Exception e) {
			e.printStackTrace();
		}
		attachgoods_container = (RelativeLayout) this.findViewById(R.id.attachgoods_container);
		task_type = intent.getIntExtra("task_type", 0);
		btn_operate_task = (Button) this.findViewById(R.id.btn_operate_task);
		btn_shensu_task = (Button) this.findViewById(R.id.btn_shensu_task);
		btn_cancel_task = (Button) this.findViewById(R.id.btn_cancel_task);
		iv_task_icon = (ImageView) this.findViewById(R.id.iv_task_icon);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText(getTaskName(task_type) + "详情");
		if (task_type == Constants.Task_JD){
			iv_task_icon.setBackgroundResource(R.drawable.jd_icon);
		}
		// Views missing from the layout are skipped, so the same lists work for layouts that lack
		// some buttons.
		int[] resIds = { R.id.btn_return, R.id.btn_operate_task, R.id.btn_shensu_task, R.id.btn_cancel_task, 
				R.id.btn_accept_goods, R.id.btn_contact_seller, R.id.btn_view_task_detail };
		View v = null;
		for (int resId : resIds) {
			v = this.findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		// Long presses open the picker for a slot, including the four attached-goods slots
		// btn_shops_5..8.
		int[] res2Ids = { R.id.btn_goods_1, R.id.btn_goods_2, R.id.btn_goods_3,
				R.id.btn_shops_1, R.id.btn_shops_2, R.id.btn_shops_3, R.id.btn_shops_4, 
				R.id.btn_shops_5, R.id.btn_shops_6, R.id.btn_shops_7, R.id.btn_shops_8,
				R.id.btn_chat_1, R.id.btn_chat_2, 
				R.id.btn_review_clip_1, R.id.btn_review_clip_2 };
		for (int res2Id : res2Ids){
			v = this.findViewById(res2Id);
			if (v != null) {
				v.setOnLongClickListener(this);
			}
		}
		vLine = this.findViewById(R.id.v_line);
		v_line_blue = this.findViewById(R.id.v_line_blue);
		// The maps must exist before the detail response reaches updateUI, because setImageToUI
		// there reads picTag2ImgResId.
		initDialog();
		initHashMap();
		obtainOrderDetail();
	}
	
	/**
	 * 让所有的能点击的UI都不可单击和长按事件
	 */
	private void diableAllButtons(){
		// Turns off both click and long click; btn_shops_5..8 are not in this list and keep their
		// current state.
		int[] disableIds = { R.id.btn_goods_1, R.id.btn_goods_2, R.id.btn_goods_3,
				R.id.btn_shops_1, R.id.btn_shops_2, R.id.btn_shops_3, R.id.btn_shops_4, 
				R.id.btn_chat_1, R.id.btn_chat_2, 
				R.id.btn_review_clip_1, R.id.btn_review_clip_2 };
		View v = null;
		for (int id : disableIds) {
			v = this.findViewById(id);
			if (v != null) {
				v.setClickable(false);
				v.setLongClickable(false);
			}
		}
	}
	
	/**
	 * 禁用部分按钮
	 * @param resIds
	 */
	private void diableUIItems(int[] resIds){
		// A null array is a no-op and ids with no view are skipped; nothing here switches a view
		// back on.
		View v = null;
		if (resIds != null){
			for (int id : resIds) {
				v = this.findViewById(id);
				if (v != null) {
					v.setClickable(false);
					v.setLongClickable(false);
				}
			}
		}
	}
	
	/**
	 * 根据当前订单的状态禁用掉部分按钮
	 * @param state
	 */
	private void diableButtonsByOrderState(int state){
		// States 0 and 1 lock only the review slots; 2 and 3 lock every goods, shop and chat slot
		// except btn_shops_5..8; 4 and 5 use diableAllButtons; any other value changes nothing.
		// These locks are never undone, so after a refresh they add to those from an earlier
		// state.
		if (state == 0){ 		// 待操作
			diableUIItems(new int[]{R.id.btn_review_clip_1, R.id.btn_review_clip_2});
		} else if (state == 1){ 	// 待返款
			diableUIItems(new int[]{R.id.btn_review_clip_1, R.id.btn_review_clip_2});
		} else if (state == 2){ 	// 发货中
			diableUIItems(new int[]{R.id.btn_goods_1, R.id.btn_goods_2, R.id.btn_goods_3,
					R.id.btn_shops_1, R.id.btn_shops_2, R.id.btn_shops_3, R.id.btn_shops_4, 
					R.id.btn_chat_1, R.id.btn_chat_2});
		} else if (state == 3){		// 已评价
			diableUIItems(new int[]{R.id.btn_goods_1, R.id.btn_goods_2, R.id.btn_goods_3,
					R.id.btn_shops_1, R.id.btn_shops_2, R.id.btn_shops_3, R.id.btn_shops_4, 
					R.id.btn_chat_1, R.id.btn_chat_2});
		} else if (state == 4 || state == 5){
			diableAllButtons();
		}
	}
	
	private void diableAllClipButtons(){
		int[] disableIds = { R.id.btn_goods_1, R.id.btn_goods_2, R.id.btn_goods_3,
				R.id.btn_shops_1, R.id.btn_shops_2, R.id.btn_shops_3, R.id.btn_shops_4, 
				R.id.btn_chat_1, R.id.btn_chat_2, 
				R.id.btn_review_clip_1, R.id.btn_review_clip_2 };
		View v = null;
		for (int id : disableIds) {
			v = this.findViewById(id);
			if (v != null) {
				v.setClickable(false);
				v.setLongClickable(false);
			}
		}
	}
	
	/**
	 * 为订单更新分割线
	 * @param orderstate 订单状态
	 */
	private void updateLine(int orderstate){
		// With attached goods the form is taller, so larger heights replace the defaults; once
		// replaced, they stay for later refreshes.
		if (attachGoodsCount > 0){
			blueLineH = new int[]{130, 450, 615, 760};
		}
		RelativeLayout tasks_container = (RelativeLayout) this.findViewById(R.id.tasks_container);
		// Measuring with UNSPECIFIED specs gives the container's full content height, including
		// the attached-goods rows just added, even before a layout pass.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		tasks_container.measure(widthSpec, heightSpec);
		int actualHeight = tasks_container.getMeasuredHeight();
		RelativeLayout.LayoutParams vline_params = (RelativeLayout.LayoutParams) vLine.getLayoutParams();
		// The main line is the content height minus dipToPx(60); for example, a measured 1500 px
		// where dipToPx(60) is 120 gives 1380 px.
		vline_params.height = actualHeight - dipToPx(60);
		vLine.setLayoutParams(vline_params);
		// State 0 uses index 0, state 1 index 1, states 2 and 3 index 2, and state 4 index 3;
		// state 5 or an unknown state leaves the blue line as it was. For example, state 2 with
		// attached goods gives dipToPx(615).
		if (orderstate == 0){
			RelativeLayout.LayoutParams vline_blue_params = (RelativeLayout.LayoutParams) v_line_blue.getLayoutParams();
			vline_blue_params.height = dipToPx(blueLineH[0]);
			v_line_blue.setLayoutParams(vline_blue_params);
		} else if (orderstate == 1){
			RelativeLayout.LayoutParams vline_blue_params = (RelativeLayout.LayoutParams) v_line_blue.getLayoutParams();
			vline_blue_params.height = dipToPx(blueLineH[1]);
			v_line_blue.setLayoutParams(vline_blue_params);
		} else if (orderstate == 2 || orderstate == 3){
			RelativeLayout.LayoutParams vline_blue_params = (RelativeLayout.LayoutParams) v_line_blue.getLayoutParams();
			vline_blue_params.height = dipToPx(blueLineH[2]);
			v_line_blue.setLayoutParams(vline_blue_params);
		} else if (orderstate == 4){
			RelativeLayout.LayoutParams vline_blue_params = (RelativeLayout.LayoutParams) v_line_blue.getLayoutParams();
			vline_blue_params.height = dipToPx(blueLineH[3]);
			v_line_blue.setLayoutParams(vline_blue_params);
		}
	}
	
	/** 
	 * 根据订单信息更新UI
	 * @param json 这是完整的订单信息 
	 */
	private void updateUI(JSONObject json){
		// Everything below reads the response's "data" object; the same object becomes
		// orderDetail.
		JSONObject orderJSON = Utils.getJSONObjectInJSON(json, "data");
		orderDetail = orderJSON;
		shopUserId = Utils.getStringValueInJSON(orderJSON, "shopuserid");
		TextView tv_money_type = (TextView) this.findViewById(R.id.tv_money_type);
		int missionpayway = Utils.getIntValueInJSON(orderJSON, "missionpayway"); // 1是平台返款  其他是用户返款
		if (missionpayway == 1){
			tv_money_type.setText("平台返款");
		} else {
			tv_money_type.setText("用户返款");
		}
		TextView tv_target_goods_desc = (TextView) this.findViewById(R.id.tv_target_goods_desc);
		String missionname = Utils.getStringValueInJSON(orderJSON, "missionname");
		String sValue = "";
		// The first round(len/3) characters are replaced by '*'. For example, 7 characters give
		// round(2.33)=2 stars plus the last 5 characters, and a single character gives 0 stars and
		// is shown unchanged.
		if (missionname != null){
			int sLen = missionname.length();
			if (sLen > 0){
				int startPos = (int) Math.round(sLen / 3.0);
				String hideCharacter = "";
				for (int i = 0; i < startPos; i++) {
					hideCharacter +="*";
				}
				sValue = hideCharacter + missionname.substring(startPos, sLen);
			}
		}
		if (sValue == null){
			sValue = "";
		}
		tv_target_goods_desc.setText(sValue);
		TextView tv_target_goods_price = (TextView) this.findViewById(R.id.tv_target_goods_price);
		String goodsprice = Utils.getStringValueInJSON(orderJSON, "goodsprice");
		tv_target_goods_price.setText(goodsprice == null ? "" : goodsprice + "元");
		String referencePrice = Utils.getStringValueInJSON(orderJSON, "referencePrice"); // 参考价格
		TextView tv_goods_price = (TextView) this.findViewById(R.id.tv_goods_price);
		tv_goods_price.setText(referencePrice == null ? "" : referencePrice + "元");
		TextView tv_target_goods_count = (TextView) this.findViewById(R.id.tv_target_goods_count);
		String goodsnum = Utils.getStringValueInJSON(orderJSON, "goodsnum");
		tv_target_goods_count.setText(goodsnum == null ? "" : goodsnum);
		TextView tv_task_requirement = (TextView) this.findViewById(R.id.tv_task_requirement);
		String missiondetail = Utils.getStringValueInJSON(orderJSON, "missiondetail");
		tv_task_requirement.setText(missiondetail == null ? "" : missiondetail); // 任务详情
		ImageView v_target_goods_icon = (ImageView) this.findViewById(R.id.v_target_goods_icon);
		String img_url = Utils.getStringValueInJSON(orderJSON, "missionpic"); 	// 主图
		missionpic = img_url;
		if (img_url != null && !img_url.equalsIgnoreCase("null") && !img_url.trim().equals("")){
			int firstPos = img_url.indexOf("/");
			
			if (img_url != null && !img_url.startsWith("file://")){
				img_url = "http://203.0.113.1/" + img_url.substring(firstPos+1);
			}
			imageLoader.displayImage(img_url, v_target_goods_icon, options, null);
		}
		// The tag holds the final URL, or the raw value when nothing was loaded.
		v_target_goods_icon.setTag(img_url);
		v_target_goods_icon.setOnClickListener(bigImgListener);
		com_canclick = Utils.getIntValueInJSON(orderJSON, "com_canclick");  // 是否可以评价 0是不可以评价  1是可以评价
		orderState = Utils.getIntValueInJSON(orderJSON, "orderstate"); 		// 当前订单处于什么样的状态
		// Passed to setTextViewBackground with a step index; states 2 and 3 both pass 3, and state
		// 5 passes none.
		final int[] stateUIResIds = {R.id.task_first_step, R.id.task_second_step, R.id.task_third_step, R.id.task_fourth_step, R.id.task_fifth_step};
		TextView return_money_way = (TextView) this.findViewById(R.id.return_money_way);
		TextView return_money_account = (TextView) this.findViewById(R.id.return_money_account);
		TextView return_money_amount = (TextView) this.findViewById(R.id.return_money_amount);
		int ordermoney = Utils.getIntValueInJSON(orderJSON, "ordermoney");
		TextView tv_task_state = (TextView) this.findViewById(R.id.tv_task_state);
		String mOrderState = "";
		// Each state sets its label and the operate/cancel button looks; state 5 also locks the
		// appeal button, and the appeal check further down skips it.
		if (orderState == 0){			// 待操作
			mOrderState = "待操作";
			setTextViewBackground(stateUIResIds, 1, R.drawable.round_blue_bg);
			btn_operate_task.setSelected(false);
			btn_operate_task.setClickable(true);
		} else if (orderState == 1){			// 待返款
			mOrderState = "待返款";
			setTextViewBackground(stateUIResIds, 2, R.drawable.round_blue_bg);
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			btn_cancel_task.setSelected(true);				// 取消按键,根据订单的状态不同而有所改变
			btn_cancel_task.setClickable(false);
		} else if (orderState == 2){			// 发货中
			mOrderState = "发货中";
			setTextViewBackground(stateUIResIds, 3, R.drawable.round_blue_bg);
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			btn_cancel_task.setSelected(true);				// 取消按键,根据订单的状态不同而有所改变
			btn_cancel_task.setClickable(false);
		} else if (orderState == 3){			// 已评价
			mOrderState = "已评价";
			setTextViewBackground(stateUIResIds, 3, R.drawable.round_blue_bg);
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			btn_cancel_task.setSelected(true);				// 取消按键,根据订单的状态不同而有所改变
			btn_cancel_task.setClickable(false);
		} else if (orderState == 4){			// 已完结
			mOrderState = "已完结";
			setTextViewBackground(stateUIResIds, 4, R.drawable.round_blue_bg);
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			btn_cancel_task.setSelected(true);				// 取消按键,根据订单的状态不同而有所改变
			btn_cancel_task.setClickable(false);
		} else if (orderState == 5){
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			btn_shensu_task.setSelected(true);
			btn_shensu_task.setClickable(false);
			btn_cancel_task.setSelected(true);				// 取消按键,根据订单的状态不同而有所改变
			btn_cancel_task.setClickable(false);
			mOrderState = "已撤销";
		}
		// Runs after the per-state button setup so the slot locks for the state are applied on top
		// of it.
		diableButtonsByOrderState(orderState);
		Button btn_accept_goods = (Button) this.findViewById(R.id.btn_accept_goods);
		Log.d("123", "com_canclick=" + com_canclick);
		// The accept button follows com_canclick on its own, so it can be enabled or disabled in
		// any state.
		if (com_canclick == 1){			// 选择接受宝贝按钮的样式
			btn_accept_goods.setSelected(false);
			btn_accept_goods.setClickable(true);
		} else {
			btn_accept_goods.setSelected(true);
			btn_accept_goods.setClickable(false);
			diableUIItems(new int[]{R.id.btn_review_clip_1, R.id.btn_review_clip_2, R.id.btn_accept_goods});
		}
		TextView task_second_step_time = (TextView) this.findViewById(R.id.task_second_step_time);
		TextView task_third_step_time = (TextView) this.findViewById(R.id.task_third_step_time);
		TextView task_fourth_step_time = (TextView) this.findViewById(R.id.task_fourth_step_time);
		TextView task_fifth_step_time = (TextView) this.findViewById(R.id.task_fifth_step_time);
		TextView tv_obtain_money = (TextView) this.findViewById(R.id.tv_obtain_money);
		
		// All four times are in seconds; a zero or missing value leaves the matching step text as
		// it is in the layout.
		long returntime = Utils.getLongValueInJSON(orderJSON, "returntime");
		long comtime = Utils.getLongValueInJSON(orderJSON, "comtime");
		long confirmtime = Utils.getLongValueInJSON(orderJSON, "confirmtime");
		long sendordertime = Utils.getLongValueInJSON(orderJSON, "sendordertime");
		// Refund details appear only once returntime is set; the account shown is the logged-in
		// user's username, not a field of the order.
		if (returntime>0){
			if (missionpayway == 1){
				return_money_way.setText("平台返款");
			} else {
				return_money_way.setText("用户返款");
			}
			String account = Utils.getStringValueInJSON(userJson, "username"); // 收款账号显示为用户名
			if (account == null) account = "";
			return_money_account.setText(account);
			return_money_amount.setText(ordermoney + "");
		}
		Calendar cal2 = Calendar.getInstance();
		if (sendordertime > 0){
			cal2.setTimeInMillis(sendordertime * 1000);
			task_second_step_time.setText(timeF.format(cal2.getTime()));
		}
		if (returntime > 0){
			cal2.setTimeInMillis(returntime * 1000);
			task_third_step_time.setText(timeF.format(cal2.getTime()));
		}
		if (comtime > 0){
			cal2 = Calendar.getInstance();
			cal2.setTimeInMillis(comtime * 1000);
			task_fourth_step_time.setText(timeF.format(cal2.getTime()));
		}
		if (confirmtime > 0){
			cal2 = Calendar.getInstance();
			cal2.setTimeInMillis(confirmtime * 1000);
			task_fifth_step_time.setText(timeF.format(cal2.getTime()));
			String commission = Utils.getStringValueInJSON(orderJSON, "commission");
			tv_obtain_money.setText(commission == null ? "" : "获得佣金" + commission);
		}
		// Appeals are allowed only while is_appealing is 0; for state 5 the lock set above stands.
		if (orderState != 5){
			int is_appealing = Utils.getIntValueInJSON(orderJSON, "is_appealing"); // 是否被申诉过。0.否，1.是
			if (is_appealing == 0){
				btn_shensu_task.setSelected(false);
				btn_shensu_task.setClickable(true);
			} else {
				btn_shensu_task.setSelected(true);
				btn_shensu_task.setClickable(false);
			}
		}
		
		tv_task_state.setText(mOrderState);
		TextView tv_task_state_desc = (TextView) this.findViewById(R.id.tv_task_state_desc);
		tv_task_state_desc.setText("任务" + mOrderState);
		TextView tv_task_num = (TextView) this.findViewById(R.id.tv_task_num);
		// This local shadows the field; the field from the intent stays what every request sends.
		String orderid = Utils.getStringValueInJSON(orderJSON, "orderid");
		tv_task_num.setText(orderid == null ? "" : orderid);
		TextView tv_buy_num = (TextView) this.findViewById(R.id.tv_buy_num);
		String accountnum = Utils.getStringValueInJSON(orderJSON, "accountnum"); 
		tv_buy_num.setText(accountnum == null ? "" : accountnum);
		TextView task_first_step_time = (TextView) this.findViewById(R.id.task_first_step_time);
		long ordertime = Utils.getLongValueInJSON(orderJSON, "ordertime"); //订单生成时间                     
		if (ordertime > 0){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(ordertime * 1000);
			task_first_step_time.setText(timeF.format(cal.getTime()));
		}
		// Each category object is paired with its slot names, in the same order as the request
		// codes in initHashMap, and is shown through picTag2ImgResId.
		JSONObject goodspic = Utils.getJSONObjectInJSON(orderJSON, "goodspic"); 		// 商品截图
		JSONObject shoppic = Utils.getJSONObjectInJSON(orderJSON, "shoppic"); 			// 店铺截图
		JSONObject saywordpic = Utils.getJSONObjectInJSON(orderJSON, "saywordpic"); 	// 聊天记录截图
		JSONObject recomentpic = Utils.getJSONObjectInJSON(orderJSON, "recomentpic"); 	// 评价截图
		String[] goodTags = { "search_result", "goods_1", "goods_2" };
		setImageToUI(goodspic, goodTags, picTag2ImgResId);
		String[] shopTags = { "shop_goods_1", "shop_goods_2", "target_goods_head", "target_goods_tail", "attach_goods_1", "attach_goods_2", "attach_goods_3", "attach_goods_4"};
		setImageToUI(shoppic, shopTags, picTag2ImgResId);
		String[] chatTags = { "chat_clip", "order_pay_clip" };
		setImageToUI(saywordpic, chatTags, picTag2ImgResId);
		String[] recomentTags = { "review_clip_1", "review_clip_2" };
		setImageToUI(recomentpic, recomentTags, picTag2ImgResId);
		//#附加商品{itemprice 商品单价       itemnum 件数      pic   商品图片组}	
		String attachgoods = Utils.getStringValueInJSON(orderJSON, "attachgoods");
		// The value is checked as text first, so both a missing key and the literal "null" skip
		// the whole attached-goods block.
		if (attachgoods != null && !attachgoods.equalsIgnoreCase("null")){
			attachgoods_container.setVisibility(View.VISIBLE);
			// Clearing first keeps a refresh from onResume from stacking a second copy of the
			// rows.
			attachgoods_container.removeAllViews();
			JSONArray jaAttachgoods = Utils.getJSONArrayInJSON(orderJSON, "attachgoods");
			attachGoodsCount = jaAttachgoods.length();
			JSONObject jsonAttachGood = null;
			for (int i = 0; i < attachGoodsCount; i++) {
				try {
					jsonAttachGood = jaAttachgoods.getJSONObject(i);
					//1. 动态添加附加商品标题:###  id:10000+attach_good_index
					TextView tv_label = new TextView(this);
					// Ids for item i: title 10000+i, image 10010+i, price label 10100+i, price
					// 10200+i, count label 10300+i, count 10400+i. Every later rule refers to
					// these, so they must stay in step.
					tv_label.setId(10000+i);
					tv_label.setGravity(Gravity.LEFT);
					tv_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					tv_label.setTextColor(Color.parseColor("#666666"));
					tv_label.setText("附加商品" + (i+1));
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.leftMargin = dipToPx(10);
					params.topMargin = dipToPx(10);
					// Items after the first are placed below the previous item's image; for
					// example, item 2's title 10002 goes below image 10011.
					if (i > 0){
						params.addRule(RelativeLayout.BELOW, 10010+i-1);
					}
					attachgoods_container.addView(tv_label, params);
					//2. 动态添加图片  id:10010+attach_good_index    
					ImageView ivAttachGoods = new ImageView(this);
					ivAttachGoods.setId(10010+i);
					RelativeLayout.LayoutParams params_2 = new RelativeLayout.LayoutParams(dipToPx(80), dipToPx(80));
					params_2.topMargin = dipToPx(5);
					params_2.addRule(RelativeLayout.ALIGN_LEFT, 10000+i);
					params_2.addRule(RelativeLayout.BELOW, 10000+i);
					String picUrl = Utils.getStringValueInJSON(jsonAttachGood, "pic");
					if (picUrl != null && !picUrl.equalsIgnoreCase("null") && !picUrl.trim().equals("")){
						int firstPos2 = picUrl.indexOf("/");
						
						if (picUrl != null && !picUrl.startsWith("file://")){
							picUrl = "http://203.0.113.1/" + picUrl.substring(firstPos2+1);
						}
						imageLoader.displayImage(picUrl, ivAttachGoods, options, null);
					}
					Log.d("123", "picUrl=" + picUrl);
					ivAttachGoods.setTag(picUrl);
					ivAttachGoods.setOnClickListener(bigImgListener);
					attachgoods_container.addView(ivAttachGoods, params_2);
					//3. 动态添加label，商品价格  id:10100+attach_good_index
					TextView tv_price_label = new TextView(this);
					tv_price_label.setId(10100+i);
					tv_price_label.setGravity(Gravity.LEFT);
					tv_price_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv_price_label.setTextColor(Color.parseColor("#666666"));
					tv_price_label.setText("商品价格:");
					RelativeLayout.LayoutParams params_3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params_3.leftMargin = dipToPx(10);
					params_3.addRule(RelativeLayout.RIGHT_OF, 10010+i);
					params_3.addRule(RelativeLayout.ALIGN_TOP, 10010+i);
					attachgoods_container.addView(tv_price_label, params_3);
					// 4. 动态添加商品的价格  id:10200+attach_good_index
					TextView tv_price = new TextView(this);
					tv_price.setId(10200+i);
					tv_price.setGravity(Gravity.LEFT);
					tv_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv_price.setTextColor(Color.parseColor("#0594E6"));
					String itemprice = Utils.getStringValueInJSON(jsonAttachGood, "itemprice");
					tv_price.setText(itemprice + "元");
					RelativeLayout.LayoutParams params_4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params_4.leftMargin = dipToPx(5);
					params_4.addRule(RelativeLayout.RIGHT_OF, 10100+i);
					params_4.addRule(RelativeLayout.ALIGN_TOP, 10100+i);
					attachgoods_container.addView(tv_price, params_4);
					
					// 5. 动态添加件数标签  id:10300+attach_good_index
					TextView tv_num_label = new TextView(this);
					tv_num_label.setId(10300+i);
					tv_num_label.setGravity(Gravity.LEFT);
					tv_num_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv_num_label.setTextColor(Color.parseColor("#666666"));
					tv_num_label.setText("件数:");
					RelativeLayout.LayoutParams params_5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params_5.addRule(RelativeLayout.ALIGN_LEFT, 10100+i);
					params_5.addRule(RelativeLayout.BELOW, 10100+i);
					attachgoods_container.addView(tv_num_label, params_5);
					// 6. 动态添加件数  id:10400+attach_good_index
					TextView tv_num = new TextView(this);
					tv_num.setId(10400+i);
					tv_num.setGravity(Gravity.LEFT);
					tv_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv_num.setTextColor(Color.parseColor("#0594E6"));
					String itemnum = Utils.getStringValueInJSON(jsonAttachGood, "itemnum");
					tv_num.setText(itemnum);
					RelativeLayout.LayoutParams params_6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params_6.leftMargin = dipToPx(5);
					params_6.addRule(RelativeLayout.RIGHT_OF, 10300+i);
					params_6.addRule(RelativeLayout.ALIGN_TOP, 10300+i);
					attachgoods_container.addView(tv_num, params_6);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
			// 在最后添加提示信息:注：附加商品必须在店内铺找到,并一起拍下
			TextView tv_notice_desc = new TextView(this);
			tv_notice_desc.setId(10109);
			tv_notice_desc.setGravity(Gravity.LEFT);
			tv_notice_desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv_notice_desc.setTextColor(Color.parseColor("#666666"));
			tv_notice_desc.setText("注:附加商品必须在店内铺找到,并一起拍下");
			RelativeLayout.LayoutParams params_7 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The notice is placed under the last item's image; with 3 items that is id 10012.
			int ivLastId = 10010+attachGoodsCount-1;
			params_7.addRule(RelativeLayout.ALIGN_LEFT, ivLastId);
			params_7.addRule(RelativeLayout.BELOW, ivLastId);
			attachgoods_container.addView(tv_notice_desc, params_7);
			
			
		}
		
		// 在没有附加商品的时候隐藏按钮部分
		if (attachGoodsCount == 0){
			View v = null;
			int[] hideIds = { R.id.btn_shops_5, R.id.btn_shops_6, R.id.btn_shops_7, R.id.btn_shops_8 };
			for (int id : hideIds){						// 在没有截图留样的时候隐藏按键部分
				v = this.findViewById(id);
				if (v != null){
					v.setVisibility(View.GONE);
				}
			}
		} else if (attachGoodsCount == 1){
			View v = null;
			int[] hideIds = { R.id.btn_shops_7, R.id.btn_shops_8 };
			for (int id : hideIds){						// 在没有截图留样的时候隐藏按键部分
				v = this.findViewById(id);
				if (v != null){
					v.setVisibility(View.GONE);
				}
			}
		}
		// Runs last so the measurement in updateLine includes the rows built above.
		updateLine(orderState);
	}
	
	private void initHashMap(){
		// Each map is built only while null, so calling this again keeps the existing maps and the
		// paths already recorded.
		if (reqCode2ImgResId == null){
			reqCode2ImgResId = new HashMap<Integer, Integer>();
			reqCode2ImgResId.put(101, R.id.btn_goods_1);
			reqCode2ImgResId.put(102, R.id.btn_goods_2);
			reqCode2ImgResId.put(103, R.id.btn_goods_3);
			reqCode2ImgResId.put(104, R.id.btn_shops_1);
			reqCode2ImgResId.put(105, R.id.btn_shops_2);
			reqCode2ImgResId.put(106, R.id.btn_shops_3);
			reqCode2ImgResId.put(107, R.id.btn_shops_4);
			// The attached-goods slots use the four-digit codes 1041, 1051, 1061 and 1071,
			// distinct from the 101-111 range.
			reqCode2ImgResId.put(1041, R.id.btn_shops_5);
			reqCode2ImgResId.put(1051, R.id.btn_shops_6);
			reqCode2ImgResId.put(1061, R.id.btn_shops_7);
			reqCode2ImgResId.put(1071, R.id.btn_shops_8);
			reqCode2ImgResId.put(108, R.id.btn_chat_1);
			reqCode2ImgResId.put(109, R.id.btn_chat_2);
			reqCode2ImgResId.put(110, R.id.btn_review_clip_1);
			reqCode2ImgResId.put(111, R.id.btn_review_clip_2);
		}
		if (reqCode2ImgName == null){
			reqCode2ImgName = new HashMap<Integer, String>();
			// These names are sent as picname[k] next to each uploaded file, and they match the
			// keys of picTag2ImgResId.
			reqCode2ImgName.put(101, "search_result");
			reqCode2ImgName.put(102, "goods_1");
			reqCode2ImgName.put(103, "goods_2");
			reqCode2ImgName.put(104, "shop_goods_1");
			reqCode2ImgName.put(105, "shop_goods_2");
			reqCode2ImgName.put(106, "target_goods_head");
			reqCode2ImgName.put(107, "target_goods_tail");
			reqCode2ImgName.put(1041, "attach_goods_1");
			reqCode2ImgName.put(1051, "attach_goods_2");
			reqCode2ImgName.put(1061, "attach_goods_3");
			reqCode2ImgName.put(1071, "attach_goods_4");
			reqCode2ImgName.put(108, "chat_clip");
			reqCode2ImgName.put(109, "order_pay_clip");
			reqCode2ImgName.put(110, "review_clip_1");
			reqCode2ImgName.put(111, "review_clip_2");
		}
		if (reqCode2ImgPath == null){
			reqCode2ImgPath = new HashMap<Integer, String>();
		}
		if (picTag2ImgResId == null){
			// The reverse direction of reqCode2ImgName: from a picture name in the response to the
			// slot that displays it.
			picTag2ImgResId = new HashMap<String, Integer>();
			picTag2ImgResId.put("search_result", R.id.btn_goods_1);
			picTag2ImgResId.put("goods_1", R.id.btn_goods_2);
			picTag2ImgResId.put("goods_2", R.id.btn_goods_3);
			picTag2ImgResId.put("shop_goods_1", R.id.btn_shops_1);
			picTag2ImgResId.put("shop_goods_2", R.id.btn_shops_2);
			picTag2ImgResId.put("target_goods_head", R.id.btn_shops_3);
			picTag2ImgResId.put("target_goods_tail", R.id.btn_shops_4);
			picTag2ImgResId.put("attach_goods_1", R.id.btn_shops_5);
			picTag2ImgResId.put("attach_goods_2", R.id.btn_shops_6);
			picTag2ImgResId.put("attach_goods_3", R.id.btn_shops_7);
			picTag2ImgResId.put("attach_goods_4", R.id.btn_shops_8);
			picTag2ImgResId.put("chat_clip", R.id.btn_chat_1);
			picTag2ImgResId.put("order_pay_clip", R.id.btn_chat_2);
			picTag2ImgResId.put("review_clip_1", R.id.btn_review_clip_1);
			picTag2ImgResId.put("review_clip_2", R.id.btn_review_clip_2);
		}
		if (hmPicBelongs == null){
			hmPicBelongs = new HashMap<Integer, String>();
			hmPicBelongs.put(101, "goodspic"); 		// json对应的名称			
			hmPicBelongs.put(102, "goodspic");		// json对应的名称	
			hmPicBelongs.put(103, "goodspic"); 		// json对应的名称	
			hmPicBelongs.put(104, "shoppic");      	// json对应的名称				
			hmPicBelongs.put(105, "shoppic");      	// json对应的名称						
			hmPicBelongs.put(106, "shoppic");      	// json对应的名称					
			hmPicBelongs.put(107, "shoppic");      	// json对应的名称					
			hmPicBelongs.put(1041, "shoppic");      	// json对应的名称		
			hmPicBelongs.put(1051, "shoppic");      	// json对应的名称		
			hmPicBelongs.put(1061, "shoppic");      	// json对应的名称		
			hmPicBelongs.put(1071, "shoppic");      	// json对应的名称		
			hmPicBelongs.put(108, "saywordpic");				
			hmPicBelongs.put(109, "saywordpic");				
			hmPicBelongs.put(110, "recomentpic");                         
			hmPicBelongs.put(111, "recomentpic");
			// Codes 201-204 name a category without any slot; they only take part when
			// uploadAnyPic gathers all codes of a category.
			hmPicBelongs.put(201, "goodspic");  	// 宝贝截图
			hmPicBelongs.put(202, "shoppic");		// 店铺留样
			hmPicBelongs.put(203, "saywordpic");	// 聊天截图
			hmPicBelongs.put(204, "recomentpic");	// 好评截图
		}
		if (picType2Url == null){
			// The review category goes to accept_goods_url; every other category has its own
			// upload endpoint.
			picType2Url = new HashMap<String, String>();
			picType2Url.put("goodspic", goods_url);
			picType2Url.put("shoppic", shop_url);
			picType2Url.put("saywordpic", chat_url);
			picType2Url.put("recomentpic", accept_goods_url);
		}
	}
	
	private void initDialog(){
		dlgView = View.inflate(this, R.layout.dialog_cancel_order, null);
		dlgPopWin = new Dialog(this, R.style.simple_dialog);
		int[] popbtnIds = { R.id.btn_not_found_goods, R.id.btn_not_do_it, R.id.btn_other_reason, R.id.btn_cancel };
		View popBtn = null;
		for (int btnId : popbtnIds){
			popBtn = dlgView.findViewById(btnId);
			if (popBtn != null){
				popBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int id = v.getId();
						// Each reason stores its text and its index "1", "2" or "3" before calling
						// cancelOrder, because getOrderParams reads cancelOrderReasonIndex when
						// the request is built; only the index is sent.
						if (id == R.id.btn_not_found_goods){	// 找不到商品
							cancelOrderReson = "找不到商品";
							cancelOrderReasonIndex = "1";
							cancelOrder();
							dlgPopWin.dismiss();
						} else if (id == R.id.btn_not_do_it){	// 不想做了
							cancelOrderReson = "不想做了";
							cancelOrderReasonIndex = "2";
							cancelOrder();
							dlgPopWin.dismiss();
						} else if (id == R.id.btn_other_reason){	// 其他原因
							cancelOrderReson = "其他原因";
							cancelOrderReasonIndex = "3";
							cancelOrder();
							dlgPopWin.dismiss();
						} else if (id == R.id.btn_cancel){
							dlgPopWin.dismiss();
						}
					}
				});
			}
		}
		// A tap on the dialog's root view, outside the buttons, closes it without cancelling.
		dlgView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlgPopWin.dismiss();
			}
		});
		dlgPopWin.setContentView(dlgView);
		// The window's own attribute object is changed in place so the dialog covers the screen
		// below the status bar.
		ViewGroup.LayoutParams lay = dlgPopWin.getWindow().getAttributes();        
		setParams(lay);
		dlgPopWin.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only the first back event closes the dialog and is consumed; repeats from a held
				// key fall through.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					dialog.dismiss();
					return true;
				}else{
					return false;
				}
			}
		});
	}
	
	private void setParams(ViewGroup.LayoutParams lay) {        
		DisplayMetrics dm = new DisplayMetrics();        
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);        
		Rect rect = new Rect();        
		View view = this.getWindow().getDecorView();        
		view.getWindowVisibleDisplayFrame(rect);        
		// Screen height minus the top of the visible frame; for example, 1920 with rect.top 72
		// gives 1848 px.
		lay.height = dm.heightPixels - rect.top;
		lay.width = dm.widthPixels;        
	}
	
	private void showCancelDialog(){
		// Each call flips the dialog between shown and hidden.
		if (dlgPopWin.isShowing()){
			dlgPopWin.dismiss();
		} else {
			dlgPopWin.show();
		}
	}
	
	// 在返回图像路径的时候上传图片
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is the multi-pick path: files come from the LocalImageHelper singleton
		// and are paired by position with remainedImgs, so any file beyond the size of
		// remainedImgs is ignored. For example, 3 files against 2 codes fill 2 slots.
		if (requestCode == 2){
			if (LocalImageHelper.getInstance().isResultOk()) {
                // The flag is reset first, so a later result does not process the same selection
                // again.
                LocalImageHelper.getInstance().setResultOk(false);
                // 获取选中的图片
                List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
                int imageSize = files.size();
                for (int i = 0; i < imageSize && i < remainedImgs.size(); i++) {
                	int reqCode = remainedImgs.get(i);
                	int resId = reqCode2ImgResId.get(reqCode);
                	Uri originUri = Uri.parse(files.get(i).getOriginalUri());
                	Uri uri = originUri;
                	// With compress on, the picked image is resolved to an absolute path,
                	// compressed into a new URI, and that compressed file's path is what gets
                	// recorded and uploaded.
                	if (compress) {
	                    originUri = Uri.parse(ImageUtils.getAbsoluteImagePath(this, originUri));
	            		CropParams compressParams = new CropParams(this);
	            		compressParams.compress = compress;
	            		compressParams.uri = originUri;
	            		
	            		Uri compressUri = CropHelper.generateCompressUri();
	            		CompressImageUtils.compressImageFile(compressParams, originUri, compressUri);
	            		uri = compressUri;
                	}
            		ImageView ivShow = (ImageView) this.findViewById(resId);
            		ImageLoader.getInstance().displayImage(files.get(i).getThumbnailUri(), new ImageViewAware(ivShow), 
            				options, null, null);
                	if (compress) {
                		Log.d("123", "uri.getPath()=" + uri.getPath());
                		reqCode2ImgPath.put(reqCode, uri.getPath()); 
                	} else {
                		reqCode2ImgPath.put(reqCode, ImageUtils.getAbsoluteImagePath(this, uri)); 
                	}
                }
                files.clear();
            }
			// Runs whether or not the result was OK, so a stale selection never carries into the
			// next pick.
			LocalImageHelper.getInstance().getCheckedItems().clear();
		} else if (data != null) {
			Uri imgUri = data.getData();
			if (imgUri != null){
				// requestCode must be one of the slot codes: get() returns null for any other
				// code, and unboxing that null into resId throws.
				reqCode2ImgPath.put(requestCode, imgUri.getPath());
				int resId = reqCode2ImgResId.get(requestCode);
				ImageView ivShow = (ImageView) this.findViewById(resId);
				imageLoader.displayImage("file://" + imgUri.getPath(), ivShow, options, null);
			}
		}
		// Runs for every result, including a cancelled pick; it stops early only while no path has
		// been recorded yet.
		uploadAnyPic();
	}
	
	private void afterCancelOrder(JSONObject data){
    	// handleData runs on the response first, then the screen closes, so the order is left
    	// whatever the server answered.
    	super.handleData(data);
    	this.finish();
    }
	
	private void cancelOrder(){
		// Failures and unparseable responses only show a toast, and the screen stays open.
		PostRequest request = new PostRequest(cancel_order_url, getOrderParams(), new ResponseListener<String>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(TaskProgressActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String result) {
				Log.d("123", "cancel_order_url=" + cancel_order_url + ",result=" + result);
				try {
					JSONObject data = new JSONObject(result);
					afterCancelOrder(data);
				} catch(Exception e){
					Toast.makeText(TaskProgressActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				}
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	 private Map<String, String> getOrderParams() {
	        Map<String, String> inputParams = new HashMap<String, String>();
	        // The reason index comes from the dialog button that triggered the call.
	        inputParams.put("orderid", orderid);
	        inputParams.put("api_username", "YOUR_API_USERNAME");
			inputParams.put("api_password", "YOUR_API_PASSWORD");
	        inputParams.put("cancelreason", cancelOrderReasonIndex);
	        Log.d("123", "getOrderParams orderid=" + orderid + ",cancelreason=" + cancelOrderReasonIndex);
	        return inputParams;
	    }
	 
	 private void uploadPicture(String uploadMsg, final int[] keys, final String fileParam, final String uploadUrl){
	        // The progress indicator opens on the calling thread; the worker only posts a Message,
	        // and fileHandler closes the indicator on the main thread.
	        showProgress(uploadMsg);
	        new Thread(){
	    		@Override
	    		public void run() {
	    			Map<String, String> inputInfo = getNormalParams();
					Map<String, String> fileInfo = new HashMap<String, String>();
					// Fills the file map and the picname[k] fields from the recorded paths of the
					// given codes; with keys null nothing is added.
					buildExtraParams(fileInfo, inputInfo, keys, fileParam, "picname");
	    			JSONObject resultInfo = Utils.postInfoWithFile(uploadUrl, inputInfo, fileInfo);
	    			Message msg = Message.obtain();
	   				// The outcome is sent as Upload_Pic_OK or Upload_Pic_Fail, with the parsed
	   				// result as msg.obj.
	   				if (Utils.isSuccessful(resultInfo)){
	   					msg.what = Constants.Upload_Pic_OK;
	   				} else {
	   					msg.what = Constants.Upload_Pic_Fail;
	   				}
	   				msg.obj = resultInfo;
	   				fileHandler.sendMessage(msg);
	    		}
	    	}.start();
	 }
	 
	 private void uploadAnyPic(){
		 if (reqCode2ImgPath.size() == 0){
			 return ;
		 }
        // The category of currentReqCode decides which field name, which codes and which endpoint
        // are used.
        String fileParam = hmPicBelongs.get(currentReqCode); 	
        ArrayList<Integer> keyList = new ArrayList<Integer>();
        Set<Integer> hmKeys = hmPicBelongs.keySet();
        // Every code of the same category is gathered, including the 201-204 codes; for shoppic
        // that is 104-107, 1041-1071 and 202. keySet order is not defined, so neither is the order
        // of the codes.
        for (int hmKey : hmKeys){
        	String hmValue = hmPicBelongs.get(hmKey);
        	if (fileParam != null && fileParam.equalsIgnoreCase(hmValue)){
        		keyList.add(hmKey);
        	}
        }
        int[] keys = null;
        int len = keyList.size();
        // With no matching code, keys stays null and the upload goes out with no file fields.
        if (len > 0){
        	keys = new int[len];
        	for (int i=0; i<len; i++) {
				keys[i] = keyList.get(i);
			}
        }
    	keyList.clear();
        String uploadUrl = picType2Url.get(fileParam);
        uploadPicture("上传图片中...", keys, fileParam, uploadUrl);
	 }
	 
		private void buildExtraParams(Map<String, String> fileInfo, Map<String, String> inputInfo, int[] keys, String paramName, String paramTagName) {
			if (keys == null || paramName == null || paramTagName == null){
				return ;
			}
			if (fileInfo == null){
				fileInfo = new HashMap<String, String>();
			}
			int len = keys.length;
			String paramValue = null;
			int k = 0;
			// k counts only codes that have a recorded path, so indices stay dense. For example,
			// keys 101, 102, 103 with paths only for 101 and 103 give goodspic[0] and
			// picname[0]=search_result, then goodspic[1] and picname[1]=goods_2.
			for (int i=0; i<len; i++){
				paramValue = reqCode2ImgPath.get(keys[i]);
				if (paramValue != null){
					fileInfo.put(paramName + "[" + k + "]", paramValue);
					inputInfo.put(paramTagName + "[" + k + "]", reqCode2ImgName.get(keys[i])); 
					k++;
				}
			}
		}
	 
	 private Map<String, String> getPictureParams() {
	        Map<String, String> inputParams = new HashMap<String, String>();
			inputParams.put("api_username", "YOUR_API_USERNAME");
			inputParams.put("api_password", "YOUR_API_PASSWORD");
			inputParams.put("orderid", orderid);
			inputParams.put("pictype", hmPicBelongs.get(currentReqCode));
			String picType = hmPicBelongs.get(currentReqCode);
			if (orderDetail != null){
				String pictures = Utils.getStringValueInJSON(orderDetail, picType);
				if (pictures != null && !pictures.trim().equals("")){
					String[] originPics = pictures.split(",");
					int oLen = originPics.length;
					int k = 0;
					for (int i=0; i<oLen; i++){
						if (i == replacePicIndex){
							continue;
						} else {
							inputParams.put("oldpics[" + k +"]", originPics[i]);
							k++;
						}
					}
				}
			}
	        return inputParams;
	    }
	 
	 private Map<String, String> getNormalParams() {
	        Map<String, String> inputParams = new HashMap<String, String>();
	        // The user id comes from the login JSON read in init.
	        inputParams.put("userid", Utils.getStringValueInJSON(userJson, "id"));
			inputParams.put("orderid", orderid);
			inputParams.put("api_username", "YOUR_API_USERNAME");
			inputParams.put("api_password", "YOUR_API_PASSWORD");
	        return inputParams;
	    }
	 
	 private void afterUploadPic(JSONObject data) {
		    // handleData runs first, then every recorded local path is drawn again into its slot.
		    handleData(data);
	    	// 显示图像
	    	Set<Integer> reqCodes = reqCode2ImgPath.keySet();
	    	int resId = 0;
	    	ImageView ivShow = null;
	    	String imgPath = null;
	    	// Each recorded code is looked up in reqCode2ImgResId, so it must be a slot code.
	    	for (int reqCode : reqCodes) {
	    		resId = reqCode2ImgResId.get(reqCode);
	    		ivShow = (ImageView) this.findViewById(resId);
	    		imgPath = reqCode2ImgPath.get(reqCode);
	    		ImageLoader.getInstance().displayImage("file://" + imgPath, new ImageViewAware(ivShow), options, null, null);
	    	}
	 }
	 
	 /**
	  * Built during construction on the main thread, so messages from the upload thread are
	  * handled there.
	  */
	 private Handler fileHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				JSONObject data = null;
	   			// Both outcomes close the progress dialog; success redraws the slots, failure goes
	   			// to handleError with -1.
	   			if (msg.what == Constants.Upload_Pic_OK){
					closeProgressDialog();
					data = (JSONObject) msg.obj;
					afterUploadPic(data);
	   			} else if (msg.what == Constants.Upload_Pic_Fail){
					closeProgressDialog();
					data = (JSONObject) msg.obj;
					handleError(data, -1);
	   			}
				super.handleMessage(msg);
			};
		};
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return){
			finish();
		} else if (id == R.id.btn_operate_task){		// 操作任务						
			// Set before starting the screen so the order is refetched when this activity resumes.
			isJumpToOtherUI = true;
		  	
			Intent intent = new Intent(this, OrderTakeActivity.class);
			intent.putExtra("task_id", orderid);
			intent.putExtra("missionpayway", Utils.getIntValueInJSON(order, "missionpayway"));
			intent.putExtra("order", order.toString());
			intent.putExtra("task_type", task_type);
			startActivity(intent);
		} else if (id == R.id.btn_shensu_task){		// 申诉
			isJumpToOtherUI = true;
				
			Intent intent = new Intent(this, PostShensuActivity.class);
			intent.putExtra("orderid", orderid);
			startActivity(intent);
		} else if (id == R.id.btn_cancel_task) 		// 撤销
		{
			showCancelDialog();
		} else if (id == R.id.btn_accept_goods){					// 接受宝贝:上传邀请复评截图          
			// Only opens the review screen when com_canclick is 1; otherwise the tap does nothing.
			if (canUploadReviewClip()){
				isJumpToOtherUI = true; 
				Intent intent = new Intent(this, TaskReviewActivity.class);
				intent.putExtra("orderid", orderid);
				startActivity(intent);
			}
		} else if (id == R.id.v_target_goods_icon){
			Intent intent = new Intent(this, TaskBigImage.class);
			intent.putExtra("imgUrl", missionpic);
			intent.putExtra("index", -1);
			startActivity(intent);
		} else if (id == R.id.btn_contact_seller){
			isJumpToOtherUI = true;
			
			Intent intent = new Intent(this, MsgDetailActivity.class);
			intent.putExtra("shopUserId", shopUserId);
			startActivity(intent);
		} else if (id == R.id.btn_view_task_detail){
			isJumpToOtherUI = true;
			
			Intent intent = new Intent(this, ViewTaskDetailActivity.class);
			// A missing order is passed as a null extra.
			intent.putExtra("order", order == null ? null : order.toString());
			intent.putExtra("task_type", task_type);
			startActivity(intent);
		}
	}
	
	private boolean canUploadReviewClip(){
		return com_canclick == 1;
	}
	
	private HashMap<String, String> getOrderDetailParams() {
        HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
        params.put("orderid", orderid);
        Log.d("123", "params orderid=" + orderid);
        return params;
    }
	 
	private void obtainOrderDetail(){
	        PostRequest request = new PostRequest(order_detail_url, getOrderDetailParams(), new ResponseListener<String>() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	            	Toast.makeText(TaskProgressActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
	            }

	            @Override
	            public void onResponse(String result) {
	            	try {
	    				JSONObject data = new JSONObject(result);
	    				updateUI(data);
	    			} catch (Exception e) {
	    				Toast.makeText(TaskProgressActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
	    			}
	            }
	        });
	        VolleyUtil.getRequestQueue().add(request);
	 }
	    
    @Override
    public boolean onLongClick(View v) {
    	int id = v.getId();
    	// Each slot sets replacePicIndex to its position within its category and opens the picker
    	// with its request code, which comes back as requestCode in onActivityResult.
    	if (id == R.id.btn_goods_1){
        	isReplace = true;
    		replacePicIndex = 0;
    		openPicWindow(101);
        } else if (id == R.id.btn_goods_2){
        	isReplace = true;
    		replacePicIndex = 1;
        	openPicWindow(102);
        } else if (id == R.id.btn_goods_3){
        	isReplace = true;
    		replacePicIndex = 2;
        	openPicWindow(103);
        } else if (id == R.id.btn_shops_1){
        	isReplace = true;
    		replacePicIndex = 0;
    		openPicWindow(104);
        } else if (id == R.id.btn_shops_2){
        	isReplace = true;
    		replacePicIndex = 1;
        	openPicWindow(105);
        } else if (id == R.id.btn_shops_3){
        	isReplace = true;
    		replacePicIndex = 2;
        	openPicWindow(106);
        } else if (id == R.id.btn_shops_4){
        	isReplace = true;
    		replacePicIndex = 3;
        	openPicWindow(107);
        } else if (id == R.id.btn_shops_5){
        	isReplace = true;
    		replacePicIndex = 0;
        	openPicWindow(1041);
        } else if (id == R.id.btn_shops_6){
        	isReplace = true;
    		replacePicIndex = 1;
        	openPicWindow(1051);
        } else if (id == R.id.btn_shops_7){
        	isReplace = true;
    		replacePicIndex = 2;
        	openPicWindow(1061);
        } else if (id == R.id.btn_shops_8){
        	isReplace = true;
    		replacePicIndex = 3;
        	openPicWindow(1071);
        } else if (id == R.id.btn_chat_1){
        	isReplace = true;
    		replacePicIndex = 0;
        	openPicWindow(108);
        } else if (id == R.id.btn_chat_2){
        	isReplace = true;
    		replacePicIndex = 1;
        	openPicWindow(109);
        } else if (id == R.id.btn_review_clip_1){			
        	// Review screenshots are allowed only in states 2 and 3; any other state shows a toast
        	// instead.
        	if (orderState == 3 || orderState == 2){
    			openPicWindow(110);
        	} else {
        		Toast.makeText(this, "该订单不能确定收货和好评", Toast.LENGTH_SHORT).show();
        	}
        } else if (id == R.id.btn_review_clip_2){	
        	if (orderState == 3 || orderState == 2){
    			openPicWindow(111);
        	} else {
        		Toast.makeText(this, "该订单不能确定收货和好评", Toast.LENGTH_SHORT).show();
        	}
        }
    	// Returning false leaves the long press unconsumed.
    	return false;
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared after the request is posted, so only the first resume after another
		// screen reloads; the first resume after onCreate does not.
		if (isJumpToOtherUI){
			obtainOrderDetail();
			isJumpToOtherUI = false;
		}
	}
}
