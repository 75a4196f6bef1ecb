/*
 * Two lookups for a chosen picture: getAbsoluteImagePath turns its Uri into a file path, asking
 * the media store only for content Uris, and getOrientation reads the EXIF rotation from that
 * path. Both swallow failures and return null or 0.
 */
package com.syrodex.widget.album;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

public class ImageUtils {

	/**
	 * The local file path of a picture: a file Uri's (or a bare path's) own path, or for a content
	 * Uri the file the media store names; null when the provider names none.
	 */
	public static String getAbsoluteImagePath(Context context, Uri uri) {
		// A file Uri or a bare path has no content scheme, and its path is the file itself.
		if (!"content".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		try {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			// the provider has no such column
		}
		// Stays null when the query throws, returns no cursor or finds no row.
		return path;
	}

	/** The clockwise rotation in degrees that the picture's EXIF asks for, 0 when it has none. */
	public static int getOrientation(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Flipped and transposed orientations fall through to 0, like a missing tag.
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				return 90;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				return 180;
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				return 270;
			}
		} catch (IOException e) {
			// not readable: no rotation
		}
		return 0;
	}
}
