/*
 * Shows the user's referral summary and links out to its detail screens. On creation, init binds
 * the views, registers the click and checked-change listeners, and posts one request through the
 * shared Volley queue. The response string is parsed, and updateUI fills in the total, the
 * earnings and four counters. Those counters and share_url are fields shared with the handlers:
 * the share button copies share_url to the clipboard, the total opens SpreadListActivity, and each
 * counter button opens ActivatedTraderActivity with the counts. Until a response arrives, the
 * fields hold null and zero.
 */
package com.syrodex.home;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SpreadGetMoney extends CommonActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Endpoint for the summary request; SpreadListActivity fetches the list of individual
	 * referrals from a different action.
	 */
	private final String spread_url = "http://203.0.113.10/index.php?m=home&c=user&a=getrecomedInfo";

	private TextView tv_spread_sum, tv_spread_accum, tv_title;
	private RadioButton rb_accepted_count, rb_activated_count, rb_publish_count, rb_activated_pub_count;

	/**
	 * Set only by updateUI, so it stays null if the share button is pressed before a response with
	 * a data object has arrived.
	 */
	private String share_url = null;
	/**
	 * Written by updateUI and read by onCheckedChanged, so a counter tapped before the response
	 * arrives passes zeros.
	 */
	private int buyer_accept_num, buyer_activate_num, seller_pub_num, seller_activate_num;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.spread_get_money_layout);

		init();
	}

	private void init() {
		tv_spread_sum = (TextView) findViewById(R.id.tv_spread_sum);
		tv_spread_accum = (TextView) findViewById(R.id.tv_spread_accum);
		rb_accepted_count = (RadioButton) findViewById(R.id.rb_accepted_count);
		rb_activated_count = (RadioButton) findViewById(R.id.rb_activated_count);
		rb_publish_count = (RadioButton) findViewById(R.id.rb_publish_count);
		rb_activated_pub_count = (RadioButton) findViewById(R.id.rb_activated_pub_count);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("推广赚金");

		// Ids missing from the layout are skipped by the null checks instead of failing.
		final int[] resIds = { R.id.btn_return, R.id.btn_share_spread, R.id.spread_sum_container };
		for (int resId : resIds) {
			View v = findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		final int[] resRBIds = { R.id.rb_accepted_count, R.id.rb_activated_count, R.id.rb_publish_count,
				R.id.rb_activated_pub_count };
		for (int resRBId : resRBIds) {
			RadioButton v = ((RadioButton) findViewById(resRBId));
			if (v != null) {
				v.setOnCheckedChangeListener(this);
			}
		}

		// Called last so that every view updateUI writes to is already bound.
		obtainSpreadInfo();
	}

	private void updateUI(JSONObject json) {
		if (json != null) {
			JSONObject data = Utils.getJSONObjectInJSON(json, "data");
			if (data != null) {
				share_url = Utils.getStringValueInJSON(data, "share_url");
				Log.d("123", share_url == null ? "share_url is null" : share_url);
				String totalcount = Utils.getStringValueInJSON(data, "totalcount");
				// The server may send the literal text null; both that and a missing value show 0.
				tv_spread_sum.setText(totalcount == null || totalcount.equalsIgnoreCase("null") ? "0" : totalcount);

				buyer_accept_num = Utils.getIntValueInJSON(data, "buyers");
				buyer_activate_num = Utils.getIntValueInJSON(data, "buyers_do");
				// Only the two activation counts are clamped, so -1 becomes 0, while a negative
				// buyers or sellers value is shown as it is.
				buyer_activate_num = buyer_activate_num < 0 ? 0 : buyer_activate_num;

				seller_pub_num = Utils.getIntValueInJSON(data, "sellers");
				seller_activate_num = Utils.getIntValueInJSON(data, "sellers_do");
				seller_activate_num = seller_activate_num < 0 ? 0 : seller_activate_num;

				rb_accepted_count.setText("已接单" + buyer_accept_num + "人");
				rb_activated_count.setText("已激活" + buyer_activate_num + "人");
				rb_publish_count.setText("已发单" + seller_pub_num + "人");
				rb_activated_pub_count.setText("已激活" + seller_activate_num + "人");

				String recomendmoney = Utils.getStringValueInJSON(data, "recomendmoney");
				tv_spread_accum.setText(recomendmoney == null || recomendmoney.equalsIgnoreCase("null") ? "0"
						: recomendmoney);
			}
		}
	}

	private void obtainSpreadInfo() {
		final PostRequest request = new PostRequest(spread_url, getSpreadParams(),
				new ResponseListener<String>() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}

					@Override
					public void onResponse(final String result) {
						try {
							// updateUI runs only if the result parses; any exception here shows
							// the network error toast and leaves the previous values on screen.
							final JSONObject data = new JSONObject(result);
							updateUI(data);
						} catch (Exception e) {
							Toast.makeText(SpreadGetMoney.this, R.string.neterror, Toast.LENGTH_SHORT).show();
						}
					}
				});

		VolleyUtil.getRequestQueue().add(request);
	}

	private Map<String, String> getSpreadParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "YOUR_API_USERNAME");
		params.put("api_password", "YOUR_API_PASSWORD");
		// The user id comes from userJson held by the base activity and selects whose referrals
		// are counted.
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return params;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_return) {
			finish();
		} else if (v.getId() == R.id.btn_share_spread) {
			ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cbm.setText(share_url);
			Toast.makeText(SpreadGetMoney.this, "推广链接已复制，可以分享到微信、QQ和微博好友哦~~", Toast.LENGTH_LONG).show();
		} else if (v.getId() == R.id.spread_sum_container) {
			Intent intent = new Intent(SpreadGetMoney.this, SpreadListActivity.class);
			// The total's current text is passed on, so the list screen shows whatever is
			// displayed, including the layout's own text if the reply has not arrived yet.
			intent.putExtra("spread_total", tv_spread_sum.getText() + "");
			startActivity(intent);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		// Buyer buttons send the buyer counts and seller buttons the seller counts. item_index is
		// 0 for the accepted or published button and 1 for the activated button of the same group.
		// Unchecking afterwards fires this listener again with isChecked false, which does
		// nothing.
		if (isChecked) {
			if (id == R.id.rb_accepted_count) {
				Intent intent = new Intent(SpreadGetMoney.this, ActivatedTraderActivity.class);
				intent.putExtra("spread_type", Constants.Spread_Type_Buyer);
				intent.putExtra("bill_num", buyer_accept_num);
				intent.putExtra("activated_num", buyer_activate_num);
				intent.putExtra("item_index", 0);
				startActivity(intent);
			} else if (id == R.id.rb_activated_count) {
				Intent intent = new Intent(SpreadGetMoney.this, ActivatedTraderActivity.class);
				intent.putExtra("spread_type", Constants.Spread_Type_Buyer);
				intent.putExtra("bill_num", buyer_accept_num);
				intent.putExtra("activated_num", buyer_activate_num);
				intent.putExtra("item_index", 1);
				startActivity(intent);
			} else if (id == R.id.rb_publish_count) {
				Intent intent = new Intent(SpreadGetMoney.this, ActivatedTraderActivity.class);
				intent.putExtra("spread_type", Constants.Spread_Type_Seller);
				intent.putExtra("bill_num", seller_pub_num);
				intent.putExtra("activated_num", seller_activate_num);
				intent.putExtra("item_index", 0);
				startActivity(intent);
			} else if (id == R.id.rb_activated_pub_count) {
				Intent intent = new Intent(SpreadGetMoney.this, ActivatedTraderActivity.class);
				intent.putExtra("spread_type", Constants.Spread_Type_Seller);
				intent.putExtra("bill_num", seller_pub_num);
				intent.putExtra("activated_num", seller_activate_num);
				intent.putExtra("item_index", 1);
				startActivity(intent);
			}
			// unchecked again, so that the same button opens its list once more
			buttonView.setChecked(false);
		}
	}
}
