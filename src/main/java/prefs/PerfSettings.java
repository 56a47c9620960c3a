package prefs;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import com.cylara.acsdk.widget.PermissionHelper;
import com.cylara.utils.AppContext;

/**
 * Process-wide performance flags (SdkCore.perfFlags()). applyPerfFlags copies them from the launch
 * bundle of each session while the flags are enabled; a key that is absent keeps its default.
 */
public class PerfSettings {

    /**
     * Decoder options; the levels go to the native perf reports and are applied only when >= 0.
     */
    public static class MediaPerfFlags {
        public boolean audioEnabled;     // "mediaCodecForceSyncMode"
        public boolean lowLatency;       // "mediaCodecDisableRotation"
        public boolean hwAcceleration;   // "GLESYuv"
        public int videoLevel = -1;      // "enableVideoPerf"
        public int audioLevel = -1;      // "enableAudioPerf"
    }

    /**
     * Camera upload overrides; a zero size or value means no override.
     */
    public static class CameraPerfFlags {
        public Point previewSize = new Point();  // front camera, "frontPreviewSize" as "WxH"
        public Point captureSize = new Point();  // back camera, "backPreviewSize" as "WxH"
        public boolean torchOn;                  // continuous focus, "cameraContinuousFocus"
        public boolean recordOn;                 // portrait encode, "cameraPortrait"
        public int fpsLevel;                     // "cameraFps"
        public int videoMode;                    // bitrate, "cameraBitrate"
    }

    /**
     * Grant state handed to the native microphone/camera open: 1 granted, 0 not.
     */
    public static class MediaPermissions {
        public int microphone;
        public int camera;
    }

    private volatile boolean enabled = false;
    private volatile boolean adminTaskEnabled = true;
    private volatile boolean cameraEnabled = false;
    private volatile boolean touchDisabled = false;
    private volatile boolean inputDisabled = false;
    private volatile MediaPerfFlags mediaFlags = new MediaPerfFlags();
    private volatile CameraPerfFlags cameraFlags = new CameraPerfFlags();

    /**
     * Reads the perf keys of a session's launch bundle into SdkCore.perfFlags(). Does nothing while
     * the flags are disabled.
     */
    public static void applyPerfFlags(Bundle extras) {
        final PerfSettings s = SdkCore.perfFlags();
        if (!s.enabled || extras == null) {
            return;
        }
        MediaPerfFlags m = new MediaPerfFlags();
        m.audioEnabled = extras.getBoolean("mediaCodecForceSyncMode", m.audioEnabled);
        m.lowLatency = extras.getBoolean("mediaCodecDisableRotation", m.lowLatency);
        m.hwAcceleration = extras.getBoolean("GLESYuv", m.hwAcceleration);
        m.videoLevel = extras.getInt("enableVideoPerf", m.videoLevel);
        m.audioLevel = extras.getInt("enableAudioPerf", m.audioLevel);

        CameraPerfFlags c = new CameraPerfFlags();
        c.previewSize = parseSize(extras.getString("frontPreviewSize"));
        c.captureSize = parseSize(extras.getString("backPreviewSize"));
        c.torchOn = extras.getBoolean("cameraContinuousFocus", c.torchOn);
        c.recordOn = extras.getBoolean("cameraPortrait", c.recordOn);
        c.fpsLevel = extras.getInt("cameraFps", c.fpsLevel);
        c.videoMode = extras.getInt("cameraBitrate", c.videoMode);

        s.adminTaskEnabled = extras.getBoolean("adminTask", s.adminTaskEnabled);
        s.cameraEnabled = extras.getBoolean("cameraView", s.cameraEnabled);
        s.touchDisabled = extras.getBoolean("disableTouch", s.touchDisabled);
        s.inputDisabled = extras.getBoolean("disableInput", s.inputDisabled);
        s.mediaFlags = m;
        s.cameraFlags = c;
    }

    /**
     * "1280x720" gives Point(1280, 720); null or a malformed text gives Point(0, 0).
     */
    private static Point parseSize(String text) {
        Point p = new Point();
        if (text == null) {
            return p;
        }
        String[] wh = text.split("x");
        try {
            if (wh.length == 2) {
                p.set(Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim()));
            }
        } catch (NumberFormatException ignored) {
        }
        return p;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAdminTaskEnabled() {
        return adminTaskEnabled;
    }

    /**
     * true: the bound view shows the local camera preview instead of the remote video.
     */
    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public boolean isTouchDisabled() {
        return touchDisabled;
    }

    public boolean isInputDisabled() {
        return inputDisabled;
    }

    public MediaPerfFlags getMediaFlags() {
        return mediaFlags;
    }

    public CameraPerfFlags getCameraFlags() {
        return cameraFlags;
    }

    /**
     * A low-RAM device counts as low performance.
     */
    public boolean isLowPerformance() {
        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.isLowRamDevice();
    }

    public MediaPermissions getMediaPermissions() {
        MediaPermissions p = new MediaPermissions();
        Context context = AppContext.getContext();
        p.microphone = PermissionHelper.hasPermissions(context, Manifest.permission.RECORD_AUDIO) ? 1 : 0;
        p.camera = PermissionHelper.hasPermissions(context, Manifest.permission.CAMERA) ? 1 : 0;
        return p;
    }
}
