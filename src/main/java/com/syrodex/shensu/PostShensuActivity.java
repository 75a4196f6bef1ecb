/*
 * Form that posts free text, a reason chosen from a server-supplied list and up to two photos for
 * the order id passed in the starting intent. On creation it fetches the reasons with Volley and
 * builds a full-screen dialog of tappable rows. Choosing a row writes the reason text into
 * btn_shensu_type, and hmNameToNumber maps that text back to the reason key that is sent on
 * submit. The photo buttons start PhotoTakingDialog for a result, and onActivityResult records
 * each image path by request code. submitShensu checks the input, uploads on a background thread
 * and hands the outcome to fileHandler, which closes the progress dialog and either finishes or
 * reports the error.
 */
package com.syrodex.shensu;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.photo.PhotoTakingDialog;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PostShensuActivity extends CommonActivity implements
		View.OnClickListener {

	private TextView tv_title;
	private TextView btn_shensu_type;
	private final String shensu_url = "http://203.0.113.1/index.php?m=home&c=index&a=dogoodstate";
	private final String shensu_type_url = "http://203.0.113.1/index.php?m=home&c=index&a=getstatereason";
	private String orderId = null;
	private EditText etxt_shensu_content = null;
	/**
	 * Photo request code to the ImageView that previews that photo; filled by initHashMap.
	 */
	private HashMap<Integer, Integer> reqCode2ImgResId = null;
	/**
	 * Photo request code to the picked image path; every non-null path is uploaded on submit.
	 */
	private HashMap<Integer, String> reqCode2ImgPath = null;
	private String shensuType = "";
	/**
	 * Reason display text to its key ("1", "2", ...). Submit looks up the button's current text
	 * here, so a reason counts as chosen only when that text matches an entry.
	 */
	private HashMap<String, String> hmNameToNumber = new HashMap<String, String>();

	private LinearLayout main_container = null;
	private View dlgView;
	private Dialog dlgPopWin;
	/**
	 * Reason row height in dp, converted with dipToPx.
	 */
	private int tvHeight = 40;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.post_shensu_layout);
		init();

	}

	private void init() {
		orderId = getIntent().getStringExtra("orderid");
		etxt_shensu_content = (EditText) findViewById(R.id.etxt_shensu_content);
		btn_shensu_type = (TextView) findViewById(R.id.btn_shensu_type);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("申诉");

		final int[] resIds = new int[] { R.id.btn_return, R.id.btn_submit,
				R.id.btn_shensu_type, R.id.btn_shensu_pic,
				R.id.btn_shensu_pic_2 };
		for (int resId : resIds) {
			View v = findViewById(resId);
			// Ids missing from the layout are skipped instead of failing.
			if (v != null)
				v.setOnClickListener(this);
		}
		// The request is asynchronous, so until the response arrives dlgPopWin is null and
		// pressing the type button does nothing.
		obtainShenType();
		initHashMap();
	}

	private void initHashMap() {
		// Guarded so repeated calls keep existing entries.
		if (reqCode2ImgResId == null) {
			reqCode2ImgResId = new HashMap<Integer, Integer>();
			reqCode2ImgResId.put(Constants.Shensu_pic, R.id.btn_shensu_pic);
			reqCode2ImgResId.put(Constants.Shensu_pic_2, R.id.btn_shensu_pic_2);
		}
		if (reqCode2ImgPath == null) {
			reqCode2ImgPath = new HashMap<Integer, String>();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result carrying a data URI is accepted, whatever the resultCode; a new pick replaces
		// the earlier path for the same request code.
		if (data != null) {
			Uri imgUri = data.getData();
			if (imgUri != null) {
				reqCode2ImgPath.put(requestCode, imgUri.getPath());
				int resId = reqCode2ImgResId.get(requestCode);
				ImageView ivShow = (ImageView) findViewById(resId);
				imageLoader.displayImage("file://" + imgUri.getPath(), ivShow,
						options, null);
			}
		}
	}

	/**
	 * Builds the reason picker from a response whose data object holds reasons under keys "1" to
	 * "n"; without a data object no dialog is built.
	 */
	private void updateDialog(JSONObject json) {
		if (json == null) {
			return;
		}
		JSONObject data = Utils.getJSONObjectInJSON(json, "data");
		if (data == null) {
			return;
		}
		// reasons are keyed "1", "2", ...; the count is taken from the comma-separated entries
		String[] sData = data.toString().split(",");
		// Example: data {"1":"A","2":"B"} serialises with one comma, giving two entries and the
		// keys "1" and "2".
		int itemCount = sData.length;
		dlgView = View.inflate(this, R.layout.popwin_shensu_type, null);
		dlgPopWin = new Dialog(this, R.style.simple_dialog);
		main_container = (LinearLayout) dlgView
				.findViewById(R.id.main_container);
		for (int i = 0; i < itemCount; i++) {
			String key = (i + 1) + "";
			String shensuReason = Utils.getStringValueInJSON(data, key);
			// When two reasons share the same text, the later key wins.
			hmNameToNumber.put(shensuReason, key);
			TextView tv = new TextView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					dipToPx(tvHeight));
			lp.leftMargin = dipToPx(10);
			lp.rightMargin = dipToPx(10);
			tv.setLayoutParams(lp);
			tv.setTextColor(Color.parseColor("#2A9CE8"));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tv.setGravity(Gravity.CENTER);
			tv.setBackgroundResource(R.drawable.select_blue_white);
			tv.setText(shensuReason);
			// The tag carries the reason text to the click handler.
			tv.setTag(shensuReason);
			tv.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String mShensuReason = (String) v.getTag();
					setTextViewUIState(v);
					btn_shensu_type.setText(mShensuReason);
					dlgPopWin.dismiss();
				}
			});
			// Each reason row is followed by a 1 dp divider, so the container holds row and
			// divider pairs, then the cancel row and a spacer; setTextViewUIState relies on that
			// order.
			main_container.addView(tv);
			View hline = new View(this);
			LinearLayout.LayoutParams hlineP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, dipToPx(1));
			hlineP.leftMargin = dipToPx(10);
			hlineP.rightMargin = dipToPx(10);
			hline.setLayoutParams(hlineP);
			hline.setBackgroundColor(Color.parseColor("#DADAD7"));
			main_container.addView(hline);
		}
		TextView tvCancel = new TextView(this);
		LinearLayout.LayoutParams cancelP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		cancelP.leftMargin = dipToPx(10);
		cancelP.topMargin = dipToPx(10);
		tvCancel.setLayoutParams(cancelP);
		tvCancel.setTextColor(Color.parseColor("#2A9CE8"));
		tvCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tvCancel.setGravity(Gravity.CENTER_HORIZONTAL);
		tvCancel.setText("取消");
		tvCancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgPopWin.dismiss();
			}
		});
		main_container.addView(tvCancel);

		// 10 dp spacer at the bottom of the list.
		View hLastline = new View(this);
		LinearLayout.LayoutParams hlineP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dipToPx(10));
		hLastline.setLayoutParams(hlineP);
		main_container.addView(hLastline);
		// A tap on the dialog's root view, outside any row, closes it.
		dlgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgPopWin.dismiss();
			}
		});
		dlgPopWin.setContentView(dlgView);
		WindowManager.LayoutParams lay = dlgPopWin.getWindow()
				.getAttributes();
		// Sizes the dialog to the full display width and to the display height minus rect.top.
		setParams(lay);
		dlgPopWin.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only the first back-key event closes the dialog; repeated events from a held key
				// pass through.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
	}
	private void setParams(WindowManager.LayoutParams lay) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay()
		.getMetrics(dm);

		Rect rect = new Rect();
		View view = getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		// rect.top is where the activity's visible frame starts; for example a 1920 px display
		// with rect.top 75 gives a 1845 px tall dialog.
		lay.height = dm.heightPixels
				- rect.top;
		lay.width = dm.widthPixels;
	}

	private void showPopupWindow() {
		if (dlgPopWin == null) {
			return;
		}
		dlgPopWin.show();
	}

	/**
	 * With null, clears the highlight on every TextView child; otherwise highlights v in white and
	 * resets the other reason rows to blue.
	 */
	private void setTextViewUIState(View v) {
		if (main_container == null) {
			return;
		}
		final int childCount = main_container.getChildCount();
		if (v == null) {
			for (int i = 0; i < childCount; i++) {
				View childView = main_container.getChildAt(i);
				if (childView instanceof TextView) {
					TextView tv = (TextView) childView;
					tv.setSelected(false);
					tv.setTextColor(Color.parseColor("#2A9CE8"));
				}
			}
		} else {
			// the last two children are the cancel button and the bottom spacer
			for (int i = 0; i < childCount - 2; i++) {
				View childView = main_container.getChildAt(i);
				if (childView instanceof TextView) {
					TextView tv = (TextView) childView;
					if (childView == v) {
						Log.d("123", "tv.getText()=" + tv.getText());
						tv.setSelected(true);
						tv.setTextColor(Color.WHITE);
					} else {
						Log.d("123", "other:tv.getText()=" + tv.getText());
						tv.setSelected(false);
						tv.setTextColor(Color.parseColor("#2A9CE8"));
					}
				}
			}
		}
	}

	private void submitShensu() {
		String shensuContent = etxt_shensu_content.getText().toString();
		// Whitespace-only text is rejected the same way as empty text.
		if (shensuContent.length() == 0 || shensuContent.trim().equals("")) {
			Toast.makeText(this, "请填写申诉内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// Any button text that did not come from a reason row finds no key, so the prompt to
		// choose a type is shown.
		final String reason = hmNameToNumber.get(btn_shensu_type.getText()
				.toString());

		if (reason == null) {
			Toast.makeText(this, "请选择申诉类型", Toast.LENGTH_SHORT).show();
			return;
		}
		// The progress dialog stays up until fileHandler receives the outcome.
		showProgress("提交申诉中...");
		// postInfoWithFile returns its result directly, so it runs on a worker thread; the outcome
		// reaches the UI through fileHandler.
		new Thread() {
			@Override
			public void run() {
				Map<String, String> inputInfo = getNormalParams();
				HashMap<String, String> fileInfo = new HashMap<String, String>();
				Set<Integer> keys = reqCode2ImgPath.keySet();
				int k = 0;
				// Files are numbered in key-set order and null paths are skipped, so indices stay
				// contiguous; if only the second photo was picked it is sent as statepic[0].
				for (int key : keys) {
					String paramValue = reqCode2ImgPath.get(key);
					if (paramValue != null) {
						fileInfo.put("statepic" + "[" + k + "]", paramValue);
						k++;
					}
				}
				JSONObject resultInfo = Utils.postInfoWithFile(shensu_url,
						inputInfo, fileInfo);
				Message msg = Message.obtain();
				if (Utils.isSuccessful(resultInfo)) {
					msg.what = Constants.Shensu_OK;
				} else {
					msg.what = Constants.Shensu_Fail;
				}
				msg.obj = resultInfo;
				fileHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * statereason repeats the lookup already checked in submitShensu; statedisplay is the raw
	 * text, not trimmed.
	 */
	private Map<String, String> getNormalParams() {
		Map<String, String> inputParams = new HashMap<String, String>();
		inputParams.put("api_username", "YOUR_API_USERNAME");
		inputParams.put("api_password", "YOUR_API_PASSWORD");
		inputParams.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputParams.put("orderid", orderId);
		inputParams.put("statereason",
				hmNameToNumber.get(btn_shensu_type.getText().toString()));
		inputParams.put("statedisplay", etxt_shensu_content.getText() + "");
		return inputParams;
	}

	/**
	 * Created with the activity, so it runs on the main thread; message codes other than Shensu_OK
	 * and Shensu_Fail are ignored.
	 */
	private Handler fileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == Constants.Shensu_OK) {
				closeProgressDialog();
				JSONObject data = (JSONObject) msg.obj;
				afterSubmit(data);
			} else if (msg.what == Constants.Shensu_Fail) {
				closeProgressDialog();
				JSONObject data = (JSONObject) msg.obj;
				handleError(data, -1);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Passes the response to the inherited handleData, then closes the screen when code is zero or
	 * more; a negative code keeps the form open.
	 */
	private void afterSubmit(JSONObject json) {
		handleData(json);
		int code = Utils.getIntValueInJSON(json, "code");
		if (code >= 0) {
			finish();
		}
	}

	/**
	 * The reason list request sends only the API credentials.
	 */
	private HashMap<String, String> getTypeParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "YOUR_API_USERNAME");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		return inputInfo;
	}

	/**
	 * Success builds the picker through updateDialog; a network error and an unparseable body both
	 * show the same neterror toast.
	 */
	private void obtainShenType() {
		PostRequest request = new PostRequest(shensu_type_url,
				getTypeParams(), new ResponseListener<String>() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(PostShensuActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(String result) {
						try {
							JSONObject data = new JSONObject(result);
							updateDialog(data);
						} catch (Exception e) {
							Toast.makeText(PostShensuActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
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
		} else if (id == R.id.btn_submit) {
			submitShensu();
		} else if (id == R.id.btn_shensu_type) {
			showPopupWindow();
		} else if (id == R.id.btn_shensu_pic) {
			// Both photo buttons send their request code as an extra and as the activity request
			// code, with cropping off and compression on; onActivityResult uses that code to
			// choose the preview.
			Intent intent = new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			intent.putExtra("requestCode", Constants.Shensu_pic);
			startActivityForResult(intent, Constants.Shensu_pic);
		} else if (id == R.id.btn_shensu_pic_2) {
			Intent intent = new Intent(this, PhotoTakingDialog.class);
			intent.putExtra("needCrop", false);
			intent.putExtra("compress", true);
			intent.putExtra("requestCode", Constants.Shensu_pic_2);
			startActivityForResult(intent, Constants.Shensu_pic_2);

		}

	}
}
