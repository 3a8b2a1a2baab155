/*
 * Robolectric tests of MainActivity. Static helpers build the activity with external storage
 * mounted, seed the saved school url, fetch the WebView, its NativeInterface bridge and dialog
 * texts, register a HuaWeiRecordService for binding, and fake WebResourceRequests. Tests drive the
 * WebView's client callbacks, the bridge's methods and key events, then check loaded urls,
 * dialogs, toasts, granted permissions, evaluated scripts, files and finishing. LanguageManager's
 * texts are static and carry across tests, so the test that changes them resets them at its end.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The saved school page; its host is the one the camera test treats as the app's own.
	 */
	static final String PAGE = "http://127.0.0.1:8080/LshIndexW.html";

	// As on a device, external storage is mounted, so the app's files land in Robolectric's own folders
	static ActivityController<MainActivity> build() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MainActivity.class);
	}

	static MainActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		// Saved before setup, since the activity reads the school url from these preferences while
		// it is created.
		app.getSharedPreferences("LshaoCookie", Context.MODE_PRIVATE).edit().putString("schoolUrl", PAGE).commit();
		return build().setup().get();
	}

	static MainActivity.JsInterface bridge(MainActivity activity) {
		// The bridge that the activity registered on the WebView under the name NativeInterface,
		// reached through Robolectric's shadow.
		return (MainActivity.JsInterface) shadowOf(web(activity)).getJavascriptInterface("NativeInterface");
	}

	static WebView web(MainActivity activity) {
		return activity.findViewById(R.id.xwalkWebView);
	}

	static String dialogText(android.app.Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	// plays Android's part in binding HuaWeiRecordService
	static HuaWeiRecordService bindRecordService() {
		HuaWeiRecordService service = Robolectric.setupService(HuaWeiRecordService.class);
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric then hands this binder to a bindService for the service, so the activity's
		// connection gets this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HuaWeiRecordService.class), service.onBind(null));
		return service;
	}

	// a request that the WebView reports for a url, of the page itself or of one of its parts
	static WebResourceRequest request(final String url, final boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() {
				return Uri.parse(url);
			}

			public boolean isForMainFrame() {
				return mainFrame;
			}

			public boolean isRedirect() {
				return false;
			}

			public boolean hasGesture() {
				return false;
			}

			public String getMethod() {
				return "GET";
			}

			public java.util.Map<String, String> getRequestHeaders() {
				return java.util.Collections.emptyMap();
			}
		};
	}

	@Test
	public void startLoadsSavedSchoolUrlShowsSpinnerWhileLoadingAndAsksPermissions() {
		MainActivity activity = start();
		WebView web = web(activity);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		// The window hides the status bar.
		assertTrue((activity.getWindow().getAttributes().systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// No recording service is bound on a phone that is not made by Huawei.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// The client's page callbacks show the spinner at start and dismiss it at finish.
		client.onPageStarted(web, PAGE, null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		client.onPageFinished(web, PAGE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void withoutSchoolUrlTheServerOfAppTargetIsLoaded() {
		MainActivity activity = build().setup().get();
		// Without a saved url, the app loads its own target server's page, which still ends in the
		// same file name.
		assertTrue(shadowOf(web(activity)).getLastLoadedUrl().endsWith("/LshIndexW.html"));
		assertFalse(shadowOf(web(activity)).getLastLoadedUrl().equals(PAGE));
	}

	@Test
	public void onAHuaweiPhoneTheRecordServiceIsBound() {
		// The manufacturer must be set and the service registered before setup, because the
		// activity binds during setup.
		ShadowBuild.setManufacturer("HUAWEI");
		bindRecordService();
		ActivityController<MainActivity> controller = build().setup();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		// Destroying the activity unbinds its connection.
		controller.pause().stop().destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void loadErrorShowsTheErrorTextAndLoadsErrorUrlFiveSecondsLater() throws Exception {
		MainActivity activity = start();
		WebView web = web(activity);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, PAGE, null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// a picture of the page that fails to load leaves the page as it is
		client.onReceivedError(web, request("http://127.0.0.1:8080/logo.png", false), null);
		assertEquals("androidConnectionAlert", dialogText(dialog));
		// Only a main-frame failure switches the dialog to the error text and schedules the
		// fallback load.
		client.onReceivedError(web, request(PAGE, true), null);
		assertEquals("androidConnectionError", dialogText(dialog));
		// At 4.5 s the page is still the last load; polling for up to 2 s more sees another url
		// loaded, about five seconds after the failure.
		Thread.sleep(4500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		for (int i = 0; i < 100 && PAGE.equals(shadowOf(web).getLastLoadedUrl()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(PAGE.equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void cameraAndMicrophoneAreGrantedToTheAppsPagesOnly() {
		WebChromeClient chrome = shadowOf(web(start())).getWebChromeClient();
		final java.util.List<String> answers = new java.util.ArrayList<>();
		// The first origin is the app's server and the second a foreign one: the first is granted
		// both resources, the second is denied.
		for (final String origin : new String[] {"http://127.0.0.1:8080/", "https://other.example/"}) {
			chrome.onPermissionRequest(new PermissionRequest() {
				public Uri getOrigin() {
					return Uri.parse(origin);
				}

				public String[] getResources() {
					return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
				}

				public void grant(String[] resources) {
					answers.add("grant " + resources.length);
				}

				public void deny() {
					answers.add("deny");
				}
			});
		}
		assertEquals(java.util.Arrays.asList("grant 2", "deny"), answers);
	}

	@Test
	public void keysOtherThanBackReachTheFocusedView() {
		MainActivity activity = start();
		FrameLayout layout = activity.findViewById(R.id.mainLayout);
		final java.util.List<Integer> keys = new java.util.ArrayList<>();
		layout.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				keys.add(keyCode);
				return true;
			}
		});
		// the page's view on the screen takes the focus for typing
		layout.layout(0, 0, 800, 600);
		layout.setFocusableInTouchMode(true);
		assertTrue(layout.requestFocus());
		// Delete is not the back key, so dispatchKeyEvent passes it to the focused layout, whose
		// listener records it.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
		assertEquals(java.util.Arrays.asList(KeyEvent.KEYCODE_DEL), keys);
	}

	@Test
	public void languageJsonGivesTheTextsOfToastsAndDialogs() {
		MainActivity activity = start();
		// startRecording answers with the permissionHint text, and the loading dialog with
		// androidConnectionAlert, both taken from this JSON.
		bridge(activity).setLanguage("{\"permissionHint\":\"Allow the microphone\",\"androidConnectionAlert\":\"Connecting...\"}");
		bridge(activity).startRecording();
		assertEquals("Allow the microphone", ShadowToast.getTextOfLatestToast());
		shadowOf(web(activity)).getWebViewClient().onPageStarted(web(activity), PAGE, null);
		assertEquals("Connecting...", dialogText(ShadowDialog.getLatestDialog()));
		// Invalid JSON keeps the texts already set, and a key without a text returns the key
		// itself.
		bridge(activity).setLanguage("not json");
		assertEquals("Connecting...", cn.lanrevik.util.LanguageManager.getValue("androidConnectionAlert"));
		assertEquals("uploadFailure", cn.lanrevik.util.LanguageManager.getValue("uploadFailure"));
		// LanguageManager is static, so the texts are emptied again for later tests, which expect
		// bare keys.
		bridge(activity).setLanguage("{}");
	}

	@Test
	public void cookiesAreSetReadAndDeleted() {
		MainActivity.JsInterface bridge = bridge(start());
		bridge.setCookie("token", "abc");
		assertEquals("abc", bridge.getCookie("token"));
		bridge.delCookie("token");
		// A deleted cookie reads back as an empty string.
		assertEquals("", bridge.getCookie("token"));
	}

	@Test
	public void cachedFileIsSavedAndReadBackWithItsTimeAndNamesOutsideTheFolderAreRefused() {
		MainActivity.JsInterface bridge = bridge(start());
		bridge.saveCachedFile("lessons.json", "[1,2]");
		File file = new File(bridge.path, "lessons.json");
		assertEquals("{\"time\":" + file.lastModified() + ", \"data\":[1,2]}", bridge.getCachedFile("lessons.json"));
		// A name that climbs out of the folder is neither written nor read.
		bridge.saveCachedFile("../escape.json", "[3]");
		assertFalse(new File(new File(bridge.path).getParentFile(), "escape.json").exists());
		assertNull(bridge.getCachedFile("../escape.json"));
	}

	@Test
	public void saveImageWritesAndAsksBeforeReplacingAndCopyWritesACopy() throws Exception {
		MainActivity.JsInterface bridge = bridge(start());
		// The base64 text is decoded and written as the file's bytes.
		bridge.saveImage("AQID", "page.jpg");
		File file = new File(bridge.path, "page.jpg");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
		// Saving to an existing name asks first; the negative button writes the new bytes to
		// page_copy.jpg and leaves the original as it was.
		bridge.saveImage("BAUG", "page.jpg");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("androidSaveMessage1", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the work that the click queued run before the files are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(new File(bridge.path, "page_copy.jpg").toPath()));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void openBrowserUrlViewsTheLink() {
		MainActivity activity = start();
		bridge(activity).openBrowserUrl("https://example.org/help");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/help"), intent.getData());
	}

	@Test
	public void backOnceShowsTheToastAndTwiceExits() {
		MainActivity activity = start();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("androidExitToast", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// the second press ends the process: stop System.exit at the test's JVM
		System.setSecurityManager(new SecurityManager() {
			// Every other permission check passes, so only the exit is stopped.
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing stops System.exit and hands control back to the try below.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("no exit");
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		// The activity was finished before the process exit was attempted.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitLayoutChangeAndSendMessageReachThePage() {
		MainActivity activity = start();
		FrameLayout layout = activity.findViewById(R.id.mainLayout);
		layout.layout(0, 0, 800, 600);
		// A change in height from 600 to 400 makes the activity call the page's onLayoutChange.
		layout.layout(0, 0, 800, 400);
		assertEquals("javascript:window.onLayoutChange()", shadowOf(web(activity)).getLastEvaluatedJavascript());
		activity.sendMessage("pen", "draw", "2");
		// The third argument reaches the script unquoted, as a number.
		assertEquals("javascript:sendMessage('pen','draw',2)", shadowOf(web(activity)).getLastEvaluatedJavascript());
		// exit called from the page finishes the activity.
		bridge(activity).exit();
		assertTrue(activity.isFinishing());
	}
}
