/*
 * Sets up a TextView for marquee scrolling: a single line, marquee ellipsizing and an unlimited
 * repeat count (-1), with scrolling switched by selection.
 */
package com.syrodex.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text runs across it (the notice line on the home page) between
 * startScroll and stopScroll.
 */
public class MarqueeTextView extends TextView {

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A marquee needs single-line text with MARQUEE ellipsizing, and it moves only when the
		// text is wider than the view.
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	/** The marquee runs while the view is selected. */
	public void startScroll() {
		setSelected(true);
	}

	public void stopScroll() {
		setSelected(false);
	}
}
