// Stand-in for the screen recorder library's audio settings (net.yrom.screenrecorder), which no
// registry serves.
package net.yrom.screenrecorder;

/**
 * Only stores and prints audio settings, building no MediaFormat as the library's class does.
 */
public class AudioEncodeConfig {
	final String codecName;
	final String mimeType;
	final int bitRate;
	final int sampleRate;
	final int channelCount;
	final int profile;

	public AudioEncodeConfig(String codecName, String mimeType, int bitRate, int sampleRate, int channelCount, int profile) {
		this.codecName = codecName;
		this.mimeType = mimeType;
		this.bitRate = bitRate;
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.profile = profile;
	}

	@Override
	public String toString() {
		return "AudioEncodeConfig{codec=" + codecName + ", mime=" + mimeType + ", bitRate=" + bitRate
				+ ", sampleRate=" + sampleRate + ", channelCount=" + channelCount + ", profile=" + profile + "}";
	}
}
