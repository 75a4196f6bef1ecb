/*
 * Loads pictures into memory at a bounded size. decodeUriAsBitmap reads the picture twice through
 * decode, first for its bounds and then for its pixels. Each pass opens a fresh stream through
 * openStream. File pictures are turned upright by their EXIF angle.
 */
package com.syrodex.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.syrodex.widget.album.ImageUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	/** The longest side a decoded picture keeps; larger ones are sampled down by powers of two. */
	private static final int MAX_SIDE = 1280;

	/**
	 * Decodes a picture (a file Uri, a bare path or a content Uri), sampled down to at most
	 * MAX_SIDE and turned upright as its EXIF asks; null when it can't be read.
	 */
	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			decode(context, uri, opts);
			opts.inSampleSize = 1;
			// Doubles until the longest side fits: 4000 x 3000 goes from 1 to 2 (2000 is still too
			// big) to 4, giving about 1000 x 750. If the bounds read failed, the sizes are -1 and
			// the loop stays at 1.
			while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = decode(context, uri, opts);
			// Only file pictures are checked for orientation, since ImageUtils.getOrientation
			// takes a path; content Uris stay as decoded.
			int degrees = isFile(uri) ? ImageUtils.getOrientation(uri.getPath()) : 0;
			if (bitmap == null || degrees == 0) {
				return bitmap;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			// A 90 or 270 degree turn swaps width and height; the true flag smooths the result.
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (IOException e) {
			// Only I/O failures become null; other exceptions reach the caller.
			return null;
		}
	}

	/** Opens a picture's bytes: a file Uri or bare path from the file, else through the content resolver. */
	public static InputStream openStream(Context context, Uri uri) throws IOException {
		if (isFile(uri)) {
			return new FileInputStream(uri.getPath());
		}
		return context.getContentResolver().openInputStream(uri);
	}

	private static boolean isFile(Uri uri) {
		// A Uri with no scheme is a bare path and is read as a file.
		return uri.getScheme() == null || "file".equals(uri.getScheme());
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = openStream(context, uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			// Closed after each decode, which is why the two passes each open their own stream.
			in.close();
		}
	}
}
