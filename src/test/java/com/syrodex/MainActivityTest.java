/*
 * Drives MainActivity, the shell with a side menu and title bar, against the stub through
 * StubTest's openShell and openMenuPage. The tests check that the menu header shows the logged-in
 * user and that each menu item swaps in the fragment with the expected tag and title. They also
 * check which screen the right button starts on each page, the back key's close-menu and
 * press-twice-to-leave behaviour, and that a shell built without logging in survives a touch.
 */
package com.syrodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.syrodex.dianfu.TaskSearchActivity;
import com.syrodex.home.QianDaoActivity;
import com.syrodex.slidingmenu.ResideMenuInfo;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends StubTest {

	/** The title bar's title (the menu's items hold views of the same id). */
	private static TextView title(MainActivity main) {
		return (TextView) main.findViewById(R.id.layout_top).findViewById(R.id.tv_title);
	}

	@Test
	public void menuHeaderAndItemsOpenEachPageWithItsTitle() {
		MainActivity main = openShell();
		View header = main.getResideMenu().findViewById(R.id.tv_username);
		// The header shows the username and ID from the seeded user's login answer.
		assertEquals("13800000001", ((TextView) header).getText().toString());
		assertEquals("ID:10001", ((TextView) main.getResideMenu().findViewById(R.id.tv_user_desc)).getText().toString());
		// Each pair is a menu title and the tag of the fragment it shows; the title bar must
		// repeat the title.
		String[][] pages = { { "已接垫付任务", "dianfu" }, { "已接浏览任务", "liulan" }, { "账号信息", "account" },
				{ "申诉中心", "ShenSu" }, { "我的消息", "MyMsg" }, { "帮助", "help" }, { "设置", "setting" } };
		for (String[] page : pages) {
			Fragment shown = openMenuPage(main, page[0]);
			assertEquals(page[1], shown.getTag());
			assertEquals(page[0], title(main).getText().toString());
		}
		assertEquals("home", openMenuPage(main, "首页").getTag());
		// The home page hides the title instead.
		assertEquals(View.GONE, title(main).getVisibility());
	}

	@Test
	public void rightButtonOpensSignInOnHomeAndSearchOnTheTaskPages() {
		MainActivity main = openShell();
		main.findViewById(R.id.btn_right).performClick();
		assertEquals(QianDaoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The two task pages start the search screen with datatype "0" and "1".
		String[][] pages = { { "已接垫付任务", "0" }, { "已接浏览任务", "1" } };
		for (String[] page : pages) {
			openMenuPage(main, page[0]);
			assertEquals(View.VISIBLE, main.findViewById(R.id.btn_right).getVisibility());
			main.findViewById(R.id.btn_right).performClick();
			Intent search = shadowOf(main).getNextStartedActivity();
			assertEquals(TaskSearchActivity.class.getName(), search.getComponent().getClassName());
			assertEquals(page[1], search.getStringExtra("datatype"));
		}
		openMenuPage(main, "设置");
		assertEquals(View.GONE, main.findViewById(R.id.btn_right).getVisibility());
	}

	@Test
	public void backClosesAnOpenMenuAndTwoPressesWithinTwoSecondsLeave() {
		MainActivity main = openShell();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Opening the menu first means this back press only closes it, with no toast.
		main.findViewById(R.id.title_bar_left_menu).performClick();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertNull(ShadowToast.getLatestToast());
		// With the menu closed, the toast arms the exit and the activity stays.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		SecurityManager before = System.getSecurityManager();
		// System.exit would end the test JVM, so checkExit turns it into an exception carrying the
		// status, and checkPermission allows every other check.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			// The third press, within two seconds, finishes the activity and calls exit with
			// status 0.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Restored whether or not the exit came, so later tests run without the guard.
			System.setSecurityManager(before);
		}
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutAStoredLoginTheShellTakesTouches() {
		// No logIn call, so the shell starts with no stored login.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(main.isFinishing());
	}
}
