/*
 * Static helpers that configure MediaCodec audio and video encoders and decoders from a MediaInfo
 * plus a Bundle of options, sort decoder capability limits into a stored tier, and set up the
 * legacy android.hardware.Camera. Each config method catches any exception, logs it and returns
 * false instead of throwing. On failure, configVideoDecoder also writes error state into
 * ProfileConfig or calls recoverDecoder. recoverDecoder runs detectDecoder only while the stored
 * detect flag is 0 and then stops and reconnects the client. The camera helpers open a camera only
 * long enough to read its parameters and release it in finally, so a camera already held elsewhere
 * makes Camera.open fail and each helper falls back as its own comments describe.
 */
package com.cylara.acsdk.media;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Range;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.telribex.client.api.TelriBexClient;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log;
import prefs.SdkCore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CodecConfigHelper extends MediaHelper{
    /**
     * Returns true only after configure succeeds. If the bundle has no MIME type, the codec's
     * first supported type is used instead.
     */
    public static boolean configAacEncoder(MediaCodec encoder, MediaInfo encodeInfo, Bundle bundle) {
        try {
            String type = bundle.getString(MediaFormat.KEY_MIME);
            if (TextUtils.isEmpty(type)) {
                type = encoder.getCodecInfo().getSupportedTypes()[0];
            }
            MediaFormat format = MediaFormat.createAudioFormat(type,
                    encodeInfo.sampleRate, encodeInfo.channels);
            // KEY_BIT_RATE is in bits per second, so the stored bitrate is scaled by 1000; for
            // example, 64 becomes 64000.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 1000 * encodeInfo.bitrate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            Log.info("MediaHelper2", "[configAacEncoder] " + format);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            Log.error("MediaHelper2", e.toString());
            return false;
        }
    }

    /**
     * Configures a decoder (flags 0, no surface) for the audio stream described by encodeInfo.
     * Only the Opus path adds codec-specific data.
     */
    public static boolean configAudioDecoder(MediaCodec decoder, MediaInfo encodeInfo, Bundle bundle) {
        try {
            String type = bundle.getString(MediaFormat.KEY_MIME);
            if (TextUtils.isEmpty(type)) {
                type = decoder.getCodecInfo().getSupportedTypes()[0];
            }
            MediaFormat format = MediaFormat.createAudioFormat(type, encodeInfo.sampleRate, encodeInfo.channels);
            // For Opus, the requested sample rate is checked against the decoder's supported list.
            // A rate that is not in the list throws, and the catch turns that into a false return.
            // A null or empty list skips the check.
            if (type.equals(MediaFormat.MIMETYPE_AUDIO_OPUS)) {
                int [] sampleRates = decoder.getCodecInfo().getCapabilitiesForType(type).getAudioCapabilities().getSupportedSampleRates();
                if (sampleRates != null && sampleRates.length > 0) {
                    StringBuilder msg = new StringBuilder();
                    boolean isCheck = false;
                    for (int temp : sampleRates) {
                        msg.append(temp).append(",");
                        if (temp == encodeInfo.sampleRate) {
                            isCheck = true;
                        }
                    }
                    String sampleRateList = msg.toString();
                    if (!isCheck) {
                        throw new IllegalArgumentException("[" + type + "] getSupportedSampleRates=" + sampleRateList + " sampleRate=" + encodeInfo.sampleRate);
                    }
                }
                // Opus needs its header buffers passed as csd-0 and csd-1 before configure. Both
                // are built by MediaInfo from the same sample rate and channel count.
                format.setByteBuffer("csd-0", MediaInfo.getOpusCsd0(encodeInfo.sampleRate, encodeInfo.channels));
                format.setByteBuffer("csd-1", MediaInfo.getOpusCsd1());
            }
            Log.info("MediaHelper2", "[configAudioDecoder] " + format);
            decoder.configure(format, null, null, 0);
            return true;
        } catch (Exception e) {
            Log.error("MediaHelper2", e.toString());
            return false;
        }
    }

    /**
     * Builds an encoder video format. The profile falls back to Main when encodeInfo.profile is 0
     * or negative, and the level is the highest preferred level the codec advertises for that
     * profile.
     */
    public static boolean configAvcEncoder(MediaCodec encoder, MediaInfo encodeInfo, Bundle bundle) {
        try {
        int profile = encodeInfo.profile;
        if (profile <= 0) {
            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
        }
        // Bundle.getInt yields 0 when "colorFormat" is absent, and that 0 is passed to the codec
        // unchanged.
        int colorFormat = bundle.getInt("colorFormat");
            String type = bundle.getString(MediaFormat.KEY_MIME);
            if (TextUtils.isEmpty(type)) {
                type = encoder.getCodecInfo().getSupportedTypes()[0];
            }
            MediaFormat format = MediaFormat.createVideoFormat(type,
                    encodeInfo.width, encodeInfo.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 1000 * encodeInfo.bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, encodeInfo.fps);

            CodecProfileLevel profileLevel = findProfileLevel(encoder, profile);

            // When findProfileLevel finds no match, profile and level are left out, so the codec
            // chooses its own defaults.
            if (profileLevel != null) {
        format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
        format.setInteger(MediaFormat.KEY_LEVEL, profileLevel.level);
            }
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, encodeInfo.iframeInterval);
            // The encoder is always asked for variable bitrate, so the target bitrate is an
            // average rather than a hard cap.
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        Log.info("MediaHelper2", "-----------------configAvcEncoder width = " + encodeInfo.width + ", info.height = " + encodeInfo.height + "-----------------");
            Log.info("MediaHelper2", "[configAvcEncoder] " + format);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            Log.error("MediaHelper2", e.toString());
            return false;
        }
    }

    /**
     * Reads the maximum supported width and height of the default AVC and HEVC decoders and turns
     * them into a tier stored with ProfileConfig.putDetectDecoderFlag. The tier stays 1 when both
     * decoders exceed 1920, then rises to 2, 3, 4 or 5 as a limit drops to 1920, 1280, 960 or 640
     * or below.
     */
    public static boolean detectDecoder(int width, int height) {
        try {
            Log.info("MediaHelper2", "--------detectDecoder start: width = " + width + ", height = " + height + "------");
            // Writes 1 first, so that a failure partway through still leaves a nonzero flag.
            // recoverDecoder and detectDecoderBy rerun detection only while the flag is 0.
            ProfileConfig.putDetectDecoderFlag(1);
            // Requests of 1920 or more on either side also set the per-instance "_profile_type"
            // preference to 1, and this happens before any decoder is probed.
            if (width >= 1920 || height >= 1920) {
                Log.info("MediaHelper2", "--------detectDecoder 1080p------");
                SdkCore.putIntPref(ProfileConfig.getInstanceId() + "_profile_type", 1);
            }
            int detectDecoderFlag = 1;
            MediaCodec codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaCodecInfo.VideoCapabilities cap = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();

            Range<Integer> wRange = cap.getSupportedWidths();
            Range<Integer> hRange = cap.getSupportedHeights();
            Log.info("MediaHelper2", "getSupportedWidths()  upper = " + wRange.getUpper() + ", lower = " + wRange.getLower());
            Log.info("MediaHelper2", "getSupportedHeights() upper = " + hRange.getUpper() + ", lower = " + hRange.getLower());
            Log.info("MediaHelper2", "getSupportedHeights() WidthAlign = " + cap.getWidthAlignment() + ", HeightAlign = " + cap.getHeightAlignment());

            // Each codec is created only to read its capabilities and is released right away, so
            // at most one probe decoder exists at a time.
            codec.release();
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
            cap = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC).getVideoCapabilities();
            Range<Integer> wRangeH265 = cap.getSupportedWidths();
            Range<Integer> hRangeH265 = cap.getSupportedHeights();
            Log.info("MediaHelper2", "getSupportedWidths()  upper = " + wRangeH265.getUpper() + ", lower = " + wRangeH265.getLower());
            Log.info("MediaHelper2", "getSupportedHeights() upper = " + hRangeH265.getUpper() + ", lower = " + hRangeH265.getLower());
            Log.info("MediaHelper2", "getSupportedHeights() WidthAlign = " + cap.getWidthAlignment() + ", HeightAlign = " + cap.getHeightAlignment());
            codec.release();
            // The checks go from the largest threshold to the smallest and each one overwrites the
            // flag, so the final tier is the strictest one reached by either codec. For example,
            // an AVC upper limit of 1280x1280 yields 3 even if HEVC allows 4096.
            if (wRange.getUpper() <= 1920 && hRange.getUpper() <= 1920) {
                detectDecoderFlag = 2;
            }
            if (wRangeH265.getUpper() <= 1920 && hRangeH265.getUpper() <= 1920) {
                detectDecoderFlag = 2;
            }

            if (wRange.getUpper() <= 1280 && hRange.getUpper() <= 1280) {
                detectDecoderFlag = 3;
            }
            if (wRangeH265.getUpper() <= 1280 && hRangeH265.getUpper() <= 1280) {
                detectDecoderFlag = 3;
            }

            if (wRange.getUpper() <= 960 && hRange.getUpper() <= 960) {
                detectDecoderFlag = 4;
            }
            if (wRangeH265.getUpper() <= 960 && hRangeH265.getUpper() <= 960) {
                detectDecoderFlag = 4;
            }

            if (wRange.getUpper() <= 640 && hRange.getUpper() <= 640) {
                detectDecoderFlag = 5;
            }
            if (wRangeH265.getUpper() <= 640 && hRangeH265.getUpper() <= 640) {
                detectDecoderFlag = 5;
            }
            int avcMinWH = 0;
            int h265MinWH = 0;
            // A non-square limit such as 1920x1088 is also judged by its shorter side, here 1088.
            // This min-side pass runs only when both codecs have unequal limits, because a codec
            // with equal limits leaves its minimum at 0 and that makes minWH 0.
            if (!wRange.getUpper().equals(hRange.getUpper())) {
                avcMinWH = wRange.getUpper() < hRange.getUpper() ? wRange.getUpper() : hRange.getUpper();
                Log.info("MediaHelper2", "detectDecoder avc minAvcWH = " + avcMinWH);
            }
            if (!wRangeH265.getUpper().equals(hRangeH265.getUpper())) {
                h265MinWH = wRangeH265.getUpper() < hRangeH265.getUpper() ? wRangeH265.getUpper() : hRangeH265.getUpper();
                Log.info("MediaHelper2", "detectDecoder hevc minHevcWH = " + h265MinWH);
            }
            // Example: an AVC limit of 1920x1088 gives 1088 and an HEVC limit of 4096x2304 gives
            // 2304, so minWH is 1088. That passes the 1920 and 1280 checks, so the flag becomes 3.
            int minWH = avcMinWH < h265MinWH ? avcMinWH : h265MinWH;
            if (minWH > 0) {
                Log.info("MediaHelper2", "detectDecoder minWH = " + minWH);
                if (minWH <= 1920) {
                     detectDecoderFlag = 2;
                }
                if (minWH <= 1280) {
                    detectDecoderFlag = 3;
                }
                if (minWH <= 960) {
                    detectDecoderFlag = 4;
                }
                if (minWH <= 640) {
                    detectDecoderFlag = 5;
                }
            }

            Log.info("MediaHelper2", "detectDecoder detectDecoderFlag = " + detectDecoderFlag);

            ProfileConfig.putDetectDecoderFlag(detectDecoderFlag);
            Log.info("MediaHelper2", "---detectDecoder END---");
            return true;
        } catch (Exception e) {
            Log.error("MediaHelper2", "detectDecoder = " + e.toString());
            return false;
        }
    }

    /**
     * Set by configVideoDecoder's catch when it records a vendor-path config or create error
     * instead of recovering. It is cleared at the start of every configVideoDecoder call.
     */
    private static boolean huaweiDecoderFailed = false;
    // HiSilicon vendor extension keys for low-latency decoding
    private static String lowLatencyReqKey = "vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req";
    /**
     * Companion output key to the request key. It is set to -1 on the format when the low-latency
     * request is added.
     */
    private static String lowLatencyRdyKey = "vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy";
    /**
     * Synchronized read of the failure flag that the last configVideoDecoder call left behind.
     */
    public synchronized static boolean isHuaweiDecoderFailed() {
        return huaweiDecoderFailed;
    }

    /**
     * Configures a video decoder that renders to surface. It returns true on success and clears
     * the connect flag. On failure, it either records an error type in ProfileConfig and sets the
     * failed flag, or hands off to recoverDecoder.
     */
    public static boolean configVideoDecoder(MediaCodec decoder, Surface surface, MediaInfo encodeInfo, Bundle bundle) {
        huaweiDecoderFailed = false;
        boolean huaweiConfigError = false;
        try {
            Log.info("MediaHelper2", "----------------- configVideoDecoder ---------------");
            Log.info("MediaHelper2", "configVideoDecoder = "+ bundle.toString());

            // The sps and pps strings, when present, are passed as csd-0 and csd-1 so that the
            // decoder has its parameter sets before the first frame.
            String sps = bundle.getString("sps");
            String pps = bundle.getString("pps");

            String type = bundle.getString(MediaFormat.KEY_MIME);
            if (TextUtils.isEmpty(type)) {
                type = decoder.getCodecInfo().getSupportedTypes()[0];
            }
            MediaFormat format = MediaFormat.createVideoFormat(type,
                    encodeInfo.width, encodeInfo.height);
            if (!TextUtils.isEmpty(sps)) {
                format.setString("csd-0", sps);
            }
            if (!TextUtils.isEmpty(pps)) {
                format.setString("csd-1", pps);
            }
            // Rotation is written into the format unless the bundle contains
            // "mediaCodecDisableRotation". The native rotation code 1, 2 or 4 maps to 90, 180 or
            // 270 degrees, and any other value maps to 0.
            if (!bundle.containsKey("mediaCodecDisableRotation")) {
                int rotation = MediaHelper.nativeGetCodecRotation(encodeInfo, PlayerFragment.activityAutoRotate());
                switch (rotation) {
                    case 1:
                        format.setInteger(MediaFormat.KEY_ROTATION, 90);
                        break;
                    case 2:
                        format.setInteger(MediaFormat.KEY_ROTATION, 180);
                        break;
                    case 4:
                        format.setInteger(MediaFormat.KEY_ROTATION, 270);
                        break;
                    default:
                        format.setInteger(MediaFormat.KEY_ROTATION, 0);
                        break;
                }
            }

            Log.info("MediaHelper2", "[configVideoDecoder] " + format);
            // Feature 2 is the only path that consults the stored decoder-not-support flag and the
            // native chip checks before configure.
            if (IPlayer.getFeature() == 2) {
                int flag = ProfileConfig.getDecoderNotSupportFlag();
                KPCloudTransferDriver.nativeISQcom();
                boolean isHMTPKPChip = KPCloudTransferDriver.nativeISHisilicon();
                // This is recorded independently of the stored flag, on API 29 or later, so that
                // the catch below can tell whether the chip-specific path applied even when the
                // low-latency keys were not added.
                if (isHMTPKPChip && Build.VERSION.SDK_INT > 28) {
                    huaweiConfigError = true;
                }
                // The low-latency vendor keys are added only while no earlier error type above 1
                // is stored. Once a config error has been recorded, the next attempt configures
                // without them.
                if (flag <= 1 && isHMTPKPChip && Build.VERSION.SDK_INT > 28) {
                    Log.info("MediaHelper2", "HMTPKP, MediaFormat: m_isHuawei Setting");
                    format.setInteger(lowLatencyReqKey, 1);
                    format.setInteger(lowLatencyRdyKey, -1);
                }
                decoder.configure(format, surface, null, 0);
            } else {
                decoder.configure(format, surface, null, 0);
            }

            // Reached only after configure succeeds. Any exception above skips this and goes to
            // the catch.
            ProfileConfig.setConnectFlag(false);
            Log.info("MediaHelper2", "-------configVideoDecoder END------");
            return true;
        } catch (Exception e) {
            Log.error("MediaHelper2", e.toString());
            // Error handling for feature 2. On the chip path, a stored flag of 1 or less is first
            // replaced with the config error and the failed flag is set. Off that path, only a
            // stored flag of exactly 1 becomes the create error. Every other case falls through to
            // recoverDecoder.
            if (IPlayer.getFeature() == 2) {
                if (huaweiConfigError) {
                    int errorType = ProfileConfig.getDecoderNotSupportFlag();
                    if (errorType <= 1) {
                        ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_CONFIG_ERROR.getValue());
                        huaweiDecoderFailed = true;
                    } else {
                        recoverDecoder(encodeInfo);
                    }
                } else {
                    int errorType = ProfileConfig.getDecoderNotSupportFlag();
                    if (errorType == 1) {
                        ProfileConfig.putDecoderNotSupportFlag(ProfileConfig.ErrorType.HUAWEI_CREATE_ERROR.getValue());
                        huaweiDecoderFailed = true;
                    } else {
                        recoverDecoder(encodeInfo);
                    }
                }
            } else {
                recoverDecoder(encodeInfo);
            }
            return false;
        }
    }

    /**
     * Acts on the stored detect flag. At 0 it runs detectDecoder with the stream size and then
     * stops and reconnects the client, so that the next session can use the new tier. At 4 or 5 it
     * stores 6. Any other value is left unchanged.
     */
    public static void recoverDecoder(MediaInfo encodeInfo) {
        int detectDecoderFlag = ProfileConfig.getDetectDecoderFlag();
        if (detectDecoderFlag == 0) {
            Log.info("MediaHelper2", "configVideoDecoder detectDecoderFlag = " + detectDecoderFlag + ", profileLevel = " + ProfileConfig.getProfileLevel());
            // detectDecoder writes a nonzero flag even if it fails, so a later failure does not
            // repeat this detect-and-reconnect step.
            detectDecoder(encodeInfo.width, encodeInfo.height);
            TelriBexClient.stop();
            Log.info("MediaHelper2", "configVideoDecoder -> reconnect() ");
            TelriBexClient.reconnect();
        } else if (detectDecoderFlag == 4 || detectDecoderFlag == 5) {
            Log.info("MediaHelper2", "configVideoDecoder detectDecoderFlag = " + detectDecoderFlag);
            int detectDecoderFlagS1 = 6;
            Log.info("MediaHelper2", "detectDecoder mediacodec can not support, detectDecoderFlag = " + detectDecoderFlagS1 + ", profileLevel = " + ProfileConfig.getProfileLevel());
            ProfileConfig.putDetectDecoderFlag(detectDecoderFlagS1);
        }
    }

    /**
     * Same flag handling as recoverDecoder, but it takes the size directly instead of a MediaInfo.
     */
    public static void detectDecoderBy(int width, int height) {
        int detectDecoderFlag = ProfileConfig.getDetectDecoderFlag();
        if (detectDecoderFlag == 0) {
            Log.info("MediaHelper2", "detectDecoderBy detectDecoderFlag = " + detectDecoderFlag + ", profileLevel = " + ProfileConfig.getProfileLevel());
            detectDecoder(width, height);
            TelriBexClient.stop();
            Log.info("MediaHelper2", "detectDecoderBy -> reconnect() ");
            TelriBexClient.reconnect();
        } else if (detectDecoderFlag == 4 || detectDecoderFlag == 5) {
            Log.info("MediaHelper2", "detectDecoderBy detectDecoderFlag = " + detectDecoderFlag);
            int detectDecoderFlagS1 = 6;
            Log.info("MediaHelper2", "detectDecoderBy mediacodec can not support, detectDecoderFlag = " + detectDecoderFlagS1 + ", profileLevel = " + ProfileConfig.getProfileLevel());
            ProfileConfig.putDetectDecoderFlag(detectDecoderFlagS1);
        }
    }

    /**
     * Searches the codec's profile levels for the target profile, trying AVC levels 4.2, 4.1, 3.2
     * and 3.1 in that order within each supported type. It returns the first exact
     * profile-and-level match, or null when there is none.
     */
    private static CodecProfileLevel findProfileLevel(MediaCodec encoder, int targetProfile) {
        // preferred levels, highest first
        List<Integer> levels = new ArrayList();
        levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel42);
        levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel32);
        levels.add(MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        MediaCodecInfo codecInfo = encoder.getCodecInfo();
        for (String type : codecInfo.getSupportedTypes()) {
            CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);
            for (Integer target : levels) {
                for (CodecProfileLevel profileLevel : caps.profileLevels) {
                    if (profileLevel.profile == targetProfile && profileLevel.level == target) {
                        return profileLevel;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Computes the rotation in degrees to apply to the camera preview, given the display's current
     * rotation. The front camera's result is mirrored.
     */
    public static int getCameraDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default:
                break;
        }
        Log.info("MediaHelper2", String.format("cameraGetDisplayOrientation info.orientation is %s  degrees is %s", cameraInfo.orientation, degrees));
        // The sensor orientation is clamped to the range 0 to 360 before the formula is applied.
        if (cameraInfo.orientation < 0) {
            cameraInfo.orientation = Math.max(0, cameraInfo.orientation);
        }
        if (cameraInfo.orientation > 360) {
            cameraInfo.orientation = Math.min(360, cameraInfo.orientation);
        }

        // Examples: a front camera at 270 with the display at 90 gives (360 - 0) % 360 = 0. A back
        // camera at 90 with the display at 0 gives 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        } else {
            return (cameraInfo.orientation - degrees + 360) % 360;
        }
    }

    /**
     * Convert touch position x:y to {@link Camera.Area} position -1000:-1000 to
     *
     * 1000:1000.
     */
    public static Rect touchToFocusRect(float x, float y, float coefficient, int width, int height) {
        // Maps a touch point in view pixels to the camera area space of -1000 to 1000. The square
        // side is 300 times the coefficient. For example, a touch at x=540 in a 1080-wide view
        // gives centerX 0, so the area spans -150 to 150.
        int areaSize = Float.valueOf(300 * coefficient).intValue();

        int centerX = (int) (x / width * 2000 - 1000);
        int centerY = (int) (y / height * 2000 - 1000);

        // Each edge is clamped separately, so a touch near an edge yields a smaller rectangle
        // rather than a shifted one. For example, centerX -1000 gives a left edge of -1000 and a
        // right edge of -850.
        RectF rect = new RectF(clampToRange(centerX - areaSize / 2, -1000, 1000), clampToRange(centerY - areaSize / 2, -1000, 1000), clampToRange(centerX + areaSize / 2, -1000, 1000), clampToRange(centerY + areaSize / 2, -1000, 1000));

        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }

    private static int clampToRange(int x, int min, int max) {

        if (x > max) {
            return max;
        }

        if (x < min) {
            return min;
        }

        return x;
    }

    /**
     * Euclidean distance between the first two pointers. The event must carry at least two
     * pointers.
     */
    public static float getPinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Moves zoom by one step, bounded by 0 and getMaxZoom. The parameters are written back even
     * when the value is already at a limit.
     */
    public static void adjustCameraZoom(Camera camera, boolean zoomIn) {
        Camera.Parameters params = camera.getParameters();
        if (params.isZoomSupported()) {
            int zoom = params.getMaxZoom();
            int current = params.getZoom();
            if (zoomIn && current < zoom) {
                current++;
            } else if (!zoomIn && current > 0) {
                current--;
            }
            params.setZoom(current);
            camera.setParameters(params);
        } else {
            Log.warn("MediaHelper2", "zoom not supported");
        }
    }

    /**
     * Builds a 300-unit focus area and a 450-unit metering area around the touch, each with weight
     * 800, and sets auto focus mode. It returns the same parameters object, so the caller still
     * has to apply it to the camera.
     */
    public static Camera.Parameters configureFocusAreas(View view, MotionEvent event, Camera.Parameters parameters) {
        int width = view.getWidth();
        int height = view.getHeight();

        Rect focusRect = touchToFocusRect(event.getX(), event.getY(), 1.0f, width, height);
        Rect meterRect = touchToFocusRect(event.getX(), event.getY(), 1.5f, width, height);

        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            focusList.add(new Camera.Area(focusRect, 800));
            parameters.setFocusAreas(focusList);
        } else {
            Log.warn("MediaHelper2", "focus areas not supported");
        }

        if (parameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> meterList = new ArrayList<Camera.Area>();
            meterList.add(new Camera.Area(meterRect, 800));
            parameters.setMeteringAreas(meterList);
        } else {
            Log.warn("MediaHelper2", "metering areas not supported");
        }

        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        return parameters;
    }

    /**
     * Returns the fixed preview rate (min equal to max) closest to fps. The supported ranges are
     * in frames per second times 1000; for example, 30 is compared against 30000. If the camera
     * fails to open or no fixed range exists, fps is returned unchanged.
     */
    public static int findClosestPreviewFps(int cameraId, int fps) {
        Camera camera = null;
        int desired = fps * 1000;
        int closestRange = desired;
        int measure = Integer.MAX_VALUE;
        try {
            camera = Camera.open(cameraId);
            for (int[] range : camera.getParameters().getSupportedPreviewFpsRange()) {
                if (range[0] == range[1]) {
                    int curr = Math.abs(desired - range[0]);
                    if (curr < measure) {
                        closestRange = range[0];
                        measure = curr;
                    }
                }
            }
        } catch (Exception e) {
            Log.error("MediaHelper2", e.toString());
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        return closestRange / 1000;
    }

    /**
     * Returns cameraId if that camera opens, otherwise the first index from 0 up that opens, or -1
     * if none does. The finally block runs before the return completes, so the probed camera is
     * always released before its id is returned.
     */
    public static int findAvailableCameraId(int cameraId) {
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            if (camera != null) {
                return cameraId;
            }
        } catch (Exception e) {
            Log.error("MediaHelper2", "Camera.open(" + cameraId + ") " + e.toString());
        } finally {
            if (camera != null) {
                camera.release();
            }
        }

        int num = Camera.getNumberOfCameras();
        for (int innerId = 0; innerId < num; innerId++) {
            try {
                camera = Camera.open(innerId);
                if (camera != null) {
                    return innerId;
                }
            } catch (Exception e) {
                Log.error("MediaHelper2", "Camera.open(" + innerId + ") " + e.toString());
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
        }
        return -1;
    }

    /**
     * Picks a focus mode from the supported list. Share mode with continuous video gives
     * continuous video. Otherwise, a device offering both continuous video and macro gives macro.
     * Every other case returns the first supported mode.
     */
    public static String chooseFocusMode(Camera camera, boolean bShareMode) {
        Camera.Parameters parameters = camera.getParameters();
        boolean auto = false;
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && !focusModes.isEmpty()) {
            Log.info("MediaHelper2", "getSupportedFocusModes() = " + focusModes.toString());
            if (bShareMode && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                auto = true;
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
                if (bShareMode)
                    auto = true;
                else
                    auto = false;
            else {
                return focusModes.get(0);
            }

            // This is reached only when continuous video is supported, so in this block the result
            // is never left empty.
            String focusMode = "";
            if (auto) {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            } else {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
                    focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
            }
            return focusMode;
        }
        // A null or empty supported list yields the empty string.
        return "";
    }

    /**
     * Returns a preview size as {width, height}. An entry matching width and height exactly wins;
     * otherwise the entry whose aspect ratio is closest to the requested landscape ratio is
     * chosen. For example, 720x1280 gives a ratio of 1280/720, about 1.78.
     */
    public static int[] choosePreviewSize(int cameraId, int width, int height) {
        Camera camera = null;
        int[] defaultSize = {Math.max(width, height), Math.min(width, height)};
        float ratio = defaultSize[0] / (float)defaultSize[1];
        int w = defaultSize[0];
        int h = defaultSize[1];
        float measure = -1;
        try {
            Log.info("MediaHelper2", "open camara " + cameraId + " begin");
            camera = Camera.open(cameraId);
            Log.info("MediaHelper2", "open camara " + cameraId + " end");
        } catch (Throwable e) {
            cameraId = 0;
            Log.info("MediaHelper2", "open camara " + cameraId + " begin");
            camera = Camera.open(cameraId);
            Log.info("MediaHelper2", "open camara " + cameraId + " end");
        }
        try {
            List<Camera.Size> supported = camera.getParameters().getSupportedPreviewSizes();
            if (supported != null && !supported.isEmpty()) {
                for (Camera.Size entry : supported) {
                    if (entry.width == width && entry.height == height) {
                        w = entry.width;
                        h = entry.height;
                        break;
                    }
                    // The exact-size check comes before this, so an exact match stops the loop
                    // even when an earlier entry has already set w and h.
                    float curr = Math.abs(entry.width / (float)entry.height - ratio);
                    if (measure < 0 || curr < measure) {
                        measure = curr;
                        w = entry.width;
                        h = entry.height;
                    }
                }
            }

            // When no sizes are reported, the fallback is the requested size with the longer side
            // first.
            defaultSize[0] = w;
            defaultSize[1] = h;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        return defaultSize;
    }

    /**
     * Returns a JSON object whose data array holds each camera's flattened parameter string, in
     * camera index order. A camera that fails to open is logged and skipped. The result is null
     * when there are no cameras or when building the JSON fails.
     */
    public static JSONObject reportCameraCapabilities() {
        int numCams = Camera.getNumberOfCameras();
        if (numCams > 0) {
            Camera camera = null;
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("action", "reportCameraCapabilities");
                JSONArray dataArray = new JSONArray();
                for (int i = 0; i < numCams; i++) {
                    try {
                        camera = Camera.open(i);
                        dataArray.put(camera.getParameters().flatten());
                    } catch (Exception e) {
                        Log.error("MediaHelper2", e.toString());
                    } finally {
                        if (camera != null) {
                            camera.release();
                        }
                    }
                }
                jsonObj.put("data", dataArray);
                return jsonObj;
            } catch (Exception e) {
                Log.error("MediaHelper2", e.toString());
            }
        }
        return null;
    }

}
