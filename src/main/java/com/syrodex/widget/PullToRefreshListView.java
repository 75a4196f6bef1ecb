/*
 * Extends a ListView with two paging gestures: a downward drag from the top reveals a header and,
 * once pulled past the header's full height, refreshes on release; the optional footer row loads
 * the next page when it scrolls into view. onTouchEvent measures the drag from startY and moves
 * the list through DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING by calling setState,
 * which redraws the header and sets its top padding. After each listener callback the owner must
 * call onRefreshComplete or onLoadMoreCompleted; until then the header stays pinned, or no further
 * page is requested.
 */
package com.syrodex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrodex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A ListView with a pull-down header that refreshes the list and an optional footer row that loads
 * the next page when the list is scrolled to its end.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Header states: DONE hides the header, the two pull states follow the finger, and REFRESHING
	 * keeps the header fully shown.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private OnRefreshListener refreshListener;
	private int state = DONE;
	/**
	 * Y of the point where a pull started with the list at its top; -1 means no pull is being
	 * tracked in this gesture.
	 */
	private float startY = -1;

	private View header;
	/**
	 * Natural header height, measured once; a top padding of minus this hides the header, and
	 * pulls are compared against it.
	 */
	private int headerHeight;
	private View headerArrow;
	private View headerSpinner;
	private TextView headerText;
	private TextView headerLastUpdated;

	private int loadMoreLayoutId;
	private View footer;
	private View footerProgress;
	private TextView footerText;
	/**
	 * True from a load-more request until onLoadMoreCompleted or removeMoreFooterView, so each
	 * page is asked for once.
	 */
	private boolean loadingMore;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.ptr_header, this, false);
		headerArrow = header.findViewById(R.id.ptr_id_image);
		headerSpinner = header.findViewById(R.id.ptr_id_spinner);
		headerText = (TextView) header.findViewById(R.id.ptr_id_text);
		headerLastUpdated = (TextView) header.findViewById(R.id.ptr_id_last_updated);
		// Measured before any layout so headerHeight is known at once; UNSPECIFIED lets the header
		// take its natural size.
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		addHeaderView(header, null, false);
		setState(DONE);

		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// The footer coming into view asks for the next page, once until
				// onLoadMoreCompleted.
				if (footer != null && loadMoreLayoutId != 0 && !loadingMore && state == DONE
						&& refreshListener != null
						&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					// Set before the callback, so a listener that completes at once is not
					// overwritten afterwards.
					loadingMore = true;
					footerProgress.setVisibility(View.VISIBLE);
					footerText.setText(R.string.loading_more);
					refreshListener.onLoadMore();
				}
			}
		});
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** The layout of the load-more row; 0 turns loading more off. */
	public void setLoadMoreRowLayoutID(int layoutId) {
		loadMoreLayoutId = layoutId;
	}

	/**
	 * Adds nothing before a layout id is set or when a footer already exists; the layout must hold
	 * loading_more_progress and tv_load_more.
	 */
	public void addMoreFooterView() {
		if (loadMoreLayoutId == 0 || footer != null) {
			return;
		}
		footer = LayoutInflater.from(getContext()).inflate(loadMoreLayoutId, this, false);
		footerProgress = footer.findViewById(R.id.loading_more_progress);
		footerText = (TextView) footer.findViewById(R.id.tv_load_more);
		addFooterView(footer, null, false);
	}

	public void removeMoreFooterView() {
		if (footer != null) {
			removeFooterView(footer);
			footer = null;
			// Clearing the flag lets a footer added later ask again, even if the last request
			// never completed.
			loadingMore = false;
		}
	}

	/** Shows the header refreshing and asks the listener for the first page. */
	public void pullRefresh() {
		setState(REFRESHING);
		// Position 0 is the header, so the refreshing header scrolls into view.
		setSelection(0);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		// A completion with no refresh showing leaves the header and its time untouched.
		if (state != REFRESHING) {
			return;
		}
		String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
		headerLastUpdated.setText(getContext().getString(R.string.ptr_last_updated, time));
		headerLastUpdated.setVisibility(View.VISIBLE);
		setState(DONE);
	}

	public void onLoadMoreCompleted() {
		loadingMore = false;
		if (footer != null) {
			footerProgress.setVisibility(View.GONE);
			footerText.setText(R.string.load_more);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While refreshing, drags scroll the list as usual and the header stays pinned.
		if (state == REFRESHING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// The gesture began below the top; once it scrolls the list up to the top, the pull is
			// measured from that point.
			if (startY < 0) {
				if (isAtTop()) {
					startY = ev.getY();
				}
				break;
			}
			int pulled = (int) (ev.getY() - startY);
			if (pulled > 0) {
				if (state == DONE) {
					// The pull takes over the gesture: the rows stop tracking it.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				// With headerHeight 60, a 40 pixel pull gives top -20 (half shown) and a 90 pixel
				// pull gives 30 (a gap above the header).
				setHeaderTop(pulled - headerHeight);
				// The same numbers pick the state: 90 > 60 arms RELEASE_TO_REFRESH, 40 stays
				// PULL_TO_REFRESH.
				setState(pulled > headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				return true;
			}
			// Dragged back above the start: the header hides and this move is consumed; later such
			// moves reach the ListView.
			if (state != DONE) {
				setState(DONE);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancel ends the pull like a lift, so an armed pull still refreshes.
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE_TO_REFRESH) {
				pullRefresh();
				return true;
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		// An empty list counts as at its top; otherwise the first child must not be scrolled above
		// the top padding.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	private void setHeaderTop(int top) {
		header.setPadding(header.getPaddingLeft(), top, header.getPaddingRight(),
				header.getPaddingBottom());
	}

	private void setState(int newState) {
		state = newState;
		headerArrow.setVisibility(newState == REFRESHING ? View.GONE : View.VISIBLE);
		headerSpinner.setVisibility(newState == REFRESHING ? View.VISIBLE : View.GONE);
		headerArrow.setRotation(newState == RELEASE_TO_REFRESH ? 180 : 0);
		if (newState == RELEASE_TO_REFRESH) {
			headerText.setText(R.string.ptr_release_to_refresh);
		} else if (newState == REFRESHING) {
			headerText.setText(R.string.ptr_refreshing);
			setHeaderTop(0);
		} else {
			headerText.setText(R.string.ptr_pull_to_refresh);
			if (newState == DONE) {
				setHeaderTop(-headerHeight);
			}
		}
	}
}
