/*
 * Checks the account page and the screens it opens against the stub server: the seeded user's
 * bound accounts and cards, a new avatar reaching three places, the password change, the level
 * page with its paged point rows and rules page, and binding QQ and WeChat. Tests either open the
 * shell and navigate by menu and rows, or log in and build one screen directly. They then compare
 * what is shown with the stub's stored rows.
 */
package com.syrodex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.syrodex.MainActivity;
import com.syrodex.R;
import com.syrodex.photo.PhotoTakingDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The account page, a new avatar, the password, level and points, QQ and WeChat. */
public class AccountTest extends AccountStubTest {

	/** The image view shows a picture of this size (the placeholders are other sizes). */
	private static boolean shows(View view, int width, int height) {
		ImageView iv = (ImageView) view;
		// Identity is by bitmap size alone, so a test hands in a picture whose size no placeholder
		// has, such as 10 by 14.
		return iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == width
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getHeight() == height;
	}

	@Test
	public void accountPageShowsTheUserAndWhatHeHasBound() {
		MainActivity main = openShell();
		View page = openMenuPage(main, "账号信息").getView();
		ViewGroup taobao = (ViewGroup) page.findViewById(R.id.taobao_list_container);
		ViewGroup jd = (ViewGroup) page.findViewById(R.id.jd_list_container);
		// The page fills from several replies, so the wait covers each part the asserts read,
		// including one row in each bound-account container.
		waitUntil(() -> text(page, R.id.userlevel).equals("LV2") && text(page, R.id.bankcard_state).length() > 0
				&& text(page, R.id.user_idcard_state).length() > 0 && taobao.getChildCount() == 1 && jd.getChildCount() == 1);

		assertEquals("13800000001", text(page, R.id.username));
		assertEquals("10001", text(page, R.id.userid));
		assertEquals("已绑定", text(page, R.id.user_idcard_state));
		assertEquals("已绑定", text(page, R.id.bankcard_state));
		assertEquals("招商银行", text(page, R.id.bankcard_label));
		assertEquals("6225880012345678", text(page, R.id.bankcard_number));
		// The card number is shown on the page but must appear in no captured log line.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("6225880012345678")));
		assertEquals("已绑定", text(page, R.id.taobao_state));
		assertEquals("账号:tb_zhangsan", text(taobao.getChildAt(0), R.id.tv_account_num));
		assertEquals("联系人:王五", text(jd.getChildAt(0), R.id.tv_contact_name));
		assertEquals("未绑定", text(page, R.id.qq_bind_state));
	}

	@Test
	public void newAvatarIsStoredAndShownOnThePageTheLevelPageAndTheMenuHeader() throws Exception {
		MainActivity main = openShellAs("13800000002", "123456");
		main.findViewById(R.id.title_bar_left_menu).performClick();
		View page = openMenuPage(main, "账号信息").getView();

		page.findViewById(R.id.img_head).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoTakingDialog.class.getName(), pick.getComponent().getClassName());
		// The picker must be asked for a circular crop.
		assertTrue(pick.getBooleanExtra("needCrop", false) && pick.getBooleanExtra("circleCrop", false));
		// Handing back a 10 by 14 picture as the picker's result starts the avatar upload.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picture(10, 14));
		waitUntil(() -> "头像更新成功".equals(ShadowToast.getTextOfLatestToast()));

