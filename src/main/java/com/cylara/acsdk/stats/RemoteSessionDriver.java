/*
 * Runs one remote streaming session on top of the KP cloud transfer driver: it joins a room,
 * authenticates with the remote peer, turns incoming JSON commands into Handler messages, and
 * sends JSON control messages and binary input samples back. Remote commands arrive through
 * onRemoteCommandPacket, go to dispatchMessage, and are looked up by their "action" in
 * commandHandlers; most handlers only post a numbered Message to workHandler, which delivers it to
 * this object's Handler.Callback on the callback looper. When the remote user comes online, an
 * auth request is sent at once and an expiry timer resends it on later ticks until an "_auth"
 * reply cancels the timer. If the timer runs out first, event 1004 is raised. Transport statistics
 * are cached in fields that the getters read, and they are forwarded to TelriBexClientInternal.
 */
package com.cylara.acsdk.stats;

import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.telribex.client.player.TelriBexClientInternal;
import com.telribex.client.utils.CpNetUtil;
import com.huawei.kp.KPClientStat;
import com.huawei.kp.KPCloudStat;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.JoypadSample;
import com.cylara.acsdk.adapter.PlayerConfigHelper;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.ActionHandler;
import com.cylara.acsdk.media.record.CameraCallbackInterface;
import com.cylara.utils.Log;
import prefs.StartupTimer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class RemoteSessionDriver extends KPCloudTransferDriver implements Handler.Callback {
   /**
    * Maps an action name from a remote JSON command to the ActionHandler that runs it; filled once
    * by registerHandlers and read by dispatchMessage.
    */
   final Map commandHandlers = new HashMap();
   Handler callbackHandler;
   /**
    * Built by joinRoomAsync on the callback handler's looper with this object as its callback, so
    * every message posted here is handled on that looper's thread.
    */
   Handler workHandler;
   /**
    * Kept as passed to joinRoomAsync.
    */
   Bundle roomBundle;
   int videoBitrate;
   int videoFps;
   int rtt;
   boolean weakNetwork;
   boolean audioFlag;
   public CameraCallbackInterface cameraCallback;
   /**
    * Reused for every outgoing input sample of its kind, so each sender clears it first; capacity
    * caps the size of one serialized sample plus its two-byte leading value.
    */
   final ByteBuffer keyBuffer = ByteBuffer.allocate(128);
   final ByteBuffer touchBuffer = ByteBuffer.allocate(256);
   final ByteBuffer sensorBuffer = ByteBuffer.allocate(256);
   /**
    * 34 bytes leaves 32 after the two-byte leading value for JoypadSample.writeToBuffer.
    */
   final ByteBuffer extSampleBuffer = ByteBuffer.allocate(34);
   private CountDownTimer expiredTimer;
   /**
    * Set before each timer start so that the first tick, which comes right after the auth request
    * onRemoteUserOnline already sent, does not send a second one.
    */
   private boolean firstTick;
   /**
    * Length of the auth window in seconds; 4 gives a 4000 ms countdown with a tick every 1000 ms.
    */
   private int expireSeconds = 4;
   /**
    * Read once at construction, and only when the camera is enabled; 0 makes the camera handlers
    * also call cameraCallback directly.
    */
   private int cameraCount = 0;
   /**
    * The last auth message built by requestAuth; it is overwritten on every call.
    */
   private JSONObject authPayload;
   /**
    * Fallback for getHeartbeatTimeoutMs when the configured value is not positive or cannot be
    * read.
    */
   private int defaultHeartbeatMs = 3000;
   /**
    * Statistics sink whose callbacks feed this driver: reports become player event 20, and media
    * info is posted as message 1111.
    */
   final NetworkStats infoCallback = new NetworkStats() {
      @Override
      void reportStats(String type) {
         RemoteSessionDriver.this.onPlayerEvent(20, type);
      }

      @Override
      void onMediaInfo(MediaInfo info) {
         // Media info that arrives before joinRoomAsync has created workHandler is dropped rather
         // than queued.
         if (RemoteSessionDriver.this.workHandler != null) {
            RemoteSessionDriver.this.workHandler.sendMessage(Message.obtain(null, 1111, info));
         }

      }
   };

   abstract void onPlayerEvent(int type, String msg);

   /** The statistics that setProfileGroup and the stream samples feed. */
   abstract NetworkStats profileStats();

   /**
    * Field initializers run before this body, so commandHandlers already exists when
    * registerHandlers fills it.
    */
   RemoteSessionDriver(String tag) {
      super(tag);
      this.registerHandlers();
      // Binary samples are written big-endian, so the two-byte leading value and serialized fields
      // go out in network byte order.
      this.keyBuffer.order(ByteOrder.BIG_ENDIAN);
      this.touchBuffer.order(ByteOrder.BIG_ENDIAN);
      this.sensorBuffer.order(ByteOrder.BIG_ENDIAN);
      this.extSampleBuffer.order(ByteOrder.BIG_ENDIAN);
   }

   /**
    * Sends the device's android.os.Build properties to the remote side as a
    * "fingerprint-systemProperties" ext message, keyed by the matching system property names.
    */
   private void sendFingerprints() {
      Log.info(this.TAG, "sendFingerprints start");
      JSONObject jObj = new JSONObject();
      JSONObject result = new JSONObject();

      try {
         jObj.put("ro.build.fingerprint", Build.FINGERPRINT);
         jObj.put("ro.product.brand", Build.BRAND);
         jObj.put("ro.product.name", Build.PRODUCT);
         jObj.put("ro.product.device", Build.DEVICE);
         jObj.put("ro.build.version.release", Build.VERSION.RELEASE);
         jObj.put("ro.build.id", Build.ID);
         jObj.put("ro.build.version.incremental", Build.VERSION.INCREMENTAL);
         jObj.put("ro.build.type", Build.TYPE);
         jObj.put("ro.build.tags", Build.TAGS);
         jObj.put("ro.product.model", Build.MODEL);
         jObj.put("ro.product.manufacturer", Build.MANUFACTURER);
         jObj.put("ro.build.version.security_patch", Build.VERSION.SECURITY_PATCH);
         jObj.put("ro.build.display.id", Build.DISPLAY);
         jObj.put("ro.product.board", Build.BOARD);
         jObj.put("ro.bootloader", Build.BOOTLOADER);
         jObj.put("ro.hardware", Build.HARDWARE);
         // The ABI arrays are joined with commas, so for example {"arm64-v8a","armeabi-v7a"}
         // becomes "arm64-v8a,armeabi-v7a".
         jObj.put("ro.product.cpu.abilist", String.join(",", Build.SUPPORTED_ABIS));
         jObj.put("ro.product.cpu.abilist32", String.join(",", Build.SUPPORTED_32_BIT_ABIS));
         jObj.put("ro.product.cpu.abilist64", String.join(",", Build.SUPPORTED_64_BIT_ABIS));
         jObj.put("ro.build.version.base_os", Build.VERSION.BASE_OS);
         jObj.put("ro.build.version.codename", Build.VERSION.CODENAME);

         result.put("funcName", "fingerprint-systemProperties");
         result.put("resultJson", jObj);
      } catch (JSONException e) {
         Log.error(this.TAG, "sendFingerprints error: " + e.getMessage());
      }

      // Runs even after a JSONException, so a partly filled or empty result is still sent.
      TelriBexClientInternal.sendExtMessage(result.toString(), (String)null);
      Log.info(this.TAG, "sendFingerprints success: " + result);
   }

   /**
    * Starts a fresh countdown that resends auth on each tick after the first and gives up with
    * event 1004 when it ends.
    */
   private void startExpiredTimer() {
      Log.info(this.TAG, "ExpiredTimer init");
      // Cancels any running timer first so two countdowns never resend auth side by side.
      this.cancelExpiredTimer();
      // The int product is widened to long only after multiplying; with expireSeconds at 4 this
      // gives 4000 ms.
      long initExpiredTimer = this.expireSeconds * 1000;
      this.firstTick = true;
      Log.info(this.TAG, "initExpiredTimer = " + initExpiredTimer);
      this.expiredTimer = new CountDownTimer(initExpiredTimer, 1000L) {
         public void onTick(long millisUntilFinished) {
            if (RemoteSessionDriver.this.firstTick) {
               RemoteSessionDriver.this.firstTick = false;
               Log.info(RemoteSessionDriver.this.TAG, "ExpiredTimer: onTick first  ");
            } else {
               // The resend runs on workHandler, the same thread as the posted cancel from
               // dispatchMessage, so the cancel and the resends are handled one at a time in
               // order.
               RemoteSessionDriver.this.workHandler.post(() -> {
                  Log.info(RemoteSessionDriver.this.TAG, "ExpiredTimer: onTick  ");
                  RemoteSessionDriver.this.requestAuth(new JSONObject());
               });
            }

         }

         public void onFinish() {
            Log.info(RemoteSessionDriver.this.TAG, "ExpiredTimer: onFinish  ");
            // Reports that the token window has run out; the countdown has ended at this point, so
            // the cancel only stops the timer.
            this.cancel();
            RemoteSessionDriver.this.onPlayerEvent(1004, "Token Invalid ");
         }
      };
      this.expiredTimer.start();
   }

   private void cancelExpiredTimer() {
      if (this.expiredTimer != null) {
         Log.info(this.TAG, "ExpiredTimer cancel");
         this.expiredTimer.cancel();
         this.expiredTimer = null;
      }

   }

   /**
    * Fills commandHandlers once from the constructor; the camera count is sampled here, so cameras
    * that appear later are not counted.
    */
   final void registerHandlers() {
      if (IPlayer.getCameraEnable()) {
         this.cameraCount = Camera.getNumberOfCameras();
      }

      // Each handler only forwards the command object to workHandler under its own message code,
      // so the work runs on the looper thread and not on the transport callback thread.
      this.commandHandlers.put("_auth", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1103, data));
      });
      this.commandHandlers.put("_audioFormat", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1104, data));
      });
      this.commandHandlers.put("_videoFormat", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1105, data));
      });
      this.commandHandlers.put("displayFormat", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1106, data));
      });
      this.commandHandlers.put("_startStreaming", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1109, data));
      });
      this.commandHandlers.put("stopStreaming", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1112, data));
      });
      // The message is always posted when the camera is enabled; on a device with no cameras the
      // registered cameraCallback is also called right away on the calling thread.
      this.commandHandlers.put("cameraOpen", (ActionHandler)(data) -> {
         if (IPlayer.getCameraEnable()) {
            this.workHandler.sendMessage(Message.obtain(null, 1119, data));
            Log.info(this.TAG, "REQ_CAMERA_OPEN  numberOfCameras = " + this.cameraCount);
            if (this.cameraCount == 0 && this.cameraCallback != null) {
               Log.info(this.TAG, "REQ_CAMERA_OPEN -> onCameraOpen = " + data);
               this.cameraCallback.onCameraOpen((JSONObject)data);
            }
         }

      });
      this.commandHandlers.put("cameraStart", (ActionHandler)(data) -> {
         if (IPlayer.getCameraEnable()) {
            this.workHandler.sendMessage(Message.obtain(null, 1120, data));
            if (this.cameraCount == 0 && this.cameraCallback != null) {
               Log.info(this.TAG, "REQ_CAMERA_START  onCameraStart ");
               this.cameraCallback.onCameraStart();
            }
         }

      });
      this.commandHandlers.put("cameraClose", (ActionHandler)(data) -> {
         if (IPlayer.getCameraEnable()) {
            this.workHandler.sendMessage(Message.obtain(null, 1121, data));
            if (this.cameraCount == 0 && this.cameraCallback != null) {
               Log.info(this.TAG, "REQ_CAMERA_CLOSE  onCameraClose ");
               this.cameraCallback.onCameraClose();
            }
         }

      });
      this.commandHandlers.put("cameraIframe", (ActionHandler)(data) -> {
         if (IPlayer.getCameraEnable()) {
            this.workHandler.sendMessage(Message.obtain(null, 1122, data));
            if (this.cameraCount == 0 && this.cameraCallback != null) {
               Log.info(this.TAG, "REQ_CAMERA_IFRAME  onCameraIFrame ");
               this.cameraCallback.onCameraIFrame();
            }
         }

      });
      this.commandHandlers.put("microphoneOpen", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1116, data));
      });
      this.commandHandlers.put("microphoneStart", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1117, data));
      });
      this.commandHandlers.put("microphoneClose", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1118, data));
      });
      this.commandHandlers.put("reqSensors", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1131, data));
      });
      this.commandHandlers.put("_VERIFYED_TOKEN", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1132, data));
      });
      this.commandHandlers.put("_KICKOUT_ACOUNT", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1133, data));
      });
      this.commandHandlers.put("_NO_TARGET_APP", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1134, data));
      });
      this.commandHandlers.put("extraMessage", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1136, data));
      });
      this.commandHandlers.put("_change_profile", (ActionHandler)(data) -> {
         // Converts the nested "data" object into a MediaInfo and posts it as 1111, the same code
         // infoCallback uses, so both sources of profile changes take one path.
         this.workHandler.sendMessage(Message.obtain(null, 1111, new MediaInfo().readFromJson(2, ((JSONObject)data).optJSONObject("data"))));
      });
      this.commandHandlers.put("cloudapp2sdk", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1138, data));
      });
      this.commandHandlers.put("_exitConfirm", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1137, data));
      });
      this.commandHandlers.put("reqGpsBs", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1140, data));
      });
      this.commandHandlers.put("_FOREGROUND_APP_CHANGED", (ActionHandler)(data) -> {
         // Shares message code 1136 with "extraMessage", so the receiver gets both actions under
         // that one code.
         this.workHandler.sendMessage(Message.obtain(null, 1136, data));
      });
      this.commandHandlers.put("dynamicConfig", (ActionHandler)(data) -> {
         this.workHandler.sendMessage(Message.obtain(null, 1143, data));
      });
   }

   /**
    * Needs joinRoomAsync to have run first; otherwise workHandler is null.
    */
   final void postMessage(Message msg) {
      this.workHandler.sendMessage(msg);
   }

   final int getVideoBitrate() {
      return this.videoBitrate;
   }

   final int getVideoFps() {
      return this.videoFps;
   }

   final boolean isWeakNetwork() {
      return this.weakNetwork;
   }

   final int getRtt() {
      return this.rtt;
   }

   /**
    * Must run before any remote command or online event arrives, because those paths use
    * workHandler without a null check.
    */
   void joinRoomAsync(Bundle params, Handler hnd) {
      this.callbackHandler = hnd;
      this.roomBundle = params;
      // Built on the caller's looper with this object as the callback, so messages from any thread
      // are handled here in posting order.
      this.workHandler = new Handler(this.callbackHandler.getLooper(), this);
      boolean ret = this.joinRoom(params, false);
      StartupTimer.mark("->join room=");
      Log.info(this.TAG, "joinRoom ret " + ret);
      // A failed join is reported through the same message path as other events, as code 1141 with
      // an empty payload.
      if (!ret) {
         this.workHandler.sendMessage(Message.obtain(null, 1141, ""));
         StartupTimer.mark("sendJoinRoom->");
      }

   }

   protected void onJoinRoomSuccess(String channelId, String uid, int elapsed) {
      super.onJoinRoomSuccess(channelId, uid, elapsed);
      Log.info(this.TAG, "[onJoinRoomSuccess]" + channelId + "," + uid + "," + elapsed);
   }

   /**
    * Starts the auth exchange: it resets the window to 4 seconds, posts the timer start, then
    * sends auth and the fingerprints straight away from the calling thread.
    */
   protected void onRemoteUserOnline(String uid) {
      StartupTimer.mark("->on remote user online=");
      super.onRemoteUserOnline(uid);
      Log.info(this.TAG, "[onRemoteUserOnline]" + uid);
      this.expireSeconds = 4;
      // The timer start is posted to workHandler, so it is ordered with the cancel that an "_auth"
      // reply posts.
      this.workHandler.post(() -> {
         this.startExpiredTimer();
      });
      this.requestAuth(new JSONObject());
      StartupTimer.mark("->request auth=");
      this.sendFingerprints();
      StartupTimer.mark("->send finger prints=");
   }

   /**
    * Malformed JSON is logged and the packet is dropped.
    */
   protected void onRemoteCommandPacket(String uid, String msg, int timestamp) {
      try {
         JSONObject json = new JSONObject(msg);
         this.dispatchMessage(json);
      } catch (JSONException e) {
         Log.error(this.TAG, e.toString());
      }

   }

   /**
    * Media stream callbacks are left empty here, so this class does not consume media.
    */
   protected void onRemoteVideoStream(String uid, int payloadType, StreamSample stream) {
   }

   protected void onRemoteAudioFrame(String uid, FrameSample frame) {
   }

   protected void onRemoteAudioStream(String uid, StreamSample stream) {
   }

   protected void onRemoteVideoStatsNotify(int bitrate, int fps) {
      super.onRemoteVideoStatsNotify(bitrate, fps);
      // Cached for getVideoBitrate and getVideoFps.
      this.videoBitrate = bitrate;
      this.videoFps = fps;
   }

   protected void onWeakNetworkSwitchNotify(boolean isWeakNetwork) {
      // Only cached for isWeakNetwork; the superclass method is not called.
      this.weakNetwork = isWeakNetwork;
      Log.info(this.TAG, "[onWeakNetworkSwitchNotify] isWeakNetwork = " + isWeakNetwork);
   }

   protected void onTraceInfoNotify(String traceInfo, int requestId) {
      super.onTraceInfoNotify(traceInfo, requestId);
      TelriBexClientInternal.postPerfLog(requestId, traceInfo);
   }

   protected void onCloudStatisticNotify(int video, int audio, int info) {
   }

   protected void onCloudStatistics(KPCloudStat stat) {
      super.onCloudStatistics(stat);
      TelriBexClientInternal.notifyCloudStatistics(stat);
   }

   protected void onClientStatistics(KPClientStat stat) {
      super.onClientStatistics(stat);
      // Cached for getRtt.
      this.rtt = stat.getRtt();
      TelriBexClientInternal.notifyClientStatistics(stat);
   }

   /**
    * Routes one remote command by its "action" string; a missing action throws, and that exception
    * and any handler exception are caught and logged.
    */
   protected void dispatchMessage(JSONObject data) {
      try {
         Log.info(this.TAG, "onMessage:" + data);
         String action = data.getString("action");
         final ActionHandler handler = (ActionHandler)this.commandHandlers.get(action);
         // The token notice is only logged here, and then it still falls through to its registered
         // handler.
         if (action.equals("_VERIFYED_TOKEN")) {
            try {
               JSONObject innerData = data.getJSONObject("data");
               boolean isChinese = innerData.optBoolean("isChinese", false);
               String message = innerData.getString("message");
               if (isChinese) {
                  // With isChinese true, the UTF-8 bytes of the message are reread with the gb2312
                  // charset for the log line only.
                  String chineseMessage = new String(message.getBytes(StandardCharsets.UTF_8), "gb2312");
                  Log.info(this.TAG, "NOTIFY_VERIFYED_TOKEN: isChinese = " + isChinese + ", chineseMessage = " + chineseMessage + ", message = " + message);
               } else {
                  Log.info(this.TAG, "NOTIFY_VERIFYED_TOKEN: isChinese = " + isChinese + ", message = " + message);
               }
            } catch (JSONException e) {
               Log.error(this.TAG, e.toString());
            }
         }

         if (action.equals("_auth")) {
            Log.info(this.TAG, "onMessageImpl -> RSP_AUTH");
            // Cancelling stops further auth resends and the 1004 expiry event. It is posted, so it
            // runs after the timer start that onRemoteUserOnline posted, however soon the answer came.
            this.workHandler.post(this::cancelExpiredTimer);
         }

         // Actions with no registered handler are ignored once the special cases above have run.
         if (handler == null) {
            return;
         }

         handler.handle(data);
      } catch (Exception e) {
         Log.error(this.TAG, e.toString());
      }

   }

   /**
    * The UTF-8 byte count goes with the string, so for example "é" is one char but a length of 2.
    */
   int sendJson(JSONObject jObj) {
      String msg = jObj.toString();
      byte[] data = msg.getBytes(StandardCharsets.UTF_8);
      Log.info(this.TAG, "sendCmdData " + jObj.toString());
      return this.sendCmdData("", msg, data.length);
   }

   /**
    * Sends the bytes from the buffer's position to its limit and moves the position to the limit.
    */
   int sendBuffer(ByteBuffer buffer) {
      int len = buffer.remaining();
      byte[] data = new byte[len];
      buffer.get(data);
      return this.sendCmdBuffer("", data, len);
   }

   /**
    * Sets name only when value lies in the inclusive range, for example channels 2 in 1..2; a
    * value of 3 is logged and the key is left as it was. It returns the same parent object so
    * calls can be chained.
    */
   JSONObject putRangedInt(JSONObject parent, String name, int value, int fromInclusive, int toInclusive) {
      try {
         if (value >= fromInclusive && value <= toInclusive) {
            parent.put(name, value);
         } else {
            Log.warn(this.TAG, "Failed to set " + name + ", invalid value");
         }
      } catch (Exception ex) {
         Log.warn(this.TAG, "Failed to set " + name + ", " + ex.getMessage());
      }

      return parent;
   }

   /**
    * A configured value of 0 or below, or one that throws, falls back to defaultHeartbeatMs, so
    * the result is always positive.
    */
   int getHeartbeatTimeoutMs() {
      int val;
      try {
         val = PlayerConfigHelper.getHbParam();
         if (val <= 0) {
            val = this.defaultHeartbeatMs;
         }

         Log.info(this.TAG, "Get heartbeatTimeoutMs:" + val);
      } catch (Exception e) {
         Log.warn(this.TAG, "Failed to get HBMs, using default value: " + this.defaultHeartbeatMs + ", error: " + e.getMessage());
         val = this.defaultHeartbeatMs;
      }

      return val;
   }

   /**
    * Adds locally configured codec settings to the "data" object of an auth message: mediaType 2
    * fills videoParams, 1 fills audioParams, and any other value adds nothing.
    */
   JSONObject addStaticConfig(JSONObject authMsg, int mediaType) {
      try {
         JSONObject data = null;
         // Without a "data" object the message is returned unchanged.
         if (authMsg.has("data")) {
            data = authMsg.getJSONObject("data");
         }

         if (data == null) {
            return authMsg;
         }

         if (mediaType == 2) {
            JSONObject videoParams;
            // An existing videoParams object is changed in place, and a new one is attached only
            // when none was there.
            if (data.has("videoParams")) {
               videoParams = data.getJSONObject("videoParams");
            } else {
               videoParams = new JSONObject();
            }

            videoParams = this.putRangedInt(videoParams, "encodeType", PlayerConfigHelper.getEncodeType(), 0, 1);
            int frameType = PlayerConfigHelper.getVfrmType();
            // Only frame types 0 and 1 set a codec (31 and 32); any other value leaves codec
            // untouched.
            if (frameType == 0) {
               videoParams.put("codec", 31);
            } else if (frameType == 1) {
               videoParams.put("codec", 32);
            }

            if (!data.has("videoParams")) {
               data.put("videoParams", videoParams);
            }
         }

         if (mediaType == 1) {
            JSONObject audioParams;
            if (data.has("audioParams")) {
               audioParams = data.getJSONObject("audioParams");
            } else {
               audioParams = new JSONObject();
            }

            // Each audio setting is written only for its accepted values; anything else leaves the
            // server default in place.
            int asamInv = PlayerConfigHelper.getAsamInv();
            if (asamInv == 10 || asamInv == 20) {
               audioParams.put("asamInv", asamInv);
            }

            int sampleRate = PlayerConfigHelper.getAsamRate();
            if (sampleRate == 48000 || sampleRate == 8000 || sampleRate == 44100 || sampleRate == 96000) {
               audioParams.put("sampleRate", sampleRate);
            }

            int encodeType = PlayerConfigHelper.getAudioEncodeType();
            if (encodeType == 0 || encodeType == 1 || encodeType == 2) {
               Log.info(this.TAG, "audio encode type is " + encodeType);
               audioParams.put("audioEncodeType", encodeType);
            }

            audioParams = this.putRangedInt(audioParams, "channels", PlayerConfigHelper.getAchCount(), 1, 2);
            if (!data.has("audioParams")) {
               data.put("audioParams", audioParams);
            }
         }
      } catch (Exception e) {
         Log.error(this.TAG, "Failed to get static config " + e.getMessage());
      }

      Log.info(this.TAG, "Get static config " + authMsg.toString());
      return authMsg;
   }

   /**
    * Builds the auth message in a fixed order: base fields, then video parameters, then static
    * video config, then audio parameters, then static audio config. Each step reads or extends
    * what the previous one added. It sends the result and then the startStreaming message.
    */
   void requestAuth(JSONObject collectMetrics) {
      Slot slot = IPlayer.player().slotInfo();
      int frameAspectsSupported = PlayerConfigHelper.getFrameAspect();
      int inputMode = PlayerConfigHelper.getTouchInputMethod();
      this.authPayload = ProtocolMessages.authMessage(slot, collectMetrics, frameAspectsSupported, this.getHeartbeatTimeoutMs(), inputMode);
      MediaInfo currentMedia = this.infoCallback.getMediaInfo();
      int profileLevel = this.profileStats().getProfileLevel();
      // The link bandwidth value is 1 on Wi-Fi and 2 otherwise.
      int linkBandwidth = CpNetUtil.isWifiConnected() ? 1 : 2;
      // The -1 is the same placeholder sendMediaInfoWithParams passes to videoFormatMessage.
      this.authPayload = ProtocolMessages.addVideoParams(this.authPayload, currentMedia, -1, profileLevel, linkBandwidth);
      this.authPayload = this.addStaticConfig(this.authPayload, 2);
      this.authPayload = ProtocolMessages.addAudioParams(this.authPayload, ProfileConfig2.createProfile(1));
      this.authPayload = this.addStaticConfig(this.authPayload, 1);
      Log.info(this.TAG, "New reqAuth");
      this.sendJson(this.authPayload);
      this.sendStatusQuery();
   }

   public void sendCameraSwitch(int newCameraId) {
      JSONObject mode = ProtocolMessages.modeChangeMessage(newCameraId);
      this.sendJson(mode);
   }

   void sendMediaInfo(MediaInfo media) {
      JSONObject msg = ProtocolMessages.audioFormatMessage(media);
      this.sendJson(msg);
   }

   void sendMediaInfoWithParams(MediaInfo media, int intraRefresh, int maxBitrate) {
      JSONObject msg = ProtocolMessages.videoFormatMessage(media, intraRefresh, maxBitrate, -1);
      this.sendJson(msg);
   }

   void sendMediaInfoFull(MediaInfo media, int intraRefresh, int maxBitrate, int airplay) {
      JSONObject msg = ProtocolMessages.videoFormatMessage(media, intraRefresh, maxBitrate, airplay);
      this.sendJson(msg);
   }

   /**
    * Asks the transport for a key frame and also sends the force-iframe JSON message.
    */
   void sendKeyFrameRequest() {
      this.requestKeyFrame("");
      this.sendJson(ProtocolMessages.forceIframeMessage());
   }

   /**
    * Sends the message ProtocolMessages.startStreamingMessage builds; requestAuth calls this right
    * after each auth.
    */
   void sendStatusQuery() {
      this.sendJson(ProtocolMessages.startStreamingMessage());
   }

   /**
    * Sends the stop-streaming message built from command and cmdLine.
    */
   void sendCommand(int command, String cmdLine) {
      JSONObject msg = ProtocolMessages.stopStreamingMessage(command, cmdLine);
      this.sendJson(msg);
   }

   void sendToggle(boolean enable) {
      // Sends the pause message with the current audioFlag next to enable.
      JSONObject msg = ProtocolMessages.pauseStreamingMessage(enable, this.audioFlag);
      this.sendJson(msg);
   }

   int sendMediaInfoCommand(MediaInfo media) {
      JSONObject msg = ProtocolMessages.microphoneOpenMessage(media);
      return this.sendJson(msg);
   }

   int sendIndexedMediaInfo(int index, MediaInfo media) {
      JSONObject msg = ProtocolMessages.cameraOpenMessage(index, media);
      return this.sendJson(msg);
   }

   void sendCloseRequest() {
      // Sends the message ProtocolMessages.screenshotMessage builds.
      JSONObject msg = ProtocolMessages.screenshotMessage();
      this.sendJson(msg);
   }

   /**
    * Each sample goes out as a two-byte leading value that differs by kind (4 key, 5 touch, 8
    * sensor, 7 joypad), followed by the sample's own serialized bytes.
    */
   final int sendKeySample(AcsInput.KeySample jData) {
      // clear sets the position to 0 and the limit to capacity, so data from the previous sample
      // is overwritten.
      this.keyBuffer.clear();
      this.keyBuffer.putShort((short)4);
      jData.serialize(this.keyBuffer);
      // sendBuffer sends whatever lies between the position and the limit once serialize has
      // returned.
      return this.sendBuffer(this.keyBuffer);
   }

   final int sendTouchSample(AcsInput.TouchSample jData) {
      this.touchBuffer.clear();
      this.touchBuffer.putShort((short)5);
      jData.serialize(this.touchBuffer);
      return this.sendBuffer(this.touchBuffer);
   }

   final int sendSensorSample(AcsInput.SensorSample jData) {
      this.sensorBuffer.clear();
      this.sensorBuffer.putShort((short)8);
      jData.serialize(this.sensorBuffer);
      return this.sendBuffer(this.sensorBuffer);
   }

   final int sendExtSample(JoypadSample jData) {
      this.extSampleBuffer.clear();
      this.extSampleBuffer.putShort((short)7);
      jData.writeToBuffer(this.extSampleBuffer);
      return this.sendBuffer(this.extSampleBuffer);
   }
}
