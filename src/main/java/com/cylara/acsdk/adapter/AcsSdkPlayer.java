/*
 * Adapts the abstract IPlayer contract onto the native ACSDK player. Lifecycle (init, deinit) and
 * callback registration go through one owned AcsPlayer instance, while launch, playback control,
 * room control, media capture and input forward to static native entry points on AcsPlayer,
 * AcsConfigEx, AcsInputEx and AcsStatistic. Configuration is split: the "inputIdle" key goes
 * straight to the native player, and every other key goes to AcsConfigEx, which also serves reads.
 * Extended data from JSON objects and from raw bytes all leaves through AcsPlayer.postExtendData
 * as a string. The audio-keeping flag is held only on the Java side.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.os.Handler;

import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.record.CameraCallbackInterface;
import com.cylara.utils.Log;

import prefs.SdkCore;

import org.json.JSONObject;

final class AcsSdkPlayer extends IPlayer {
  /**
   * Set and read only through setAudioKeeping and getAudioKeeping; it starts as false and never
   * reaches the native side.
   */
  boolean audioKeeping;
  /**
   * Created with the adapter and used for init, deinit and callback registration, whereas the
   * other calls go to static methods.
   */
  private final AcsPlayer player = new AcsPlayer();
  @Override protected void init() {
    player.nativeInit();
  }

  @Override protected void deinit() {
    player.nativeDeinit();
  }

  @Override public String provider() {
    return "ACSDK";
  }

  @Override public void setCameraCallbackInterface(CameraCallbackInterface cci) {
  }

  @Override public boolean setProtocolParams(int i, long pro, int pro_rts_rtt_count) {
    return false;
  }

  @Override public KPCloudTransferDriver.KpMrightScientificValue getProtocolParams(int i, int pro) {
    return null;
  }

  @Override public boolean setVideoDecoder(String encoder) {
    return false;
  }

  @Override public int setVideoDecodeMode(int videoDecodeMode) {
    return 1;
  }

  @Override public int KPSetParams(String appInfo) {
    return 1;
  }

  @Override public boolean launch(Bundle param, Handler handler) {
    // Input is reset and made controllable before the native launch, so input sent during startup
    // is accepted.
    AcsInputEx.nativeReset(0, 0);
    AcsInputEx.setControllable(true);
    SdkCore.getPerfFlags().getMediaPermissions();
    // Socket types are stored before nativeLaunch reads the configuration; a bundle without
    // "atype" or "vtype" gets 1 and 6.
    AcsConfigEx.setSockType(1, param.getInt("atype", 1));
    AcsConfigEx.setSockType(2, param.getInt("vtype", 6));
    return AcsPlayer.nativeLaunch(param);
  }

  @Override public void quit() {
    AcsPlayer.nativeQuit();
  }

  @Override public void play() {
    AcsPlayer.reqDefaultProfile();
  }

  @Override public void stop(int error, String reason) {
    AcsPlayer.nativeStop(error, reason);
  }

  @Override public boolean pause(boolean pause) {
    return AcsPlayer.nativePause(pause);
  }

  @Override public boolean pauseByTrackId( boolean pause, int playTracks) {
    return AcsPlayer.nativePauseByTrackId(pause, playTracks);
  }

  @Override public void reqIframe() {
    AcsPlayer.nativeRequestIframe();
  }

  @Override public void reqProfile(int profile) {
    AcsPlayer.nativeReqProfile(profile);
  }

  @Override public void setCtrlCallback(AcsPlayer.CtrlCallback handler) {
    player.setCtrlCallback(handler);
  }

  @Override public void setPlayCallback(AcsPlayer.PlayCallback p) {
    player.setPlayCallback(p);
  }

  @Override public void setRecordCallback(AcsPlayer.RecordCallback handler) {
    player.setRecordCallback(handler);
  }

  @Override public void setConfig(String key, Object value) {
    switch (key) {
      case "inputIdle":
        // The value is unboxed from Object, so anything other than an Integer throws
        // ClassCastException, and null throws NullPointerException.
        AcsPlayer.nativeSetInputIdle((int) value);
        break;
      default:
        // Keys other than "inputIdle", including those written by PlayerConfigHelper, end up in
        // AcsConfigEx.
        AcsConfigEx.setConfigValue(key, value);
        break;
    }
  }

  @Override public Object getConfig(String key) {
    return AcsConfigEx.getConfigValue(key);
  }

  @Override public MediaInfo getProfile(int profile) {
    MediaInfo media = AcsConfigEx.nativeReadProfile(profile);
    return media;
  }

  @Override public void setWndsize(int width, int height) {
    AcsPlayer.nativeSetWndsize(width, height);
  }

  @Override public void postExtendData(JSONObject json) {
    // The JSON is sent as its string form, so a null argument throws before anything reaches the
    // native side.
    AcsPlayer.postExtendData(json.toString());
  }

  @Override public int submitFile(int type, String file, String md5, int size) {
    return AcsPlayer.nativeSubmitFile(type, file, md5, size);
  }

  @Override public boolean setProfileGroup(int group) {
    return AcsConfigEx.nativeSetProfileGroup(group);
  }

  @Override
  public void notifyFirstFrame() {
    AcsPlayer.nativeNotifyFirstFrame();
  }

  @Override public void setPlayTracks(int playTracks) {
  }

  @Override public Slot slotInfo() {
    return AcsPlayer.nativeSlotinfo();
  }

  @Override public void roomChatText(String text) {
    AcsPlayer.roomChatText(text);
  }

  @Override public void roomAcquireCtrl() {
    AcsPlayer.nativeRoomAcquireCtrl();
  }

  @Override public void roomGrantCtrl(int[] grantees) {
    AcsPlayer.nativeRoomGrantCtrl(grantees);
  }

  @Override public void roomTransferAdmin(boolean end) {
    AcsPlayer.nativeRoomTransferAdmin(end);
  }

  @Override public void roomKickOut(int[] victims) {
    AcsPlayer.nativeRoomKickOut(victims);
  }

  /**
   * The microphone permission flag comes from the perf flags, not from the caller.
   */
  @Override public int microphoneOpen(MediaInfo media) {
    // The flag is read again on every call, so a change to the perf flags applies to the next
    // open.
    return AcsPlayer.nativeMicrophoneOpen(media, SdkCore.getPerfFlags().getMediaPermissions().microphone);
  }

  @Override public int microphoneClose() {
    return AcsPlayer.nativeMicrophoneClose();
  }

  /**
   * The camera permission flag comes from the perf flags, like the microphone flag.
   */
  @Override public int cameraOpen(int index, MediaInfo media) {
    // As with the microphone, the caller cannot override the camera permission.
    return AcsPlayer.nativeCameraOpen(index, media, SdkCore.getPerfFlags().getMediaPermissions().camera);
  }

  @Override public int cameraClose() {
    return AcsPlayer.nativeCameraClose();
  }

  @Override public int sendStream(int length, StreamSample sample) {
    return AcsPlayer.nativeSendStream(length, sample);
  }

  @Override public int sendFrame(int length, FrameSample sample) {
    return 0;
  }

  @Override public void sendKeyEvent(AcsInput.KeySample sample) {
    AcsInputEx.nativeHandleKeyEvent(sample);
  }

  @Override public void sendTouchEvent(AcsInput.TouchSample sample) {
    AcsInputEx.nativeHandleTouchEvent(sample);
  }

  @Override public void sendSensorEvent(AcsInput.SensorSample sample) {
    AcsInputEx.nativeHandleSensorEvent(sample);
  }

  @Override public void sendJoypadSample(JoypadSample c) {
  }

  @Override public void perfMarkTab(AcsStatistic.AcsPerf index, int tick) {
    AcsStatistic.markTick(index, tick);
  }

  @Override public void perfReport(int tab, AcsStatistic.AcsPerf report, int tick) {
    AcsStatistic.reportTicks(tab, report, tick);
  }

  @Override public void perfReport(int tab, AcsStatistic.AcsPerf report, long count, long nanos) {
  }

  @Override public void perfDrop(int index, AcsStatistic.AcsPerf dropped, int tick) {
    AcsStatistic.recordDrop(index, dropped, tick);
  }

  @Override public int sendCmdData(String data, int sample) {
    return 0;
  }

  @Override public int sendExtendData(byte[] sample, int record) {
    // ISO-8859-1 maps each byte to exactly one char, so the first record bytes keep their values
    // in the string; a record larger than sample.length throws IndexOutOfBoundsException. The
    // method returns 0 whatever the native side does.
    AcsPlayer.postExtendData(new String(sample, 0, record, java.nio.charset.StandardCharsets.ISO_8859_1));
    return 0;
  }

  @Override public int sendAction(JSONObject action) {
    // Actions share the extended-data channel with postExtendData and sendExtendData, so the
    // receiver sees only a JSON string.
    AcsPlayer.postExtendData(action.toString());
    return 0;
  }

  @Override public int sendVideoStream(StreamSample sample, int length, int inputType, int frameId) {
    return 0;
  }

  @Override public int sendAudioFrame(FrameSample sample) {
    return 0;
  }

  @Override public void sendFile(boolean upload, String filepath, String md5, String tag, String internalPath) {
  }

  @Override public int getRtt() {
    return 0;
  }

  @Override public int getRecvBitRate() {
    return 0;
  }

  @Override public boolean getWeakNetworkStatus() {
    return false;
  }

  @Override public void setAudioKeeping(boolean fg) {
    // Only this field changes; no native call is made.
    audioKeeping = fg;
  }

  @Override public boolean getAudioKeeping() {
    return audioKeeping;
  }

  @Override public void DecodeModeChange(int mode) {
    // Only logs; the mode value is not passed on.
    Log.info("CPLog","Decode Mode Change");
  }

  @Override public void SetVideoPlayFps(int fps) {
    Log.info("CPLog","SetVideoPlayFps");
  }

  @Override public void ModeChange(int mode) {
    Log.info("CPLog","Mode Change");
  }

}
