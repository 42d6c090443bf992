/*
 * Fetches and parses the version file on a worker thread, then posts the result to the main
 * looper, where onVersionInfo compares it with the installed versionCode and, when the server's is
 * newer, asks the user. Confirming starts downloadApk, which streams the APK on a second worker
 * thread and posts progress percentages back. Back on the UI thread it calls installApk and then
 * finish. Each outcome the code handles ends in finish, and its mFinished flag lets only the first
 * outcome per instance reach the listener, so a second checkUpdate on the same object reports
 * nothing. mHandler is the only bridge from the worker threads to dialogs and the listener.
 */
package com.garratec.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the version file for a newer app, asks the user, downloads the APK into the update
 * folder and hands it to the installer. The version file is
 * <update><versionCode/><versionName/><description/><url/></update>. OnFinish is called exactly
 * once, on the UI thread, whatever the outcome.
 */
public class UpdateManager {
	// OnFinish的返回码
	private static final int RET_NO_UPDATE = 0;
	/**
	 * Codes passed to OnFinish: RET_INSTALL means the installer was started, not that the install
	 * succeeded.
	 */
	private static final int RET_CANCELED = 1;
	private static final int RET_FAILED = 2;
	private static final int RET_INSTALL = 3;

	// UpdateProvider在manifest中的authority
	private static final String PROVIDER_AUTHORITY = "com.garratec.pocketgps.updateprovider";
	/**
	 * Ten seconds, used for both the connect and the read timeout of both requests.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * Used to show dialogs and toasts and to start the installer, so it must be a context that can
	 * show windows.
	 */
	private Context mContext;
	private String mVersionXmlUrl;
	private String mUpdateDir;
	private OnUpdateFinish mOnFinish = null;
	/**
	 * Set by the first finish and never cleared, so later finish calls are ignored.
	 */
	private boolean mFinished = false;
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
	 * them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * A versionCode of -1 marks a file without that tag; the empty strings keep the dialog title,
	 * message and file name from ever holding null.
	 */
	private static class VersionInfo {
		int versionCode = -1;
		String versionName = "";
		String description = "";
		String url = "";
	}

	/**
	 * Only stores its arguments; no network access happens until checkUpdate.
	 */
	public UpdateManager(Context context, String versionXmlUrl, String updateDir) {
		mContext = context;
		mVersionXmlUrl = versionXmlUrl;
		mUpdateDir = updateDir;
	}

	/**
	 * Read when finish runs, so a listener set after a check has started still gets the outcome.
	 */
	public void setOnFinish(OnUpdateFinish onFinish) {
		mOnFinish = onFinish;
	}

