/*
 * Loads one order's details from the server, shows them with parts of the shop and item names
 * masked, collects screenshots in three groups (goods, shop, chat), uploads each group as a
 * multipart post and finally submits the amount the user paid. The flow runs onCreate, init,
 * obtainOrderDetail and then updateUI, which fills the views, builds one row per attached good and
 * records the order start time that gates later picture picks. A picked picture arrives in
 * onActivityResult under a request code, is stored in reqCode2ImgPath, and uploadAnyPic then
 * uploads every stored picture of the group named by currentReqCode. The upload runs on a
 * background thread and reports back through fileHandler on the main thread. The request-code maps
 * filled in initHashMap, the slot order in remainedImgs and the canSubmitTask flag are shared by
 * all of these steps.
 */
package com.syrodex.task;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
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
import com.syrodex.user.MsgDetailActivity;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;
import com.syrodex.widget.album.ImageUtils;
import com.syrodex.widget.album.LocalImageHelper;
import com.syrodex.widget.album.LocalImageHelper.LocalFile;
import com.syrodex.widget.album.PictureInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for working one order; each click handler, picker result and network callback reads or
 * updates the shared maps declared below.
 */
public class OrderTakeActivity extends CommonActivity implements OnClickListener {

	/**
	 * Hidden for PC Taobao and JD tasks; for other task types it copies the search keyword and
	 * tries to open the matching app.
	 */
	private TextView btn_copy_open_taobao;

	/**
	 * All six endpoints are POSTed with the same api_username/api_password pair; the three upload
	 * URLs are chosen through picType2Url by group name.
	 */
	private final String goods_url = "http://203.0.113.10/index.php?m=home&c=index&a=uploadegoospic";
	private final String shop_url = "http://203.0.113.10/index.php?m=home&c=index&a=uploadeshoppic";
	private final String chat_url = "http://203.0.113.10/index.php?m=home&c=index&a=uploadesaywordpic";
	private final String check_url = "http://203.0.113.10/index.php?m=home&c=index&a=checkurl";
	private final String submit_url = "http://203.0.113.10/index.php?m=home&c=index&a=sendmoney";
	private final String order_detail_url = "http://203.0.113.10/index.php?m=home&c=index&a=getuserorder";
	private static final int ONE_MINUTE = 60 * 1000;
	private static final int TWO_MINUTE = 2 * 60 * 1000;
	/**
	 * Minimum gap, 180000 ms, between the last-modified times of the pictures stored under codes
	 * 106 and 107, enforced in canUploadShopPic.
	 */
	private static final int THREE_MINUTE = 3 * 60 * 1000;

	/**
	 * Taken from the order detail response and passed to MsgDetailActivity when the shop contact
	 * button is tapped.
	 */
	private String shopUserId = null;
	private String account = null;

	/**
	 * Raw strings from the launching intent; order is the source that getOrderByField reads
	 * "orderid" from for every request.
	 */
	private String taskJson = null;
	private EditText etxt_shop_url;
	private EditText etxt_real_amount;

	/**
	 * Picks the title text and the copy-button behaviour; 0 when the intent has no "task_type"
	 * extra.
	 */
	private int task_type;
	private TextView tv_title;

	private String order = null;
	/**
	 * Order start time from the server, passed to canUploadPicture before any gated picture pick
	 * or group upload.
	 */
	private Date orderStartTime = null;

	private RelativeLayout attachgoods_container;
	/**
	 * Number of entries in the "attachgoods" array; it decides which attach slots stay visible,
	 * which codes uploadShopPic collects, and the count in the shop upload label.
	 */
	private int attachGoodsCount = 0;
	private TextView task_fourth_step_desc;

	/**
	 * Set in updateUI to true when the server already holds at least one picture of the goods,
	 * shop or chat group respectively.
	 */
	private boolean isFirstModified = false;
	private boolean isSecondModified = false;
	private boolean isThirdModified = false;

	// 目标商品图片路径
	private String missionpic;

	/**
	 * Maps a JSON field of the order detail to the id of the view that shows it; updateUI walks
	 * every entry.
	 */
	private HashMap<String, Integer> fieldToUIValue = null;
	// 请求码对应的图片控件id
	private HashMap<Integer, Integer> reqCode2ImgResId = null;
	// 竞争对手和自己的商品图片路径
	private HashMap<Integer, PictureInfo> reqCode2ImgPath = null;

	/**
	 * Request code to the picture tag sent to the server as picname[k], so the server knows which
	 * slot each file fills.
	 */
	private HashMap<Integer, String> reqCode2ImgName = null;
	/**
	 * Server picture tag to the image view id, used when setImageToUI shows pictures the server
	 * already has; "target_goods_head" and "target_goods_tail" land on btn_shop_goods_3 and
	 * btn_shop_goods_4.
	 */
	private HashMap<String, Integer> picTag2ImgResId = null;

	// 该张图片是属于什么类型
	private HashMap<Integer, String> hmPicBelongs = null;

	// 该类型对应的url地址
	private HashMap<String, String> picType2Url = null;
	/**
	 * Its text is what the copy button puts on the clipboard.
	 */
	private TextView tv_search_keyword;

