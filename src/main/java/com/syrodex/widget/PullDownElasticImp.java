/*
 * Builds and drives the pull-to-refresh header. The constructor inflates the header layout and
 * measures it once. PullDownScrollView reads the layout and its height, hides the header with
 * negative padding, and calls changeElasticState on each state change. That call swaps the arrow
 * and the spinner, sets the tip text and turns the arrow; the other methods are thin setters over
 * the header's views.
 */
package com.syrodex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrodex.R;

/**
 * The header of PullDownScrollView (layout refresh_top_item): an arrow that turns when the pull is
 * far enough, a spinner while refreshing, the hint and the last update time.
 */
public class PullDownElasticImp implements IPullDownElastic {

	private final Context context;
	private final View elasticLayout;
	private final ImageView arrow;
	private final ProgressBar progressBar;
	private final TextView hint;
	private final TextView lastUpdate;
	private final int elasticHeight;

	public PullDownElasticImp(Context context) {
		this.context = context;
		elasticLayout = LayoutInflater.from(context).inflate(R.layout.refresh_top_item, null);
		arrow = (ImageView) elasticLayout.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) elasticLayout.findViewById(R.id.head_progressBar);
		hint = (TextView) elasticLayout.findViewById(R.id.refresh_hint);
		lastUpdate = (TextView) elasticLayout.findViewById(R.id.refresh_time);
		// Measuring with UNSPECIFIED gives the header's natural height before it is attached. The
		// scroll view needs that height to hide the header and to judge how far a pull must go.
		elasticLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		elasticHeight = elasticLayout.getMeasuredHeight();
	}

	@Override
	public void changeElasticState(int state, boolean isBack) {
		// Clearing first drops any kept rotation, so DONE and the first pull show the arrow at its
		// unturned angle.
		clearAnimation();
		if (state == REFRESHING) {
			showArrow(View.GONE);
			showProgressBar(View.VISIBLE);
			setTips(context.getString(R.string.ptr_refreshing));
			return;
		}
		showArrow(View.VISIBLE);
		showProgressBar(View.GONE);
		if (state == RELEASE_To_REFRESH) {
			startAnimation(rotation(0, 180));
			setTips(context.getString(R.string.ptr_release_to_refresh));
		} else {
			// isBack is true only when the pull drops back under the threshold from the release
			// state, so the arrow turns back then and not on every move.
			if (state == PULL_To_REFRESH && isBack) {
				startAnimation(rotation(180, 0));
			}
			setTips(context.getString(R.string.ptr_pull_to_refresh));
		}
	}

	private static Animation rotation(float from, float to) {
		RotateAnimation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// The arrow turns over 200 ms, and setFillAfter keeps it at the end angle until the next
		// clearAnimation.
		animation.setDuration(200);
		animation.setFillAfter(true);
		return animation;
	}

	@Override
	public View getElasticLayout() {
		return elasticLayout;
	}

	@Override
	public void setLastUpdateText(String text) {
		lastUpdate.setText(text);
		showLastUpdate(View.VISIBLE);
	}

	@Override
	public void clearAnimation() {
		arrow.clearAnimation();
	}

	@Override
	public void startAnimation(Animation animation) {
		arrow.startAnimation(animation);
	}

	@Override
	public void setTips(String tips) {
		hint.setText(tips);
	}

	@Override
	public int getElasticHeight() {
		return elasticHeight;
	}

	@Override
	public void showProgressBar(int visibility) {
		progressBar.setVisibility(visibility);
	}

	@Override
	public void showArrow(int visibility) {
		arrow.setVisibility(visibility);
	}

	@Override
	public void showLastUpdate(int visibility) {
		lastUpdate.setVisibility(visibility);
	}
}
