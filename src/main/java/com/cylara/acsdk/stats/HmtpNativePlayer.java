/*
 * Runs one remote streaming session: base-class callbacks for joining, remote streams, users
 * coming online or going offline, file transfers and errors are either handled at once or turned
 * into numbered messages for the work handler, and handleMessage dispatches those ids on that
 * handler's thread. An auth response reloads the profile, then either requests media formats or
 * applies the embedded audio and video data, which leads to startPlay for each kind. Incoming
 * samples feed networkStats, whose onMediaInfo callback loops back through message 1111 to change
 * the stream profile. Every player event is wrapped in an AcsArgs, sent as message 1115 and
 * delivered to playCallback.onStatus. skipAudio, startRequested, locationPending and the two
 * MediaInfo records are state shared across these paths.
 */
package com.cylara.acsdk.stats;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.fold.FoldableStateManager;
import app.sensor.LocationControl;
import prefs.StartupTimer;
import com.telribex.client.player.TelriBexClientInternal;
import com.telribex.client.utils.CpNetUtil;
import com.huawei.kp.KPSocks5Server;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.PlayerConfigHelper;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.emulation.EmulationTransport;
import com.cylara.acsdk.media.CodecConfigHelper;
import com.cylara.utils.AppContext;
import com.cylara.utils.Base64Utils;
import com.cylara.utils.Log;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public entry point either acts directly or posts to workHandler, so the handlers in
 * handleMessage all run in order on one thread.
 */
final class HmtpNativePlayer extends ConsumerBase {
    private static final String TAG = "Consumer";

    private final StreamStateController stateController;
    private final KPSocks5Server socksServer;
    private final MediaInfo audioInfo;
    private final MediaInfo videoInfo;
    /**
     * Used only after a decoder configuration failure, as the size passed to decoder detection.
     */
    private int profileWidth;
    private int profileHeight;
    /**
     * Armed by onRspAuth and read once by message 1129; it decides whether a GPS fix is tried
     * before the base-station report.
     */
    private boolean locationPending;
    /**
     * Ensures onStartStreaming sends code 14 once per join; joinRoomAsync clears it.
     */
    private boolean startRequested;
    final StatusCounters statusCounters;
    final NetworkStats networkStats;

    /**
     * While true, remote audio samples are dropped in onRemoteAudioStream; updateStreamMode sets
     * it, and leaving, going offline or an error clears it.
     */
    boolean skipAudio;

    HmtpNativePlayer() {
        super("HmtpConsumer");
        // The controller gets this player so it can send events back through it.
        stateController = new StreamStateController(this);
        socksServer = new KPSocks5Server();
        audioInfo = new MediaInfo();
        videoInfo = new MediaInfo();
        statusCounters = new StatusCounters();
        // reportStats turns stats text into player event 20, and onMediaInfo moves profile changes
        // onto the work thread as message 1111; if there is no work handler yet, the new info is
        // dropped.
        networkStats = new NetworkStats() {
            @Override
            void reportStats(String stats) {
                HmtpNativePlayer.this.onPlayerEvent(20, stats);
            }

            @Override
            void onMediaInfo(MediaInfo info) {
                Handler handler = workHandler;
                if (handler != null) {
                    handler.sendMessage(Message.obtain(null, 1111, info));
                }
            }
        };
        skipAudio = false;
    }

    /**
     * Applies a profile chosen by NetworkStats while keeping the current video codec, profile,
     * I-frame interval, preset and qmax, so only the fields the stats chose are changed. It then
     * reports event 26 as "v,group,level"; for example, group 1 and level 3 give "v,1,3".
     */
    private void handleChangeProfile(MediaInfo info) {
        Log.info(TAG, "handleChangeProfile, profileLevel = " + networkStats.getProfileLevel());
        MediaInfo currInfo = getMediaInfo(2);
        info.codec = currInfo.codec;
        info.profile = currInfo.profile;
        info.iframeInterval = currInfo.iframeInterval;
        info.preset = currInfo.preset;
        info.qmax = currInfo.qmax;
        sendMediaInfoWithParams(info, -1, networkStats.getProfileLevel());
        onPlayerEvent(
                26,
                "v," + networkStats.getProfileGroup() + "," + networkStats.getProfileLevel());
    }

