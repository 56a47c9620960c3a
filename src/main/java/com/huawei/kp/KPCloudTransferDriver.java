/*
 * Bridges a Java client to a native transport layer. Each instance allocates a native handle when
 * constructed, and most operations are native methods, with Java overloads that fill in a default
 * stream id. joinRoom(Bundle, boolean) turns a Bundle of settings into four parameter objects from
 * KPCloudTransferCommon and passes them to the native joinRoom. Statistic callbacks set a shared
 * weak-network flag that drives a one-shot 5000 ms timer. createAudioDecoder, audioFrameData and
 * stopAudioDecoder share one static AudioTrack across all instances. Most protected on* methods
 * are empty or only log, for a subclass to override.
 */
package com.huawei.kp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.telribex.client.player.TelriBexClientInternal;
import com.telribex.client.utils.CpNetUtil;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.stats.ProfileConfig2;
import com.cylara.acsdk.media.play.AudioPlayerConfig;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import app.logging.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KPCloudTransferDriver {
    protected final String TAG;
    /**
     * This is set once from nativeAlloc in the constructor. Because it is final, each instance
     * keeps the same native handle for its whole life.
     */
    private final long mNativeHandle;

    /**
     * Holds the last render mode read from ProfileConfig. It is written by isUsedSurfaceView and
     * updateRenderSupportFlag, and it is static, so all instances share it.
     */
    private static int renderFlag = 0;
    /**
     * Both onWeakNetworkInfoNotify and onVideoModeUpdateInfoNotify write this flag, and whichever
     * ran last wins. It is static, so every instance's pending timer reads the same value when it
     * fires.
     */
    private static boolean isWeakNetworkConditionMet = false;
    /**
     * new Handler() binds to the Looper of the thread that constructs the driver. That thread must
     * have a Looper, and the weak-network Runnable runs on it.
     */
    private Handler handler = new Handler();
    /**
     * Holds the pending weak-network check, or null when none is scheduled. startTimer replaces it
     * and stopTimer clears it.
     */
    private Runnable timerRunnable;
    /**
     * Holds the fps from the latest type-1 video mode update.
     */
    private int currentFps;


    public static native void nativeClassInit();

    /**
     * This is called only from the constructor, and its result fills mNativeHandle.
     */
    private native long nativeAlloc();

    private native void nativeFree();



    /**
     * isOnline
     *
     * @return boolean
     */
    public native boolean isOnline();

    /**
     * isP2pMode
     *
     * @return boolean
     */
    public native boolean isP2pMode();

    /**
     * syncTime
     *
     * @param firstTime time
     */
    public native void syncTime(long firstTime);

    public static native boolean nativeISQcom();

    public static native boolean nativeISHuaweiDevice();

    public static native boolean nativeISHisilicon();

    public static native int getDecodeDisplayDelay();

    public static native int getDisplayDelay();

    public static native int getDisplayFps();

    public static native int nativeGetActivityOrientation(int callingPosition, int displayContryCode);

    /**
     * isLocalAudioStreamStarted
     *
     * @return boolean
     */
    public native boolean isLocalAudioStreamStarted();

    /**
     * isLocalVideoStreamStarted
     *
     * @param mainStreamId id
     * @return boolean
     */
    public native boolean isLocalVideoStreamStarted(int mainStreamId);

    /**
     * isRemoteAudioStreamStarted
     *
     * @param userId id
     * @return boolean
     */
    public native boolean isRemoteAudioStreamStarted(String userId);

    /**
     * isRemoteVideoStreamStarted
     *
     * @param userId       id
     * @param mainStreamId mainStreamId
     * @return boolean
     */
    public native boolean isRemoteVideoStreamStarted(String userId, int mainStreamId);

    /**
     * joinRoom
     *
     * @param rtsaInitConfig rtsaInitConfig
     * @param joinParams     joinParams
     * @param p2pInitConfig  p2pInitConfig
     * @param joinExtParams  joinExtParams
     * @return int
     */
    public native int joinRoom(KPCloudTransferCommon.RtsaInitConfig rtsaInitConfig,
                               KPCloudTransferCommon.KPJoinParams joinParams,
                               KPCloudTransferCommon.P2pInitConfig p2pInitConfig,
                               KPCloudTransferCommon.JoinExtParams joinExtParams);

    /**
     * leaveRoom
     */
    public native void leaveRoom();

    /**
     * startLocalAudioStream
     *
     * @return int
     */
    public native int startLocalAudioStream();

    /**
     * stopLocalAudioStream
     *
     * @return int
     */
    public native int stopLocalAudioStream();

    /**
     * startLocalVideoStream
     *
     * @param mainStreamId MainStreamId
     * @return int
     */
    public native int startLocalVideoStream(int mainStreamId);

    /**
     * stopLocalVideoStream
     *
     * @param mainStreamId MainStreamId
     * @return int
     */
    public native int stopLocalVideoStream(int mainStreamId);

    /**
     * startRemoteAudioStream
     *
     * @param userId userId
     * @return int
     */
    public native int startRemoteAudioStream(String userId);

    /**
     * stopRemoteAudioStream
     *
     * @param userId userId
     * @return int
     */
    public native int stopRemoteAudioStream(String userId);

    /**
     * startRemoteVideoStream
     *
     * @param userId       userId
     * @param mainStreamId1 stream1
     * @return int
     */
    public native int startRemoteVideoStream(String userId, int mainStreamId1);

    /**
     * stopRemoteVideoStream
     *
     * @param userId       userId
     * @param mainStreamId mainStreamId
     * @return int
     */
    public native int stopRemoteVideoStream(String userId, int mainStreamId);

    /**
     * requestKeyFrame
     *
     * @param userId       userId
     * @param mainStreamId mainStreamId
     * @return int
     */
    public native int requestKeyFrame(String userId, int mainStreamId);

    /**
     * sendCmdData
     *
     * @param userId  userId
     * @param cmdData cmdData
     * @param cmdSize cmdSize
     * @return int
     */
    public native int sendCmdData(String userId, String cmdData, int cmdSize);

    /**
     * sendCmdBuffer
     *
     * @param userId     userId
     * @param bufferData bufferData
     * @param bufferSize bufferSize
     * @return int
     */
    public native int sendCmdBuffer(String userId, byte[] bufferData, int bufferSize);

    /**
     * sendAudioStream
     *
     * @param streamSample streamSample
     * @return int
     */
    public native int sendAudioStream(StreamSample streamSample);

    /**
     * sendAudioFrame
     *
     * @param frameSample frameSample
     * @return int
     */
    public native int sendAudioFrame(FrameSample frameSample);

    /**
     * sendVideoStream
     *
     * @param streamSample streamSample
     * @param streamId     streamId
     * @param videoIndex   videoIndex
     * @param partFlag     partFlag
     * @return int
     */
    public native int sendVideoStream(StreamSample streamSample, int streamId, int videoIndex, int partFlag);

    /**
     * KPSetParams
     *
     * @param contentParams contentParams
     * @return int
     */
    public native int KPSetParams(String contentParams);

    /**
     * KPSetTraceInfoPerf
     * @param stage            stage
     * @param timeType         timeType
     * @param sessionId        sessionId
     * @param currentTimestamp currentTimestamp
     */
    public native int KPSetTraceInfoPerf(int stage, AcsStatistic.AcsPerf timeType, long sessionId, long currentTimestamp);

    /**
     * KPSetProtocolParams
     *
     * @param paramsId   paramsId
     * @param encryptLog encryptLog
     * @param minValue   minValue
     * @return int
     */
    public native int KPSetProtocolParams(int paramsId, long encryptLog, int minValue);

    /**
     * This is the return type of KPGetProtocolParams, a value given as a long mantissa and an int
     * exponent.
     */
    public static class KpMrightScientificValue {
        public long mantissa;
        public int exponent;
    }

    /**
     * KPGetProtocolParams
     *
     * @param paramsId   paramsId
     * @param encryptLog encryptLog
     * @return KpMrightScientificValue
     */
    public native KpMrightScientificValue KPGetProtocolParams(int paramsId, int encryptLog);

    /**
     * KPSetVideoDecoder
     *
     * @param decoderType decoderType
     * @return boolean
     */
    public native boolean KPSetVideoDecoder(String decoderType);

    /**
     * KPSetVideoDecodeMode
     *
     * @param decodeMode decodeMode
     * @return int
     */
    public native int KPSetVideoDecodeMode(int decodeMode);

    /**
     * Pairs each codec with an int code, H264 as 0 and H265 as 1, kept in the private value field.
     */
    public enum FrameType {
        H264(0),
        H265(1);

        private int value;

        FrameType(int value) {
            this.value = value;
        }
    }

    /**
     * Pairs each render choice with an int code, normal as 0 and opengl as 1.
     */
    public enum RenderType {
        normal(0),
        opengl(1);

        private int value;

        RenderType(int value) {
            this.value = value;
        }
    }

    /**
     * sendExtendData
     *
     * @param userId          userId
     * @param extendDataBytes extendDataBytes
     * @param extendDataSize  extendDataSize
     * @return int
     */
    public native int sendExtendData(String userId, byte[] extendDataBytes, int extendDataSize);

    /**
     * sendFile
     *
     * @param userId       userId
     * @param filePath     path
     * @param clientNodeId clientNodeId
     * @return int
     */
    public native int sendFile(String userId, String filePath, String clientNodeId);

    /**
     * sendFileAsync
     *
     * @param urgentData   urgentData
     * @param userId       userId
     * @param clientNodeId clientNodeId
     * @param filePath     path
     * @return int
     */
    public native int sendFileAsync(String urgentData, String userId, String clientNodeId, String filePath);



    /**
     * nativeDecodeInit
     *
     * @param surface surface
     * @param frameType    frameType
     * @param decodeLevel  decodeLevel
     * @return int
     */
    public native int nativeDecodeInit(Object surface, int frameType, int decodeLevel);

    /**
     * nativeDecodeInitDegree
     *
     * @param surface     surface
     * @param frameType   frameType
     * @param decodeLevel decodeLevel
     * @param degree      degree
     * @param RenderType  RenderType
     * @param cropPicture cropPicture
     * @return int
     */
    public native int nativeDecodeInitDegree(Object surface, int frameType, int decodeLevel, int degree, int RenderType, boolean cropPicture);

    /**
     * nativeDecodeStart
     *
     * @return int
     */
    public native int nativeDecodeStart();

    /**
     * nativeDecodeDestory
     */
    public native void nativeDecodeDestory();

    /**
     * getDecodeFrameReceived
     *
     * @return int
     */
    public native int getDecodeFrameReceived();

    public native void nativeDecodeModeChange(int mode);

    public native void nativeSetVideoPlayFps(int targetPlayFps);

    public native int nativeAudioStart(Object audioConfig);

    public native void nativeAudioSetMute(boolean mute);

    public native void nativeAudioStop();

    public native void nativeAudioReinit();

    /**
     * A single AudioTrack shared by every driver instance. createAudioDecoder creates it,
     * audioFrameData writes to it, and stopAudioDecoder releases it and sets it to null.
     */
    static AudioTrack audioTrack;

    /**
     * Rereads the render mode from ProfileConfig on each call, stores it in renderFlag, and
     * returns true only for mode 0. Any other mode, such as 1, gives false.
     */
    public static boolean isUsedSurfaceView() {
        renderFlag = ProfileConfig.getRenderMode();
        if(renderFlag == 0){
            return true;
        }
        return false;
    }

    /**
     * Any pending check is cancelled before a new one is posted, so only one is ever queued. Each
     * weak report restarts the full 5000 ms wait, and the check fires once rather than repeating.
     */
    private void startTimer() {
        if (timerRunnable != null) {
            handler.removeCallbacks(timerRunnable);
        }
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                // The flag is read when the Runnable runs, not when it was posted.
                // notifyWeakNetwork is called only if the latest report, from either callback, is
                // still weak after the delay.
                if (isWeakNetworkConditionMet) {
                    TelriBexClientInternal.notifyWeakNetwork();
                }
            }
        };
        handler.postDelayed(timerRunnable, 5000);
    }

    /**
     * Cancels the pending check and clears the field. When nothing is scheduled, it does nothing.
     */
    private void stopTimer() {
        if (timerRunnable != null) {
            handler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
    }


    /**
     * Turns an orientation code into a log label. Codes other than 0, 1 and 2 give
     * ORIENTATION_UNKNOWN.
     */
    public static String descOrientation(int orientation) {
        switch (orientation) {
            case 0:
                return "ORIENTATION_NORMAL";
            case 1:
                return "ORIENTATION_PORTRAIT";
            case 2:
                return "ORIENTATION_LANDSCAPE";
            default:
                return "ORIENTATION_UNKNOWN";
        }
    }


    /**
     * Maps rotation codes 0 to 3 to labels for 0, 90, 180 and 270 degrees. Values such as 4 or -1
     * give ROTATION_UNKNOWN.
     */
    public static String descRotation(int rotation) {
        switch (rotation) {
            case 0:
                return "ROTATION_0";
            case 1:
                return "ROTATION_90";
            case 2:
                return "ROTATION_180";
            case 3:
                return "ROTATION_270";
            default:
                return "ROTATION_UNKNOWN";
        }
    }


    /**
     * Only codes 0, 1, 8 and 9 have labels. Any other value, for example 2, gives SCREEN_UNKNOWN.
     */
    public static String descScreenOrientation(int screenOrientation) {
        switch (screenOrientation) {
            case 0:
                return "SCREEN_LANDSCAPE";
            case 1:
                return "SCREEN_PORTRAIT";
            case 8:
                return "SCREEN_REVERSE_LANDSCAPE";
            case 9:
                return "SCREEN_REVERSE_PORTRAIT";
            default:
                return "SCREEN_UNKNOWN";
        }
    }

    /**
     * Performs the same ProfileConfig read as isUsedSurfaceView, but only stores and logs the mode
     * instead of returning a test on it.
     */
    public static void updateRenderSupportFlag() {
        renderFlag = ProfileConfig.getRenderMode();
        Log.info("KPCloudTransferDriver", "updateRenderSupportFlag renderFlag = "+renderFlag);
    }

    /**
     * Returns true without consulting any setting.
     */
    public static boolean getNativeAMediaCodec() {
       return true;
    }


    /**
     * Marks the network weak if any one of three statistics crosses its limit: estimated bandwidth
     * below 3000, loss rate above 3, or rtt above 100. For example, bandwidth 5000, loss 2 and rtt
     * 150 is weak through rtt alone, so the 5000 ms check is restarted. Bandwidth 3000, loss 3 and
     * rtt 100 meets none of the strict tests, so any pending check is cancelled.
     */
    public void onWeakNetworkInfoNotify(KPCloudStat mEvent) {
        isWeakNetworkConditionMet = mEvent.getEstimateBW() < 3000 ||
                mEvent.getLostRate() > 3 || mEvent.getRtt() > 100;
        if (isWeakNetworkConditionMet) {
            startTimer();
        } else {
            stopTimer();
        }
    }

    public void onVideoModeUpdateInfoNotify(KPVideoModeUpdateInfo mInfo) {
        int type = mInfo.getType();

        // Only type 1 changes state. Its lowLevel flag replaces the shared weak flag, regardless
        // of what the last statistic report said.
        if (type == 1) {
            isWeakNetworkConditionMet = mInfo.isLowLevel();
            currentFps = mInfo.getFps();

            if (isWeakNetworkConditionMet) {
                // An fps of 0 or below skips setVideoFps but still starts the timer. A weak update
                // with fps 24 passes 24 on first.
                if (currentFps > 0) {
                    TelriBexClientInternal.setVideoFps(currentFps);
                }
                startTimer();
            } else {
                stopTimer();
            }
        } else {
            if (type == 0) {
                int fps = mInfo.getFps();
                int bitrate = mInfo.getBitrate();
            }
        }
    }

    /**
     * Returns the shared track, or null before the first createAudioDecoder and after
     * stopAudioDecoder.
     */
    public static AudioTrack getAudioTrackInst() {
        return audioTrack;
    }

    /**
     * True when no track has been built since the last stop. While it is false, createAudioDecoder
     * returns at once, so a second create without a stop keeps the existing track.
     */
    public static boolean isNeedResetAudio = true;
    /**
     * joinRoom saves this from the Bundle. It is static, so the most recent join by any instance
     * decides the buffer multiplier in createAudioDecoder.
     */
    static String threadMode;
    /**
     * Builds a streaming 16-bit stereo PCM track at config.sampleRate and starts it playing, so
     * audioFrameData can write straight into it.
     */
    public void createAudioDecoder(AudioPlayerConfig config) {
        if (!isNeedResetAudio) return;
        Log.info("KPCloudTransferDriver",  "createAudioDecoder start");
        int multi = 1;
        if ("double".equals(threadMode)) {
            multi = 5;
        }
        // The buffer is the platform minimum for the format times the multiplier. For example, a
        // minimum of 7056 bytes stays 7056 normally and becomes 35280 in "double" thread mode.
        int audioBufsize = multi* AudioTrack.getMinBufferSize(config.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, config.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT, audioBufsize, AudioTrack.MODE_STREAM);
        audioTrack.play();
        // The flag is cleared only after construction and play succeed. If either throws, the flag
        // stays true and the next call tries again.
        isNeedResetAudio = false;
        Log.info("KPCloudTransferDriver",  "createAudioDecoder finish");
    }

    public void stopAudioDecoder() {
        // The flag is set first so that a later createAudioDecoder builds a fresh track. The old
        // track is stopped and released before the field is nulled, after which audioFrameData
        // drops incoming data.
        isNeedResetAudio = true;
        Log.info("KPCloudTransferDriver", "stopAudioDecoder start");
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
        Log.info("KPCloudTransferDriver",  "stopAudioDecoder finish");
    }

    protected void audioFrameData(byte[] pcm_bytes) {
        if (audioTrack != null && pcm_bytes != null) {
            // In stream mode this write blocks until the whole buffer has been queued to the
            // track.
            audioTrack.write(pcm_bytes, 0, pcm_bytes.length);
        }
    }

    /**
     * This is the stream id used by the overloads below that omit a stream argument.
     */
    protected static final int DEFAULT_STREAM_TYPE = 1;
    /**
     * The tag becomes the log tag for this instance's messages, and the native side is allocated
     * here, before any other call.
     */
    public KPCloudTransferDriver(String tag) {
        TAG = tag;
        mNativeHandle = nativeAlloc();
    }

    /**
     * Returns true only when the native joinRoom returns 0. A null Bundle, an empty address, or a
     * missing or zero aport returns false before any native call.
     */
    public boolean joinRoom(Bundle paramBundle, boolean p2p) {
        if (paramBundle == null) {
            Log.error(TAG, "joinRoom bundle is null");
            return false;
        }
        KPCloudTransferCommon.RtsaInitConfig rtsaInitConfig = new KPCloudTransferCommon.RtsaInitConfig();
        rtsaInitConfig.logPath = rootDir;
        // A Bundle without logFilter yields -1 here, not the 0 default held by RtsaInitConfig.
        int logFilter = paramBundle.getInt("logFilter", -1);
        rtsaInitConfig.logFilter = logFilter;

        rtsaInitConfig.cryptionMode = paramBundle.getInt("cryptionMode",0);
        rtsaInitConfig.transportMode = 0;
        KPCloudTransferCommon.KPJoinParams joinParams = new KPCloudTransferCommon.KPJoinParams();
        // Protocol type 2 and user type 1 are fixed values; the remaining join fields come from
        // the Bundle.
        joinParams.protocolType = 2;
        joinParams.userType = 1;

        int executorType = paramBundle.getInt("eventExecutor", 0);
        joinParams.executorType = executorType;
        String country = paramBundle.getString("country", "CN");
        joinParams.countryCode = country;

        // The plain key wins when both are present. Otherwise the rtsa-prefixed key is used, and
        // if neither is set the value is empty; the same rule applies to token and roomId below.
        String appId = paramBundle.getString("appId",paramBundle.getString("rtsaAppId",""));
        joinParams.appID = appId;

        // The chained assignment also stores the value in the static threadMode that
        // createAudioDecoder reads.
        joinParams.threadMode = threadMode = paramBundle.getString("threadMode","");

        String token = paramBundle.getString("token",paramBundle.getString("rtsaToken",""));
        String pkgs = paramBundle.getString("pkgs","");
        String userId = paramBundle.getString("userId","");
        // The token is sent as four '|'-separated parts: token, pkgs, userId and a fixed build
        // label. An absent part leaves an empty slot, as in "abc||u7|" followed by the label.
        joinParams.token = token+"|"+pkgs+"|"+userId+"|"+ "26.3.0.rc15_20260408_17_04_19";
        KPCloudTransferCommon.P2pInitConfig p2pInitConfig = new KPCloudTransferCommon.P2pInitConfig();

        String hostIp = paramBundle.getString("address");
        // getInt gives 0 when the key is absent, so the zero test below also catches a missing
        // port.
        int aport = paramBundle.getInt("aport");
        if (TextUtils.isEmpty(hostIp)){
            Log.error(TAG, "address null ");
            return false;
        }
        if (aport == 0){
            Log.error(TAG, "aport is 0");
            return false;
        }
        // The UDP server port sent is 3 above the given one, so an aport of 9000 becomes 9003.
        aport += 3;
        JSONObject settingJson = new JSONObject();
        JSONObject udpServerConfig = new JSONObject();

        try {
            udpServerConfig.put("ip", hostIp);
            udpServerConfig.put("port", aport);
            settingJson.put("udpServer", udpServerConfig);
        } catch (JSONException e) {
            Log.error(TAG, "JSON error: " + e);
        }
        p2pInitConfig.config = settingJson.toString();

        String rtsaRoomId = paramBundle.getString("roomId",paramBundle.getString("rtsaRoomId",""));
        // This userId falls back to rtsaUserId, while the userId inside the token falls back to
        // empty.
        String rtsaUserId = paramBundle.getString("userId",paramBundle.getString("rtsaUserId",""));
        String urgentData = paramBundle.getString("pkgs","");
        boolean isEncrypt = false;
        int audioKpProtocol = (int) ProfileConfig2.getInteger("audioSockType");
        int videoKpProtocol = (int) ProfileConfig2.getInteger("videoSockType");
        // Encryption is turned on only when both the audio and the video sock type are 8. Either
        // one alone leaves it false.
        if (audioKpProtocol == 8 && videoKpProtocol == 8){
            isEncrypt = true;
        }
        // Without ctime, the current time is used in whole seconds, so 12345678 ms becomes 12345.
        long ctime = paramBundle.getLong("ctime",System.currentTimeMillis()/1000);
        Log.info(TAG, "-------------------------- [p2pConfig.config]" + p2pInitConfig.config + "--------------------------");
        KPCloudTransferCommon.JoinExtParams joinExtParams = new KPCloudTransferCommon.JoinExtParams();
        joinExtParams.channelID = rtsaRoomId;
        joinExtParams.userID = rtsaUserId;
        joinExtParams.urgentData = urgentData;
        joinExtParams.ctime = ctime;
        joinExtParams.logPath = FileLogger.getLogDir();
        joinExtParams.isEncrypt = isEncrypt;
        joinExtParams.useProxyServer = paramBundle.getBoolean("useProxyServer", false);
        joinExtParams.processMs = paramBundle.getInt("eventIntervalProcessMs", 1);

        Log.info(TAG, joinExtParams.describePartial());
        // Any native result other than 0 is reduced to false, and the specific code is discarded.
        return  joinRoom(rtsaInitConfig, joinParams, p2pInitConfig, joinExtParams) == 0;
    }

    /**
     * Makes three separate KPSetParams calls, each with a single-key JSON object: the line count,
     * then the directory, then the on/off flag. One object is reused by removing the previous key
     * before adding the next. A JSONException ends the remaining calls and is only logged.
     */
    public void setHmtpPerfParameters(int maxTraceInfoLine, String traceInfoFileDirPath, boolean bTurnOn) {
        try {
            JSONObject params = new JSONObject();
            // 设置hmtp性能参数
            int traceMaxLine = (maxTraceInfoLine < 0) ? 5000 : maxTraceInfoLine;
            params.put("traceInfoLineNumToNotify", traceMaxLine);
            Log.info(TAG, "setHmtpPerfParameters traceInfoLineNumToNotify: " + params.toString());
            this.KPSetParams(params.toString());
            if (TextUtils.isEmpty(traceInfoFileDirPath)) {
                params.remove("traceInfoLineNumToNotify");
                params.put("traceInfoFileDirPath", FileLogger.getLogDir());
            } else {

                params.remove("traceInfoLineNumToNotify");
                params.put("traceInfoFileDirPath", traceInfoFileDirPath);
            }
            Log.info(TAG, "setHmtpPerfParameters traceInfoFileDirPath: " + params.toString());
            this.KPSetParams(params.toString());

            params.remove("traceInfoFileDirPath");
            params.put("traceInfoTurnOn", bTurnOn);
            Log.info(TAG, "setHmtpPerfParameters traceInfoTurnOn: " + params.toString());
            this.KPSetParams(params.toString());
        } catch (JSONException e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * Returns -1 when offline, for a trackId other than 1 or 2, and for codec-config samples on
     * track 1, which are dropped. Otherwise it returns the native send result. The key argument is
     * passed on as videoIndex.
     */
    public int sendStream(StreamSample sample, int streamId, int key) {
        int result = -1;
        if (!this.isOnline()) {
            return -1;
        } else {
            if (sample.trackId == 1) {
                if (!sample.isCodecConfig()) {
                    result = this.sendAudioStream(sample);
                }
            } else if (sample.trackId == 2) {
                result = this.sendVideoStream(sample, streamId, key);
            }
            return result;
        }
    }

    public boolean isLocalVideoStreamStarted() {
        return this.isLocalVideoStreamStarted(DEFAULT_STREAM_TYPE);
    }

    public boolean isRemoteVideoStreamStarted(String userId) {
        return this.isRemoteVideoStreamStarted(userId, DEFAULT_STREAM_TYPE);
    }

    public int startLocalVideoStream() {
        return this.startLocalVideoStream(DEFAULT_STREAM_TYPE);
    }

    public int stopLocalVideoStream() {
        return this.stopLocalVideoStream(DEFAULT_STREAM_TYPE);
    }

    public int startRemoteVideoStream(String userId) {
        Log.info(TAG, " ----- startRemoteVideoStream ---- ");
        return this.startRemoteVideoStream(userId, DEFAULT_STREAM_TYPE);
    }

    public int stopRemoteVideoStream(String userId) {
        Log.info(TAG, " ----- stopRemoteVideoStream ---- ");
        return this.stopRemoteVideoStream(userId, DEFAULT_STREAM_TYPE);
    }

    public int requestKeyFrame(String userId) {
        return this.requestKeyFrame(userId, DEFAULT_STREAM_TYPE);
    }

    /**
     * Forwards DEFAULT_STREAM_TYPE as partFlag, so every video sample sent through sendStream goes
     * out with partFlag 1.
     */
    public int sendVideoStream(StreamSample streamSample, int streamId, int videoIndex) {
        return this.sendVideoStream(streamSample, streamId, videoIndex, DEFAULT_STREAM_TYPE);
    }

    /**
     * This is an empty default; a subclass overrides it to act on the first frame.
     */
    protected void OnFirstFrame() {
    }

    protected void onJoinRoomSuccess(String roomId, String userId, int localIP) {
    }

    protected void onRemoteUserOnline(String userId) {
        // Perf settings are sent only when enableVideoPerf is configured: 1500 lines, the root
        // path from AcsConfig, and tracing turned on only for the value 2. The network monitor
        // starts either way.
        if(ProfileConfig2.getInteger("enableVideoPerf")!=null) {
            this.setHmtpPerfParameters(1500, AcsConfig.getRootPath(),
                    (int) ProfileConfig2.getInteger("enableVideoPerf") == 2);
        }

        CpNetUtil.startNetworkMonitor(AppContext.getContext());
    }

    protected void onRemoteUserOffline(String userId, int reason) {
    }

    protected void onLeaveRoom(int result) {
    }

    /**
     * The base behaviour only logs the code and description; a subclass may override it to handle
     * errors.
     */
    protected void onError(int code, String description) {
        Log.info(TAG, "[onError]" + code + "," + description);
    }

    protected void onWarning(int code, String description) {
        Log.info(TAG, "[onWarning]" + code + "," + description);
    }

    protected void onLocalVideoBitrateUpdate(int streamId, int bitrate) {
    }

    protected void onRemoteVideoStatsNotify(int streamId, int fps) {
    }

    protected void onRemoteVideoStateChangedNotify(String userId, int state, int reason, int mainStreamId) {
        Log.info(TAG, "[onRemoteVideoStateChangedNotify]" + userId + "," + state + "," + reason + "," + mainStreamId);
    }

    protected void onRequestKeyFrame(String userId, int streamId) {
    }

    protected void onRemoteAudioStateChangedNotify(String userId, int state, int reason) {
        Log.info(TAG, "[onRemoteAudioStateChangedNotify]" + userId + "," + state + "," + reason);
    }

    protected void onRemoteAudioStream(String userId, StreamSample streamSample) {
        Log.info(TAG, userId + "," + streamSample);
    }

    protected void onRemoteAudioFrame(String userId, FrameSample frameSample) {
        Log.info(TAG, userId + "," + frameSample);
    }

    protected void onRemoteVideoStream(String userId, int streamId, StreamSample streamSample) {
        Log.info(TAG, userId + "," + streamId + streamSample);
    }

    protected void onRemoteCommandPacket(String userId, String cmdData, int cmdSize) {
    }
    protected void onRemoteExtendData(String userId, byte[] extenddata, int dataSize) {
    }
    protected void onLocalFileTransferState(String userId, String sessionId, String fullPath, int state) {
    }
    protected void onSendFileTransferAsyncState(String userId, String clientNodeId, int state) {
    }

    protected void onUrgentData(String action, String data) {
        Log.info(TAG, "[onUrgentData] : userId = " + action + ", data = " + data);
    }

    protected void onWeakNetworkSwitchNotify(boolean enable) {
    }

    protected void onTraceInfoNotify(String data, int filterFlag) {
    }

    protected void onCloudStatisticNotify(int durationMs, int maxInboundValue, int minGridSide) {
    }

    protected void onVideoDecoderError(int errorCode, String errorMsg) {
    }

    protected void onCloudStatistics(KPCloudStat kpCloudStat) {
    }

    protected void onClientStatistics(KPClientStat kpClientStat) {
    }

    /**
     * joinRoom uses this constant as the RtsaInitConfig log path.
     */
    public static final String rootDir = "";
}