		// The upload is stored on the user's row as a fresh path.
		assertTrue(stub.state.find("users", "id", "10002").optString("userpic").startsWith("./Uploads/"));
		waitUntil(() -> shows(page.findViewById(R.id.img_head), 10, 14));
		UserLevelActivity level = open(main, page.findViewById(R.id.userlevel_container), UserLevelActivity.class);
		// The level page loads its own data, so its text is awaited; this user's seeded level and
		// points are what it shows.
		waitUntil(() -> text(level.getWindow().getDecorView(), R.id.tv_user_level).equals("LV1  旺分:20"));
		waitUntil(() -> shows(level.findViewById(R.id.iv_head_info), 10, 14));
		main.findViewById(R.id.title_bar_left_menu).performClick();
		// Reopening the menu must show the new avatar in its header too.
		waitUntil(() -> shows(main.getWindow().getDecorView().findViewById(R.id.image_icon), 10, 14));
	}

	@Test
	public void passwordChangesOnlyWhenBothEntriesAgreeAndTheNewOneLogsIn() {
		MainActivity main = openShell();
		View page = openMenuPage(main, "账号信息").getView();
		ModifyPWDActivity pwd = open(main, page.findViewById(R.id.userpwd_container), ModifyPWDActivity.class);

		type(pwd, R.id.etxt_new_pwd, "New456");
		type(pwd, R.id.etxt_confirm_new_pwd, "New457");
		pwd.findViewById(R.id.btn_save).performClick();
		// A mismatch must leave the screen open and the stored password unchanged.
		waitUntil(() -> "两次输入的密码不一致".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pwd.isFinishing());
		assertEquals("Abc123", stub.state.find("users", "id", "10001").optString("password"));

		// Only the confirm field is retyped, so the new password field keeps its earlier value.
		type(pwd, R.id.etxt_confirm_new_pwd, "New456");
		pwd.findViewById(R.id.btn_save).performClick();
		waitUntil(pwd::isFinishing);
		// Logging in with the new password proves the stub stored it; the reply's data holds the
		// user's id.
		JSONObject user = logIn("13800000001", "New456").optJSONObject("data");
		assertEquals("10001", user.optString("id"));
	}

	@Test
	public void levelPageShowsTheLevelThePointRowsAndTheRules() throws Exception {
		MainActivity main = openShell();
		View page = openMenuPage(main, "账号信息").getView();
		UserLevelActivity level = open(main, page.findViewById(R.id.userlevel_container), UserLevelActivity.class);
		// Four point rows are seeded for this user; the rows and the header text load separately,
		// so both are awaited.
		waitUntil(() -> level.dataAdapter.getCount() == 4
				&& text(level.getWindow().getDecorView(), R.id.tv_user_level).length() > 0);

		assertEquals("LV2  旺分:120", text(level.getWindow().getDecorView(), R.id.tv_user_level));
		assertEquals("ID:10001", text(level.getWindow().getDecorView(), R.id.tv_user_id));
		// Row 0 is the newest entry.
		View newest = level.dataAdapter.getView(0, null, null);
		assertEquals("+5", text(newest, R.id.tv_pointnum));
		assertEquals("完成任务", text(newest, R.id.tv_pointdisplay));

		UserLevelRuleActivity rules = open(level, level.findViewById(R.id.tv_user_level_rule), UserLevelRuleActivity.class);
		// The rule page is a web view, so the test reads the address it last loaded.
		String url = shadowOf((WebView) rules.findViewById(R.id.wv_rule_content)).getLastLoadedUrl();
		assertEquals("http://203.0.113.10/index.php?m=home&c=wapapp&a=pointrules", url);
		// The address is fetched with a plain URL stream, so the stub server must really serve the
		// rules page there.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("用户等级规则"));
		}
	}

	@Test
	public void levelPageLoadsTheNextPointsPageWithoutRepeats() throws Exception {
		// Seven more rows with decreasing times join the four seeded ones: eleven in all, ten on
		// the first page and the oldest insert, the seventh, as the single row of the next page.
		for (int i = 1; i <= 7; i++) {
			stub.state.insert("points", "id", new JSONObject().put("userid", "10001").put("pointnum", "+1")
					.put("pointdisplay", "签到" + i).put("dotime", 1765000000 - i));
		}
		logIn("13800000001", "Abc123");
		UserLevelActivity level = Robolectric.buildActivity(UserLevelActivity.class).setup().get();
		waitUntil(() -> level.dataAdapter.getCount() == 10);
		// Scrolling must add only the missing row, so a repeat of the first page would break the
		// count of 11.
		scrollToTheEnd(level, level.dataAdapter);
		assertEquals(11, level.dataAdapter.getCount());
		assertEquals("签到7", text(level.dataAdapter.getView(10, null, null), R.id.tv_pointdisplay));
	}

	@Test
	public void boundQqAndWechatAreStoredAndShownOnThePage() {
		MainActivity main = openShell();
		View page = openMenuPage(main, "账号信息").getView();
		BindQQActivity qq = open(main, page.findViewById(R.id.qq_num_container), BindQQActivity.class);
		type(qq, R.id.eTxt_qq_num, "12345678");
		qq.findViewById(R.id.btn_save).performClick();
		waitUntil(qq::isFinishing);
		BindWechatActivity wechat = open(main, page.findViewById(R.id.wechat_num_container), BindWechatActivity.class);
		type(wechat, R.id.eTxt_wechat_num, "zhangsan_wx");
		wechat.findViewById(R.id.btn_save).performClick();
		waitUntil(wechat::isFinishing);

		JSONObject user = stub.state.find("users", "id", "10001");
		assertEquals("12345678", user.optString("linkqq"));
		assertEquals("zhangsan_wx", user.optString("linkwechat"));
		// Reopening the page reloads it from the stub; a bound QQ turns its state into the
		// contact-support text and a bound WeChat row stops taking clicks.
		View again = openMenuPage(main, "账号信息").getView();
		assertEquals("12345678", text(again, R.id.user_qq_number));
		assertEquals("修改联系客服", text(again, R.id.qq_bind_state));
		assertEquals("zhangsan_wx", text(again, R.id.user_wechat_number));
		assertFalse(again.findViewById(R.id.wechat_num_container).isClickable());
	}

	@Test
	public void emptyQqNumberIsRefusedWithTheStubsMessage() {
		logIn("13800000001", "Abc123");
		BindQQActivity qq = Robolectric.buildActivity(BindQQActivity.class).setup().get();
		qq.findViewById(R.id.btn_save).performClick();
		// The refusal text comes from the stub, so the screen shows the server's message as given
		// and stays open.
		waitUntil(() -> "请输入QQ号".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(qq.isFinishing());
		assertEquals("", stub.state.find("users", "id", "10001").optString("linkqq"));
	}
}