    StatusCounters getStatusCounters() {
        return statusCounters;
    }

    public void setProfileSize(int pw, int ph) {
        profileWidth = pw;
        profileHeight = ph;
        Log.info(TAG, "setProfileWH, prfWidth = " + profileWidth + ", prfHeight = " + profileHeight);
    }

    /**
     * Message 1107 runs onRoomJoined, which does nothing at present.
     */
    @Override
    protected void onJoinRoomSuccess(String connId, String joinRoomId, int errorCode) {
        super.onJoinRoomSuccess(connId, joinRoomId, errorCode);
        statusCounters.onJoinRoomStage2();
        Message msg = Message.obtain(null, 1107);
        postMessage(msg);
    }

    /**
     * The sample is recorded in the stats before it is dispatched, and notifyPlaying is called
     * again on every key frame, not only the first one.
     */
    @Override
    protected void onRemoteVideoStream(String userId, int mediaId, StreamSample sample) {
        super.onRemoteVideoStream(userId, mediaId, sample);
        networkStats.recordSample(sample);
        dispatchSample(sample.trackId, sample);
        if (sample.isKeyFrame()) {
            Log.info(TAG, "-- onRemoteVideoStream -> notifyPlaying(ACSSTA_START_PLAYING) --");
            stateController.notifyPlaying();
        }
    }

    @Override
    protected void OnFirstFrame() {
        Log.info(TAG, "[OnFirstFrame] ");
        StartupTimer.mark("->on first frame=");
        stateController.notifyFirstFrame();
        StartupTimer.finish();
    }

    /**
     * A decoder configuration failure is handled by detecting the decoder again for the profile
     * size and is not reported; all other errors go straight to playCallback.onEvent.
     */
    @Override
    protected void onVideoDecoderError(int errCode, String errMsg) {
        Log.info(TAG, "[onVideoDecoderError] : errorCode = " + errCode + ", msg = " + errMsg);
        if (errCode == ProfileConfig.KPVideoDecoderErrCode.DECODER_CONFIG_FAILED.getValue()) {
            CodecConfigHelper.detectDecoderBy(profileWidth, profileHeight);
        } else {
            playCallback.onEvent(errCode, errMsg);
        }
    }

    @Override
    protected void onRemoteAudioStream(String userId, StreamSample sample) {
        super.onRemoteAudioStream(userId, sample);
        if (!skipAudio) {
            dispatchSample(sample.trackId, sample);
        }
    }

    /**
     * A payload whose JSON has msgType goes only to EmulationTransport. Any other JSON is
     * forwarded as {"action":"cloudapp2sdk","message":<raw text>} with code 11 through message
     * 1115. Text that is not JSON ends in the catch, is logged as bytes and is not forwarded.
     */
    @Override
    protected void onRemoteExtendData(String userId, byte[] extendDataBuffer, int extendDataLen) {
        super.onRemoteExtendData(userId, extendDataBuffer, extendDataLen);

        JSONObject msgJson = new JSONObject();
        try {
            String msgs = new String(extendDataBuffer, StandardCharsets.UTF_8);
            Log.info(TAG, "[onRemoteExtendData] userId:" + userId + " packet:" + msgs);
            JSONObject objJson = new JSONObject(msgs);
            if (objJson.has("msgType")) {
                EmulationTransport resTrans = EmulationTransport.getInstance();
                if (resTrans != null) {
                    resTrans.handle(msgs);
                }
                return;
            }
            msgJson.put("action", "cloudapp2sdk");
            msgJson.put("message", msgs);
            AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
            args.code = 11;
            args.msg = msgJson.toString();
            workHandler.sendMessage(Message.obtain(null, 1115, 0, 0, args));
        } catch (JSONException e) {
            Log.error(
                    TAG,
                    "[onRemoteExtendData] userId:"
                            + userId
                            + " packet:"
                            + Arrays.toString(extendDataBuffer)
                            + " error:"
                            + e.getMessage());
        }
    }

    @Override
    protected void onLeaveRoom(int reason) {
        super.onLeaveRoom(reason);
        stateController.sendEventCode(reason);
        skipAudio = false;
    }

