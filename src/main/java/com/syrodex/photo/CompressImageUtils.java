/*
 * Shrinks a picture into a JPEG file, using BitmapUtil's sampled, upright decode and taking the
 * quality from the crop parameters.
 */
package com.syrodex.photo;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;

public class CompressImageUtils {

	private static final int QUALITY = 80;

	/**
	 * Writes the source picture to the target file as a JPEG, sampled down by
	 * BitmapUtil.decodeUriAsBitmap and, when params.compress, at a lower quality. False when the
	 * source can't be read or the target can't be written.
	 */
	public static boolean compressImageFile(CropParams params, Uri source, Uri target) {
		Bitmap bitmap = BitmapUtil.decodeUriAsBitmap(params.context, source);
		if (bitmap == null) {
			return false;
		}
		try {
			// target must be a file Uri; only its path is used.
			FileOutputStream out = new FileOutputStream(target.getPath());
			try {
				// Quality is 80 when params.compress is set and 100 otherwise; the result is
				// whether compress wrote the image.
				return bitmap.compress(Bitmap.CompressFormat.JPEG, params.compress ? QUALITY : 100, out);
			} finally {
				out.close();
				// The stream is closed first, then the bitmap is released, whether compress
				// succeeds or throws.
				bitmap.recycle();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
