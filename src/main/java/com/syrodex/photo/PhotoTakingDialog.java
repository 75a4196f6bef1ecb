/*
 * Starts the camera or a gallery picker and turns what comes back into local files before
 * returning them. onActivityResult gathers the Uris; returnOne handles one picture, which it may
 * crop or compress, and returnSeveral fills the shared LocalImageHelper. toLocalFile makes any Uri
 * a readable file, copying provider content into the cache when needed. The camera's target file
 * is the only state kept across the camera call, so it is saved with the instance state.
 */
package com.syrodex.photo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.syrodex.R;
import com.syrodex.util.Constants;
import com.syrodex.widget.album.ImageUtils;
import com.syrodex.widget.album.LocalImageHelper;
import com.syrodex.widget.album.LocalImageHelper.LocalFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture chooser the upload screens start for result: take a photo or pick from the
 * gallery. Extras: needCrop, circleCrop, compress, imgCount. One picture comes back as the
 * result's data, a file Uri (cropped to a square, round when circleCrop, or compressed, as asked)
 * with "lastModified", the picture's own time in ms. Several (imgCount > 1) come back, at most
 * imgCount, as LocalImageHelper's checked items with resultOk set. A cancel returns no data.
 */
public class PhotoTakingDialog extends Activity implements OnClickListener {

	private static final int REQ_TAKE = 1;
	private static final int REQ_PICK = 2;
	/** The side of a cropped picture at most, in pixels. */
	private static final int CROP_SIZE = 300;