    /**
     * The fold monitor starts on its own thread so this callback does not wait for it; each
     * StartupTimer mark records the time of the step before it. The SOCKS proxy starts only when
     * useProxyServer allows it.
     */
    @Override
    protected void onRemoteUserOnline(String userId) {
        super.onRemoteUserOnline(userId);
        EmulationTransport resTrans = EmulationTransport.getInstance();
        if (resTrans != null) {
            resTrans.disconnectBluetooth();
        }
        StartupTimer.mark("->disconnect bluetooth=");
        new Thread(() -> FoldableStateManager.getInstance().startMonitor()).start();
        StartupTimer.mark("->start fold monitor=");
        stateController.setUrl(userId);
        if (IPlayer.useProxyServer()) {
            socksServer.start();
            StartupTimer.mark("->start fold proxy=");
        }
    }

    /**
     * Reason -2 reports event 6 with value 1011 and an empty description, so postPlayerEvent looks
     * up the text for 1011. Any other reason reports event 2 with value 110003 and the conn_broken
     * string.
     */
    @Override
    protected void onRemoteUserOffline(String userId, int reason) {
        statusCounters.reset();
        FoldableStateManager.getInstance().stopMonitor();
        super.onRemoteUserOffline(userId, reason);
        Log.info(TAG, "[onRemoteUserOffline]" + userId + "," + reason);
        if (reason == -2) {
            postPlayerEvent(6, 1011, "");
        } else {
            postPlayerEvent(
                    2,
                    110003,
                    AppContext.getContext().getString(R.string.conn_broken));
        }
        skipAudio = false;
        socksServer.stop();
    }

    /**
     * Acts only when errCode is 2 and customMsg is JSON naming funcName "createShortcut" with a
     * paramsJson object. That object gets the local file path and the action added before it is
     * posted; any other message is only logged.
     */
    @Override
    protected void onLocalFileTransferState(
            String localFilePath, String dstRemoteFileName, String customMsg, int errCode) {
        super.onLocalFileTransferState(localFilePath, dstRemoteFileName, customMsg, errCode);
        Log.info(
                TAG,
                "[onLocalFileTransferState] :dstRemoteFile"
                        + localFilePath
                        + " jobId:"
                        + dstRemoteFileName
                        + " status:"
                        + errCode
                        + ", customMsg: "
                        + customMsg);
        try {
            if (!TextUtils.isEmpty(customMsg) && errCode == 2) {
                JSONObject customMsgObj = new JSONObject(customMsg);
                String funcName = customMsgObj.optString("funcName");
                if (!TextUtils.isEmpty(funcName) && funcName.equals("createShortcut")) {
                    JSONObject paramsObj = customMsgObj.optJSONObject("paramsJson");
                    if (paramsObj != null) {
                        paramsObj.put("filename", localFilePath);
                        paramsObj.put("action", "createShortcut");
                        TelriBexClientInternal.postActionMessage(paramsObj.toString());
                    }
                }
            }
        } catch (JSONException e) {
            Log.error(
                    TAG,
                    "[onLocalFileTransferState] :dstRemoteFile"
                            + localFilePath
                            + " jobId:"
                            + dstRemoteFileName
                            + " status:"
                            + errCode
                            + " error:"
                            + e.getMessage());
        }
    }

    /**
     * Unlike onRemoteExtendData, "message" here is a nested JSON object holding funcName, jobId,
     * customMsg and status, not a string.
     */
    @Override
    protected void onSendFileTransferAsyncState(String jobId, String customMsg, int errCode) {
        super.onSendFileTransferAsyncState(jobId, customMsg, errCode);
        Log.info(
                TAG,
                "[onSendFileTransferAsyncState] jobId = "
                        + jobId
                        + ", customMsg = "
                        + customMsg
                        + ", status:"
                        + errCode);
        JSONObject data = new JSONObject();
        JSONObject msgJson = new JSONObject();
        try {
            msgJson.put("action", "cloudapp2sdk");

            data.put("funcName", "onSendFileTransferAsyncState");
            data.put("jobId", jobId);
            data.put("customMsg", customMsg);
            data.put("status", errCode);

            msgJson.put("message", data);
            AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
            args.code = 11;
            args.msg = msgJson.toString();
            Log.info(TAG, "args:" + args.toString());
            workHandler.sendMessage(Message.obtain(null, 1115, 0, 0, args));
        } catch (JSONException e) {
            Log.error(
                    TAG,
                    "[onSendFileTransferAsyncState] : jobId:"
                            + jobId
                            + " status:"
                            + errCode
                            + " error:"
                            + e.getMessage());
        }
    }

