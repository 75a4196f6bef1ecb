/*
 * Shows the starter training page in a WebView and keeps all navigation inside it. After each page
 * finishes, the header is shown only while the current history entry is the training page and
 * hidden elsewhere. A progress dialog covers the first load.
 */
package com.syrodex.home;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syrodex.CommonActivity;
import com.syrodex.R;

public class NewBoyTraining extends CommonActivity implements View.OnClickListener {

	private TextView tv_title;
	private WebView wv;
	private View header;
	/**
	 * This is a relative path: it is joined to the server root for the first load, and matched as
	 * a substring of later page URLs to decide whether the header shows.
	 */
	private final String help_url = "index.php?m=home&c=wapapp&a=getGreenHand";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.newboy_training_layout);
		init();
	}

	private void init() {
		header = findViewById(R.id.header);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("新手教学");
		int[] resIds = { R.id.btn_return };
		for (int resId : resIds) {
			View v = findViewById(resId);
			if (v != null)
				v.setOnClickListener(this);
		}
		wv = (WebView) findViewById(R.id.wv_content);
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(false);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadWithOverviewMode(true);
	
		wv.setBackgroundColor(0);// 透明背景色
		// Clearing the cache makes the page load fresh each time the screen opens.
		wv.clearCache(true);
		wv.requestFocus();// 获取焦点
		showProgress("玩命加载中...");

		wv.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				// Called after every finished page, including the first, which closes the dialog
				// shown before loadUrl.
				closeProgressDialog();
				WebBackForwardList mWebBackForwardList = wv
						.copyBackForwardList();
				// The current history item's original URL is used, so a page reached by a redirect
				// from the training page still counts as the training page.
				String currentUrl = mWebBackForwardList.getCurrentItem()
						.getOriginalUrl();
				Log.d("123", "currentUrl=" + currentUrl);
				if (currentUrl.indexOf(help_url) >= 0) {
					showTop();
				} else {
					hideTop();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("123", "url=" + url);
				// Every link loads in this same WebView except URLs ending in .wav, which are
				// ignored; returning true stops the system from handling either case.
				if (!url.endsWith(".wav"))
					view.loadUrl(url);
				return true;
			}
		});
		wv.loadUrl("http://203.0.113.10/" + help_url);
	}

	private void hideTop() {
		header.setVisibility(View.GONE);
	}

	private void showTop() {
		header.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		}
	}

}
