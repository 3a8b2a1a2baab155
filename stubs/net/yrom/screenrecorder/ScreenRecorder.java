// Stand-in for the screen recorder library's ScreenRecorder (net.yrom.screenrecorder), which no
// registry serves. Capturing and encoding the screen is the device's work, so this plain stand-in
// only creates the output file at start and closes it at quit, reporting both to its callback;
// like the real recorder's worker thread, onStop comes from another thread.
package net.yrom.screenrecorder;

import android.media.projection.MediaProjection;

import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenRecorder {
	public interface Callback {
		void onStop(Throwable error);
		void onStart();
		void onRecording(long presentationTimeUs);
	}

	private final MediaProjection mediaProjection;
	private final String dstPath;
	private Callback callback;
	private FileOutputStream output;

	public ScreenRecorder(VideoEncodeConfig video, AudioEncodeConfig audio, int dpi, MediaProjection mediaProjection, String dstPath) {
		this.mediaProjection = mediaProjection;
		this.dstPath = dstPath;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public String getSavedPath() {
		return dstPath;
	}

	public void start() {
		try {
			output = new FileOutputStream(dstPath);
			callback.onStart();
		} catch (IOException e) {
			callback.onStop(e);
		}
	}

	public void quit() {
		if (output == null)
			return;
		final FileOutputStream closing = output;
		output = null;
		mediaProjection.stop();
		new Thread(new Runnable() {
			public void run() {
				try {
					closing.close();
					callback.onStop(null);
				} catch (IOException e) {
					callback.onStop(e);
				}
			}
		}).start();
	}
}
