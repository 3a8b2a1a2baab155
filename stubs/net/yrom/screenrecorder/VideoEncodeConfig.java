// Stand-in for the screen recorder library's video settings (net.yrom.screenrecorder), which no
// registry serves.
package net.yrom.screenrecorder;

import android.media.MediaCodecInfo;

/**
 * Only stores and prints video settings; unlike the library's class, it builds no MediaFormat from
 * them.
 */
public class VideoEncodeConfig {
	public final int width;
	public final int height;
	final int bitrate;
	final int framerate;
	final int iframeInterval;
	final String codecName;
	final String mimeType;
	final MediaCodecInfo.CodecProfileLevel codecProfileLevel;

	public VideoEncodeConfig(int width, int height, int bitrate, int framerate, int iframeInterval,
			String codecName, String mimeType, MediaCodecInfo.CodecProfileLevel codecProfileLevel) {
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
		this.framerate = framerate;
		this.iframeInterval = iframeInterval;
		this.codecName = codecName;
		this.mimeType = mimeType;
		this.codecProfileLevel = codecProfileLevel;
	}

	@Override
	public String toString() {
		return "VideoEncodeConfig{" + width + "x" + height + ", bitrate=" + bitrate + ", framerate=" + framerate
				+ ", iframeInterval=" + iframeInterval + ", codec=" + codecName + ", mime=" + mimeType
				+ ", profileLevel=" + (codecProfileLevel == null ? "Default"
						: codecProfileLevel.profile + "-" + codecProfileLevel.level) + "}";
	}
}
