/*
 * Adapts the IPlayer interface onto a single HmtpNativePlayer, forwarding session control, input
 * samples, media commands and performance traces to it, while configuration reads and writes go to
 * the static ProfileConfig2 store. launch prepares the native network config before the join: it
 * writes socket types, the address and the audio port, and clears files under the config root
 * path. It then asks the player to join a room asynchronously, with results reported through the
 * given Handler. Decoder start and destroy are serialized by a ReentrantLock. Extended data,
 * command strings and file requests are either sent directly or posted to the player's queue as
 * Messages with codes 1127, 1128 or 1130.
 */
package com.cylara.acsdk.stats;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.JoypadSample;
import com.cylara.acsdk.adapter.PlayerConfigHelper;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.emulation.EmulationTransport;
import com.cylara.acsdk.media.play.AudioPlayerConfig;
import com.cylara.acsdk.media.record.CameraCallbackInterface;
import com.cylara.utils.Log;
import com.telribex.client.utils.FileUtils;
import prefs.StartupTimer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HMTP Player wrapper.
 */
public final class HmtpPlayerWrapper extends IPlayer {

    public static final String TAG = "HmtpPlayerWrapper";

    /**
     * The one native player that every delegating call goes to; it is final, so all methods act on
     * the same instance for the wrapper's lifetime.
     */
    private final HmtpNativePlayer player = new HmtpNativePlayer();

    /**
     * Held only by start() and stop(), so decoder start and destroy never run at once; the
     * setSurface and audio calls run without it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public StatusCounters getPlayerStatus() {
        return player.getStatusCounters();
    }

    @Override
    public void init() {

    }

    @Override
    public void deinit() {

    }

    @Override
    public String provider() {
        return null;
    }

    @Override
    public boolean launch(Bundle bundle, Handler callback) {
        Log.info(TAG, "launch");
        StartupTimer.mark("->handle launch=");
        // getConfig routes this key to ProfileConfig2.getInteger, which yields -1 when unset, so
        // the Integer cast and unboxing do not meet null on a fresh store.
        int enableVideoPerf = (Integer) getConfig("enableVideoPerf");
        // Socket type 1 takes the bundle's atype and type 2 its vtype, falling back to 1 and 6
        // when the extras are missing.
        PlayerConfigHelper.setSockType(1, bundle.getInt("atype", 1));
        PlayerConfigHelper.setSockType(2, bundle.getInt("vtype", 6));
        AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetworkConfig();
        network.address = bundle.getString("address");
        // Clears matching files under AcsConfig's root path before the new network settings are
        // written.
        FileUtils.deleteFilesContainingPer(AcsConfig.getRootPath());
        // getInt yields 0 for a missing aport; the internal and external audio port always get the
        // same value, and the struct takes effect natively only through nativeWriteNetwork.
        network.audioPort = network.audioExternalPort = bundle.getInt("aport");
        AcsConfigEx.nativeWriteNetwork(network);
        // Returns true at once; the join finishes later, and its outcome reaches the caller
        // through the Handler, not through this return value.
        player.joinRoomAsync(bundle, callback);
        return true;
    }

    @Override
    public void quit() {
        player.terminate();
    }

    @Override
    public void play() {

    }

    @Override
    public void stop(int trackId, String reason) {
        EmulationTransport transport = EmulationTransport.getInstance();
        if (transport != null) {
            transport.disconnectBluetooth();
        }
        // The track id and reason go to the player before closeSession, so the command is issued
        // while the session is still open.
        player.sendCommand(trackId, reason);
        player.closeSession();
    }

    @Override
    public boolean pause(boolean pause) {
        player.sendToggle(pause);
        return true;
    }

    /**
     * trackId is ignored: this toggles the stream exactly as pause does, and both always return
     * true.
     */
    @Override
    public boolean pauseByTrackId(boolean pause, int trackId) {
        player.sendToggle(pause);
        return true;
    }

    @Override
    public void reqIframe() {
        player.sendKeyFrameRequest();
    }

