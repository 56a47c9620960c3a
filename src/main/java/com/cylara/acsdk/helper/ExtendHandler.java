/*
 * Routes incoming JSON extension messages to handlers chosen by their "action" string, and builds
 * outgoing action messages that are posted through IPlayer.player().postExtendData. The
 * constructor stores its Handler in a static field and registers the built-in actions;
 * dispatchJson and dispatchFileMessage parse the incoming text, look up the handler for its action
 * and pass it the parsed JSONObject. registerHandler adds, replaces or removes entries at run
 * time. The static senders need no instance, except postSceneData, which needs a constructed
 * instance's Handler. Dispatch and send methods log failures instead of throwing, apart from
 * grantRoomCtrl.
 */
package com.cylara.acsdk.helper;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.PlayerConfigHelper;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.media.ActionHandler;
import com.cylara.utils.Base64Utils;
import com.cylara.utils.Log;

import app.sensor.SensorControl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExtendHandler {

    /**
     * Each value's string equals its name, and toString returns that string; switchStreamType
     * sends it as the "value" field, for example "BOTH".
     */
    public enum StreamType {
        DATA("DATA"),
        VIDEO("VIDEO"),
        AUDIO("AUDIO"),
        BOTH("BOTH");

        private final String value;

        StreamType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** 按 action 分发消息的处理器 */
    private final Map actionHandlers = new HashMap<String, ActionHandler>();
    private final Context context;
    private final Handler handler;

    /**
     * Static and shared by every instance: each new ExtendHandler overwrites it, so postSceneData
     * always posts to the Handler of the most recently constructed instance, and it stays null
     * until the first construction.
     */
    private static Handler mainHandler;

    public ExtendHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        mainHandler = handler;

        // Runs last so that the built-in actions exist before any dispatch; a later
        // registerHandler call for the same action replaces the built-in entry.
        registerHandlers();
    }

    /** A built-in action: reads the message as JSON; a JSON error is only logged, as in dispatchJson. */
    private abstract static class JsonAction implements ActionHandler {
        /**
         * Receives the whole message object, including "action" and, for file messages,
         * "filename".
         */
        abstract void process(JSONObject json) throws JSONException;

        @Override
        public void handle(Object param) {
            try {
                // The cast throws ClassCastException, which this catch does not handle, if param
                // is not a JSONObject; both dispatch methods always pass a JSONObject, and their
                // own catch logs any other exception.
                process((JSONObject) param);
            } catch (JSONException e) {
                Log.error("ExtendHandler", e.toString());
            }
        }
    }

    /**
     * Registers eight actions: the three sensor and location actions forward the JSON to
     * SensorControl, appMessage and platformMessage are only logged, and the rest update player
     * state.
     */
    private void registerHandlers() {

        actionHandlers.put("android.intent.action.DYNAMIC_SENSOR_REGISTER", new JsonAction() {
            @Override
            public void process(JSONObject json) throws JSONException {
                SensorControl.handleRegister(json);
            }
        });

        actionHandlers.put("android.intent.action.DYNAMIC_SENSOR_UNREGISTER", new JsonAction() {
            @Override
            public void process(JSONObject json) throws JSONException {
                SensorControl.handleUnregister(json);
            }
        });

        actionHandlers.put("android.intent.action.LOCATION_EVENT", new JsonAction() {

            @Override
            public void process(JSONObject json) {
                Log.info("LocationControl", "=====SensorControl.ACTION_LOCATION_EVENT " + json.toString());
                SensorControl.dispatchDynamic(json);
            }
        });

        actionHandlers.put("appMessage", new JsonAction() {
            @Override
            public void process(JSONObject json) {
                Log.info("ExtendHandler", json.toString());
            }
        });

        actionHandlers.put("platformMessage", new JsonAction() {
            @Override
            public void process(JSONObject json) {
                Log.info("ExtendHandler", json.toString());
            }
        });

        actionHandlers.put("roomUpdateInfo", new JsonAction() {
            @Override
            public void process(JSONObject json) throws JSONException {
                Slot selfuser = IPlayer.player().slotInfo();
                JSONArray members = json.getJSONArray("members");
                int i = 0, len = members.length();
                for (; i < len; i++) {
                    JSONObject member = members.getJSONObject(i);
                    // Only the entry whose uid matches this player's slot is used; a member
                    // without "uid" throws JSONException, which JsonAction logs, and the rest of
                    // the list is skipped.
                    if (!member.getString("uid").equals(selfuser.uid)) { continue; }
                    JSONObject permissions = member.optJSONObject("permissions");
                    if (null != permissions) {
                        // Missing permissions, or a control value other than 0 or 1 (the default
                        // is -1), leave controllability unchanged; the loop still breaks after the
                        // first matching member.
                        int control = permissions.optInt("control", -1);
                        if(control == 1) {
                            AcsInputEx.setControllable(true);
                        }else if(control == 0) {
                            AcsInputEx.setControllable(false);
                        }
                    }
                    break;
                }
            }
        });

        actionHandlers.put("setFrameAspect", new JsonAction() {
            @Override
            public void process(JSONObject json) throws JSONException {
                // With result false nothing changes; a missing "result" or "value" throws
                // JSONException, which JsonAction logs.
                boolean result = json.getBoolean("result");
                if (result) {
                    String frameAspect = json.getString("value");
                    int aspect = MediaInfo.parseAspect(frameAspect);
                    if (aspect <= 0) {
                        // This is not a JSONException, so JsonAction lets it through to the
                        // caller's catch in dispatchJson or dispatchFileMessage, where it is
                        // logged and the profile request is skipped.
                        throw new IllegalArgumentException("Illegal @frameAspect:" + aspect);
                    }
                    PlayerConfigHelper.setFrameAspect(aspect);
                    IPlayer.player().reqProfile(2);
                }
            }
        });

        actionHandlers.put("changeProfileJson", new JsonAction() {
            @Override
            public void process(JSONObject json) {
                // optString returns an empty string when the key is absent, so a missing key and
                // an empty value both reload with null.
                String profileJson = json.optString("profileJson");
                if (TextUtils.isEmpty(profileJson)) {
                    profileJson = null;
                } else {
                    // The decoded bytes become a String in the platform default charset before
                    // they are handed to the native reload.
                    profileJson = new String(Base64Utils.decodeBase64(profileJson));
                }
                AcsConfigEx.nativeReloadProfileJson(profileJson);
                IPlayer.player().reqProfile(2);
            }
        });
    }


    /**
     * A missing "action" throws JSONException, which is logged; an action with no registered
     * handler is ignored without a log entry.
     */
    public void dispatchJson(String json) {
        try {
            JSONObject extension = new JSONObject(json);
            String action = extension.getString("action");
            ActionHandler action_handler = (ActionHandler) actionHandlers.get(action);
            if (null != action_handler) {
                action_handler.handle(extension);
            }
        } catch (Exception e) {
            Log.error("ExtendHandler", e.toString());
        }
    }


    public void dispatchFileMessage(String json) {
        try {
            // 格式: filename;json
            String[] aryJson = json.split(";(?=\\s*\\{)", 2);
            if (aryJson != null && aryJson.length == 2) {
                JSONObject extension = new JSONObject(aryJson[1]);
                // Overwrites any "filename" key already in the JSON with the name taken from
                // before the separator.
                extension.put("filename", aryJson[0]);
                String action = extension.getString("action");
                ActionHandler action_handler = (ActionHandler) actionHandlers.get(action);
                if (null != action_handler) {
                    action_handler.handle(extension);
                }
            }
        } catch (Exception e) {
            Log.error("ExtendHandler", e.toString());
        }
    }

    /**
     * A null handler unregisters the action; any other handler replaces an existing entry,
     * built-in ones included.
     */
    public void registerHandler(String action, ActionHandler handler) {
        if (null == handler) {
            actionHandlers.remove(action);
        } else {
            actionHandlers.put(action, handler);
        }
    }


    /**
     * request a reboot
     */
    public static void reboot() {
        try {
            JSONObject message = new JSONObject("{\"action\":\"reboot\"}");
            IPlayer.player().postExtendData(message);
        } catch (Exception e) {
            Log.error("ExtendHandler", e.toString());
        }
    }

    /**
     * start game
     *
     * @param pkgName game pkg name
     */
    public static void startGame(String pkgName) {
        try {
            JSONObject object = new JSONObject();
            // pkg is sent only when pkgName is neither null nor empty, so without it the message
            // carries just the action.
            object.put("action", "_cp_startGame");
            if (!TextUtils.isEmpty(pkgName)) {
                object.put("pkg", pkgName);
            }
            IPlayer.player().postExtendData(object);
        } catch (Exception e) {
            Log.error("ExtendHandler", e.toString());
        }
    }

    /**
     * post data as an extra message
     *
     * @param data extra message data
     */
    public static void sendExtraMessage(JSONObject data) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "_extraMessage");
            // A null data leaves out the "data" key, because org.json's put removes the mapping
            // for a null value.
            object.put("data", data);
            IPlayer.player().postExtendData(object);
        } catch (Exception e) {
            Log.error("ExtendHandler", e.toString());
        }
    }

    /**
     * send message to cloud app
     *
     * @param content message content
     */
    public static void sendToCloudApp(String content) {
        try {
            JSONObject object = new JSONObject();
            object.put("action", "_sdk2cloudapp");
            // content goes as a plain string here, whereas sendSceneData puts a nested JSON object
            // under the same "message" key.
            object.put("message", content);
            IPlayer.player().postExtendData(object);
        } catch (Exception e) {
            Log.error("ExtendHandler", e.toString());
        }
    }

    /**
     * post scene data to cloud app on the handler thread
     *
     * @param type scene type
     * @param info scene info
     */
    public static void postSceneData(String type, String info) {
        // Before any ExtendHandler has been constructed the call is dropped without a log entry;
        // otherwise sendSceneData runs later on that Handler's thread.
        if (mainHandler != null) {
            mainHandler.post(() -> sendSceneData(type, info));
        }
    }

    /**
     * send scene data to cloud app
     *
     * @param type scene type
     * @param info scene info
     */
    public static void sendSceneData(String type, String info) {
        try {
            // Empty strings return without sending anything; a null type or info throws
            // NullPointerException, which the catch logs.
            if (type.isEmpty() || info.isEmpty()) {
                return;
            }
            JSONObject object = new JSONObject();
            JSONObject content = new JSONObject();
            JSONObject infoObject = new JSONObject();
            infoObject.put("type", type);
            // info is sent under the key "status", producing
            // {"action":"_sdk2cloudapp","message":{"funcName":"onSceneData","info":{"type":type,"status":info}}}.
            infoObject.put("status", info);
            content.put("funcName", "onSceneData");
            content.put("info", infoObject);
            object.put("action", "_sdk2cloudapp");
            object.put("message", content);
            IPlayer.player().postExtendData(object);
        } catch (Exception e) {
            Log.error("ExtendHandler", e.toString());
        }
    }

    /**
     * @param aspect  values below 15 are sent as described by
     *                {@linkplain com.cylara.acsdk.core.MediaInfo#describeAspect(int)}, others as their number
     */
    public static void setFrameAspect(int aspect) {
        try {
            JSONObject j_data = new JSONObject();
            j_data.put("action", "setFrameAspect");
            if (aspect < 15) {
                j_data.put("value", MediaInfo.describeAspect(aspect));
            } else {
                // For example, aspect 20 is sent as "20".
                j_data.put("value", String.valueOf(aspect));
            }

            if (IPlayer.getFeature() == 2) {
                // Only when the feature equals 2 is the raw int also sent under valueAspect, next
                // to the string value.
                j_data.put("valueAspect", aspect);
            }
            Log.info("ExtendHandler", "ExtendHandler, setFrameAspect " + j_data.toString());
            IPlayer.player().postExtendData(j_data);
        } catch (Exception e) {
            Log.error("ExtendHandler", e.toString());
        }
    }

    public static void updateFoldState(int width, int height, int orientation, String foldState) {
        try {
            JSONObject j_data = new JSONObject();
            j_data.put("action", "updateFoldState");
            j_data.put("width", width);
            j_data.put("height", height);
            j_data.put("orientation", orientation);
            // A null foldState leaves out the "foldState" key, because org.json's put removes the
            // mapping for a null value.
            j_data.put("foldState", foldState);

            Log.info("ExtendHandler", "ExtendHandler, updateFoldState " + j_data.toString());

            IPlayer.player().postExtendData(j_data);
        } catch (Exception e) {
            Log.error("ExtendHandler", e.toString());
        }
    }

    public static void switchStreamType(StreamType type) {
        try {
            JSONObject j_data = new JSONObject();
            j_data.put("action", "switchStreamType");
            // A null type throws NullPointerException here, which is logged with an "exception: "
            // prefix, and nothing is posted.
            j_data.put("value", type.toString());
            Log.info("ExtendHandler", "ExtendHandler, switchStreamType " + type);
            IPlayer.player().postExtendData(j_data);
        } catch (Exception e) {
            Log.error("ExtendHandler", "exception: " + e);
        }
    }

    public static void grantRoomCtrl(int[] users) {
        // Unlike the other static senders, this has no catch, so any exception from the player
        // reaches the caller.
        IPlayer.player().roomGrantCtrl(users);
    }

}
