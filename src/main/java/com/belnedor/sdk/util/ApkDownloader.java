/*
 * Downloads an APK through the system DownloadManager into the public Downloads folder, reports
 * progress, and starts the package installer when the file arrives. downloadApk enqueues the
 * request and records its id. A ContentObserver on the downloads provider then calls
 * updateProgress on each change, which queries that id and posts a percentage to progressHandler
 * for a toast and the listener. The completion broadcast receiver re-queries the finished id; on
 * success it notifies the listener if that is the current download and opens the file for install.
 * Both watchers are registered in the constructor, and getInstance keeps one shared instance built
 * on the application context.
 */
package com.belnedor.sdk.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.belnedor.sdk.center.ResourceUtil;

import java.io.File;

public final class ApkDownloader {

	/**
	 * Observed together with its descendants, so a change to any of this app's downloads triggers
	 * updateProgress, which still queries only the current downloadId.
	 */
	private static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
	private Context context;
	/**
	 * Overwritten by every getInstance call and used for string lookups in the handler and
	 * receiver, while context stays the one this instance was built with.
	 */
	private  static Context appContext;

	private final String storageRoot;
	private DownloadManager downloadManager;
	private DownloadObserver observer;

	private static ApkDownloader instance;

	private DownloadListener listener;
	/**
	 * -1 until downloadApk enqueues a request, and set back to -1 when it fails.
	 */
	private long downloadId = -1;
	public interface DownloadListener {

		public void onComplete();

		public void onProgress(int progress);

	}

	public ApkDownloader(Context context) {
		this.context = context;
		storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;

		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// progressHandler and completeReceiver are field initializers, which run before this
		// constructor body, so both exist by the time the observer and the receiver registration
		// use them.
		observer = new DownloadObserver();
		context.getContentResolver().registerContentObserver(DOWNLOADS_URI, true, observer);
		registerCompleteReceiver();
	}

