/*
 * Shows the progress of one special-price order and lets the user attach screenshots to it. On
 * create, and again on resume after visiting certain linked screens, it fetches the order detail
 * over Volley. updateUI then fills in texts, step times, progress-line heights and button states
 * from orderstate 0 to 5. Long presses or the review path open a picker. onActivityResult stores
 * the chosen local paths in reqCode2ImgPath by request code, then uploadAnyPic posts every picture
 * in the same group on a worker thread and reports back through fileHandler. A full-screen dialog
 * picks a cancel reason and posts the cancellation. Every picture path reads the tables that
 * initHashMap fills in init.
 */
package com.syrodex.task;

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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import com.syrodex.photo.PhotoTakingDialog;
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

import org.json.JSONObject;

/**
 * 特价单进度详情页面
 */
public class TaskSpecialProgressActivity extends CommonActivity 
                                      implements OnClickListener, OnLongClickListener
{
	private final String accept_goods_url="http://203.0.113.10/index.php?m=home&c=index&a=uploaderecomentpic";
	private final String goods_url="http://203.0.113.10/index.php?m=home&c=index&a=uploadegoospic";
	private final String cancel_order_url="http://203.0.113.10/index.php?m=home&c=index&a=cancelOrder";
	private final String order_detail_url="http://203.0.113.10/index.php?m=home&c=index&a=getuserorder";
	private final String pic_replace_url="http://203.0.113.10/index.php?m=home&c=index&a=replacepic";
	private String orderid=null;
	private JSONObject order=null;
	private JSONObject orderDetail=null;
	private String shopUserId=null;
	/**
	 * Read from the launching intent, defaulting to 0; it sets the title and is passed on to the
	 * task detail screen.
	 */
	private int task_type;
	private TextView tv_title;
	private View vLine;
	private View v_line_blue;
	/**
	 * Heights in dp of the blue progress segment. updateLine picks index 0 for state 0, 1 for
	 * state 1 and 2 for states 2 and 3; state 4 uses the full grey-line length instead.
	 */
	private int[] blueLineH={138, 270, 435, 580};
	/**
	 * Cached from the last updateUI; onLongClick and canUploadReviewClip read it to decide whether
	 * review screenshots may be picked.
	 */
	private int orderState=0;
	private Button btn_operate_task;
	private Button btn_shensu_task;
	private Button btn_cancel_task;
	/**
	 * Server times arrive in seconds, so callers multiply by 1000 before formatting with this
	 * pattern.
	 */
	SimpleDateFormat timeF=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Request code to the ImageView that shows that screenshot slot; the lookups unbox the value,
	 * so a code missing here throws.
	 */
	private HashMap<Integer, Integer> reqCode2ImgResId=null;
	/**
	 * Local file paths chosen so far, keyed by request code. It is filled in onActivityResult,
	 * cleared by initHashMap, and read by viewComment, buildExtraParams and afterUploadPic.
	 */
	private HashMap<Integer, String> reqCode2ImgPath=null;
	/**
	 * Request code to the multipart field name it uploads under. Codes that share a name are sent
	 * together in one request.
	 */
	private HashMap<Integer, String> hmPicBelongs=null;
	private HashMap<Integer, String> reqCode2ImgName=null;
	/**
	 * Multipart field name to upload endpoint, looked up by uploadAnyPic with the group name from
	 * hmPicBelongs.
	 */
	private HashMap<String, String> picType2Url=null;
	/**
	 * Server picture tag to the ImageView id, passed to setImageToUI so returned pictures land in
	 * the matching slot.
	 */
	private HashMap<String, Integer> picTag2ImgResId=null;
	private Dialog dlgPopWin;
	private View dlgView;
	private String cancelOrderReson="其他";
	/**
	 * Only this index goes into the cancel request (see getOrderParams); the reason text beside it
	 * is not sent.
	 */
	private String cancelOrderReasonIndex="1";//1：找不到商品；2：不想做了；3：其他原因
	/**
	 * When true, onActivityResult writes a compressed copy of each multi-picked image and stores
	 * that copy's path for upload.
	 */
	private boolean compress=true;
	/**
	 * 用来存放上传剩余的图片的标记ID 
	 */
	private ArrayList<Integer> remainedImgs=new ArrayList<Integer>();
	/**
	 * Raw missionpic value from the server, kept before updateUI rewrites it into a full URL; the
	 * big-image viewer receives this raw value.
	 */
	private String missionpic;
	/**
	 * Created during construction on the activity's thread, so messages sent from the upload
	 * thread in uploadPicture are handled on that thread, where touching views is allowed.
	 */
	private Handler fileHandler=new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// OK carries the parsed server reply and goes to afterUploadPic; Fail passes the same
			// reply object to handleError. The progress dialog from uploadPicture is closed in
			// both branches.
			if(msg.what==Constants.Upload_Pic_OK) //success
			{
				closeProgressDialog();
				JSONObject data=(JSONObject)msg.obj;
				afterUploadPic(data);
			}
			else if(msg.what==Constants.Upload_Pic_Fail) //error
			{
				closeProgressDialog();
				JSONObject data=(JSONObject)msg.obj;
				handleError(data, -1);
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * Set before opening screens that may change the order. onResume uses it to refetch the detail
	 * once, then clears it.
	 */
	private boolean isJumpToOtherUI=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_special_progress_layout);
		init();
	}
	private void init() 
	{
		// With no logged-in user JSON, nothing below runs: no listeners are set and no detail is
		// fetched.
		JSONObject jsonUserFull=SyrodexApplication.getSharedApplication().getLoginUserJSON();
		if(jsonUserFull!=null)
		{
			userJson=Utils.getJSONObjectInJSON(jsonUserFull, "data");
			Intent intent=getIntent();
			String orderTmp=intent.getStringExtra("order");
			// If the "order" extra is missing or not valid JSON, the exception is only printed,
			// and order and orderid stay null; the detail request then carries a null orderid.
			try 
			{
				order=new JSONObject(orderTmp);
				orderid=Utils.getStringValueInJSON(order, "orderid");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			task_type=intent.getIntExtra("task_type", 0);
			btn_operate_task=(Button)findViewById(R.id.btn_operate_task);
			btn_shensu_task=(Button)findViewById(R.id.btn_shensu_task);
			btn_cancel_task=(Button)findViewById(R.id.btn_cancel_task);
			tv_title=(TextView)findViewById(R.id.tv_title);
			tv_title.setText(getTaskName(task_type)+"详情");
			
			// Plain clicks go to onClick. A view missing from the layout is skipped because of the
			// null check.
			int[] resIds=new int[]{R.id.btn_return, R.id.btn_operate_task, R.id.btn_shensu_task, R.id.btn_cancel_task,
					               R.id.btn_view_recomment, R.id.v_target_goods_icon, 
					               R.id.btn_contact_seller, R.id.btn_view_task_detail};
			View v;
			for(int resId: resIds)
			{
				v=findViewById(resId);
				if(v!=null) {
					v.setOnClickListener(this);
				}
			}
			// Screenshot slots react only to long presses, which go to onLongClick.
			resIds=new int[]{R.id.btn_clip_pic_1, R.id.btn_clip_pic_2, R.id.btn_review_clip_1, R.id.btn_review_clip_2};
			for(int resId: resIds)
			{
				v=findViewById(resId);
				if(v!=null) {
					v.setOnLongClickListener(this);
				}
			}
			
			vLine=findViewById(R.id.v_line);
			v_line_blue=findViewById(R.id.v_line_blue);
			// The dialog and the lookup tables must exist before the detail reply arrives, because
			// updateUI and the pickers read them.
			initDialog();
			initHashMap();
			obtainOrderDetail();
		}
	}
	
	/**
	 * Turns off click and long click on all four screenshot slots and the view-review button, and
	 * marks that button selected. Nothing else in this class turns these back on, so they stay
	 * disabled for the life of the screen.
	 */
	private void diableAllButtons()
	{
		int[] resIds=new int[]{R.id.btn_clip_pic_1, R.id.btn_clip_pic_2, R.id.btn_review_clip_1, R.id.btn_review_clip_2, R.id.btn_view_recomment};
		View v;
		for(int resId: resIds)
		{
			v=findViewById(resId);
			if(v!=null) 
			{
				v.setClickable(false);
				v.setLongClickable(false);
				if(resId==R.id.btn_view_recomment)
				{
					v.setSelected(true);
				}
			}
		}		
	}
	
	/**
	 * Same as diableAllButtons but limited to the four screenshot slots; it leaves the view-review
	 * button and its selected state alone.
	 */
	private void diableAllClipButtons()
	{
		int[] resIds=new int[]{R.id.btn_clip_pic_1, R.id.btn_clip_pic_2, R.id.btn_review_clip_1, R.id.btn_review_clip_2};
		View v;
		for(int resId: resIds)
		{
			v=findViewById(resId);
			if(v!=null) 
			{
				v.setClickable(false);
				v.setLongClickable(false);
			}
		}		
	}
	
	/**
	 * Disables only the given ids; a null array does nothing. For example, passing
	 * {btn_clip_pic_1} turns off its click and long click but does not change its selected state.
	 */
	private void diableUIItems(int[] resIds)
	{
		View v;
		if(resIds!=null)
			for(int resId: resIds)
			{
				v=findViewById(resId);
				if(v!=null) 
				{
					v.setClickable(false);
					v.setLongClickable(false);
					if(resId==R.id.btn_view_recomment)
					{
						v.setSelected(true);
					}
				}
			}
	}
	
	/**
	 * 根据订单状态决定哪些按钮应该被禁用
	 * 禁用规则：0、1：禁用评价截屏按钮和查看评价按钮；
	 *           2：禁用过程确认截屏按钮；
	 *           3：禁用过程确认截屏按钮和查看评价按钮；
	 *           4已完结、5已撤销：禁用所有按钮；
	 * @param state
	 */
	private void diableButtonsByOrderState(int state)
	{
		// States outside 0 to 5 fall through every branch and leave all items as they are.
		if(state==0||state==1)
		{
			 diableUIItems(new int[]{R.id.btn_review_clip_1, R.id.btn_review_clip_2, R.id.btn_view_recomment});
			 return;
		}
		else if(state==2)
		{
			diableUIItems(new int[]{R.id.btn_clip_pic_1, R.id.btn_clip_pic_2});
			return;
		}
		else if(state==3)
		{
			diableUIItems(new int[]{R.id.btn_clip_pic_1, R.id.btn_clip_pic_2, R.id.btn_view_recomment});
			return;
		}
		else if(state==4||state==5) //已完结或者已撤销
		{
			diableAllButtons();
		}
	}
	/**
	 * 更新进度线
	 * @param orderstate
	 */
	private void updateLine(int orderstate)
	{
		/**
		 *  测量tasks_container的高度，据此设置进度线的高度（比tasks_container少60dp）
		 */
		RelativeLayout tasks_container=(RelativeLayout)findViewById(R.id.tasks_container);
		// UNSPECIFIED specs let the container report its full content height even when it has not
		// been laid out or is taller than the screen.
		int widthSpec=View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); //注意传0
		int heightSpec=View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		tasks_container.measure(widthSpec, heightSpec);
		int actualHeight=tasks_container.getMeasuredHeight();
		LayoutParams vline_params=(LayoutParams) vLine.getLayoutParams();
		// The grey line stops 60dp short of the container's height. For example, a 900px container
		// on a density-2 screen gives 900-120=780px.
		vline_params.height=actualHeight-dipToPx(60);
		vLine.setLayoutParams(vline_params);
		
		if(orderstate==0)
		{
			LayoutParams vline_blue_params=(LayoutParams) v_line_blue.getLayoutParams();
			vline_blue_params.height=dipToPx(blueLineH[0]);
			v_line_blue.setLayoutParams(vline_blue_params);
		}
		else if(orderstate==1)
		{
			LayoutParams vline_blue_params=(LayoutParams) v_line_blue.getLayoutParams();
			vline_blue_params.height=dipToPx(blueLineH[1]);
			v_line_blue.setLayoutParams(vline_blue_params);
		}
		else if(orderstate==2||orderstate==3)
		{
			LayoutParams vline_blue_params=(LayoutParams) v_line_blue.getLayoutParams();
			vline_blue_params.height=dipToPx(blueLineH[2]);
			v_line_blue.setLayoutParams(vline_blue_params);
		}
		else if(orderstate==4)
		{
			LayoutParams vline_blue_params=(LayoutParams) v_line_blue.getLayoutParams();
			// A finished order fills the blue line to the same length as the grey one, so the
			// whole track shows as done. State 5 matches no branch and leaves the blue line's
			// height unchanged.
			vline_blue_params.height=actualHeight-dipToPx(60);
			v_line_blue.setLayoutParams(vline_blue_params);
		}
	}
	
	private void updateUI(JSONObject json) //根据json更新UI
	{
		// Every read below goes through Utils helpers on the "data" object. The detail is also
		// cached in orderDetail.
		JSONObject orderJSON=Utils.getJSONObjectInJSON(json, "data");
		orderDetail=orderJSON;
		TextView tv_money_type=(TextView)findViewById(R.id.tv_money_type);
		shopUserId=Utils.getStringValueInJSON(orderJSON, "shopuserid");
		int missionpayway=Utils.getIntValueInJSON(orderJSON, "missionpayway");
		if(missionpayway==1)
		{
			tv_money_type.setText("平台返款");
		}
		else 
		{
			tv_money_type.setText("用户返款");
		}
		TextView tv_target_goods_desc=(TextView)findViewById(R.id.tv_target_goods_desc);
		String missionname=Utils.getStringValueInJSON(orderJSON, "missionname");
		String sValue="";
		if(missionname!=null)
		{
			int sLen=missionname.length();
			if(sLen>0)
			{
				// Masks about the first third of the name with asterisks. For example, 7
				// characters give round(2.33)=2, so "**" plus the last 5 characters. 2 characters
				// mask 1, and a single character is shown unmasked because round(0.33)=0.
				int startPos=(int)Math.round(sLen/3.0);
				String hideCharacter="";
				for(int i=0;i<startPos;i++)
				{
					hideCharacter+="*";
				}
				sValue=hideCharacter+missionname.substring(startPos, sLen);
			}
		}
		if(sValue==null)
			sValue="";
		tv_target_goods_desc.setText(sValue);
		TextView tv_target_goods_price=(TextView)findViewById(R.id.tv_target_goods_price);
		String goodsprice=Utils.getStringValueInJSON(orderJSON, "goodsprice");
		tv_target_goods_price.setText(goodsprice==null?"":goodsprice+"元");
		
		TextView tv_goods_price=(TextView)findViewById(R.id.tv_goods_price);
		tv_goods_price.setText(goodsprice==null?"":goodsprice+"元");
		
		TextView tv_target_goods_count=(TextView)findViewById(R.id.tv_target_goods_count);
		String goodsnum=Utils.getStringValueInJSON(orderJSON, "goodsnum");
		goodsnum=goodsnum==null?"":goodsnum;
		tv_target_goods_count.setText(goodsnum);
		TextView tv_task_requirement=(TextView)findViewById(R.id.tv_task_requirement);
		String missiondetail=Utils.getStringValueInJSON(orderJSON, "missiondetail");
		missiondetail=missiondetail==null?"":missiondetail;
		tv_task_requirement.setText(missiondetail);
		
		ImageView v_target_goods_icon=(ImageView)findViewById(R.id.v_target_goods_icon);
		String img_url=Utils.getStringValueInJSON(orderJSON, "missionpic");
		this.missionpic=img_url;
		// Skips loading when the value is null, the literal text "null", or blank.
		if(!(img_url==null||img_url.equalsIgnoreCase("null")||img_url.trim().equals("")))
		{
			int firstPos=img_url.indexOf("/");
			if(img_url!=null&&!img_url.startsWith("file://"))
			{
				img_url="http://203.0.113.10/"+img_url.substring(firstPos+1);
			}
			imageLoader.displayImage(img_url, v_target_goods_icon, options, null);
		}
		
		TextView tv_return_money_way=(TextView)findViewById(R.id.tv_return_money_way);
		TextView tv_return_money_account=(TextView)findViewById(R.id.tv_return_money_account);
		TextView tv_return_money_amount=(TextView)findViewById(R.id.tv_return_money_amount);
		orderState=Utils.getIntValueInJSON(orderJSON, "orderstate");
		// Each state passes a different count with the same drawable to setTextViewBackground: 1
		// for state 0, 2 for state 1, 3 for states 2 and 3, and 4 for state 4. State 5 passes
		// none.
		int[] stateUIResIds=new int[]{R.id.task_first_step, R.id.task_second_step, R.id.task_third_step,
									  R.id.task_fourth_step, R.id.task_fifth_step};
		TextView tv_task_state=(TextView)findViewById(R.id.tv_task_state);
		String mOrderState="";
		if(orderState==0)
		{
			mOrderState="待操作";
			setTextViewBackground(stateUIResIds, 1, R.drawable.round_blue_bg);
			// Only state 0 re-enables the operate button. Every later state greys out operate and
			// cancel, because refreshes come through this same method.
			btn_operate_task.setSelected(false);
			btn_operate_task.setClickable(true);
		}
		else if(orderState==1)
		{
			mOrderState="待返款";
			setTextViewBackground(stateUIResIds, 2, R.drawable.round_blue_bg);
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			btn_cancel_task.setSelected(true);
			btn_cancel_task.setClickable(false);
		}
		else if(orderState==2)
		{
			mOrderState="发货中";
			setTextViewBackground(stateUIResIds, 3, R.drawable.round_blue_bg);
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			btn_cancel_task.setSelected(true);
			btn_cancel_task.setClickable(false);
		}
		else if(orderState==3)
		{
			mOrderState="已评价";
			setTextViewBackground(stateUIResIds, 3, R.drawable.round_blue_bg);
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			btn_cancel_task.setSelected(true);
			btn_cancel_task.setClickable(false);
		}
		else if(orderState==4)
		{
			mOrderState="已完结";
			setTextViewBackground(stateUIResIds, 4, R.drawable.round_blue_bg);
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			btn_cancel_task.setSelected(true);
			btn_cancel_task.setClickable(false);
		}
		else if(orderState==5)
		{
			// A cancelled order also greys out the appeal button. The is_appealing check below is
			// skipped for state 5, so this cannot be undone.
			btn_operate_task.setSelected(true);
			btn_operate_task.setClickable(false);
			btn_shensu_task.setSelected(true);
			btn_shensu_task.setClickable(false);
			btn_cancel_task.setSelected(true);
			btn_cancel_task.setClickable(false);
			mOrderState="已撤销";
		}
		tv_task_state.setText(mOrderState);
		// Runs after orderState is stored; the line heights and disabled items both depend on it.
		updateLine(orderState);
		diableButtonsByOrderState(orderState);
		TextView tv_task_state_desc=(TextView)findViewById(R.id.tv_task_state_desc);
		tv_task_state_desc.setText("任务"+mOrderState);
		/**
		 * 如果该订单被申诉，则禁用申诉按钮
		 */
		if(orderState!=5)
		{
			// 0 re-enables appeal; any other value disables it. A missing field gives whatever
			// getIntValueInJSON returns by default.
			int is_appealing=Utils.getIntValueInJSON(orderJSON, "is_appealing");
			if(is_appealing==0)
			{
				btn_shensu_task.setSelected(false);
				btn_shensu_task.setClickable(true);
			}
			else
			{
				btn_shensu_task.setSelected(true);
				btn_shensu_task.setClickable(false);
			}
		}	
		
		TextView task_second_step_time=(TextView)findViewById(R.id.task_second_step_time);
		TextView task_third_step_time=(TextView)findViewById(R.id.task_third_step_time);
		TextView task_fourth_step_time=(TextView)findViewById(R.id.task_fourth_step_time);
		TextView task_fifth_step_time=(TextView)findViewById(R.id.task_fifth_step_time);
		long sendordertime=Utils.getLongValueInJSON(orderJSON, "sendordertime");
		// Each step time is filled only when its timestamp is positive; otherwise the text view
		// keeps its layout text.
		if(sendordertime>0)
		{
			Calendar cal1=Calendar.getInstance();
			cal1.setTimeInMillis(sendordertime*1000);
			task_second_step_time.setText(timeF.format(cal1.getTime()));
		}
		long returntime=Utils.getLongValueInJSON(orderJSON, "returntime");
		long comtime=Utils.getLongValueInJSON(orderJSON, "comtime");
		long confirmtime=Utils.getLongValueInJSON(orderJSON, "confirmtime");
		int ordermoney=Utils.getIntValueInJSON(orderJSON, "ordermoney");
		Calendar cal2=Calendar.getInstance();
		// The refund method, account and amount rows are filled only once a return time exists.
		// The account comes from the logged-in user's username, not from the order.
		if(returntime>0)
		{
			cal2.setTimeInMillis(returntime*1000);
			task_third_step_time.setText(timeF.format(cal2.getTime()));
			if(missionpayway==1)
			{
				tv_return_money_way.setText("平台返款");
			}
			else 
			{
				tv_return_money_way.setText("用户返款");
			}
			String account=Utils.getStringValueInJSON(userJson, "username");
			if(account==null)
			{
				account="";
			}
			tv_return_money_account.setText(account);
			tv_return_money_amount.setText(ordermoney+"");
		}
		if(comtime>0)
		{
			cal2=Calendar.getInstance();
			cal2.setTimeInMillis(comtime*1000);
			task_fourth_step_time.setText(timeF.format(cal2.getTime()));
		}
		TextView tv_obtain_money=(TextView)findViewById(R.id.tv_obtain_money);
		
		if(confirmtime>0)
		{
			cal2=Calendar.getInstance();
			cal2.setTimeInMillis(confirmtime*1000);
			task_fifth_step_time.setText(timeF.format(cal2.getTime()));
			String commission=Utils.getStringValueInJSON(orderJSON, "commission");
			// A null commission leaves the text empty instead of showing the prefix alone.
			tv_obtain_money.setText(commission==null?"":("获得佣金"+commission));
		}
		
		TextView tv_task_num=(TextView)findViewById(R.id.tv_task_num);
		String orderid=Utils.getStringValueInJSON(orderJSON, "orderid");
		tv_task_num.setText(orderid==null?"":orderid);
		
		TextView tv_buy_num=(TextView)findViewById(R.id.tv_buy_num);
		String accountnum=Utils.getStringValueInJSON(orderJSON, "accountnum");
		tv_buy_num.setText(accountnum==null?"":accountnum);
		
		TextView task_first_step_time=(TextView)findViewById(R.id.task_first_step_time);
		long ordertime=Utils.getLongValueInJSON(orderJSON, "ordertime");
		if(ordertime>0)
		{
			Calendar cal=Calendar.getInstance();
			cal.setTimeInMillis(ordertime*1000);
			task_first_step_time.setText(timeF.format(cal.getTime()));
		}
		JSONObject goodspic=Utils.getJSONObjectInJSON(orderJSON, "goodspic");
		// Two JSON objects, goodspic and recomentpic, each fill two slots by tag through
		// picTag2ImgResId.
		setImageToUI(goodspic, new String[]{"special_target_goods", "special_order_detail"}, picTag2ImgResId);
		JSONObject recomentpic=Utils.getJSONObjectInJSON(orderJSON, "recomentpic");
		setImageToUI(recomentpic, new String[]{"review_clip_1", "review_clip_2"}, picTag2ImgResId);
	}
	
	private void initHashMap()
	{
		// Each table is built only when null, so calling this again keeps existing entries. Only
		// reqCode2ImgPath is wiped, by the clear at the end.
		if(reqCode2ImgResId==null)
		{
			reqCode2ImgResId=new HashMap<Integer, Integer>();
			reqCode2ImgResId.put(112, R.id.btn_clip_pic_1); //目标商品截屏
			reqCode2ImgResId.put(113, R.id.btn_clip_pic_2); //订单详情截屏
			reqCode2ImgResId.put(110, R.id.btn_review_clip_1); //好评截屏一
			reqCode2ImgResId.put(111, R.id.btn_review_clip_2); //好评截屏二
		}
		if(reqCode2ImgPath==null)
		{
			reqCode2ImgPath=new HashMap<Integer, String>();
		}
		
		if(reqCode2ImgName==null)
		{
			reqCode2ImgName=new HashMap<Integer, String>();
			reqCode2ImgName.put(112, "special_target_goods"); //目标商品截屏
			reqCode2ImgName.put(113, "special_order_detail"); //订单详情截屏
			reqCode2ImgName.put(110, "review_clip_1"); //好评截屏一
			reqCode2ImgName.put(111, "review_clip_2"); //好评截屏二
		}
		if(picTag2ImgResId==null) //只支持特价单的截图
		{
			picTag2ImgResId=new HashMap<String, Integer>();
			picTag2ImgResId.put("special_target_goods", R.id.btn_clip_pic_1); //目标商品截屏
			picTag2ImgResId.put("special_order_detail", R.id.btn_clip_pic_2); //订单详情截屏
			picTag2ImgResId.put("review_clip_1", R.id.btn_review_clip_1); //好评截屏一
			picTag2ImgResId.put("review_clip_2", R.id.btn_review_clip_2); //好评截屏二
		}
		if(hmPicBelongs==null)
		{
			hmPicBelongs=new HashMap<Integer, String>();
			hmPicBelongs.put(112, "goodspic"); //目标商品截屏和订单详情截屏为同一个参数goodspic
			hmPicBelongs.put(113, "goodspic");
			hmPicBelongs.put(110, "recomentpic"); 
			hmPicBelongs.put(111, "recomentpic");
			// Codes 205 and 204 join the goods and review upload groups but have no entries in the
			// view or name tables.
			hmPicBelongs.put(205, "goodspic");
			hmPicBelongs.put(204, "recomentpic");
		}
		if(picType2Url==null)
		{
			picType2Url=new HashMap<String, String>();
			picType2Url.put("goodspic", "http://203.0.113.10/index.php?m=home&c=index&a=uploadegoospic");
			picType2Url.put("recomentpic", "http://203.0.113.10/index.php?m=home&c=index&a=uploaderecomentpic");
		}
		// Resets any picked paths, so a later upload sends only images chosen after this call.
		reqCode2ImgPath.clear();
	}
	
	private void initDialog()
	{
		dlgView = View.inflate(this, R.layout.dialog_cancel_order,null);
		dlgPopWin = new Dialog(this, R.style.simple_dialog); 
		int[] popbtnIds=new int[]{R.id.btn_not_found_goods, R.id.btn_not_do_it, R.id.btn_other_reason, R.id.btn_cancel};
		
		View popBtn;
		for(int btnId: popbtnIds)
		{
			popBtn=dlgView.findViewById(btnId);
			if(popBtn!=null)
			{
				popBtn.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v) {
						int id=v.getId();
						// Each reason button stores its index and posts the cancellation before
						// dismissing. The reply arrives later through afterCancelOrder.
						if(id==R.id.btn_not_found_goods)
						{
							cancelOrderReson="找不到商品";
							cancelOrderReasonIndex="1";
							cancelOrder();
							dlgPopWin.dismiss();
						}
						else if(id==R.id.btn_not_do_it)
						{
							cancelOrderReson="不想做了";
							cancelOrderReasonIndex="2";
							cancelOrder();
							dlgPopWin.dismiss();
						}
						else if(id==R.id.btn_other_reason)
						{
							cancelOrderReson="其他原因";
							cancelOrderReasonIndex="3";
							cancelOrder();
							dlgPopWin.dismiss();
						}
						else if(id==R.id.btn_cancel)
						{
							dlgPopWin.dismiss();
						}
					}});
			}
		}
		
		// A tap on the dialog's root view dismisses it without cancelling anything.
		dlgView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				dlgPopWin.dismiss();
			}			
		});
		dlgPopWin.setContentView(dlgView);
		ViewGroup.LayoutParams lay=dlgPopWin.getWindow().getAttributes();
		setParams(lay);
		dlgPopWin.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				// The repeat-count check makes a held back key dismiss only once; returning true
				// stops the activity from also handling that back press.
				if (keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0)
				{
					dialog.dismiss();
					return true;
				}
				return false;
			}	
		});
	}
	
	/**
	 * 设置窗口大小，使占满全屏
	 * @param lay
	 */
	private void setParams(ViewGroup.LayoutParams lay)
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Rect rect = new Rect();
		View view = getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);

		// The height is the screen height minus the top of the visible frame (the area above the
		// app window). For example, a 1920px screen with rect.top=72 gives 1848px.
		lay.height = (dm.heightPixels) - rect.top;
		lay.width = (dm.widthPixels);
	}
	
	private void showCancelDialog()
	{
		// Toggles the dialog: a second press while it is showing closes it.
		if(dlgPopWin.isShowing())
		{
			dlgPopWin.dismiss();
		}
		else
		{
			dlgPopWin.show();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 2 means the multi-image picker. The order of its checked items matches
		// remainedImgs, which viewComment filled.
		if(requestCode==2) //多图选择
		{
			// The picker's result flag is reset right away so a stale selection is not processed
			// twice.
			if(LocalImageHelper.getInstance().isResultOk())
			{
				LocalImageHelper.getInstance().setResultOk(false);
				List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
				int imageSize=files.size();
				int reqCode;
				int resId;
				Uri originUri;
				Uri uri;
				ImageView ivShow;
				for (int i=0;i<imageSize;i++) 
				{
					//i只表示顺序，而不表示唯一id，要用remainedImgs来找到唯一id
					reqCode=remainedImgs.get(i);
					resId=reqCode2ImgResId.get(reqCode);
					originUri=Uri.parse(files.get(i).getOriginalUri());
					uri=originUri;
					if(compress) //再压缩
					{
						// Compression needs an absolute file path. The compressed copy goes to a
						// new URI from CropHelper, and that copy's path is what gets uploaded.
						originUri=Uri.parse(ImageUtils.getAbsoluteImagePath(this, originUri));
						CropParams compressParams=new CropParams(this);
						compressParams.compress=compress;
						compressParams.uri=originUri;
						Uri compressUri=CropHelper.generateCompressUri();
						CompressImageUtils.compressImageFile(compressParams, originUri, compressUri);
						uri=compressUri;
					}
					
					ivShow=(ImageView)findViewById(resId);
					// The slot shows the picker's thumbnail, while the stored path points to the
					// full or compressed file used for upload.
					ImageLoader.getInstance().displayImage(files.get(i).getThumbnailUri(), new ImageViewAware(ivShow), options, 
							null, null);
					if(compress)
					{
						Log.d("123", "uri.getPath()="+uri.getPath());
						reqCode2ImgPath.put(reqCode, uri.getPath());
					}
					else
					{
						reqCode2ImgPath.put(reqCode, ImageUtils.getAbsoluteImagePath(this, uri));
					}
				}
				files.clear();
			}
			// The checked list is emptied even when the result flag was not set, so old picks do
			// not carry over.
			LocalImageHelper.getInstance().getCheckedItems().clear();
		}
		else //单图选择
		{
			if(data!=null)
			{
				Uri imgUri=data.getData();
				if(imgUri!=null)
				{
					reqCode2ImgPath.put(requestCode, imgUri.getPath());
					int resId=reqCode2ImgResId.get(requestCode);
					ImageView ivShow=(ImageView)findViewById(resId);
					imageLoader.displayImage("file://"+imgUri.getPath(), ivShow, options, null);
				}
			}
		}
		// Runs after every result, including a cancelled pick. It returns early only when no path
		// is stored at all.
		uploadAnyPic();
	}
	/**
	 * 上传任意图片到服务器
	 */
	private void uploadAnyPic()
	{
		if(reqCode2ImgPath.size()==0)
		{
			return;
		}
		
		// currentReqCode picks the group. Every request code whose group matches is then
		// collected. For example, 112 gives "goodspic", so keys 112, 113 and 205 in HashMap order,
		// and the goods URL. Only keys with a stored path are actually sent.
		String fileParam=hmPicBelongs.get(currentReqCode); //当前请求码对应的上传参数名
		
		ArrayList<Integer> keyList=new ArrayList<Integer>();
		Set<Integer> hmKeys= hmPicBelongs.keySet();
		for(int hmKey: hmKeys)
		{
			String hmValue=hmPicBelongs.get(hmKey);
			if(fileParam!=null&&fileParam.equalsIgnoreCase(hmValue))
			{
				keyList.add(hmKey);
			}
		}
		
		int[] keys=null;
		int len=keyList.size();
		// If the group is unknown, keys stays null; buildExtraParams then adds no files and only
		// the base fields are posted.
		if(len>0)
		{
			keys=new int[len];
			for(int i=0;i<len;i++)
			{
				keys[i]=keyList.get(i);
			}
		}
		keyList.clear();
		
		String uploadUrl=picType2Url.get(fileParam);
		
		uploadPicture("上传图片中...", keys, fileParam, uploadUrl);
	}
	private void afterCancelOrder(JSONObject data)
	{
		// A failed reply goes to handleError and the screen stays open; success shows a toast and
		// closes it.
		if(!Utils.isSuccessful(data))
		{
			handleError(data, -1);
			return;
		}
		Toast.makeText(this, "订单已取消", Toast.LENGTH_LONG).show();
		finish();
	}
	/**
	 * 取消订单
	 */
	private void cancelOrder()
	{
		// A network error and an unparseable reply both go to handleError(null, -1) with no server
		// data.
		PostRequest request=new PostRequest(cancel_order_url, getOrderParams(), new ResponseListener<String>()
		{
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(null, -1);
			}

			@Override
			public void onResponse(String result) {
				try
				{
					JSONObject data=new JSONObject(result);
					afterCancelOrder(data);
				}
				catch(Exception e)
				{
					handleError(null, -1);
				}
			}});
		VolleyUtil.getRequestQueue().add(request);
	}
	/**
	 * 取消订单参数
	 * @return
	 */
	private Map<String, String> getOrderParams()
	{
		// Fixed API credentials, the order id and the numeric reason index from the dialog.
		Map<String, String> inputParams=new HashMap<String, String>();
		inputParams.put("orderid", orderid);
		inputParams.put("api_username", "apiadmin");
		inputParams.put("api_password", "YOUR_API_PASSWORD");
		inputParams.put("cancelreason", cancelOrderReasonIndex);
		
		return inputParams;
	}
	
	private void afterAcceptGoods(JSONObject data)
	{
		Toast.makeText(this, "收货成功", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 评价截屏
	 */
	private void viewComment()
	{
		// Review screenshots use request codes 110 and 111. Codes without a stored path are queued
		// in remainedImgs, in that order.
		int[] keys={110, 111};
		remainedImgs.clear();
		int imgCount=0;
		for(int reqCode: keys)
		{
			if(reqCode2ImgPath.get(reqCode)==null)
			{
				remainedImgs.add(reqCode);
			}
			else
			{
				imgCount++;
			}
		}
		// The loop's count of paths already stored is overwritten here, so imgCount now means
		// slots still missing.
		imgCount=remainedImgs.size();
		// Two missing slots open the multi-picker with request code 2. One missing slot opens the
		// single picker with that slot's own code as the request code. When both are stored, they
		// are uploaded directly.
		if(imgCount>1)
		{
			Intent intent=new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			intent.putExtra("imgCount", imgCount);
			intent.putExtra("requestCode", 2);
			startActivityForResult(intent, 2);
		}
		else if(imgCount==1) 
		{
			Intent intent=new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			intent.putExtra("requestCode", remainedImgs.get(0));
			startActivityForResult(intent, remainedImgs.get(0));
		}
		else
		{
			uploadPicture("上传评价截图中...", keys, "recomentpic", accept_goods_url);
		}	
	}
	private void uploadPicture(String uploadMsg,final int[] keys, final String fileParam, final String uploadUrl)
	{
		// The progress dialog is shown on the calling thread. The upload itself runs on a new
		// thread because Utils.postInfoWithFile blocks, and the reply comes back to fileHandler.
		showProgress(uploadMsg);
		new Thread()
		{
			public void run() 
			{
				Map<String, String> inputInfo=getNormalParams();
				Map<String, String> fileInfo=new HashMap<String, String>();
				
				buildExtraParams(fileInfo, inputInfo, keys, fileParam, "picname");
				// The reply is sent on even when it is null or not successful, and fileHandler
				// routes it by the what code.
				JSONObject resultInfo=Utils.postInfoWithFile(uploadUrl, inputInfo, fileInfo);
				
				Message msg=Message.obtain();
				if(Utils.isSuccessful(resultInfo))
				{
					msg.what=Constants.Upload_Pic_OK;
				}
				else
				{
					msg.what=Constants.Upload_Pic_Fail;
				}
				msg.obj=resultInfo;
				fileHandler.sendMessage(msg);			
			};
		}.start();
	}
	
	private void buildExtraParams(Map<String, String> fileInfo, Map<String, String> inputInfo,
								  int[] keys, String paramName, String paramTagName)
	{
		// Returns without adding anything if the keys, the field name or the tag name is null.
		if(keys==null||paramName==null||paramTagName==null) return; 
		if(fileInfo==null)
		{
			fileInfo=new HashMap<String, String>();
		}
		
		int len=keys.length;
		String paramValue;
		int k=0;
		// Only keys with a stored path are added, numbered with a separate counter k so indices
		// stay gapless. For example, keys {110,111} with only 111 picked give recomentpic[0]=its
		// path and picname[0]="review_clip_2".
		for(int i=0;i<len;i++)
		{
			paramValue=reqCode2ImgPath.get(keys[i]);
			if(paramValue!=null)
			{
				fileInfo.put(paramName+"["+k+"]", paramValue);
				inputInfo.put(paramTagName+"["+k+"]", reqCode2ImgName.get(keys[i]));
				k++;
			}
		}
	}
	
	private Map<String, String> getNormalParams()
	{
		Map<String, String> inputParams=new HashMap<String, String>();
		inputParams.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputParams.put("orderid", orderid);
		inputParams.put("api_username", "apiadmin");
		inputParams.put("api_password", "YOUR_API_PASSWORD");
		return inputParams;
	}
	private void afterUploadPic(JSONObject data)
	{
		handleData(data);
		Set<Integer> reqCodes=reqCode2ImgPath.keySet();
		for(int reqCode: reqCodes)
		{
			int resId=reqCode2ImgResId.get(reqCode);
			ImageView ivShow=(ImageView)findViewById(resId);
			String imgPath=reqCode2ImgPath.get(reqCode);
			ImageLoader.getInstance().displayImage("file://"+imgPath, new ImageViewAware(ivShow), options, null, null);
		}
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.btn_return) //返回
		{
			this.finish();
		}
		else if(id==R.id.btn_operate_task) //任务操作
		{
			// Operate, view-review and task-detail set the refresh flag, because those screens can
			// change the order; appeal, contact and big image do not.
			isJumpToOtherUI=true;
			
			Intent intent=new Intent(this, TaskSpecialOrder.class);
			intent.putExtra("task_type", Constants.Task_special);
			intent.putExtra("task_id", this.orderid);
			intent.putExtra("missionpayway", Utils.getIntValueInJSON(this.order, "missionpayway"));
			intent.putExtra("order", order.toString());
			startActivity(intent);
		}
		else if(id==R.id.btn_shensu_task)
		{
			Intent intent=new Intent(this, PostShensuActivity.class); 
			intent.putExtra("orderid", orderid);
			startActivity(intent);
		}
		else if(id==R.id.btn_cancel_task) 
		{
			showCancelDialog();
		}
		else if(id==R.id.btn_view_recomment) //查看评价
		{
			if(canUploadReviewClip())
			{
				isJumpToOtherUI=true;
				Intent intent=new Intent(this, TaskReviewActivity.class); 
				intent.putExtra("orderid", orderid);
				startActivity(intent);
			}
		}
		else if(id==R.id.v_target_goods_icon) //大图查看，这里做特例处理
		{
			Intent intent=new Intent(this, TaskBigImage.class);
			intent.putExtra("imgUrl", this.missionpic);
			// Index -1 and the raw missionpic value mark this as a single picture rather than a
			// gallery entry.
			intent.putExtra("index", -1);
			startActivity(intent);
		}
		else if(id==R.id.btn_contact_seller) //联系卖家
		{
			Intent intent = new Intent(this, MsgDetailActivity.class);
			intent.putExtra("shopUserId", shopUserId);
			startActivity(intent);
		}
		else if(id==R.id.btn_view_task_detail) //任务详情
		{
			isJumpToOtherUI=true;
			
			Intent intent=new Intent(this, ViewTaskDetailActivity.class); //任务详情
			intent.putExtra("order", order==null?null:order.toString());
			intent.putExtra("task_type", task_type);
			this.startActivity(intent);
		}
	}
	
	/**
	 * 检查是否可以上传评价截图，只有状态为2（发货中）的订单可以上传
	 */
	private boolean canUploadReviewClip()
	{
		// States 0 and 1 explain the refusal with a toast; states 3, 4 and 5 refuse without any
		// message.
		if(orderState==0||orderState==1)
		{
			Toast.makeText(this, "该订单不能确定收货和好评", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if(orderState==2) 
		{
			return true;
		}
		return false;
	}
	
	private HashMap<String, String> getOrderDetailParams()
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "apiadmin");
		params.put("api_password", "YOUR_API_PASSWORD");
		params.put("orderid", orderid);
		Log.d("123", "orderid="+orderid);
		return params;
	}
	/**
	 * 获得订单详情
	 */
	private void obtainOrderDetail()
	{
		// Volley delivers responses on the main thread, so updateUI may touch views directly. An
		// exception in parsing or in updateUI shows the generic error.
		PostRequest request=new PostRequest(order_detail_url, getOrderDetailParams(), new ResponseListener<String>()
		{
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(null, -1);
			}

			@Override
			public void onResponse(String result) 
			{
				try
				{
					JSONObject data=new JSONObject(result);
					updateUI(data);
				}
				catch(Exception e)
				{
					handleError(null, -1);
				}
			}	
		});
		VolleyUtil.getRequestQueue().add(request);
	}

	@Override
	public boolean onLongClick(View v) 
	{
		int id=v.getId();
		if(id==R.id.btn_clip_pic_1) //过程确认截屏一
		{
			openPicWindow(112);
		}
		else if(id==R.id.btn_clip_pic_2) //过程确认截屏二
		{
			openPicWindow(113);
		}
		else if(id==R.id.btn_review_clip_1) //评价截屏一
		{
			// Review slots accept a picture only in states 2 and 3; the process slots above have
			// no state check here and rely on being disabled by diableButtonsByOrderState.
			if(this.orderState==3||this.orderState==2)
			{
				openPicWindow(110);
			}
			else
			{
				Toast.makeText(this, "该订单不能确定收货和好评", Toast.LENGTH_SHORT).show();
			}
		}
		else if(id==R.id.btn_review_clip_2) //评价截屏二
		{
			if(this.orderState==3||this.orderState==2)
			{
				openPicWindow(111);
			}
			else
			{
				Toast.makeText(this, "该订单不能确定收货和好评", Toast.LENGTH_SHORT).show();
			}
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}
	
	/**
	 * 从其他任务详情界面跳转之后，返回时刷新订单详情
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Refetches only once after a flagged jump, so an ordinary resume makes no network call.
		if(isJumpToOtherUI)
		{
			obtainOrderDetail();
			isJumpToOtherUI=false;
		}
	}
}