    /**
     * The flags are reset before super starts the join so that nothing from an earlier session
     * carries over.
     */
    @Override
    public void joinRoomAsync(Bundle args, Handler eventHandler) {
        Log.info(TAG, "open");
        startRequested = false;
        statusCounters.reset();
        super.joinRoomAsync(args, eventHandler);
    }

    /**
     * Message 1124 becomes postPlayerEvent(-999, 110004, errMsg) on the work thread.
     */
    @Override
    protected void onError(int errorCode, String errMsg) {
        super.onError(errorCode, errMsg);
        Log.info(TAG, "[onError]" + errorCode + "," + errMsg);
        workHandler.sendMessage(Message.obtain(null, 1124, 110004, 0, errMsg));
        skipAudio = false;
    }

    @Override
    public void leaveRoom() {
        super.leaveRoom();
        stateController.resetUrl();
        skipAudio = false;
    }

    /**
     * Returns true for every id, including ids it does not know, which are ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1101:
                onClose();
                break;
            case 1103:
                onRspAuth((JSONObject) msg.obj);
                break;
            case 1104:
                onRspAudioFormat((JSONObject) msg.obj);
                break;
            case 1105:
                onRspVideoFormat((JSONObject) msg.obj);
                break;
            case 1106:
                onReqDisplayFormat((JSONObject) msg.obj);
                break;
            case 1107:
                onRoomJoined();
                break;
            case 1108:
                onStartStreaming();
                break;
            case 1109:
                // Sends code 5 before asking for the remote video stream.
                StartupTimer.mark("->respone start streaming=");
                sendCode(5);
                Log.info(TAG, " _startStreaming -> startRemoteVideoStream ");
                startRemoteVideoStream("");
                break;
            case 1110:
                sendCode(-994);
                break;
            case 1111:
                handleChangeProfile((MediaInfo) msg.obj);
                break;
            case 1112:
                onRspError((JSONObject) msg.obj);
                break;
            case 1113:
                reportRtsaError(msg.arg1, (String) msg.obj);
                break;
            case 1115:
                playCallback.onStatus(msg.arg1, msg.arg2, (AcsPlayer.AcsArgs) msg.obj);
                break;
            case 1116:
                // Kinds 1 and 2 follow one pattern: start, notify end, or stop the local audio (1)
                // or video (2) stream together with its recording.
                startLocalAudioStream();
                startRecord(1, (JSONObject) msg.obj);
                break;
            case 1117:
                notifyRecordEnd(1);
                break;
            case 1118:
                stopLocalAudioStream();
                stopRecord(1);
                break;
            case 1119:
                startLocalVideoStream();
                startRecord(2, (JSONObject) msg.obj);
                break;
            case 1120:
                notifyRecordEnd(2);
                break;
            case 1121:
                stopLocalVideoStream();
                stopRecord(2);
                break;
            case 1122:
                sendCode(18);
                break;
            case 1124:
                postPlayerEvent(-999, msg.arg1, (String) msg.obj);
                break;
            case 1127:
                handleSendExtendData(msg);
                break;
            case 1128:
                handleSendFile(msg);
                break;
            // This is a one-shot location report posted 3000 ms after auth. When armed, it uses
            // the last known GPS fix if one exists and otherwise the base station; when not armed,
            // it reports only the base station.
            case 1129:
                if (locationPending) {
                    locationPending = false;
                    Location gps = LocationControl.getLastKnownLocation();
                    if (gps != null) {
                        AcsInputEx.reportGps(gps);
                    } else {
                        AcsInputEx.reportBaseStation();
                    }
                } else {
                    AcsInputEx.reportBaseStation();
                }
                break;
            case 1130:
                handleSendFileAsync(msg);
                break;
            case 1131:
            case 1140:
                // If "data" is missing the error is logged and onStatus still gets args0 with code
                // 11 and no msg set.
                AcsPlayer.AcsArgs args0 = new AcsPlayer.AcsArgs();
                args0.code = 11;
                try {
                    args0.msg = ((JSONObject) msg.obj).getJSONObject("data").toString();
                } catch (JSONException e) {
                    Log.error(TAG, e.toString());
                }
                playCallback.onStatus(0, 0, args0);
                break;
            case 1132:
                Log.info(TAG, "MSGID_NOTIFY_VERIFYED_TOKEN");
                sendCode(1006);
                break;
            case 1133:
                JSONObject kickcallback = (JSONObject) msg.obj;
                Log.info(TAG, "MSGID_NOTIFY_KICKOUT_ACOUNT:" + msg.obj.toString());
                // The kick-out text comes from data.message and is sent as event 6 with value
                // 1013.
                postPlayerEvent(6, 1013,
                        kickcallback.optJSONObject("data").optString("message"));
                break;
            case 1134:
                sendCode(1003);
                break;
            case 1135:
                postPlayerEvent(2, msg.arg1, (String) msg.obj);
                break;
            case 1136:
                Log.info(TAG, "MSGID_EXTRA_MESSAGE:" + msg.obj.toString());
                onPlayerEvent(11, msg.obj.toString());
                break;
            case 1137:
                Log.info(TAG, "MSGID_EXIT_CONFIRM:" + msg.toString());
                onPlayerEvent(2008, msg.obj.toString());
                break;
            case 1138:
                Log.info(TAG, "MSGID_FROM_USAGESTATS:" + msg.obj.toString());
                try {
                    // Usage-stats text is passed on unchanged as a code 11 status through message
                    // 1115.
                    AcsPlayer.AcsArgs args10 = new AcsPlayer.AcsArgs();
                    args10.code = 11;
                    args10.msg = msg.obj.toString();
                    Log.info(TAG, "args:" + args10.toString());
                    workHandler.sendMessage(Message.obtain(null, 1115, 0, 0, args10));
                } catch (Exception e) {
                    Log.info(TAG, "MSGID_EXTRA_MESSAGE:" + e.getMessage());
                }
                break;
            case 1141:
                postPlayerEvent(-1000, 100001,
                        AppContext.getContext().getString(R.string.invalid_params));
                break;
            case 1143:
                JSONObject dynamicConfig = (JSONObject) msg.obj;
                Log.info(TAG, "MSGID_RSP_DYNAMIC_CONFIG:" + msg.obj.toString());
                // Only the "data" object of the dynamic config is forwarded.
                TelriBexClientInternal.notifyDynamicConfig(dynamicConfig.optJSONObject("data"));
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The message object's string form is sent as UTF-8 bytes to user id ""; a null object sends
     * nothing.
     */
    void handleSendExtendData(Message msg) {

        Log.info(TAG, "doHmtpSendExtendData:" + msg);
        if (msg.obj != null) {
            byte[] data = msg.obj.toString().getBytes(StandardCharsets.UTF_8);
            int data_len = data.length;

            sendExtendData("", data, data_len);
        }
    }

