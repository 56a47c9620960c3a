/*
 * Abstract base for codec-backed track stages, plus static helpers for MediaCodec, Camera and
 * AudioRecord. Each lifecycle helper wraps one platform call and logs how long it took in
 * milliseconds. It turns any Exception into a logged false, so callers check a boolean instead of
 * catching. The other helpers map codec ids to MIME types, look up codec capabilities, create
 * codecs and convert flag values to track types. They also copy an output MediaFormat's audio or
 * video geometry into a FrameSample.
 */
package com.cylara.acsdk.media;

import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

public abstract class MediaCodecFilter extends HandlerTrack {
	/**
	 * A fixed 4096-byte direct buffer available to subclasses; its capacity never grows.
	 */
	protected final ByteBuffer inputBuffer = ByteBuffer.allocateDirect(4096);
	protected final MediaQualityStats stats;
	protected MediaCodec codec;
	protected int codecFlags;
	protected boolean started;

	public MediaCodecFilter(String TAG, int trackType, MediaProcessor next) {
		super(TAG, trackType, next);
		// The stats label is "a" for track type 1 or "v" for any other type, followed by the TAG
		// field as the superclass set it. For example, track 2 with TAG "Dec" gives "vDec".
		stats = new MediaQualityStats(new StringBuilder().append(trackType == 1 ? "a" : "v").append(this.TAG).toString(), trackType);
	}

