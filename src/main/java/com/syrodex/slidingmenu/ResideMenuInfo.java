/*
 * A custom menu view that inflates its own layout into itself and shows an icon, a name and a
 * description line. Each constructor calls initViews first, because the later setters and
 * updateInfo write into the three child views that initViews looks up. updateInfo and the URL
 * constructor load the icon through the passed image loader, while setIcon and the resource
 * constructor use a local drawable.
 */
package com.syrodex.slidingmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syrodex.R;

/**
 * 显示用户信息的自定义view
 */
public class ResideMenuInfo extends LinearLayout {
    private TextView tv_username;
    private TextView tv_user_desc;
    private ImageView iv_icon;

    public ResideMenuInfo(Context context) {
        super(context);
        initViews(context);
    }

    public ResideMenuInfo(Context context, int icon, String username, String userdesc) {
        super(context);
        initViews(context);
        this.iv_icon.setImageResource(icon);
        this.tv_username.setText(username);
        this.tv_user_desc.setText(userdesc);
    }
    public ResideMenuInfo(Context context, String url_icon, String username, String userdesc, ImageLoader mImageLoader, DisplayImageOptions options) {
        super(context);
        initViews(context);
        // The loader fills iv_icon from the URL using the given options, and the null argument
        // passes no loading listener.
        mImageLoader.displayImage(url_icon, this.iv_icon,options, null);
        this.tv_username.setText(username);
        this.tv_user_desc.setText(userdesc);
    }
    public void updateInfo(String url_icon, String username, String userdesc, ImageLoader mImageLoader, DisplayImageOptions options) {
        mImageLoader.displayImage(url_icon, this.iv_icon,options, null);
        this.tv_username.setText(username);
        this.tv_user_desc.setText(userdesc);
    }
    private void initViews(Context context){
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout's views to it, so the findViewById
        // calls below can find them.
        inflater.inflate(R.layout.residemenu_info, this);
        iv_icon = (ImageView) findViewById(R.id.image_icon);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_user_desc = (TextView) findViewById(R.id.tv_user_desc);
    }

    public void setIcon(int resId) {
        this.iv_icon.setImageResource(resId);
    }

    public void setTitle(String title) {
        this.tv_username.setText(title);
    }

    /**
     * Writes to the description line below the name.
     */
    public void setDengJi(String dengji) {
        this.tv_user_desc.setText(dengji);
    }
}
