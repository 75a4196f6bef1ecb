/*
 * Shows the about page: a title bar with a back button above a WebView that loads the page from
 * the server.
 */
package com.syrodex.user;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;

/** 关于我们: the about page the server serves. */
public class AboutActivity extends CommonActivity implements View.OnClickListener {

	private final String about_url = "http://203.0.113.10/index.php?m=home&c=wapapp&a=about";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android refuses window
		// features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.about_layout);
		((TextView) findViewById(R.id.tv_title)).setText("关于我们");
		findViewById(R.id.btn_return).setOnClickListener(this);
		WebView wv = (WebView) findViewById(R.id.wv_content);
		// A plain WebViewClient keeps the links the page opens inside this WebView instead of
		// handing them to a browser app.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(about_url);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_return) {
			finish();
		}
	}
}