	/**
	 * Files from the last multi-select result; the list is cleared right after it is processed.
	 */
	private List<LocalFile> currentFiles = null;
	/**
	 * Not reassigned in this class, so picked images are always compressed before their path is
	 * stored.
	 */
	private boolean compress = true;
	/**
	 * Cleared when the 3-minute rule fails and set again when it passes; the submit button refuses
	 * to send while it is false.
	 */
	private boolean canSubmitTask = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_detail_order);
		// userJson may already be set by the base class; otherwise it is rebuilt from the "data"
		// object of the stored login JSON.
		if (userJson != null) {
			Log.d("123", "userJson=" + userJson.toString());
		} else {
			JSONObject jsonUserFull = SyrodexApplication.getSharedApplication().getLoginUserJSON();
			if (jsonUserFull == null) {
				// Without a logged-in user init is skipped, so the layout shows but no listeners
				// are set and no order is loaded.
				return;
			}
			userJson = Utils.getJSONObjectInJSON(jsonUserFull, "data");
		}

		init();
	}

	/**
	 * Reads the extras, wires the views and fills the lookup maps before obtainOrderDetail starts,
	 * because the response handler updateUI reads fieldToUIValue and picTag2ImgResId.
	 */
	private void init() {
		Intent intent = getIntent();
		account = intent.getStringExtra("account");
		taskJson = intent.getStringExtra("task");
		order = intent.getStringExtra("order");

		task_type = intent.getIntExtra("task_type", 0);

		attachgoods_container = (RelativeLayout) findViewById(R.id.attachgoods_container);
		task_fourth_step_desc = (TextView) findViewById(R.id.task_fourth_step_desc);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("操作" + getTaskName(task_type));

		btn_copy_open_taobao = (TextView) findViewById(R.id.btn_copy_open_taobao);
		if (btn_copy_open_taobao != null) {
			if (task_type == Constants.Task_PC_Taobao || task_type == Constants.Task_JD) {
				btn_copy_open_taobao.setVisibility(View.GONE);
			} else {
				btn_copy_open_taobao.setVisibility(View.VISIBLE);
				if(task_type == Constants.Task_tmall){
					btn_copy_open_taobao.setText("复制关键词并打开天猫链接");
				}
			}
		}

		etxt_shop_url = (EditText) findViewById(R.id.etxt_shop_url);
		etxt_shop_url.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Soft-keyboard actions arrive with a null event; for hardware keys only
				// ACTION_DOWN is handled, so one press does not check the URL twice.
				if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN)
						&& (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL
								|| actionId == EditorInfo.IME_ACTION_DONE)) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					checkShopUrl();
					handled = true;
				}
				return handled;
			}
		});

		etxt_real_amount = (EditText) findViewById(R.id.etxt_real_amount);

		tv_search_keyword = (TextView) findViewById(R.id.tv_search_keyword);

		// Ids missing from the current layout are skipped by the null check, so one list serves
		// layouts that lack some buttons.
		int[] resIds = new int[] { R.id.btn_return, R.id.tv_call_shop, R.id.btn_copy_open_taobao,
				R.id.btn_search_result, R.id.btn_goods_1, R.id.btn_goods_2, R.id.btn_upload_three_pic,
				R.id.btn_view_shop_sample, R.id.btn_check_shop, R.id.btn_shop_goods_1, R.id.btn_shop_goods_2,
				R.id.btn_shop_goods_3, R.id.btn_shop_goods_4, R.id.btn_upload_four_pic, R.id.btn_chat_1,
				R.id.btn_chat_2, R.id.btn_upload_two_pic, R.id.btn_upload_task, R.id.btn_attach_goods_1,
				R.id.btn_attach_goods_2, R.id.btn_attach_goods_3, R.id.btn_attach_goods_4, };
		View view = null;
		for (int resId : resIds) {
			view = findViewById(resId);
			if (view != null) {
				view.setOnClickListener(this);
			}
		}
		fieldToUIValue = getFieldToUIItem();

		initHashMap();

		if (taskJson != null) {
			try {
				new JSONObject(taskJson);
			} catch (Exception e) {
			}
		}
		obtainOrderDetail();
	}

	/**
	 * Only the order id is needed to fetch details; it comes from the "order" extra through
	 * getOrderByField.
	 */
	private HashMap<String, String> getOrderDetailParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		params.put("orderid", getOrderByField(order, "orderid"));
		Log.d("123", "orderid=" + params.get("orderid"));
		return params;
	}

	/**
	 * Volley delivers both callbacks on the main thread; a JSON parse failure and any exception
	 * thrown while updateUI fills the screen both end in the same network-error toast.
	 */
	private void obtainOrderDetail() {
		PostRequest request = new PostRequest(order_detail_url, getOrderDetailParams(), new ResponseListener<String>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(OrderTakeActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String resTmp) {
				JSONObject data = null;
				try {
					data = new JSONObject(resTmp);
					updateUI(data);
				} catch (Exception e) {
					Toast.makeText(OrderTakeActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				}
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}

	/**
	 * Fills every mapped view from the "data" object, builds the attached-goods rows, sets example
	 * links and upload labels, and records the order start time and shop user id.
	 */
	private void updateUI(JSONObject json) {
		Log.d("123", "taskJson=" + json.toString());
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		shopUserId = Utils.getStringValueInJSON(data, "shopuserid");
		// The server sends seconds; for example 1500000000 becomes 1500000000000 ms before it goes
		// into the Calendar.
		long ordertime = Utils.getLongValueInJSON(data, "ordertime");
		Calendar calTmp = Calendar.getInstance();
		calTmp.setTimeInMillis(ordertime * 1000);
		orderStartTime = calTmp.getTime();
		Set<String> fields = fieldToUIValue.keySet();
		for (String field : fields) {
			int resid = fieldToUIValue.get(field);
			View view = findViewById(resid);
			if (view instanceof TextView) {
				TextView uiTextView = (TextView) view;
				String sValue = Utils.getStringValueInJSON(data, field);
				// The attention text is HTML; a TextView renders it with Html.fromHtml, while the
				// WebView branch below loads it as an HTML page with JavaScript off.
				if ("attention".equals(field)) {
					uiTextView.setText(sValue == null ? "" : Html.fromHtml(sValue)); 
				} else if ("shopname".equals(field) || "shopwangid".equals(field) ) {
				    // The last character is replaced with an asterisk, so "abcd" shows as "abc*"
				    // and a one-character name shows as "*".
				    if (sValue != null ) {
				       int sLen = sValue.length();
				       if (sLen > 0) {
				     	   sValue = sValue.substring(0, sLen - 1 ) + "*"; 
				       }
				    } 
				    uiTextView.setText(sValue == null ? "" : sValue);
				}  else if("missionname".equals(field)) {
				    if (sValue != null) {
					  int sLen = sValue.length();
					  if (sLen > 0) {
						// The first round(len / 3) characters are starred: length 10 gives
						// round(3.33) = 3, so "0123456789" shows as "***3456789"; length 1 gives 0
						// and stays unchanged.
						int startPos =  (int) Math.round(sLen / 3.0) ;
						String hideCharacter = "";
						for(int i = 0; i < startPos; i++){
						   hideCharacter += "*";	
						}
						sValue = hideCharacter + sValue.substring(startPos, sLen) ;
					  }
				    }
				     uiTextView.setText(sValue == null ? "" : sValue);
				}  else {
					uiTextView.setText(sValue == null ? "" : sValue);
				}
			} else if (view instanceof WebView) {
				if ("attention".equals(field)) {
					String sValue = Utils.getStringValueInJSON(data, field);
					WebView uiWebView = (WebView) view;
					// Colour 0 is fully transparent, letting the layout background show behind the
					// page.
					uiWebView.setBackgroundColor(0);
					uiWebView.loadDataWithBaseURL(null, sValue, "text/html", "utf-8", null);
					uiWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					uiWebView.getSettings().setJavaScriptEnabled(false);
					uiWebView.requestFocus();
					uiWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				 }
			}
		}

		TextView tv_goods_count = (TextView) findViewById(R.id.tv_goods_count);
		tv_goods_count.setText(Utils.getStringValueInJSON(data, "goodsnum"));

		ImageView v_target_goods_icon = (ImageView) findViewById(R.id.v_target_goods_icon);
		String imgUrl = Utils.getStringValueInJSON(data, "missionpic");
		this.missionpic = imgUrl;
		// Empty text and the literal text "null" both mean no picture; the raw value is kept in
		// missionpic for the big-image screen.
		if (imgUrl != null && !imgUrl.equalsIgnoreCase("null") && !imgUrl.trim().equals("")) {
			// A relative path drops everything up to and including its first slash and is placed
			// under the server root; with no slash indexOf gives -1 and the whole string is kept.
			int firstPos = imgUrl.indexOf("/");
			if (imgUrl != null && !imgUrl.startsWith("file://") && !imgUrl.startsWith("http")) {
				imgUrl="http://203.0.113.10/" + imgUrl.substring(firstPos+1);
			}
			imageLoader.displayImage(imgUrl, v_target_goods_icon, options, null);
		}

		// The tag is set even when nothing was loaded; bigImgListener opens the image named by the
		// tag.
		v_target_goods_icon.setTag(imgUrl);
		v_target_goods_icon.setOnClickListener(bigImgListener);

		JSONObject goodspic = Utils.getJSONObjectInJSON(data, "goodspic");
		JSONObject shoppic = Utils.getJSONObjectInJSON(data, "shoppic");
		JSONObject saywordpic = Utils.getJSONObjectInJSON(data, "saywordpic");
		// Each tag is both a key in the server's picture object and a key of picTag2ImgResId,
		// which is how setImageToUI finds the target view.
		String[] goodTags = new String[] { "search_result",

		"goods_1", "goods_2" };
		setImageToUI(goodspic, goodTags, picTag2ImgResId);

		String[] shopTags = new String[] { "shop_goods_1",

		"shop_goods_2", "target_goods_head", "target_goods_tail" ,"attach_goods_1","attach_goods_2","attach_goods_3","attach_goods_4" };
		setImageToUI(shoppic, shopTags, picTag2ImgResId);

		String[] chatTags = new String[] { "chat_clip",

		"order_pay_clip" };
		setImageToUI(saywordpic, chatTags, picTag2ImgResId);


		isFirstModified = isModified(goodspic, goodTags);
		isSecondModified = isModified(shoppic, shopTags);
		isThirdModified = isModified(saywordpic, chatTags);

		// The container is built only when "attachgoods" is present and is not the literal text
		// "null".
		String attachgoods = Utils.getStringValueInJSON(data, "attachgoods");
		if (attachgoods != null && !attachgoods.equalsIgnoreCase("null")) {
			attachgoods_container.setVisibility(View.VISIBLE);
			JSONArray jaAttachgoods = Utils.getJSONArrayInJSON(data, "attachgoods");
			attachGoodsCount = jaAttachgoods.length();
			for (int i = 0; i < attachGoodsCount; i++) {
				try {
					JSONObject jsonAttachGood = jaAttachgoods.getJSONObject(i);
					TextView tv_label = new TextView(this);
					// Ids per row i are label 10000+i, image 10010+i, price label 10100+i, price
					// 10200+i, count label 10300+i and count 10400+i; they stay distinct from each
					// other and from the notice id 10109 for at most nine attached goods.
					int itemId = i + 10000;
					tv_label.setId(itemId);
					tv_label.setGravity(Gravity.LEFT);
					tv_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					tv_label.setTextColor(Color.parseColor("#666666"));
					tv_label.setText("附加商品" + (i + 1));
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.leftMargin = dipToPx(10);
					params.topMargin = dipToPx(10);

					// Each label after the first sits below the previous row's image: for i = 2
					// the label 10002 goes below image 10011.
					if (i > 0) {
						int aboveItemId = i + 10010 - 1;
						params.addRule(RelativeLayout.BELOW, aboveItemId);
					}

					attachgoods_container.addView(tv_label, params);

					ImageView ivAttachGoods = new ImageView(this);
					int itemIVId = i + 10010;
					ivAttachGoods.setId(itemIVId);
					// Fixed 80x80 dp image aligned left with and placed below its own label.
					LayoutParams params_2 = new LayoutParams(dipToPx(80), dipToPx(80));
					params_2.topMargin = dipToPx(5);
					params_2.addRule(RelativeLayout.ALIGN_LEFT, itemId);
					params_2.addRule(RelativeLayout.BELOW, itemId);

					String picUrl = Utils.getStringValueInJSON(jsonAttachGood, "pic");
					if (picUrl != null && !picUrl.equalsIgnoreCase("null") && !picUrl.trim().equals("")) {
						int firstPos = picUrl.indexOf("/");
						if (picUrl != null && !picUrl.startsWith("file://")) {
							picUrl="http://203.0.113.10/" + picUrl.substring(firstPos+1);
						}
						imageLoader.displayImage(picUrl, ivAttachGoods, options,null);
					}

					ivAttachGoods.setTag(picUrl);
					ivAttachGoods.setOnClickListener(bigImgListener);
					attachgoods_container.addView(ivAttachGoods, params_2);

					TextView tv_price_label = new TextView(this);
					int itemLabelId = i + 10100;
					tv_price_label.setId(itemLabelId);
					tv_price_label.setGravity(Gravity.LEFT);
					tv_price_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv_price_label.setTextColor(Color.parseColor("#666666"));
					tv_price_label.setText("商品价格:");
					LayoutParams params_3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params_3.leftMargin = dipToPx(10);
					params_3.addRule(RelativeLayout.RIGHT_OF, itemIVId);

					params_3.addRule(RelativeLayout.ALIGN_TOP, itemIVId);

					attachgoods_container.addView(tv_price_label, params_3);

					TextView tv_price = new TextView(this);
					int itemPriceId = i + 10200;
					tv_price.setId(itemPriceId);
					tv_price.setGravity(Gravity.LEFT);
					tv_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv_price.setTextColor(Color.parseColor("#0594E6"));
					String itemprice = Utils.getStringValueInJSON(jsonAttachGood, "itemprice");

					tv_price.setText(itemprice + "元");
					LayoutParams params_4 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params_4.leftMargin = dipToPx(5);
					params_4.addRule(RelativeLayout.RIGHT_OF, itemLabelId);

					params_4.addRule(RelativeLayout.ALIGN_TOP, itemLabelId);

					attachgoods_container.addView(tv_price, params_4);

					TextView tv_num_label = new TextView(this);
					int itemNumLabelId = i + 10300;
					tv_num_label.setId(itemNumLabelId);
					tv_num_label.setGravity(Gravity.LEFT);
					tv_num_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv_num_label.setTextColor(Color.parseColor("#666666"));
					tv_num_label.setText("件数:");
					LayoutParams params_5 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params_5.addRule(RelativeLayout.ALIGN_LEFT, itemLabelId);
					params_5.addRule(RelativeLayout.BELOW, itemLabelId);

					attachgoods_container.addView(tv_num_label, params_5);

					TextView tv_num = new TextView(this);
					int itemNumId = i + 10400;
					tv_num.setId(itemNumId);
					tv_num.setGravity(Gravity.LEFT);
					tv_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv_num.setTextColor(Color.parseColor("#0594E6"));
					String itemnum = Utils.getStringValueInJSON(jsonAttachGood, "itemnum");

					tv_num.setText(itemnum);
					LayoutParams params_6 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params_6.leftMargin = dipToPx(5);
					params_6.addRule(RelativeLayout.RIGHT_OF, itemNumLabelId);

					params_6.addRule(RelativeLayout.ALIGN_TOP, itemNumLabelId);

					attachgoods_container.addView(tv_num, params_6);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// One notice follows the last image; with two attached goods ivLastId is 2 + 10010 - 1
			// = 10011.
			TextView tv_notice_desc = new TextView(this);
			int itemNoticeId = 10109;
			tv_notice_desc.setId(itemNoticeId);
			tv_notice_desc.setGravity(Gravity.LEFT);
			tv_notice_desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv_notice_desc.setTextColor(Color.parseColor("#666666"));
			tv_notice_desc.setText("注:附加商品必须在店内铺找到,并一起拍下");
			LayoutParams params_7 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			int ivLastId = attachGoodsCount + 10010 - 1;
			params_7.addRule(RelativeLayout.ALIGN_LEFT, ivLastId);
			params_7.addRule(RelativeLayout.BELOW, ivLastId);

			attachgoods_container.addView(tv_notice_desc, params_7);

		}
		
        // Each attached good owns two static screenshot slots: none means all four slots are
        // hidden, one hides slots 3 and 4, and two or more keep all four.
        if( attachGoodsCount == 0) {
            View hideView = null;
        	int [] hideIds = { R.id.attach_goods_container_1,
        		R.id.attach_goods_container_2,	R.id.attach_goods_container_3,	R.id.attach_goods_container_4	};
			for(int hideId : hideIds) {
				hideView = findViewById(hideId);
				if(hideView != null) {
			       hideView.setVisibility(View.GONE);	
			    }
		    }
        }  else if( attachGoodsCount == 1) {
            // With one attached good only slots 1 and 2 stay, matching codes 1041 and 1051 in
            // uploadShopPic.
            View hideView = null;
        	int [] hideIds = { R.id.attach_goods_container_3,	R.id.attach_goods_container_4	};
			for(int hideId : hideIds) {
				hideView = findViewById(hideId);
				if(hideView != null) {
			       hideView.setVisibility(View.GONE);	
			    }
		    }
        } 

		TextView task_first_step_desc = (TextView) findViewById(R.id.task_first_step_desc);
		TextView task_second_step_desc = (TextView) findViewById(R.id.task_second_step_desc);
		TextView task_third_step_desc = (TextView) findViewById(R.id.task_third_step_desc);

		JSONObject step_descriptions = Utils.getJSONObjectInJSON(data, "step_descriptions");
		String[] steps = new String[] { "step1", "step2", "step3", "step4" };

		// The step keys and views pair by index, so step4 fills task_fourth_step_desc.
		TextView[] textViews = new TextView[] { task_first_step_desc, task_second_step_desc, task_third_step_desc,
				task_fourth_step_desc };

		String htmlContent = null;
		for (int i = 0; i < steps.length; i++) {
			htmlContent = Utils.getStringValueInJSON(step_descriptions, steps[i]);
			textViews[i].setText(Html.fromHtml(htmlContent));
		}

		JSONObject step_links = Utils.getJSONObjectInJSON(data, "step_links");
		// Only the first three steps have example buttons; each button carries its link as the
		// tag, which ViewExampleActivity receives.
		int[] exampleIds = new int[] { R.id.btn_click_view_sample_1, R.id.btn_click_view_sample_2,
				R.id.btn_click_view_sample_3 };
		View exUI = null;
		for (int i = 0; i < exampleIds.length; i++) {
			exUI = findViewById(exampleIds[i]);
			if (exUI != null) {
				exUI.setTag(Utils.getStringValueInJSON(step_links, steps[i]));
				exUI.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						String exampleUrl = (String) view.getTag();
						Intent intent = new Intent(OrderTakeActivity.this, ViewExampleActivity.class);
						intent.putExtra("exampleUrl", exampleUrl);
						OrderTakeActivity.this.startActivity(intent);
					}
				});
			}
		}

		String checklink_examples = Utils.getStringValueInJSON(data, "checklink_examples");
		View btn_view_shop_sample = findViewById(R.id.btn_view_shop_sample);
		if (btn_view_shop_sample != null) {
			btn_view_shop_sample.setTag(checklink_examples);
			btn_view_shop_sample.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					String exampleUrl = (String) view.getTag();
					Intent intent = new Intent(OrderTakeActivity.this, ViewExampleActivity.class);
					intent.putExtra("exampleUrl", exampleUrl);
					OrderTakeActivity.this.startActivity(intent);
				}
			});
		}

		TextView btn_upload_four_pic = (TextView) findViewById(R.id.btn_upload_four_pic);

		// The shop group label counts four base pictures plus two per attached good, so two
		// attached goods show 8.
		int uploadImageCount = 4; 

			uploadImageCount += attachGoodsCount * 2;
		
		String uploadTitle = "一次上传" + uploadImageCount + "张图片";
		btn_upload_four_pic.setText(uploadTitle);

		// Without a reference price only the plain prompt is shown; otherwise the price is added
		// in parentheses.
		String referencePrice = Utils.getStringValueInJSON(data, "referencePrice");

		task_fourth_step_desc.setText(referencePrice == null ? "输入实际付款金额" : "输入实际付款金额(参考金额为" + referencePrice + "元)");

	}

	/**
	 * Returns true at the first key whose value is present; a null object or key array counts as
	 * not modified.
	 */
	private boolean isModified(JSONObject json, String[] keys) {
		String value = null;
		if (json == null || keys == null) {
			return false;
		}
		for (String key : keys) {
			value = Utils.getStringValueInJSON(json, key);
			if (value != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Built once and reused; init stores the result back into fieldToUIValue.
	 */
	private HashMap<String, Integer> getFieldToUIItem() {
		if (fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("shopname", R.id.tv_shopname);
			fieldToUIValue.put("goodsprice", R.id.tv_target_goods_price);
			fieldToUIValue.put("goodswapprice", R.id.tv_target_goods_show_price);
			fieldToUIValue.put("goodsnum", R.id.tv_target_goods_count);
			fieldToUIValue.put("goodskeyword", R.id.tv_search_keyword);
			fieldToUIValue.put("goodspriceitem", R.id.tv_price_duration);
			fieldToUIValue.put("size", R.id.tv_specification);
			fieldToUIValue.put("missionrecoment", R.id.tv_pingjia);
			fieldToUIValue.put("missiondetail", R.id.tv_shop_extra_requirement);
			fieldToUIValue.put("attention", R.id.tv_warning_info);
			fieldToUIValue.put("shopwangid", R.id.tv_wangwang);
			fieldToUIValue.put("goodsaddress", R.id.tv_address);
			fieldToUIValue.put("order_message", R.id.tv_dingdan_msg);
			fieldToUIValue.put("goodspeple", R.id.tv_rank_pos);
			fieldToUIValue.put("orderby", R.id.tv_rank_way);
			fieldToUIValue.put("missionname", R.id.tv_target_goods_desc);

		}
		return fieldToUIValue;
	}

	/**
	 * Request codes 101-103 form the goods group, 104-107 and 1041-1071 the shop group, and
	 * 108-109 the chat group; every map here must hold the same codes, because lookups unbox their
	 * results without a null check.
	 */
	private void initHashMap() {

		if (reqCode2ImgResId == null) {
			reqCode2ImgResId = new HashMap<>();
			reqCode2ImgResId.put(101, R.id.btn_search_result);
			reqCode2ImgResId.put(102, R.id.btn_goods_1);
			reqCode2ImgResId.put(103, R.id.btn_goods_2);
			reqCode2ImgResId.put(104, R.id.btn_shop_goods_1);
			reqCode2ImgResId.put(105, R.id.btn_shop_goods_2);
			reqCode2ImgResId.put(106, R.id.btn_shop_goods_3);
			reqCode2ImgResId.put(107, R.id.btn_shop_goods_4);
			reqCode2ImgResId.put(1041, R.id.btn_attach_goods_1);
			reqCode2ImgResId.put(1051, R.id.btn_attach_goods_2);
			reqCode2ImgResId.put(1061, R.id.btn_attach_goods_3);
			reqCode2ImgResId.put(1071, R.id.btn_attach_goods_4);
			reqCode2ImgResId.put(108, R.id.btn_chat_1);
			reqCode2ImgResId.put(109, R.id.btn_chat_2);
		}

		if (reqCode2ImgName == null) {
			reqCode2ImgName = new HashMap<>();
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
		}

		if (picTag2ImgResId == null) {
			picTag2ImgResId = new HashMap<>();
			picTag2ImgResId.put("search_result", R.id.btn_search_result);
			picTag2ImgResId.put("goods_1", R.id.btn_goods_1);
			picTag2ImgResId.put("goods_2", R.id.btn_goods_2);
			picTag2ImgResId.put("shop_goods_1", R.id.btn_shop_goods_1);
			picTag2ImgResId.put("shop_goods_2", R.id.btn_shop_goods_2);
			picTag2ImgResId.put("target_goods_head", R.id.btn_shop_goods_3);
			picTag2ImgResId.put("target_goods_tail", R.id.btn_shop_goods_4);
			picTag2ImgResId.put("attach_goods_1", R.id.btn_attach_goods_1);
			picTag2ImgResId.put("attach_goods_2", R.id.btn_attach_goods_2);
			picTag2ImgResId.put("attach_goods_3", R.id.btn_attach_goods_3);
			picTag2ImgResId.put("attach_goods_4", R.id.btn_attach_goods_4);
			picTag2ImgResId.put("chat_clip", R.id.btn_chat_1);
			picTag2ImgResId.put("order_pay_clip", R.id.btn_chat_2);
		}

		if (hmPicBelongs == null) {
			hmPicBelongs = new HashMap<>();
			hmPicBelongs.put(101, "goodspic");
			hmPicBelongs.put(102, "goodspic");
			hmPicBelongs.put(103, "goodspic");
			hmPicBelongs.put(104, "shoppic");
			hmPicBelongs.put(105, "shoppic");
			hmPicBelongs.put(106, "shoppic");
			hmPicBelongs.put(107, "shoppic");
			hmPicBelongs.put(1041, "shoppic");
			hmPicBelongs.put(1051, "shoppic");
			hmPicBelongs.put(1061, "shoppic");
			hmPicBelongs.put(1071, "shoppic");
			hmPicBelongs.put(108, "saywordpic");
			hmPicBelongs.put(109, "saywordpic");
			// Codes 110, 111 and 204 belong to "recomentpic", which has no upload URL in
			// picType2Url.
			hmPicBelongs.put(110, "recomentpic");
			hmPicBelongs.put(111, "recomentpic");

			// Group codes 201-203 are set as currentReqCode by the three upload buttons, so
			// uploadAnyPic can resolve a group name from them too.
			hmPicBelongs.put(201, "goodspic");
			hmPicBelongs.put(202, "shoppic");
			hmPicBelongs.put(203, "saywordpic");
			hmPicBelongs.put(204, "recomentpic");

		}

		// Group name to upload endpoint; the name is also the multipart field prefix used in
		// buildExtraParams.
		if (picType2Url == null) {
			picType2Url = new HashMap<>();
			picType2Url.put("goodspic", goods_url);
			picType2Url.put("shoppic", shop_url);
			picType2Url.put("saywordpic", chat_url);
		}
		// Collects picked pictures across picks until canUploadShopPic clears it; afterUploadPic
		// redraws every entry it holds.
		if (reqCode2ImgPath == null) {
			reqCode2ImgPath = new HashMap<>();
		}
	}

	/**
	 * Each key must exist in reqCode2ImgResId, since the looked-up id is unboxed before
	 * findViewById.
	 */
	private void cleanImageView(int[] keys) {
		ImageView iv = null;
		for (int key : keys) {
			iv = (ImageView) findViewById(reqCode2ImgResId.get(key));
			if (iv != null) {
				iv.setImageDrawable(null);
			}
		}
	}

	/**
	 * Checks only when pictures for both 106 and 107 are stored; with 106 at t and 107 at t +
	 * 120000 ms the gap is under 180000, so the check fails, a toast shows and every stored
	 * picture of every group is dropped.
	 */
	private boolean canUploadShopPic() {
		boolean result = false;
		int[] keys = new int[] { 104, 105, 106, 107 };
		PictureInfo pInfo3 = reqCode2ImgPath.get(keys[2]);
		PictureInfo pInfo4 = reqCode2ImgPath.get(keys[3]);
		// A 107 picture older than the 106 picture gives a negative gap and fails too; when either
		// is missing the check passes.
		if (pInfo3 != null && pInfo4 != null) {
			long diff = pInfo4.getLastModified() - pInfo3.getLastModified();
			Log.d("123", "diff=" + diff + ",FilePath_4=" + pInfo4.getFilePath() + ",FilePath_3=" + pInfo3.getFilePath());
			if (diff < THREE_MINUTE) {
				Toast.makeText(this, "第三张和第四张截图时间必须隔3分钟", Toast.LENGTH_LONG).show();
				reqCode2ImgPath.clear();
				canSubmitTask = false;
			} else {
				canSubmitTask = true;
				result = true;
			}
		} else {
			canSubmitTask = true;
			result = true;
		}
		return result;
	}

	/**
	 * Request code 2 is the multi-select result, read from the LocalImageHelper singleton; any
	 * other code is a single pick whose request code is the slot code itself.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("123", "resultCode=" + resultCode + ",requestCode=" + requestCode);
		Log.d("123", "data=" + (data == null));
		boolean hasPicture = false;
		if (requestCode == 2) {
			if (LocalImageHelper.getInstance().isResultOk()) {
				// The flag is reset at once so a later result is not mistaken for this selection.
				LocalImageHelper.getInstance().setResultOk(false);
				List<LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
				this.currentFiles = files;
				int imageSize = files.size();
				for (int i = 0; i < imageSize; i++) {
					// The i-th checked file fills the i-th code in remainedImgs, so the pick order
					// decides the slot; the picker was opened with imgCount equal to that list's
					// size.
					int reqCode = remainedImgs.get(i);
					PictureInfo pInfo = new PictureInfo();
					pInfo.setLastModified(files.get(i).getLastModified());
					Uri originUri = Uri.parse(files.get(i).getOriginalUri());
					Uri uri = originUri;
					// The image is resolved to an absolute path and compressed into a new file
					// from CropHelper, and that new file's path is what gets uploaded.
					if (compress) {
						originUri = Uri.parse(ImageUtils.getAbsoluteImagePath(this, originUri));
						CropParams compressParams = new CropParams(this);
						compressParams.compress = compress;
						compressParams.uri = originUri;
						Uri compressUri = CropHelper.generateCompressUri();
						CompressImageUtils.compressImageFile(compressParams, originUri, compressUri);
						uri = compressUri;
					}
					if (compress) {
						Log.d("123", "uri.getPath()=" + uri.getPath());
						pInfo.setFilePath(uri.getPath());
					} else {
						pInfo.setFilePath(ImageUtils.getAbsoluteImagePath(this, uri));
					}
					pInfo.setOrientation(files.get(i).getOrientation());
					reqCode2ImgPath.put(reqCode, pInfo);
					hasPicture = true;
				}
				files.clear();

			}
			// Cleared even when the result was not OK, so the next picker starts with nothing
			// checked.
			LocalImageHelper.getInstance().getCheckedItems().clear();

		} else {

			if (data != null) {
				Uri imgUri = data.getData();
				Log.d("123", "single choose," + "requestCode=" + requestCode);

				if (imgUri != null) {
					if (reqCode2ImgPath == null) {
						Log.d("123", "reqCode2ImgPath is null," + "requestCode=" + requestCode);
						reqCode2ImgPath = new HashMap<>();
					}
					PictureInfo pInfo = new PictureInfo();
					// The picker passes the file time as an extra; without it the time is 0, which
					// affects the 3-minute rule on codes 106 and 107.
					pInfo.setLastModified(data.getLongExtra("lastModified", 0));
					pInfo.setFilePath(imgUri.getPath());
					reqCode2ImgPath.put(requestCode, pInfo);

					hasPicture = true;
					int resId = reqCode2ImgResId.get(requestCode);
				}

			}
		}

		// Any stored picture triggers an upload of its whole group at once.
		if (hasPicture) {
			uploadAnyPic();
		}
	}

	/**
	 * Resolves the group of currentReqCode, collects every request code of that group from
	 * hmPicBelongs and uploads whichever of them have a stored picture; for 202 the group is
	 * "shoppic" and the URL is shop_url.
	 */
	private void uploadAnyPic() {

		// Nothing to send when no picture is stored, for example after canUploadShopPic cleared
		// the map.
		if (reqCode2ImgPath.size() == 0) {
			return;
		}

		if (!canUploadShopPic()) {
			return;
		}

		String fileParam = hmPicBelongs.get(currentReqCode);
		ArrayList<Integer> keyList = new ArrayList<>();
		Set<Integer> hmKeys = hmPicBelongs.keySet();
		String hmValue = null;
		for (int hmKey : hmKeys) {
			hmValue = hmPicBelongs.get(hmKey);
			if (fileParam != null && fileParam.equalsIgnoreCase(hmValue)) {
				keyList.add(hmKey);
			}
		}
		// keys stays null when currentReqCode has no group name.
		int[] keys = null;
		int len = keyList.size();
		if (len > 0) {
			keys = new int[len];
			for (int i = 0; i < len; i++) {
				keys[i] = keyList.get(i);
			}
		}
		keyList.clear();
		keyList = null;

		String uploadUrl = picType2Url.get(fileParam);
		uploadPicture("上传图片中...", keys, fileParam, uploadUrl);
	}

	/**
	 * With three fixed codes imgCount is 3, so the multi-select picker opens with request code 2
	 * and the picks fill 101, 102 and 103 in order.
	 */
	private void uploadGoodsPic() {
		int[] keys = new int[] { 101, 102, 103 };

		remainedImgs.clear();
		for (int key : keys) {
			remainedImgs.add(key);
		}

		int imgCount = remainedImgs.size();
		if (imgCount > 1) {
			Intent intent = new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			intent.putExtra("imgCount", imgCount);
			intent.putExtra("requestCode", 2);
			startActivityForResult(intent, 2);
		} else if (imgCount == 1) {
			Intent intent = new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			intent.putExtra("requestCode", remainedImgs.get(0));
			startActivityForResult(intent, remainedImgs.get(0));
		} else {
			uploadPicture("上传3张图片中...", keys, "goodspic", goods_url);
		}
	}

	/**
	 * Slot order for the next multi-select result; each group upload refills it before opening the
	 * picker.
	 */
	private ArrayList<Integer> remainedImgs = new ArrayList<>();

	/**
	 * The progress dialog opens on the calling thread; the blocking post runs on a new thread and
	 * hands the result to fileHandler, which closes the dialog on the main thread.
	 */
	private void uploadPicture(String uploadMsg, final int[] keys, final String fileParam, final String uploadUrl) {
		showProgress(uploadMsg);
		new Thread() {
			@Override
			public void run() {
				Map<String, String> inputInfo = getNormalParams();
				HashMap<String, String> fileInfo = new HashMap<>();
				buildExtraParams(fileInfo, inputInfo, keys, fileParam, "picname");
				JSONObject resultInfo = Utils.postInfoWithFile(uploadUrl, inputInfo, fileInfo);
				Message msg = Message.obtain();
				if (Utils.isSuccessful(resultInfo)) {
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
	 * Numbers the files only over pictures actually stored: for codes 104-107 with only 104 and
	 * 106 picked it adds shoppic[0] and picname[0]=shop_goods_1, then shoppic[1] and
	 * picname[1]=target_goods_head.
	 */
	private void buildExtraParams(Map<String,String> fileInfo, Map<String,String> inputInfo, int[] keys, String paramName, String paramTagName) {
		if (keys == null || paramName == null || paramTagName == null) {
			return;
		}
		if (fileInfo == null) {
			fileInfo = new HashMap<>();
		}
		int len = keys.length;
		int k = 0;
		PictureInfo paramValue = null;
		for (int i = 0; i < len; i++) {
			paramValue = reqCode2ImgPath.get(keys[i]);
			if (paramValue != null) {
				fileInfo.put(paramName + "[" + k + "]", paramValue.getFilePath());
				inputInfo.put(paramTagName + "[" + k + "]", reqCode2ImgName.get(keys[i]));
				k++;
			}
		}
	}
	
    /**
     * The key set follows the attached goods count: one adds 1041 and 1051, two adds all four
     * attach codes, any other count keeps the four base codes.
     */
    private void uploadShopPic() {
    	int[] keys = new int[] {104,105,106,107 };
        if(attachGoodsCount == 1) {	
    		keys = new int[] {104,105,106,107 ,1041,1051};
        }  else if (attachGoodsCount == 2) {
    		keys = new int[] {104,105,106,107 ,1041,1051,1061,1071};
        }

		remainedImgs.clear();
		for (int key : keys) {
			remainedImgs.add(key);
		}
		int imgCount = remainedImgs.size();
		if (imgCount > 1) {
			Intent intent = new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			intent.putExtra("imgCount", imgCount);
			// Only the shop group passes a request type, 202, to the picker.
			intent.putExtra("requestType", 202);
			intent.putExtra("requestCode", 2);
			startActivityForResult(intent, 2);
		} else if (imgCount == 1) {
			Intent intent = new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			intent.putExtra("requestCode", remainedImgs.get(0));
			startActivityForResult(intent, remainedImgs.get(0));
		} else {
			if (canUploadShopPic()) {
				uploadPicture("上传4张图片中...", keys, "shoppic", shop_url);
			}
		}

	}

	/**
	 * Two fixed codes, so the multi-select picker opens with request code 2 and fills 108 then
	 * 109.
	 */
	private void uploadChatPic() {
		int[] keys = new int[] { 108, 109 };

		remainedImgs.clear();
		for (int key : keys) {
			remainedImgs.add(key);
		}
		int imgCount = remainedImgs.size();
		if (imgCount > 1) {
			Intent intent = new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			intent.putExtra("imgCount", imgCount);
			intent.putExtra("requestCode", 2);
			startActivityForResult(intent, 2);
		} else if (imgCount == 1) {
			Intent intent = new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			intent.putExtra("requestCode", remainedImgs.get(0));
			startActivityForResult(intent, remainedImgs.get(0));
		} else {
			uploadPicture("上传2张图片中...", keys, "saywordpic", chat_url);
		}
	}

	/**
	 * Shared form fields for every upload; buildExtraParams adds the picname entries to this map.
	 */
	private Map<String, String> getNormalParams() {
		HashMap<String, String> inputParams = new HashMap<>();
		inputParams.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputParams.put("orderid", getOrderByField(order, "orderid"));
		inputParams.put("api_username", "YOUR_API_USERNAME");
		inputParams.put("api_password", "YOUR_API_PASSWORD");
		return inputParams;
	}

	/**
	 * Created with the activity on the main thread, so its messages are handled on the main
	 * looper, where views may be touched.
	 */
	private Handler fileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == Constants.Upload_Pic_OK) {
				OrderTakeActivity.this.closeProgressDialog();
				JSONObject data = (JSONObject) msg.obj;
				afterUploadPic(data);
			} else if (msg.what == Constants.Upload_Pic_Fail) {
				OrderTakeActivity.this.closeProgressDialog();
				JSONObject data = (JSONObject) msg.obj;
				handleError(data, -1);
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Only the server's message is shown; the same toast appears whether the URL was accepted or
	 * not.
	 */
	private void afterCheckShopUrl(JSONObject response) {
		if (response != null) {
			Log.d("123", "response=" + response.toString());
			boolean isSuccess = Utils.getBooleanValueInJSON(response, "data");
			String msg = Utils.getStringValueInJSON(response, "message");
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reached from the keyboard action and from the check button; the keyboard is hidden again
	 * because the button path has not hidden it.
	 */
	private void checkShopUrl() {
		InputMethodManager imm = (InputMethodManager) etxt_shop_url.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etxt_shop_url.getWindowToken(), 0);

		PostRequest request = new PostRequest(check_url, getCheckParams(), new ResponseListener<String>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(OrderTakeActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String resTmp) {
				JSONObject data = null;
				try {
					data = new JSONObject(resTmp);
					afterCheckShopUrl(data);
				} catch (Exception e) {
					Toast.makeText(OrderTakeActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				}
			}
		});
		VolleyUtil.getRequestQueue().add(request);
	}

	/**
	 * The text of the URL field is sent as typed; concatenating with "" turns the Editable into a
	 * String.
	 */
	private HashMap<String, String> getCheckParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		params.put("orderid", getOrderByField(order, "orderid"));
		params.put("url", "" + etxt_shop_url.getText());
		Log.d("123", "orderid=" + params.get("orderid") + ",url=" + params.get("url"));
		return params;
	}

	/**
	 * handleData deals with the response first; a code of 0 or more closes every tracked activity
	 * through killAll and this one as well.
	 */
	private void aftetSubmitOrder(JSONObject data) {
		OrderTakeActivity.this.closeProgressDialog();
		handleData(data);
		int code = Utils.getIntValueInJSON(data, "code");
		if (code >= 0) {
			SyrodexApplication.getSharedApplication().killAll();
			finish();
		}
	}

	private void submitOrder() {
		String realAmount = "" + etxt_real_amount.getText();
		// Only empty or blank input is refused; any other text goes to the server unchanged.
		if (realAmount.trim().equals("")) {
			Toast.makeText(this, "实际付款金额不能为空", Toast.LENGTH_LONG).show();
		} else {

			showProgress("提交任务中...");
			PostRequest request = new PostRequest(submit_url, getSubmitParams(), new ResponseListener<String>() {
				@Override
				public void onErrorResponse(VolleyError error) {
					closeProgressDialog();
					Toast.makeText(OrderTakeActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onResponse(String resTmp) {
					JSONObject data = null;
					try {
						data = new JSONObject(resTmp);
						aftetSubmitOrder(data);
					} catch (Exception e) {
						closeProgressDialog();
						Toast.makeText(OrderTakeActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
					}
				}
			});
			VolleyUtil.getRequestQueue().add(request);
		}
	}

	private HashMap<String, String> getSubmitParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		params.put("orderid", getOrderByField(order, "orderid"));
		params.put("money", "" + etxt_real_amount.getText());
		return params;
	}

	private void afterUploadPic(JSONObject data) {
		handleData(data);
		Set<Integer> reqCodes = reqCode2ImgPath.keySet();
		for (int reqCode : reqCodes) {
			int resId = reqCode2ImgResId.get(reqCode);
			ImageView ivShow = (ImageView) findViewById(resId);
			PictureInfo pInfo = reqCode2ImgPath.get(reqCode);
			ImageLoader.getInstance().displayImage("file://" + pInfo.getFilePath(), new ImageViewAware(ivShow),
					options, null, null);
		}
	}

	/**
	 * Single picks go through the order-time gate first; the search-result button calls
	 * openPicWindow directly and skips it.
	 */
	private void openPickWindow(int reqCode) {

		if (!canUploadPicture(orderStartTime)) {
			return;
		}

		openPicWindow(reqCode);
	}

	@Override
	public void onClick(View view) {
        int id = view.getId();
		Intent intent = null;

		if (id == R.id.btn_return) {
			this.finish();
		} else if (id == R.id.btn_copy_open_taobao) {
			// The keyword is copied first, so when RunApp cannot start the app the user can still
			// paste it by hand.
			ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cbm.setText("" + tv_search_keyword.getText());
			if(task_type == Constants.Task_tmall){		
				String packageName = getPackageByAppName(this, "天猫");
				if(!RunApp(packageName)){
					Toast.makeText(this, "搜索关键字已复制，请打开天猫手机客户端粘贴~~", Toast.LENGTH_LONG).show();	
				}
			} else {			
				String packageName = getPackageByName(this,"taobao");
				if(!RunApp(packageName)){
					Toast.makeText(this, "搜索关键字已复制，请打开淘宝手机客户端粘贴~~", Toast.LENGTH_LONG).show();	
				}
			}
		} else if (id == R.id.btn_click_view_sample_1) {

		} else if (id == R.id.btn_search_result) {
            openPicWindow(101);
		} else if (id == R.id.btn_goods_1) {
            openPickWindow(102);
		} else if (id == R.id.btn_goods_2) {
            openPickWindow(103);
		} else if (id == R.id.btn_upload_three_pic) {// 上传竞争对手商品,搜索关键字，竞争对手商品1,竞争对手商品2,图片
			if (!canUploadPicture(orderStartTime)) {
				return;
			}

			// The group code must be set before the picker opens, because uploadAnyPic reads it
			// when the result arrives.
			currentReqCode = 201;
			uploadGoodsPic();
		
		} else if (id == R.id.btn_view_shop_sample) {

		} else if (id == R.id.btn_check_shop) {
			checkShopUrl();
		} else if (id == R.id.btn_click_view_sample_2) {
		} else if (id == R.id.btn_shop_goods_1) {
            openPickWindow(104);
		} else if (id == R.id.btn_shop_goods_2) {
            openPickWindow(105);
		} else if (id == R.id.btn_shop_goods_3) {
            openPickWindow(106);
		} else if (id == R.id.btn_shop_goods_4) {
            openPickWindow(107);
		} else if (id == R.id.btn_attach_goods_1) {
            openPickWindow(1041);
		} else if (id == R.id.btn_attach_goods_2) {
            openPickWindow(1051);
		} else if (id == R.id.btn_attach_goods_3) {
            openPickWindow(1061);
		} else if (id == R.id.btn_attach_goods_4) {
            openPickWindow(1071);
			
		} else if (id == R.id.btn_upload_four_pic) {// 上传自己店铺商品,店铺分类1,店铺分类2,自己商品,图片
			if (!canUploadPicture(orderStartTime)) {
				return;
			}
			currentReqCode = 202;
			uploadShopPic();
			
		} else if (id == R.id.btn_click_view_sample_3) {
		} else if (id == R.id.btn_chat_1) {
            openPickWindow(108);
		} else if (id == R.id.btn_chat_2) {
            openPickWindow(109);
		} else if (id == R.id.btn_upload_two_pic) {  // 上传聊图 怎么付款图
			if (!canUploadPicture(orderStartTime)) {
				return;
			}

			currentReqCode = 203;
			uploadChatPic();
		} else if (id == R.id.btn_upload_task) {
			// Blocked after a failed 3-minute check until a later shop check passes.
			if (!canSubmitTask) {
				Toast.makeText(this, "第三张和第四张截图时间必须隔3分钟", Toast.LENGTH_LONG).show();
				return;
			 }
			submitOrder();
		} else if (id == R.id.v_target_goods_icon) {
			// Passes the raw missionpic value, not the rebuilt URL stored in the image tag; index
			// -1 is sent along with it.
			intent = new Intent(this, TaskBigImage.class);
			intent.putExtra("imgUrl", missionpic);
			intent.putExtra("index", -1);

			startActivity(intent);
		} else if (id == R.id.tv_call_shop) {
			intent = new Intent(this, MsgDetailActivity.class);
			intent.putExtra("shopUserId", shopUserId);
			startActivity(intent);

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
