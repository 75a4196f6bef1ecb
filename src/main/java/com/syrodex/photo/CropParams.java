/*
 * Carries one compression call's settings; the constructor sets only the context, and callers set
 * compress and uri.
 */
package com.syrodex.photo;

import android.content.Context;
import android.net.Uri;

/** What CompressImageUtils works with: the asking screen, whether to compress, and the source. */
public class CropParams {

	public Context context;
	public boolean compress;
	public Uri uri;

	public CropParams(Context context) {
		this.context = context;
	}
}