    /**
     * src, dst and jobId must all be present, or nothing is sent and nothing is reported.
     */
    void handleSendFile(Message msg) {

        Log.info(TAG, "doHmtpSendFile:" + msg);

        try {
            JSONObject json = (JSONObject) msg.obj;
            if (json.opt("src") != null && json.opt("dst") != null && json.opt("jobId") != null) {
                sendFile(json.get("src").toString(), json.get("dst").toString(), json.get("jobId").toString());
            }
        } catch (JSONException e) {
            Log.info(TAG, "doHmtpSendFile: JSONException " + e.getMessage());
        }
    }

    /**
     * customMsg is also read with get, so if it is missing a JSONException is logged and no file
     * is sent.
     */
    void handleSendFileAsync(Message msg) {
        Log.info(TAG, "doHmtpSendFile:" + msg);
        try {
            JSONObject json = (JSONObject) msg.obj;
            if (json.opt("src") != null && json.opt("dst") != null && json.opt("jobId") != null) {
                sendFileAsync(json.get("src").toString(), json.get("dst").toString(),
                        json.get("jobId").toString(),json.get("customMsg").toString());
            }
        } catch (JSONException e) {
            Log.info(TAG, "doHmtpSendFile: JSONException " + e.getMessage());
        }
    }

    /**
     * Message 1108 runs onStartStreaming, which sends code 14 unless it was already sent since the
     * last join.
     */
    void closeIfOffline() {
        if (!isOnline() && workHandler != null) {
            workHandler.sendEmptyMessage(1108);
        }
    }

