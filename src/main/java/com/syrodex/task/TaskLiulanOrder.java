/*
 * Drives the screen where a user works through a browse-task order. It fetches the order detail,
 * fills the layout, lets the user pick screenshots and uploads them in groups, checks a typed shop
 * link, and submits the task. Control starts in onCreate, goes to init, then obtainOrderDetail,
 * whose response feeds updateUI. Picked images come back through onActivityResult into
 * reqCode2ImgPath, keyed by request code. uploadAnyPic then gathers the group named by
 * currentReqCode and hands it to uploadPicture, which posts on a worker thread and returns the
 * result through fileHandler. The lookup maps are built by initHashMap in onResume and must exist
 * before any click or picker result is handled.
 */
package com.syrodex.task;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.syrodex.user.MsgDetailActivity;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;
import com.syrodex.widget.album.ImageUtils;
import com.syrodex.widget.album.LocalImageHelper;
import com.syrodex.widget.album.PictureInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 浏览任务的订单操作页面：上传截图、提交店铺链接并提交任务。
 */
public class TaskLiulanOrder extends CommonActivity implements View.OnClickListener {

	/**
	 * goods_url and shop_url receive screenshot groups through picType2Url, while check_url,
	 * submit_url and order_detail_url back checkShopUrl, submitOrder and obtainOrderDetail.
	 */
	private final String goods_url = "http://203.0.113.10/index.php?m=home&c=index&a=uploadegoospic";
	private final String shop_url = "http://203.0.113.10/index.php?m=home&c=index&a=uploadeshoppic";
	private final String chat_url = "http://203.0.113.10/index.php?m=home&c=index&a=uploadesaywordpic";
	private final String check_url = "http://203.0.113.10/index.php?m=home&c=index&a=checkurl";
	private final String submit_url = "http://203.0.113.10/index.php?m=home&c=index&a=sendmoney";
	private final String order_detail_url = "http://203.0.113.10/index.php?m=home&c=index&a=getuserorder";

	private String account = null;

	private String taskJson = null;
	/**
	 * Raw order extra from the intent; every request derives its orderid parameter from it through
	 * getOrderByField.
	 */
	private String order = null;// 任务订单ID！
	/**
	 * Set only in updateUI, so it stays null until the order detail has arrived; canUploadPicture
	 * receives it before any pick or upload.
	 */
	private Date orderStartTime = null;// 任务开始时间
	private int task_type;

	private EditText etxt_shop_url;

	/**
	 * Gaps in milliseconds, compared in canUploadShopPic against differences of PictureInfo
	 * last-modified times (60000 for one minute, 180000 for three).
	 */
	private static final int TWO_MINUTE = 2 * 60 * 1000;
	private static final int ONE_MINUTE = 1 * 60 * 1000;
	private static final int THREE_MINUTE = 3 * 60 * 1000;

	private String missionpic;

	/* **
	 * 标题
	 */
	private TextView tv_title;

	// 搜索关键字
	private TextView tv_search_keyword;

	/**
	 * Views of the cart-related steps, shown or hidden together by showCartTask according to the
	 * order's addcart flag.
	 */
	private int[] cartResIds = {
			/* 第二步的那个块儿和动作 */
			R.id.task_second_step_l, R.id.btn_click_view_sample_2, R.id.task_second_step_desc,
			/* 第三步那个块儿和动作 */
			R.id.shop_goods_container_1, R.id.shop_goods_container_2, R.id.shop_goods_container_3, R.id.h_bdo_line_3,
			R.id.btn_upload_cart,
			/* 第四步的那个块儿 */
			R.id.h_bdo_line_4 };

	/**
	 * 根据 是否加入购物车 控制 改动 相应的UI！
	 * 
	 * @param isShow
	 */
	private void showCartTask(boolean isShow) {
		// Ids missing from the inflated layout return null from findViewById and are skipped
		// rather than crashing.
		int len = cartResIds.length;
		for (int j = 0; j < len; j++) {
			View v = findViewById(cartResIds[j]);
			if (v != null) {
				v.setVisibility(isShow == true ? View.VISIBLE : View.GONE);
			}
		}
	}

	private String shopUserId = null;

	private boolean isFirstModified = false;
	private boolean isSecondModified = false;
	private boolean isThirdModified = false;

