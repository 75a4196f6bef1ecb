/*
 * Lets a user attach two screenshots to an order, upload them, and then submit the amount actually
 * paid. The order arrives as a JSON string extra. Its order time gates picking, and its goodspic,
 * referencePrice and step_descriptions fields fill the screen. Each image slot is keyed by a
 * request code (112, 113). That code doubles as the activity-result code, as the key into the
 * path, view and name maps, and, through hmPicBelongs, as the way images are grouped under one
 * upload parameter. Picked paths accumulate in reqCode2ImgPath and are posted on a worker thread.
 * On success, fileHandler draws them into their slots; the paid amount goes out in a separate
 * Volley request.
 */
package com.syrodex.task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;
import com.syrodex.widget.album.ImageUtils;
import com.syrodex.widget.album.LocalImageHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class TaskSpecialUploadClip extends CommonActivity implements
        View.OnClickListener {
    private TextView tv_title;
    private EditText etxt_real_amount;

    /**
     * Endpoint that receives the multipart image uploads built by uploadPicture.
     */
    private final String upload_url = "http://203.0.113.10/index.php?m=home&c=index&a=uploadegoospic";
    /**
     * Endpoint for the final submission carrying the paid amount.
     */
    private final String submit_url = "http://203.0.113.10/index.php?m=home&c=index&a=sendmoney";

    /**
     * 有关订单的参数信息
     */
    private JSONObject orderJson = null;
    /**
     * 由请求码得到view的资源id以及图片的路径
     */
    private HashMap<Integer, Integer> reqCode2ImgResId = null;
    /**
     * Request code to the local path of the image picked for it. Entries persist across picks, so
     * every upload resends all images picked so far and afterUploadPic redraws them all.
     */
    private HashMap<Integer, String> reqCode2ImgPath = null;
    /**
     * Maps tag names found under goodspic in the order JSON to the slot views that show the images
     * the server already holds.
     */
    private HashMap<String, Integer> picTag2ImgResId = null;
    /**
     * 上传图片时需要的一些属性,图片属于哪个参数
     */
    private HashMap<Integer, String> hmPicBelongs = null;
    /**
     * 得到上传图片时后台需要的图片接收名称
     */
    private HashMap<Integer, String> reqCode2ImgName = null;

    /**
     * Request code of the slot chosen last. uploadAnyPic looks it up in hmPicBelongs to choose the
     * upload parameter, so it must be set before the picker returns.
     */
    private int currentReqCode = 112;
    /**
     * 剩余的可以用来上传图片的id
     */
    private ArrayList<Integer> remainedImgs = new ArrayList<Integer>();
    /**
     * 图片是否经过压缩处理
     */
    private boolean compress = true;

    /**
     * Created on the main thread, so messages sent from the upload worker are handled on the UI
     * thread, where dialogs and views may be touched.
     */
    private Handler fileHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == Constants.Upload_Pic_OK) {
                closeProgressDialog();
                // msg.obj is the response JSON that uploadPicture attached, passed on whether the
                // upload succeeded or not.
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

    private Date orderStartTime = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.task_upload_clip);
        init();
    }

    private void init() {
        Intent mIntent = this.getIntent();
        // orderJson stays null if the extra is missing or not valid JSON, since the parse
        // exception is swallowed; that null then reaches updateUI and every request's orderid.
        String order = mIntent.getStringExtra("order");
        if (order != null) {
            try {
                orderJson = new JSONObject(order);
            } catch (Exception e1) {
            }
        }

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("上传截图");
        etxt_real_amount = (EditText) findViewById(R.id.etxt_real_amount);
        // Any id not present in the layout is skipped by the null check below.
        int[] resIdToBind = new int[]{R.id.btn_return, R.id.btn_upload_task,
                R.id.id_front_container_1, R.id.id_front_container_2,
                R.id.btn_upload_two_pic};
        View mView = null;
        for (int resId : resIdToBind) {
            mView = findViewById(resId);
            if (mView != null) {
                mView.setOnClickListener(this);
            }
        }

        // Asks the input method to hide the keyboard for the amount field's window when the screen
        // opens.
        InputMethodManager imm = (InputMethodManager) etxt_real_amount
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etxt_real_amount.getWindowToken(), 0);

        // The maps must exist before updateUI, which reads picTag2ImgResId.
        initHashMap();
        updateUI(orderJson);
    }

    private void updateUI(JSONObject json) {
        long ordertime = Utils.getLongValueInJSON(json, "ordertime");
        Calendar calTmp = Calendar.getInstance();
        // ordertime is in seconds, and Calendar expects milliseconds, so 1500000000 becomes
        // 1500000000000.
        calTmp.setTimeInMillis(ordertime * 1000);
        // Kept for canUploadPicture, which decides whether picking is allowed yet.
        orderStartTime = calTmp.getTime();
        JSONObject specialpic = Utils.getJSONObjectInJSON(json, "goodspic");
        String[] specialTags = new String[]{"special_target_goods",
                "special_order_detail"};
        // Fills the two slots with images the server already has for this order.
        setImageToUI(specialpic, specialTags, picTag2ImgResId);

        TextView task_second_step_desc = (TextView) findViewById(R.id.task_second_step_desc);
        String referencePrice = Utils.getStringValueInJSON(json,
                "referencePrice");
        // Without a referencePrice the plain prompt is shown; with "25" the prompt ends with the
        // reference amount 25 in the parentheses.
        task_second_step_desc
                .setText(referencePrice == null ? "输入实际付款金额"
                        : ("输入实际付款金额(参考金额为" + referencePrice + "元)"));

        TextView task_first_step_desc = (TextView) findViewById(R.id.task_first_step_desc);
        JSONObject specialtips = Utils.getJSONObjectInJSON(json,
                "step_descriptions");
        String htmlContent = Utils.getStringValueInJSON(specialtips, "step1");
        // step1 holds HTML and is rendered through Html.fromHtml; a missing value shows an empty
        // line.
        task_first_step_desc.setText(htmlContent == null ? "" : Html.fromHtml(htmlContent));
    }

    /**
     * Each map is built only once; the null checks keep a repeated call from wiping the paths
     * already picked.
     */
    private void initHashMap() {
        if (reqCode2ImgResId == null) {
            reqCode2ImgResId = new HashMap<Integer, Integer>();
            reqCode2ImgResId.put(112, R.id.btn_target_goods);
            reqCode2ImgResId.put(113, R.id.btn_order_detail);
        }
        if (reqCode2ImgPath == null) {
            reqCode2ImgPath = new HashMap<Integer, String>();
        }
        if (picTag2ImgResId == null) {
            picTag2ImgResId = new HashMap<String, Integer>();
            picTag2ImgResId.put("special_target_goods", R.id.btn_target_goods);
            picTag2ImgResId.put("special_order_detail", R.id.btn_order_detail);
        }
        if (hmPicBelongs == null) {
            hmPicBelongs = new HashMap<Integer, String>();
            hmPicBelongs.put(112, "goodspic");
            hmPicBelongs.put(113, "goodspic");
            // 205 has no slot of its own. It is listed so that when the two-image button sets
            // currentReqCode to 205, uploadAnyPic still resolves goodspic.
            hmPicBelongs.put(205, "goodspic");
        }
        if (reqCode2ImgName == null) {
            reqCode2ImgName = new HashMap<Integer, String>();
            reqCode2ImgName.put(112, "special_target_goods");
            reqCode2ImgName.put(113, "special_order_detail");
        }
    }

    private void uploadAnyPic() {
        // Nothing picked yet, so no request is sent.
        if (reqCode2ImgPath.size() == 0) {
            return;
        }

        // Every request code sharing currentReqCode's parameter is gathered, so one request
        // carries the whole group. With all three codes mapped to goodspic, keys holds 112, 113
        // and 205 in HashMap order. If currentReqCode has no entry, fileParam is null, keys stays
        // null and only the identity fields are posted.
        String fileParam = hmPicBelongs.get(currentReqCode);
        ArrayList<Integer> keyList = new ArrayList<Integer>();
        Set<Integer> hmKeys = hmPicBelongs.keySet();
        String hmValue = null;
        for (int hmKey : hmKeys) {
            hmValue = hmPicBelongs.get(hmKey);
            if (fileParam != null && fileParam.equalsIgnoreCase(hmValue)) {
                keyList.add(hmKey);
            }
        }
        int[] keys = null;
        int len = keyList.size();
        if (len > 0) {
            keys = new int[len];
            for (int i = 0; i < len; i++) {
                keys[i] = keyList.get(i);
            }
        }
        keyList.clear();
        // Codes without a stored path are dropped later, in buildExtraParams.
        uploadPicture("上传图片中...", keys, fileParam, upload_url);
    }

    /**
     * Utils.postInfoWithFile is called synchronously and returns the response JSON, so it runs on
     * a new thread. The outcome reaches fileHandler as Upload_Pic_OK or Upload_Pic_Fail, with that
     * JSON as obj.
     */
    private void uploadPicture(final String uploadMsg, final int[] keys,
                               final String fileParam, final String uploadUrl) {
        showProgress(uploadMsg);
        new Thread() {
            @Override
            public void run() {
                Map<String, String> inputInfo = getNormalParams();
                Map<String, String> fileInfo = new HashMap<String, String>();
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
            }
        }.start();
    }

    /**
     * 生成额外的参数
     */
    private void buildExtraParams(Map<String, String> fileInfo,
                                  Map<String, String> inputInfo, int[] keys, String paramName,
                                  String paramTagName) {
        // Returning early leaves both maps without image entries.
        if (keys == null || paramName == null || paramTagName == null) {
            return;
        }
        if (fileInfo == null) {
            fileInfo = new HashMap<String, String>();
        }
        int len = keys.length;
        int k = 0;
        String paramValue = null;
        String paramTagValue = null;
        // k counts only codes that have a picked path, so indices stay contiguous. With keys {112,
        // 113, 205} and only 113 picked, the request gets goodspic[0] set to that path and
        // picname[0] set to special_order_detail.
        for (int i = 0; i < len; i++) {
            paramValue = reqCode2ImgPath.get(keys[i]);
            if (paramValue != null) {
                fileInfo.put(paramName + "[" + k + "]", paramValue);
                paramTagValue = reqCode2ImgName.get(keys[i]);
                inputInfo.put(paramTagName + "[" + k + "]", paramTagValue);
                k++;
            }
        }
    }

    /**
     * Identity fields sent with every image upload.
     */
    private Map<String, String> getNormalParams() {
        HashMap<String, String> inputParams = new HashMap<String, String>();
        inputParams.put("userid", Utils.getStringValueInJSON(userJson, "id"));
        inputParams.put("orderid",
                Utils.getStringValueInJSON(orderJson, "orderid"));
        inputParams.put("api_username", "YOUR_API_USERNAME");
        inputParams.put("api_password", "YOUR_API_PASSWORD");
        return inputParams;
    }

    /**
     * The queue is always refilled with 112 and 113, so imgCount is 2 and the multi-image picker
     * opens under request code 2. onActivityResult then pairs the i-th checked image with
     * remainedImgs.get(i).
     */
    private void uploadSpecialPic() {
        remainedImgs.clear();
        int[] keys = new int[]{112, 113};
        for (int key : keys) {
            remainedImgs.add(key);
        }
        int imgCount = remainedImgs.size();
        if (imgCount > 1) {
            Intent mIntent = new Intent(this, PhotoTakingDialog.class);
            mIntent.putExtra("needCrop", false);
            mIntent.putExtra("imgCount", imgCount);
            mIntent.putExtra("requestCode", 2);
            this.startActivityForResult(mIntent, 2);
        } else if (imgCount == 1) {
            Intent mIntent = new Intent(this, PhotoTakingDialog.class);
            mIntent.putExtra("needCrop", false);
            mIntent.putExtra("requestCode", remainedImgs.get(0));
            this.startActivityForResult(mIntent, remainedImgs.get(0));
        } else {
            uploadPicture("上传2张图片中...", keys, "goodspic", upload_url);
        }
    }

    /**
     * Builds the same four identity fields as getNormalParams.
     */
    private Map<String, String> getPictureParams() {
        HashMap<String, String> inputParams = new HashMap<String, String>();
        inputParams.put("userid", Utils.getStringValueInJSON(userJson, "id"));
        inputParams.put("orderid",
                Utils.getStringValueInJSON(orderJson, "orderid"));
        inputParams.put("api_username", "YOUR_API_USERNAME");
        inputParams.put("api_password", "YOUR_API_PASSWORD");
        return inputParams;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean hasPicture = false;
        Uri imgUri = null;
        String imgPath = null;
        int reqCode = 111;

        // Request code 2 is the multi-image picker. Its files come from the LocalImageHelper
        // singleton rather than the Intent, and the ok flag is reset so a later result is not
        // mistaken for a fresh selection.
        if (requestCode == 2) {
            {
                if (LocalImageHelper.getInstance().isResultOk()) {
                    LocalImageHelper.getInstance().setResultOk(false);
                    List<LocalImageHelper.LocalFile> files = LocalImageHelper.getInstance().getCheckedItems();
                    int imageSize = files.size();
                    int resId = 0;
                    for (int i = 0; i < imageSize; i++) {
                        // The i-th checked file fills slot remainedImgs.get(i), so the picker must
                        // return no more files than were queued.
                        reqCode = remainedImgs.get(i);
                        resId = reqCode2ImgResId.get(reqCode);
                        imgUri = Uri.parse(files.get(i).getOriginalUri());
                        // With compress on, the picked image is written compressed to a new URI
                        // from CropHelper, and that file's path is stored instead of the original.
                        if (compress) {
                            imgPath = ImageUtils.getAbsoluteImagePath(TaskSpecialUploadClip.this, imgUri);
                            CropParams compressParams = new CropParams(TaskSpecialUploadClip.this);
                            compressParams.compress = compress;
                            compressParams.uri = Uri.parse(imgPath);
                            Uri compressUri = CropHelper.generateCompressUri();
                            CompressImageUtils.compressImageFile(compressParams,
                                    Uri.parse(imgPath), compressUri);
                            imgUri = compressUri;
                        }
                        if (compress) {
                            Log.d("123", "uri.getPath()=" + imgUri.getPath());
                            reqCode2ImgPath.put(reqCode, imgUri.getPath());
                            hasPicture = true;
                        } else {
                            imgPath = ImageUtils.getAbsoluteImagePath(TaskSpecialUploadClip.this, imgUri);
                            reqCode2ImgPath.put(reqCode, imgPath);
                            hasPicture = true;
                        }
                    }
                    files.clear();
                }
                // Clears the shared selection so the picker starts empty next time, even when the
                // result was not ok.
                LocalImageHelper.getInstance().getCheckedItems().clear();
            }
        } else if (data != null) {
            imgUri = data.getData();
            int resId = 0;
            if (imgUri != null) {
                reqCode = requestCode;
                imgPath = imgUri.getPath();
                if (reqCode2ImgPath == null) {
                    reqCode2ImgPath = new HashMap<Integer, String>();
                }
                reqCode2ImgPath.put(reqCode, imgPath);
                hasPicture = true;
                resId = reqCode2ImgResId.get(reqCode);
            }
        }
        // Uploads only when at least one path was stored by this result.
        if (hasPicture) {
            uploadAnyPic();
        }
    }

    private void afterUploadPic(JSONObject data) {
        // handleData gets the server response first. Then every stored path, not only the newest,
        // is drawn into its slot.
        handleData(data);

        Set<Integer> reqCodes = reqCode2ImgPath.keySet();
        int resId = 0;
        ImageView ivShow = null;
        String imgPath = null;
        for (int reqCode : reqCodes) {
            resId = reqCode2ImgResId.get(reqCode);
            ivShow = (ImageView) findViewById(resId);
            imgPath = reqCode2ImgPath.get(reqCode);
            ImageLoader.getInstance().displayImage("file://" + imgPath,
                    new ImageViewAware(ivShow), options, null, null);
        }
    }

    private void submitOrder() {
        // Appending "" turns the Editable into a String.
        String realAmount = etxt_real_amount.getText() + "";
        // Whitespace-only input is rejected, but the untrimmed text is what getSubmitParams sends.
        if (realAmount.trim().equals("")) {
            Toast.makeText(this, "实际付款金额不能为空", Toast.LENGTH_LONG).show();
            return;
        }

        showProgress("提交任务中...");
        PostRequest request = new PostRequest(submit_url, getSubmitParams(),
                new ResponseListener<String>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and unparsable bodies both end in handleError with no
                        // data.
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

    private void aftetSubmitOrder(JSONObject data) {
        closeProgressDialog();
        handleData(data);
        int code = Utils.getIntValueInJSON(data, "code");
        // A non-negative code counts as accepted: the application's killAll runs and this screen
        // finishes. A negative code leaves it open for another try.
        if (code >= 0) {
            SyrodexApplication.getSharedApplication().killAll();
            this.finish();
        }
    }

    private HashMap<String, String> getSubmitParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("api_username", "YOUR_API_USERNAME");
        params.put("api_password", "YOUR_API_PASSWORD");
        params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
        params.put("orderid", Utils.getStringValueInJSON(orderJson, "orderid"));
        // Raw field text, sent untrimmed.
        params.put("money", etxt_real_amount.getText() + "");
        return params;
    }

    private void openPickWindow(int reqCode) {
        // Single picks are blocked until canUploadPicture accepts the order time set in updateUI.
        if (!canUploadPicture(orderStartTime)) {
            Toast.makeText(this, "请完成任务后再上传图片", Toast.LENGTH_LONG).show();
            return;
        }

        Intent mIntent = new Intent(this, PhotoTakingDialog.class);
        mIntent.putExtra("needCrop", false);
        mIntent.putExtra("compress", true);
        // Must be set before launching so that the result and the upload use this slot's code.
        currentReqCode = reqCode;
        mIntent.putExtra("requestCode", currentReqCode);
        this.startActivityForResult(mIntent, currentReqCode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_return:
                this.finish();
                break;
            case R.id.btn_upload_task:
                submitOrder();
                break;
            case R.id.id_front_container_1:
                openPickWindow(112);
                break;
            case R.id.id_front_container_2:
                openPickWindow(113);
                break;
            case R.id.btn_upload_two_pic:
                // Same time gate as the single-slot pick.
                if (!canUploadPicture(orderStartTime)) {
                    Toast.makeText(this, "请完成任务后再上传图片", Toast.LENGTH_LONG).show();
                    return;
                }

                // 205 maps to goodspic in hmPicBelongs, so the upload that follows the multi-image
                // pick uses that parameter.
                currentReqCode = 205;
                uploadSpecialPic();
                break;
            default:
                break;
        }
    }
}
