package cn.lanrevik.lshaoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String PAGE = "http://127.0.0.1:8080/LshIndexW.html";

	@Test
	public void startLoadsSavedSchoolUrlShowsSpinnerWhileLoadingAndAsksPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("LshaoCookie", Context.MODE_PRIVATE).edit().putString("schoolUrl", PAGE).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.xwalkWebView);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, PAGE, null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("androidConnectionAlert", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		client.onPageFinished(web, PAGE);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
