/*
 * Hands out distinct .jpg file Uris under the app cache's compress folder, creating the folder as
 * needed; the synchronized counter keeps two calls in one millisecond apart.
 */
package com.syrodex.photo;

import android.net.Uri;

import com.syrodex.SyrodexApplication;

import java.io.File;

public class CropHelper {

	private static int count = 0;

	/** A new file Uri, in the app's cache folder, for a compressed or cropped picture. */
	public static synchronized Uri generateCompressUri() {
		File dir = new File(SyrodexApplication.getSharedApplication().getCacheDir(), "compress");
		dir.mkdirs();
		count++;
		return Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + "_" + count + ".jpg"));
	}
}