    @Override
    public void reqProfile(int profileId) {
        player.requestProfile(profileId);
    }

    @Override
    public void setCtrlCallback(AcsPlayer.CtrlCallback callback) {

    }

    @Override
    public void setPlayCallback(AcsPlayer.PlayCallback callback) {
        player.setPlayCallback(callback);
    }

    @Override
    public void setRecordCallback(AcsPlayer.RecordCallback callback) {
        player.setRecordCallback(callback);
    }

    @Override
    public void setConfig(String key, Object value) {
        ProfileConfig2.putSetting(key, value);
    }

    @Override
    public Object getConfig(String key) {
        return ProfileConfig2.getSetting(key);
    }

    @Override
    public MediaInfo getProfile(int profileId) {
        return player.getMediaInfo(profileId);
    }

    @Override
    public void setWndsize(int width, int height) {

    }

    /**
     * With a non-empty newCloudVersion setting, every JSON goes through sendActionMsg. Otherwise a
     * message addressed "to" usagestats.jar also goes through sendActionMsg, and an action of
     * _sdk2cloudapp posts its message string to the player queue as Message 1127, dropping it if
     * empty. Anything else goes through sendActionMsg. Example:
     * {"action":"_sdk2cloudapp","message":"hi"} with no newCloudVersion posts code 1127 carrying
     * "hi".
     */
    @Override
    public void postExtendData(JSONObject json) {
        Log.info(TAG, "postExtendData: " + json);
        String action = json.optString("action");
        // getSetting routes this key to getString, which returns an empty string when unset, so
        // the cast gets a String and isEmpty picks the branch below.
        String newCloudVersion = (String) ProfileConfig2.getSetting("newCloudVersion");
        Log.info(TAG, "postExtendData: newCloudVersion " + newCloudVersion);
        if (!TextUtils.isEmpty(newCloudVersion)) {
            sendActionMsg(json);
        } else {
            String peerName = json.optString("to");
            if (!TextUtils.isEmpty(peerName) && peerName.equals("usagestats.jar")) {
                sendActionMsg(json);
            } else if (!TextUtils.isEmpty(action) && TextUtils.equals(action, "_sdk2cloudapp")) {
                String message = json.optString("message");
                if (!TextUtils.isEmpty(message)) {
                    Message msg = Message.obtain(null, 1127, message);
                    player.postMessage(msg);
                }
            } else {
                sendActionMsg(json);
            }
        }
    }

