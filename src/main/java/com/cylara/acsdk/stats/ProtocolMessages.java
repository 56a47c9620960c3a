/*
 * Builds the JSON control messages for a streaming protocol. Each builder starts from
 * newActionMessage, which sets "action" and a millisecond timestamp "t", and then attaches a
 * "data" payload, often taken from MediaInfo.writeToJson. The builders catch their own exceptions,
 * log them under "Protocol" and return null. The exceptions are addAudioParams and addVideoParams,
 * which edit and return the message they were given, so they can be applied to an already built
 * message. authMessage also pushes the heartbeat timeout to TelriBexClient as a side effect.
 */
package com.cylara.acsdk.stats;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

abstract class ProtocolMessages {

    /**
     * Unlike the other builders, this does not catch JSONException, so each caller's try block
     * handles it.
     */
    static JSONObject newActionMessage(String action) throws JSONException {
        // "t" is the wall-clock time when the message is built, not when it is sent.
        return new JSONObject().put("action", action).put("t", System.currentTimeMillis());
    }

    /**
     * Returns -1 if the JSON cannot be built, otherwise the code returned by TelriBexClient.
     */
    private static int setHeartbeatTimeout(int heartbeatTimeoutMs) {
        int code = -1;
        try {
            JSONObject data = new JSONObject();
            data.put("heartbeatTimeoutMs", heartbeatTimeoutMs);
            // The timeout travels as a JSON string, so 5000 is sent as
            // {"heartbeatTimeoutMs":5000}.
            code = TelriBexClient.setHeartbeatTimeoutMs(data.toString());
        } catch (JSONException e) {
            Log.warn("Protocol", "Failed to heartbeatTimeoutMs, " + e.getMessage());
        }
        return code;
    }

