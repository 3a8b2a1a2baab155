/*
 * Drives MainActivity's screen recording under Robolectric. startRecording is called through the
 * page bridge, the consent request is answered with a fake media projection, and the recording is
 * stopped through the bridge's stopRecording or the ACTION_STOP broadcast. On the encoder path,
 * startWithVideoEncoder must run before a recording so the activity's videoCodec is set, and
 * recording() needs a non-null mRecorder. Outcomes are read through reflection on private fields
 * and through Robolectric's toast and intent records.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	// The system's screen-capture consent: the result that carries a media projection
	static Intent consent() {
		// The binder goes under the platform's media-projection extra key, so the result Intent
		// carries a projection the activity can use.
		Bundle extras = new Bundle();
		// The stub allows audio and video but not secure video, passes display flags through
		// unchanged and always reports itself valid.
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new IMediaProjection.Stub() {
			public void start(IMediaProjectionCallback callback) {}
			public void stop() {}
			public boolean canProjectAudio() { return true; }
			public boolean canProjectVideo() { return true; }
			public boolean canProjectSecureVideo() { return false; }
			public int applyVirtualDisplayFlags(int flags) { return flags; }
			public void registerCallback(IMediaProjectionCallback callback) {}
			public void unregisterCallback(IMediaProjectionCallback callback) {}
			public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
			public int getTaskId() { return -1; }
			public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}
			public void setTaskId(int id) {}
			public boolean isValid() { return true; }
			public void notifyVirtualDisplayCreated(int displayId) {}
		});
		return new Intent().putExtras(extras);
	}

	// startRecording() from the page with the microphone allowed, and the user's consent
	static void startRecording(MainActivity activity, int expectedRequest) {
		// With the microphone granted, the next started activity must be the consent request. Its
		// code tells the paths apart: 11 with the encoder, 1011 in the record-service test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MainActivityTest.bridge(activity).startRecording();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(expectedRequest, request.requestCode);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consent());
	}

	static MainActivity startWithVideoEncoder() throws InterruptedException {
		// The 720x480 surface-input AVC encoder is registered before the activity starts, and its
		// size reappears in recording()'s expected file name.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
						.setMediaFormat(MediaFormat.createVideoFormat("video/avc", 720, 480)).build()).build());
		MainActivity activity = MainActivityTest.start();
		// videoCodec is set off the test thread, so this polls every 10 ms with the main looper
		// idled, for at most 200 rounds (about 2 seconds). It returns the activity even if the
		// field is still null.
		for (int i = 0; i < 200 && ReflectionHelpers.getField(activity, "videoCodec") == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	static File recording(MainActivity activity) {
		net.yrom.screenrecorder.ScreenRecorder recorder = ReflectionHelpers.getField(activity, "mRecorder");
		File file = new File(recorder.getSavedPath());
		assertTrue(file.exists());
		assertEquals(new File(MainActivity.SDPath, "inkWord"), file.getParentFile());
		// An example is Screen-12345678-123456-720x480.mp4: a group of 8 digits, a group of 6,
		// then the encoder's size.
		assertTrue(file.getName().matches("Screen-\\d{8}-\\d{6}-720x480\\.mp4"));
		return file;
	}

	@Test
	public void screenRecorderRecordsFromConsentUntilStopRecording() throws Exception {
		MainActivity activity = startWithVideoEncoder();
		startRecording(activity, 11);
		File file = recording(activity);
		MainActivityTest.bridge(activity).stopRecording();
		assertEquals("recordSuccess" + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertTrue(ReflectionHelpers.getField(activity, "mRecorder") == null);
	}

	@Test
	public void stopBroadcastStopsTheRecordingAndShowsTheVideo() throws Exception {
		MainActivity activity = startWithVideoEncoder();
		startRecording(activity, 11);
		File file = recording(activity);
		// The broadcast reaches the activity only when the main looper is idled. After that,
		// mRecorder must be cleared and an ACTION_VIEW intent opened on the saved file.
		activity.sendBroadcast(new Intent(MainActivity.ACTION_STOP));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ReflectionHelpers.getField(activity, "mRecorder") == null);
		assertEquals("recordSuccess" + file, ShadowToast.getTextOfLatestToast());
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file.getAbsolutePath(), view.getData().getPath());
	}

	@Test
	public void huaweiRecordServiceRecordsAnMp4UntilStopRecording() throws Exception {
		// The manufacturer is set before the service is bound and the activity started. The test
		// then expects request code 1011 and HuaWeiRecordService doing the recording.
		ShadowBuild.setManufacturer("HUAWEI");
		HuaWeiRecordService service = MainActivityTest.bindRecordService();
		MainActivity activity = MainActivityTest.start();
		startRecording(activity, 1011);
		assertTrue(service.isRunning());
		MediaRecorder recorder = ReflectionHelpers.getField(service, "mediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		String path = service.getOutFile();
		assertEquals(path, shadowOf(recorder).getOutputPath());
		// Unlike the encoder path, this name has no size part.
		assertTrue(path.matches(new File(MainActivity.SDPath, "inkWord") + "/Screen-\\d{8}-\\d{6}\\.mp4"));
		MainActivityTest.bridge(activity).stopRecording();
		assertFalse(service.isRunning());
		assertEquals("recordSuccess" + path, ShadowToast.getTextOfLatestToast());

		// a recording still running when Android destroys the unbound service is finished
		startRecording(activity, 1011);
		recorder = ReflectionHelpers.getField(service, "mediaRecorder");
		// onDestroy is called directly, as the system would call it. It must end the running state
		// and release the recorder read just before.
		service.onDestroy();
		assertFalse(service.isRunning());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
	}
}
