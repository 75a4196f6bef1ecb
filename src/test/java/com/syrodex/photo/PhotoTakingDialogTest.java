/*
 * Runs PhotoTakingDialog under Robolectric with the extras its callers pass, then feeds it picker
 * or camera results and checks what comes back. A pick returns a new file at the picture's size,
 * with a lastModified extra taken from the source, and a circle crop returns the centred square. A
 * cancel returns no data, and a multi-pick fills LocalImageHelper, capped at imgCount. Source
 * pictures are real PNGs written with ImageIO into a TemporaryFolder, and their sizes are read
 * back by decoding only the bounds with BitmapFactory.
 */
package com.syrodex.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.syrodex.R;
import com.syrodex.widget.album.LocalImageHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoTakingDialogTest {

	/**
	 * Gives each test its own directory for source pictures, deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A real PNG of the given size whose last-modified time is the given one. */
	private static File picture(File file, int width, int height, long lastModified) throws Exception {
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		// The time is set after the write, since writing the file updates it.
		file.setLastModified(lastModified);
		return file;
	}

	/** The dialog started with the extras the upload screens pass. */
	private static PhotoTakingDialog start(boolean needCrop, boolean circleCrop, int imgCount) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoTakingDialog.class);
		intent.putExtra("needCrop", needCrop);
		// Here circleCrop and compress are never both sent: a circle-cropped dialog never gets the
		// compress extra.
		if (circleCrop) {
			intent.putExtra("circleCrop", true);
		} else {
			intent.putExtra("compress", true);
		}
		// A count of 0 or 1 starts a single-picture dialog without imgCount or requestType.
		if (imgCount > 1) {
			intent.putExtra("imgCount", imgCount);
			intent.putExtra("requestType", 206);
		}
		intent.putExtra("requestCode", imgCount > 1 ? 2 : 101);
		return Robolectric.buildActivity(PhotoTakingDialog.class, intent).setup().get();
	}

	private static Intent clickPick(PhotoTakingDialog dialog) {
		dialog.findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		return pick;
	}

	private static BitmapFactory.Options size(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the header is decoded, which fills outWidth and outHeight without allocating the
		// bitmap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		return opts;
	}

	@Test
	public void pickedPictureComesBackAsACompressedFileWithItsOwnTime() throws Exception {
		File pic = picture(tmp.newFile("shot.png"), 40, 20, 1500000000000L);
		PhotoTakingDialog dialog = start(false, false, 0);
		Intent pick = clickPick(dialog);
		// A single-picture dialog must not ask the picker for multiple selection.
		assertFalse(pick.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));

		shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));

		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		File file = new File(result.getData().getPath());
		// The result must be a new file, not the picked one, yet it keeps the 40-pixel width and
		// the picture's own time.
		assertNotEquals(pic, file);
		assertEquals(40, size(file).outWidth);
		assertEquals(1500000000000L, result.getLongExtra("lastModified", 0));
	}

	@Test
	public void cameraShotComesBackWithTheShotsTime() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Below target 30 the platform hands the camera a media-store Uri for the file, which needs
		// the phone's media provider; with 30 the file Uri goes to the camera as it is.
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 30;
		PhotoTakingDialog dialog = start(false, false, 0);
		dialog.findViewById(R.id.btn_take_photo).performClick();
		Intent take = shadowOf(dialog).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		// The test plays the camera: it writes the shot to the output Uri taken from the capture
		// Intent.
		Uri output = take.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(output.getPath()), 30, 30, 1600000000000L);

		// Null data is delivered, so the dialog has to find the shot through the output Uri it
		// chose itself.
		shadowOf(dialog).receiveResult(take, Activity.RESULT_OK, null);

		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals(30, size(new File(result.getData().getPath())).outWidth);
		assertEquals(1600000000000L, result.getLongExtra("lastModified", 0));
	}

	@Test
	public void avatarIsCroppedToTheMiddleSquare() throws Exception {
		File pic = picture(tmp.newFile("face.png"), 40, 20, 1500000000000L);
		PhotoTakingDialog dialog = start(true, true, 0);
		Intent pick = clickPick(dialog);

		shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));

		BitmapFactory.Options opts = size(new File(shadowOf(dialog).getResultIntent().getData().getPath()));
		// A 40 by 20 picture cropped to its middle square gives 20 by 20, because the shorter side
		// sets the square's size.
		assertEquals(20, opts.outWidth);
		assertEquals(20, opts.outHeight);
	}

	@Test
	public void cancelledPickReturnsNoData() {
		PhotoTakingDialog dialog = start(false, false, 0);
		Intent pick = clickPick(dialog);

		shadowOf(dialog).receiveResult(pick, Activity.RESULT_CANCELED, null);

		assertTrue(dialog.isFinishing());
		// A cancelled pick finishes the dialog without any result Intent.
		assertNull(shadowOf(dialog).getResultIntent());
	}

	@Test
	public void severalPickedComeBackThroughTheHelperCappedAtImgCount() throws Exception {
		File a = picture(tmp.newFile("a.png"), 10, 10, 1500000000000L);
		File b = picture(tmp.newFile("b.png"), 10, 10, 1500000120000L);
		File c = picture(tmp.newFile("c.png"), 10, 10, 1500000240000L);
		PhotoTakingDialog dialog = start(false, false, 2);
		Intent pick = clickPick(dialog);
		assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		// Three pictures two minutes apart come back as ClipData, the way a multi-select picker
		// returns them.
		ClipData clip = ClipData.newRawUri("", Uri.fromFile(a));
		clip.addItem(new ClipData.Item(Uri.fromFile(b)));
		clip.addItem(new ClipData.Item(Uri.fromFile(c)));
		Intent data = new Intent();
		data.setClipData(clip);

		shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, data);

		assertTrue(dialog.isFinishing());
		LocalImageHelper helper = LocalImageHelper.getInstance();
		assertTrue(helper.isResultOk());
		List<LocalImageHelper.LocalFile> files = helper.getCheckedItems();
		// With imgCount 2 only the first two are kept, and the second entry is b, carrying b's own
		// time.
		assertEquals(2, files.size());
		assertEquals(b.getPath(), Uri.parse(files.get(1).getOriginalUri()).getPath());
		assertEquals(1500000120000L, files.get(1).getLastModified());
		// LocalImageHelper is a shared singleton, so its flag and its list are reset for later
		// tests.
		helper.setResultOk(false);
		files.clear();
	}
}
