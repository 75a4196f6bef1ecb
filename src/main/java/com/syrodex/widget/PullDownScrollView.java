/*
 * Adds pull-to-refresh to a ScrollView. setPullDownElastic wraps the existing child together with
 * the header in a vertical layout. The touch handlers then move the header by its top padding as
 * the user pulls at the top, and setState keeps the state and the elastic's display in step.
 * Releasing past the header's height enters REFRESHING and calls the listener; the screen must
 * call finishRefresh to hide the header and accept pulls again.
 */
package com.syrodex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView (one child, as in the layouts) that shows the header of an IPullDownElastic above
 * its content when pulled down at the top, and asks its listener to refresh once the pull passes
 * the header's height.
 */
public class PullDownScrollView extends ScrollView {

	public interface RefreshListener {
		void onRefresh(PullDownScrollView view);
	}

	private RefreshListener refreshListener;
	private IPullDownElastic elastic;
	private View header;
	private int headerHeight;
	private int state = IPullDownElastic.DONE;
	/**
	 * -1 means no pull has been anchored yet; any other value is the touch y at which the content
	 * was at the top.
	 */
	private float startY = -1;
	private float downY;

	public PullDownScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRefreshListener(RefreshListener listener) {
		refreshListener = listener;
	}

	/** Puts the elastic's header, hidden, above the content. */
	public void setPullDownElastic(IPullDownElastic elastic) {
		this.elastic = elastic;
		header = elastic.getElasticLayout();
		headerHeight = elastic.getElasticHeight();
		LinearLayout body = new LinearLayout(getContext());
		body.setOrientation(LinearLayout.VERTICAL);
		body.addView(header, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// This has to run after the content is inflated. The child is removed first because a
		// ScrollView holds only one child.
		View content = getChildAt(0);
		if (content != null) {
			removeView(content);
			body.addView(content, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		addView(body);
		setState(IPullDownElastic.DONE, false);
	}

	/** Ends the refresh: hides the header and shows when it was last updated. */
	public void finishRefresh(String lastUpdateText) {
		// Before setPullDownElastic there is no header, so the call does nothing.
		if (elastic == null) {
			return;
		}
		elastic.setLastUpdateText(lastUpdateText);
		setState(IPullDownElastic.DONE, false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A pull at the top is taken from the children even when the content is too short to
		// scroll.
		if (elastic != null && state != IPullDownElastic.REFRESHING) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				downY = ev.getY();
			} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && getScrollY() == 0
					&& ev.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (elastic == null || state == IPullDownElastic.REFRESHING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that starts away from the top gets no anchor; the move case sets one once
			// scrolling reaches the top.
			startY = getScrollY() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0) {
				if (getScrollY() == 0) {
					startY = ev.getY();
				}
				break;
			}
			int pulled = (int) (ev.getY() - startY);
			if (pulled > 0) {
				// Example with a 120 px header: a 60 px pull sets the top padding to -60, showing
				// half the header, in PULL_To_REFRESH, and a 150 px pull gives 30 and
				// RELEASE_To_REFRESH. These moves are consumed, so the content does not scroll
				// meanwhile.
				setHeaderTop(pulled - headerHeight);
				setState(pulled > headerHeight ? IPullDownElastic.RELEASE_To_REFRESH
						: IPullDownElastic.PULL_To_REFRESH, state == IPullDownElastic.RELEASE_To_REFRESH);
				return true;
			}
			// Pushing back above the anchor hides the header again.
			if (state != IPullDownElastic.DONE) {
				setState(IPullDownElastic.DONE, false);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL is handled like UP, so a cancelled gesture past the threshold also starts a
			// refresh.
			startY = -1;
			if (state == IPullDownElastic.RELEASE_To_REFRESH) {
				setState(IPullDownElastic.REFRESHING, false);
				if (refreshListener != null) {
					refreshListener.onRefresh(this);
				}
				return true;
			} else if (state == IPullDownElastic.PULL_To_REFRESH) {
				setState(IPullDownElastic.DONE, false);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderTop(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(),
				header.getPaddingBottom());
	}

	private void setState(int newState, boolean isBack) {
		boolean changed = newState != state;
		state = newState;
		if (newState == IPullDownElastic.REFRESHING) {
			setHeaderTop(0);
		} else if (newState == IPullDownElastic.DONE) {
			setHeaderTop(-headerHeight);
		}
		// Equal states are not passed on again, so the arrow animation does not restart on each
		// move; DONE is always passed on, so finishRefresh resets the tips and the arrow.
		if (changed || newState == IPullDownElastic.DONE) {
			elastic.changeElasticState(newState, isBack);
		}
	}
}
