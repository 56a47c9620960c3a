/*
 * Runs a single streaming-player service on top of PlayerDaemon: it prepares and launches a
 * session from a start Bundle, turns player events and callbacks into numbered UI messages, and
 * forwards errors, room, permission and shortcut data to TelriBexClientInternal.
 * handlePlayerLaunch keeps a copy of the start Bundle in startBundle, which later drives clipboard
 * sync, cloud-message routing, activity launch and retries. When streaming starts, it reports cell
 * and Wi-Fi location, registers a rotation observer and starts the clipboard helper. Cloud
 * messages can change the local volume or brightness. Termination either reports the stored error
 * or schedules a retry, which rebuilds services and relaunches from startBundle.
 */
package com.telribex.client.player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Base64;

import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.player.RetryHelper;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TelriBexConst;
import com.telribex.client.exception.AcsPlayerException;
import com.telribex.client.utils.PlayerUtils;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.acsdk.media.ActionHandler;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PermissionHelper;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import com.cylara.utils.SecretKeyHolder;

import prefs.SdkCore;
import app.player.FrameListener;
import app.player.PlayerCallback;
import app.player.PlayerDaemon;
import app.player.StateInfo;
import messaging.ExtraMessageHandler;
import rotation.RotationObserver;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the player, frame, extra-message and rotation callbacks itself, so initServices
 * passes this one object to setup for both the callback and frame-listener roles.
 */
public final class AcsPlayerService extends PlayerDaemon implements PlayerCallback, FrameListener, ExtraMessageHandler.ActionCallback, RotationObserver.RotationListener {

    private static final String TAG = "AcsPlayerService";

    /**
     * Copy of the Bundle from the last handlePlayerLaunch; it stays null until the first launch,
     * and the clipboard sync returns early while it is null.
     */
    private Bundle startBundle;
    /**
     * Handler on the main looper; clearPending makes it the UI handler, so later UI messages run
     * on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Clipboard and extra-message helper; created lazily by initServices or handleExtendData, and
     * setClipBoardEnabled(false) releases it and sets it to null.
     */
    private ExtraMessageHandler clipBoardHelper = null;
    /**
     * Rotation observer built on the first start-streaming event, reused afterwards, and
     * unregistered on event code 6.
     */
    private RotationObserver hostStateTracker;

    private AcsPlayerService() {
    }

    /**
     * 静态内部类实现单例
     */
    private abstract static class SingletonHolder {
        /**
         * The holder class is only loaded on the first getInstance call, so the instance is built
         * lazily, and class initialisation makes that construction happen once even across
         * threads.
         */
        protected static final AcsPlayerService INSTANCE = new AcsPlayerService();
    }

    public static AcsPlayerService getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Sends a UI message with only a what code and no payload after the given delay in
     * milliseconds.
     */
    private void postMessageDelayed(int what, long delay) {
        Message msg = Message.obtain(null, what, null);
        sendUiMessageDelayed(msg, delay);
    }

    /**
     * Sends a UI message carrying two int arguments at once, such as the buffering flag for 1203
     * or orientation and rotation for 1210.
     */
    private void sendMessage(int what, int arg1, int arg2) {
        Message msg = Message.obtain(null, what, arg1, arg2);
        sendUiMessage(msg);
    }


    /**
     * Sole path from reportError to the failure callback, after the code has been mapped.
     */
    private void reportState(int code, String msg) {
        TelriBexClientInternal.reportFailure(code, msg);
    }


