/*
 * Shows the detail of one task's order. onCreate makes sure a user JSON exists. init then reads
 * the account, task, order and task type extras, wires the click handlers, hides rows for the
 * browsing task types and posts a request for the order. The response comes back on a Volley
 * callback and goes to updateUI, which fills the fixed views through the field-to-view map, masks
 * some values, loads images and builds the attached goods rows in code. Click handling depends on
 * state that updateUI leaves behind: shopUserId for the shop message screen and the keyword view's
 * text for the clipboard copy.
 */
package com.syrodex.task;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.user.MsgDetailActivity;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewTaskDetailActivity extends CommonActivity implements View.OnClickListener {
	/**
	 * Endpoint for the order detail POST; the same host is also put in front of relative image
	 * paths in updateUI.
	 */
	private final String order_detail_url = "http://203.0.113.10/index.php?m=home&c=index&a=getuserorder";
	/**
	 * Set from the response's shopuserid in updateUI and passed on by the call-shop click; it
	 * stays null until the request succeeds.
	 */
	private String shopUserId = null;
	private String account = null;
	private String taskJson = null;
	private String order = null;
	/**
	 * Read from the task_type extra, with 0 as the default. It picks the title, the copy button's
	 * visibility and text, which rows are hidden, and which app onClick tries to open.
	 */
	private int task_type;
	/**
	 * Views hidden for the two browsing task types: the goods count, price, level, specification,
	 * order message and review rows, with their divider lines.
	 */
	private int[] hideIds = new int[] { R.id.tv_target_goods_count_label,
			R.id.tv_target_goods_count, R.id.h_td_line_4,
			R.id.tv_goods_count_label, R.id.tv_goods_count, R.id.h_td_line_5,
			R.id.tv_goods_price, R.id.tv_level_requirement,
			R.id.tv_specification_label, R.id.tv_specification,
			R.id.h_td_line_6, R.id.tv_dingdan_msg_label, R.id.tv_dingdan_msg,
			R.id.h_td_line_7, R.id.tv_pingjia_label, R.id.tv_pingjia, };
	/**
	 * Maps a JSON field name to a view id; built once by getFieldToUIItem and walked by updateUI.
	 */
	private HashMap<String, Integer> fieldToUIValue = null;
	private RelativeLayout attachgoods_container;
	private TextView btn_copy_open_taobao;
	private TextView tv_search_keyword;
	private TextView tv_title;
	/**
	 * Raw missionpic value from the response, kept before any host prefix is added.
	 */
	private String missionpic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.view_task_detail_layout);
		// When the inherited userJson is absent, it is rebuilt from the login user's data object.
		// With no logged-in user the method returns before init, so the layout shows with no click
		// handlers and no request is sent.
		if (userJson != null) {
			Log.d("123", "userJson=" + userJson.toString());
		} else {
			JSONObject jsonUserFull = SyrodexApplication.getSharedApplication()
					.getLoginUserJSON();
			if (jsonUserFull == null) {
				return;
			}
			userJson = Utils.getJSONObjectInJSON(jsonUserFull, "data");
		}
		init();
	}

	private void init() {
		Intent intent = getIntent();
		account = intent.getStringExtra("account");
		taskJson = intent.getStringExtra("task");
		order = intent.getStringExtra("order");
		task_type = intent.getIntExtra("task_type", 0);
		attachgoods_container = (RelativeLayout) findViewById(R.id.attachgoods_container);
		tv_title = (TextView) findViewById(R.id.tv_title);
		// The title is the name for task_type followed by a fixed suffix.
		tv_title.setText("" + getTaskName(task_type) + "详情");
		btn_copy_open_taobao = (TextView) findViewById(R.id.btn_copy_open_taobao);
		// The copy button is hidden for two task types and shown for the rest; one of the shown
		// types also gets its own label text.
		if (btn_copy_open_taobao != null) {
			if (task_type == Constants.Task_PC_Taobao || task_type == Constants.Task_JD) {
				btn_copy_open_taobao.setVisibility(View.GONE);
			}else{
				btn_copy_open_taobao.setVisibility(View.VISIBLE);
				if(task_type == Constants.Task_tmall){
					btn_copy_open_taobao.setText("复制关键词并打开天猫链接");
				}
			}
		}
		tv_search_keyword = (TextView) findViewById(R.id.tv_search_keyword);
		int[] resIds = { R.id.btn_return, R.id.tv_call_shop,
				R.id.btn_copy_open_taobao, };
		// Views missing from the layout are skipped instead of throwing.
		for (int id : resIds) {
			View v = findViewById(id);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}

		fieldToUIValue = getFieldToUIItem();

		if (taskJson != null) {
			try {
				new JSONObject(taskJson);
			} catch (Exception e) {
			}
		}
		// Only the two browsing types hide the purchase-specific rows; every other type keeps the
		// full layout.
		if (task_type == Constants.Task_Liulan || task_type == Constants.Task_PC_Liulan) {
			for (int hideId : hideIds) {
				View v = findViewById(hideId);
				if (v != null) {
					v.setVisibility(View.GONE);
				}
			}
		}
		// The request goes out only after the map exists, because updateUI iterates it.
		obtainOrderDetail();
	}

	/**
	 * Builds the POST form from fixed API credential fields plus the orderid that getOrderByField
	 * reads from the order extra.
	 */
	private HashMap<String, String> getOrderDetailParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		params.put("orderid", getOrderByField(order, "orderid"));
		Log.d("123", "orderid=" + params.get("orderid"));
		return params;
	}

	/**
	 * Adds the request to the shared Volley queue and returns at once. Volley delivers both
	 * callbacks on the main thread, so updateUI may touch views. An exception while parsing, or
	 * anywhere inside updateUI, lands in the same catch and shows the network error toast, which
	 * can leave the screen partly filled.
	 */
	private void obtainOrderDetail() {
		PostRequest request = new PostRequest(order_detail_url,
				getOrderDetailParams(), new ResponseListener<String>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ViewTaskDetailActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String result) {
						try {
							JSONObject data = new JSONObject(result);
							updateUI(data);
						} catch (Exception e) {
							Toast.makeText(ViewTaskDetailActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}

	/**
	 * Fills the screen from the response's data object in three steps: mapped fields first, then
	 * the goods count and main image, then one set of generated views for each attached good.
	 */
	private void updateUI(JSONObject json) {
		Log.d("123", "taskJson=" + json.toString());
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		shopUserId = Utils.getStringValueInJSON(data, "shopuserid");
		Utils.getLongValueInJSON(data, "ordertime");

		// HashMap order is unspecified. When two fields share a view, as place and goodsaddress
		// both do with tv_address, whichever is visited last sets the text.
		Set<String> fields = fieldToUIValue.keySet();
		for (String field : fields) {
			int resid = fieldToUIValue.get(field);
			View v = findViewById(resid);
			if (v instanceof TextView) {
				TextView uiTextView = (TextView) v;
				String sValue = Utils.getStringValueInJSON(data, field);

				// attention is rendered as HTML in a TextView, or loaded into a WebView if the
				// layout uses one for that id.
				if ("attention".equals(field)) {
					uiTextView
							.setText(sValue == null ? "" : Html.fromHtml(sValue));
				} else if ("shopname".equals(field) || "shopwangid".equals(field)) {
					if (sValue != null) {
						int sLen = sValue.length();
						if (sLen > 0) {
							sValue = sValue.substring(0, sLen - 1) + "*";
						}
					}
					uiTextView.setText(sValue == null ? "" : sValue);
				} else if ("missionname".equals(field)) {
					if (sValue != null) {
						int sLen = sValue.length();
						if (sLen > 0) {
							int startPos = (int) Math.round(sLen / 3.0d);
							String hideCharacter = "";
							for (int i = 0; i < startPos; i++) {
								hideCharacter += "*";
							}
							sValue = hideCharacter + sValue.substring(startPos, sLen);
						}
					}
					uiTextView.setText(sValue == null ? "" : sValue);
				} else {
					uiTextView.setText(sValue == null ? "" : sValue);
				}
			} else if (v instanceof WebView && "attention".equals(field)) {
				String sValue = Utils.getStringValueInJSON(data, field);
				WebView uiWebView = (WebView) v;
				uiWebView.setBackgroundColor(0);
				uiWebView.loadDataWithBaseURL(null, sValue, "text/html",
						"utf-8", null);
				uiWebView.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				// 设置WebView属性，能够执行Javascript脚本
				uiWebView.getSettings().setJavaScriptEnabled(true);
				// 取得焦点
				uiWebView.requestFocus();
				// 设置滚动条
				uiWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
			}
		}

		((TextView) findViewById(R.id.tv_goods_count)).setText(Utils
				.getStringValueInJSON(data, "goodsnum"));
		// v_target_goods_icon
		ImageView v_target_goods_icon = (ImageView) this
				.findViewById(R.id.v_target_goods_icon);
		String imgUrl = Utils.getStringValueInJSON(data, "missionpic");
		missionpic = imgUrl;
		// Loading is skipped for null, the literal text null, or a blank value. The tag below is
		// still set with whatever value remains.
		if (imgUrl != null
				&& (!imgUrl.equalsIgnoreCase("null") && !imgUrl.trim().equals(
						""))) {
			// A relative path loses everything up to and including its first slash before the host
			// prefix is added. For "./upload/a.jpg" the index is 1 and "upload/a.jpg" is kept.
			// With no slash indexOf is -1 and the whole path is kept.
			int firstPos = imgUrl.indexOf("/");
			if (imgUrl != null && !imgUrl.startsWith("file://") && !imgUrl.startsWith("http")) {
				imgUrl = "http://203.0.113.10/" + imgUrl.substring(firstPos + 1);
			}
			imageLoader.displayImage(imgUrl, v_target_goods_icon, options, null);
		}
		v_target_goods_icon.setTag(imgUrl);

		v_target_goods_icon.setOnClickListener(bigImgListener);

		// attachgoods
		String attachgoods = Utils.getStringValueInJSON(data, "attachgoods");
		// This early return adds no item views and no footer note, and leaves the container at its
		// layout visibility.
		if (attachgoods == null
				|| attachgoods.equalsIgnoreCase("null")) {
			return;
		}
		attachgoods_container.setVisibility(View.VISIBLE);
		JSONArray jaAttachgoods = Utils.getJSONArrayInJSON(data, "attachgoods");
		int attachGoodsCount = jaAttachgoods.length();
		// Ids are fixed offsets plus i so that layout rules can point at sibling views. Labels use
		// 10000+i, images 10010+i, price labels 10100+i, prices 10200+i, count labels 10300+i and
		// counts 10400+i. An item that throws is logged, and the loop moves on to the next one.
		for (int i = 0; i < attachGoodsCount; i++) {
			try {
				JSONObject jsonAttachGood = jaAttachgoods.getJSONObject(i);

				TextView tv_label = new TextView(this);
				int itemId = 10000 + i;
				tv_label.setId(itemId);
				tv_label.setGravity(Gravity.LEFT);
				tv_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				tv_label.setTextColor(Color.parseColor("#666666"));
				tv_label.setText("附加商品" + (i + 1));

				LayoutParams params = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.leftMargin = dipToPx(10);

				params.topMargin = dipToPx(10);
				// The first label has no BELOW rule, so it sits at the top of the container. For i
				// = 2 the label goes below image 10011, which belongs to the previous item.
				if (i > 0) {
					int aboveItemId = 10010 + i - 1;
					params.addRule(RelativeLayout.BELOW, aboveItemId);
				}
				attachgoods_container.addView(tv_label, params);

				// 显示附加商品图片
				ImageView ivAttachGoods = new ImageView(this);
				int itemIVId = 10010 + i;
				ivAttachGoods.setId(itemIVId);
				LayoutParams params_2 = new LayoutParams(dipToPx(80),
						dipToPx(80));
				params_2.topMargin = dipToPx(5);
				// Each image sits directly under its own label, aligned to the label's left edge.
				params_2.addRule(RelativeLayout.ALIGN_LEFT, itemId);
				params_2.addRule(RelativeLayout.BELOW, itemId);
				String picUrl = Utils.getStringValueInJSON(jsonAttachGood,
						"pic");
				if (picUrl != null
						&& (!picUrl.equalsIgnoreCase("null") && !picUrl.trim()
								.equals(""))) {
					int firstPos = picUrl.indexOf("/");
					if (picUrl != null && !picUrl.startsWith("file://") && !picUrl.startsWith("http")) {
						picUrl = "http://203.0.113.10/" + picUrl.substring(firstPos + 1);
					}
					imageLoader.displayImage(picUrl, ivAttachGoods, options, null);
				}
				ivAttachGoods.setTag(picUrl);
				ivAttachGoods.setOnClickListener(bigImgListener);
				attachgoods_container.addView(ivAttachGoods, params_2);

				TextView tv_price_label = new TextView(this);
				int itemLabelId = 10100 + i;
				tv_price_label.setId(itemLabelId);
				tv_price_label.setGravity(Gravity.LEFT);
				tv_price_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv_price_label.setTextColor(Color.parseColor("#666666"));
				tv_price_label.setText("商品价格:");

				LayoutParams params_3 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params_3.leftMargin = dipToPx(10);
				// The price label starts at the top of the image, to its right.
				params_3.addRule(RelativeLayout.RIGHT_OF, itemIVId);
				params_3.addRule(RelativeLayout.ALIGN_TOP, itemIVId);
				attachgoods_container.addView(tv_price_label, params_3);

				TextView tv_price = new TextView(this);
				int itemPriceId = 10200 + i;
				tv_price.setId(itemPriceId);
				tv_price.setGravity(Gravity.LEFT);
				tv_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv_price.setTextColor(Color.parseColor("#0594E6"));
				String itemprice = Utils.getStringValueInJSON(jsonAttachGood,
						"itemprice");
				tv_price.setText("" + itemprice + "元");

				LayoutParams params_4 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params_4.leftMargin = dipToPx(5);
				params_4.addRule(RelativeLayout.RIGHT_OF, itemLabelId);
				params_4.addRule(RelativeLayout.ALIGN_TOP, itemLabelId);
				attachgoods_container.addView(tv_price, params_4);

				TextView tv_num_label = new TextView(this);
				int itemNumLabelId = 10300 + i;
				tv_num_label.setId(itemNumLabelId);
				tv_num_label.setGravity(Gravity.LEFT);
				tv_num_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv_num_label.setTextColor(Color.parseColor("#666666"));
				tv_num_label.setText("件数:");

				LayoutParams params_5 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The count label sits under the price label and shares its left edge, so both
				// rows stay beside the image.
				params_5.addRule(RelativeLayout.ALIGN_LEFT, itemLabelId);
				params_5.addRule(RelativeLayout.BELOW, itemLabelId);
				attachgoods_container.addView(tv_num_label, params_5);

				TextView tv_num = new TextView(this);
				int itemNumId = 10400 + i;
				tv_num.setId(itemNumId);
				tv_num.setGravity(Gravity.LEFT);
				tv_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv_num.setTextColor(Color.parseColor("#0594E6"));
				String itemnum = Utils.getStringValueInJSON(jsonAttachGood,
						"itemnum");
				tv_num.setText(itemnum);

				LayoutParams params_6 = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params_6.leftMargin = dipToPx(5);
				params_6.addRule(RelativeLayout.RIGHT_OF, itemNumLabelId);
				params_6.addRule(RelativeLayout.ALIGN_TOP, itemNumLabelId);
				attachgoods_container.addView(tv_num, params_6);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The footer note goes under the last item's image. Its id is 10010 + count - 1, so for
		// three goods it is 10012.
		TextView tv_notice_desc = new TextView(this);
		int itemNoticeId = 10109;
		tv_notice_desc.setId(itemNoticeId);
		tv_notice_desc.setGravity(Gravity.LEFT);
		tv_notice_desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv_notice_desc.setTextColor(Color.parseColor("#666666"));
		tv_notice_desc.setText("注:附加商品必须在店内铺找到,并一起拍下");

		LayoutParams params_7 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		int ivLastId = 10010 + attachGoodsCount - 1;
		params_7.addRule(RelativeLayout.ALIGN_LEFT, ivLastId);
		params_7.addRule(RelativeLayout.BELOW, ivLastId);
		attachgoods_container.addView(tv_notice_desc, params_7);

	}

	/**
	 * Builds the map lazily, only on the first call, and returns the same instance after that.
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
			fieldToUIValue.put("place", R.id.tv_address);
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

	@Override
	@SuppressWarnings("deprecation")
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			ViewTaskDetailActivity.this.finish();
		} else if (id == R.id.btn_copy_open_taobao) {
			ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cbm.setText(tv_search_keyword.getText() + "");
			if(task_type == Constants.Task_tmall){
				if (!RunApp(getPackageByAppName(ViewTaskDetailActivity.this, "天猫"))) {
					Toast.makeText(ViewTaskDetailActivity.this,
							"搜索关键字已复制，请打开天猫手机客户端粘贴~~", Toast.LENGTH_LONG)
							.show();
				}
			}else{
				if (!RunApp(getPackageByName(ViewTaskDetailActivity.this,
						"taobao"))) {
					Toast.makeText(ViewTaskDetailActivity.this,
							"搜索关键字已复制，请打开淘宝手机客户端粘贴~~", Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.tv_call_shop) {
			// shopUserId is still null here if the detail request has not succeeded yet.
			Intent intent = new Intent(this, MsgDetailActivity.class);
			intent.putExtra("shopUserId", shopUserId);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
