/*
 * Lets the user attach two review screenshots for an order, upload them, and then confirm receipt
 * with a review. Several maps keyed by the slot request codes 110 and 111 tie each slot to its
 * ImageView, upload name, picked file path and upload group. Picking goes through
 * PhotoTakingDialog with startActivityForResult, and onActivityResult records the picked paths and
 * starts an upload right away. The upload runs on a background thread, and its result comes back
 * to the UI thread through fileHandler. Confirming posts only the order id to the review endpoint
 * via Volley and then closes the screen.
 */
package com.syrodex.task;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.photo.CompressImageUtils;
import com.syrodex.photo.CropHelper;
import com.syrodex.photo.CropParams;
import com.syrodex.photo.PhotoTakingDialog;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;
import com.syrodex.widget.album.ImageUtils;
import com.syrodex.widget.album.LocalImageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TaskReviewActivity extends CommonActivity implements View.OnClickListener {

	final private String reviewed_url = "http://203.0.113.10/index.php?m=home&c=index&a=comfirmcoms";
	final private String upload_url = "http://203.0.113.10/index.php?m=home&c=index&a=uploaderecomentpic";

	private TextView tv_title = null;
	private String task_id = null;

	/**
	 * Slot request code to the ImageView that both triggers the pick and previews the picture.
	 */
	private HashMap<Integer, Integer> reqCode2ImgResId = null;
	/**
	 * Slot request code to the local file path to upload; filled in onActivityResult and emptied
	 * by handleError.
	 */
	private HashMap<Integer, String> reqCode2ImgPath = null;
	private HashMap<Integer, String> hmPicBelongs = null;// 存储对应上传图片的所属关系
	/**
	 * Same slot-to-view pairing as reqCode2ImgResId, keyed by upload name instead.
	 */
	private HashMap<String, Integer> picTag2ImgResId = null;
	private HashMap<Integer, String> reqCode2ImgName = null;
	/**
	 * Upload group name to the endpoint that receives that group's files.
	 */
	private HashMap<String, String> picType2Url = null;
	/**
	 * Request codes of the slots that still have no path, in key order; onActivityResult maps the
	 * i-th picked file to the i-th code here.
	 */
	private ArrayList<Integer> remainedImgs = new ArrayList<Integer>();

	/**
	 * Built on the thread that creates the activity, so the upload thread's result is handled on
	 * the UI thread; on failure, handleError drops every picked path and resets both image
	 * buttons.
	 */
	private Handler fileHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == Constants.Upload_Pic_OK) {
				closeProgressDialog();
				JSONObject json = (JSONObject) msg.obj;
				afterUploadPic(json);
			} else if (msg.what == Constants.Upload_Pic_Fail) {
				closeProgressDialog();
				JSONObject json = (JSONObject) msg.obj;
				handleError(json, -1);
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Never reassigned in this class, so onActivityResult always takes its compression branch.
	 */
	private boolean compress = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.task_review_layout);
		init();
	}
	
	private void init() {
		Intent intent = getIntent();
		// task_id actually holds the "orderid" extra and is sent as orderid in both requests.
		task_id = intent.getStringExtra("orderid");
		int[] res2Ids = { R.id.btn_return, R.id.btn_logistics,R.id.btn_review_clip,R.id.btn_confirm_review,R.id.btn_upload_two_pic };
		for (int res2Id : res2Ids) {
			View v = findViewById(res2Id);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("确认收货并好评");
		//图片相关
		initHashMap();
	}

	/**
	 * Each map is filled only while it is null, so later calls keep existing contents, including
	 * paths already picked.
	 */
	private void initHashMap() {
		if (reqCode2ImgResId == null) {
			reqCode2ImgResId = new HashMap<Integer, Integer>();
			reqCode2ImgResId.put(110, R.id.btn_logistics);
			reqCode2ImgResId.put(111, R.id.btn_review_clip);
		}

		if (reqCode2ImgName == null) {
			reqCode2ImgName = new HashMap<Integer, String>();
			reqCode2ImgName.put(110, "review_clip_1");
			reqCode2ImgName.put(111, "review_clip_2");
		}

		if (reqCode2ImgPath == null) {
			reqCode2ImgPath = new HashMap<Integer, String>();
		}

		if (picTag2ImgResId == null) {
			picTag2ImgResId = new HashMap<String, Integer>();
			picTag2ImgResId.put("review_clip_1", R.id.btn_logistics);
			picTag2ImgResId.put("review_clip_2", R.id.btn_review_clip);
		}

		if (hmPicBelongs == null) {
			hmPicBelongs = new HashMap<Integer, String>();
			hmPicBelongs.put(110, "recomentpic");
			hmPicBelongs.put(111, "recomentpic");
			// Code 204 shares the group but has no view, name or path; it is set as currentReqCode
			// by the upload button so that uploadAnyPic resolves the "recomentpic" group.
			hmPicBelongs.put(204, "recomentpic");
		}

		if (picType2Url == null) {
			picType2Url = new HashMap<String, String>();
			picType2Url.put("recomentpic", upload_url);
		}
	}
	
	private void uploadReviewPicture(){
		int[] keys = { 110, 111 };
		remainedImgs.clear();
		int currentSize = 0;
		for (int k : keys) {
			if (reqCode2ImgPath.get(k) == null) {
				remainedImgs.add(k);
			} else {
				currentSize++;
			}
		}
		int imgCount = remainedImgs.size();
		// With neither slot filled, imgCount is 2 and a multi-pick opens with request code 2; with
		// one filled, a single pick uses that slot's own code; with both filled, the upload starts
		// directly.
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
			uploadPicture("上传评价截图中...",keys, "recomentpic", upload_url);
		}
	
		
	}
	
	private Map<String, String> getNormalParams() {
		Map<String, String> inputParams = new HashMap<String, String>();
		// userid is read from the "id" field of userJson.
		inputParams.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputParams.put("orderid", task_id);
		inputParams.put("api_username", "apiadmin");
		inputParams.put("api_password", "API_PASSWORD_PLACEHOLDER");

		return inputParams;
	}
	
	private void uploadPicture(String uploadMsg, final int[] keys, final String fileParam,
			String upload_url) {
		showProgress(uploadMsg);
		final String uploadUrl = upload_url;
		// Utils.postInfoWithFile returns its result directly, so the call runs off the UI thread
		// and its outcome is posted back through fileHandler.
		new Thread() {
			public void run() {
				Map<String, String> inputInfo = getNormalParams();
				HashMap<String, String> fileInfo = new HashMap<String, String>();
				buildExtraParams(fileInfo, inputInfo, keys, fileParam,
						"picname");
				JSONObject resultInfo = Utils.postInfoWithFile(uploadUrl,
						inputInfo, fileInfo);
				Message msg = Message.obtain();
				if (Utils.isSuccessful(resultInfo)) {
					msg.what = Constants.Upload_Pic_OK;
				} else {
					msg.what = Constants.Upload_Pic_Fail;
				}
				msg.obj = resultInfo;
				fileHandler.sendMessage(msg);
			};
		}.start();
	}
	
	// keys为map的key，paramName为map中参数的名称，paramTagName为参数对应的数组名称
		private void buildExtraParams(Map<String, String> fileInfo,
				Map<String, String> inputInfo, int[] keys, String paramName,
				String paramTagName) {
			// Only slots with a path are added, and indices are packed; for example, keys
			// {110,111,204} with only 111 picked give recomentpic[0] = that path and picname[0] =
			// review_clip_2.
			if (keys == null || paramName == null || paramTagName == null)
				return;
			if (fileInfo == null) {
				fileInfo = new HashMap<String, String>();
			}
			int index = 0;
			int len = keys.length;
			for (int i = 0; i < len; i++) {
				String paramValue = reqCode2ImgPath.get(keys[i]);
				if (paramValue != null) {
					fileInfo.put(paramName + "[" + index + "]", paramValue);
					inputInfo.put(paramTagName + "[" + index + "]",
							reqCode2ImgName.get(keys[i]));
					index++;
				}
			}
		}
		
		/**
		 * The screen closes after any parseable response, whatever status it carries.
		 */
		private void afterSubmit(JSONObject json) {
			handleData(json);
			closeProgressDialog();
			finish();
		}

		/**
		 * Posts only the order id; it neither waits for nor checks the screenshot uploads.
		 */
		private void submitReview() {
			showProgress("确认评价中...");
			PostRequest request = new PostRequest(reviewed_url,
					getOrderDetailParams(), new ResponseListener<String>() {
						@Override
						public void onErrorResponse(VolleyError error) {
							closeProgressDialog();
							Toast.makeText(TaskReviewActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onResponse(String response) {
							try {
								JSONObject obj = new JSONObject(response);
								afterSubmit(obj);
							} catch (Exception e) {
								closeProgressDialog();
								Toast.makeText(TaskReviewActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
							}
						}
					});
			VolleyUtil.getRequestQueue().add(request);
		}
		
		private HashMap<String, String> getOrderDetailParams() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("api_username", "apiadmin");
			params.put("api_password", "API_PASSWORD_PLACEHOLDER");
			params.put("orderid", task_id);
			Log.d("123","params orderid="+params.get("orderid"));
			return params;
		}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void handleData(JSONObject dataInfo) {
		super.handleData(dataInfo);

	}

	@Override
	public void handleError(JSONObject errorInfo, int messageID) {
		super.handleError(errorInfo, messageID);
		// After a failed upload, every slot is emptied so the next pick starts from scratch.
		reqCode2ImgPath.clear();
		int[] imgResIds = { R.id.btn_logistics,R.id.btn_review_clip };
		for (int imgId : imgResIds) {
			View v = findViewById(imgId);
			if (v != null) {
				ImageView iv = (ImageView) v;
				iv.setImageBitmap(null);
				iv.setBackgroundResource(R.drawable.add_picture_icon);
			}
		}
	}
	
	private void afterUploadPic(JSONObject json) {
		handleData(json);
		// After a successful upload, the previews are redrawn from the local file paths.
		Set<Integer> reqCodes = reqCode2ImgPath.keySet();
		for (int reqCode : reqCodes) {
			int resId = reqCode2ImgResId.get(reqCode);
			ImageView ivShow = (ImageView) findViewById(resId);
			String imgPath = reqCode2ImgPath.get(reqCode);
			ImageLoader.getInstance().displayImage("file://" + imgPath, new ImageViewAware(ivShow), options, null, null);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean hasPicture = false;
		// Code 2 is the multi-pick result; the selection is read from the LocalImageHelper
		// singleton rather than from the returned intent.
		if (requestCode == 2) {
			if (LocalImageHelper.getInstance().isResultOk()) {
				// The flag is reset so that a later result cannot reuse this selection.
				LocalImageHelper.getInstance().setResultOk(false);
				// 获取选中图片路径
				List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
				int imageSize = files.size();
				for (int i = 0; i < imageSize; i++) {
					// Files fill the remaining slots in order; for example, remainedImgs [110,111]
					// with two files puts the first into btn_logistics.
					int reqCode = remainedImgs.get(i).intValue();
					int resId = reqCode2ImgResId.get(reqCode);
					Uri originUri = Uri.parse(files.get(i).getOriginalUri());
					Uri uri = originUri;
					if(compress){
						// The original is resolved to an absolute path and compressed into a fresh
						// URI from CropHelper, and that compressed file is what gets recorded for
						// upload.
						originUri =  Uri.parse(ImageUtils.getAbsoluteImagePath(this, originUri));
						CropParams compressParams = new CropParams(this);
						compressParams.compress = compress;
						compressParams.uri = originUri;
						Uri compressUri = CropHelper
								.generateCompressUri();
						CompressImageUtils.compressImageFile(
								compressParams,
								originUri, compressUri);
						uri = compressUri;
					}
					ImageView ivShow = (ImageView) findViewById(resId);
					// The preview shows the picked thumbnail, although the uploaded file is the
					// compressed copy.
					ImageLoader.getInstance().displayImage(files.get(i).getThumbnailUri(), new ImageViewAware(ivShow),
							options, null, null);
					if(compress){
						Log.d("123","uri.getPath()="+uri.getPath());
						reqCode2ImgPath.put(reqCode, uri.getPath());
					}else{
						reqCode2ImgPath.put(reqCode, ImageUtils.getAbsoluteImagePath(this, uri));
					}
					hasPicture = true;
				}
				files.clear();
			}
			// The selection is cleared even when the picker did not report success.
			LocalImageHelper.getInstance().getCheckedItems().clear();
		} else {
			// Any other code is a single-slot pick; the returned URI's path is stored under that
			// code.
			if (data != null) {
				Uri imgUri = data.getData();
				if (imgUri != null) {
					reqCode2ImgPath.put(requestCode, imgUri.getPath());
					hasPicture = true;
				}
			}
		}

		// Uploading begins as soon as any picture has been recorded.
		if (hasPicture) {
			uploadAnyPic();
		}
		
	}
	
	private void uploadAnyPic() {
		if (reqCode2ImgPath.size() == 0)
			return;
		// The group comes from currentReqCode, and every code in that group is sent together, so
		// an upload also resends any other slot that already has a path.
		String fileParam = hmPicBelongs.get(currentReqCode);
		ArrayList<Integer> keyList = new ArrayList<Integer>();
		Set<Integer> hmKeys = hmPicBelongs.keySet();
		for (int hmKey : hmKeys) {
			String hmValue = hmPicBelongs.get(hmKey);
			if (fileParam != null && fileParam.equalsIgnoreCase(hmValue)) {
				keyList.add(hmKey);
			}
		}
		int[] keys = null;
		int len = keyList.size();
		// If no code matches, keys stays null and buildExtraParams adds no files.
		if (len > 0) {
			keys = new int[len];
			for (int i = 0; i < len; i++) {
				keys[i] = keyList.get(i);
			}
		}
		keyList.clear();
		String uploadUrl = picType2Url.get(fileParam);
		uploadPicture("上传图片中...",keys, fileParam, uploadUrl);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if(id == R.id.btn_logistics){
			openPicWindow(110);
		}else if (id == R.id.btn_review_clip) {
			openPicWindow(111);
		}else if(id == R.id.btn_upload_two_pic){
			// Set before the pick so that the later uploadAnyPic finds the "recomentpic" group.
			currentReqCode = 204;
			uploadReviewPicture();
		}else if(id == R.id.btn_confirm_review){
			submitReview();
		}
	}

}