    /**
     * Unlike closeSession, this runs onClose on the calling thread instead of posting it.
     */
    void terminate() {
        Log.info(TAG, "terminate() enter");
        if (workHandler != null) {
            onClose();
        }
        Log.info(TAG, "terminate() leave");
    }

    /**
     * Posts 1101 so onClose runs on the work thread; nothing to close before a join.
     */
    void closeSession() {
        if (workHandler != null) {
            postMessage(Message.obtain(null, 1101));
        }
    }

    /**
     * An empty description is filled with nativeStatusDesc of value when value is positive, and of
     * code otherwise. For example, postPlayerEvent(6, 1011, "") looks up 1011, while sendCode(5)
     * has value 0 and looks up 5.
     */
    void postPlayerEvent(int msgArg1, int msgArg2, int code, int value, String desc) {
        AcsPlayer.AcsArgs info = new AcsPlayer.AcsArgs();
        info.code = code;
        info.value = value;
        if (TextUtils.isEmpty(desc)) {
            desc = AcsCore.nativeStatusDesc(value > 0 ? value : code);
        }
        info.msg = desc;
        workHandler.sendMessage(Message.obtain(null, 1115, msgArg1, msgArg2, info));
    }

    void postPlayerEvent(int code, int value, String desc) {
        postPlayerEvent(0, 0, code, value, desc);
    }

    /**
     * Passes value 0, so a missing description is looked up by code.
     */
    @Override
    void onPlayerEvent(int code, String desc) {
        postPlayerEvent(code, 0, desc);
    }

    void sendCode(int code) {
        postPlayerEvent(code, 0, null);
    }

    @Override
    public void sendKeyFrameRequest() {
        super.sendKeyFrameRequest();
    }

    /**
     * Any step other than 2 does nothing. Step 2 resets the stats before it reads the media info
     * to send.
     */
    void requestProfile(int step) {
        if (step == 2) {
            networkStats.reset();
            MediaInfo info = networkStats.getMediaInfo();
            Log.info(TAG, "reqProfile, profileLevel = " + networkStats.getProfileLevel());
            sendMediaInfoWithParams(info, -1, networkStats.getProfileLevel());
        }
    }

    /**
     * Returns null until a room bundle exists.
     */
    Slot buildSlot() {
        if (roomBundle == null) {
            return null;
        }
        Slot info = new Slot();
        info.token = roomBundle.getString("token");
        info.uid = roomBundle.getString("userId");
        return ProfileConfig2.fillSlotInfo(info);
    }

    @Override
    public void sendToggle(boolean bHighBitrate) {
        super.sendToggle(bHighBitrate);
        networkStats.setDisabled(bHighBitrate);
    }

    @Override
    public void sendCommand(int cmdId, String cmdArg) {
        // Code 17 is reported only while the session is online.
        super.sendCommand(cmdId, cmdArg);
        if (isOnline()) {
            sendCode(17);
        }
    }

    public void setAudioFlag(boolean audioFlag) {
        this.audioFlag = audioFlag;
    }

    public boolean getAudioFlag() {
        return audioFlag;
    }

    /**
     * 1 selects audio and any other value selects video.
     */
    MediaInfo getMediaInfo(int mediaKind) {
        return (mediaKind == 1) ? audioInfo : videoInfo;
    }

    void setProfileGroup(int profileGroup) {
        Log.info(TAG, "setProfileGroup, group = " + profileGroup);
        networkStats.setProfileGroup(profileGroup);
    }

    @Override
    NetworkStats profileStats() {
        return networkStats;
    }

    void sendCode32() {
        sendCode(32);
    }

    /**
     * skipAudio is false only for value 3. Stats adaptation is disabled when moving into streaming
     * mode and enabled when moving out of it, and is left alone if the mode does not change. The
     * old mode is read from PlayerConfigHelper; this method does not store the new value.
     */
    void updateStreamMode(int value) {
        int oldModeValue = PlayerConfigHelper.getPlayTracks();
        skipAudio = !(value == 3);

        if (AcsCore.isStreamingMode(oldModeValue) && !AcsCore.isStreamingMode(value)) {
            networkStats.setDisabled(false);
        } else if (!AcsCore.isStreamingMode(oldModeValue) && AcsCore.isStreamingMode(value)) {
            networkStats.setDisabled(true);
        }
    }

