/*
 * Tests the page's video upload and its file input. upload() calls uploadVideo through the bridge,
 * answers the content pick with a Uri and records the JavaScript the WebView is given while the
 * upload runs. The tests give it either a media-documents Uri resolved through a fake MediaStore
 * provider or a file Uri with a stopped server. They then check the stored object, the progress
 * alert and the final script. The last test drives the file chooser through a cancel and a pick
 * and checks what the page's ValueCallback receives.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aditya.filebrowser.FileChooser;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ossserver.OssServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	// uploadVideo from the page, the user's pick of the file, and what the page is given until done
	static List<String> upload(MainActivity activity, Uri video, int port) throws InterruptedException {
		MainActivityTest.bridge(activity).uploadVideo("lesson7", "keyId", "keySecret", "token",
				"http://127.0.0.1:" + port, "videos", "http://videos.test/");
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
		WebView web = MainActivityTest.web(activity);
		List<String> page = new ArrayList<>();
		// Each round sleeps 10 ms for the upload, then runs the main looper one task at a time and
		// records the last evaluated script after every task, so a task that evaluates nothing
		// repeats the previous entry. The loop stops at a script containing ", 1)", as in the
		// failure alert, or after 1000 rounds.
		for (int i = 0; i < 1000 && (page.isEmpty() || !page.get(page.size() - 1).contains(", 1)")); i++) {
			Thread.sleep(10);
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				page.add(shadowOf(web).getLastEvaluatedJavascript());
			}
		}
		return page;
	}

	static File video() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "lesson.mp4");
		// Each byte is i*7 cut to 8 bits, so index 37 gives 259, stored as 3. The uploaded object
		// must match these bytes exactly.
		byte[] bytes = new byte[300000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 7);
		Files.write(video.toPath(), bytes);
		return video;
	}

	// The picker's Uri for video 42 of its Videos root, as the device's media documents provider and
	// MediaStore's provider answer it
	static Uri mediaDocument(MainActivity activity) {
		ResolveInfo documents = new ResolveInfo();
		documents.providerInfo = new ProviderInfo();
		documents.providerInfo.authority = "com.android.providers.media.documents";
		// Registering a resolver for the document provider interface under the media documents
		// authority lets document-Uri checks, which ask the package manager, accept this Uri.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		return DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:42");
	}

	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Only the external video table queried with _id=? and argument 42, the id in
			// video:42, gets a row with the video's path. Any other query returns an empty cursor.
			if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) && "_id=?".equals(selection) && "42".equals(args[0]))
				cursor.addRow(new Object[] {new File(Environment.getExternalStorageDirectory(), "lesson.mp4").getPath()});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void uploadVideoPutsThePickedFileWithProgressAndTellsThePageItsUrl() throws Exception {
		OssServer server = new OssServer(0);
		server.start();
		File video = video();
		MainActivity activity = MainActivityTest.start();
		List<String> page = upload(activity, mediaDocument(activity), server.getPort());
		server.stop();
		// The object key combines the videos bucket argument with the lesson7 name and .mp4. The
		// final script gives the page the public base URL plus lesson7.mp4.
		assertArrayEquals(Files.readAllBytes(video.toPath()), server.getObject("/videos/lesson7.mp4"));
		// page.toString() is the failure message, so a miss shows every recorded script.
		assertTrue(page.toString(), page.contains("javascript:window.alertMessage(\"uploading 100%\")"));
		assertEquals("javascript:window.uploadScheduleVideoComplete(\"http://videos.test/lesson7.mp4\")", page.get(page.size() - 1));
	}

	@Test
	public void aServerThatRefusesGivesThePageTheFailureText() throws Exception {
		OssServer server = new OssServer(0);
		// The server is stopped before any upload, so it cannot take the file, and the last script
		// must be the failure alert with its 1 argument.
		server.stop();
		List<String> page = upload(MainActivityTest.start(), Uri.fromFile(video()), server.getPort());
		assertEquals("javascript:window.alertMessage(\"uploadFailure\", 1)", page.get(page.size() - 1));
	}

	/**
	 * Clicks each row whose item equals name. The chooser lists names with a trailing slash on
	 * folders.
	 */
	static void tap(ListView files, String name) {
		for (int i = 0; i < files.getCount(); i++) {
			if (name.equals(files.getItemAtPosition(i)))
				files.performItemClick(null, i, i);
		}
	}

	@Test
	public void pageFileInputGetsTheUriOfTheFilePickedInFileChooser() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "Movies/lesson.mp4");
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), new byte[] {1});
		MainActivity activity = MainActivityTest.start();
		WebView web = MainActivityTest.web(activity);
		final List<Uri[]> given = new ArrayList<>();
		ValueCallback<Uri[]> input = new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				given.add(value);
			}
		};
		// the user leaves FileChooser without a pick: the page is answered and its next file input works
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, input, null));
		ShadowActivity.IntentForResult cancelled = shadowOf(activity).getNextStartedActivityForResult();
		// A cancelled pick must answer the callback once with null. The next onShowFileChooser
		// must again return true and start a new request.
		shadowOf(activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, given.size());
		assertNull(given.get(0));
		assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, input, null));
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FileChooser.class.getName(), pick.intent.getComponent().getClassName());

		FileChooser chooser = Robolectric.buildActivity(FileChooser.class, pick.intent).setup().get();
		ListView files = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
		// Tapping Movies/ relists that folder, and tapping lesson.mp4 finishes the chooser with
		// the file's Uri, which is then passed back as the activity result.
		tap(files, "Movies/");
		tap(files, "lesson.mp4");
		assertTrue(chooser.isFinishing());
		shadowOf(activity).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertArrayEquals(new Uri[] {Uri.fromFile(video)}, given.get(1));
	}
}
