// Stand-in for the screen recorder library's Utils (net.yrom.screenrecorder), which no registry
// serves: finds encoders with Android's MediaCodecList and names codec profile levels.
package net.yrom.screenrecorder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Utils {
	public interface Callback {
		void onResult(MediaCodecInfo[] infos);
	}

	// Looks up the encoders for mimeType off the caller's thread; onResult comes on the main thread
	public static void findEncodersByTypeAsync(final String mimeType, final Callback callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<MediaCodecInfo> found = new ArrayList<>();
				for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
					if (!info.isEncoder())
						continue;
					for (String type : info.getSupportedTypes()) {
						if (type.equalsIgnoreCase(mimeType))
							found.add(info);
					}
				}
				handler.post(new Runnable() {
					public void run() {
						callback.onResult(found.toArray(new MediaCodecInfo[0]));
					}
				});
			}
		}).start();
	}

	// "<profile>-<level>", each a field name of CodecProfileLevel, e.g. "AVCProfileHigh-AVCLevel31"; null for "Default"
	public static MediaCodecInfo.CodecProfileLevel toProfileLevel(String name) {
		String[] parts = name.split("-");
		if (parts.length != 2)
			return null;
		try {
			MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
			level.profile = MediaCodecInfo.CodecProfileLevel.class.getField(parts[0]).getInt(null);
			level.level = MediaCodecInfo.CodecProfileLevel.class.getField(parts[1]).getInt(null);
			return level;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
