/*
 * Tests UpdateManager's update flow against a local HTTP server that serves a fixed 100,000-byte
 * body at /app.apk, started before and stopped after each test. A newer version shows the update
 * question, and its positive button starts a download under a progress dialog. The download should
 * end in an install intent for the saved bytes, or, on failure, in a closed dialog and a toast.
 * One more test checks FileUtils.getPath against a content provider.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * serveApk fills this with each index's low byte, 0,1,...,255,0,..., so a truncated or shifted
	 * download fails assertArrayEquals.
	 */
	static final byte[] APK = new byte[100000];
	HttpServer server;
	String base;

	@Before
	public void serveApk() throws Exception {
		for (int i = 0; i < APK.length; i++)
			APK[i] = (byte) i;
		// Port 0 asks the system for a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", exchange -> {
			exchange.sendResponseHeaders(200, APK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(APK);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Polls every 20 ms, idling the main looper so posted work such as hiding the dialog can run,
	 * for at most 200 rounds (about 4 seconds). It does not fail on timeout, so callers assert
	 * afterwards.
	 */
	static void waitForDownload(Dialog progress) throws InterruptedException {
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void newerVersionIsDownloadedAfterYesAndItsInstallerStarted() throws Exception {
		MainActivity activity = MainActivityTest.start();
		// The test expects version 2 to count as newer than the installed app, and expects version
		// 1 in the next test not to.
		MainActivityTest.bridge(activity).compareVersion(2, base + "/app.apk");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("androidUpdateMessage", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the click, so the progress dialog exists before it is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitForDownload(progress);
		assertFalse(progress.isShowing());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void theInstalledVersionOffersNothing() {
		MainActivity activity = MainActivityTest.start();
		MainActivityTest.bridge(activity).compareVersion(1, base + "/app.apk");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aFailedDownloadClosesTheProgressAndTellsTheUser() throws Exception {
		UpdateManager manager = new UpdateManager(base + "/LshIndexW.html", MainActivityTest.build().setup().get());
		// The server has a handler only for /app.apk, so the test expects the download of
		// missing.apk to fail.
		manager.startCheckUpdate(5, "missing.apk");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitForDownload(progress);
		assertFalse(progress.isShowing());
		assertEquals("androidUpdateFailure", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getPathGivesTheDataColumnOfTheProvidersUri() {
		Robolectric.setupContentProvider(VideoProvider.class, "videos.test");
		MainActivity activity = MainActivityTest.start();
		assertEquals("/sdcard/inkWord/lesson.mp4", FileUtils.getPath(activity, Uri.parse("content://videos.test/1")));
	}

	/**
	 * Answers any query with a one-row cursor holding this path in the data column, whatever the
	 * projection or selection. Its other operations do nothing.
	 */
	public static class VideoProvider extends android.content.ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			cursor.addRow(new Object[] {"/sdcard/inkWord/lesson.mp4"});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
