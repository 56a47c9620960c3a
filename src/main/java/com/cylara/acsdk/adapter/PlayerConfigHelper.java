/*
 * Static helpers that store and fetch named settings on whatever IPlayer.player() returns, so for
 * AcsSdkPlayer they pass through its setConfig and getConfig. The setters box their arguments into
 * the player's Object-valued config under fixed string keys. The getters cast the stored Object
 * back to int or String, so a key that was never set or holds another type throws at the cast.
 * setSockType picks the audio or video key from the media type. wrapOrientation packs the stored
 * peer display rotation together with a MediaInfo orientation into one int.
 */
package com.cylara.acsdk.adapter;

import android.graphics.Point;

import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.utils.Log;

import org.json.JSONObject;

public abstract class PlayerConfigHelper extends IPlayer {

  public static void setSockType(int type, int sockType) {
    // AcsCore decides whether the type is audio or video; a type that is neither is dropped
    // without a config write or a log.
    if (AcsCore.isAudio(type)) {
      IPlayer.player().setConfig("audioSockType", sockType);
    } else if (AcsCore.isVideo(type)) {
      IPlayer.player().setConfig("videoSockType", sockType);
    }
  }

  public static void setFrameAspect(int frameAspect) {
    Log.info("IPlayerEx", "frameAspect  value = "+ frameAspect);
    IPlayer.player().setConfig("frameAspect", frameAspect);
  }

  public static void setFrameAspectSize(int width, int height) {
    Point p = new Point(width, height);
    Log.info("IPlayerEx", "frameAspect  width = "+ width + ",height = " + height);
    // The width and height are turned into one aspect code, which then goes through setFrameAspect
    // and is logged a second time.
    setFrameAspect(MediaInfo.translateFrameAspect(p.x, p.y));
  }

  public static int getFrameAspect() {
    // Casting from Object unboxes an Integer, so an unset key throws NullPointerException here
    // instead of returning a default.
    return (int) IPlayer.player().getConfig("frameAspect");
  }

  public static void setNetworkType(int type) {
    IPlayer.player().setConfig("networkType", type);
  }

  public static void setDevType(String devType) {
    IPlayer.player().setConfig("devType", devType);
  }

  public static void setTraceId(String traceId) {
    IPlayer.player().setConfig("traceId", traceId);
  }

  public static String getBoxId() {
    // A null stored value comes back as null here, but a value that is not a String throws
    // ClassCastException.
    return (String) IPlayer.player().getConfig("boxid");
  }

  public static void setVencType(int type) {
    IPlayer.player().setConfig("vencType", type);
  }

  public static void setExtraUserAgent(JSONObject obj) {
    IPlayer.player().setConfig("extraUserAgent", obj);
  }

  public static void setEnableAudioPerf(int perfId) {
    IPlayer.player().setConfig("enableAudioPerf", perfId);
  }

  public static void setEnableVideoPerf(int perfId) {
    IPlayer.player().setConfig("enableVideoPerf", perfId);
  }

  public static void setUseHevc(boolean fg) {
    IPlayer.player().setConfig("useHEVC", fg);
  }

  public static void setDefaultProfileGroup(int profileGroup) {
    IPlayer.player().setConfig("defaultProfileGroup", profileGroup);
  }

  public static int getPlayTracks() {
    return (int)IPlayer.player().getConfig("playTracks");
  }

  public static int getPeerDisplayRotation() {
    return (int)IPlayer.player().getConfig("peerDisplayRotation");
  }

  public static void setPeerDisplayRotation(int rotation) {
    IPlayer.player().setConfig("peerDisplayRotation", rotation);
  }

  public static int wrapOrientation(MediaInfo mi) {
    int rotation = PlayerConfigHelper.getPeerDisplayRotation();
    // The qmax logged here is the old value, before the line below overwrites it.
    Log.info("AcsPlayerDaemon","wrapOrientation rotation =  " + rotation + ", orientation = " + mi.orientation + ", qmax = " + mi.qmax);
    // The low byte holds the orientation and the next byte holds the rotation, and all higher bits
    // are discarded. For example, orientation 0x1234 with rotation 1 gives 0x34 | 0x100 = 0x134,
    // while rotation 270 (0x10E) keeps only 0x0E00. The caller's MediaInfo is changed in place,
    // and the method returns the same value.
    mi.qmax = (mi.orientation & 0xff) | ((rotation << 8) & 0xFF00);
    return mi.qmax;
  }

  public static void setEncodeType(int encodeType) {
    IPlayer.player().setConfig("encodeType", encodeType);
  }

  public static int getEncodeType() {
    // Like the other int getters, this throws if the key was never set.
    return (int) IPlayer.player().getConfig("encodeType");
  }

  public static void setVfrmType(int type) {
    IPlayer.player().setConfig("vfrmType", type);
  }

  public static int getVfrmType() {
    return (int)IPlayer.player().getConfig("vfrmType");
  }

  public static void setAsamInv(int invSize) {
    IPlayer.player().setConfig("asamInv", invSize);
  }

  public static int getAsamInv() {
    return (int)IPlayer.player().getConfig("asamInv");
  }

  public static void setAsamRate(int kbit) {
    IPlayer.player().setConfig("asamRate", kbit);
  }

  public static int getAsamRate() {
    return (int)IPlayer.player().getConfig("asamRate");
  }

  public static void setAchCount(int achCount) {
    IPlayer.player().setConfig("achCount", achCount);
  }

  public static int getAchCount() {
    return (int)IPlayer.player().getConfig("achCount");
  }

  public static void setAudioEncodeType(int type) {
    IPlayer.player().setConfig("audioEncodeType", type);
  }

  public static int getAudioEncodeType() {
    return (int)IPlayer.player().getConfig("audioEncodeType");
  }

  public static void setAbufSize(int bufSize) {
    IPlayer.player().setConfig("abufSize", bufSize);
  }

  public static void setHbParam(int hbParam) {
    IPlayer.player().setConfig("hbParam", hbParam);
  }

  public static int getHbParam() {
    return (int)IPlayer.player().getConfig("hbParam");
  }

  public static void setSensorInterval(int value) {
    IPlayer.player().setConfig("sensorInterval", value);
  }

  public static int getSensorInterval() {
    return (int)IPlayer.player().getConfig("sensorInterval");
  }

  public static void setTouchInputMethod(int value) {
    IPlayer.player().setConfig("touchInputMethod", value);
  }

  public static int getTouchInputMethod() {
    return (int)IPlayer.player().getConfig("touchInputMethod");
  }

}