    void reportRtsaError(int code, String desc) {
        if (TextUtils.isEmpty(desc)) {
            // A missing description is replaced by the rtsa_error string, and the event is sent
            // with code -989.
            desc = AppContext.getContext().getString(R.string.rtsa_error);
        }
        postPlayerEvent(-989, code, desc);
    }

    void onRoomJoined() {
    }

    void onStartStreaming() {
        if (startRequested) {
            return;
        }
        // The flag is set before the code is sent, so repeated 1108 messages after a close report
        // code 14 only once.
        startRequested = true;
        sendCode(14);
    }

    /**
     * Leaves the room first. It then removes pending messages so that late responses, the location
     * report and profile changes cannot run after the close. Next it stops playback and recording
     * for both kinds, and it ends by posting 1108.
     */
    void onClose() {
        Log.info(TAG, "-----onClose start-----");
        leaveRoom();
        workHandler.removeMessages(1124);
        workHandler.removeMessages(1103);
        workHandler.removeMessages(1104);
        workHandler.removeMessages(1105);
        workHandler.removeMessages(1125);
        workHandler.removeMessages(1126);
        workHandler.removeMessages(1129);
        workHandler.removeMessages(1111);
        stopPlay(1);
        stopPlay(2);
        stopRecord(1);
        stopRecord(2);
        workHandler.sendEmptyMessage(1108);
        Log.info(TAG, "-----onClose end-----");
    }