	// 在后台线程获取版本文件，结果回到UI线程处理
	public void checkUpdate() {
		// The request must stay off the main thread, because Android forbids network access there.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final VersionInfo info = getVersionInfo();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onVersionInfo(info);
					}
				});
			}
		}).start();
	}

	/**
	 * A null info means the fetch or parse failed.
	 */
	private void onVersionInfo(final VersionInfo info) {
		if (info == null) {
			finish(RET_FAILED);
			return;
		}
		int curVersionCode;
		try {
			curVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			finish(RET_FAILED);
			return;
		}
		Log.d("--", "[版本更新]当前版本:" + curVersionCode + ", 服务器版本:" + info.versionCode);
		// An equal versionCode counts as up to date, so only a strictly larger server code offers
		// an update.
		if (info.versionCode <= curVersionCode) {
			finish(RET_NO_UPDATE);
			return;
		}

		// Not cancelable, so the back key can't dismiss it without a result; only the two buttons
		// end it, and each leads to finish.
		new AlertDialog.Builder(mContext).setTitle("发现新版本 " + info.versionName)
				.setMessage(info.description)
				.setCancelable(false)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downloadApk(info);
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish(RET_CANCELED);
					}
				}).show();
	}

	/**
	 * Null when the file can't be fetched or has no version code.
	 */
	private VersionInfo getVersionInfo() {
		// Any exception, including a malformed file or a non-numeric versionCode, is caught below
		// and turns into null.
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mVersionXmlUrl).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("--", "[版本更新]获取版本文件失败, HTTP Code: " + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			VersionInfo info = new VersionInfo();
			// Tags are matched by name wherever they appear, so the root name is not checked, and
			// a repeated tag overwrites the earlier value. nextText reads the element's text and
			// leaves the parser on its END_TAG.
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if ("versionCode".equals(name)) {
					info.versionCode = Integer.parseInt(parser.nextText().trim());
				} else if ("versionName".equals(name)) {
					info.versionName = parser.nextText().trim();
				} else if ("description".equals(name)) {
					info.description = parser.nextText().trim();
				} else if ("url".equals(name)) {
					info.url = parser.nextText().trim();
				}
			}
			is.close();
			// The default of -1 survives only when no versionCode tag was read.
			return info.versionCode < 0 ? null : info;
		} catch (Exception e) {
			Log.e("--", "[版本更新]获取版本文件失败: " + e.toString());
			return null;
		}
	}

	/**
	 * The progress dialog is created on the UI thread here and touched from the worker only
	 * through mHandler.
	 */
	private void downloadApk(final VersionInfo info) {
		final ProgressDialog dlg = new ProgressDialog(mContext);
		dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dlg.setTitle("正在下载新版本...");
		dlg.setMax(100);
		// Not cancelable, so the dialog stays until the posted result dismisses it.
		dlg.setCancelable(false);
		dlg.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				File apk = null;
				try {
					File dir = new File(mUpdateDir);
					// The return value is ignored; if the folder can't be made, the
					// FileOutputStream below throws and the download ends as failed.
					dir.mkdirs();
					// Named by versionName, so downloading the same version again overwrites the
					// earlier file.
					apk = new File(dir, "pocketgps_" + info.versionName + ".apk");
					HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP Code: " + conn.getResponseCode());
					}
					// getContentLength gives -1 when the server sends no length; the total > 0
					// check below then skips progress updates, and the bar stays at 0.
					final int total = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream os = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					int n;
					int done = 0;
					// read returns -1 at the end of the stream, which stops the loop.
					while ((n = is.read(buf)) > 0) {
						os.write(buf, 0, n);
						done += n;
						if (total > 0) {
							// The long multiply keeps done * 100 from overflowing an int once done
							// passes about 21 MB; for example 512000 of 1024000 bytes gives
							// 51200000 / 1024000 = 50.
							final int percent = (int) (done * 100L / total);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									dlg.setProgress(percent);
								}
							});
						}
					}
					os.close();
					is.close();
				} catch (Exception e) {
					Log.e("--", "[版本更新]下载失败: " + e.toString());
					// A null apk tells the UI runnable that the download failed.
					apk = null;
				}

				// A final copy, because the anonymous runnable can capture only final locals.
				final File file = apk;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Dismissed before either branch, so the dialog never outlives the
						// download.
						dlg.dismiss();
						if (file != null) {
							try {
								// If building the URI or starting the activity throws, control
								// falls through to the failure toast and RET_FAILED.
								installApk(file);
								finish(RET_INSTALL);
								return;
							} catch (Exception e) {
								Log.e("--", "[版本更新]无法启动安装: " + e.toString());
							}
						}
						Toast.makeText(mContext, "下载新版本失败，请稍候重试。", Toast.LENGTH_LONG).show();
						finish(RET_FAILED);
					}
				});
			}
		}).start();
	}

	// Android 7.0起须经FileProvider(UpdateProvider)把APK交给安装程序
	private void installApk(File apk) {
		Uri uri;
		// Before N a plain file URI is passed to the installer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = UpdateProvider.getUriForFile(mContext, PROVIDER_AUTHORITY, apk);
		} else {
			uri = Uri.fromFile(apk);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK lets a non-Activity context start the installer; the read grant lets the
		// installer open the content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mContext.startActivity(intent);
	}

	/**
	 * Keeps OnFinish to one call; a null listener still marks the instance finished.
	 */
	private void finish(int ret) {
		if (mFinished) {
			return;
		}
		mFinished = true;
		if (mOnFinish != null) {
			mOnFinish.OnFinish(ret);
		}
	}
}
