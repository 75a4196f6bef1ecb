/*
 * Shows an example page whose address arrives in the exampleUrl extra, in a full-screen portrait
 * WebView with a return button. A progress dialog opens before loading starts and closes when a
 * page finishes. Links tapped inside the page load in the same view.
 */
package com.syrodex.task;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;

public class ViewExampleActivity extends CommonActivity {
	private WebView wv_content;
	private String exampleUrl;
	private TextView tv_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.view_example_layout);
		init();
	}

	private void init() {
		exampleUrl = this.getIntent().getStringExtra("exampleUrl");
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("示例");
		View btn_return = findViewById(R.id.btn_return);
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewExampleActivity.this.finish();
			}
		});
		wv_content = (WebView) findViewById(R.id.wv_content);
		// Colour 0 is fully transparent, so the layout's background shows through the page.
		wv_content.setBackgroundColor(0);
		wv_content.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Lets scripts on the example page run.
		wv_content.getSettings().setJavaScriptEnabled(true);
		wv_content.requestFocus();
		wv_content.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// Closed again in onPageFinished below.
		showProgress("玩命加载中...");
		wv_content.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				closeProgressDialog();
				super.onPageFinished(view, url);
			}

			// Loads the link in this same WebView and returns true, so navigation stays here
			// instead of being handed to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("123", "url=" + url);
				view.loadUrl(url);
				return true;
			}
		});
		wv_content.loadUrl(exampleUrl);
	}
}
