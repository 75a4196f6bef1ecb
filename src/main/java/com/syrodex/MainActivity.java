/*
 * Hosts the main screen: a fragment container under a title bar, plus a ResideMenu side menu whose
 * eight items each swap in a different fragment. onCreate builds the menu, its listeners and the
 * home page only when a login user JSON is stored. Menu clicks go to onClick, which marks the
 * item, replaces the fragment through changeFragment, closes the menu and sets the title and the
 * right button. The right button then opens QianDaoActivity or TaskSearchActivity, depending on
 * currentFragmentName. is_closed records the menu state for the back key, and activity results are
 * passed on to currentFragment.
 */
package com.syrodex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.syrodex.dianfu.DianfuFragment;
import com.syrodex.dianfu.TaskSearchActivity;
import com.syrodex.home.HomeFragment;
import com.syrodex.home.QianDaoActivity;
import com.syrodex.liulan.LiuLanFragment;
import com.syrodex.shensu.ShenSuFragment;
import com.syrodex.slidingmenu.ResideMenu;
import com.syrodex.slidingmenu.ResideMenuInfo;
import com.syrodex.slidingmenu.ResideMenuItem;
import com.syrodex.user.AccountFragment;
import com.syrodex.user.HelpFragment;
import com.syrodex.user.MyMsgFragment;
import com.syrodex.user.SettingFragment;
import com.syrodex.util.Utils;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Set by menuListener and closeMenu, and read by onKeyDown to decide between closing the menu
	 * and counting exit presses.
	 */
	private boolean is_closed = true;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;

	private TextView tv_title;

	private Button rightButton;
	private Button leftMenu;

	private ResideMenu resideMenu;
	private ResideMenuInfo info;
	private ResideMenuItem itemHome;
	private ResideMenuItem itemDianFuTask;
	private ResideMenuItem itemLiulanTask;
	private ResideMenuItem itemAccount;
	private ResideMenuItem itemShenSu;
	private ResideMenuItem itemMyMsg;
	private ResideMenuItem itemHelp;
	private ResideMenuItem itemSetting;

	private Fragment currentFragment;
	/**
	 * Tag of the fragment on show; onClick uses it to decide what the right button opens.
	 */
	private String currentFragmentName;

	private ResideMenuItem[] menuItems;

	private JSONObject userJson;
	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;

	// 菜单打开时刷新用户信息并记录菜单状态
	private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
		@Override
		public void openMenu() {
			// Rebuilds the header from userJson each time the menu opens.
			updateLeftMenu();
			is_closed = false;
		}

		@Override
		public void closeMenu() {
			is_closed = true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon_profile)
				.showImageOnFail(R.drawable.icon_profile)
				.resetViewBeforeLoading(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		JSONObject jsonUserFull = SyrodexApplication.getSharedApplication()
				.getLoginUserJSON();
		// Without a stored login nothing below runs. layout_top, tv_title, rightButton and
		// resideMenu then stay null, so hideTop, showTop and onClick need a login.
		if (jsonUserFull != null) {
			userJson = Utils.getJSONObjectInJSON(jsonUserFull, "data");
			layout_top=findViewById(R.id.layout_top);
			// setUpMenu must run first, because setListener uses the items, rightButton and the
			// info header that setUpMenu creates.
			setUpMenu();
			setListener();

			// The home page starts selected with no title, as in the home branch of onClick.
			changeFragment(new HomeFragment(), "home");
			setState(itemHome, true);
			tv_title.setVisibility(View.GONE);
		}
	}
	
	private View layout_top = null;

	/**
	 * Lets hosted fragments hide or show the top bar; needs layout_top, which is found only after
	 * a login.
	 */
	public void hideTop() {
		layout_top.setVisibility(View.GONE);
	}

	public void showTop() {
		layout_top.setVisibility(View.VISIBLE);
	}

	private void setUpMenu() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		rightButton = (Button) findViewById(R.id.btn_right);

		leftMenu = (Button) findViewById(R.id.title_bar_left_menu);
		// attach to current activity;
		resideMenu = new ResideMenu(this);
		resideMenu.setBackground(R.drawable.menu_background);

		resideMenu.attachToActivity(this);
		resideMenu.setMenuListener(menuListener);
		// valid scale factor is between 0.0f and 1.0f.
		resideMenu.setScaleValue(0.8f);
		resideMenu.setDirectionDisable(1);

		// create menu items;
		itemHome = new ResideMenuItem(this, R.drawable.home_icon, "首页");
		itemDianFuTask = new ResideMenuItem(this, R.drawable.dianfu_icon,
				"已接垫付任务");
		itemLiulanTask = new ResideMenuItem(this, R.drawable.liulan_icon,
				"已接浏览任务");
		itemAccount = new ResideMenuItem(this, R.drawable.account_icon, "账号信息");

		itemShenSu = new ResideMenuItem(this, R.drawable.shensu_icon, "申诉中心");
		itemMyMsg = new ResideMenuItem(this, R.drawable.mymsg_icon, "我的消息");
		itemHelp = new ResideMenuItem(this, R.drawable.help_icon, "帮助");
		itemSetting = new ResideMenuItem(this, R.drawable.setting_icon, "设置");

		// Every item goes to side 0, the same side the left button opens with openMenu(0).
		resideMenu.addMenuItem(itemHome, 0);
		resideMenu.addMenuItem(itemDianFuTask, 0);
		resideMenu.addMenuItem(itemLiulanTask, 0);

		resideMenu.addMenuItem(itemAccount, 0);
		resideMenu.addMenuItem(itemShenSu, 0);
		resideMenu.addMenuItem(itemMyMsg, 0);
		resideMenu.addMenuItem(itemHelp, 0);
		resideMenu.addMenuItem(itemSetting, 0);
		// Creates info here, before setListener attaches it to the menu.
		updateLeftMenu();

		menuItems = new ResideMenuItem[] { itemHome, itemDianFuTask,
				itemLiulanTask, itemAccount, itemShenSu, itemMyMsg, itemHelp,
				itemSetting };

	}

	/**
	 * 更新左侧菜单信息
	 */
	private void updateLeftMenu() {
		String username = Utils.getStringValueInJSON(userJson,
				"username");
		String userId = "ID:"
				+ Utils.getStringValueInJSON(userJson, "id");

		String imgHeadUrl = Utils.getStringValueInJSON(userJson,
				"userpic");
		Log.d("123", "imgHeadUrl=" + imgHeadUrl);
		// Null, the literal text "null" in any case, or a blank value all count as no picture.
		if (imgHeadUrl == null || imgHeadUrl.equalsIgnoreCase("null")
				|| imgHeadUrl.trim().equals("")) {
			// Only the first info is attached (setListener); later calls keep that one.
			if (info == null) {
				info = new ResideMenuInfo(this, R.drawable.icon_profile, username,
						userId);
			}

		} else {
			int firstPos=imgHeadUrl.indexOf("/");
			if(!imgHeadUrl.startsWith("file://")){
				imgHeadUrl="http://203.0.113.10/"+imgHeadUrl.substring(firstPos+1);
			}
			if (info == null) {
				info = new ResideMenuInfo(this, imgHeadUrl, username, userId,
						imageLoader, options);

			} else {
				// The existing info is updated in place, so the header view already attached to
				// the menu shows the new data.
				info.updateInfo(imgHeadUrl, username, userId, imageLoader,
						options);
			}
		}
	}

	private void setListener() {
		// info is non-null here, because updateLeftMenu in setUpMenu always creates it when it is
		// still null.
		resideMenu.addMenuInfo(info);

		itemHome.setOnClickListener(this);
		itemDianFuTask.setOnClickListener(this);
		itemLiulanTask.setOnClickListener(this);
		itemAccount.setOnClickListener(this);

		itemShenSu.setOnClickListener(this);
		itemMyMsg.setOnClickListener(this);
		itemHelp.setOnClickListener(this);
		itemSetting.setOnClickListener(this);

		rightButton.setOnClickListener(this);
		info.setOnClickListener(this);
		leftMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refreshes the header before opening the menu on side 0.
				updateLeftMenu();
				resideMenu.openMenu(0);
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes through the menu first so it can detect open and close swipes. Without a
		// stored login there is no menu, and touches go to the screen itself.
		return resideMenu == null ? super.dispatchTouchEvent(ev) : resideMenu.dispatchTouchEvent(ev);
	}

	/**
	 * Selects v and deselects every other item when isSel is true; isSel false inverts both. Items
	 * are matched by reference, not by id.
	 */
	private void setState(View v, boolean isSel) {
		if (menuItems != null) {
			for (ResideMenuItem menuItem : menuItems) {
				if (v == menuItem) {
					v.setSelected(isSel);
				} else {
					menuItem.setSelected(!isSel);
				}
			}
		}
	}

	private void setPageTitle(String title) {
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(title);
	}

	private void setRightButton(int resId) {
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setBackgroundResource(resId);
	}

	/**
	 * Sets is_closed directly as well as through the listener, so the back key sees the menu as
	 * closed right away.
	 */
	private void closeMenu() {
		resideMenu.closeMenu();
		is_closed = true;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (v == itemHome) {
			setState(itemHome, true);
			changeFragment(new HomeFragment(), "home");
			tv_title.setVisibility(View.GONE);
			closeMenu();
			// Home is the only page that shows the right button with the qiandao image and no
			// title.
			setRightButton(R.drawable.qiandao);
		} else if (v == itemDianFuTask) {
			setState(itemDianFuTask, true);
			changeFragment(new DianfuFragment(), "dianfu");
			closeMenu();
			setPageTitle("已接垫付任务");
			setRightButton(R.drawable.search_icon);
		} else if (v == itemLiulanTask) {
			setState(itemLiulanTask, true);
			changeFragment(new LiuLanFragment(), "liulan");
			closeMenu();
			setPageTitle("已接浏览任务");
			setRightButton(R.drawable.search_icon);
		} else if (v == itemAccount) {
			setState(itemAccount, true);
			changeFragment(new AccountFragment(), "account");
			closeMenu();
			setPageTitle("账号信息");
			rightButton.setVisibility(View.GONE);
		} else if (v == itemShenSu) {
			setState(itemShenSu, true);
			changeFragment(new ShenSuFragment(), "ShenSu");
			closeMenu();
			setPageTitle("申诉中心");
			rightButton.setVisibility(View.GONE);
		} else if (v == itemMyMsg) {
			setState(itemMyMsg, true);
			changeFragment(new MyMsgFragment(), "MyMsg");
			closeMenu();
			setPageTitle("我的消息");
			rightButton.setVisibility(View.GONE);
		} else if (v == itemHelp) {
			setState(itemHelp, true);
			changeFragment(new HelpFragment(), "help");
			closeMenu();
			setPageTitle("帮助");
			rightButton.setVisibility(View.GONE);
		} else if (v == itemSetting) {
			setState(itemSetting, true);
			changeFragment(new SettingFragment(), "setting");
			closeMenu();
			setPageTitle("设置");
			rightButton.setVisibility(View.GONE);
		} else if (id == R.id.btn_right) {
			// From home the right button opens QianDaoActivity. Otherwise it opens
			// TaskSearchActivity with datatype "0" for dianfu, "1" for liulan, and no datatype on
			// other pages, where the button is hidden.
			if ("home".equalsIgnoreCase(currentFragmentName)) {
				Intent intent = new Intent(this, QianDaoActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, TaskSearchActivity.class);
				if ("dianfu".equalsIgnoreCase(currentFragmentName)) {
					intent.putExtra("datatype", "0");
				} else if ("liulan".equalsIgnoreCase(currentFragmentName)) {
					intent.putExtra("datatype", "1");
				}
				startActivity(intent);
			}
		}
	}

	/**
	 * Always replaces with the given fresh instance and records it for onClick and
	 * onActivityResult. Views ignored by the previous page's menu gestures are cleared first.
	 * commit schedules the transaction rather than running it at once.
	 */
	private void changeFragment(Fragment targetFragment, String fragmentName) {
		currentFragmentName = fragmentName;
		currentFragment = targetFragment;
		resideMenu.clearIgnoredViewList();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.main_fragment, targetFragment, fragmentName)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
	}

	/**
	 * Returns null when no login was stored, since the menu is built only in that case.
	 */
	public ResideMenu getResideMenu() {
		return resideMenu;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key is always consumed. With the menu open it closes the menu. With it closed,
		// two presses within 2000 ms exit: a press at 10000 shows the toast, one at 11500 (1500
		// later) exits, but one at 12500 (2500 later) shows the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
			if (is_closed) {
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();

				} else {
					finish();
					System.exit(0);
					super.onBackPressed();
				}
			} else {
				resideMenu.closeMenu();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on to the fragment on show, so it can act on results of
		// activities it started.
		if (currentFragment != null) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
