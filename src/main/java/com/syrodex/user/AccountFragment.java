/*
 * Shows the signed-in user's account page and keeps it in step with the server. init wires the
 * views and click handling and shows the cached head picture from userJson. Each onResume first
 * fills text from userJson, then fires five independent Volley POST requests; their responses
 * redraw the level, bank card, ID card and two bound-account lists in whatever order they arrive.
 * onClick routes each row to an editing or viewing screen, choosing by the bankState and
 * idcardState values the responses last stored. A picture returned by the photo screen is shown
 * locally at once and handed to the inherited sendData, with postNetWork building the upload and
 * handleData recording the new local path in userJson.
 */
package com.syrodex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.syrodex.CommonFragment;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountFragment extends CommonFragment implements
		View.OnClickListener {

	private static final int HEAD_ICON_RADIUS = 2;
	private ImageView iv_user_head;
	private String head_url = "http://203.0.113.10/index.php?m=home&c=user&a=getUserinfo";
	/**
	 * Serves both bound-account lists; the request's accounttype parameter, 1 or 0, selects which
	 * list the server returns.
	 */
	private String bind_url = "http://203.0.113.10/index.php?m=home&c=user&a=getbandlist";
	private final String user_modify_url = "http://203.0.113.10/index.php?m=home&c=user&a=changeuserinfo";
	private final String bind_bank_url = "http://203.0.113.10/index.php?m=home&c=user&a=getbanklist";
	private final String bind_idcard_url = "http://203.0.113.10/index.php?m=home&c=user&a=get_idcard_info";
	/**
	 * Rows for the two account lists are rebuilt from scratch on every response, so these
	 * containers hold no state between refreshes.
	 */
	private LinearLayout jd_list_container,taobao_list_container,bankcard_info_container;
	private View taobao_num_container,jd_num_container;
	private int[] resIds;
	private TextView user_qq_number,user_wechat_number,bankcard_username,bankcard_number,bankcard_label,
	bankcard_state,qq_bind_state,tv_wechat_state,taobao_state,jd_state,user_idcard_state,idcard_refuse_reason,bank_refuse_reason;
	/**
	 * Stays -1 until the bank response arrives; onClick then reads it to choose between the bind
	 * and view modes of the bank screen.
	 */
	private int bankState = -1;
	private View img_arrow_7;
	/**
	 * Maps a userJson key to the id of the TextView that displays it; initValues walks it on every
	 * resume.
	 */
	private HashMap<String,Integer> fieldToUIValue = null;
	private final String Contact_Name_Prefix = "联系人:";
	private final String Account_Name_Prefix = "账号:";
	/**
	 * Last ID-card data object from the server, kept so onClick can pass it as JSON text to the
	 * detail screen.
	 */
	private JSONObject jsonIDCard = null;
	private int idcardState = -1;
	/**
	 * Filesystem path of the last picked head picture, set by handlePhoto and read later by
	 * postNetWork and handleData.
	 */
	private String photo_path = null;

	@Override
	protected void init() {
		jd_list_container = (LinearLayout)parentView.findViewById(R.id.jd_list_container);
		taobao_list_container = (LinearLayout)parentView.findViewById(R.id.taobao_list_container);
		bankcard_info_container = (LinearLayout)parentView.findViewById(R.id.bankcard_info_container);

		taobao_num_container = parentView.findViewById(R.id.taobao_num_container);
		jd_num_container = parentView.findViewById(R.id.jd_num_container);
		user_qq_number = (TextView)parentView.findViewById(R.id.user_qq_number);
		user_wechat_number = (TextView)parentView.findViewById(R.id.user_wechat_number);
		idcard_refuse_reason = (TextView)parentView.findViewById(R.id.idcard_refuse_reason);
		bank_refuse_reason = (TextView)parentView.findViewById(R.id.bank_refuse_reason);
		qq_bind_state = (TextView)parentView.findViewById(R.id.qq_bind_state);
		tv_wechat_state = (TextView)parentView.findViewById(R.id.tv_wechat_state);
		user_idcard_state = (TextView)parentView.findViewById(R.id.user_idcard_state);
		taobao_state = (TextView)parentView.findViewById(R.id.taobao_state);
		jd_state = (TextView)parentView.findViewById(R.id.jd_state);
		bankcard_username = (TextView)parentView.findViewById(R.id.bankcard_username);
		bankcard_number = (TextView)parentView.findViewById(R.id.bankcard_number);
		bankcard_label = (TextView)parentView.findViewById(R.id.bankcard_label);
		bankcard_state = (TextView)parentView.findViewById(R.id.bankcard_state);
		img_arrow_7 = parentView.findViewById(R.id.img_arrow_7);

		iv_user_head = (ImageView) parentView.findViewById(R.id.img_head);
		
		// Rows that get this fragment as click listener; an id absent from the inflated layout is
		// skipped by the null check below.
		resIds = new int[] { R.id.img_head, R.id.userlevel_container,
				R.id.userpwd_container, R.id.user_idcard_container,
				R.id.bankcard_container, R.id.qq_num_container,
				R.id.taobao_num_container, R.id.jd_num_container,
				R.id.wechat_num_container,
		};
		for (int resId : resIds) {
			View v = parentView.findViewById(resId);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
		
		fieldToUIValue = getFieldToUIItem();
		String imgHeadUrl = Utils.getStringValueInJSON(userJson, "userpic");
		// A server path keeps only what follows its first slash and is prefixed with the server
		// root, so "upload/a.jpg" becomes root plus "a.jpg"; with no slash indexOf gives -1 and
		// substring(0) keeps the whole string.
		if(imgHeadUrl != null && !imgHeadUrl.equalsIgnoreCase("null") && !imgHeadUrl.trim().equals("")) {
			int firstPos = imgHeadUrl.indexOf("/");
			if(imgHeadUrl != null && !imgHeadUrl.startsWith("file://")) {
				imgHeadUrl = "http://203.0.113.10/" + imgHeadUrl.substring(firstPos + 1);
			}
			imageLoader.displayImage(imgHeadUrl, iv_user_head,options,null);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.page_account;
	}

	/**
	 * accounttype 1 pairs with type 1 in updateJDTaobaoList; obtainBoundJD must pass the same
	 * number or rows land in the wrong container.
	 */
	private Map<String, String> getJDParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("accounttype", "1");
		return inputInfo;
	}
	
	private void obtainBoundJD() {
		PostRequest request = new PostRequest(bind_url, getJDParams(),
				new ResponseListener<String>() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
					@Override
					public void onResponse(String result) {
						// A body that is not valid JSON is dropped here, and the list keeps
						// whatever it showed before.
						try {
							JSONObject data = new JSONObject(result);
							updateJDTaobaoList(data,1);
						} catch (Exception e) {
							
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private Map<String, String> getNormalParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return inputInfo;
	}
	
	private void obtainHeadInfo() {
		PostRequest request = new PostRequest(head_url, getNormalParams(),
				new ResponseListener<String>() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
					@Override
					public void onResponse(String result) {
						try {
							JSONObject data = new JSONObject(result);
							updateHead(data);
						} catch (Exception e) {
							
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private void updateHead(JSONObject json) {
		if(json != null) {
			JSONObject data = Utils.getJSONObjectInJSON(json, "data");
			String imgHeadUrl = Utils.getStringValueInJSON(data, "userpic");
			if(imgHeadUrl != null && !imgHeadUrl.equalsIgnoreCase("null") && !imgHeadUrl.trim().equals("")) {
				int firstPos = imgHeadUrl.indexOf("/");
				if(imgHeadUrl != null && !imgHeadUrl.startsWith("file://")) {
					imgHeadUrl = "http://203.0.113.10/" + imgHeadUrl.substring(firstPos + 1);
				}
				imageLoader.displayImage(imgHeadUrl, iv_user_head,options,null);
			}
			TextView tvUserlevel = (TextView)parentView.findViewById(R.id.userlevel);
			String userlever = Utils.getStringValueInJSON(data, "userlever");
			// A missing level is shown as empty text instead of passing null to setText.
			if(userlever == null)
				userlever = "";
			tvUserlevel.setText(userlever);
		}
	}
	
	/**
	 * Runs only when Utils.isSuccessful accepts the reply; otherwise the bank row keeps its
	 * previous text and bankState keeps its previous value.
	 */
	private void updateBindBank(JSONObject json) {
		if(json != null && Utils.isSuccessful(json)) {
			Log.d("123", "updateBindBank");
			JSONObject bankInfo = Utils.getJSONObjectInJSON(json, "data");
			if(bankInfo != null) {
				View bankcard_container = parentView.findViewById(R.id.bankcard_container);
				// Server states seen here: -1 unbound, 0 awaiting review, 1 bound, 2 refused; any
				// other number leaves the status text empty.
				bankState = Utils.getIntValueInJSON(bankInfo, "state");
				String stateDesc = "";
				if(bankState == -1) {
					stateDesc = "未绑定";
					// The row stays clickable for every state except 1, bound.
					bankcard_container.setClickable(true);
					bank_refuse_reason.setVisibility(View.GONE);
				}
				else if(bankState == 0) {
					stateDesc = "待审核";
					bankcard_container.setClickable(true);
					bank_refuse_reason.setVisibility(View.GONE);
				} else if(bankState == 1) {
					stateDesc = "已绑定";
					bankcard_container.setClickable(false);
					bank_refuse_reason.setVisibility(View.GONE);
				} else if(bankState == 2) {
					stateDesc = "拒绝";
					bankcard_container.setClickable(true);
					bank_refuse_reason.setVisibility(View.VISIBLE);
					String checkreason = Utils.getStringValueInJSON(bankInfo, "checkreason");
					// The server may send the literal text "null", which is shown as an empty
					// reason.
					bank_refuse_reason.setText(checkreason == null || checkreason.equalsIgnoreCase("null") ? "" : checkreason);
				}
				bankcard_state.setText(stateDesc);
				// Card details are shown for every state but -1, so a refused or pending card
				// still shows what was submitted.
				if(bankState == -1) {
					bankcard_info_container.setVisibility(View.GONE);
				} else {
					bankcard_label.setText(Utils.getStringValueInJSON(bankInfo,"bankname"));
					bankcard_username.setText(Utils.getStringValueInJSON(bankInfo,"cardname"));
					bankcard_number.setText(Utils.getStringValueInJSON(bankInfo, "bankcard"));
					bankcard_info_container.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Independent of the other four requests started in onResume; its callback touches only the
	 * bank views and bankState.
	 */
	private void obtainBindBank() {
		PostRequest request = new PostRequest(bind_bank_url, getBankParams(),
				new ResponseListener<String>() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
					@Override
					public void onResponse(String result) {
						Log.d("123","bind_bank_url="+bind_bank_url);
						try {
							JSONObject data = new JSONObject(result);
							updateBindBank(data);
						} catch (Exception e) {
							
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private Map<String, String> getBankParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("api_username", "apiadmin");
		params.put("api_password", "YOUR_API_PASSWORD");
		params.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return params;
	}
	
	/**
	 * Builds the map once and returns the same instance afterwards; init stores it in
	 * fieldToUIValue.
	 */
	private HashMap<String,Integer> getFieldToUIItem() {
		if(fieldToUIValue == null) {
			fieldToUIValue = new HashMap<String, Integer>();
			fieldToUIValue.put("username", R.id.username);
	        fieldToUIValue.put("id", R.id.userid);
		}
		return fieldToUIValue;
	}
	
	@Override
    public void onResume() {
		Log.d("123", "AccountFragment::::onResume ");
        super.onResume();
        initValues();
        obtainBindBank();
        obtainBoundJD();
        obtainBoundTaobao();
        obtainBoundIDCard();
        obtainHeadInfo();
    }
	
	/**
	 * Copies each mapped userJson field into its TextView; ids that are not TextViews are skipped.
	 */
	private void initValues() {
		Set<String> fields = fieldToUIValue.keySet();
		for(String field: fields) {
			int resid = fieldToUIValue.get(field);
			View v = parentView.findViewById(resid);
			if (v instanceof TextView) { // 如果是TextView
				TextView uiTextView = (TextView) v;
				uiTextView.setText(Utils.getStringValueInJSON(userJson, field));
			}
		}
		
		// QQ and WeChat state comes only from userJson; no request refreshes these two rows.
		setBindText(user_qq_number,qq_bind_state,new String[] {"修改联系客服","未绑定"},userJson,"linkqq",R.id.qq_num_container);
		setBindText(user_wechat_number,tv_wechat_state,new String[] {"修改联系客服","未绑定"},userJson,"linkwechat",R.id.wechat_num_container);
	}
	
	/**
	 * stateValues[0] is the label when the field has a value and stateValues[1] when it does not;
	 * the row's clickability changes only when tvState is non-null.
	 */
	private void setBindText(TextView tv,TextView tvState,String[] stateValues,JSONObject data,String fieldName, int clickResId) {
		View vClick = parentView.findViewById(clickResId);
		String value = Utils.getStringValueInJSON(data, fieldName);
		// Null, blank and the literal text "null" all count as no value.
		if(value == null || value.trim().equals("") || value.trim().equalsIgnoreCase("null")) {
			if(tv != null)
				tv.setText("");
			if(tvState != null) {
				tvState.setText(stateValues[1]);
				vClick.setClickable(true);
			}
		} else {
			if(tv != null)
				tv.setText(value);
			if(tvState != null) {
				tvState.setText(stateValues[0]);
				// 身份证一直可以点击
				if(clickResId != R.id.user_idcard_container)
					vClick.setClickable(false);
			}
		}
	}

	/**
	 * accounttype 0 pairs with type 0 in updateJDTaobaoList.
	 */
	private Map<String, String> getTaobaoParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		inputInfo.put("accounttype", "0");
		return inputInfo;
	}
	
	/**
	 * type 0 fills the taobao views and type 1 the jd views; only entries with state 1 get a row.
	 */
	private void updateJDTaobaoList(JSONObject data,int type) {
		Log.d("123",(type == 0 ? "taobao=" : "jd=") + data);
		if(data != null) {
			JSONArray accountList = Utils.getJSONArrayInJSON(data, "data");
			// A missing "data" array counts as length 0, so the list ends up cleared and marked
			// unbound.
			int len = accountList == null ? 0 : accountList.length();
			if(type == 0) {
				// Clearing and resetting to unbound before adding keeps a refresh from duplicating
				// rows or keeping a stale bound label.
				taobao_list_container.removeAllViews();
				taobao_state.setText("未绑定");
			}
			else {
				jd_list_container.removeAllViews();
				jd_state.setText("未绑定");
			}
			if(len > 0) {
				for(int i=0;i < len;i++) {
					JSONObject json = null;
					try {
						json = accountList.getJSONObject(i);
					}
					catch(Exception e) {
						
					}
					
					View childView = View.inflate(getActivity(),
							R.layout.bind_tb_jd_list_item, null);
					TextView tv_contact_name = (TextView)childView.findViewById(R.id.tv_contact_name);
					TextView tv_account_num = (TextView)childView.findViewById(R.id.tv_account_num);
					
					// Example: three entries with states 1, 0, 1 yield two rows and a bound label;
					// all entries with state 0 yield no rows and the unbound label.
					int accountstate = Utils.getIntValueInJSON(json, "state");
					if(accountstate == 1) {
						tv_contact_name.setText(Contact_Name_Prefix + Utils.getStringValueInJSON(json,"accountname"));
						tv_account_num.setText(Account_Name_Prefix + Utils.getStringValueInJSON(json, "accountnum"));
					
						if(type == 0) {
							taobao_list_container.addView(childView);
							taobao_state.setText("已绑定");
						}
						else if(type == 1) {
							jd_list_container.addView(childView);
							jd_state.setText("已绑定");
						}
					}
				}
			}
		}
	}

	/**
	 * Hits the same URL as obtainBoundJD; only accounttype in the parameters differs.
	 */
	private void obtainBoundTaobao() {
		PostRequest request = new PostRequest(bind_url, getTaobaoParams(),
				new ResponseListener<String>() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
					@Override
					public void onResponse(String result) {
						try {
							JSONObject data = new JSONObject(result);
							updateJDTaobaoList(data,0);
						} catch (Exception e) {
							
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	/**
	 * Its reply sets jsonIDCard and idcardState, which onClick reads later.
	 */
	private void obtainBoundIDCard() {
		PostRequest request = new PostRequest(bind_idcard_url, getBindIDCardParams(),
				new ResponseListener<String>() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
					@Override
					public void onResponse(String result) {
						try {
							JSONObject data = new JSONObject(result);
							updateIDCard(data);
						} catch (Exception e) {
							
						}
					}
				});
		VolleyUtil.getRequestQueue().add(request);
	}
	
	private Map<String, String> getBindIDCardParams() {
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
		return inputInfo;
	}
	
	/**
	 * Same state numbering as the bank card, -1 to 2; the refusal reason is shown only for state
	 * 2.
	 */
	private void updateIDCard(JSONObject json) {
		if(json != null && Utils.isSuccessful(json)) {
			JSONObject data = Utils.getJSONObjectInJSON(json, "data");
			jsonIDCard = data;
			idcardState = Utils.getIntValueInJSON(jsonIDCard, "state");
			String stateDesc = "";
			if(idcardState == -1) {
				stateDesc = "未绑定";
				idcard_refuse_reason.setVisibility(View.GONE);
			} else if(idcardState == 0) {
				stateDesc = "待审核";
				idcard_refuse_reason.setVisibility(View.GONE);
			} else if(idcardState == 1) {
				stateDesc = "已绑定";
				idcard_refuse_reason.setVisibility(View.GONE);
			} else if(idcardState == 2) {
				stateDesc = "拒绝";
				idcard_refuse_reason.setVisibility(View.VISIBLE);
				String checkreason = Utils.getStringValueInJSON(jsonIDCard, "checkreason");
				idcard_refuse_reason.setText(checkreason == null || checkreason.equalsIgnoreCase("null") ? "" : checkreason);
			}
			user_idcard_state.setText(stateDesc);
			View vClick = parentView.findViewById(R.id.user_idcard_container);
			// Unlike the bank row, the ID card row stays clickable in every state so a bound or
			// pending card can still be opened for viewing.
			vClick.setClickable(true);
		}
	}
	
	private boolean hasIDCard() {
		if(jsonIDCard != null) {
			String[] fields = new String[] {"truename","useridcard"};
			for(String field : fields) {
				String value = Utils.getStringValueInJSON(jsonIDCard, field);
				if(value != null)
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Dispatches by view id to the matching screen; the head picture is requested for result with
	 * cropping options set in the extras.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.img_head) {
			Intent intent = new Intent(getActivity(),PhotoTakingDialog.class);
			intent.putExtra("needCrop", true);
			intent.putExtra("circleCrop", true);
			intent.putExtra("requestCode", Constants.MODIFY_USER_HEAD);
			getActivity().startActivityForResult(intent, Constants.MODIFY_USER_HEAD);
		} else if (id == R.id.userlevel_container) {
			Intent intent = new Intent(getActivity(),UserLevelActivity.class);
			getActivity().startActivity(intent);
		} else if (id == R.id.userpwd_container) {
			Intent intent = new Intent(getActivity(),ModifyPWDActivity.class);
			getActivity().startActivity(intent);
		} else if (id == R.id.user_idcard_container) {
			// States 0 and 1 open the read-only detail with the stored JSON; -1, 2, or no reply
			// yet open the binding screen.
			if(idcardState != 1 && idcardState != 0) {
				Intent intent = new Intent(getActivity(),BindIDCardActivity.class);
				getActivity().startActivity(intent);
			}
			else {
				Intent intent = new Intent(getActivity(),BindIDCardDetail.class);
				intent.putExtra("idcard", jsonIDCard == null ? null : jsonIDCard.toString());
				startActivity(intent);
			}
		} else if (id == R.id.bankcard_container) {
			// States 0 and 1 open the same screen with isView set; anything else, including no
			// reply yet, opens it for binding.
			if(bankState != 1 && bankState != 0) {
				Intent intent = new Intent(getActivity(),BindBankCardActivity.class);
				getActivity().startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(),BindBankCardActivity.class);
				intent.putExtra("isView", true);
				getActivity().startActivity(intent);
			}
		} else if (id == R.id.qq_num_container) {
			Intent intent = new Intent(getActivity(),BindQQActivity.class);
			getActivity().startActivity(intent);
		} else if (id == R.id.taobao_num_container) {
			Intent intent = new Intent(getActivity(),BindTaobaoListActivity.class);
			getActivity().startActivity(intent);
		} else if (id == R.id.jd_num_container) {
			Intent intent = new Intent(getActivity(),BindJDListActivity.class);
			getActivity().startActivity(intent);
		} else if (id == R.id.wechat_num_container) {
			Intent intent = new Intent(getActivity(),BindWechatActivity.class);
			getActivity().startActivity(intent);
		}
	}
	
	/**
	 * handlePhoto runs for every request and result code; it acts only when the returned intent
	 * carries a Uri.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		handlePhoto(data);
	}

	/**
	 * The picture is shown from the local file before upload, so the head updates even while the
	 * request is pending.
	 */
	private void handlePhoto(Intent data) {
		if (data != null) {
			Uri imgUri = data.getData();
			if (imgUri != null) {
				photo_path = imgUri.getPath();
				imageLoader.displayImage("file://"+imgUri.getPath(), iv_user_head,options,null);
				sendData();
			}
		} else {
			Log.d("123", "handlePhoto::::data is null");
		}
	}
	
	private void setUserHeadIcon(Bitmap bmp, String file) {
		if (bmp != null) {
			Bitmap roundbmp = Utils.getRoundedCornerBitmap(bmp,
					dipToPx(HEAD_ICON_RADIUS));
			iv_user_head.setImageBitmap(roundbmp);
			iv_user_head.setTag(file);
			iv_user_head.setScaleType(ImageView.ScaleType.FIT_XY);
			try {
				if(photo_path != null) {
					userJson.put("userpic", "file:///" + photo_path);
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Copies only the id from userJson; postNetWork adds the API credentials on top.
	 */
	private HashMap<String, String> getInputInfo() {
		String[] requiredFields = new String[] { "id", };
		HashMap<String, String> inputInfo = new HashMap<String, String>();
		for (String field : requiredFields) {
			inputInfo.put(field, Utils.getStringValueInJSON(userJson, field));
		}
		return inputInfo;
	}
	
	@Override
	public String getTipInfo() {
		return "头像更新中...";
	}
	
	@Override
	public void handleData(JSONObject data) {
		String newUserPic = "file://" + photo_path;
		try {
			userJson.put("userpic", newUserPic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(getActivity(), "头像更新成功", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sends the user id and credentials as form fields and the file at photo_path as "userpic",
	 * using the path set by handlePhoto.
	 */
	@Override
	public JSONObject postNetWork() {
		HashMap<String, String> inputInfo = getInputInfo();
		inputInfo.put("api_username", "apiadmin");
		inputInfo.put("api_password", "YOUR_API_PASSWORD");
		HashMap<String, String> fileInfo = new HashMap<String, String>();
		fileInfo.put("userpic", photo_path);
		return Utils.postInfoWithFile(user_modify_url,
				inputInfo, fileInfo);
	}

}
