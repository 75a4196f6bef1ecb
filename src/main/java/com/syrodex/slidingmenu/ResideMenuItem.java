/*
 * Builds one menu row by inflating the row layout into this LinearLayout and filling its icon and
 * title from the constructor's arguments.
 */
package com.syrodex.slidingmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrodex.R;

/**
 * One row of the side menu: an icon and a title. setSelected reaches both, so a selector icon and
 * the colour list of the title show the chosen row.
 */
public class ResideMenuItem extends LinearLayout {

	public ResideMenuItem(Context context, int icon, String title) {
		super(context);
		// Inflating with this as root makes the row's views children of this layout, so the
		// lookups below find them.
		LayoutInflater.from(context).inflate(R.layout.residemenu_item, this);
		((ImageView) findViewById(R.id.iv_icon)).setImageResource(icon);
		((TextView) findViewById(R.id.tv_title)).setText(title);
	}
}