	/**
	 * 处理UI更新时的 多个元素更新
	 * 
	 * @param json
	 */
	private void updateUI(JSONObject json) {
		Log.d("123", "taskJson=" + json.toString());

		JSONObject data = Utils.getJSONObjectInJSON(json, "data");

		// Kept for the contact-seller click, which passes it to MsgDetailActivity.
		shopUserId = Utils.getStringValueInJSON(data, "shopuserid");

		// 决定任务展示布局：是否开启加购物车，1 开启
		int addCart = Utils.getIntValueInJSON(data, "addcart");

		// Only the value 1 shows the cart steps; 0, any other number or a missing key hides them.
		showCartTask(addCart == 1);

		// 处理时间
		long ordertime = Utils.getLongValueInJSON(data, "ordertime");// 任务开始时间戳（秒）

		Calendar calTmp = Calendar.getInstance();
		// ordertime is in seconds, so it is scaled to milliseconds; 1500000000 becomes
		// 1500000000000 before conversion to a Date.
		calTmp.setTimeInMillis(ordertime * 1000);
		orderStartTime = calTmp.getTime();

		int resid = 0;
		String sValue = null;

		// Each field is handled on its own, so the unspecified HashMap iteration order does not
		// affect the result.
		Set<String> fields = fieldToUIValue.keySet();
		for (String field : fields) {
			resid = fieldToUIValue.get(field);
			View v = findViewById(resid);
			if (v instanceof TextView) {
				TextView uiTextView = (TextView) v;
				sValue = Utils.getStringValueInJSON(data, field);
				if ("attention".equals(field)) {// 注意事项
					// In a TextView the attention text is rendered as HTML; a null value becomes
					// an empty string.
					uiTextView.setText(sValue == null ? "" : Html.fromHtml(sValue));
				} else if ("shopname".equals(field) || "shopwangid".equals(field)) {
					// Shop name and shop id hide their last character: "abcd" is shown as "abc*";
					// an empty string stays empty.
					if (sValue != null) {
						int sLen = sValue.length();
						if (sLen > 0) {
							sValue = sValue.substring(0, sLen - 1) + "*";
						}
					}

					sValue = sValue == null ? "" : sValue;
					uiTextView.setText(sValue);
				} else if ("missionname".equals(field)) {
					if (sValue != null) {
						int sLen = sValue.length();
						if (sLen > 0) {
							// missionname hides roughly its first third: for a 7-character value
							// round(7/3.0) = 2, so "**" replaces the first two characters and the
							// other five remain.
							int startPos = (int) Math.round(sLen / 3.0);

							String hideCharacter = "";
							for (int i = 0; i < startPos; i++) {
								hideCharacter += "*";
							}

							sValue = hideCharacter + sValue.substring(startPos, sLen);
						}
					}

					sValue = sValue == null ? "" : sValue;
					uiTextView.setText(sValue);
				} else {
					sValue = sValue == null ? "" : sValue;
					uiTextView.setText(sValue);
				}
			} else if (v instanceof WebView) {
				// If the attention view is a WebView, the HTML is loaded as a data string with a
				// transparent background (color 0), single-column layout and JavaScript off.
				if ("attention".equals(field)) {// 注意事项
					sValue = Utils.getStringValueInJSON(data, field);
					WebView uiWebView = (WebView) v;

					uiWebView.setBackgroundColor(0);
					uiWebView.loadDataWithBaseURL(null, sValue, "text/html", "utf-8", null);

					WebSettings webSettings = uiWebView.getSettings();// 设置图片的大小为满屏
					webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
					webSettings.setJavaScriptEnabled(false);

					uiWebView.requestFocus();
					uiWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				}
			}
		}

		TextView tv_goods_count = (TextView) findViewById(R.id.tv_goods_count);
		// goodsnum is also written to tv_goods_count here, in addition to its mapped view in
		// fieldToUIValue.
		tv_goods_count.setText(Utils.getStringValueInJSON(data, "goodsnum"));

		ImageView v_target_goods_icon = (ImageView) findViewById(R.id.v_target_goods_icon);
		String imgUrl = Utils.getStringValueInJSON(data, "missionpic");
		// The raw value is kept for the big-image screen, before the host prefix is added below.
		missionpic = imgUrl;

		// Skips null, the literal text "null" and blank values, so no load is attempted for an
		// absent picture.
		if (imgUrl != null && !imgUrl.equalsIgnoreCase("null") && !imgUrl.trim().equals("")) {
			// Everything up to and including the first slash is dropped and the server base is
			// prefixed: "./upload/a.jpg" keeps "upload/a.jpg"; with no slash indexOf gives -1 and
			// the whole string is kept.
			int firstPos = imgUrl.indexOf("/");
			if (imgUrl != null && !imgUrl.startsWith("file://")) {
				imgUrl = "http://203.0.113.10/" + imgUrl.substring(firstPos + 1);
			}

			imageLoader.displayImage(imgUrl, v_target_goods_icon, options, null);
		}

		// 已上传的图片信息
		JSONObject goodspic = Utils.getJSONObjectInJSON(data, "goodspic");
		JSONObject shoppic = Utils.getJSONObjectInJSON(data, "shoppic");

		String[] goodTags = { "liulan_1", "liulan_2", "liulan_3" };

		// Already uploaded pictures are shown on their buttons; picTag2ImgResId maps tags such as
		// liulan_1 to the button ids.
		setImageToUI(goodspic, goodTags, picTag2ImgResId);

		String[] shopTags = { "cart_1", "cart_2", "cart_3" };

		setImageToUI(shoppic, shopTags, picTag2ImgResId);

		// 处理文字说明
		TextView task_first_step_desc = (TextView) findViewById(R.id.task_first_step_desc);
		TextView task_second_step_desc = (TextView) findViewById(R.id.task_second_step_desc);

		JSONObject step_descriptions = Utils.getJSONObjectInJSON(data, "step_descriptions");
		// The same step keys index both step_descriptions for the texts and step_links for the
		// sample buttons below.
		String[] steps = { "step1", "step2" };
		TextView[] textViews = { task_first_step_desc, task_second_step_desc };
		String htmlContent = null;
		for (int i = 0; i < steps.length; i++) {
			htmlContent = Utils.getStringValueInJSON(step_descriptions, steps[i]);
			textViews[i].setText(htmlContent == null ? "" : Html.fromHtml(htmlContent));
		}

		// 处理示例链接
		JSONObject step_links = Utils.getJSONObjectInJSON(data, "step_links");

		int[] exampleIds = { R.id.btn_click_view_sample_1, R.id.btn_click_view_sample_2 };
		for (int i = 0; i < exampleIds.length; i++) {
			View exUI = findViewById(exampleIds[i]);
			if (exUI != null) {
				// The link travels in the view tag, and this listener replaces the activity
				// listener bound in init, because a view holds only one OnClickListener.
				exUI.setTag(Utils.getStringValueInJSON(step_links, steps[i]));

				exUI.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String exampleUrl = (String) v.getTag();

						Intent intent = new Intent(TaskLiulanOrder.this, ViewExampleActivity.class);
						intent.putExtra("exampleUrl", exampleUrl);
						startActivity(intent);
					}
				});
			}
		}

		// checklink_examples
		String checklink_examples = Utils.getStringValueInJSON(data, "checklink_examples");

		View btn_view_shop_sample = findViewById(R.id.btn_view_shop_sample);
		if (btn_view_shop_sample != null) {
			// Same pattern for the shop-link sample, using checklink_examples as the tag.
			btn_view_shop_sample.setTag(checklink_examples);

			btn_view_shop_sample.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String exampleUrl = (String) v.getTag();

					Intent intent = new Intent(TaskLiulanOrder.this, ViewExampleActivity.class);
					intent.putExtra("exampleUrl", exampleUrl);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * 
	 * 判断 json 若 keys[i]有值。则 返回 true 否则 false
	 * 
	 * @param json
	 * @param keys
	 *            要判断的json Key的数组
	 * @return
	 */
	private boolean isModified(JSONObject json, String[] keys) {
		// Returns true at the first key whose value is non-null; a null json or key array yields
		// false.
		boolean modified = false;

		if (json != null && keys != null) {
			String value = null;

			for (String key : keys) {
				value = Utils.getStringValueInJSON(json, key);
				if (value != null) {
					modified = true;
					break;
				}
			}
		}

		return modified;
	}

	private HashMap<String, Integer> fieldToUIValue = null;

	/**
	 * 获取字段 key 转换成相应的UI元素ID！
	 * 
	 * @return
	 */
	private HashMap<String, Integer> getFieldToUIItem() {
		// Built lazily once; later calls return the same map.
		if (fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();

			fieldToUIValue.put("shopname", R.id.tv_shopname);// 店铺名
			fieldToUIValue.put("goodsprice", R.id.tv_target_goods_price);// 【货物价值】
			fieldToUIValue.put("goodswapprice", R.id.tv_target_goods_show_price);// 【秀出来】
			fieldToUIValue.put("goodsnum", R.id.tv_target_goods_count);// 【货物数量】
			fieldToUIValue.put("goodskeyword", R.id.tv_search_keyword);// 搜索关键词
			fieldToUIValue.put("goodspriceitem", R.id.tv_price_duration);// 【金额周期】
			fieldToUIValue.put("size", R.id.tv_specification);// 【规格】
			fieldToUIValue.put("missionrecoment", R.id.tv_pingjia);// 【商品评价】
			fieldToUIValue.put("missiondetail", R.id.tv_shop_extra_requirement);// 【店铺额外要求】
			fieldToUIValue.put("attention", R.id.tv_warning_info);// 【注意事项】
			fieldToUIValue.put("shopwangid", R.id.tv_wangwang);// 店铺旺旺ID
			fieldToUIValue.put("goodsaddress", R.id.tv_address);// 【发货地址】
			fieldToUIValue.put("goodspeple", R.id.tv_rank_pos);// 【第几】
			fieldToUIValue.put("orderby", R.id.tv_rank_way);// 【排序方式】
			fieldToUIValue.put("missionname", R.id.tv_target_goods_desc);// 【商品描述】
		}

		return fieldToUIValue;
	}

	/**
	 * Request codes 114 to 116 are the goods screenshots and 117 to 119 the shop screenshots; 206
	 * and 207 stand for the whole goods and shop groups. Each map is guarded, so repeated onResume
	 * calls do not rebuild or reset it.
	 */
	private void initHashMap() {
		if (reqCode2ImgResId == null) {
			reqCode2ImgResId = new HashMap<Integer, Integer>();
			reqCode2ImgResId.put(114, R.id.btn_search_result);
			reqCode2ImgResId.put(115, R.id.btn_goods_head);
			reqCode2ImgResId.put(116, R.id.btn_goods_tail);

			reqCode2ImgResId.put(117, R.id.btn_shop_goods_1);
			reqCode2ImgResId.put(118, R.id.btn_shop_goods_2);
			reqCode2ImgResId.put(119, R.id.btn_shop_goods_3);
		}

		if (reqCode2ImgName == null) {
			reqCode2ImgName = new HashMap<Integer, String>();
			reqCode2ImgName.put(114, "liulan_1");
			reqCode2ImgName.put(115, "liulan_2");
			reqCode2ImgName.put(116, "liulan_3");

			reqCode2ImgName.put(117, "cart_1");
			reqCode2ImgName.put(118, "cart_2");
			reqCode2ImgName.put(119, "cart_3");
		}

		if (picTag2ImgResId == null) {
			picTag2ImgResId = new HashMap<String, Integer>();
			picTag2ImgResId.put("liulan_1", R.id.btn_search_result);
			picTag2ImgResId.put("liulan_2", R.id.btn_goods_head);
			picTag2ImgResId.put("liulan_3", R.id.btn_goods_tail);

			picTag2ImgResId.put("cart_1", R.id.btn_shop_goods_1);
			picTag2ImgResId.put("cart_2", R.id.btn_shop_goods_2);
			picTag2ImgResId.put("cart_3", R.id.btn_shop_goods_3);
		}

		// 206 and 207 are included so that the group code stored in currentReqCode by the upload
		// buttons resolves to goodspic or shoppic.
		if (hmPicBelongs == null) {
			hmPicBelongs = new HashMap<Integer, String>();
			hmPicBelongs.put(114, "goodspic");
			hmPicBelongs.put(115, "goodspic");
			hmPicBelongs.put(116, "goodspic");

			hmPicBelongs.put(117, "shoppic");
			hmPicBelongs.put(118, "shoppic");
			hmPicBelongs.put(119, "shoppic");

			hmPicBelongs.put(206, "goodspic");
			hmPicBelongs.put(207, "shoppic");
		}

		if (picType2Url == null) {
			picType2Url = new HashMap<String, String>();
			picType2Url.put("goodspic", goods_url);
			picType2Url.put("shoppic", shop_url);
		}

		// Created once and kept across resumes, so picked images stay attached to their request
		// codes.
		if (reqCode2ImgPath == null) {
			reqCode2ImgPath = new HashMap<Integer, PictureInfo>();
		}
	}

	private HashMap<Integer, Integer> reqCode2ImgResId = null;
	private HashMap<Integer, PictureInfo> reqCode2ImgPath = null;// 当前请求码拍摄的照片文件路径。
	private HashMap<Integer, String> reqCode2ImgName = null;// 请求码的文件名 与后台保持一致
	private HashMap<String, Integer> picTag2ImgResId = null;
	private HashMap<Integer, String> hmPicBelongs = null;// 文件key 对应的组名
	private HashMap<String, String> picType2Url = null;
	private List<LocalImageHelper.LocalFile> currentFiles = null;
	private boolean compress = true;

	/**
	 * Checks time gaps between stored screenshots. If both 114 and 115 exist, only that pair is
	 * checked: a gap below 60000 ms shows a toast and returns false. Otherwise 116 and 117 are
	 * checked against three minutes. With neither pair complete the upload is allowed.
	 */
	private boolean canUploadShopPic() {
		boolean canUpload = false;

		int[] keys = { 114, 115, 116, 117 };

		PictureInfo pInfo1 = null;
		PictureInfo pInfo2 = null;
		PictureInfo pInfo3 = null;
		PictureInfo pInfo4 = null;

		pInfo1 = reqCode2ImgPath.get(keys[0]);
		pInfo2 = reqCode2ImgPath.get(keys[1]);
		if (pInfo1 != null && pInfo2 != null) {
			if ((pInfo2.getLastModified() - pInfo1.getLastModified()) < ONE_MINUTE) {
				Toast.makeText(this, "第一张和第二张截图时间至少须隔1-2分钟", Toast.LENGTH_LONG).show();
			} else {
				canUpload = true;
			}
		} else {
			pInfo3 = reqCode2ImgPath.get(keys[2]);
			pInfo4 = reqCode2ImgPath.get(keys[3]);

			if (pInfo3 != null && pInfo4 != null) {
				// Example: last-modified times 1000000 and 1150000 differ by 150000 ms, which is
				// less than 180000, so the upload is refused.
				if (THREE_MINUTE > (pInfo4.getLastModified() - pInfo3.getLastModified())) {
					Toast.makeText(this, "第三张和第四张截图时间必须隔3分钟", Toast.LENGTH_LONG).show();
				} else {
					canUpload = true;
				}
			} else {
				canUpload = true;
			}
		}

		return canUpload;
	}

	/**
	 * Request codes waiting for a batch pick; the i-th selected file in onActivityResult is stored
	 * under the i-th code here.
	 */
	private ArrayList<Integer> remainedImgs = new ArrayList<Integer>();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		boolean hasPicture = false;
		int imgResID = 0;

		// Request code 2 is the batch picker started by uploadGoodsPic or uploadShopPic; its files
		// come from the LocalImageHelper singleton, not from the intent.
		if (requestCode == 2) {
			if (LocalImageHelper.getInstance().isResultOk()) {
				// The flag is reset so that the same selection is not consumed again by a later
				// result.
				LocalImageHelper.getInstance().setResultOk(false);

				List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();

				currentFiles = files;

				// 依次处理选中的图片
				int imageSize = files.size();

				int reqCode = 0;
				for (int i = 0; i < imageSize; i++) {
					reqCode = remainedImgs.get(i);

					Uri originUri = Uri.parse(files.get(i).getOriginalUri());// ==>上传的文件输入流

					// When compress is set, the picked image is resolved to an absolute path,
					// compressed into a new file URI, and that file is what gets uploaded.
					if (compress) {
						originUri = Uri.parse(ImageUtils.getAbsoluteImagePath(this, originUri));

						CropParams compressParams = new CropParams(this);
						compressParams.compress = compress;
						compressParams.uri = originUri;

						Uri compressUri = CropHelper.generateCompressUri();

						CompressImageUtils.compressImageFile(compressParams, originUri, compressUri);
						originUri = compressUri;
					}

					PictureInfo pInfo = new PictureInfo();

					// The file's last-modified time is kept for the screenshot gap checks in
					// canUploadShopPic.
					pInfo.setLastModified(files.get(i).getLastModified());
					if (compress) {
						Log.d("123", "uri.getPath()=" + originUri.getPath());
						pInfo.setFilePath(originUri.getPath());
					} else {
						pInfo.setFilePath(ImageUtils.getAbsoluteImagePath(this, originUri));
					}

					reqCode2ImgPath.put(reqCode, pInfo);

					hasPicture = true;
				}

				files.clear();
			}

			// The shared checked list is cleared even when the result was not OK, so the next
			// picker session starts empty.
			LocalImageHelper.getInstance().getCheckedItems().clear();
		} else if (data != null) {
			// 得到图片的全路径
			Uri imgUri = data.getData();

			// Single-picture result: the returned data URI becomes the stored file path under the
			// original request code.
			if (imgUri != null) {
				// Creates the map if this result arrives before initHashMap has run.
				if (reqCode2ImgPath == null) {
					Log.d("123", "reqCode2ImgPath is null,requestCode=" + requestCode);
					reqCode2ImgPath = new HashMap<Integer, PictureInfo>();
				}

				PictureInfo pInfo = new PictureInfo();
				// lastModified defaults to 0 when the picker sent no such extra.
				pInfo.setLastModified(data.getLongExtra("lastModified", 0));
				pInfo.setFilePath(imgUri.getPath());

				reqCode2ImgPath.put(requestCode, pInfo);

				hasPicture = true;

				imgResID = reqCode2ImgResId.get(requestCode);
			}
		}

		// Any stored picture triggers an upload of its whole group right away.
		if (hasPicture) {
			uploadAnyPic();
		}
	}

	/**
	 * 上传当前请求码所属组的全部图片
	 */
	private void uploadAnyPic() {
		// Nothing is uploaded when no picture is stored or when canUploadShopPic rejects the
		// timing.
		if (reqCode2ImgPath.size() == 0 || canUploadShopPic() == false) {
			return;
		}

		// The group comes from currentReqCode, not from the picture just returned. For example,
		// 206 maps to goodspic, which collects 114, 115, 116 and 206.
		String fileParam = hmPicBelongs.get(currentReqCode);
		int[] keys = null;

		ArrayList<Integer> keyList = new ArrayList<Integer>();
		String hmValue = null;
		Set<Integer> hmKeys = hmPicBelongs.keySet();

		for (int hmKey : hmKeys) {
			hmValue = hmPicBelongs.get(hmKey);

			// Codes without a stored picture, such as 206 itself, are later skipped by
			// buildExtraParams.
			if (fileParam != null && fileParam.equalsIgnoreCase(hmValue)) {
				keyList.add(hmKey);
			}
		}

		int len = keyList.size();
		if (len > 0) {
			keys = new int[len];
			for (int i = 0; i < len; i++) {
				keys[i] = keyList.get(i);
			}
		}
		keyList.clear();

		String uploadUrl = null;
		// The upload endpoint is chosen by group name, so goodspic goes to goods_url and shoppic
		// goes to shop_url.
		uploadUrl = picType2Url.get(fileParam);

		uploadPicture("上传图片中...", keys, fileParam, uploadUrl);
	}

	/*
	 * 上传货物入库图片
	 */
	private void uploadGoodsPic() {
		// keys always holds three codes, so the batch picker branch is the one taken.
		int[] keys = { 114, 115, 116 };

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

			// requestType 206 tells the picker which group this is; results come back under
			// request code 2 and are handled by the batch branch of onActivityResult.
			intent.putExtra("requestType", 206);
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
	 * Created on the main thread with the activity, so handleMessage runs on the UI thread and may
	 * touch views and dialogs after the worker thread posts the result.
	 */
	private Handler fileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Both outcomes close the progress dialog; success refreshes the thumbnails, and
			// failure goes to handleError with the server JSON.
			if (msg.what == Constants.Upload_Pic_OK) {
				closeProgressDialog();

				JSONObject data = (JSONObject) msg.obj;
				afterUploadPic(data);
			} else if (msg.what == Constants.Upload_Pic_Fail) {
				closeProgressDialog();

				JSONObject data = (JSONObject) msg.obj;
				handleError(data, -1);
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Shows progress, then does the multipart post on a new thread so the UI thread is not blocked
	 * by the network.
	 */
	private void uploadPicture(String uploadMsg, final int[] keys, final String fileParam, final String uploadUrl) {
		showProgress(uploadMsg);

		new Thread() {
			@Override
			public void run() {
				Map<String, String> inputInfo = getNormalParams();

				Map<String, String> fileInfo = new HashMap<String, String>();
				// File parts and their picname tags are added under matching indexes.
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
	 * 构造上传图片的文件名集合！，与 文件路径结果集一一映射。
	 * 
	 * @param fileInfo
	 * @param inputInfo
	 */
	private void buildExtraParams(Map<String, String> fileInfo, Map<String, String> inputInfo, int[] keys,
			String paramName, String paramTagName) {
		// Returns without adding anything if any argument is null.
		if (keys == null || paramName == null || paramTagName == null) {
			return;
		}

		if (fileInfo == null) {
			fileInfo = new HashMap<String, String>();
		}

		int len = keys.length;

		int k = 0;

		// k counts only stored pictures, so indexes stay contiguous: with 114 and 116 present,
		// goodspic[0] and goodspic[1] carry their files, and picname[0] and picname[1] are
		// liulan_1 and liulan_3.
		for (int i = 0; i < len; i++) {
			PictureInfo paramValue = reqCode2ImgPath.get(keys[i]);
			if (paramValue != null) {
				fileInfo.put(paramName + "[" + k + "]", paramValue.getFilePath());

				inputInfo.put(paramTagName + "[" + k + "]", reqCode2ImgName.get(keys[i]));
				k++;
			}
		}
	}

	/**
	 * Mirrors uploadGoodsPic for the shop group, using codes 117 to 119 and requestType 207.
	 */
	private void uploadShopPic() {
		int[] keys = { 117, 118, 119 };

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

			intent.putExtra("requestType", 207);
			intent.putExtra("requestCode", 2);

			startActivityForResult(intent, 2);
		} else if (imgCount == 1) {

			Intent intent = new Intent(this, PhotoTakingDialog.class);

			intent.putExtra("needCrop", false);

			intent.putExtra("compress", true);

			intent.putExtra("requestCode", remainedImgs.get(0));

			startActivityForResult(intent, remainedImgs.get(0));
		} else {
			uploadPicture("上传4张图片中...", keys, "shoppic", shop_url);
		}
	}

	/**
	 * 公共参数 构建
	 * 
	 * @return
	 */
	private Map<String, String> getNormalParams() {
		// Common upload fields: the logged-in user id from userJson, the order id, and the fixed
		// api_username and api_password pair.
		HashMap<String, String> inputParams = new HashMap<String, String>();

		inputParams.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputParams.put("orderid", getOrderByField(order, "orderid"));
		inputParams.put("api_username", "API_USERNAME");
		inputParams.put("api_password", "API_PASSWORD");

		return inputParams;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Builds the request-code maps before any click or picker result is handled; the null
		// guards make repeated resumes harmless.
		initHashMap();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_liulan_order);

		// Falls back to the application's logged-in user, taking its data object.
		if (userJson != null) {
			Log.d("123", "userJson=" + userJson.toString());
		} else {
			JSONObject jsonUserFull = SyrodexApplication.getSharedApplication().getLoginUserJSON();
			if (jsonUserFull == null) {
				// With no logged-in user, init is skipped, so no listeners are bound and no order
				// detail is requested.
				return;
			} else {
				userJson = Utils.getJSONObjectInJSON(jsonUserFull, "data");
			}
		}

		init();
	}

	private void init() {
		Intent intent = getIntent();

		account = intent.getStringExtra("account");
		taskJson = intent.getStringExtra("task");
		order = intent.getStringExtra("order");
		// If the intent has no task_type, Constants.Task_Liulan is used.
		task_type = intent.getIntExtra("task_type", Constants.Task_Liulan);

		etxt_shop_url = (EditText) findViewById(R.id.etxt_shop_url);

		etxt_shop_url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// A null event is a soft-keyboard action; requiring ACTION_DOWN for key events
				// stops a hardware Enter from firing the check twice, once on down and once on up.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_NULL
							|| actionId == EditorInfo.IME_ACTION_DONE) {

						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);

						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						checkShopUrl();
						handled = true;
					}
				}

				return handled;
			}
		});

		tv_search_keyword = (TextView) findViewById(R.id.tv_search_keyword);

		tv_title = (TextView) findViewById(R.id.tv_title);
		// The title is "操作" followed by the name getTaskName returns for task_type.
		tv_title.setText("操作" + getTaskName(task_type));

		/** 绑定点击事件 */
		int[] resIds = new int[] {
		// 首页主标题
		R.id.btn_return,
		// 联系卖家，复制 关键字，打开淘宝
		R.id.tv_call_shop, R.id.btn_copy_open_taobao,
		// 第一步 上传 货物入库照片
		R.id.btn_click_view_sample_1, R.id.btn_search_result, R.id.btn_goods_head, R.id.btn_goods_tail,
				R.id.btn_upload_three_pic,
		// 第二步 查看示例 提交店铺地址
		R.id.btn_view_shop_sample, R.id.btn_check_shop,
		// 第三步 查看示例 上传浏览购物车详情照片
		R.id.btn_click_view_sample_2, R.id.btn_shop_goods_1, R.id.btn_shop_goods_2, R.id.btn_shop_goods_3,
				R.id.btn_upload_cart,
		// 提交任务
		R.id.btn_upload_task, R.id.v_target_goods_icon };

		// The activity handles these clicks; updateUI later replaces the listener on the sample
		// buttons.
		for (int resId : resIds) {
			View v = findViewById(resId);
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

		// The layout stays unfilled until this request's response reaches updateUI.
		obtainOrderDetail();
	}

	/**
	 * 获取接口参数：
	 * 
	 * @return
	 */
	private HashMap<String, String> getOrderDetailParams() {
		final HashMap<String, String> params = new HashMap<String, String>();

		// 用户名和密码
		params.put("api_username", "API_USERNAME");
		params.put("api_password", "API_PASSWORD");
		params.put("orderid", getOrderByField(order, "orderid"));

		Log.d("123", "orderid=" + params.get("orderid"));

		return params;
	}

	private void obtainOrderDetail() {
		// Failures, and responses that do not parse as JSON, both go to handleError with no data.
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
							handleError(null, -1);
						}
					}
				});

		VolleyUtil.getRequestQueue().add(request);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_copy_open_taobao) {
			ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// The search keyword is placed on the clipboard before the shopping app is launched,
			// so the user can paste it there.
			cbm.setText("" + tv_search_keyword.getText());

			String pkg = getPackageByName(this, "taobao");

			boolean bCheck = RunApp(pkg);
			if (!bCheck) {
				// Shown when RunApp returns false for the package found by getPackageByName.
				Toast.makeText(this, "搜索关键字已复制，请打开淘宝手机客户端粘贴~~", Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.btn_click_view_sample_1) {
			// 第1步的示例图片链接。
		} else if (id == R.id.btn_search_result) {
			openPicWindow(114);
		} else if (id == R.id.btn_goods_head) {
			openPickWindow(115);
		} else if (id == R.id.btn_goods_tail) {
			openPickWindow(116);
		} else if (id == R.id.btn_upload_three_pic) {
			if (canUploadPicture(orderStartTime)) {
				// Stores the goods group code for uploadAnyPic, but only after canUploadPicture
				// accepts the order start time.
				currentReqCode = 206;

				uploadGoodsPic();
			}
		} else if (id == R.id.btn_view_shop_sample) {
			// 提交店铺地址的示例图片链接。
		} else if (id == R.id.btn_check_shop) {
			// 提交店铺地址。
			checkShopUrl();
		} else if (id == R.id.btn_click_view_sample_2) {
			// 第2步的示例图片链接。
		} else if (id == R.id.btn_shop_goods_1) {
			openPickWindow(117);
		} else if (id == R.id.btn_shop_goods_2) {
			openPickWindow(118);
		} else if (id == R.id.btn_shop_goods_3) {
			openPickWindow(119);
		} else if (id == R.id.btn_upload_cart) {
			if (canUploadPicture(orderStartTime)) {
				// Stores the shop group code for uploadAnyPic, under the same time check as the
				// goods group.
				currentReqCode = 207;
				uploadShopPic();
			}
		} else if (id == R.id.btn_upload_task) {
			// 提交任务
			submitOrder();
		} else if (id == R.id.v_target_goods_icon) {
			// 点击查看大图
			Intent intent = new Intent(TaskLiulanOrder.this, TaskBigImage.class);
			// Passes the raw missionpic value, without the host prefix added in updateUI.
			intent.putExtra("imgUrl", missionpic);
			intent.putExtra("index", -1);
			startActivity(intent);
		} else if (id == R.id.tv_call_shop) {
			// 联系卖家
			Intent intent = new Intent(TaskLiulanOrder.this, MsgDetailActivity.class);
			intent.putExtra("shopUserId", shopUserId);
			startActivity(intent);
		}
	}

	/**
	 * 接收数据
	 * 
	 * @param data
	 */
	private void aftetSubmitOrder(JSONObject data) {
		// handleData is called before the code check; any code of zero or more clears the activity
		// stack through killAll and then closes this screen.
		closeProgressDialog();

		handleData(data);

		int code = Utils.getIntValueInJSON(data, "code");
		if (code >= 0) {// 非失败状态
			SyrodexApplication.getSharedApplication().killAll();

			finish();
		}
	}

	/**
	 * 提交任务！
	 */
	private void submitOrder() {
		// The dialog is closed in aftetSubmitOrder on success.
		showProgress("提交任务中...");

		PostRequest request = new PostRequest(submit_url, getSubmitParams(), new ResponseListener<String>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(null, -1);
			}

			@Override
			public void onResponse(String result) {
				try {
					JSONObject data = new JSONObject(result);
					aftetSubmitOrder(data);
				} catch (Exception e) {
					handleError(null, -1);
				}

			}
		});

		VolleyUtil.getRequestQueue().add(request);
	}

	/**
	 * 获取接口参数：
	 * 
	 * @return
	 */
	private HashMap<String, String> getSubmitParams() {
		// Submission carries only the credentials, the user id and the order id.
		HashMap<String, String> params = new HashMap<String, String>();

		// 用户名和密码
		params.put("api_username", "API_USERNAME");
		params.put("api_password", "API_PASSWORD");
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		params.put("orderid", getOrderByField(order, "orderid"));

		return params;
	}

	private void afterUploadPic(JSONObject data) {
		handleData(data);

		int resId = 0;
		ImageView ivShow = null;

		Set<Integer> reqCodes = reqCode2ImgPath.keySet();
		String imagePath = null;
		PictureInfo pInfo = null;

		for (int reqCode : reqCodes) {
			resId = reqCode2ImgResId.get(reqCode);

			ivShow = (ImageView) findViewById(resId);

			pInfo = reqCode2ImgPath.get(reqCode);
			imagePath = "file://" + pInfo.getFilePath();

			ImageLoader.getInstance().displayImage(imagePath, new ImageViewAware(ivShow), options, null, null);
		}
	}

	/**
	 * Shows a toast instead of opening the picker when canUploadPicture rejects orderStartTime.
	 */
	private void openPickWindow(int reqCode) {
		if (!canUploadPicture(orderStartTime)) {
			Toast.makeText(this, "请完成任务后再上传图片", Toast.LENGTH_LONG).show();
		} else {
			openPicWindow(reqCode);
		}
	}

	private void afterCheckShopUrl(JSONObject response) {
		if (response != null) {
			Log.d("123", "response=" + response.toString());
			// Only the server message is shown to the user, as a toast.
			boolean state = Utils.getBooleanValueInJSON(response, "data");
			String msg = Utils.getStringValueInJSON(response, "message");

			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 对填入的店铺链接做审查
	 */
	private void checkShopUrl() {
		// Reached both from the check button and from the keyboard action; the keyboard is hidden
		// first in either case.
		InputMethodManager imm = (InputMethodManager) etxt_shop_url.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(etxt_shop_url.getWindowToken(), 0);

		PostRequest request = new PostRequest(check_url, getCheckParams(), new ResponseListener<String>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handleError(null, -1);
			}

			@Override
			public void onResponse(String result) {
				try {
					JSONObject data = new JSONObject(result);

					afterCheckShopUrl(data);
				} catch (Exception e) {
					handleError(null, -1);
				}
			}
		});

		VolleyUtil.getRequestQueue().add(request);
	}

	/**
	 * 获取接口参数：
	 * 
	 * @return
	 */
	private HashMap<String, String> getCheckParams() {
		final HashMap<String, String> params = new HashMap<String, String>();

		// 用户名和密码
		params.put("api_username", "API_USERNAME");
		params.put("api_password", "API_PASSWORD");

		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		params.put("orderid", getOrderByField(order, "orderid"));

		// Appending "" turns the editable text into a String; an empty field sends an empty url.
		params.put("url", etxt_shop_url.getText() + "");

		Log.d("123", "orderid=" + params.get("orderid") + ", url=" + params.get("url"));

		return params;
	}
}
