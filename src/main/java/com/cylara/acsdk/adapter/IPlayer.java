/*
 * Static facade that selects and configures the active player implementation. setFeature chooses
 * between two lazily created singletons, an AcsSdkPlayer and an HmtpPlayerWrapper, and player()
 * returns the chosen one, while initialize and deinitialize act on both whatever the choice. The
 * remaining static fields hold process-wide settings behind plain getters and setters.
 * preferPlayFeature and preferRecordFeature push media filter features that depend on the selected
 * feature, so setFeature must be called before them. The abstract methods form the contract each
 * implementation fulfils.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.os.Handler;

import app.base.BaseStub;

import com.telribex.client.api.TelriBexClient;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.stats.HmtpPlayerWrapper;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.record.CameraCallbackInterface;
import com.cylara.utils.Log;

import org.json.JSONObject;

public abstract class IPlayer
{
    private static String TAG = "IPlayer";

    /**
     * These are the only feature codes setFeature accepts; any other value throws
     * IllegalArgumentException.
     */
    public final static int ACS_PLAYER = 0;
    public final static int HMTP_PLAYER = 2;
    private static IPlayer impl;
    private static int mFeature;
    /**
     * setAudioBufferSize checks this type, so the type has to be set before the buffer size.
     */
    private static TelriBexClient.AudioPlayerTyper mTyper = TelriBexClient.AudioPlayerTyper.AudioPlayer;
    private static boolean mCameraEnable = false;
    private static BaseStub mCameraConfig;
    private static boolean mRevertOrientation = false;
    private static boolean mHighPerfFrame = true;
    private static boolean mUseProxyServer = false;
    /**
     * Evaluates to 19200.
     */
    private static int mMaxAudioBufferSize = 4800*2*2;
    private static int mAudioConfigLevel = 0;
    /**
     * Stays -2 until setAudioBufferSize accepts a value.
     */
    private static int audioBufferSize = -2;
    private static Boolean mDecoderLand = false;

    /**
     * Returns null until a call to setFeature succeeds.
     */
    public static final IPlayer player() { return impl; }

    public static final void setFeature(int feature)
    {
        // The feature is stored before the switch validates it, so after an invalid value
        // getFeature still returns that value while player() returns null.
        mFeature = feature;

        switch (feature)
        {
            case ACS_PLAYER:
                // Reading instance first loads the holder class, which creates the singleton; JVM
                // class initialization makes that creation happen once, even across threads.
                impl = DefaultPlayerHolder.instance;
                break;

            case HMTP_PLAYER:
                impl = HmtpPlayerHolder.instance;
                break;

            default:
                impl = null;
                throw new IllegalArgumentException("Invalid Feature");
        }
    }

    public static final void setAudioPlayer(TelriBexClient.AudioPlayerTyper type) {
        mTyper = type;
    }

    public static final TelriBexClient.AudioPlayerTyper getAudioPlayer() {
        return mTyper;
    }

    public static final void setAudioBufferSize(int bufferSize) {
        // Sizes passed while another player type is selected are ignored, and the earlier size
        // stays in place.
        if (mTyper == TelriBexClient.AudioPlayerTyper.AudioPlayer) {
            audioBufferSize = bufferSize;
        }
    }

    public static final int getAudioBufferSize() {
        return audioBufferSize;
    }

    public static final int getFeature() { return mFeature; }

    public static final synchronized void initialize()
    {
        // Synchronized on IPlayer.class, so it cannot overlap deinitialize. It initializes both
        // implementations and creates both singletons if they do not exist yet.
        DefaultPlayerHolder.instance.init();
        HmtpPlayerHolder.instance.init();
    }

    public static final synchronized void deinitialize()
    {
        DefaultPlayerHolder.instance.deinit();
        HmtpPlayerHolder.instance.deinit();
    }

    public static void preferPlayFeature()
    {
        // Update media factory features now.
        if (IPlayer.getFeature() == HMTP_PLAYER)
        {
            // In HMTP mode the video feature is the first choice only when both
            // KPCloudTransferDriver checks return true.
            FilterManager.setAudioPlayFeature(103);
            if (KPCloudTransferDriver.isUsedSurfaceView() && KPCloudTransferDriver.getNativeAMediaCodec()) {
                FilterManager.setVideoPlayFeature(101);
            } else {
                FilterManager.setVideoPlayFeature(102);
            }
        }
        else
        {
            // The non-HMTP path sets only the audio play feature, so the video play feature keeps
            // whatever value it had before.
            FilterManager.setAudioPlayFeature(100);
        }
    }

    public static void preferRecordFeature()
    {
        // Update media factory features now.
        FilterManager.setAudioRecordFeature((IPlayer.getFeature() == HMTP_PLAYER) ?
                202 : 200);
        // The audio record feature follows the selected player, while the camera record feature is
        // the same for both players.
        FilterManager.setCameraRecordFeature(201);
    }

    public static void configCamera(boolean enable, BaseStub config)
    {
        mCameraEnable = enable;
    }

    public static boolean getCameraEnable()
    {
        return mCameraEnable;
    }

    public static void revertOrientation(boolean yes)
    {
        // Each setter of this kind logs the new value before storing it in a process-wide static
        // field.
        Log.info(TAG, "set revertOrientation: " + yes);
        mRevertOrientation = yes;
    }

    public static boolean revertOrientation()
    {
        return mRevertOrientation;
    }

    public static void highPerfFrame(boolean yes)
    {
        Log.info(TAG, "set highPerfFrame: " + yes);
        mHighPerfFrame = yes;
    }

    public static boolean highPerfFrame()
    {
        return mHighPerfFrame;
    }

    public static void useProxyServer(boolean yes)
    {
        Log.info(TAG, "set useProxyServer: " + yes);
        mUseProxyServer = yes;
    }

    public static boolean useProxyServer()
    {
        return mUseProxyServer;
    }

    public static void setMaxAudioBufferSize(int size)
    {
        Log.info(TAG, "set maxAudioBufferSize: " + size);
        mMaxAudioBufferSize = size;
    }

    public static int getMaxAudioBufferSize()
    {
        return mMaxAudioBufferSize;
    }

    public static int getAudioConfigLevel()
    {
        return mAudioConfigLevel;
    }

    public static void setAudioConfigLevel(int mode)
    {
        mAudioConfigLevel = mode;
    }

    /**
     * Holder idiom: the instance is created when the holder class is first used, not when IPlayer
     * loads.
     */
    static abstract class DefaultPlayerHolder
    {
        static final IPlayer instance = new AcsSdkPlayer();
    }

    static abstract class HmtpPlayerHolder
    {
        static final IPlayer instance = new HmtpPlayerWrapper();
    }

    public abstract String provider();

    /**
     * initialize and deinitialize call these on both implementations.
     */
    protected abstract void init();
    protected abstract void deinit();

    public abstract boolean launch(Bundle options, Handler handler);
    public abstract void quit();
    public abstract void play();
    public abstract void stop(int cmd, String reason);
    public abstract boolean pause(boolean state);
    public abstract boolean pauseByTrackId(boolean state, int trackId);

    public abstract void reqIframe();
    public abstract void reqProfile(int p);

    public abstract void setCtrlCallback(AcsPlayer.CtrlCallback callback);
    public abstract void setPlayCallback(AcsPlayer.PlayCallback callback);
    public abstract void setRecordCallback(AcsPlayer.RecordCallback callback);
    public abstract void setConfig(String key, Object value);
    public abstract Object getConfig(String key);

    public abstract MediaInfo getProfile(int type);
    public abstract void setWndsize(int w, int h);
    public abstract void postExtendData(JSONObject json);
    public abstract int submitFile(int type, String path, String name, int service);
    public abstract boolean setProfileGroup(int group);
    public abstract void notifyFirstFrame();
    public abstract void setPlayTracks(int tracks);
    public abstract Slot slotInfo();

    public abstract void roomChatText(String text);
    public abstract void roomAcquireCtrl();
    public abstract void roomGrantCtrl(int targetIds[]);
    public abstract void roomTransferAdmin(boolean apply);
    public abstract void roomKickOut(int targetIds[]);

    public abstract int microphoneOpen(MediaInfo mediaInfo);
    public abstract int microphoneClose();
    public abstract int cameraOpen(int camId, MediaInfo mediaInfo);
    public abstract int cameraClose();
    public abstract int sendStream(int trackId, StreamSample sample);
    public abstract int sendFrame(int trackId, FrameSample sample);

    public abstract void sendKeyEvent(AcsInput.KeySample sample);
    public abstract void sendTouchEvent(AcsInput.TouchSample sample);
    public abstract void sendSensorEvent(AcsInput.SensorSample sample);
    public abstract void sendJoypadSample(JoypadSample sample);

    public abstract void perfMarkTab(AcsStatistic.AcsPerf perf, int lmod);
    public abstract void perfReport(int lmod, AcsStatistic.AcsPerf perf, int trackOrCount);
    public abstract void perfReport(int lmod, AcsStatistic.AcsPerf perf, long b, long e);
    /**
     * AcsPlayer.inmediaProcess calls this with the track id as lmod when a sample listener throws.
     */
    public abstract void perfDrop(int lmod, AcsStatistic.AcsPerf perf, int count);

    public abstract int sendCmdData(String d, int size);
    public abstract int sendAction(JSONObject json);
    public abstract int sendExtendData(byte[] d, int size);
    public abstract int sendVideoStream(StreamSample sample, int sampleSize, int sampleRate, int sampleChannel);
    public abstract int sendAudioFrame(FrameSample sample);
    public abstract void sendFile(boolean fromClient, String type, String path, String data, String code);
    public abstract int getRtt();
    public abstract int getRecvBitRate();
    public abstract boolean getWeakNetworkStatus();
    public abstract void setAudioKeeping(boolean keeping);
    public abstract boolean getAudioKeeping();
    public abstract void setCameraCallbackInterface(CameraCallbackInterface cameraCallbackInterface);
    public abstract boolean setProtocolParams(int protocolId, long protocolValue, int type);
    public abstract KPCloudTransferDriver.KpMrightScientificValue getProtocolParams(int protocolId, int hmtpid);
    public abstract boolean setVideoDecoder(String dec);

    public static boolean getDecoderLand() {
        return mDecoderLand;
    }

    public static void setDecoderLand(Boolean flag)
    {
        Log.info(TAG, "set DecoderLand: " + flag);
        mDecoderLand = flag;
    }

    public abstract int setVideoDecodeMode(int mode);
    public abstract int KPSetParams(final String value);
    public abstract void DecodeModeChange(final int mode);
    public abstract void SetVideoPlayFps(final int fps);
    public abstract void ModeChange(int mode);
}