    /**
     * Failures of any kind, including Errors, are logged and swallowed, so callers get no signal
     * that the command was not sent.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void sendActionMsg(JSONObject json) {
        try {
            String input = json.toString();
            // The length passed is the UTF-8 byte count, not the char count; for example "é" is 1
            // char but 2 bytes.
            int len = input.getBytes(StandardCharsets.UTF_8).length;
            int ret = sendCmdData(input, len);
        } catch (Throwable e) {
            Log.info(TAG, "postExtendData error:" + e.getMessage());
        }
    }

    @Override
    public int submitFile(int jobId, String src, String dst, int options) {

        return -1;
    }

    @Override
    public boolean setProfileGroup(int groupId) {
        player.setProfileGroup(groupId);
        return true;
    }

    @Override
    public void notifyFirstFrame() {
        player.OnFirstFrame();
    }

    @Override
    public void setPlayTracks(int tracks) {
        Log.info(TAG, "[setPlayTracks] trackIds " + tracks);
        player.updateStreamMode(tracks);
    }

    @Override
    public Slot slotInfo() {
        Slot slot = player.buildSlot();
        return slot;
    }

    @Override
    public void roomChatText(String json) {

    }

    @Override
    public void roomAcquireCtrl() {

    }

    @Override
    public void roomGrantCtrl(int[] users) {

    }

    @Override
    public void roomTransferAdmin(boolean quit) {

    }

    @Override
    public void roomKickOut(int[] users) {

    }

    @Override
    public int microphoneOpen(MediaInfo format) {
        return player.sendMediaInfoCommand(format);
    }

    @Override
    public int microphoneClose() {

        return 0;
    }

    @Override
    public int cameraOpen(int type, MediaInfo format) {
        return player.sendIndexedMediaInfo(type, format);
    }

    @Override
    public int cameraClose() {
        return 0;
    }

    @Override
    public int sendStream(int bufferMode, StreamSample sample) {
        return -1;
    }

    @Override
    public int sendFrame(int mediaId, FrameSample sample) {
        return -1;
    }

    @Override
    public void sendKeyEvent(AcsInput.KeySample sample) {
        player.sendKeySample(sample);
    }

    @Override
    public void sendTouchEvent(AcsInput.TouchSample sample) {
        player.sendTouchSample(sample);
    }

    @Override
    public void sendSensorEvent(AcsInput.SensorSample sample) {
        player.sendSensorSample(sample);
    }

    @Override
    public void sendJoypadSample(JoypadSample sample) {
        player.sendExtSample(sample);
    }

    @Override
    public void perfMarkTab(AcsStatistic.AcsPerf perf, int tabIndex) {
        AcsStatistic.markTick(perf, tabIndex);
        return;
    }

    @Override
    public void perfReport(int trackId, AcsStatistic.AcsPerf perf, int tick) {

    }

    /**
     * AcsCore.isAudioTrack picks trace type 1 for audio tracks and 2 for all others; seq and ts
     * are passed through unchanged.
     */
    @Override
    public void perfReport(int trackId, AcsStatistic.AcsPerf perf, long seq, long ts) {
        if (AcsCore.isAudioTrack(trackId)) {
            player.KPSetTraceInfoPerf(1, perf, seq, ts);
        } else {
            player.KPSetTraceInfoPerf(2, perf, seq, ts);
        }
    }

    /**
     * No frame sequence or timestamp is given, so the current NTP time fills both; index only
     * selects the tick that is logged, and it must be inside perf.ticks.
     */
    @Override
    public void perfDrop(int trackId, AcsStatistic.AcsPerf perf, int index) {
        Log.info(TAG, "perfDrop ACSTAB_BEFORE_DECODE = " + perf.ticks[index]);
        if (AcsCore.isAudioTrack(trackId)) {
            player.KPSetTraceInfoPerf(1, perf, Clock.currentNtpTime(), Clock.currentNtpTime());
        } else {
            player.KPSetTraceInfoPerf(2, perf, Clock.currentNtpTime(), Clock.currentNtpTime());
        }
    }

    /**
     * Stamps the slots from tabIndex through index 8 with one NTP time, so ticks needs at least 9
     * entries; tabIndex 9 or more writes nothing, and tabIndex 7 writes slots 7 and 8.
     */
    private static void fillPerfTicks(AcsStatistic.AcsPerf perf, int tabIndex) {
        long ts = Clock.currentNtpTime();
        for (int i = tabIndex; i < 9; ++i) {
            perf.ticks[i] = ts;
        }
    }

    /**
     * Keys of the JSON params that sendFile posts to the player queue.
     */
    protected static final String MSG_SEND_FILE_SRC = "src";
    protected static final String MSG_SEND_FILE_DST = "dst";
    protected static final String MSG_SEND_FILE_JOB_ID = "jobId";
    protected static final String MSG_SEND_FILE_CUSTOM_MSG = "customMsg";

    @Override
    public boolean setProtocolParams(int classNum, long key, int val) {
        // Any negative native result maps to false; zero and positive results map to true.
        if (player.KPSetProtocolParams(classNum, key, val) < 0) {
            return false;
        }
        return true;
    }

    @Override
    public KPCloudTransferDriver.KpMrightScientificValue getProtocolParams(int classNum, int type) {
        KPCloudTransferDriver.KpMrightScientificValue value =
                player.KPGetProtocolParams(classNum, type);
        return value;
    }

    @Override
    public boolean setVideoDecoder(String decoder) {
        return player.KPSetVideoDecoder(decoder);
    }

