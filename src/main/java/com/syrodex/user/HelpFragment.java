/*
 * Shows the server's help pages in a WebView inside a fragment and switches the host activity's
 * top bar as the user leaves and returns to the help home page. init sets up the WebView, shows a
 * progress dialog and loads the help home. The WebViewClient notes in isClickHome whether the last
 * followed link held the help path. onPageFinished combines that flag with the current history
 * entry's URL to call showTop or hideTop on MainActivity.
 */
package com.syrodex.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrodex.CommonFragment;
import com.syrodex.MainActivity;
import com.syrodex.R;

public class HelpFragment extends CommonFragment {
	private final String help_url = "index.php?m=home&c=index&a=helpIndex";
	private WebView wv;

	@Override
	public int getLayoutId() {
		return R.layout.page_help;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void init() {
		wv = (WebView) parentView.findViewById(R.id.wv_content);
		WebSettings webSettings = wv.getSettings();
		// 设置网页支持javascript脚本
		webSettings.setJavaScriptEnabled(true);
		/* 设置启动插件支持 */
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);
		/* 设置是否在新窗口打开 */
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadWithOverviewMode(true);

		wv.setBackgroundColor(0);
		wv.clearCache(true);
		wv.requestFocus();

		showProgress("玩命加载中...");
		wv.setWebViewClient(new WebViewClient() {
			// Starts true so that the first page load shows the top bar.
			private boolean isClickHome = true;

			@Override
			public void onPageFinished(WebView view, String url) {
				// Closes the progress dialog after every finished page, not only after the first.
				closeProgressDialog();
				WebBackForwardList mWebBackForwardList = wv
						.copyBackForwardList();
				String currentUrl = mWebBackForwardList.getCurrentItem()
						.getOriginalUrl();
				Log.d("123", "currentUrl=" + currentUrl);
				// The bar is hidden only when the last link left the help path and the current
				// page is also outside it. Example: tapping an article sets the flag false and its
				// URL lacks help_url, so the bar is hidden, while a help-home URL shows it again.
				if (!isClickHome && currentUrl.indexOf(help_url) < 0) {
					hideTop();
				} else {
					showTop();
				}
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				Log.d("123", "url=" + url);
				if (url.indexOf(help_url) >= 0) {
					isClickHome = true;
				} else {
					isClickHome = false;
				}
				// .wav links are consumed and nothing is loaded. tel: links open the dialer, and
				// every other link loads in this same WebView so browsing stays inside the
				// fragment.
				if (url.endsWith(".wav")) {
					return true;
				} else if (url.startsWith("tel:")) {
					callSomeone(url);
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		wv.loadUrl("http://203.0.113.10/" + help_url); /* 加载服务端页面 */
	}

	private void callSomeone(String url) {
		if (null != url) {
			// ACTION_DIAL only opens the dialer with the number filled in. It places no call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			startActivity(intent);
		}
	}

	/**
	 * The cast requires the host activity to be MainActivity, and showTop below relies on the same
	 * requirement.
	 */
	private void hideTop() {
		((MainActivity) getActivity()).hideTop();
	}

	private void showTop() {
		((MainActivity) getActivity()).showTop();
	}
}
