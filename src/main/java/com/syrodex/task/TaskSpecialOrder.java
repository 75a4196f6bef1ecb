package com.syrodex.task;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.SyrodexApplication;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Activity that loads one special order from the server by its orderid and fills the detail views
 * from the response's "data" object. It then lets the user open the task by code or link, view
 * images full size, or go on to the clip-upload screen.
 */
public class TaskSpecialOrder extends CommonActivity implements OnClickListener {
	/**
	 * Endpoint posted to by obtainOrderDetail; its response is parsed in updateUI.
	 */
	private final String order_detail_url = "http://203.0.113.10/index.php?m=home&c=index&a=getuserorder";

	private TextView tv_title;
	private Button btn_open_taobao;
	private LinearLayout product_search_way_container;
	private String task_id = null;
	private JSONObject orderJson = null;
	private int task_type = 0;
	private String account = null;
	private String taskJson = null;
	private String order = null;
	/**
	 * Maps a key in the order data to the id of the view that shows it; built once by
	 * getFieldToUIItem and walked in updateUI.
	 */
	private HashMap<String, Integer> fieldToUIValue = null;
	private Date orderStartTime = null;
	private String imgSearchUrl = null;
	/**
	 * Holds "tcodeipt" from the order, copied to the clipboard when spectype is 1; stays empty
	 * until the response arrives.
	 */
	private String clipData = "";
	/**
	 * Holds "tlinkipt", copied and opened as a URI when spectype is 2.
	 */
	private String tlinkipt = "";
	/**
	 * Keeps the raw "missionpic" value for the big-image screen, before any server prefix is added
	 * in updateUI.
	 */
	private String missionpic;
	/**
	 * Picks the button label and the onClick branch: 1 copies the code and launches the app, 2
	 * opens the link, and other values do neither. It defaults to 1, so a tap before the response
	 * arrives copies the empty clipData.
	 */
	int spectype = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_special_order);
		init();
	}

	/**
	 * Reads the launch extras, wires click handling, then starts the request; the "order" extra
	 * must already be present because getOrderDetailParams reads its orderid.
	 */
	private void init() {
		Intent intent = getIntent();
		task_id = intent.getStringExtra("task_id");
		// Falls back to Constants.Task_special when the extra is missing.
		task_type = intent.getIntExtra("task_type", Constants.Task_special);
		account = intent.getStringExtra("account");
		taskJson = intent.getStringExtra("task");
		order = intent.getStringExtra("order");
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText("操作" + getTaskName(task_type));
		btn_open_taobao = (Button) this.findViewById(R.id.btn_open_taobao);
		product_search_way_container = (LinearLayout) this.findViewById(R.id.product_search_way_container);
		int[] resIds = new int[] { R.id.btn_return, R.id.btn_upload_clip_pic, R.id.btn_open_taobao,
				R.id.v_target_goods_icon };
		// Views absent from the layout are skipped instead of throwing.
		for (int resId : resIds) {
			View v = this.findViewById(resId);
			if (v != null)
				v.setOnClickListener(this);
		}

		fieldToUIValue = getFieldToUIItem();
		obtainOrderDetail();
	}

	/**
	 * Builds the map lazily once; later calls return the same instance.
	 */
	private HashMap<String, Integer> getFieldToUIItem() {
		if (fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("goodsprice", R.id.tv_target_goods_price);
			fieldToUIValue.put("missiondetail", R.id.tv_shop_extra_requirement);
			fieldToUIValue.put("shopname", R.id.tv_shopname);
			fieldToUIValue.put("attention", R.id.tv_warning_info);
			fieldToUIValue.put("goodsnum", R.id.tv_target_goods_count);
			fieldToUIValue.put("missionname", R.id.tv_target_goods_desc);
		}
		return fieldToUIValue;
	}

	private HashMap<String, String> getOrderDetailParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		  params.put("api_username", "YOUR_API_USERNAME");
          params.put("api_password", "YOUR_API_PASSWORD");  
		// The orderid is read from the JSON string passed in the "order" extra.
		params.put("orderid", this.getOrderByField(order, "orderid"));
		Log.d("123", "orderid=" + params.get("orderid"));
		return params;
	}

	/**
	 * Queues the POST and returns at once; the views fill in later from onResponse, while
	 * handleError runs on a network failure or a body that isn't JSON.
	 */
	private void obtainOrderDetail() {
		PostRequest request = new PostRequest(order_detail_url, getOrderDetailParams(),
				new ResponseListener<String>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						handleError(null, -1);
					}

					@Override
					public void onResponse(String result) {
						try {
							JSONObject data = new JSONObject(result);
							updateUI(data);
						} catch (Exception e) {
							// Also catches anything thrown inside updateUI, not only JSON parse
							// errors.
							handleError(null, -1);
						}
					}

				});
		VolleyUtil.getRequestQueue().add(request);
	}

	private void updateUI(JSONObject json) {
		Log.d("123", "taskJson=" + json.toString());
		// Everything below reads from this inner "data" object, which is also kept for the upload
		// screen.
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		this.orderJson = data;
		this.clipData = Utils.getStringValueInJSON(data, "tcodeipt");
		this.tlinkipt = Utils.getStringValueInJSON(data, "tlinkipt");
		spectype = Utils.getIntValueInJSON(data, "spectype");
		if (spectype == 1) {
			btn_open_taobao.setText("打开淘口令");
		} else if (spectype == 2) {
			btn_open_taobao.setText("打开淘链接");

		}
		// 记录一个淘宝任务的起始时间
		long ordertime = Utils.getLongValueInJSON(data, "ordertime");
		Calendar calTmp = Calendar.getInstance();
		// ordertime arrives in seconds, so it is scaled to milliseconds; for example 1000 becomes
		// 1000000 ms.
		calTmp.setTimeInMillis(ordertime * 1000);
		orderStartTime = calTmp.getTime();

		// 下面根据key值分别更新对应的控件数值
		Set<String> fields = fieldToUIValue.keySet();
		for (Iterator<String> iterator = fields.iterator(); iterator.hasNext();) {
			String field = iterator.next();
			int resid = fieldToUIValue.get(field);
			View v = this.findViewById(resid);
			if ((v instanceof TextView)) {
				TextView uiTextView = (TextView) v;
				final String sValue = Utils.getStringValueInJSON(data, field);
				if ("attention".equals(field)) {
					// The attention text is HTML, rendered as styled text.
					uiTextView.setText(sValue == null ? "" : Html.fromHtml(sValue));
				} else if ("shopname".equals(field) || "shopwangid".equals(field)) {
					String sNewValue = sValue;
					if (sValue != null) {
						int sLen = sValue.length();
						if (sLen > 0) {
							// Masks only the last character: "abcd" shows "abc*", and a
							// one-character name shows just "*".
							sNewValue = sValue.substring(0, sLen - 1) + "*";
						}
					}
					uiTextView.setText(sNewValue == null ? "" : sNewValue);
				} else if ("missionname".equals(field)) {
					// 把商品的名称部分隐藏一下
					String sNewValue = sValue;
					if (sValue != null) {
						int sLen = sValue.length();
						if (sLen > 0) {
							// Hides about the first third, rounded: length 7 gives 2.33, rounded
							// to 2, so "abcdefg" becomes "**cdefg"; length 2 gives 0.67, rounded
							// to 1, so "ab" becomes "*b".
							int startPos = (int) Math.round(sLen / 3.0);
							String hideCharacter = "";
							for (int i = 0; i < startPos; ++i) {
								hideCharacter = hideCharacter + "*";
							}
							sNewValue = hideCharacter + sValue.substring(startPos, sLen);
						}
					}
					uiTextView.setText(sNewValue == null ? "" : sNewValue);

				} else {
					uiTextView.setText(sValue == null ? "" : sValue);
				}
			} else if ((v instanceof WebView) && "attention".equals(field)) {
				final String sValue = Utils.getStringValueInJSON(data, field);
				WebView uiWebView = (WebView) v;
				uiWebView.setBackgroundColor(0); // 设置背景色
				uiWebView.loadDataWithBaseURL(null, sValue, "text/html", "utf-8", null);
				uiWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				uiWebView.getSettings().setJavaScriptEnabled(false);
				uiWebView.requestFocus();
				uiWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			}
		}

		// 商品搜索方式
		this.product_search_way_container.removeAllViews();
		final String specpic = Utils.getStringValueInJSON(data, "specpic");
		if (specpic != null) {
			// specpic is a comma-separated list; one row with its own spinner is inflated per
			// entry.
			String[] specPics = specpic.split(",");
			for (int i = 0, picLen = specPics.length; i < picLen; ++i) {
				View attachView = this.getLayoutInflater().inflate(R.layout.special_vp_item, null);
				ImageView iv_image = (ImageView) attachView.findViewById(R.id.iv_image);
				final ProgressBar spinner = (ProgressBar) attachView.findViewById(R.id.loading);
				String imgUrl = Utils.getRightUrl(specPics[i]);
				imageLoader.displayImage(imgUrl, iv_image, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						spinner.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						spinner.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						spinner.setVisibility(View.GONE);
					}
				});
				// The raw entry is kept as the tag so the click handler can find its index in
				// specPics; the full-size screen gets the whole list plus that index.
				iv_image.setTag(specPics[i]);
				iv_image.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = (String) v.getTag();
						Intent intent = new Intent(TaskSpecialOrder.this, TaskBigImage.class);
						intent.putExtra("imgUrl", specpic);
						intent.putExtra("index", Utils.getIndexOfArray(specPics, url));
						TaskSpecialOrder.this.startActivity(intent);
					}
				});
				product_search_way_container.addView(attachView);
			}

		}

		ImageView v_target_goods_icon = (ImageView) this.findViewById(R.id.v_target_goods_icon);
		String imgUrl = Utils.getStringValueInJSON(data, "missionpic");
		missionpic = imgUrl;
		if (imgUrl != null) {

			// The text "null" and blank values both count as no image.
			if (!imgUrl.equalsIgnoreCase("null") && !imgUrl.trim().equals("")) {
				int firstPos = imgUrl.indexOf("/");

				if (imgUrl != null) {
					if (!imgUrl.startsWith("file://")) {
						imgUrl = "http://203.0.113.10/" + imgUrl.substring(firstPos + 1);
					}
				}
				imageLoader.displayImage(imgUrl, v_target_goods_icon, options, null);
			}
		}

		Utils.getJSONObjectInJSON(data, "goodspic");
		Utils.getJSONObjectInJSON(data, "shoppic");
		Utils.getJSONObjectInJSON(data, "saywordpic");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			this.finish();
		} else if (id == R.id.btn_open_taobao) {

			// When no package matches, a toast is shown and nothing is copied.
			String taobaoApp = getPackageByName(this, "taobao");
			if (taobaoApp == null) {
				Toast.makeText(this, "淘宝手机客户端没有找到～～", Toast.LENGTH_LONG).show();
				return;
			}
			ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

			if (spectype == 1) {
				cbm.setText(clipData);
				// The code is copied before launching so it is already on the clipboard when the
				// app opens; false means the launch failed.
				if (!RunApp(taobaoApp)) {
					Toast.makeText(this, "淘宝手机客户端没有找到～～", Toast.LENGTH_LONG).show();
				}
			} else if (spectype == 2) {

				cbm.setText(tlinkipt);
				// The link is opened by whatever handles ACTION_VIEW, after also being copied.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tlinkipt));
				startActivity(intent);

			}
		} else if (id == R.id.btn_upload_clip_pic) {
			Intent intent = new Intent(this, TaskSpecialUploadClip.class);
			// Passes the loaded order data, or null if the response hasn't arrived or failed.
			intent.putExtra("order", orderJson == null ? null : orderJson.toString());
			intent.putExtra("task_id", task_id);
			startActivity(intent);
			// Registers this activity with the application after the upload screen is started.
			SyrodexApplication.getSharedApplication().pushActivity(this);
		} else if (id == R.id.v_target_goods_icon) {
			Intent intent = new Intent(this, TaskBigImage.class);
			intent.putExtra("imgUrl", missionpic);
			// Sends the single raw missionpic with index -1, unlike the spec images, which send
			// their position in the list.
			intent.putExtra("index",  -1);
			startActivity(intent);

		}
	}

}
