/*
 * Plain mutable holder with no checks: the fields stay null, 0 and 0 until the setters fill them.
 */
package com.syrodex.widget.album;

/** A picture a task screen is about to upload: its local file, last-modified time (ms) and rotation. */
public class PictureInfo {

	private String filePath;
	private long lastModified;
	private int orientation;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}
}
