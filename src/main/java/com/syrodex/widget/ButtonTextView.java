/*
 * A TextView that acts as a button: on touch down it darkens its background and swaps the text
 * color, and on release or cancel it restores both.
 */
package com.syrodex.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class ButtonTextView extends TextView
{
	int oldColor = 0;
	private boolean filtered = false; // oldColor holds the color to restore
	private int filterColor = Color.parseColor("#FA4802");
	
	public ButtonTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Always returns true, consuming every event; the click fires only via performClick on
		// ACTION_UP.
		int action = event.getActionMasked();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			if (isClickable())
				setFilter();
			break;
		case MotionEvent.ACTION_UP:
			if (isClickable())
			{
				performClick();
				removeFilter();
			}
			// falls through to clear the filter
		case MotionEvent.ACTION_CANCEL:
			removeFilter();
			break;
		default:
			break;
		}
		return true;
	}

	private void setFilter()
	{
		Drawable drawable = getBackground();
		if (drawable != null)
		{
			// Multiplying by mid-gray darkens the background while pressed.
			drawable.setColorFilter(0xff888888, PorterDuff.Mode.MULTIPLY);
		}
		oldColor = getTextColors().getColorForState(getDrawableState(), 0);
		filtered = true;
		if(filterColor != 0)
			setTextColor(filterColor);
	}

	private void removeFilter()
	{
		Drawable drawable = getBackground();
		if (drawable != null)
		{
			drawable.clearColorFilter();
		}
		// Skips restoring when no press set the filter, such as a cancel without a clickable down,
		// so a stale oldColor is never applied.
		if(filterColor != 0 && filtered)
			setTextColor(oldColor);
		filtered = false;
	}
	
	public void setFilterColor(int color) {
		this.filterColor = color;
	}

}
