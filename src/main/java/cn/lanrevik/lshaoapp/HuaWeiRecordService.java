/*
 * Records the screen and microphone into an MP4 file through MediaProjection. The caller binds the
 * service, sets the listener, size and output file, then calls requestCreateScreenCaptureIntent
 * and passes the activity's result to onActivityResult, which reports onPrepare or
 * onPermissionsDenied. startRecord then feeds a virtual display that mirrors the screen into the
 * MediaRecorder's surface, and stopRecord releases both and reports the file. The running flag and
 * the projection gate each step, so a stopped recording needs fresh consent before it can start
 * again.
 */
package cn.lanrevik.lshaoapp;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

// Records the screen into an MP4 file on Huawei phones, bound by MainActivity
public class HuaWeiRecordService extends Service {
	/**
	 * Request code that onActivityResult matches, so results of other requests are ignored.
	 */
	static final int REQUEST_CAPTURE = 1011;
	private MediaProjectionManager projectionManager;
	private MediaProjection mediaProjection;
	private MediaRecorder mediaRecorder;
	private VirtualDisplay virtualDisplay;
	private boolean running = false;
	private int width = 720;
	private int height = 1080;
	private int dpi = 1;
	private String outFile;
	/**
	 * Called without a null check, so it must be set before the consent result arrives or
	 * startRecord runs.
	 */
	private onStatusListener statusListener;

	public interface onStatusListener {
		void onStart(HuaWeiRecordService recordService);
		void onStop(String path);
		void onError(Throwable throwable);
		void onPermissionsDenied(HuaWeiRecordService recordService);
		void onPrepare(HuaWeiRecordService recordService);
	}

	public class RecordBinder extends Binder {
		public HuaWeiRecordService getRecordService() {
			return HuaWeiRecordService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new RecordBinder();
	}

	// Android destroys the service when MainActivity unbinds it; a running recording is finished first
	@Override
	public void onDestroy() {
		stopRecord();
		super.onDestroy();
	}

	public void setConfig(int width, int height, int densityDpi) {
		this.width = width;
		this.height = height;
		this.dpi = densityDpi;
	}

	public void setStatusListener(onStatusListener listener) {
		statusListener = listener;
	}

	public void setOutFile(String path) {
		outFile = path;
	}

	public String getOutFile() {
		return outFile;
	}

	public boolean isRunning() {
		return running;
	}

	// Asks the system for the screen-capture consent; its result comes back through onActivityResult
	public void requestCreateScreenCaptureIntent(Activity activity) {
		// projectionManager is set only here and used in onActivityResult, so this call must come
		// first.
		projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode != REQUEST_CAPTURE)
			return;
		if (resultCode == Activity.RESULT_OK && intent != null)
			mediaProjection = projectionManager.getMediaProjection(resultCode, intent);
		if (mediaProjection == null) {
			statusListener.onPermissionsDenied(this);
			return;
		}
		statusListener.onPrepare(this);
	}

	public void startRecord() {
		if (mediaProjection == null || running)
			return;
		try {
			// MediaRecorder needs its setters in this order: sources, then output format, then
			// file, size and encoders, and prepare before getSurface.
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setOutputFile(outFile);
			mediaRecorder.setVideoSize(width, height);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// 5 * 1024 * 1024 = 5,242,880 bits per second.
			mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
			mediaRecorder.setVideoFrameRate(30);
			mediaRecorder.prepare();
			// Newer Android versions refuse createVirtualDisplay unless a callback has first been
			// registered on the projection.
			mediaProjection.registerCallback(new MediaProjection.Callback() {}, new Handler(Looper.getMainLooper()));
			virtualDisplay = mediaProjection.createVirtualDisplay("HuaWeiRecordService", width, height, dpi,
					DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
			mediaRecorder.start();
			// Set only after start succeeds; a failure reports onError and leaves running false.
			running = true;
			statusListener.onStart(this);
		} catch (Exception e) {
			statusListener.onError(e);
		}
	}

	public void stopRecord() {
		if (!running)
			return;
		running = false;
		mediaRecorder.stop();
		mediaRecorder.release();
		virtualDisplay.release();
		mediaProjection.stop();
		mediaProjection = null;
		statusListener.onStop(outFile);
	}
}