    /**
     * The result has the shape {"action":"auth","t":…,"data":{…}}, or is null if any step throws.
     */
    static JSONObject authMessage(Slot slot, JSONObject consumer,
                                  int frameAspect, int heartbeatTimeoutMs,
                                  int touchInputMethod) {
        try {
            JSONObject authMessage = newActionMessage("auth");
            JSONObject authData = new JSONObject();

            authData.put("consumer", consumer);
            authData.put("frameAspect", frameAspect);
            // "isTablet" is only ever written as true; on other devices the key is left out rather
            // than set to false.
            if (PlayerUtils.isPad()) {
                authData.put("isTablet", true);
            }
            authData.put("authFeature", AcsConfig.nativeCacheGet("_auth_feature"));
            authData.put("authArgs", AcsConfig.nativeCacheGet("_auth_args"));

            authData.put("heartbeatTimeoutMs", heartbeatTimeoutMs);
            // Building the auth message also pushes the timeout to TelriBexClient. The result
            // code is ignored, and the push stays in effect even if a later step throws and null
            // is returned.
            setHeartbeatTimeout(heartbeatTimeoutMs);

            // A negative touchInputMethod leaves the key out, so the receiver never sees a
            // sentinel value such as -1.
            if (touchInputMethod >= 0) {
                authData.put("touchInputMethod", touchInputMethod);

            }
            // The version string is fixed here and does not depend on any argument.
            authData.put("sdkVersion", "26.2");

            return authMessage.put("data", authData);
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }

    /**
     * Audio data comes from writeToJson(1, ...) and video data from writeToJson(2, ...) throughout this
     * class.
     */
    static JSONObject audioFormatMessage(MediaInfo mediaInfo) {
        try {
            return newActionMessage("audioFormat").put("data",
                    mediaInfo.writeToJson(1,
                            new JSONObject()));
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }

    /**
     * The payload is just {"level":level}, with no range check on the value.
     */
    static JSONObject modeChangeMessage(int level) {
        try {
            JSONObject actionMessage = newActionMessage("modeChange");
            JSONObject data = new JSONObject();
            data.put("level", level);
            return actionMessage.put("data", data);
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }

    /**
     * Mutates message in place and returns the same object. If message has no "data" key, nothing
     * is added. If "data" is not an object, getJSONObject throws, the error is logged and message
     * comes back unchanged.
     */
    static JSONObject addAudioParams(JSONObject message, MediaInfo mediaInfo) {
        try {
            JSONObject audioParams =
                    mediaInfo.writeToJson(1, new JSONObject());
            if (message.has("data")) {
                message.getJSONObject("data").put("audioParams", audioParams);
            }
        } catch (Exception e) {
            Log.error("Protocol",
                    "Failed to generate audio format information[" + message + "], message:" + e.getMessage());
        }
        return message;
    }

    static JSONObject addVideoParams(JSONObject message, MediaInfo mediaInfo,
                                     int vencType, int profileLevel, int networkType) {
        try {
            JSONObject videoParams =
                    mediaInfo.writeToJson(2, new JSONObject());
            // vencType is sent only when profileLevel is also non-negative. For example, vencType
            // 1 with profileLevel -1 writes neither key, while vencType -1 with profileLevel 3
            // writes only profileLevel.
            if (vencType >= 0 && profileLevel >= 0) {
                videoParams.put("vencType", vencType);
            }

            if (profileLevel >= 0) {
                videoParams.put("profileLevel", profileLevel);
            }

            if (networkType >= 0) {
                // This key is snake_case, unlike the other camelCase keys.
                videoParams.put("network_type", networkType);
            }
            if (message.has("data")) {
                message.getJSONObject("data").put("videoParams", videoParams);
            }
        } catch (Exception e) {
            Log.error("Protocol", "Failed to generate video format information:" + message);
        }
        return message;
    }



    /**
     * Uses the same optional-field rules as addVideoParams, but the video fields become the whole
     * "data" of a new "videoFormat" message.
     */
    static JSONObject videoFormatMessage(MediaInfo mediaInfo, int vencType, int profileLevel, int networkType) {
        try {
            JSONObject message = newActionMessage("videoFormat");
            JSONObject data = mediaInfo.writeToJson(2, new JSONObject());
            if (vencType >= 0 && profileLevel >= 0) {
                data.put("vencType", vencType);
            }
            if (profileLevel >= 0) {
                data.put("profileLevel", profileLevel);
            }

            if (networkType >= 0) {
                data.put("network_type", networkType);
            }
            return message.put("data", data);
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }

    /**
     * forceIframe and startStreaming carry only "action" and "t", with no "data".
     */
    static JSONObject forceIframeMessage() {
        try {
            return newActionMessage("forceIframe");
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }

    static JSONObject startStreamingMessage() {
        try {
            return newActionMessage("startStreaming");
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }

    /**
     * Both the error code and the text are passed through exactly as given.
     */
    static JSONObject stopStreamingMessage(int errCode, String errMsg) {
        try {
            JSONObject message = newActionMessage("stopStreaming");
            JSONObject data = new JSONObject();
            data.put("code", errCode);
            data.put("message", errMsg);
            return message.put("data", data);
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }

    static JSONObject pauseStreamingMessage(boolean paused, boolean audioKeepFlag) {
        try {
            JSONObject message = newActionMessage("pauseStreaming");
            // This log line uses the "FilterManager" tag instead of "Protocol".
            Log.info("FilterManager", "reqPauseStreaming paused = " + paused + ", audioKeepFlag = " + audioKeepFlag);
            JSONObject data = new JSONObject().put("paused", paused).put("audioKeepFlag", audioKeepFlag);
            return message.put("data", data);
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }

    static JSONObject microphoneOpenMessage(MediaInfo mediaInfo) {
        try {
            // Both device-open actions start with an underscore: "_microphoneOpen" and
            // "_cameraOpen".
            JSONObject message = newActionMessage("_microphoneOpen");
            JSONObject data = new JSONObject();
            data = mediaInfo.writeToJson(1, data);
            return message.put("data", data);
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }

    static JSONObject cameraOpenMessage(int cameraId, MediaInfo mediaInfo) {
        try {
            JSONObject message = newActionMessage("_cameraOpen");
            // cameraId is put before writeToJson, so it receives an object that already holds it.
            JSONObject data = new JSONObject();
            data.put("cameraId", cameraId);
            data = mediaInfo.writeToJson(2, data);
            return message.put("data", data);
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }

    static JSONObject screenshotMessage() {
        try {
            // Here "data" is the PNG file path string itself rather than a nested object.
            return newActionMessage("pngFilePath").put("data", app.telribex.PlayerInitializer.getPngFilePath());
        } catch (Exception e) {
            Log.error("Protocol", e.toString());
        }
        return null;
    }
}
