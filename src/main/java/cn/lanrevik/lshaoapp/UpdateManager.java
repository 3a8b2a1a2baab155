/*
 * Offers and installs a newer APK. startCheckUpdate compares the given version with the installed
 * versionCode and, if it is higher, asks the user. Accepting runs download, which resolves the APK
 * link against url and streams the file on a worker thread into the app's external files folder.
 * Progress and the result are posted to the main thread, where finishDownload closes the dialog
 * and opens the installer or shows a failure toast.
 */
package cn.lanrevik.lshaoapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.Toast;

import cn.lanrevik.util.LanguageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Offers a newer version of the app, downloads its APK and starts the installer
public class UpdateManager {
	private String url;
	private Context context;
	/**
	 * The progress dialog and the toast are touched only from posts to this main-looper handler,
	 * since the download runs on its own thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private CustomeProgressDialog progressDialog;

	public UpdateManager(String url, Context context) {
		this.url = url;
		this.context = context;
	}

	public void startCheckUpdate(int version, final String apkUrl) {
		int current;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		// An equal or lower version, or a package that cannot be found, offers nothing.
		if (version <= current)
			return;
		new AlertDialog.Builder(context)
		.setTitle(LanguageManager.getValue("androidUpdateTitle"))
		.setMessage(LanguageManager.getValue("androidUpdateMessage"))
		.setPositiveButton(LanguageManager.getValue("androidUpdateOk"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				download(apkUrl);
			}
		})
		.setNegativeButton(LanguageManager.getValue("androidUpdateCancel"), null)
		.show();
	}

	private void download(final String apkUrl) {
		progressDialog = new CustomeProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(LanguageManager.getValue("androidUpdateDownloading"));
		progressDialog.setMax(100);
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					// A relative link is resolved against url's folder, so a bare file name lands
					// beside the page; an absolute link is used as it stands.
					URL source = new URL(new URL(url), apkUrl);
					// The file takes the name of the link's last path segment, so downloading the
					// same name again overwrites the earlier file.
					File file = new File(context.getExternalFilesDir(null), new File(source.getPath()).getName());
					HttpURLConnection conn = (HttpURLConnection) source.openConnection();
					// A status other than 200 is thrown and, like any failure here, caught below
					// to end in finishDownload(null).
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
						throw new IOException("HTTP " + conn.getResponseCode());
					long total = conn.getContentLengthLong();
					InputStream input = conn.getInputStream();
					FileOutputStream output = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					long done = 0;
					int n;
					while ((n = input.read(buffer)) > 0) {
						output.write(buffer, 0, n);
						done += n;
						// getContentLengthLong is -1 when the server sends no length, and then the
						// bar stays still. With a length, done * 100 / total in long arithmetic
						// gives, for example, 3,000,000 of 12,000,000 bytes = 25.
						if (total > 0)
							setProgress((int) (done * 100 / total));
					}
					output.close();
					input.close();
					finishDownload(file);
				} catch (Exception e) {
					e.printStackTrace();
					finishDownload(null);
				}
			}
		}).start();
	}

	private void setProgress(final int percent) {
		handler.post(new Runnable() {
			public void run() {
				progressDialog.setProgress(percent);
			}
		});
	}

	// Closes the progress and starts the installer for the file, or tells of the failure (file null)
	private void finishDownload(final File file) {
		handler.post(new Runnable() {
			public void run() {
				progressDialog.dismiss();
				if (file == null) {
					Toast.makeText(context, LanguageManager.getValue("androidUpdateFailure"), Toast.LENGTH_SHORT).show();
					return;
				}
				// The old policy is restored in finally, so the relaxed policy covers only
				// starting the installer.
				StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
				try {
					// disable detecting FileUriExposure on the downloaded file
					StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// The context need not be an activity, and starting an activity from outside
					// one requires a new task.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} finally {
					StrictMode.setVmPolicy(vmPolicy);
				}
			}
		});
	}
}