    /**
     * If reading "data" throws, jsonRsp is still the outer response and the checks below run on
     * it. profileJson may be a Base64 string holding JSON or a JSON object.
     */
    void onRspAuth(JSONObject jsonRsp) {
        try {
            StartupTimer.mark("->response auth=");
            JSONObject body = jsonRsp.getJSONObject("data");
            jsonRsp = body;

            ProfileConfig2.putSetting("newCloudVersion", body.optString("version"));

            JSONObject rtas = body.optJSONObject("rtsa");
            if (rtas != null) {
                ProfileConfig2.setP2pMode(rtas.optBoolean("p2pMode"));
            }

            Object profileJson = body.opt("profileJson");
            if (profileJson instanceof String) {
                ProfileConfig2.reloadProfile(new JSONObject(new String(Base64Utils.decodeBase64((String) profileJson))));
            } else {
                ProfileConfig2.reloadProfile((JSONObject) profileJson);
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
        // With no embedded media data, the client asks for formats: first profile 1, then the
        // stats-chosen info, with network type 1 on Wi-Fi and 2 otherwise.
        if (!jsonRsp.has("videoData") && !jsonRsp.has("audioData")) {
            sendMediaInfo(ProfileConfig2.createProfile(1));
            MediaInfo info = networkStats.getMediaInfo();
            Log.info(TAG, "----onRspAuth, profileLevel = " + networkStats.getProfileLevel() + "-----");
            sendMediaInfoFull(info, -1, networkStats.getProfileLevel(), CpNetUtil.isWifiConnected() ? 1 : 2);
            StartupTimer.mark("->request video format=");
        }
        try {
            // Embedded data is wrapped as {"data":...} so the usual format handlers can read it.
            if (jsonRsp.has("videoData")) {
                JSONObject videoData = new JSONObject();
                videoData.put("data", jsonRsp.optJSONObject("videoData"));
                Log.info(TAG, "----onRspAuth, deal video Data " + videoData);
                onRspVideoFormat(videoData);
                StartupTimer.mark("->handle video data=");
            }

            if (jsonRsp.has("audioData")) {
                JSONObject audioData = new JSONObject();
                audioData.put("data", jsonRsp.optJSONObject("audioData"));
                Log.info(TAG, "----onRspAuth, deal audio Data " + audioData);
                onRspAudioFormat(audioData);
                StartupTimer.mark("->handle audio data=");
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
        // Arms the one-shot location report that message 1129 delivers 3000 ms later.
        locationPending = true;
        sendCloseRequest();
        workHandler.sendEmptyMessageDelayed(1129, 3000);
    }

    void onRspAudioFormat(JSONObject jsonRsp) {
        try {
            JSONObject data = jsonRsp.getJSONObject("data");
            int error = data.getInt("error");
            // Any error value other than 1000 is forwarded as a code and stops audio setup.
            if (error != 1000) {
                sendCode(error);
                return;
            }
            audioInfo.readFromJson(1, data);
            statusCounters.onRspFormatStage4();
            startPlay(1, audioInfo);
            stateController.checkReady();
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * Returns true only when both dimensions match exactly; the caller passes them already sorted
     * as min and max.
     */
    boolean isSameResolution(int oldWidth, int oldHeight, int newWidth, int newHeight) {
        Log.info(TAG, "old Width:" + oldWidth + "old Height:" + oldHeight + "new Width:" + newWidth + "new Height:" + newHeight);
        if ((newWidth == oldWidth) && (newHeight == oldHeight)) {
            return true;
        }
        return false;
    }

    void onRspVideoFormat(JSONObject jsonRsp) {
        try {
            JSONObject data = jsonRsp.getJSONObject("data");
            int error = data.getInt("error");
            if (error != 1000) {
                sendCode(error);
                return;
            }
            // The old size is captured before readFromJson overwrites videoInfo. Comparing the
            // short side with the short side and the long side with the long side makes 1920x1080
            // and 1080x1920 count as the same size, so rotation alone does not restart the player.
            int oldMinWidth = Math.min(videoInfo.width, videoInfo.height);
            int oldMaxWidth = Math.max(videoInfo.width, videoInfo.height);

            int newMinWidth = Math.min(data.getInt("width"), data.getInt("height"));
            int newMaxWidth = Math.max(data.getInt("width"), data.getInt("height"));

            videoInfo.readFromJson(2, data);
            statusCounters.onRspFormatStage5();
            if (!isSameResolution(oldMinWidth, oldMaxWidth, newMinWidth, newMaxWidth)) {
                secondPlayInited = false;
            }
            // The video player is started only on the first format or after the size changed.
            if (!secondPlayInited) {
                // codec 32 is HEVC
                PlayerConfigHelper.setUseHevc(videoInfo.codec == 32);
                startPlay(2, videoInfo);
            }
            stateController.onIdle();
            callbackHandler.sendEmptyMessage(1008);

            JSONObject videoDesc = new JSONObject();
            // Event 2001 carries
            // {"player":{"profile":{"video":"codec,width,height,fps,profile,bitrate"}}}.
            videoDesc.put("video",
                    videoInfo.codec + "," +
                            videoInfo.width + "," +
                            videoInfo.height + "," +
                            videoInfo.fps + "," +
                            videoInfo.profile + "," +
                            videoInfo.bitrate);
            JSONObject profileDesc = new JSONObject();
            profileDesc.put("profile", videoDesc);
            JSONObject streamDesc = new JSONObject();
            streamDesc.put("player", profileDesc);

            Log.info(TAG, "onRspVideoFormatvideo", videoInfo.codec + "," +
                    videoInfo.width + "," +
                    videoInfo.height + "," +
                    videoInfo.fps + "," +
                    videoInfo.profile + "," +
                    videoInfo.bitrate);
            onPlayerEvent(2001, streamDesc.toString());

        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    void onReqDisplayFormat(JSONObject jsonRsp) {
        try {
            // Only the orientation is taken from the parsed info. qmax is set to -1, and a
            // rotation of 0 or less leaves the peer rotation unchanged.
            MediaInfo info = new MediaInfo().readFromJson(2, jsonRsp.getJSONObject("data"));
            videoInfo.orientation = info.orientation;
            videoInfo.qmax = -1;
            int rotation = jsonRsp.getJSONObject("data").getInt("rotation");
            if (rotation > 0) {
                PlayerConfigHelper.setPeerDisplayRotation(rotation);
            }
            Log.info("AcsPlayerDaemon", "onReqDisplayForamt orientation = " + videoInfo.orientation + ", rotation = " + rotation);
            sendCode(10);
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * Reports the server error as event 6 with its code and message, then posts 1108 if the
     * session is offline.
     */
    void onRspError(JSONObject jsonRsp) {
        try {
            JSONObject data = jsonRsp.getJSONObject("data");
            postPlayerEvent(6, data.getInt("code"), data.optString("message"));
            closeIfOffline();
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }
}