    @Override
    public void setCameraCallbackInterface(CameraCallbackInterface cameraCallbackInterface) {
        player.cameraCallback = cameraCallbackInterface;
    }

    @Override
    public int KPSetParams(String params) {
        return player.KPSetParams(params);
    }

    @Override
    public int setVideoDecodeMode(int mode) {
        return player.KPSetVideoDecodeMode(mode);
    }

    @Override
    public void DecodeModeChange(int mode) {
        Log.info(TAG, "Decode Mode Change");
        player.nativeDecodeModeChange(mode);
    }

    @Override
    public void ModeChange(int mode) {
        Log.info(TAG, "Mode Change");
        player.sendCameraSwitch(mode);
    }

    @Override
    public void SetVideoPlayFps(int fps) {
        Log.info(TAG, "SetVideoPlayFps");
        player.nativeSetVideoPlayFps(fps);
    }

    /**
     * Both view overloads set up the decoder for H264 with normal rendering; this one wraps the
     * view's SurfaceTexture in a new Surface.
     */
    public void setSurface(final TextureView surface) {
        Log.info(TAG, "setSurface ");
        player.nativeDecodeInit(new Surface(surface.getSurfaceTexture()),
                KPCloudTransferDriver.FrameType.H264.ordinal(), KPCloudTransferDriver.RenderType.normal.ordinal());
    }

    public void setSurface(SurfaceView surfaceView) {
        Log.info(TAG, "setSurface ");
        player.nativeDecodeInit(surfaceView.getHolder().getSurface(),
                KPCloudTransferDriver.FrameType.H264.ordinal(), KPCloudTransferDriver.RenderType.normal.ordinal());
    }

    /**
     * The video size is stored on the player before the decoder init, which also gets the rotation
     * and the revertOrientation flag; the native result is returned as is.
     */
    public int setSurface(Surface surface, KPCloudTransferDriver.FrameType frameType,
                          int displayRotation, int videoWidth, int videoHeight) {
        Log.info(TAG, "setSurface " + frameType.ordinal()
                + ", rotationDegrees = " + displayRotation + " width = " + videoWidth + " height = " + videoHeight);
        player.setProfileSize(videoWidth, videoHeight);
        return player.nativeDecodeInitDegree(surface,
                frameType.ordinal(), displayRotation, videoWidth, videoHeight, revertOrientation());
    }

    /**
     * An exception from the native start yields -1, and the finally block still releases the lock.
     */
    public int start() {
        int ret = 0;
        try {
            lock.lock();
            ret = player.nativeDecodeStart();
        } catch (Exception e) {
            return -1;
        } finally {
            lock.unlock();
        }
        return ret;
    }

