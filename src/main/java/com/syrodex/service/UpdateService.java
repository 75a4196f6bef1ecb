/*
 * Downloads an application package in the background and reports progress and outcome through one
 * status-bar notification posted under id 0. onStartCommand reads the title resource id and URL
 * from the starting intent, resolves the target file under external storage, posts the first
 * notification and starts an UpdateRunnable thread. The worker calls downloadUpdateFile, which
 * streams the response to disk and redraws the notification's progress bar as it goes, then posts
 * DOWNLOAD_COMPLETE or DOWNLOAD_FAIL to updateHandler. The handler rewrites the same notification
 * and, on completion, points its tap action at an install intent for the saved file before
 * stopping the service.
 */
package com.syrodex.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.syrodex.R;
import com.syrodex.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {

	/**
	 * String resource id whose text becomes the saved file's base name.
	 */
	private int titleId = 0;
	/**
	 * Set only when external storage is mounted; otherwise it stays null, the worker's first
	 * access throws, and that exception is reported as DOWNLOAD_FAIL.
	 */
	private File updateDir = null;
	private File updateFile = null;
	/**
	 * Notification state is created in onStartCommand, then changed by the worker thread for
	 * progress and by the handler for the final state; reusing id 0 makes each notify replace the
	 * same entry.
	 */
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;

	private String appName = null;
	private String downloadUrl = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		appName = getResources().getString(R.string.app_name);
		titleId = intent.getIntExtra("titleId", 0);
		downloadUrl = intent.getStringExtra("downloadUrl");
		Log.d("123", "downloadUrl=" + downloadUrl);
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			updateDir = new File(Environment.getExternalStorageDirectory(),
					"/example/download/");
			// File name is the text of the titleId string resource plus ".apk".
			updateFile = new File(updateDir.getPath(),
					getResources().getString(titleId) + ".apk");
		}

		this.updateNotificationManager = (NotificationManager) this
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		this.updateNotification = new Notification();

		this.updateIntent = new Intent();

		// Until the download completes, tapping the notification fires this empty intent; the
		// handler swaps in an install intent on success.
		this.updatePendingIntent = PendingIntent.getActivity(this, 0,
				this.updateIntent, 0);

		this.updateNotification.flags = Notification.FLAG_ONGOING_EVENT;
		this.updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		this.updateNotification.icon = android.R.drawable.stat_sys_download;
		// Custom layout whose text and progress bar downloadUpdateFile updates by view id.
		this.updateNotification.contentView = new RemoteViews(
				getPackageName(), R.layout.notification_download_view);
		this.updateNotification.tickerText = "开始下载";
		this.updateNotification.contentIntent = this.updatePendingIntent;
		this.updateNotificationManager.notify(0, this.updateNotification);
		new Thread(new UpdateRunnable()).start();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Created with the service, so handleMessage runs on the main thread, not on the worker that
	 * sends the messages.
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Failure leaves the service running; only completion and unknown codes call stopSelf.
			case Constants.DOWNLOAD_FAIL:
				updateNotification.icon = android.R.drawable.stat_sys_download_done;
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotification.setLatestEventInfo(
						UpdateService.this,
						appName == null ? "示例" : appName,
						"下载失败,请重新下载。",
						updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);

				break;
			case Constants.DOWNLOAD_COMPLETE:
				// A view intent with the package-archive MIME type makes a tap on the notification
				// hand the saved file to the package installer.
				Uri uri = Uri.fromFile(updateFile);
				Intent installIntent = new Intent(
						Intent.ACTION_VIEW);

				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this,
						0, installIntent, 0);
				updateNotification.icon = android.R.drawable.stat_sys_download_done;
				updateNotification.flags = Notification.FLAG_ONGOING_EVENT;
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotification.defaults = Notification.DEFAULT_SOUND;
				updateNotification.setLatestEventInfo(
						UpdateService.this,
						appName == null ? "示例" : appName,
						"下载完成,点击安装。",
						updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				// The posted notification stays after the service stops, so the install action
				// remains tappable.
				stopSelf();
				break;
			default:
				stopSelf();
				break;
			}
		}
	};

	class UpdateRunnable implements Runnable {
		/**
		 * Obtained when the runnable is constructed and sent at most once per run.
		 */
		Message message = updateHandler.obtainMessage();

		@Override
		public void run() {
			// Completion is the default outcome; the catch block overwrites it with DOWNLOAD_FAIL.
			message.what = Constants.DOWNLOAD_COMPLETE;
			try {
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				long downloadSize = 0;
				// With no URL, or a response with no bytes, downloadSize stays 0 and no message is
				// sent, so the notification keeps its starting state and the service keeps
				// running.
				if (downloadUrl != null)
					downloadSize = downloadUpdateFile(downloadUrl, updateFile);
				if (downloadSize > 0) {
					updateHandler.sendMessage(message);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				message.what = Constants.DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Streams the URL's body into saveFile, overwriting it, redraws the notification in 10 percent
	 * steps and returns the number of bytes written; exceptions propagate to the caller after
	 * cleanup.
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile)
			throws Exception {
		int downloadCount = 0;
		int currentSize = 0;
		long totalSize = 0;
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestProperty("User-Agent",
					"PacificHttpClient");
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes="
						+ currentSize + "-");
			}
			// Allows 10 s to connect and 20 s for each read.
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// -1 when the server sends no length; the computed percentage is then negative and no
			// progress step is ever shown.
			int updateTotalSize = httpConnection.getContentLength();
			// Only 404 is checked here; other error statuses make getInputStream throw instead.
			if (httpConnection.getResponseCode() == 404) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			// false truncates any earlier content of the file.
			fos = new FileOutputStream(saveFile, false);
			byte[] buffer = new byte[4096];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// update the progress notification in steps of 10 percent
				synchronized (this) {
					// Example: with a length of 1,000,000 and 4096-byte reads, the first read
					// gives 0, shows "0%" and raises the threshold to 10; "10%" appears once
					// 100,000 bytes are written. At most one step advances per read, so the label
					// can trail the true percentage.
					if ((int) (totalSize * 100 / updateTotalSize) >= downloadCount) {
						updateNotification.contentView.setTextViewText(
								R.id.content_view_text1, downloadCount + "%");
						updateNotification.contentView.setProgressBar(
								R.id.content_view_progress, 100, downloadCount,
								false);
						updateNotificationManager.notify(0,
								updateNotification);
						downloadCount += 10;
					}
				}

			}
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}

		}
		return totalSize;

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
