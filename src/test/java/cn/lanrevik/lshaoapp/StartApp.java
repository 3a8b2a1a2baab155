package cn.lanrevik.lshaoapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Starts the app as Android would, under Robolectric (its Android host here), with the page URL
// put into the app's own schoolUrl setting, and prints what the window then shows.
// Run: mvn -B -ntp -q test -Dtest=StartApp -Durl=http://127.0.0.1:8080/LshIndexW.html
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		String url = System.getProperty("url", "http://127.0.0.1:8080/LshIndexW.html");
		RuntimeEnvironment.getApplication().getSharedPreferences("LshaoCookie", Context.MODE_PRIVATE).edit()
				.putString("schoolUrl", url).commit();
		MainActivity activity = MainActivityTest.build().setup().get();
		WebView web = activity.findViewById(R.id.xwalkWebView);
		System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
		System.out.println("Permissions asked: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Dialog while the page loads: " + ((TextView) dialog.findViewById(android.R.id.message)).getText()
				+ (dialog.isShowing() ? " (showing)" : ""));
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		System.out.println("Dialog when the page has loaded: " + (dialog.isShowing() ? "showing" : "gone"));
	}
}
