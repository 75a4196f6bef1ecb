/*
 * Lets the user type a reply to an appeal and posts it to the server. init reads the "stateid"
 * extra and routes the back and submit buttons to onClick. Submit calls answerShensu, which shows
 * a progress dialog, builds the form fields and queues a PostRequest on the shared Volley queue. A
 * response that parses as JSON goes to afterSubmit, which shows the server's message and closes
 * the screen. A body that does not parse, or a network error, closes the dialog and shows the
 * network error toast, and the screen stays open.
 */
package com.syrodex.shensu;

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

import org.json.JSONObject;

/**
 * describe : 申诉回复界面
 */
public class ShenSuAnswerActivity extends CommonActivity implements View.OnClickListener {

    private String answer_shensu_url = "http://203.0.113.10/index.php?m=home&c=index&a=sendstateword";
    private EditText etxt_answer_content;
    /**
     * Set in init from the intent; if the extra is absent, it stays null and is sent that way.
     */
    private String stateid = null;
    private TextView btn_right, tv_title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.shensu_answer_layout);
        init();
    }

    private void init() {
        stateid = getIntent().getStringExtra("stateid");
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("回复申诉");
        etxt_answer_content = (EditText) findViewById(R.id.etxt_answer_content);
        btn_right = (TextView) findViewById(R.id.btn_right);
        btn_right.setVisibility(View.VISIBLE);
        btn_right.setText("提交");

        // The null check lets a layout that lacks either id skip that button instead of crashing.
        int[] resIds = {R.id.btn_return, R.id.btn_right};
        for (int resId : resIds) {
            View v = findViewById(resId);
            if (v != null) v.setOnClickListener(this);
        }
    }


    private void answerShensu() {
        showProgress("提交中...");
        PostRequest request = new PostRequest(answer_shensu_url, getShensuInput(), new ResponseListener<String>() {
            @Override
            public void onResponse(String result) {
                JSONObject data = null;
                try {
                    // afterSubmit runs inside the try, so an exception it throws is also reported
                    // as a network error.
                    data = new JSONObject(result);
                    afterSubmit(data);
                } catch (Exception e) {
                    closeProgressDialog();
                    Toast.makeText(ShenSuAnswerActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                Toast.makeText(ShenSuAnswerActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
            }
        });
        VolleyUtil.getRequestQueue().add(request);
    }

    private void afterSubmit(JSONObject json) {
        if (json != null) {
            // The message toast is shown for any parsed response, and the screen finishes whether
            // or not the server accepted the reply.
            closeProgressDialog();
            String message = Utils.getStringValueInJSON(json, "message");
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Built on each submit, so the reply text is read when the button is tapped.
     */
    private HashMap<String, String> getShensuInput() {
        HashMap<String, String> inputInfo = new HashMap<String, String>();
        inputInfo.put("api_username", "API_USERNAME_PLACEHOLDER");
        inputInfo.put("api_password", "API_PASSWORD_PLACEHOLDER");
        // userid comes from the inherited userJson.
        inputInfo.put("userid", Utils.getStringValueInJSON(userJson, "id"));
        inputInfo.put("stateid", stateid);
        inputInfo.put("content", etxt_answer_content.getText().toString());
        return inputInfo;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_return) {
            finish();
        } else if (id == R.id.btn_right) {
            answerShensu();
        }
    }
}