    /**
     * Stop.
     */
    public void stop() {
        Log.info(TAG, "stop ");
        try {
            lock.lock();
            // Takes the same lock as start(); a failure is logged and not rethrown, so callers
            // cannot tell whether destroy succeeded.
            player.nativeDecodeDestory();
        } catch (Exception e) {
            Log.error(TAG, "stop failed," + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * get the decode frame num.
     *
     * @return the number of decoded frames received.
     */
    public int getDecodeFrameReceived() {
        return player.getDecodeFrameReceived();
    }

    /**
     * The flag picks between the native audio player and a separate decoder built from the same
     * config; audioStop branches on the same flag to stop the matching path.
     */
    public void audioStart(AudioPlayerConfig mAudioPlayerConfig, boolean isAudioPlayer) {
        Log.info(TAG, "audioStart , isAudioPlayer:" + isAudioPlayer);
        if (isAudioPlayer) {
            player.nativeAudioStart(mAudioPlayerConfig);
        } else {
            player.createAudioDecoder(mAudioPlayerConfig);
        }
    }

    public void audioReinit() {
        Log.info(TAG, "audioReinit");
        // Queued on the player's work handler, so it runs after work already posted there and this
        // method returns before it does.
        player.workHandler.post(player::nativeAudioReinit);
    }

    public void setAudioMuteOrNot(boolean mMuted) {
        Log.info(TAG, "setAudioMuteOrNot mMuted = " + mMuted);
        player.nativeAudioSetMute(mMuted);
    }

    public void audioStop(boolean isAudioPlayer) {
        Log.info(TAG, "audioStop , isAudioPlayer:" + isAudioPlayer);
        if (isAudioPlayer) {
            player.nativeAudioStop();
        } else {
            player.stopAudioDecoder();
        }
    }

    /**
     * Null or empty arrays are skipped without a log line; exceptions from the send are only
     * logged and the result is discarded.
     */
    public void doSendExtendData(byte[] data) {
        try {
            if (null != data && data.length > 0) {
                int ret = player.sendExtendData("", data, data.length);
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    public void doSendFile(String src, String dst, String jobId) {
        try {
            // A null argument throws NullPointerException here, which the catch below logs; an
            // empty one is only logged with all three values.
            if (!src.isEmpty() && !dst.isEmpty() && !jobId.isEmpty()) {
                player.sendFile(src, dst, jobId);
            } else {
                Log.info(TAG, "doSendFile src = " + src + ", dst = " + dst + ", jobId = " + jobId);
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    @Override
    public int sendCmdData(String cmdData, int cmdLen) {
        return player.sendCmdData("", cmdData, cmdLen);
    }

    @Override
    public int sendExtendData(byte[] extendData, int extLen) {
        int ret = player.sendExtendData("", extendData, extLen);
        return ret;
    }

    @Override
    public int sendAction(JSONObject jsonObject) {
        int ret = player.sendJson(jsonObject);
        return ret;
    }

    @Override
    public int sendVideoStream(StreamSample sample, int mode, int width, int height) {
        return player.sendVideoStream(sample, mode, width, height);
    }

    @Override
    public int sendAudioFrame(FrameSample sample) {
        return player.sendAudioFrame(sample);
    }

    /**
     * Synchronous requests post code 1128 with src, dst and jobId; asynchronous ones post 1130 and
     * also carry customMsg. In both cases the transfer runs later from the player's queue, so this
     * returns before anything is sent, and only JSON building errors are reported here.
     */
    @Override
    public void sendFile(boolean isAsync, String srcLocalFile, String dstRemoteFile, String jobId, String customMsg) {
        Log.info(TAG, String.format("[sendFile] isAsync: %s, srcLocalFile: %s, dstRemoteFile: %s, jobId: %s, customMsg: %s",
                isAsync, srcLocalFile, dstRemoteFile, jobId, customMsg));
        try {
            JSONObject params = new JSONObject();
            if (!isAsync) {
                params.put(MSG_SEND_FILE_SRC, srcLocalFile);
                params.put(MSG_SEND_FILE_DST, dstRemoteFile);
                params.put(MSG_SEND_FILE_JOB_ID, jobId);
                Message msg = Message.obtain(null, 1128, params);
                player.postMessage(msg);
            } else {
                params.put(MSG_SEND_FILE_SRC, srcLocalFile);
                params.put(MSG_SEND_FILE_DST, dstRemoteFile);
                params.put(MSG_SEND_FILE_JOB_ID, jobId);
                params.put(MSG_SEND_FILE_CUSTOM_MSG, customMsg);
                Message msg = Message.obtain(null, 1130, params);
                player.postMessage(msg);
            }
        } catch (JSONException e) {
            Log.error(TAG, "[sendFile] error -- " + e.getMessage());
        }
    }

    @Override
    public int getRtt() {
        return player.getRtt();
    }

    @Override
    public int getRecvBitRate() {
        return player.getVideoBitrate();
    }

    @Override
    public boolean getWeakNetworkStatus() {
        return player.isWeakNetwork();
    }

    @Override
    public void setAudioKeeping(boolean keep) {
        player.setAudioFlag(keep);
    }

    @Override
    public boolean getAudioKeeping() {
        return player.getAudioFlag();
    }

}