    private void syncClipboardState() {
        Log.info(TAG, Thread.currentThread().toString());
        // Both the daemon handler and a launched start Bundle are needed, so a call before the
        // first launch does nothing.
        if (daemonHandler == null || startBundle == null) {
            return;
        }
        final boolean enableClipBoard = startBundle.getBoolean("enableClipBoard", false);
        Log.info(TAG, "===enableClipBoard handleMessageHandlerStart:" + enableClipBoard);

        // Starting is delayed 600 ms on the daemon handler, and the helper is re-checked when the
        // runnable runs because setClipBoardEnabled(false) may null it in the meantime; when
        // disabled, the helper is released at once.
        if (enableClipBoard) {
            daemonHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (clipBoardHelper != null) {
                        clipBoardHelper.start();
                    }
                }
            }, 600);
        } else {
            if (clipBoardHelper != null) {
                clipBoardHelper.release();
            }
        }
    }


    private void launchPlayerActivity(Bundle bundle, AcsPlayer.AcsArgs msg) {
        // Logs the sanitized copy of the Bundle rather than the raw one.
        Log.info(TAG, PlayerUtils.sanitizeBundle(bundle).toString());
        String method = bundle.getString("method");
        boolean delegate = bundle.getBoolean("customize", false);
        // Only "start" and "join" open the player activity, and only when "customize" is false, so
        // a customizing host has to present its own UI.
        if (("start".equals(method) || "join".equals(method)) && !delegate) {
            // start player activity
            TelriBexPlayerActivity.launch(bundle);
        }
    }


    /**
     * Marks the Bundle with "pkgs" before starting; any exception becomes an error callback and
     * false, so the caller never sees the throw.
     */
    private boolean startPlayer(Context context, Bundle bundle) {
        try {
            bundle.putString("pkgs", "android");
            return prepareAndStart(bundle);
        } catch (Exception e) {
            Log.error(TAG, e.toString());
            postErrorCallback(e);
            return false;
        }
    }


    private boolean prepareAndStart(Bundle bundle) {
        applyIpv6Address(bundle);
        // Calls the superclass launch directly; calling the overridden handlePlayerLaunch here
        // would store startBundle again and re-enter the join handling.
        return super.handlePlayerLaunch(bundle);
    }

    /**
     * 如果 ipv6 地址可连接, 则使用 ipv6 地址
     */
    private void applyIpv6Address(Bundle bundle) {
        // With no "address_ipv6" key the empty default skips the probe and keeps the existing
        // "address"; "aport" defaults to 0 when missing.
        String address_ipv6 = bundle.getString("address_ipv6", "");
        int port = bundle.getInt("aport");
        if (!TextUtils.isEmpty(address_ipv6)) {
            // The probe runs on the calling thread and can block for up to the 2000 ms connect
            // timeout.
            boolean canConnect = canConnect(address_ipv6, port);
            Log.info(TAG, "canConnect == " + canConnect);
            if(canConnect){
                Log.info(TAG, "use ipv6 address is " + address_ipv6);
                // Overwrites "address" in the same Bundle that is then passed to the launch, so
                // the IPv6 host replaces the original address only when it answered.
                bundle.putString("address", address_ipv6);
            }
        }
    }

    /**
     * 处理云端消息
     */
    private void onCloudMessage(String msg) {
        // Every cloud message first goes through the voice-room and command checks; each parses
        // the JSON on its own and logs its own errors, so a malformed message still reaches the
        // routing below.
        handleVoiceRoom(msg);
        handleCloudAppCommand(msg);
        boolean customize = startBundle.getBoolean("customize", false);
        // Without "customize" the raw message goes to the UI as message 11; with it, the message
        // is dispatched to the host as an extension message.
        if (!customize) {
            postMessage(11, msg);
        } else {
            TelriBexClientInternal.dispatchExtMessage(msg);
        }

    }

    private void notifyReqPerm(String msg) {
        TelriBexClientInternal.postPermissionRequest(msg);
    }

    private void notifyRspPerm(String msg) {
        TelriBexClientInternal.postPermissionResult(msg);
    }

    private void notifyShortcut(String msg) {
        TelriBexClientInternal.postActionMessage(msg);
    }


    private void handleVoiceRoom(String message) {
        try {
            JSONObject object = new JSONObject(message);
            // getString throws when "action" is absent, and the catch below turns that into a log
            // line.
            if (object.getString("action").equals("voice_room")) {
                TelriBexClientInternal.handleVoiceRoom(object);
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    private void handleCloudAppCommand(String message) {
        try {
            JSONObject object = new JSONObject(message);
            String action = object.getString("action");
            String msg = object.optString("message", "");
            // Commands carry their arguments as a JSON string under "message"; an empty or missing
            // one ends the handling.
            if (TextUtils.isEmpty(msg))
                return;
            JSONObject msgJsonObject = new JSONObject(msg);
            Log.info(TAG, "funcName =========" + msgJsonObject.optString("funcName"));
            // Volume and brightness commands are applied only while volumeBright is set; the
            // funcName is logged before this check either way.
            if (!volumeBright)
                return;

            if (action.equals("cloudapp2sdk") && msgJsonObject.optString("funcName").equals("volumeControl")) {
                JSONObject paramsJsonObject = msgJsonObject.optJSONObject("paramsJson");
                int streamType = paramsJsonObject.optInt("streamType");
                String volumeIndex = paramsJsonObject.optString("volumeIndex");
                int volumeFlag = paramsJsonObject.optInt("volumeFlag");
                String maxVolumeIndex = paramsJsonObject.optString("maxVolumeIndex");
                boolean isMute = paramsJsonObject.optBoolean("isMute");
                Log.info(TAG, "streamType " + streamType + "volumeIndex =" + volumeIndex +
                        "volumeFlag =" + volumeFlag + "maxVolumeIndex =" + maxVolumeIndex + "isMute =" + isMute);
                Context context = AppContext.getContext();
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                Log.info(TAG, "maxVolume =" + maxVolume + "currentVolume =" + currentVolume);
                int setCode;
                // volumeIndex arrives as a string; a non-numeric value throws
                // NumberFormatException, which the outer catch logs, and negative indices are
                // clamped to 0.
                int volumeIndexInt = Integer.parseInt(volumeIndex);
                if (volumeIndexInt < 0) {
                    volumeIndexInt = 0;
                }

                // Mute sets the requested stream to 0 with the cloud-supplied flags, while the
                // unmuted path writes with flags 0 and skips the write when the mapped value
                // already equals the current music-stream volume.
                if (isMute) {
                    setCode = 0;
                    audioManager.setStreamVolume(streamType, setCode, volumeFlag);
                } else {
                    // maxVolume is read from STREAM_MUSIC, even though the write goes to the
                    // cloud-supplied streamType.
                    setCode = computeVolume(volumeIndexInt, maxVolume, Integer.parseInt(maxVolumeIndex));
                    if (setCode == currentVolume) {
                        Log.info(TAG, "curVolume = " + currentVolume);
                    } else {
                        Log.info(TAG, "cloud volume is set = " + setCode);
                        audioManager.setStreamVolume(streamType, setCode, 0);
                    }
                }
            } else if (action.equals("cloudapp2sdk") && msgJsonObject.optString("funcName").equals("brightnessControl")) {
                JSONObject paramsJsonObject = msgJsonObject.optJSONObject("paramsJson");
                // A brightness command without "screenBrightness" is ignored; otherwise the value
                // goes to the UI as message 1303.
                if (!paramsJsonObject.has("screenBrightness")) {
                    return;
                }
                int brightnessChangeValue = paramsJsonObject.optInt("screenBrightness");
                Log.info(TAG, "screenBrightness:" + brightnessChangeValue);
                postMessage(1303, brightnessChangeValue);
            }

        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }

    }

    /**
     * 二分法计算出和云手机一致的音量
     *
     * @param cloudVolume    云手机音量
     * @param androidVolume  当前安卓设备最大音量
     * @param cloudMaxVolume 云手机最大音量
     * @return 当前安卓设备应设置的音量
     */
    private int computeVolume(int cloudVolume, int androidVolume, int cloudMaxVolume) {
        //云手机音量为0
        if (cloudVolume <= 0) {
            // A cloud volume at or below 0 maps to silence, and one at or above the cloud maximum
            // maps to the full local maximum.
            return 0;
        }

        //云手机当前音量 >= 最大音量
        if (cloudVolume >= cloudMaxVolume) {
            return androidVolume;
        }

        // Binary search over local indices 0..androidVolume for the largest index whose scaled
        // cloud value is still at most cloudVolume; e.g. local max 15, cloud max 100, cloud 40:
        // mid 7 scales to 46 (too high), 3 to 20, 5 to 33, 6 to 40, so the result is 6.
        int volume = 0;
        int left = 0;
        int right = androidVolume;
        int middle;
        while (left <= right) {
            middle = left + (right - left) / 2;
            // With androidVolume 0 and a cloud value strictly between 0 and the cloud max,
            // scaleVolume divides by zero, and the resulting ArithmeticException is logged by the
            // catch in handleCloudAppCommand.
            if (scaleVolume(middle, androidVolume, cloudMaxVolume) <= cloudVolume) {
                volume = middle;
                left = middle + 1;
            } else {
                right = middle - 1;
            }
        }
        return volume;
    }

    private int scaleVolume(int volume, int androidVolume, int cloudVolume) {
        // Widening to long before the multiply keeps volume times cloud maximum from overflowing
        // int; the division then truncates toward zero, e.g. 7 * 100 / 15 = 46.
        return (int) ((long) volume * cloudVolume / androidVolume);
    }

    /**
     * 保存旧的 slots 信息
     */
    private void saveOldSlotsInfo(String message) {
        try {
            // The raw message is stored Base64-encoded with a synchronous commit before parsing,
            // so it is saved even when the JSON below fails to parse.
            SdkCore.getPreferences().edit().putString("slots_info_old", Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)).commit();
            JSONObject obj = new JSONObject(message);
            int code = obj.optInt("code");
            // Only code 2101 produces UI message 1209, with arg1 0 marking the old-slots form;
            // saveSlotsInfo sends the same what with arg1 1.
            if (
                    2101 == code
            ) {
                Message msg = new Message();
                msg.obj = obj;
                msg.what = 1209;
                msg.arg1 = 0;
                sendUiMessage(msg);
            }
            // Room info reaches the host for every message that parsed, whatever its code.
            TelriBexClientInternal.postRoomInfo(message);
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * 保存新的 slots 信息
     */
    private void saveSlotsInfo(String message) {
        try {
            Log.info(TAG, "onSlotsInfo = " + message);
            // Stored under "slots_info", a separate key from the old-slots entry, so both versions
            // persist side by side.
            SdkCore.getPreferences().edit().putString("slots_info", Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)).commit();
            JSONObject slotsJsonObject = new JSONObject(message);
            Message msg = new Message();
            msg.obj = slotsJsonObject;
            msg.what = 1209;
            msg.arg1 = 1;
            sendUiMessage(msg);
            TelriBexClientInternal.postSlotsInfo(message);
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * Each registration hands an action name and a handler to forwardToExtend; the handler casts
     * the incoming data to JSONObject, so a non-JSON payload throws ClassCastException.
     */
    private void registerRoomUpdateListener() {
        forwardToExtend("roomUpdateInfo", new ActionHandler() {
            @Override
            public void handle(Object data) {
                handleMessage((JSONObject) data);
            }

            public void handleMessage(JSONObject obj) {
                Log.info(TAG, "roomUpdateInfo=" + obj.toString());
                try {
                    Slot slot = IPlayer.player().slotInfo();
                    JSONArray members = obj.getJSONArray("members");
                    int len = members.length();
                    // Only the member whose uid matches this player's slot is examined, and the
                    // loop stops at the first match; control 1 enables input, 0 disables it, and a
                    // missing or other value leaves it as it was.
                    for (int i = 0; i < len; i++) {
                        JSONObject member = members.getJSONObject(i);
                        String uid = member.getString("uid");
                        if (uid.equals(slot.uid)) {
                            JSONObject permissions = member.optJSONObject("permissions");
                            if (permissions != null) {
                                int pc = permissions.optInt("control", -1);
                                if (pc == 1) {
                                    AcsInputEx.setControllable(true);
                                } else if (pc == 0) {
                                    AcsInputEx.setControllable(false);
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                // Sits outside the try, so the update is stored and forwarded even when the member
                // lookup failed.
                saveSlotsInfo(obj.toString());
            }
        });
    }


    private void registerRoomReqPermListener() {
        forwardToExtend("roomReqPerm", new ActionHandler() {
            @Override
            public void handle(Object data) {
                handleMessage((JSONObject) data);
            }

            public void handleMessage(JSONObject obj) {
                Log.info(TAG, "roomReqPerm=" + obj.toString());
                // Forwards the permission request to the host unchanged, as a string.
                notifyReqPerm(obj.toString());
            }
        });
    }

    private void registerRoomRspPermListener() {
        forwardToExtend("roomRspPerm", new ActionHandler() {
            @Override
            public void handle(Object data) {
                handleMessage((JSONObject) data);
            }

            public void handleMessage(JSONObject obj) {
                Log.info(TAG, "roomRspPerm=" + obj.toString());
                // Forwards the permission response to the host unchanged, as a string.
                notifyRspPerm(obj.toString());
            }
        });
    }

    private void registerShortcutListeners() {
        // Shortcut creation and foreground-app changes both go to the host through the same
        // action-message path.
        forwardToExtend("createShortcut", new ActionHandler() {
            @Override
            public void handle(Object data) {
                handleMessage((JSONObject) data);
            }

            public void handleMessage(JSONObject obj) {
                Log.info(TAG, obj.toString());
                notifyShortcut(obj.toString());
            }
        });

        forwardToExtend("_FOREGROUND_APP_CHANGED", new ActionHandler() {
            @Override
            public void handle(Object data) {
                handleMessage((JSONObject) data);
            }

            public void handleMessage(JSONObject obj) {
                Log.info(TAG, obj.toString());
                notifyShortcut(obj.toString());
            }
        });
    }


    private boolean canConnect(String host, int port) {
        Socket socket = null;
        try {
            // Uses the default TLS socket factory but only connects; connect does not start the
            // TLS handshake, so reachability here means the TCP connection succeeded within 2000
            // ms.
            socket = SSLSocketFactory.getDefault().createSocket();
            socket.connect(new InetSocketAddress(host, port), 2000);
            return socket.isConnected();

        } catch (Exception e) {
            Log.error(TAG, e.toString());
            return false;

        } finally {
            // The socket is closed on every path, success included, so the probe never leaves a
            // connection open.
            if (socket != null) {
                try {
                    socket.close();

                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
        }
    }


    /**
     * 上报基站信息
     */
    @SuppressLint("MissingPermission")
    private void reportCellLocation(Context context) throws JSONException {

        // Each precondition ends the report quietly with a log line: the fine-location permission,
        // then an enabled location provider, then a non-null cell location.
        if (!PermissionHelper.hasPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            Log.info(TAG, "has no permission ACCESS_FINE_LOCATION");
            return;
        }

        boolean locEnabled = isLocationEnabled(context);
        if (!locEnabled) {
            Log.info(TAG, "location service disabled");
            return;
        }

        StringBuffer stringBuffer = new StringBuffer();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is split after three characters, e.g. "12345" gives mcc "123" and
        // mnc "45"; a string shorter than three throws, which startLocationReporting logs.
        String plmn = telephonyManager.getNetworkOperator();
        String mcc = plmn.substring(0, 3);
        String mnc = plmn.substring(3);
        stringBuffer.append(String.format("mcc=%s:", mcc));
        stringBuffer.append(String.format("mnc=%s:", mnc));


        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            stringBuffer.append("cell_type=GSM:");

            // getCellLocation's result is cast to the type matching the phone type, and reporting
            // stops when it is null.
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
            if (cdmaCellLocation == null) {
                Log.info(TAG, "cdmaCellLocation is null");
                return;
            }
            int bid = cdmaCellLocation.getBaseStationId();
            int nid = cdmaCellLocation.getNetworkId();
            int sid = cdmaCellLocation.getSystemId();

            stringBuffer.append(String.format("bid=%s:", bid));
            stringBuffer.append(String.format("nid=%s:", nid));
            stringBuffer.append(String.format("sid=%s:", sid));

        } else {

            GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
            if (gsmCellLocation == null) {
                Log.info(TAG, "cdmaCellLocation is null");
                return;
            }
            int cid = gsmCellLocation.getCid();
            int lac = gsmCellLocation.getLac();
            int psc = gsmCellLocation.getPsc();

            stringBuffer.append(String.format("cid=%s:", cid));
            stringBuffer.append(String.format("lac=%s:", lac));
            stringBuffer.append(String.format("psc=%s:", psc));
        }

        // Every field is appended with a trailing colon, so the last one is dropped, e.g.
        // "mcc=123:mnc=45:cid=7:lac=9:psc=3".
        if (stringBuffer.toString().endsWith(":")) {
            stringBuffer.delete(stringBuffer.length() - 1, stringBuffer.length());
        }

        Log.info(TAG, "bsInfo === " + stringBuffer);

        JSONObject param = new JSONObject();
        param.put("action", "_setCellLocation");
        param.put("cellLocation", stringBuffer.toString());
        // Sent to the cloud as an extend-data action, not through the UI messages.
        IPlayer.player().postExtendData(param);
    }


    /**
     * 上报AP信息
     */
    @SuppressLint("MissingPermission")
    private void reportWifiBssid(Context context) throws JSONException {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiConnection = wifiManager.getConnectionInfo();
        // Checks run in a different order than the cell report: connection info first, then the
        // location provider, then the permission.
        if (wifiConnection == null) {
            Log.info(TAG, "wifiConnection is null");
            return;
        }

        boolean locEnabled = isLocationEnabled(context);
        if (!locEnabled) {
            Log.info(TAG, "location service disabled");
            return;
        }

        if (!PermissionHelper.hasPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            Log.info(TAG, "has no permission ACCESS_FINE_LOCATION");
            return;
        }

        String bssid = wifiConnection.getBSSID();
        Log.info(TAG, "bssid === " + bssid);

        JSONObject param = new JSONObject();
        param.put("action", "_setWifiBSSID");
        param.put("bssid", bssid);
        IPlayer.player().postExtendData(param);
    }

    private boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // True if either the GPS or the network provider is on.
        return gps || network;
    }

    /**
     * Retry step posted by requestRetry; it does nothing while the daemon is paused, otherwise it
     * re-runs initServices, relaunches from startBundle and posts UI message 5014.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (isPaused()) {
                Log.info(TAG, " retry paused ");
                return;
            }
            AcsPlayerService.getInstance().initServices(true);
            retryStart();
            postMessage(5014, null);
        }
    };

    private void retryStart() {
        // A copy is launched so launch cannot change the stored start bundle.
        Bundle bundle = new Bundle();
        // startBundle must already be set by an earlier launch, since putAll copies its entries
        // into the new Bundle.
        bundle.putAll(startBundle);
        Log.info(TAG, "doRetry IN");
        String method = bundle.getString("method");
        Log.info(TAG, "method is " + method);
        bundle.putString("method", method);
        launch(bundle);
    }

    public void initServices(boolean reboot) {
        // Registers this object as both callbacks, creates the clipboard helper only if none
        // exists, then registers the room, permission and shortcut handlers again on each call.
        setup(this, this);
        if (clipBoardHelper == null) {
            clipBoardHelper = new ExtraMessageHandler(AppContext.getContext(), this);
        }
        registerRoomUpdateListener();
        registerRoomReqPermListener();
        registerRoomRspPermListener();
        registerShortcutListeners();
    }


    public void setClipBoardEnabled(boolean enable) {
        Log.info(TAG, "=== enableClipBoard:" + enable);
        if (enable) {
            // Enabling always builds a new helper in place of the current one; disabling releases
            // it and clears the field so handleExtendData can recreate it later.
            clipBoardHelper = new ExtraMessageHandler(AppContext.getContext(), this);
        } else {
            if (clipBoardHelper != null) {
                clipBoardHelper.release();
                clipBoardHelper = null;
            }
        }
    }

    /**
     * Returns the stored copy itself, so callers share it with the retry and clipboard logic.
     */
    public Bundle getStartBundle() {
        return startBundle;
    }

    public void clearPending() {
        // Routes later UI messages through the main-looper handler.
        setUiHandler(mainHandler);
    }

    public void postMessage(int what, Object arg) {
        // Object payloads travel in msg.obj, unlike sendMessage, which uses the two int arguments.
        Message msg = Message.obtain(null, what, arg);
        sendUiMessage(msg);
    }

    /**
     * 错误码转换后上报
     */
    protected void reportError(int code, String error) {
        // Maps internal player codes to public result codes before reporting; each branch has its
        // own catch, so a failure while reporting is only logged.
        Log.info(TAG, " STATE == " + state + " code is " + code + " msg is " + error);
        switch (code) {
            case -1000: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_INVALID_PARAMS, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case -999:
            case -993: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_NETWORK_NOT_AVAILABLE, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case -995:
            case -994: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_HEARTBEAT_TIMEOUT, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 2: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_DROPLINE, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 17: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_USER_EXIT, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 1001: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_INVALID_VERSION, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 1003: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_GAME_NOT_FOUND, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 1004: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_GAME_LAUNCH_FAIL, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 1006: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_INVALID_TOKEN, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 1007:
            case 1008: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_STRM_SERVER_ERROR, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 1009: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_ADMIN_EXIT, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 1011: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_DUPLICATE_USER, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            // Both busy codes replace the incoming text with the localized service-busy string,
            // whatever error said.
            case 1012:
            case 1014: {
                try {
                    reportState(CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY, AppContext.getContext().getResources().getString(R.string.service_busy));
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 1013: {
                try {
                    reportState(TelriBexConst.CLOUD_PHONE_RET_KICKED, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            case 10001: {
                try {
                    // An empty stop-streaming message is replaced by the localized stop_streaming
                    // string.
                    if (TextUtils.isEmpty(error)) {
                        error = AppContext.getContext().getResources().getString(R.string.stop_streaming);
                    }
                    reportState(TelriBexConst.CLOUD_PHONE_RET_STOP_STREAMING, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
            break;
            // Codes with no mapping are passed through unchanged.
            default: {
                try {
                    reportState(code, error);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            }
        }
    }

    @Override
    protected void handlePlayerEvent(int type, int code, AcsPlayer.AcsArgs args) {

        // Event code 6 always unregisters the rotation observer; with value 1009 it also reports
        // the admin-lost resource and returns before the superclass sees the event.
        if (args.code == 6) {
            if (hostStateTracker != null) {
                hostStateTracker.unregister();
            }
            if (args.value == 1009) {
                reportErrorRes(args.value, R.string.admin_lost2);
                return;
            }
        }

        super.handlePlayerEvent(type, code, args);
        switch (args.code) {
            // On start streaming the steps run in order: location report, player activity,
            // clipboard sync, rotation observer registration and refresh, then the stream-started
            // notice to the host.
            case 5: {
                Log.info(TAG, "AcsPlayerService ACSSTA_START_STREAMING");
                startLocationReporting(startBundle);
                launchPlayerActivity(startBundle, args);
                syncClipboardState();
                if (hostStateTracker == null) {
                    hostStateTracker = new RotationObserver(new Handler(), AppContext.getContext()).setListener(this);
                }
                hostStateTracker.register();
                hostStateTracker.refresh();
                TelriBexClientInternal.postStreamStarted();
            }
            break;
            case 11: {
                onCloudMessage(args.msg);
            }
            break;
            case 20: {
                postMessage(1206, args.msg);
            }
            break;
            // Switches on args.code, not on type or code, so 2101 and -992 here are event codes.
            case 2101: {
                //更新contact信息
                saveOldSlotsInfo(args.msg);
            }
            break;
            case -992: {
                reportErrorRes(args.code, R.string.poor_network);
            }
            break;
            default:
        }
    }

    @Override
    protected void handlePlayerPause(boolean pause, int reason) {
        // The superclass runs first; only resuming (pause false) re-syncs the clipboard.
        super.handlePlayerPause(pause, reason);
        if (pause) {
            return;
        }
        syncClipboardState();

    }


    /**
     * The parameter is not read; the two reports run in separate try blocks so a failure in one
     * still lets the other run.
     */
    public void startLocationReporting(Bundle startBundle) {
        Context context = AppContext.getContext();

        // 位置信息 -- 基站信息
        try {
            reportCellLocation(context);

        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }

        // 位置信息 -- wifi BSSID
        try {
            reportWifiBssid(context);

        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }

    }

    @Override
    protected boolean handlePlayerLaunch(Bundle startBundle) {
        // Copied before the join handling mutates the incoming Bundle, so the stored copy keeps
        // the original keys and a retry starts from them.
        this.startBundle = new Bundle(startBundle);
        String method = startBundle.getString("method");
        Context context = AppContext.getContext();
        try {
            // For "join", "s" is handed to SecretKeyHolder, while "t" and "a" are copied under
            // "roomSession" and "accessToken" before starting; other methods skip the "pkgs"
            // marking.
            if ("join".equals(method)) {
                String s = startBundle.getString("s");
                String t = startBundle.getString("t");
                String a = startBundle.getString("a");
                SecretKeyHolder.setSecretKey(s);
                startBundle.putString("roomSession", t);
                startBundle.putString("accessToken", a);
                return startPlayer(context, startBundle);
            }
            return prepareAndStart(startBundle);
        } catch (Exception e) {
            Log.error(TAG, e.toString());
            postErrorCallback(e);
            return false;
        }

    }


    public void postErrorCallback(Exception e) {
        // AcsPlayerException supplies its own code; any other exception is reported as an internal
        // error with its message.
        final int code = e instanceof AcsPlayerException ? ((AcsPlayerException) e).getCode() : TelriBexConst.CLOUD_PHONE_RET_INTERNAL_ERROR;
        final String msg = e.getMessage();
        // Reported 200 ms later on the daemon handler, and dropped if no UI handler exists by
        // then.
        daemonHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (uiHandler != null) {
                    reportError(code, msg);
                }
            }
        }, 200);
    }


    @Override
    public void onStreamSample(int mediatype, StreamSample data) {

    }


    @Override
    public void onBufferingChanged(boolean on) {
        // Buffering state goes to the UI as message 1203, with arg1 1 for on and 0 for off.
        sendMessage(1203, on ? 1 : 0, 0);
    }


    @Override
    public void onFirstFrame() {

        try {
            Log.info(TAG, "TelriBexClientInternal.callbackSuccessToUi...");
            // A failure in the success callback is only logged, and UI message 1202 is still
            // posted 100 ms later.
            TelriBexClientInternal.postSuccess();

        } catch (Exception e) {
            Log.info(TAG, "exception =" + e.toString());
        }
        postMessageDelayed(1202, 100);
    }


    @Override
    public void onStarted() {
        // Message 1221 is posted only when the player feature equals 2 and getNativeAMediaCodec
        // returns true.
        if (IPlayer.getFeature() == 2 && KPCloudTransferDriver.getNativeAMediaCodec()) {
            postMessageDelayed(1221, 1);
        }
    }

    @Override
    public void onPrepared() {
    }

    @Override
    public void onStopped() {
        // 通知主ui
        postMessage(1205, 0);
    }


    @Override
    public void onTerminated() {
        try {
            // Closes first, then clears the retry state before deciding between reporting and
            // retrying.
            close();

            // 处理重连
            RetryHelper.getInstance().setRetryState(false);
            int errCode = RetryHelper.getInstance().getLastRetryCode();
            // A retry happens only when the last code is a retry code and the retry helper still
            // allows one.
            boolean canRetry = RetryHelper.getInstance().isRetryErrorCode(errCode) && RetryHelper.getInstance().canRetry();
            Log.info(TAG, "============onTerminated  retrying ============" + canRetry + " errCode  == " + errCode);
            if (!canRetry) {
                int code = RetryHelper.getInstance().getErrorCode();
                String msg = RetryHelper.getInstance().getErrorMessage();
                Log.info(TAG, String.format(" code is %s  , msg is %s ", code, msg));
                // The stored error is reported only when its code is positive and its message is
                // non-empty; a new cloud session starts unless the last retry code is -1.
                if (code > 0 && !TextUtils.isEmpty(msg)) {
                    reportError(code, msg);
                }
                if (-1 != errCode) {
                    TelriBexClientInternal.startCloudSession();
                } else {
                    Log.info(TAG, "============callbackTerminatedToUi error code is -1 ============");
                }
            } else {
                RetryHelper.getInstance().retryWithDelay();
            }

        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * 错误回调
     */
    @Override
    public void onError(int code, String err) {
        reportError(code, err);
    }

    @Override
    public void onResolutionChanged(int orientation, int rotate) {
        Log.error(TAG, "onDisplayChanged: orientation:" + orientation + ", rotate = " + rotate);
        if (orientation == 0) {
            // For orientation 0 an extra 1210 message with orientation 0 is sent before the
            // general one, so the UI gets two 1210 messages in that case.
            sendMessage(1210, 0, rotate);
        }
        sendMessage(1210, orientation, rotate);
    }


    @Override
    public void onStatus(int status) {

    }


    @Override
    public void onEvent(int event) {

    }

    @Override
    public void onInfo(StateInfo info) {
        Log.info(TAG, info.toString());
        // The whole StateInfo object goes to the UI as message 1212.
        postMessage(1212, info);
    }

    /**
     * 权限申请
     */
    @Override
    public void requestPermissions(PermissionCallback callback, String... permission) {
        // Permission requests use the application context rather than an activity.
        PermissionHelper.requestPermissions(AppContext.getContext(), callback, permission);
    }

    @Override
    public void onSurfaceChanged(int surface, WeakReference surfaceObj) {

    }


    @Override
    public void onCommand(int cmd) {

    }

    @Override
    public void onFrame(int surface, FrameSample frameSample) {

    }

    public void postMessageCode(int code, Object msg) {
        postMessage(code, msg);
    }

    @Override
    public void process(JSONObject data) {

        // Reads the flag from startBundle through getStartBundle; when enabled the data goes out
        // as an extra message, otherwise the helper is released.
        boolean enable = getStartBundle().getBoolean("enableClipBoard", false);
        Log.info(TAG, "===enableClipBoard onSendExtraMessage:" + enable);
        if (enable) {
            ExtendHandler.sendExtraMessage(data);
        } else {
            if (clipBoardHelper != null) {
                clipBoardHelper.release();
            }
        }
    }

    public void handleExtendData(JSONObject args) {
        if (clipBoardHelper == null) {
            clipBoardHelper = new ExtraMessageHandler(AppContext.getContext(), this);
        }
        // Dispatches the "data" object, which is null when that key is absent or is not a JSON
        // object; the helper is created first if needed.
        JSONObject json = args.optJSONObject("data");
        clipBoardHelper.dispatch(json);
    }


    /**
     * 智能旋转改变
     */
    @Override
    public void onRotationChanged(boolean isLandscape) {
        // Sends the same fixed payload on every change.
        TelriBexClient.sendExtMessageToCloud("{\"funcName\":\"rotationSwitch\",\"resultJson\":{\"isOpen\":true}}");
    }

    /**
     * 请求重连
     */
    public void requestRetry(int errCode, long delay) {
        Log.info(TAG, String.format(" errCode %s  request retry , delay is %s", errCode, delay));
        // Handler 重复消息
        daemonHandler.removeCallbacks(retryRunnable);
        terminate(false);
        daemonHandler.postDelayed(retryRunnable, delay);
    }

    @Override
    protected void handlePlayerSetup() {
        // Only delegates to the superclass.
        super.handlePlayerSetup();
    }

}