	public static ApkDownloader getInstance(Context ctx) {
		// Reassigned on every call, even when the instance already exists; only the first call
		// decides which context the shared instance is built with.
		appContext = ctx.getApplicationContext();
		if (instance == null)
			instance = new ApkDownloader(appContext);
		return instance;
	}

		
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * start the install activity after download complete
	 * 
	 * @param filePath
	 */
	private void openApk(String filePath) {
		filePath = filePath.substring(filePath.indexOf("///") + 2);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
		// Required because context is normally the application context, and starting an activity
		// from outside an Activity needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}

	/**
	 * register the broadcast to receiver the download complete action
	 */
	private void registerCompleteReceiver() {
		context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * creates every missing parent directory of the given path
	 */
	private void createParentDirs(String s) {
		// Walks each prefix of the path from the top down and creates it, skipping the last
		// segment (the file name) and any segment containing ':' or '.'; the walk is needed
		// because makeDir creates only one level at a time.
		String[] parts = s.split("/");
		String str = "";
		for (int i = 0; i < parts.length - 1; i++) {
			if (str.equals("")) {
				str = parts[i];
			} else {
				str += "/" + parts[i];
			}
			if (parts[i].indexOf(":") == -1 && parts[i].indexOf(".") == -1 && !str.equals("")) {
				makeDir(str);
			}
		}
	}

	private void makeDir(String s) {
		try {
			File file = new File(s);
			if (!file.exists()) {
				// The result of mkdir is ignored and exceptions are swallowed, so this method
				// never reports failure.
				file.mkdir();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * begin to download apk
	 * 
	 * @param ctx
	 * @param url
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public long downloadApk(Context ctx, String url) {
		// The version check uses the instance's context, while ctx serves only the error toast;
		// below Honeycomb nothing is enqueued and -1 is returned.
		if (SystemUtil.getSdkVersion(context) >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// Takes the text between the last '/' and the first ".apk", then re-appends
				// ".apk": a URL ending in /files/game.apk?v=2 yields game.apk. If ".apk" is
				// missing, or first appears before the last '/', substring throws and the catch
				// returns -1.
				String destFileName = url.substring(url.lastIndexOf("/") + 1, url.indexOf(".apk")) + ".apk";
				String destFileDir = storageRoot + Environment.DIRECTORY_DOWNLOADS + "/examplesdkdownload" + "/" + destFileName;
				// Creates the directory tree ahead of time; the request below writes into the same
				// Downloads/examplesdkdownload location.
				createParentDirs(destFileDir);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "examplesdkdownload/" + destFileName);
				request.setTitle("EXAMPLESDK_" + destFileName);
				request.setDescription("EXAMPLESDK " + destFileName + " download");
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
				request.setMimeType("application/vnd.android.package-archive");
				// This id is what queryProgress filters on and what the receiver compares before
				// calling onComplete.
				downloadId = downloadManager.enqueue(request);
			} catch (Exception e) {
				Utils.E("download apk Exception:" + e.toString());
				downloadId = -1;
			}
		} else {
			ToastUtil.show(ctx, ResourceUtil.getString(ctx,"game_sdk_win_tool_downerr"));
			downloadId = -1;
		}
		return downloadId;
	}
	
	/**
	 * update the download progress
	 */
	public void updateProgress() {
		int[] bytesAndStatus = queryProgress(downloadId);
		// Percentage of bytes so far over total: 512 of 2048 bytes gives 25; a total of 0 or -1
		// (unknown size or no matching row) gives 0 instead of dividing. arg1 and arg2 carry the
		// byte counts, and the boxed percentage travels in obj.
		int progress = bytesAndStatus[1] > 0 ? (int) ((float) bytesAndStatus[0] / (float) bytesAndStatus[1] * 100) : 0;
		progressHandler.sendMessage(progressHandler.obtainMessage(0, bytesAndStatus[0], bytesAndStatus[1], progress));
	}

	/**
	 * according the downloadId to query the download progress
	 * 
	 * @param downloadId
	 * @return bytes so far, total size and status
	 */
	@SuppressLint("NewApi")
	public int[] queryProgress(long downloadId) {
		// Each slot stays -1 when the query finds no row, as when downloadId is -1; the cursor is
		// closed in finally even if a column lookup throws.
		int[] bytesAndStatus = new int[] { -1, -1, -1 };
		DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
		Cursor c = null;
		try {
			c = downloadManager.query(query);
			if (c != null && c.moveToFirst()) {
				bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return bytesAndStatus;
	}

	class DownloadObserver extends ContentObserver {

		public DownloadObserver() {
			// Passing progressHandler makes onChange run on that handler's thread.
			super(progressHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// query the download progress
			updateProgress();
		}
	}

	@SuppressLint("HandlerLeak")
	protected Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					int progress = (Integer) msg.obj;
					// The toast is skipped at 100, but the listener still receives every value,
					// including 100.
					if (progress < 100) {
						ToastUtil.show(context,
								ResourceUtil.getString(appContext, "game_sdk_win_tool_down_ing") + " " + progress + "%");
					}
					if (listener != null) {
						listener.onProgress(progress);
					}
					break;
				default:
					break;
			}
		};
	};

	/**
	 * when download complete ,it can receive a complete broadcast
	 */
	private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {

			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				// query download status
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				int[] bytesAndStatus = new int[] { -1, -1, -1 };
				DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
				Cursor c = null;
				try {
					c = downloadManager.query(query);
					if (c != null && c.moveToFirst()) {
						bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						// Only a successful status leads to the toast, the listener call and the
						// installer; any other status ends here with no message.
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
							ToastUtil.show(context, ResourceUtil.getString(appContext,"game_sdk_win_tool_down_success"));
							// The listener hears only about the id from the latest downloadApk
							// call, whereas openApk below runs for any successful download this
							// receiver is given.
							if (null != listener && downloadId == ApkDownloader.this.downloadId) {
								listener.onComplete();
							}
							String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
							//open apk to install
							openApk(filePath);
						}
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}
	};
}
