/*
 * Keeps one eagerly created, process-wide holder for a list of LocalFile entries and a result
 * flag. Nothing in the class clears either, so what one pick leaves stays visible to the next
 * reader until that reader resets it. LocalFile is an immutable record of one picture.
 */
package com.syrodex.widget.album;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands several chosen pictures from PhotoTakingDialog back to the screen that asked for them:
 * the dialog fills the checked items and sets resultOk; the screen reads them in
 * onActivityResult, then resets both.
 */
public class LocalImageHelper {

	private static final LocalImageHelper instance = new LocalImageHelper();

	/**
	 * Always the same list object; getCheckedItems hands it out, and callers fill, read and clear
	 * it directly.
	 */
	private final List<LocalFile> checkedItems = new ArrayList<LocalFile>();
	private boolean resultOk;

	public static LocalImageHelper getInstance() {
		return instance;
	}

	public boolean isResultOk() {
		return resultOk;
	}

	public void setResultOk(boolean resultOk) {
		this.resultOk = resultOk;
	}

	/** The chosen pictures, in the order they were chosen; callers clear it when done. */
	public List<LocalFile> getCheckedItems() {
		return checkedItems;
	}

	/** One chosen picture: its Uri (a file Uri), the Uri to show it from, its time (ms) and rotation in degrees. */
	public static class LocalFile {

		private final String originalUri;
		private final String thumbnailUri;
		private final long lastModified;
		private final int orientation;

		public LocalFile(String originalUri, String thumbnailUri, long lastModified, int orientation) {
			this.originalUri = originalUri;
			this.thumbnailUri = thumbnailUri;
			this.lastModified = lastModified;
			this.orientation = orientation;
		}

		public String getOriginalUri() {
			return originalUri;
		}

		public String getThumbnailUri() {
			return thumbnailUri;
		}

		public long getLastModified() {
			return lastModified;
		}

		public int getOrientation() {
			return orientation;
		}
	}
}
