package com.syrodex.task;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.syrodex.CommonActivity;
import com.syrodex.R;
import com.syrodex.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A task's pictures full screen. Extras: "imgUrl", picture paths as the server sends them, and
 * "index": -1 when imgUrl is one path, else imgUrl is a comma-separated list and index the
 * picture shown first. Paths become URLs by the app's image-path rule (Utils.getRightUrl); full
 * http URLs stay as they are.
 */
public class TaskBigImage extends CommonActivity implements OnClickListener {

	private final List<String> urls = new ArrayList<String>();
	private TextView tvCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.big_image_layout);

		String imgUrl = getIntent().getStringExtra("imgUrl");
		int index = getIntent().getIntExtra("index", -1);
		String[] paths = index < 0 ? new String[] { imgUrl } : imgUrl.split(",");
		for (String path : paths) {
			// OrderTakeActivity tags its goods pictures with the URL already made
			urls.add(path != null && path.startsWith("http") ? path : Utils.getRightUrl(path));
		}

		findViewById(R.id.header_bar_photo_back).setOnClickListener(this);
		tvCount = (TextView) findViewById(R.id.header_bar_photo_count);
		ViewPager pager = (ViewPager) findViewById(R.id.albumviewpager);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				showCount(position);
			}
		});
		pager.setAdapter(new BigImageAdapter());
		pager.setCurrentItem(index);
		showCount(pager.getCurrentItem());
	}

	private void showCount(int position) {
		tvCount.setText((position + 1) + "/" + urls.size());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.header_bar_photo_back) {
			finish();
		}
	}

	private class BigImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = getLayoutInflater().inflate(R.layout.task_big_img_vp_item, container, false);
			ImageView iv_image = (ImageView) page.findViewById(R.id.iv_image);
			final ProgressBar spinner = (ProgressBar) page.findViewById(R.id.loading);
			imageLoader.displayImage(urls.get(position), iv_image, options, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}
			});
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
