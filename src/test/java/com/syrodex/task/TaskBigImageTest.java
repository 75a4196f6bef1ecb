/*
 * Opens the big-image pager with an image extra and a start index, as the order screens do, and
 * checks the page count, the position counter and the URLs handed to the image loader. A relative
 * path is resolved against the server, and a full URL is used as it is. A comma-separated list
 * opens at the given index.
 */
package com.syrodex.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.syrodex.R;
import com.syrodex.StubTest;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TaskBigImageTest extends StubTest {

	private static TaskBigImage open(String imgUrl, int index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskBigImage.class);
		intent.putExtra("imgUrl", imgUrl);
		intent.putExtra("index", index);
		// visible() makes the pager lay out its pages, and idling the main looper runs the posted
		// work that asks the loader for the images.
		TaskBigImage activity = Robolectric.buildActivity(TaskBigImage.class, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The URLs the pager's pages handed to the image loader (its key ends in "_<w>x<h>"). */
	private static Set<String> loadedUrls(ViewPager pager) {
		Set<String> urls = new TreeSet<String>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView iv = (ImageView) pager.getChildAt(i).findViewById(R.id.iv_image);
			String key = ImageLoader.getInstance().getLoadingUriForView(iv);
			// The loader's key is the URL followed by "_<w>x<h>"; cutting at the last underscore
			// keeps underscores that are part of the URL.
			urls.add(key.substring(0, key.lastIndexOf('_')));
		}
		return urls;
	}

	@Test
	public void onePathIsShownFromItsServerUrl() {
		// -1 is the single-picture form, the same index the order screen passes for its goods
		// image.
		TaskBigImage activity = open("./Uploads/20160101/one.png", -1);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.albumviewpager);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("1/1", ((TextView) activity.findViewById(R.id.header_bar_photo_count)).getText().toString());
		assertEquals(Set.of("http://203.0.113.10/Uploads/20160101/one.png"), loadedUrls(pager));
	}

	@Test
	public void aFullUrlIsShownAsItIs() {
		TaskBigImage activity = open("http://203.0.113.10/Uploads/20160101/full.png", -1);

		assertEquals(Set.of("http://203.0.113.10/Uploads/20160101/full.png"),
				loadedUrls((ViewPager) activity.findViewById(R.id.albumviewpager)));
	}

	@Test
	public void listOpensAtTheTappedPicture() {
		// Index 2 opens the third picture; the counter is one-based, so it reads "3/3".
		TaskBigImage activity = open("./Uploads/a.png,./Uploads/b.png,./Uploads/c.png", 2);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.albumviewpager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		assertEquals("3/3", ((TextView) activity.findViewById(R.id.header_bar_photo_count)).getText().toString());
		// Only the current page and its neighbour are created as children, so picture a, two pages
		// away, is never requested.
		assertEquals(Set.of("http://203.0.113.10/Uploads/b.png", "http://203.0.113.10/Uploads/c.png"),
				loadedUrls(pager));
	}
}
