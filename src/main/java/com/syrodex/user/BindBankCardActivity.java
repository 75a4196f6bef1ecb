/*
 * Lets the user bind a bank card or view the card already bound. The bank, province and city
 * pickers each post to the server through Volley and show the answer's data array in a list
 * dialog; choosing a province starts the city request, and the two are joined into the address.
 * Saving checks all four fields and submits them through CommonActivity's sendData. The hooks
 * overridden here build the form (postNetWork) and close the screen once the answer is handled
 * (handleData). With extra isView the fields are filled from the bound card and locked.
 */
package com.syrodex.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.PostRequest;
import com.syrodex.util.ResponseListener;
import com.syrodex.util.Utils;
import com.syrodex.util.VolleyUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 绑定银行卡: bank, bank address (province and city), holder and card number, saved with
 * bandbank for review; with extra isView the bound card is shown read-only.
 */
public class BindBankCardActivity extends CommonActivity implements View.OnClickListener {
	private final String bind_url = "http://203.0.113.10/index.php?m=home&c=user&a=bandbank";
	private final String bank_list_url = "http://203.0.113.10/index.php?m=home&c=index&a=getbanks";
	private final String province_url = "http://203.0.113.10/index.php?m=home&c=index&a=getProvinces";
	private final String city_url = "http://203.0.113.10/index.php?m=home&c=index&a=getCities";
	private final String card_url = "http://203.0.113.10/index.php?m=home&c=user&a=getbanklist";

	private TextView btn_choose_bank_card;
	private TextView btn_choose_bank_address;
	private EditText eTxt_bank_card_username;
	private EditText eTxt_bank_card_num;
	/**
	 * Holds the province picked in the first address dialog until the city dialog answers, so that
	 * both can be shown together.
	 */
	private String province;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bind_bank_card_layout);
		btn_choose_bank_card = (TextView) findViewById(R.id.btn_choose_bank_card);
		btn_choose_bank_address = (TextView) findViewById(R.id.btn_choose_bank_address);
		eTxt_bank_card_username = (EditText) findViewById(R.id.eTxt_bank_card_username);
		eTxt_bank_card_num = (EditText) findViewById(R.id.eTxt_bank_card_num);
		findViewById(R.id.btn_return).setOnClickListener(this);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		// View mode wires only the back button: the two picker buttons get no listener, so the
		// card shown cannot be changed.
		if (getIntent().getBooleanExtra("isView", false)) {
			tv_title.setText("银行卡信息");
			findViewById(R.id.btn_save).setVisibility(View.GONE);
			eTxt_bank_card_username.setEnabled(false);
			eTxt_bank_card_num.setEnabled(false);
			post(card_url, userParams(), 0);
		} else {
			tv_title.setText("绑定银行卡");
			int[] resIds = { R.id.btn_choose_bank_card, R.id.btn_choose_bank_address, R.id.btn_save };
			for (int resId : resIds) {
				findViewById(resId).setOnClickListener(this);
			}
		}
	}

	/**
	 * Every request here starts from these fields. The userid comes from the signed-in user's JSON
	 * held in userJson, and is null when that JSON has no id.
	 */
	private HashMap<String, String> userParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "API_USERNAME");
		params.put("api_password", "API_PASSWORD");
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return params;
	}

	/** Answers go to the step: 0 the bound card, 1 the banks, 2 the provinces, 3 the cities. */
	private void post(String url, HashMap<String, String> params, final int step) {
		VolleyUtil.getRequestQueue().add(new PostRequest(url, params, new ResponseListener<String>() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network failure only shows a toast; nothing on the screen changes.
				Toast.makeText(BindBankCardActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onResponse(String result) {
				// Both branches tolerate a missing data field: showCard then leaves every field
				// empty, and choose opens a dialog with no items.
				JSONObject json = toJson(result);
				if (step == 0) {
					showCard(Utils.getJSONObjectInJSON(json, "data"));
				} else {
					choose(step, Utils.getJSONArrayInJSON(json, "data"));
				}
			}
		}));
	}

	private void showCard(JSONObject card) {
		btn_choose_bank_card.setText(Utils.getStringValueInJSON(card, "bankname"));
		btn_choose_bank_address.setText(Utils.getStringValueInJSON(card, "bankaddress"));
		eTxt_bank_card_username.setText(Utils.getStringValueInJSON(card, "cardname"));
		eTxt_bank_card_num.setText(Utils.getStringValueInJSON(card, "bankcard"));
	}

	private void choose(final int step, final JSONArray items) {
		// Both tables are indexed by step; slot 0 is never read, because step 0 answers go to
		// showCard.
		String[] field = { null, "bankname", "province", "city" };
		int[] prompt = { 0, R.string.bank_selector_prompt, R.string.province_prompt, R.string.city_prompt };
		// getNames keeps one entry per element and uses "" for a missing field, so the index a
		// dialog returns also picks the matching element in items.
		final String[] names = Utils.getNames(items, field[step]);
		new AlertDialog.Builder(this).setTitle(prompt[step])
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (step == 1) {
							btn_choose_bank_card.setText(names[which]);
						} else if (step == 2) {
							province = names[which];
							HashMap<String, String> params = userParams();
							// The city request needs the id of the chosen province, taken from the
							// same position in the province answer.
							params.put("provinceid", Utils.getStringValueInJSON(items.optJSONObject(which), "provinceid"));
							post(city_url, params, 3);
						} else {
							// Example: province "P" followed by city "C" gives the address text
							// "P,C", which postNetWork later sends as bankaddress.
							btn_choose_bank_address.setText(province + "," + names[which]);
						}
					}
				}).show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_return) {
			finish();
		} else if (id == R.id.btn_choose_bank_card) {
			post(bank_list_url, userParams(), 1);
		} else if (id == R.id.btn_choose_bank_address) {
			post(province_url, userParams(), 2);
		} else if (id == R.id.btn_save) {
			// The picker texts are checked as they are, while the typed fields are trimmed so that
			// spaces alone count as empty.
			if (btn_choose_bank_card.getText().length() == 0 || btn_choose_bank_address.getText().length() == 0
					|| eTxt_bank_card_username.getText().toString().trim().isEmpty()
					|| eTxt_bank_card_num.getText().toString().trim().isEmpty()) {
				Toast.makeText(this, "请填写完整的银行卡信息", Toast.LENGTH_SHORT).show();
				return;
			}
			sendData(bind_url);
		}
	}

	@Override
	public String getTipInfo() {
		return "正在提交...";
	}

	@Override
	public JSONObject postNetWork() {
		// Sends the same trimmed values that onClick checked; Utils.postInfo blocks until the
		// answer comes and gives null on any failure.
		HashMap<String, String> params = userParams();
		params.put("bankname", btn_choose_bank_card.getText().toString());
		params.put("bankaddress", btn_choose_bank_address.getText().toString());
		params.put("cardname", eTxt_bank_card_username.getText().toString().trim());
		params.put("bankcard", eTxt_bank_card_num.getText().toString().trim());
		return Utils.postInfo(bind_url, params);
	}

	@Override
	public void handleData(JSONObject data) {
		// The base class handles the answer first; the screen then closes whatever that answer
		// was.
		super.handleData(data);
		finish();
	}
}