	/**
	 * Launch options read once in onCreate. needCrop wins over compress when both are set, and
	 * imgCount above 1 switches to returning several pictures.
	 */
	private boolean needCrop;
	private boolean circleCrop;
	private boolean compress;
	private int imgCount;
	/** Where the camera writes the photo; kept across a restart while the camera runs. */
	private File photoFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popwin_photo);
		Intent intent = getIntent();
		needCrop = intent.getBooleanExtra("needCrop", false);
		circleCrop = intent.getBooleanExtra("circleCrop", false);
		compress = intent.getBooleanExtra("compress", false);
		imgCount = intent.getIntExtra("imgCount", 1);
		// Restores the path written by onSaveInstanceState, so the photo is still found if the
		// activity was recreated while the camera ran.
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
			photoFile = new File(savedInstanceState.getString("photoFile"));
		}
		findViewById(R.id.btn_take_photo).setOnClickListener(this);
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString("photoFile", photoFile.getPath());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_take_photo) {
			// The photo goes to external storage, so without mounted media the camera is not
			// started and the dialog stays open.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				Toast.makeText(this, R.string.not_found_sdcard, Toast.LENGTH_LONG).show();
				return;
			}
			File dir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_DIR);
			dir.mkdirs();
			photoFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write into photoFile, which onActivityResult reads
			// instead of the returned data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			startForPicture(intent, REQ_TAKE);
		} else if (id == R.id.btn_pick_photo) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			if (imgCount > 1) {
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			startForPicture(intent, REQ_PICK);
		} else if (id == R.id.btn_cancel) {
			finish();
		}
	}

	private void startForPicture(Intent intent, int requestCode) {
		// With no app for the intent a toast explains it, and the dialog stays open for another
		// choice.
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.photoPickerNotFoundText, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every outcome ends in finish; a single pick sets a result only in returnOne, so a cancel
		// or empty answer leaves the default canceled result.
		List<Uri> picked = new ArrayList<Uri>();
		if (resultCode == RESULT_OK) {
			// A missing or empty file counts as no photo, even with RESULT_OK.
			if (requestCode == REQ_TAKE && photoFile != null && photoFile.length() > 0) {
				picked.add(Uri.fromFile(photoFile));
			} else if (requestCode == REQ_PICK && data != null) {
				ClipData clip = data.getClipData();
				// Several picks arrive as ClipData and one as getData; ClipData is checked first
				// so a multiple answer keeps all its items.
				if (clip != null) {
					for (int i = 0; i < clip.getItemCount(); i++) {
						picked.add(clip.getItemAt(i).getUri());
					}
				} else if (data.getData() != null) {
					picked.add(data.getData());
				}
			}
		}
		// In multi mode returnSeveral runs even when nothing came back, so a cancel resets
		// resultOk to false.
		if (imgCount > 1) {
			returnSeveral(picked);
		} else if (!picked.isEmpty()) {
			returnOne(picked.get(0));
		}
		finish();
	}

	private void returnOne(Uri uri) {
		File source = toLocalFile(uri);
		// An unreadable picture sets no result, so the caller sees a cancel.
		if (source == null) {
			return;
		}
		File result = source;
		if (needCrop) {
			result = crop(source);
		} else if (compress) {
			CropParams params = new CropParams(this);
			params.compress = true;
			params.uri = Uri.fromFile(source);
			Uri target = CropHelper.generateCompressUri();
			// A failed compression keeps the source as the result.
			if (CompressImageUtils.compressImageFile(params, params.uri, target)) {
				result = new File(target.getPath());
			}
		}
		Intent intent = new Intent();
		intent.setData(Uri.fromFile(result));
		// The time comes from the source because crop and compress write new cache files stamped
		// with the current time.
		intent.putExtra("lastModified", source.lastModified());
		setResult(RESULT_OK, intent);
	}

	private void returnSeveral(List<Uri> picked) {
		LocalImageHelper helper = LocalImageHelper.getInstance();
		List<LocalFile> items = helper.getCheckedItems();
		// Earlier checked items are cleared so only this pick is returned.
		items.clear();
		// Unreadable pictures are skipped and don't count toward imgCount; with imgCount 3 and
		// five readable picks, the first three are kept.
		for (int i = 0; i < picked.size() && items.size() < imgCount; i++) {
			File file = toLocalFile(picked.get(i));
			if (file != null) {
				String uri = Uri.fromFile(file).toString();
				items.add(new LocalFile(uri, uri, file.lastModified(), ImageUtils.getOrientation(file.getPath())));
			}
		}
		helper.setResultOk(!items.isEmpty());
	}

	/**
	 * The picture as a readable local file: its own file where it has one, else a copy of what the
	 * provider gives, carrying the provider's last-modified time. Null when it can't be read.
	 */
	private File toLocalFile(Uri uri) {
		String path = ImageUtils.getAbsoluteImagePath(this, uri);
		if (path != null && new File(path).canRead()) {
			return new File(path);
		}
		File copy = new File(CropHelper.generateCompressUri().getPath());
		try {
			InputStream in = BitmapUtil.openStream(this, uri);
			OutputStream out = new FileOutputStream(copy);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			return null;
		}
		long lastModified = 0;
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			// The index is -1 when the provider's row has no last-modified column; lastModified
			// then stays 0 and the copy keeps its write time.
			int col = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
			if (col >= 0 && cursor.moveToFirst()) {
				lastModified = cursor.getLong(col);
			}
			cursor.close();
		}
		if (lastModified > 0) {
			copy.setLastModified(lastModified);
		}
		return copy;
	}

	/** The picture's middle square, at most CROP_SIZE a side, round when circleCrop, as a PNG file. */
	private File crop(File source) {
		Bitmap bitmap = BitmapUtil.decodeUriAsBitmap(this, Uri.fromFile(source));
		// A picture that can't be decoded is returned uncropped.
		if (bitmap == null) {
			return source;
		}
		// E.g. 4000x3000 gives side 3000, left 500, top 0 and size 300, so the square
		// (500,0)-(3500,3000) is drawn scaled into 300x300.
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		int size = Math.min(side, CROP_SIZE);
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		if (circleCrop) {
			// The opaque circle goes down first; SRC_IN then keeps the picture only inside it,
			// leaving transparent corners, hence ARGB_8888 and PNG.
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, size, size), paint);
		File file = new File(CropHelper.generateCompressUri().getPath().replace(".jpg", ".png"));
		try {
			FileOutputStream stream = new FileOutputStream(file);
			out.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
		} catch (IOException e) {
			// If writing fails, the uncropped source is returned.
			return source;
		}
		return file;
	}
}
