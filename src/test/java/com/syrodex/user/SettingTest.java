/*
 * Exercises the settings page and the screens it leads to, all against the stub. It covers the
 * version check and its update dialog, the UpdateService that downloads an APK and reports through
 * a notification, the cache size and clearing, logout, and the about and help web pages.
 * openSettings rewrites the stub's app version row before the page opens, so the comparison with
 * the installed version (1.0) decides between offering an update and showing the current version.
 * The shadow WebView renders nothing, so web content is fetched over HTTP directly from the URL
 * the WebView was given.
 */
package com.syrodex.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.StubTest;
import com.syrodex.login.LoginActivity;
import com.syrodex.service.UpdateService;
import com.syrodex.stub.StubServer;
import com.syrodex.util.SharedPreferencesUtil;
import com.syrodex.util.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends StubTest {

	private Fragment openSettings(String stubVersion) throws Exception {
		// The seeded app row carries version 1.0.0. Rewriting it before the page opens controls
		// what the version check answers, and because find looks for 1.0.0 the helper can be
		// called once per test.
		stub.state.find("app", "version", "1.0.0").put("version", stubVersion);
		Fragment page = openMenuPage(openShell(), "设置");
		TextView info = (TextView) page.getView().findViewById(R.id.version_info);
		// version_info turns visible only after the version check has answered.
		waitUntil(() -> info.getVisibility() == View.VISIBLE);
		return page;
	}

	private static String fetch(String url) throws Exception {
		// Reads the whole response body as UTF-8 from the stub, so the test sees the HTML the
		// WebView would get.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void aNewerVersionIsOfferedAndItsApkDownloadedWithProgress() throws Exception {
		// UpdateService saves to external storage, so the shadow must report it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Fragment page = openSettings("1.0.1");
		assertEquals("有新版本", ((TextView) page.getView().findViewById(R.id.version_info)).getText().toString());
		page.getView().findViewById(R.id.version_info_container).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("V1.0.1更新提示", ((TextView) dialog.findViewById(R.id.tv_version_update_title)).getText().toString());
		dialog.findViewById(R.id.rb_update_now).performClick();
		// Choosing to update now closes the dialog and starts the download service.
		assertFalse(dialog.isShowing());

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("http://203.0.113.10/Uploads/apk/syrodex.apk", intent.getStringExtra("downloadUrl"));
		// Robolectric does not run started services, so the test builds one from the recorded
		// intent. startCommand then begins the download.
		UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		// The service stops itself once the download ends, which makes that the signal that it is
		// finished.
		waitUntil(() -> shadowOf(service).isStoppedBySelf());
		Notification done = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		assertEquals("下载完成,点击安装。", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// contentView is a RemoteViews, and applying it inflates the progress layout so its text
		// and bar can be read.
		View progress = done.contentView.apply(service, null);
		assertEquals("100%", ((TextView) progress.findViewById(R.id.content_view_text1)).getText().toString());
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.content_view_progress)).getProgress());
		// The saved APK must match, byte for byte, the file the stub serves at that path.
		File apk = new File(Environment.getExternalStorageDirectory(), "example/download/任务平台.apk");
		assertArrayEquals(Files.readAllBytes(stub.state.uploaded("Uploads/apk/syrodex.apk").toPath()),
				Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void aDownloadTheStubLacksEndsInTheFailureNotification() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The service is started directly, with a URL the stub has no file for; titleId is passed
		// as the update path would pass it.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateService.class)
				.putExtra("titleId", R.string.app_name)
				.putExtra("downloadUrl", "http://203.0.113.10/Uploads/apk/missing.apk");
		UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The wait ends only once notification 0 carries text, which is when the final result is
		// shown.
		waitUntil(() -> shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT) != null);
		assertEquals("下载失败,请重新下载。",
				shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void theSameVersionShowsItselfAndOffersNothing() throws Exception {
		// "1.0" is not newer than the installed version, so the label shows the current version
		// and the row stays untappable.
		Fragment page = openSettings("1.0");
		assertEquals("当前版本:1.0", ((TextView) page.getView().findViewById(R.id.version_info)).getText().toString());
		assertFalse(page.getView().findViewById(R.id.version_info_container).isClickable());
	}

	@Test
	public void aVersionCheckThatFailsLeavesTheVersionRowUntappable() throws Exception {
		AtomicBoolean asked = new AtomicBoolean();
		// The stub answers the version request with HTML instead of JSON. asked records that the
		// request really arrived, so the clickability check runs after the failed check, not
		// before it.
		stub.on("index", "appUpdate", req -> {
			asked.set(true);
			return new StubServer.Page("<html>busy</html>");
		});
		Fragment page = openMenuPage(openShell(), "设置");
		waitUntil(asked::get);
		assertFalse(page.getView().findViewById(R.id.version_info_container).isClickable());
	}

	@Test
	public void clearingTheCacheShowsItsSizeThenEmptiesIt() throws Exception {
		// The file holds 3 × 512 × 1024 = 1,572,864 bytes, which the label shows as 1.5M.
		Files.write(new File(Utils.getCacheDir(), "a.jpg").toPath(), new byte[3 * 512 * 1024]);
		Fragment page = openSettings("1.0.0");
		TextView label = (TextView) page.getView().findViewById(R.id.clean_cache_label);
		waitUntil(() -> label.getText().toString().equals("清除缓存(1.5M)"));
		page.getView().findViewById(R.id.clean_cache_container).performClick();
		// The first toast appears at once on click, and the clearing finishes later, announced by
		// a second toast.
		assertEquals("正在清理缓存...", ShadowToast.getTextOfLatestToast());
		waitUntil(() -> "清理缓存完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("清除缓存", label.getText().toString());
		// The cache directory is left in place but empty.
		assertEquals(0, Utils.getCacheDir().list().length);
	}

	@Test
	public void loggingOutGoesBackToLoginAndTheNextStartDoesNotLogInByItself() throws Exception {
		// The test logs in through the real login screen instead of openShell, so the saved user
		// name and login state are those a user would leave behind.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.eTxt_userName)).setText("13800000001");
		((EditText) login.findViewById(R.id.eTxt_password)).setText("Abc123");
		login.findViewById(R.id.btn_login_container).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		// Logging out starts LoginActivity and finishes the shell.
		openMenuPage(main, "设置").getView().findViewById(R.id.logout_container).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("13800000001", ((EditText) again.findViewById(R.id.eTxt_userName)).getText().toString());
		// The user name stays filled in but the login state is cleared, so the new login screen
		// starts nothing on its own.
		assertFalse(SharedPreferencesUtil.getLoginState(again));
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void aboutShowsThePageTheStubServes() throws Exception {
		MainActivity main = openShell();
		openMenuPage(main, "设置").getView().findViewById(R.id.about_container).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.tv_title)).getText().toString());
		String url = shadowOf((WebView) about.findViewById(R.id.wv_content)).getLastLoadedUrl();
		// The URL loaded into the WebView is fetched directly to prove that it is the stub's about
		// page.
		assertTrue(fetch(url).contains("客服QQ：800012345"));
	}

	@Test
	public void helpShowsTheStubsPageHidesTheTitleBarOnASubPageAndDials() throws Exception {
		MainActivity main = openShell();
		WebView wv = (WebView) openMenuPage(main, "帮助").getView().findViewById(R.id.wv_content);
		String home = shadowOf(wv).getLastLoadedUrl();
		assertEquals("http://203.0.113.10/index.php?m=home&c=index&a=helpIndex", home);
		String html = fetch(home);
		assertTrue(html.contains("href=\"tel:4001234567\""));
		// The leading greedy .* makes the group capture the last http link in the page. If no link
		// matched, replaceAll would return the whole page unchanged.
		String sub = html.replaceAll("(?s).*href=\"(http[^\"]*)\".*", "$1");
		WebViewClient client = shadowOf(wv).getWebViewClient();
		// layout_top is the shell's title bar, which the help page's client shows or hides.
		View top = main.findViewById(R.id.layout_top);

		// The shadow WebView loads nothing: the test plays the engine, which records each page it finishes.
		client.shouldOverrideUrlLoading(wv, sub);
		// shouldOverrideUrlLoading has the WebView load the link, which is why getLastLoadedUrl
		// now returns it. Pushing that URL into history gives onPageFinished a history to inspect.
		shadowOf(wv).pushEntryToHistory(shadowOf(wv).getLastLoadedUrl());
		client.onPageFinished(wv, sub);
		// On any page other than the help home the title bar is hidden.
		assertEquals(View.GONE, top.getVisibility());
		// A tel: link is not loaded but turns into a dial intent for the same number.
		client.shouldOverrideUrlLoading(wv, "tel:4001234567");
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:4001234567", call.getDataString());
		client.shouldOverrideUrlLoading(wv, home);
		shadowOf(wv).pushEntryToHistory(shadowOf(wv).getLastLoadedUrl());
		client.onPageFinished(wv, home);
		// Going back to the help home brings the title bar back.
		assertEquals(View.VISIBLE, top.getVisibility());
	}
}
