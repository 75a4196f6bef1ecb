/*
 * Contract for the header of a pull-down refresh view: the owner reports progress through
 * changeElasticState with one of the four state constants and toggles parts by visibility value.
 */
package com.syrodex.widget;

import android.view.View;
import android.view.animation.Animation;

public interface IPullDownElastic {

	static final int RELEASE_To_REFRESH = 0;
	static final int PULL_To_REFRESH = 1;
	static final int REFRESHING = 2;
	static final int DONE = 3;
	
	void changeElasticState(int state, boolean isBack);

	View getElasticLayout();

	void setLastUpdateText(String text);

	void clearAnimation();

	void startAnimation(Animation animation);

	void setTips(String lastPressed);

	int getElasticHeight();

	void showProgressBar(int visibility);

	void showArrow(int visibility);

	void showLastUpdate(int visibility);

}