	/**
	 * Timing uses elapsedRealtime, a monotonic clock counted from boot. A null codec raises
	 * NullPointerException, which is caught, so the result is false instead of a throw. The same
	 * holds for every helper below that catches Exception.
	 */
	public static boolean startCodec(String TAG, MediaCodec codec) {
		try {
			long t0 = SystemClock.elapsedRealtime();
			Log.info(TAG, "codec.start()");
			codec.start();
			long t1 = SystemClock.elapsedRealtime();
			Log.info(TAG, "codec.start(), t=" + (t1 - t0));
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	public static boolean stopCodec(String TAG, MediaCodec codec) {
		try {
			long t0 = SystemClock.elapsedRealtime();
			Log.info(TAG, "codec.stop()");
			codec.stop();
			long t1 = SystemClock.elapsedRealtime();
			Log.info(TAG, "codec.stop(), t=" + (t1 - t0));
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	public static boolean resetCodec(String TAG, MediaCodec codec) {
		// MediaCodec.reset exists only from API 21, so older devices get false without the codec
		// being touched.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				long t0 = SystemClock.elapsedRealtime();
				Log.info(TAG, "codec.reset()");
				codec.reset();
				long t1 = SystemClock.elapsedRealtime();
				Log.info(TAG, "codec.reset(), t=" + (t1 - t0));
				return true;
			} catch (Exception e) {
				Log.error(TAG, e.toString());
				return false;
			}
		} else {
			return false;
		}
	}

	public static boolean releaseCodec(String TAG, MediaCodec codec) {
		try {
			long t0 = SystemClock.elapsedRealtime();
			Log.info(TAG, "codec.release()");
			codec.release();
			long t1 = SystemClock.elapsedRealtime();
			Log.info(TAG, "codec.release(), t=" + (t1 - t0));
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	public static boolean setCodecParameters(String TAG, MediaCodec codec, Bundle params) {
		try {
			Log.info(TAG, "codec.setParameters() " + params);
			codec.setParameters(params);
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	public static boolean setCodecCallback(String TAG, MediaCodec codec, MediaCodec.Callback callback) {
		try {
			Log.info(TAG, "codec.setCallback()");
			codec.setCallback(callback);
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	/**
	 * A null or already invalid surface is skipped and still counts as success.
	 */
	public static boolean releaseSurface(String TAG, Surface surface) {
		try {
			if (surface != null && surface.isValid()) {
				Log.info(TAG, "surface.release()");
				surface.release();
			}
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	public static boolean startCameraPreview(String TAG, Camera camera) {
		try {
			long t0 = SystemClock.elapsedRealtime();
			Log.info(TAG, "camera.startPreview()");
			camera.startPreview();
			long t1 = SystemClock.elapsedRealtime();
			Log.info(TAG, "camera.startPreview(), t=" + (t1 - t0));
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	public static boolean stopCameraPreview(String TAG, Camera camera) {
		try {
			long t0 = SystemClock.elapsedRealtime();
			Log.info(TAG, "camera.stopPreview()");
			camera.stopPreview();
			long t1 = SystemClock.elapsedRealtime();
			Log.info(TAG, "camera.stopPreview(), t=" + (t1 - t0));
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	public static boolean releaseCamera(String TAG, Camera camera) {
		try {
			long t0 = SystemClock.elapsedRealtime();
			Log.info(TAG, "camera.release()");
			camera.release();
			long t1 = SystemClock.elapsedRealtime();
			Log.info(TAG, "camera.release(), t=" + (t1 - t0));
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	public static boolean startAudioRecord(String TAG, AudioRecord record) {
		try {
			long t0 = SystemClock.elapsedRealtime();
			Log.info(TAG, "audioRecord.startRecording()");
			record.startRecording();
			long t1 = SystemClock.elapsedRealtime();
			Log.info(TAG, "audioRecord.startRecording(), t=" + (t1 - t0));
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	public static boolean stopAudioRecord(String TAG, AudioRecord record) {
		try {
			long t0 = SystemClock.elapsedRealtime();
			Log.info(TAG, "audioRecord.stop()");
			record.stop();
			long t1 = SystemClock.elapsedRealtime();
			Log.info(TAG, "audioRecord.stop(), t=" + (t1 - t0));
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	public static boolean releaseAudioRecord(String TAG, AudioRecord record) {
		try {
			long t0 = SystemClock.elapsedRealtime();
			Log.info(TAG, "audioRecord.release()");
			record.release();
			long t1 = SystemClock.elapsedRealtime();
			Log.info(TAG, "audioRecord.release(), t=" + (t1 - t0));
			return true;
		} catch (Exception e) {
			Log.error(TAG, e.toString());
			return false;
		}
	}

	/**
	 * Bit value 2 wins over bit value 1: an input of 1 gives 1, 2 or 3 give 3, and 0 or 4 give 0.
	 */
	public static int toTrackFlags(int flags) {
		if ((flags & 2) == 2) {
			return 3;
		} else if ((flags & 1) == 1) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Matches exact values only, pairing with toTrackFlags: 3 maps to 2 and 1 maps to 1. So
	 * toTrackType(toTrackFlags(2)) is 2, while passing 2 here directly gives 0.
	 */
	public static int toTrackType(int flags) {
		if (flags == 3) {
			return 2;
		} else if (flags == 1) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the capabilities of the first codec, in list order, on the requested side that lists
	 * exactly this MIME string, or null if none does. Before API 21 the indexed static list is
	 * walked; from API 21 the REGULAR_CODECS list is used.
	 */
	public static MediaCodecInfo.CodecCapabilities findCodecCapabilities(String mime, boolean encoder) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			int count = MediaCodecList.getCodecCount();
			for (int i = 0; i < count; ++i) {
				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
				if (info.isEncoder() == encoder) {
					String[] types = info.getSupportedTypes();
					for (String type : types) {
						if (type.equals(mime)) {
							return info.getCapabilitiesForType(mime);
						}
					}
				}

			}
		} else {
			MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
			MediaCodecInfo[] infos = list.getCodecInfos();
			for (MediaCodecInfo info : infos) {
				if (info.isEncoder() == encoder) {
					String[] types = info.getSupportedTypes();
					for (String type : types) {
						if (type.equals(mime)) {
							return info.getCapabilitiesForType(mime);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only these four ids are mapped; any other id yields null.
	 */
	public static String getMimeType(int codecId) {
		switch (codecId) {
			case 61:
				return "audio/mp4a-latm";
			case 62:
				return "audio/opus";
			case 31:
				return "video/avc";
			case 32:
				return "video/hevc";
		}
		return null;
	}

	/**
	 * Returns null instead of throwing when no codec can be created. The codec name is logged only
	 * on API 18 and later, where getName is available.
	 */
	public static MediaCodec createEncoder(String mime) {
		try {
			MediaCodec mc = MediaCodec.createEncoderByType(mime);
			Log.info("MCFilter", "createEncoderByType(" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? "" : mc.getName()) + ", " + mime + ") = " + mc);
			return mc;
		} catch (Exception e) {
			Log.error("MCFilter", e.toString());
			return null;
		}
	}

	public static MediaCodec createDecoder(String mime) {
		try {
			MediaCodec mc = MediaCodec.createDecoderByType(mime);
			Log.info("MCFilter", "createDecoderByType(" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? "" : mc.getName()) + ", " + mime + ") = " + mc);
			return mc;
		} catch (Exception e) {
			Log.error("MCFilter", e.toString());
			return null;
		}
	}

	/**
	 * A missing key reads as 0, which the fill methods store unchanged.
	 */
	private static int getIntOrDefault(MediaFormat format, String name) {
		if (format.containsKey(name)) {
			return format.getInteger(name);
		} else {
			return 0;
		}
	}

	/**
	 * Audio samples are tagged track 1 and type 101; an absent sample rate or channel count
	 * becomes 0.
	 */
	public static void fillAudioSample(MediaFormat format, FrameSample sample) {
		sample.trackId = 1;
		sample.type = 101;
		sample.sampleRate = getIntOrDefault(format, MediaFormat.KEY_SAMPLE_RATE);
		sample.channels = getIntOrDefault(format, MediaFormat.KEY_CHANNEL_COUNT);
	}

	public static void fillVideoSample(MediaFormat format, FrameSample sample) {
		int fmt = getIntOrDefault(format, MediaFormat.KEY_COLOR_FORMAT);
		int crop_left = getIntOrDefault(format, "crop-left");
		int crop_top = getIntOrDefault(format, "crop-top");
		int crop_right = getIntOrDefault(format, "crop-right");
		int crop_bottom = getIntOrDefault(format, "crop-bottom");
		int width = getIntOrDefault(format, MediaFormat.KEY_WIDTH);
		int height = getIntOrDefault(format, MediaFormat.KEY_HEIGHT);
		int stride = getIntOrDefault(format, MediaFormat.KEY_STRIDE);
		int sliceHeight = getIntOrDefault(format, MediaFormat.KEY_SLICE_HEIGHT);
		// Crop edges are inclusive, hence the +1: crop-left 0 and crop-right 1919 give 1920. The
		// result never exceeds the reported width. The crop is ignored when right is not past
		// left, for example when both keys are absent.
		if (crop_right > crop_left) {
			width = Math.min(crop_right - crop_left + 1, width);
		}
		// Height works the same way: crop-top 0 and crop-bottom 1079 with height 1088 give 1080.
		if (crop_bottom > crop_top) {
			height = Math.min(crop_bottom - crop_top + 1, height);
		}
		sample.trackId = 2;
		sample.width = width;
		sample.height = height;
		// Plane sizes cover the padded buffer: stride 1920 and slice height 1088 with a 1920x1080
		// picture give planes of 1920x1088. A missing stride or slice height (0) falls back to the
		// picture size.
		sample.planeWidth = Math.max(width, stride);
		sample.planeHeight = Math.max(height, sliceHeight);
		// Planar YUV 4:2:0 maps to 106 and semi-planar to 107. Every other color format, including
		// a missing one read as 0, maps to 109.
		switch (fmt) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				sample.type = 106;
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				sample.type = 107;
				break;
			default:
				sample.type = 109;
				break;
		}
	}

	/**
	 * Reads the "mime" string from the parameter bundle the superclass holds in mParam.
	 */
	protected String getMime() {
		return mParam.getString("mime");
	}
}
