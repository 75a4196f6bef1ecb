/*
 * Wraps the activity's content so it can be scaled and slid aside to bare a menu behind it.
 * attachToActivity must run once, after the activity has its content, before any open, close or
 * touch uses the content field. openMenu and closeMenu animate the content and keep opened and
 * openDirection, which dispatchTouchEvent reads to decide whether a swipe opens, closes or is
 * ignored.
 */
package com.syrodex.slidingmenu;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrodex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu. It takes the activity's content into itself, above a background and a menu on
 * each side (0 = left, 1 = right); opening shrinks the content and moves it aside to show that
 * side's menu. A horizontal swipe opens or closes it, a touch on the shrunk content closes it.
 */
public class ResideMenu extends FrameLayout {

	public interface OnMenuListener {
		void openMenu();

		void closeMenu();
	}

	private final ImageView background;
	private final View[] menus;
	private final ViewGroup[] itemLists;
	private final ViewGroup infoHolder;
	/**
	 * Indexed by direction; a true entry stops swipes opening that side, though openMenu can still
	 * open it.
	 */
	private final boolean[] disabledDirections = new boolean[2];
	/**
	 * A gesture starting on any of these views never opens or closes the menu by swiping.
	 */
	private final List<View> ignoredViews = new ArrayList<View>();
	private final int touchSlop;
	private final Rect hitRect = new Rect();
	private View content;
	private OnMenuListener menuListener;
	private float scaleValue = 0.75f;
	private boolean opened;
	private int openDirection;
	private float downX;
	private float downY;
	/**
	 * Per-gesture flags set on ACTION_DOWN: closeOnUp when the touch starts on the shrunk content,
	 * swiped once a swipe has acted, ignoring when it starts on an ignored view.
	 */
	private boolean closeOnUp;
	private boolean swiped;
	private boolean ignoring;

	public ResideMenu(Activity activity) {
		super(activity);
		LayoutInflater.from(activity).inflate(R.layout.residemenu, this);
		background = (ImageView) findViewById(R.id.iv_background);
		menus = new View[] { findViewById(R.id.rl_left_menu), findViewById(R.id.rl_right_menu) };
		itemLists = new ViewGroup[] { (ViewGroup) findViewById(R.id.layout_left_menu),
				(ViewGroup) findViewById(R.id.layout_right_menu) };
		infoHolder = (ViewGroup) findViewById(R.id.layout_info);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	public void setBackground(int imageRes) {
		background.setImageResource(imageRes);
	}

	/** Moves the activity's content into the menu and puts the menu in its place. */
	public void attachToActivity(Activity activity) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// The decor's first child is removed before being added here, since a view has one parent,
		// and the menu takes over its index 0.
		content = decor.getChildAt(0);
		decor.removeViewAt(0);
		if (content.getBackground() == null) {
			// The content covers the menu while it is closed.
			TypedArray a = activity.getTheme().obtainStyledAttributes(
					new int[] { android.R.attr.windowBackground });
			content.setBackground(a.getDrawable(0));
			a.recycle();
		}
		addView(content);
		decor.addView(this, 0);
	}

	public void setMenuListener(OnMenuListener listener) {
		menuListener = listener;
	}

	/** How far the content shrinks while the menu is open, between 0 and 1. */
	public void setScaleValue(float scale) {
		scaleValue = scale;
	}

	/** A swipe no longer opens that side's menu. */
	public void setDirectionDisable(int direction) {
		disabledDirections[direction] = true;
	}

	public void addMenuItem(ResideMenuItem item, int direction) {
		itemLists[direction].addView(item);
	}

	/** The user header above the left menu's items. */
	public void addMenuInfo(ResideMenuInfo info) {
		infoHolder.addView(info);
	}

	public void clearIgnoredViewList() {
		ignoredViews.clear();
	}

	public void openMenu(int direction) {
		openDirection = direction;
		menus[direction].setVisibility(View.VISIBLE);
		menus[1 - direction].setVisibility(View.GONE);
		// At width 1000 for the left side, the pivot at x 0 shrinks the content to 0-750 and
		// translation 600 moves it to 600-1350, baring the left 600 pixels; the right side mirrors
		// this from a pivot at 1000.
		content.setPivotX(direction == 0 ? 0 : getWidth());
		content.setPivotY(getHeight() / 2f);
		content.animate().scaleX(scaleValue).scaleY(scaleValue)
				.translationX((direction == 0 ? 0.6f : -0.6f) * getWidth()).setDuration(250);
		// The listener hears only real state changes, so switching sides while open doesn't call
		// openMenu again.
		if (!opened) {
			opened = true;
			if (menuListener != null) {
				menuListener.openMenu();
			}
		}
	}

	public void closeMenu() {
		content.animate().scaleX(1).scaleY(1).translationX(0).setDuration(250);
		// The menus are hidden at once, while the content is still animating back.
		menus[0].setVisibility(View.GONE);
		menus[1].setVisibility(View.GONE);
		if (opened) {
			opened = false;
			if (menuListener != null) {
				menuListener.closeMenu();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiped = false;
			// A touch on the content while open is kept from its children and closes the menu on
			// ACTION_UP.
			closeOnUp = opened && isOn(content, ev);
			ignoring = false;
			for (View view : ignoredViews) {
				ignoring |= isOn(view, ev);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// Moves within the touch slop, or more vertical than horizontal, are left alone so
			// taps and vertical scrolling reach the children.
			if (closeOnUp || swiped || ignoring || Math.abs(dx) <= touchSlop
					|| Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
				break;
			}
			// A swipe to the right opens the left menu and closes the right one.
			int direction = dx > 0 ? 0 : 1;
			// When open, only a swipe away from the open side acts, closing it; when closed, a
			// swipe opens its side unless disabled. With the left menu open, dx -40 gives
			// direction 1 and closes it.
			if (opened ? direction != openDirection : !disabledDirections[direction]) {
				swiped = true;
				// Children get ACTION_CANCEL so a pressed button or scrolling list drops a gesture
				// the menu has taken.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				if (opened) {
					closeMenu();
				} else {
					openMenu(direction);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (closeOnUp) {
				closeMenu();
			}
			break;
		}
		// Once claimed for closing or swiping, the rest of the gesture is consumed here and never
		// reaches the children.
		return closeOnUp || swiped || super.dispatchTouchEvent(ev);
	}

	private boolean isOn(View view, MotionEvent ev) {
		return view.getGlobalVisibleRect(hitRect)
				&& hitRect.contains((int) ev.getX(), (int) ev.getY());
	}
}
