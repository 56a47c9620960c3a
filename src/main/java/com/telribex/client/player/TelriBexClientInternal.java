package com.telribex.client.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import app.base.BaseStub;
import app.telribex.AutoResetFlag;
import app.telribex.TelriBexMessenger;
import app.fold.FoldableStateManager;
import prefs.SdkCore;

import com.zallevan.client.player.RetryHelper;
import com.telribex.client.api.TelriBexAspect;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TelriBexConst;
import com.telribex.client.bean.AppInfo;
import com.telribex.client.bean.AppLifeCycle;
import com.telribex.client.bean.AppOperateMessage;
import com.telribex.client.bean.AppOperateResponse;
import com.telribex.client.bean.AppPackageName;
import com.telribex.client.bean.AppParams;
import com.telribex.client.bean.AudioActionData;
import com.telribex.client.bean.AudioFocusStateResponse;
import com.telribex.client.bean.BrightnessDTO;
import com.telribex.client.bean.CtrlMusicParams;
import com.telribex.client.bean.DiskUsageInfo;
import com.telribex.client.bean.GetAppsRsp;
import com.telribex.client.bean.MediaBrightness;
import com.telribex.client.bean.MediaMetaData;
import com.telribex.client.bean.MediaMonitorData;
import com.telribex.client.bean.MediaPlayState;
import com.telribex.client.bean.MediaVolume;
import com.telribex.client.bean.MusicOperateResult;
import com.telribex.client.bean.VolumeDTO;
import com.telribex.client.foldable.FoldState;
import com.telribex.client.utils.PlayerUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.huawei.kp.KPClientStat;
import com.huawei.kp.KPCloudStat;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.PlayerConfigHelper;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.acsdk.stats.NetworkStats;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TelriBexClientInternal {

    private static final String TAG = "TelriBexClientInternal";

    /**
     * Holds the fragment weakly along with three flags. hideAtStart comes from the start bundle,
     * showPending lets switchToData run once per start config, and contentVisible records the last
     * show or hide so that a fragment bound later gets the matching frame-timeout check.
     * applyFragmentBundle calls the methods in this order: bind, read start config, adjust bundle,
     * hide.
     */
    private static final class FragmentController {
        /**
         * Weak so that a destroyed fragment can be collected. Every read goes through getFragment,
         * which yields null before any bind or once the fragment is gone.
         */
        private WeakReference<PlayerFragment> fragmentRef = null;
        private boolean hideAtStart = false;
        private boolean showPending = true;
        private boolean contentVisible = true;

        private PlayerFragment getFragment() {
            if (fragmentRef != null) {
                return fragmentRef.get();
            }
            return null;
        }

        /**
         * A null fragment still replaces the reference, so the controller forgets any earlier
         * fragment. The frame-timeout check follows contentVisible: a fragment bound while content
         * is hidden gets false.
         */
        public void bindFragment(PlayerFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            if (fragment != null) {
                fragment.setCheckFrameTimeout(contentVisible);
            }
        }

        /**
         * Reads hideStreamAtStartUp, which is false when absent, and re-arms showPending so that
         * each launch can switch to the data stream once. When hiding, the channel stream type is
         * set to DATA at once, before the session starts.
         */
        public void applyStartConfig(Bundle startBundle) {
            hideAtStart = startBundle.getBoolean("hideStreamAtStartUp", false);
            showPending = true;
            if (hideAtStart) {
                ProfileConfig.setChannelStreamType(TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.DATA);
            }
        }

        /**
         * Runs last in applyFragmentBundle, after binding, so the freshly bound fragment is the
         * one hidden and contentVisible turns false.
         */
        public void hideIfNeeded() {
            if (hideAtStart) {
                hideContent();
            }
        }

        /**
         * Forces customize to true only when the stream is hidden at start and no fragment is
         * bound, overwriting the value that startPlayer put. When a fragment is bound, the
         * bundle's customize value stays as set.
         */
        public void applyBundle(Bundle bundle) {
            PlayerFragment fragment = getFragment();
            if (hideAtStart && fragment == null) {
                bundle.putBoolean("customize", true);
            }
        }

        /**
         * contentVisible is updated even when no fragment is bound, so a later bindFragment
         * applies the new state to the frame-timeout check.
         */
        public void showContent() {
            PlayerFragment fragment = getFragment();
            contentVisible = true;
            if (fragment != null) {
                Log.info(TAG, "showFragmentContent");
                fragment.showPlayer();
            } else {
                Log.warn(TAG, "showFragmentContent: fragment is null");
            }
        }

        public void hideContent() {
            PlayerFragment fragment = getFragment();
            contentVisible = false;
            if (fragment != null) {
                Log.info(TAG, "hideFragmentContent");
                fragment.hidePlayer();
            } else {
                Log.warn(TAG, "hideFragmentContent: fragment is null");
            }
        }

        /**
         * Called from postStreamStarted. With hideAtStart it switches to DATA once per start
         * config (showPending drops to false) and passes showContent false, so switchStreamType
         * leaves the fragment untouched. Without hideAtStart it does nothing.
         */
        public void switchToData() {
            if (showPending && hideAtStart) {
                showPending = false;
                switchStreamType(TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.DATA, Boolean.FALSE);
            }
        }
    }

    /**
     * One shared controller; its fragment state is static and outlives any one fragment or launch.
     */
    private static final FragmentController fragmentController = new FragmentController();

    /**
     * funcNames that handleExtMessage routes to handleAppOperate. Each one needs a case in
     * handleAppOperate's switch, where an unlisted name throws IllegalArgumentException.
     */
    private static final String[] CA_FUNC_NAMES = {
            "CA_getRunningApps",
            "CA_startApp",
            "CA_closeApp",
            "CA_restartApp",
            "CA_uninstallApp",
            "CA_loadApp",
            "CA_getInstalledApps",
            "CA_getDiskUsage",
            "CA_APKInstallState",
            "CA_appLifeCycle",
            "CA_getMediaMetadata",
            "CA_getPlayBackState",
            "CA_getPlayBackState",
            "CA_getMediaMetadata",
            "CA_monitorAudio",
            "CA_musicSkipAction",
            "CA_resumeMusic",
            "CA_pauseMusic",
            "CA_changeVolume",
            "CA_changeBrightness"
    };
    /**
     * handleExtMessage tests this set before SYS_FUNC_SET, so a name placed in both would go to
     * handleAppOperate.
     */
    private static final Set<String> CA_FUNC_SET = new HashSet<>(Arrays.asList(CA_FUNC_NAMES));

    /**
     * funcNames routed to handleSysCallback. CA_audioFocusChange belongs here despite its prefix
     * and uses the params-string payload shape, while the other two carry a paramsJson object.
     */
    private static final String[] SYS_FUNC_NAMES = {
            "volumeControl",
            "brightnessControl",
            "CA_audioFocusChange"
    };
    private static final Set<String> SYS_FUNC_SET = new HashSet<>(Arrays.asList(SYS_FUNC_NAMES));

    /**
     * Handler-side entry for code 30000, which postSuccess sends.
     */
    static void handleSuccess() {
        dispatchSuccess();
    }

    /**
     * Handler-side entry for code 30017, which postStreamStarted sends.
     */
    static void handleStreamStart() {
        dispatchStreamStarted();
    }
    private static float currentVolume = 0.0f;
    /**
     * Sets the gain on whichever AudioTrack is active: the KPCloudTransferDriver track when the
     * player feature is 2, otherwise the AudioTrackPlayerService track. With no track yet, the
     * call is dropped, not kept for later.
     */
    public static void setVolume(float volume) {
        AudioTrack audioTrack = IPlayer.getFeature() == 2 ? KPCloudTransferDriver.getAudioTrackInst()
                : AudioTrackPlayerService.getAudioTrackInst();
        if (audioTrack == null) {
            return;
        }
        audioTrack.setVolume(volume);
    }

    /**
     * Parses one system-callback payload and hands an AppOperateResponse to each system callback.
     * A missing or JSON-null data element becomes a null payload. A missing funcName or error
     * field makes getAsString throw, and handleExtMessage, the only caller, logs it.
     */
    private static void handleSysCallback(final String payload) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        JsonObject rootObj = gson.fromJson(payload, JsonObject.class);

        String funcName = rootObj.get("funcName").getAsString();

        String code;
        String msg;
        JsonElement dataObj;

        // Two payload shapes. These two names carry paramsJson as an object and always report code
        // 0 with a fixed message; the others carry a JSON string under params that must be decoded
        // again.
        if (Arrays.asList("volumeControl", "brightnessControl").contains(funcName)) {
            dataObj = rootObj.getAsJsonObject("paramsJson");
            code = "0";
            msg = "运行成功";
        } else {
            // params is a JSON-encoded string, so it is parsed a second time; error_code and
            // error_msg must both exist or getAsString on a null element throws.
            JsonObject paramsObj = gson.fromJson(rootObj.get("params").getAsString(), JsonObject.class);
            code = paramsObj.get("error_code").getAsString();
            msg = paramsObj.get("error_msg").getAsString();
            dataObj = paramsObj.get("result_data");
        }

        switch (funcName) {
            case "volumeControl":
                Object resultData = (dataObj == null || dataObj.isJsonNull()) ? null : gson.fromJson(dataObj, VolumeDTO.class);
                AppOperateResponse response = new AppOperateResponse(code, msg, resultData);
                notifyVolumeControl(response);
                break;
            case "brightnessControl":
                Object brightnessData = (dataObj == null || dataObj.isJsonNull()) ? null : gson.fromJson(dataObj, BrightnessDTO.class);
                AppOperateResponse brightnessResp = new AppOperateResponse(code, msg, brightnessData);
                notifyBrightnessControl(brightnessResp);
                break;
            case "CA_audioFocusChange":
                Object audioFocusData = (dataObj == null || dataObj.isJsonNull()) ? null : gson.fromJson(dataObj, AudioFocusStateResponse.class);
                AppOperateResponse resp = new AppOperateResponse(code, msg, audioFocusData);
                notifyCloudDeviceAudioFocusChange(resp);
                break;
            // Unlike handleAppOperate, an unlisted funcName is ignored here.
            default:
                break;
        }
    }

    /**
     * Parses an app-operation payload: funcName at the top, and params as a JSON string that is
     * decoded again for error_code, error_msg, an optional response_id and result_data.
     * result_data is turned into the bean for that funcName (null when absent or JSON null),
     * wrapped with code and message, and sent to the app callbacks. The exception is
     * CA_getDiskUsage, which goes to the system callbacks. error_code and error_msg must be
     * present, or getAsString on null throws.
     */
    private static void handleAppOperate(final String payload) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        JsonObject rootObj = gson.fromJson(payload, JsonObject.class);

        String funcName = rootObj.get("funcName").getAsString();
        JsonObject paramsObj = gson.fromJson(rootObj.get("params").getAsString(), JsonObject.class);

        String code = paramsObj.get("error_code").getAsString();
        String msg = paramsObj.get("error_msg").getAsString();
        // Defaults to empty. Only startApp, closeApp, resumeMusic and pauseMusic read it, and they
        // pick the constructor that carries the id when it is non-empty.
        String response_id = "";
        if (paramsObj.has("response_id")) {
            response_id = paramsObj.get("response_id").getAsString();
        }

        // Read once and shared by every case; the music cases below ignore it and deserialize all
        // of params instead.
        JsonElement dataElem = paramsObj.get("result_data");

        Log.info("doCallbackonAppOparate callbacks is ", funcName);
        switch (funcName) {
            case "CA_getRunningApps":
                Object resultData = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, GetAppsRsp.class);
                AppOperateResponse response = new AppOperateResponse(code, msg, resultData);
                notifyGetRunningApps(response);
                break;
            case "CA_startApp":
                AppOperateResponse startResp;
                if (response_id.isEmpty()) {
                    // For startApp the data is an AppParams, and only its package name is passed
                    // on.
                    String pkgName = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, AppParams.class).getPackageName();
                    startResp = new AppOperateResponse<>(code, msg, pkgName);
                } else {
                    String pkgName = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, AppParams.class).getPackageName();
                    startResp = new AppOperateResponse<>(code, msg, response_id, pkgName);
                }
                notifyStartApp(startResp);
                Log.info(TAG, "fromsdk startApp Processed");
                // Cleared only after every app callback has seen the start result.
                AutoResetFlag.setFlag(false);
                break;
            case "CA_closeApp":
                AppOperateResponse closeResp;
                if (response_id.isEmpty()) {
                    String pkgName = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, AppPackageName.class).getPackageName();
                    closeResp = new AppOperateResponse<>(code, msg, pkgName);
                } else {
                    String pkgName = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, AppPackageName.class).getPackageName();
                    closeResp = new AppOperateResponse<>(code, msg, response_id, pkgName);
                }
                notifyCloseApp(closeResp);
                break;
            case "CA_restartApp":
                String restartPkgName = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, AppPackageName.class).getPackageName();
                AppOperateResponse restartResp = new AppOperateResponse(code, msg, restartPkgName);
                notifyRestartApp(restartResp);
                break;
            case "CA_uninstallApp":
                String uninstallPkgName = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, AppPackageName.class).getPackageName();
                AppOperateResponse uninstallResp = new AppOperateResponse(code, msg, uninstallPkgName);
                notifyUninstallApp(uninstallResp);
                break;
            case "CA_loadApp":
                String loadPkgName = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, AppPackageName.class).getPackageName();
                AppOperateResponse loadResp = new AppOperateResponse(code, msg, loadPkgName);
                notifyLoadApp(loadResp);
                break;
            case "CA_getInstalledApps":
                GetAppsRsp appsRsp = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, GetAppsRsp.class);
                AppOperateResponse installedResp = new AppOperateResponse(code, msg, appsRsp);
                notifyGetInstalledApps(installedResp);
                break;
            case "CA_getDiskUsage":
                DiskUsageInfo diskUsageInfo = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, DiskUsageInfo.class);
                AppOperateResponse diskUsageResp = new AppOperateResponse(code, msg, diskUsageInfo);
                // Disk usage is delivered to the system callbacks, though its name is in
                // CA_FUNC_SET.
                notifyGetDiskUsage(diskUsageResp);
                break;
            case "CA_APKInstallState":
                AppInfo appInfo = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, AppInfo.class);
                AppOperateResponse apkInstallResp = new AppOperateResponse(code, msg, appInfo);
                notifyApkInstallState(apkInstallResp);
                break;
            case "CA_appLifeCycle":
                AppLifeCycle appLifeCycle = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, AppLifeCycle.class);
                AppOperateResponse appLifeCycleResp = new AppOperateResponse(code, msg, appLifeCycle);
                notifyAppLifeCycle(appLifeCycleResp);
                break;
            case "CA_getMediaMetadata":
                MediaMetaData mediaMetaData = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, MediaMetaData.class);
                AppOperateResponse mediaMetadataResp = new AppOperateResponse(code, msg, mediaMetaData);
                notifyGetMediaMetadata(mediaMetadataResp);
                break;
            case "CA_getPlayBackState":
                MediaPlayState mediaPlayState = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, MediaPlayState.class);
                AppOperateResponse playStateResp = new AppOperateResponse(code, msg, mediaPlayState);
                notifyGetPlayBackState(playStateResp);
                break;
            case "CA_monitorAudio":
                MediaMonitorData mediaMonitorData = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, MediaMonitorData.class);
                AppOperateResponse monitorAudioResp = new AppOperateResponse(code, msg, mediaMonitorData);
                notifyMonitorAudio(monitorAudioResp);
                break;
            case "CA_musicSkipAction":
                AudioActionData audioActionData = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, AudioActionData.class);
                AppOperateResponse musicSkipResp = new AppOperateResponse(code, msg, audioActionData);
                notifyMonitorAudioAction(musicSkipResp);
                break;
            case "CA_resumeMusic":
                // Music results deserialize the whole params object, not result_data, so the code
                // and message come from the bean. The -1 code and the fixed message are used only
                // when Gson returns null.
                MusicOperateResult resumeMusicOperateResult = gson.fromJson(paramsObj, MusicOperateResult.class);
                String error_code = "-1";
                String error_msg = "params为空";
                if (resumeMusicOperateResult != null) {
                    error_code = String.valueOf(resumeMusicOperateResult.getError_code());
                    error_msg = resumeMusicOperateResult.getError_msg();
                }
                AppOperateResponse resumeMusicResp;
                if (response_id.isEmpty()) {
                    resumeMusicResp = new AppOperateResponse<>(error_code, error_msg, resumeMusicOperateResult);
                } else {
                    resumeMusicResp = new AppOperateResponse<>(error_code, error_msg, response_id, resumeMusicOperateResult);
                }
                notifyResumeMusic(resumeMusicResp);
                break;
            case "CA_pauseMusic":
                // Same shape as the resume case; the response goes to onPauseMusic.
                MusicOperateResult pauseMusicOperateResult = gson.fromJson(paramsObj, MusicOperateResult.class);
                String pause_then_resume_error_code = "-1";
                String pause_then_resume_error_msg = "params为空";
                if (pauseMusicOperateResult != null) {
                    pause_then_resume_error_code = String.valueOf(pauseMusicOperateResult.getError_code());
                    pause_then_resume_error_msg = pauseMusicOperateResult.getError_msg();
                }
                AppOperateResponse pauseMusicResp;
                if (response_id.isEmpty()) {
                    pauseMusicResp = new AppOperateResponse<>(pause_then_resume_error_code, pause_then_resume_error_msg, pauseMusicOperateResult);
                } else {
                    pauseMusicResp = new AppOperateResponse<>(pause_then_resume_error_code, pause_then_resume_error_msg, response_id, pauseMusicOperateResult);
                }
                notifyPauseMusic(pauseMusicResp);
                break;
            case "CA_changeVolume":
                MediaVolume mediaVolume = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, MediaVolume.class);
                AppOperateResponse changeVolumeResp = new AppOperateResponse(code, msg, mediaVolume);
                notifyChangeVolume(changeVolumeResp);
                break;
            case "CA_changeBrightness":
                MediaBrightness mediaBrightness = (dataElem == null || dataElem.isJsonNull()) ? null : gson.fromJson(dataElem, MediaBrightness.class);
                AppOperateResponse changeBrightnessResp = new AppOperateResponse(code, msg, mediaBrightness);
                notifyChangeBrightness(changeBrightnessResp);
                break;
            default:
                throw new IllegalArgumentException("Unknown funcName: " + funcName);
        }
    }

    /**
     * Player-level callbacks for session, profile, permission and message events. Each of the
     * three lists is a plain ArrayList read by index in the notify loops, and the add methods skip
     * null and duplicate entries.
     */
    private static ArrayList<TelriBexClient.Callback> callbacks = new ArrayList<>();

    /**
     * Receive app-operation and media results from handleAppOperate.
     */
    private static ArrayList<TelriBexClient.Callback.AppCallback> appCallbacks = new ArrayList<>();

    /**
     * Receive volume, brightness, audio-focus and disk-usage results.
     */
    private static ArrayList<TelriBexClient.Callback.SysCallBack> sysCallbacks = new ArrayList<>();

    public static void addCallback(TelriBexClient.Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        Log.info(TAG, "setCallback...--mCallback =" + callbacks);
    }

    /**
     * Replaces all player callbacks with this one; a null argument leaves the list empty.
     */
    public static void setPlayerCallback(TelriBexClient.Callback callback) {
        callbacks.clear();
        addCallback(callback);
    }

    public static void addAppCallback(TelriBexClient.Callback.AppCallback callback) {
        if (callback != null && !appCallbacks.contains(callback)) {
            appCallbacks.add(callback);
        }
        Log.info(TAG, "setCallback...--mCallback =" + appCallbacks);
    }

    /**
     * Returns a new copy on each call. Loops that call it at each step re-read the live list every
     * time, so their size and indexes follow additions and removals made by callbacks during
     * dispatch.
     */
    public static ArrayList<TelriBexClient.Callback> getCallbacks() {
        ArrayList<TelriBexClient.Callback> callbackList = new ArrayList<>();
        callbackList.addAll(callbacks);
        return callbackList;
    }

    /**
     * Removal is by equals; a callback that was never added is ignored.
     */
    public static void removeCallback(TelriBexClient.Callback callback) {
        Log.info(TAG, "setUnCallback...--mCallback =" + callback);
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    public static void removeAppCallback(TelriBexClient.Callback.AppCallback callback) {
        Log.info(TAG, "setUnAppCallback...--mCallback =" + callback);
        if (appCallbacks.contains(callback)) {
            appCallbacks.remove(callback);
        }
    }

    public static void addSysCallback(TelriBexClient.Callback.SysCallBack callback) {
        if (callback != null && !sysCallbacks.contains(callback)) {
            sysCallbacks.add(callback);
        }
        Log.info(TAG, "setSysCallback...--mCallback =" + sysCallbacks);
    }

    public static void removeSysCallback(TelriBexClient.Callback.SysCallBack callback) {
        Log.info(TAG, "setUnSysCallback...--mCallback =" + callback);
        if (sysCallbacks.contains(callback)) {
            sysCallbacks.remove(callback);
        }
    }

    /**
     * Posts code 30000, so onSuccess runs on the main thread through handleSuccess.
     */
    public static void postSuccess() {
        getHandler().obtainMessage(30000).sendToTarget();
    }

    public static Handler getHandler() {
        return handler;
    }

    /**
     * Each notify method below calls one callback method on every entry of one list, in
     * registration order; an empty list does nothing.
     */
    private static void notifyVolumeControl(AppOperateResponse response) {
        if (sysCallbacks != null && !sysCallbacks.isEmpty()) {
            for (int i = 0; i < sysCallbacks.size(); i++) {
                sysCallbacks.get(i).onVolumeControl(response);
            }
        }
    }
    private static void notifyBrightnessControl(AppOperateResponse response) {
        if (sysCallbacks != null && !sysCallbacks.isEmpty()) {
            for (int i = 0; i < sysCallbacks.size(); i++) {
                sysCallbacks.get(i).onBrightnessControl(response);
            }
        }
    }
    private static void notifyCloseApp(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onCloseApp(response);
            }
        }
    }

    private static void notifyStartApp(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onStartApp(response);
            }
        }
    }

    private static void notifyGetRunningApps(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onGetRunningApps(response);
            }
        }
    }

    private static void notifyRestartApp(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onRestartApp(response);
            }
        }
    }

    private static void notifyUninstallApp(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onUninstallApp(response);
            }
        }
    }

    private static void notifyLoadApp(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onLoadApp(response);
            }
        }
    }

    private static void notifyGetInstalledApps(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onGetInstalledApps(response);
            }
        }
    }

    private static void notifyGetDiskUsage(AppOperateResponse response) {
        if (sysCallbacks != null && !sysCallbacks.isEmpty()) {
            for (int i = 0; i < sysCallbacks.size(); i++) {
                sysCallbacks.get(i).onGetDiskUsage(response);
            }
        }
    }

    private static void notifyApkInstallState(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onAPKInstallState(response);
            }
        }
    }

    private static void notifyAppLifeCycle(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onAppLifeCycle(response);
            }
        }
    }

    private static void notifyGetMediaMetadata(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onGetMediaMetadata(response);
            }
        }
    }

    private static void notifyGetPlayBackState(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onGetPlayBackState(response);
            }
        }
    }

    private static void notifyMonitorAudio(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onMonitorAudio(response);
            }
        }
    }

    private static void notifyMonitorAudioAction(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onMonitorAudioAction(response);
            }
        }
    }

    /**
     * Launcher-return results go to the player callbacks, not to the app or system ones.
     */
    private static void notifyReturnLauncher(AppOperateResponse response) {
        if (callbacks != null && !callbacks.isEmpty()) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onReturnLauncher(response);
            }
        }
    }

    private static void notifyCloudDeviceAudioFocusChange(AppOperateResponse response) {
        if (sysCallbacks != null && !sysCallbacks.isEmpty()) {
            for (int i = 0; i < sysCallbacks.size(); i++) {
                sysCallbacks.get(i).onCloudDeviceAudioFocusChange(response);
            }
        }
    }


    private static void notifyResumeMusic(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onResumeMusic(response);
            }
        }
    }

    private static void notifyPauseMusic(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onPauseMusic(response);
            }
        }
    }

    private static void notifyChangeVolume(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onChangeVolume(response);
            }
        }
    }

    private static void notifyChangeBrightness(AppOperateResponse response) {
        if (appCallbacks != null && !appCallbacks.isEmpty()) {
            for (int i = 0; i < appCallbacks.size(); i++) {
                appCallbacks.get(i).onChangeBrightness(response);
            }
        }
    }

    /**
     * Used by sendKeyCode to serialize music-control messages; the parsing methods build their own
     * Gson instances.
     */
    private static final Gson gson = new Gson();
    /**
     * Last "WxH" value from parseResolution (code 1208). parseProfileString adds it to every
     * profile report once it is set, and a failed parse keeps the previous value.
     */
    private static String resolution;

    /**
     * Routes each message code to one dispatch method. Besides the post methods in this class, the
     * same callback is given to each bound PlayerFragment through setCallback. Returning false
     * lets the Handler also run its own handleMessage.
     */
    private static final Handler.Callback handlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (getCallbacks() == null && getCallbacks().size() == 0) {
                Log.info(TAG, String.format("callbacks is %s ", getCallbacks()));
                return false;
            }
            switch (msg.what) {
                // 1213: the profile text is reduced to a level by PlayerUtils and reported as not
                // from outside.
                case 1213:
                    Log.info(TAG, "profile  == " + msg.obj);
                    int playlevel = PlayerUtils.parseLevel(msg.obj.toString());
                    notifyProfileChanged(playlevel, false);
                    break;
                case 30000:
                    handleSuccess();
                    break;
                case 30001:
                    notifyTerminated();
                    break;
                case 30002:
                    dispatchFailure(msg.arg1, (String) msg.obj);
                    break;
                // 1206: a raw profile string, parsed by notifyProfile into JSON.
                case 1206:
                    handleProfileObject(msg.obj);
                    break;
                case 1208:
                    parseResolution(msg.obj.toString());
                    break;
                case 30003:
                    String message = (String) msg.obj;
                    handleExtMessage(null, message);
                    break;
                // 1210: arg1 and arg2 go to the native driver, whose answer is the orientation
                // passed to callbacks.
                case 1210:
                    notifyOrientation(KPCloudTransferDriver
                            .nativeGetActivityOrientation(msg.arg1, msg.arg2));
                    break;
                // 30004 and 30014 reach no-op methods, so those messages are dropped.
                case 30004:
                    ignoreLong(null, (Long) msg.obj);
                    break;
                case 30005:
                    notifyRoomInfo((String) msg.obj);
                    break;
                case 300050:
                    notifySlotsInfo((String) msg.obj);
                    break;
                // 1217: JSON holding lastKeycode. A missing key gives 0, and text that is not JSON
                // is only logged.
                case 1217:
                    try {
                        JSONObject exitJson = new JSONObject((String) msg.obj);
                        notifyExitConfirm(exitJson.optInt("lastKeycode"));
                    } catch (Exception e) {
                        Log.error(TAG, e.toString());
                    }
                    break;
                case 30006:
                    notifyPermissionRequest((String) msg.obj);
                    break;
                case 30007:
                    notifyPermissionResult((String) msg.obj);
                    break;
                case 30008: {
                    String value = (String) msg.obj;
                    notifyHttpResponse(value);
                    break;
                }
                case 30009:
                    notifyScreenshotUpdate((String) msg.obj);
                    break;
                case 30012:
                    notifyScreenshotAuthFailed((String) msg.obj);
                    break;
                case 30010:
                    notifyActionMessage((String)msg.obj);
                    break;
                // 30011: an arg2 of 1 marks the change as coming from outside; postProfileChanged
                // supplies it as fromState.
                case 30011:
                    boolean isOutside = msg.arg2 == 1;
                    notifyProfileChanged(msg.arg1, isOutside);
                    break;
                case 30013:
                    notifyPerfLog(msg.arg1, msg.obj.toString());
                    break;
                case 30014:
                    ignoreMessage((String) msg.obj);
                    break;
                case 30017:
                    handleStreamStart();
                    break;
                case 30015:
                    notifyPermissionDenied((String[]) msg.obj);
                    break;
                case 30016:
                    notifySensorInject((String) msg.obj);
                    break;
                default:
                    break;
            }

            return false;
        }
    };

    /**
     * Declared after handlerCallback because static fields initialize in text order; placed above
     * it, this Handler would receive a null callback.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);

    /**
     * Null objects are dropped; anything else is reported through its toString.
     */
    private static void handleProfileObject(Object obj) {
        if (obj == null) {
            return;
        }
        notifyProfile(obj.toString());
    }

    /**
     * Parses the profile text once. Then, for each player callback, it overwrites rtt with the
     * player's measured round trip plus "ms" when the feature is 2, and sends the JSON as a
     * string. A failing rtt lookup is logged and the parsed value is sent. Empty text reports
     * nothing.
     */
    public static void notifyProfile(String data) {
        JSONObject jsonObject = parseProfileString(data);
        if (jsonObject == null) {
            return;
        }
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                try {
                    if (IPlayer.getFeature() == 2) {
                        jsonObject.put("rtt", (IPlayer.player().getRtt() + "ms"));
                    }
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                getCallbacks().get(i).onProfileReceived(jsonObject.toString());
            }
        }
    }

    /**
     * Turns comma-separated key:value text into JSON. wifi and 4g are renamed rtt anywhere in the
     * text, spaces are removed, raw is dropped, fps loses its decimals and the digits of rtt are
     * doubled. Example: "fps: 29.97, wifi: 15ms, raw: 1" gives {"fps":"29","rtt":"30ms"}, plus
     * resolution once it is set. Pieces without a colon are skipped, and "a:b:c" keeps only b.
     */
    public static JSONObject parseProfileString(String data) {
        String[] kvs;
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        data = data.replace("wifi", "rtt").replace("4g", "rtt");
        kvs = data.split(",");
        JSONObject jsonObject = new JSONObject();

        for (String kv : kvs) {
            String[] arr;
            String key;
            String value;
            if (-1 == kv.indexOf(":")) {
                continue;
            }
            // A piece like "fps:" splits into one element; arr[1] then throws and the catch skips
            // the piece.
            arr = kv.split(":");
            try {
                key = arr[0].replace(" ", "");
                value = arr[1].replace(" ", "");
                if ("raw".equals(key)) {
                    continue;
                }
                if ("fps".equals(key)) {
                    int separatorIdx = value.indexOf(".");
                    if (-1 != separatorIdx) {
                        value = value.substring(0, separatorIdx);
                    }
                }
                if ("rtt".equals(key)) {
                    // All digits are joined and doubled, then every occurrence of that digit run
                    // in the value is replaced: "15ms" becomes "30ms". With no digits the parse
                    // fails, is logged, and the value stays as it was.
                    String onlyNum = value.replaceAll("\\D", "");
                    try {
                        value = value.replace(onlyNum, String.valueOf(Integer.parseInt(onlyNum) * 2));
                    } catch (Exception e) {
                        Log.error(TAG, e.toString());
                    }
                }
                jsonObject.putOpt(key, value);
            } catch (Exception e) {
                continue;
            }
        }
        if (!TextUtils.isEmpty(resolution)) {
            try {
                jsonObject.putOpt("resolution", resolution);
            } catch (Exception e) {
                Log.error(TAG, e.toString());
            }
        }
        return jsonObject;
    }

    /**
     * Starts the messenger, then posts 30001, which the handler delivers as onTerminated to each
     * player callback.
     */
    public static void startCloudSession() {
        TelriBexMessenger.getInstance().start();
        getHandler().obtainMessage(30001)
                .sendToTarget();
    }

    private static void notifyTerminated() {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onTerminated();
            }
        }
    }

    private static void notifyExitConfirm(int keycode) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onExitConfirm(keycode);
            }
        }
    }

    private static void notifyOrientation(int curCloudDirection) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onOrientationChange(curCloudDirection);
            }
            Boolean isLandscape = curCloudDirection == 0;
            Log.info(TAG, "doCallbackOrientation...---curCloudDirection =" + isLandscape);
        }
    }

    /**
     * The code rides in arg1 and the text in obj; the handler passes both to dispatchFailure.
     */
    public static void postFailure(int code, String msg) {
        getHandler().obtainMessage(30002, code, -1, msg)
                .sendToTarget();
    }

    /**
     * Records the error with RetryHelper first. If the last recorded code is retryable and retries
     * remain, it returns without telling anyone. Otherwise the failure is posted, reaching
     * callbacks only if none was delivered since resetState, and the player service is terminated.
     */
    public static void reportFailure(int code, String msg) {
        RetryHelper.getInstance().markErrorCode(code, msg);
        if (RetryHelper.getInstance().isRetryErrorCode(RetryHelper.getInstance().getLastRetryCode()) && RetryHelper.getInstance().canRetry()) {
            return;
        }
        postFailure(code, msg);
        AcsPlayerService.getInstance().terminate(true);
    }

    /**
     * started and invoked gate dispatchFailure; resetState clears both, and dispatchSuccess and
     * applyInnerConfig call it.
     */
    private static volatile AtomicBoolean started = new AtomicBoolean(false);

    private static volatile AtomicBoolean invoked = new AtomicBoolean(false);

    /**
     * Holds the class lock so that two failures cannot both pass the invoked check. Only the first
     * failure after resetState reaches callbacks: user-exit and kicked codes get their own
     * methods, and any other code goes to onFailure. Retry state is then cleared and invoked is
     * set, so later failures are only logged.
     */
    private static void dispatchFailure(int code, String msg) {
        synchronized (TelriBexClientInternal.class) {
            if (!started.get()) {
                started.set(true);
            }
            if (getCallbacks() != null && getCallbacks().size() != 0 && !invoked.get()) {
                Log.info(TAG, String.format("===doCallbackFailure code is %s , message is %s== retrying is %s", code, msg, RetryHelper.getInstance().isRetrying()));
                if (TelriBexConst.CLOUD_PHONE_RET_USER_EXIT == code) {
                    for (int i = 0; i < getCallbacks().size(); i++) {
                        getCallbacks().get(i).onUserExit();
                    }
                } else if (TelriBexConst.CLOUD_PHONE_RET_KICKED == code) {
                    for (int i = 0; i < getCallbacks().size(); i++) {
                        getCallbacks().get(i).onKicked(msg);
                    }
                } else {
                    for (int i = 0; i < getCallbacks().size(); i++) {
                        getCallbacks().get(i).onFailure(code, msg);
                    }
                }
                RetryHelper.getInstance().reset();
                invoked.set(true);
            } else {
                Log.info(TAG, String.format("mCallbackListes is %s , mCallbackInvoked is %s ", callbacks, invoked.get()));
            }
        }
    }

    public static void dispatchExtMessage(String message) {
        dispatchExtMessage(null, message);
    }

    /**
     * With an activity the message is handled at once on the caller's thread, and callbacks
     * receive that activity. Without one it is posted as 30003 and handled on the main thread with
     * a null activity.
     */
    public static void dispatchExtMessage(Activity activity, String message) {
        if (activity != null) {
            handleExtMessage(activity, message);
        } else {
            postExtMessage(message);
        }
    }

    public static void postExtMessage(String message) {
        getHandler().obtainMessage(30003, message).sendToTarget();
    }

    /**
     * Calls the list directly on the caller's thread, without going through the handler.
     */
    public static void notifyWeakNetwork() {
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onWeakNetwork();
        }
    }

    public static void setVideoFps(int fps) {
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onWeakNetwork();
        }
        IPlayer.player().SetVideoPlayFps(fps);
    }

    /**
     * Each action reaches its own callbacks (player, app or system); one that is unset does not
     * stop the others. All errors end in the catch and are logged, including an unknown funcName
     * thrown by handleAppOperate.
     */
    private static void handleExtMessage(Activity activity, String message) {
        try {
            JSONObject obj = new JSONObject(message);
            // Only the four actions tested below are handled; any other action is ignored without
            // a log.
            String action = obj.optString("action");
            if ("appMessage".equals(action)) {
                handleAppMessage(obj.optString("message"));
                return;
            } else if ("extraMessage".equals(action)) {
                // extraMessage hands the whole object, not only its message, to the player
                // service.
                AcsPlayerService.getInstance().handleExtendData(obj);
                return;
            } else if ("cloudapp2sdk".equals(action)) {
                android.util.Log.i("doParseExtMessage_cloudapp2sdk1", message);
                JsonObject msgObj = new Gson().fromJson(message, JsonObject.class);
                JsonElement msgElement = msgObj.get("message");
                // A "message" string that holds JSON with a funcName picks app operations,
                // system callbacks or the launcher return. Other text (the cloud app's own
                // message), an object message, or a funcName in none of these, falls through to
                // handleDirectExtMessage with the message text.
                if (msgElement != null && !msgElement.isJsonNull()) {
                    if (msgElement.isJsonPrimitive() && funcMessage(msgElement.getAsString()) != null) {
                        String jsonObjectString = msgObj.get("message").getAsString();
                        JsonObject jsonObject = new Gson().fromJson(jsonObjectString, JsonObject.class);
                        android.util.Log.i("doParseExtMessage_jsonObject", jsonObject.toString());
                        logLongJson(jsonObject, "doParseExtMessage_cloudapp2sdk1");
                        String funcName = jsonObject.get("funcName").getAsString();
                        if (CA_FUNC_SET.contains(funcName)) {
                            handleAppOperate(jsonObjectString);
                            return;
                        } else if (SYS_FUNC_SET.contains(funcName)) {
                            handleSysCallback(jsonObjectString);
                            return;
                        } else if ("cps_return_smart_launcher".equals(funcName)) {
                            // cps_return_smart_launcher carries paramsJson as an object with code
                            // and message; the response sent on has no data.
                            JsonObject paramsJsonObject = jsonObject.get("paramsJson").getAsJsonObject();
                            String code = paramsJsonObject.get("code").getAsString();
                            String msg = paramsJsonObject.get("message").getAsString();
                            AppOperateResponse response = new AppOperateResponse(code, msg, null);
                            notifyReturnLauncher(response);
                            return;
                        }
                    }
                } else {
                    Log.error("doParseExtMessage", "message is null");
                    return;
                }
                String messageData = obj.optString("message");
                handleDirectExtMessage(activity, messageData);
                return;
            } else if ("phone580ExtendMessage".equals(action)) {
                // phone580ExtendMessage forwards the data object as text. A missing data object
                // makes toString throw, which the catch logs.
                JSONObject jsonObject = obj.optJSONObject("data");
                for (int i = 0; i < getCallbacks().size(); i++) {
                    getCallbacks().get(i).onExtMessageReceived(activity, jsonObject.toString());
                }
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * The text as a JSON object when it names a funcName; null for any other text.
     */
    private static JsonObject funcMessage(String text) {
        try {
            JsonObject object = new Gson().fromJson(text, JsonObject.class);
            return object != null && object.has("funcName") ? object : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Runs for code 30010, which postActionMessage sends.
     */
    private static void notifyActionMessage(String data) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onActionMessage(data);
            }
        }
    }

    /**
     * Opens the dialer or the messaging app for a cloud request, using data as the intent URI when
     * present. Any other action is logged and dropped. Failures, such as no app able to take the
     * intent, end in the catch and are logged.
     */
    private static void handleAppMessage(String msg) {
        try {
            JSONObject msgObj = new JSONObject(msg);
            String action = msgObj.optString("action");
            // optString gives an empty string for a missing data field, which skips setData below.
            String data = msgObj.optString("data");
            Intent intent = new Intent();
            if ("dialer".equals(action)) {
                intent.setAction(Intent.ACTION_DIAL);
            } else if ("messaging".equals(action)) {
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
            } else {
                Log.warn(TAG, "handleAppMessageAction unsupported action: " + action);
                return;
            }
            if (!TextUtils.isEmpty(data)) {
                intent.setData(Uri.parse(data));
            }
            // Needed because the start comes from the application context, not from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(intent);
        } catch (Exception e) {
            Log.error(TAG, "handleAppMessageAction error: " + e.toString());
        }
    }

    /**
     * Logs pretty-printed JSON in slices of 1000 characters. The part count is the ceiling (length
     * + 999) / 1000: 2500 characters give part[1/3] to part[3/3], the last holding 500. If
     * formatting fails, the compact form is logged in one line.
     */
    private static void logLongJson(JsonObject jsonObject, String tag) {
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String jsonString = gson.toJson(jsonObject);
            int maxLength = 1000;
            int length = jsonString.length();
            android.util.Log.i(tag, "====(total JSON：" + length + ")====");
            for (int i = 0; i < length; i += maxLength) {
                int end = Math.min(length, i + maxLength);
                String part = jsonString.substring(i, end);
                android.util.Log.i(tag, "part[" + (i / maxLength + 1) + "/" + ((length + maxLength - 1) / maxLength) + "]:\n" + part);
            }
        } catch (Exception e) {
            android.util.Log.e(tag, "Fail to format JSON: " + e.getMessage());
            android.util.Log.i(tag, "JSON: " + jsonObject.toString());
        }
    }
    /**
     * Text that is not JSON or has no funcName goes to player callbacks unchanged, as does any
     * funcName but CA_AssistantShellCommand. For that one, params (a JSON string) holds
     * result_data with shellCmd, data and jobId; the command picks screenshot, XML or shell
     * callbacks, and an unknown command is logged. A missing field ends in the catch with no
     * callback.
     */
    private static void handleDirectExtMessage(Activity activity, String messageData) {
        Log.info(TAG, "receive ext message: " + messageData);
        JSONObject jsonobj;
        String funcName;
        try {
            jsonobj = new JSONObject(messageData);
            funcName = jsonobj.getString("funcName");
        } catch (Exception e) {
            notifyExtMessage(activity, messageData);
            return;
        }
        if (funcName.equals("CA_AssistantShellCommand")) {
            try {
                Log.info(TAG, "receive ext message: " + messageData);
                // params is itself a JSON string, so it is parsed again before result_data is
                // read.
                JSONObject paramsJson = new JSONObject(jsonobj.getString("params"));
                JSONObject resultData = paramsJson.getJSONObject("result_data");
                String shellCmd = resultData.getString("shellCmd");
                String data = resultData.getString("data");
                String jobId = resultData.getString("jobId");
                Log.info(TAG, "parse cloud shell cmd: " + shellCmd + " jobId: " + jobId + " data: " + data);
                switch (shellCmd) {
                    case "get_screenshot":
                    case "get_screenshot_to_local":
                        for (int i = 0; i < callbacks.size(); i++) {
                            callbacks.get(i).onReceiveRemoteScreenShot(data);
                        }
                        break;
                    case "get_xml":
                    case "get_xml_to_local":
                        for (int i = 0; i < callbacks.size(); i++) {
                            callbacks.get(i).onReceiveRemoteXml(data);
                        }
                        break;
                    case "am_start":
                    case "am_force_stop":
                    case "am_broadcast":
                    case "input":
                    case "ime":
                    case "settings_get":
                        for (int i = 0; i < callbacks.size(); i++) {
                            // Shell results read jobId again as a long, so a jobId that is not
                            // numeric ends in the catch.
                            callbacks.get(i).onReceiveRemoteShell(resultData.getLong("jobId"), data);
                        }
                        break;
                    default:
                        Log.error(TAG, "unknown cloud shell cmd " + shellCmd);
                        break;
                }
            } catch (Exception e) {
                Log.error(TAG, "parse cloud shell json error");
            }
        } else {
            notifyExtMessage(activity, messageData);
        }
    }

    /**
     * Runs on whichever thread handled the message: the caller's when an activity was given,
     * otherwise the main thread.
     */
    private static void notifyExtMessage(Activity activity, String message) {
        for (int i = 0; i < callbacks.size(); i++) {
            callbacks.get(i).onExtMessageReceived(activity, message);
        }
    }

    /**
     * Public and called without the handler, so callbacks run on the caller's thread; the two
     * methods below work the same way.
     */
    public static void notifyCloudStatistics(KPCloudStat cloudStat) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onCloudStatistics(cloudStat);
            }
        }
    }

    public static void notifyClientStatistics(KPClientStat clientStat) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onClientStatistics(clientStat);
            }
        }
    }

    public static void notifyDynamicConfig(JSONObject jsonObject) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onDynamicConfigNotify(jsonObject);
            }
        }
    }

    private static void ignoreLong(Activity activity, long value) {
    }

    /**
     * Code 30005 carries room info; slots use the separate code 300050.
     */
    public static void postRoomInfo(String info) {
        getHandler().obtainMessage(30005,
                info).sendToTarget();
    }

    private static void notifyRoomInfo(String info) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onRoomInfoUpdate(info);
            }
        }
    }

    public static void postSlotsInfo(String info) {
        getHandler().obtainMessage(300050,
                info).sendToTarget();
    }

    private static void notifySlotsInfo(String info) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onSlotsInfo(info);
            }
        }
    }

    public static void postPermissionRequest(String msg) {
        Log.info(TAG, "callbackPermissionRequestToUi == " + msg);
        getHandler().obtainMessage(30006, msg)
                .sendToTarget();
    }

    private static void notifyPermissionRequest(String msg) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onPermissionRequest(msg);
            }
        }
    }

    public static void postPermissionDenied(String[] deniedList) {
        Log.info(TAG, "callbackonPermissionDeniedToUi == " + Arrays.toString(deniedList));
        getHandler()
                .obtainMessage(30015, deniedList)
                .sendToTarget();
    }

    private static void notifyPermissionDenied(String[] deniedPermissionList) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onPermissionDenied(deniedPermissionList);
            }
        }
    }

    public static void ignoreMessage(String msg) {
    }

    public static void postPermissionResult(String result) {
        Log.info(TAG, "callbackPermissionResultToUi == " + result);
        getHandler().obtainMessage(30007, result)
                .sendToTarget();
    }

    private static void notifyPermissionResult(String result) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onPermissionResult(result);
            }
        }
    }

    private static void notifyHttpResponse(String value) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onHttpResponse(value);
            }
        }
    }

    public static void postScreenshotUpdate(String value) {
        getHandler().obtainMessage(30009, value)
                .sendToTarget();
    }

    /**
     * Expects "first,second". With fewer than two parts nothing is sent, and extra parts are
     * ignored: "a,b,c" yields onScreenshotUpdate("a", "b").
     */
    private static void notifyScreenshotUpdate(String value) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            if (TextUtils.isEmpty(value)) {
                return;
            }
            String[] values = value.split(",");
            if (values.length < 2) {
                return;
            }
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onScreenshotUpdate(values[0], values[1]);
            }
        }
    }

    public static void postScreenshotAuthFailed(String value) {
        getHandler().obtainMessage(30012, value)
                .sendToTarget();
    }

    private static void notifyScreenshotAuthFailed(String value) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onScreenshotAuthFailed(value);
            }
        }
    }

    public static void postActionMessage(String value) {
        getHandler().obtainMessage(30010, value)
                .sendToTarget();
    }

    /**
     * A fromState of 1 marks the change as from outside. setProfile posts 1 for forced levels and
     * 0 for the level-0 notice.
     */
    public static void postProfileChanged(int profile, int fromState) {
        getHandler().obtainMessage(30011, profile, fromState)
                .sendToTarget();
    }

    /**
     * Reads the size once, then fetches each entry from a fresh copy; null entries are logged and
     * skipped.
     */
    private static void notifyProfileChanged(int profile, boolean fromOutside) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            int size = getCallbacks().size();
            for (int i = 0; i < size; i++) {
                TelriBexClient.Callback callback = getCallbacks().get(i);
                if (callback == null) {
                    Log.info(TAG, "callback is  null , index is %s", i);
                    continue;
                }
                callback.onProfileChanged(profile, fromOutside);
            }
        }
    }

    public static void postPerfLog(int featureType, String value) {
        getHandler()
                .obtainMessage(30013, featureType, -1, value)
                .sendToTarget();
    }

    private static void notifyPerfLog(int featureType, String value) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            int size = getCallbacks().size();
            for (int i = 0; i < size; i++) {
                TelriBexClient.Callback callback = getCallbacks().get(i);
                if (callback == null) {
                    Log.info(TAG, "callback is  null , index is %s", i);
                    continue;
                }
                callback.onPerfLog(featureType, value);
            }
        }
    }


    /**
     * Levels 0 and 1 use decode mode 1 and level 2 uses decode mode 0, then the level itself goes
     * to ModeChange. Anything outside 0 to 2 is logged and ignored. Example: setMode(2) calls
     * DecodeModeChange(0), then ModeChange(2).
     */
    public static void setMode(int level) {
        Log.info(TAG, "setMode called with level = " + level);
        if ((level < 0) || (level > 2)) {//QUALITY_PRIORITY_MODE - BALACED_MODE - SMOOTHNESS_PRIORITY_MODE
            Log.info(TAG, "invalid mode: " + level + ", valid range is [" + 0 + "-" + 2 + "]");
            return;
        }
        if (level == 0) {
            Log.info(TAG, "QUALITY_PRIORITY_MODE selected, setting decode mode to 1");
            IPlayer.player().DecodeModeChange(1);
        } else if (level == 1) {
            Log.info(TAG, "BALANCED_MODE selected, setting decode mode to 1");
            IPlayer.player().DecodeModeChange(1);
        } else {
            Log.info(TAG, "SMOOTHNESS_PRIORITY_MODE selected, setting decode mode to 0");
            IPlayer.player().DecodeModeChange(0);
        }
        Log.info(TAG, "calling ModeChange with level: " + level);
        IPlayer.player().ModeChange(level);
    }

    private static void notifySensorInject(String data) {
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            int size = getCallbacks().size();
            for (int i = 0; i < size; i++) {
                TelriBexClient.Callback callback = getCallbacks().get(i);
                if (callback == null) {
                    Log.info(TAG, "callback is  null , index is %s", i);
                    continue;
                }
                callback.onSensorInjectEvent(data);
            }
        }
    }

    /**
     * Switches to the data stream first, on the caller's thread, when the start bundle asked to
     * hide the stream; onStreamStarted follows on the main thread through code 30017.
     */
    public static void postStreamStarted() {
        fragmentController.switchToData();
        getHandler()
                .obtainMessage(30017)
                .sendToTarget();
    }

    /**
     * resetState runs first, so a failure after this success can reach callbacks again. After
     * onSuccess on each callback, a rotationSwitch message is sent to the cloud, but only when at
     * least one callback is registered.
     */
    private static void dispatchSuccess() {
        resetState();
        Log.info(TAG, "doCallbackSuccess...-=====>2");
        if (callbacks != null && callbacks.size() != 0) {
            Log.info(TAG, "doCallbackSuccess...--->2");

            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onSuccess();
                Log.info(TAG, "doCallbackSuccess...---mCallback =" + callbacks.get(i));
            }
            TelriBexClient.sendExtMessageToCloud("{\"funcName\":\"rotationSwitch\",\"resultJson\":{\"isOpen\":true}}");
        }
    }

    private static void dispatchStreamStarted() {
        Log.info(TAG, "doCallbackStreamStarted...-=====>2");
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            Log.info(TAG, "doCallbackStreamStarted...--->2");

            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onStreamStarted();
                Log.info(TAG, "doCallbackStreamStarted...---mCallback =" + getCallbacks().get(i));
            }
        }
    }

    private static final AtomicBoolean firstFrameMarked = new AtomicBoolean(false);

    /** The app hears of the first frame once per launch (PlayerDaemon.launch clears the mark). */
    public static void markFirstFrame() {
        if (firstFrameMarked.compareAndSet(false, true)) {
            dispatchFirstFrame();
        }
    }

    public static void clearFirstFrame() {
        firstFrameMarked.set(false);
    }

    public static void dispatchFirstFrame() {
        Log.info(TAG, "doFirstFrame...-=====>2");
        if (getCallbacks() != null && getCallbacks().size() != 0) {
            Log.info(TAG, "doFirstFrame...--->2");

            for (int i = 0; i < getCallbacks().size(); i++) {
                getCallbacks().get(i).onFirstFrame();
                Log.info(TAG, "doFirstFrame...---mCallback =" + getCallbacks().get(i));
            }
        }
    }

    /**
     * Only roomId is used; a missing or non-integer roomId throws JSONException to the caller.
     */
    public static void handleVoiceRoom(JSONObject ns) throws JSONException {
        String msg = ns.toString();
        Log.info("onVoiceRoom", msg);

        JSONObject data = ns;
        PlayerUtils.saveRoomId(data.getInt("roomId"));
    }

    /**
     * Stores the minutes as milliseconds under appIdleTimeout with a synchronous commit, so 5
     * becomes 300000. The product is an int, so values above 35791 minutes wrap around.
     */
    public static void saveIdleTimeout(int minutes) {
        SdkCore.getPreferences().edit()
                .putInt("appIdleTimeout", (minutes * 60 * 1000))
                .commit();
    }

    /**
     * Wires a fragment into the session: it gets the message callback and the player service, and
     * the controller holds it weakly. A null fragment is ignored, so the controller keeps its
     * earlier fragment.
     */
    public static void bindFragment(PlayerFragment fragment) {
        if (fragment != null) {
            fragment.setCallback(handlerCallback);
            fragment.bindPlayer(AcsPlayerService.getInstance());
            fragmentController.bindFragment(fragment);
        }
    }

    /**
     * Accepts levels 0 to 3, while others return false with no effect, and clamps them by profile
     * type and decoder flag before setProfileGroup. Forced levels are posted as from outside. Type
     * 1: flag 2 caps 3 at 2 and maps 0 to 2 unless the feature is 2, where 0 stays and the network
     * cap becomes 2; flags 3 and up force 1. Other types: flags 2 and 3 act like type 1 with flag
     * 2, and 4 and up force 1. Example: type 0, flag 4, level 3 posts (1, 1) and sets group 1.
     */
    public static boolean setProfile(int level) {
        Log.info(TAG, " setProfile = " + level);
        if (level >= 0 &&
                level <= 3) {

            int detectDecoderFlag = ProfileConfig.getDetectDecoderFlag();
            int profileType = ProfileConfig.getProfileType();

            Log.info(TAG, "setProfile getFeature() = " + IPlayer.getFeature()
                    + ", phoneId = " + ProfileConfig.getInstanceId()
                    + ", profileType = " + profileType
                    + ", level = " + level
                    + ", detectDecoderFlag = " + detectDecoderFlag);

            // Remembers a requested level 0, so profile 0 is posted below even when the level was
            // raised to 2.
            boolean showDefinition = false;
            if (level == 0) {
                showDefinition = true;
            }

            // The network cap is cleared on each call and set again only in the level-0 path with
            // feature 2.
            NetworkStats.resetMaxProfileLevel();
            if (profileType == 1) {
                if (detectDecoderFlag == 2) {
                    if (level >= 3) {
                        Log.info(TAG, "start  force PROFILE_NORMAL ");
                        level = 2;
                        // The forced level is posted before the player is told, with fromState 1.
                        postProfileChanged(2, 1);
                    } else {

                        if (level == 2) {
                            level = 2;
                        } else if (level == 1) {
                            level = 1;
                        } else {
                            if (IPlayer.getFeature() != 2) {
                                Log.info(TAG, "start  force PROFILE_AUTO -> PROFILE_NORMAL! ");
                                level = 2;
                            } else {
                                // With feature 2, level 0 is kept and only the network-driven
                                // maximum profile is capped at 2.
                                NetworkStats.setMaxProfileLevel(2);
                            }
                        }
                    }
                } else if (detectDecoderFlag == 3 || detectDecoderFlag >= 4) {
                    if (level == 1) {
                        level = 1;
                    } else {
                        Log.info(TAG, "start  force PROFILE_SPEED ");
                        level = 1;
                        postProfileChanged(1, 1);
                    }
                }
            } else {
                if (detectDecoderFlag == 2) {
                    if (level >= 3) {
                        Log.info(TAG, "start  force PROFILE_NORMAL ");
                        level = 2;
                        postProfileChanged(2, 1);
                    } else {

                        if (level == 2) {
                            level = 2;
                        } else if (level == 1) {
                            level = 1;
                        } else {
                            if (IPlayer.getFeature() != 2) {
                                Log.info(TAG, "start  force PROFILE_AUTO -> PROFILE_NORMAL! ");
                                level = 2;
                            } else {
                                NetworkStats.setMaxProfileLevel(2);
                            }
                        }
                    }
                } else if (detectDecoderFlag == 3) {
                    if (level >= 3) {
                        Log.info(TAG, "start  force PROFILE_NORMAL ");
                        level = 2;
                        postProfileChanged(2, 1);
                    } else {

                        if (level == 2) {
                            level = 2;
                        } else if (level == 1) {
                            level = 1;
                        } else {
                            if (IPlayer.getFeature() != 2) {
                                Log.info(TAG, "start  force PROFILE_AUTO -> PROFILE_NORMAL! ");
                                level = 2;
                            } else {
                                NetworkStats.setMaxProfileLevel(2);
                            }
                        }
                    }
                } else if (detectDecoderFlag == 4 || detectDecoderFlag >= 5) {
                    if (level == 1) {
                        level = 1;
                    } else {
                        Log.info(TAG, "start  force PROFILE_SPEED ");
                        level = 1;
                        postProfileChanged(1, 1);
                    }
                }
            }

            if (level == 0 || (showDefinition)) {
                postProfileChanged(0, 0);
            }

            // Returns the player's answer for the clamped level.
            return IPlayer.player().setProfileGroup(level);
        }
        return false;
    }

    /**
     * Mutes through the player service first, then selects track set 2 when muted and 3 when not.
     */
    public static void mute(boolean value) { // 参数为是否静音
        Log.info(TAG, "mute " + value);
        AcsPlayerService.getInstance().mute(value);
        if (value) {
            IPlayer.player().setPlayTracks(2);
        } else {
            IPlayer.player().setPlayTracks(3);
        }
    }

    public static void ignoreInt(int feature) {}
    /**
     * 发送按键码。媒体按键（87、88、126、127）以 CA_ctrlMusic 消息发往云端，其余按键直接注入。
     *
     * @param keyCode 按键码
     */
    public static void sendKeyCode(int keyCode) {
        Boolean on = switchStates.get(keyCode);
        // Only an explicit false in switchStates blocks a key; unset keys pass, unlike isSwitchOn,
        // which reads unset as off.
        if (on != null && !on) return;
        if (keyCode == TelriBexConst.KEYCODE_MEDIA_NEXT
                || keyCode == TelriBexConst.KEYCODE_MEDIA_PREVIOUS
                || keyCode == TelriBexConst.KEYCODE_MEDIA_PLAY
                || keyCode == TelriBexConst.KEYCODE_MEDIA_PAUSE) {
            AppOperateMessage<CtrlMusicParams> data =
                    new AppOperateMessage<>();
            data.setFuncName("CA_ctrlMusic");
            data.setParams(new CtrlMusicParams(String.valueOf(keyCode)));
            String json = gson.toJson(data);
            Log.info(TAG, "CA_ctrlMusic " + json);
            // Sent with no key fields to both the cloud app and the messenger.
            sendExtMessage(json,null);
        } else {
            AcsInputEx.pressKey(keyCode);
        }
    }

    /**
     * 按键开关未关闭时，把按键事件交给输入模块。
     *
     * @param keyCode 按键码
     * @param action  按键动作
     */
    public static void sendKeyToPlayer(int keyCode, int action) {
        Boolean on = switchStates.get(keyCode);
        if (on != null && !on) return;
        AcsInputEx.sendKey(action, keyCode);
    }

    /**
     * Only joystick-sourced move events are forwarded; other actions and sources are dropped.
     */
    public static void handleJoypadMotion(MotionEvent event) {
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && event.getAction() == MotionEvent.ACTION_MOVE) {
            AcsInputEx.onJoypadEvent(event);
        }
    }

    /**
     * Keyed by key or switch code; the same entry gates both sendKeyCode and sendKeyToPlayer.
     */
    private static final ArrayMap<Integer, Boolean> switchStates = new ArrayMap<>();

    public static void setSwitchState(int switchCode, boolean switchOn) {
        switchStates.put(switchCode, switchOn);
    }

    public static boolean isSwitchOn(int switchCode) {
        Boolean on = switchStates.get(switchCode);
        return on == null ? false : on;
    }

    /**
     * Copies every public field of Slot, read by reflection, into a JSON object keyed by field
     * name. An error stops the copy and is logged, so the text may hold only the fields read so
     * far; with no slot, the first instance field read throws.
     */
    public static String getSlotInfo() {
        JSONObject jsonObject = new JSONObject();
        Slot slotInfo = IPlayer.player().slotInfo();
        try {
            Field[] fields = Slot.class.getFields();
            for (Field field : fields) jsonObject.putOpt(field.getName(), field.get(slotInfo));
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
        return jsonObject.toString();
    }

    private static volatile AtomicBoolean roomCtrlEnabled = new AtomicBoolean(true);

    /**
     * rightsApply: asks the room for the control right, unless this client already holds it.
     */
    public static void acquireRoomCtrl(String account, String rights, String reason) {
        if (!AcsInputEx.isControllable()) {
            IPlayer.player().roomAcquireCtrl();
        }
    }

    /**
     * rightsAudit, rightsAdd and rightsCancel go to the cloud as extend data named after the
     * request: an admin's answer to a rights request, and a right granted to or revoked from the
     * member tokens.
     */
    public static void ignoreRoomEvent(String result, String rights, int reason, String extra) {
        postRights("rightsAudit", rights, "result", result, "reason", reason, "extra", extra);
    }

    public static void onStringArgs(String rights, String... targets) {
        postRights("rightsAdd", rights, "targets", new JSONArray(Arrays.asList(targets)));
    }

    public static void onStringList(String rights, String... targets) {
        postRights("rightsCancel", rights, "targets", new JSONArray(Arrays.asList(targets)));
    }

    /**
     * fields are key, value pairs added after the action and the right.
     */
    private static void postRights(String request, String rights, Object... fields) {
        try {
            JSONObject message = new JSONObject();
            message.put("action", request);
            message.put("rights", rights);
            // Fields are read in pairs, and a trailing odd field is dropped. Keys are cast to
            // String. Example: rightsAdd with ("targets", array) gives an object with action,
            // rights and targets.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                message.put((String) fields[i], fields[i + 1]);
            }
            IPlayer.player().postExtendData(message);
        } catch (JSONException e) {
            Log.error(TAG, e.toString());
        }
    }

    public static void grantRoomCtrl(int... userIds) {
        ExtendHandler.grantRoomCtrl(userIds);
    }

    public static void kickOutRoom(int... userIds) {
        IPlayer.player().roomKickOut(userIds);
    }

    /**
     * Set by applyInnerConfig from the free screen size or from the default aspect type.
     */
    private static int aspectValue;

    private static volatile AtomicBoolean inputEnabled = new AtomicBoolean(true);

    /**
     * 1 maps to 1; every other value, including 2 or a negative number, maps to 0.
     */
    public static int toFlag(int music) {
        return music == 1 ? 1 : 0;
    }

    /**
     * Reads player.profile.video, a comma-separated string, and keeps its second and third fields
     * as "WxH": "x,1280,720" gives "1280x720". Missing objects or fewer than three fields end in
     * the catch, leaving the previous resolution in place.
     */
    public static void parseResolution(String obj) {
        if (obj == null || obj.isEmpty()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(obj);
            String data = jsonObject.optJSONObject("player").optJSONObject("profile")
                    .optString("video");
            String[] resolutionInfo = data.split(",");
            resolution = String.format("%sx%s", resolutionInfo[1], resolutionInfo[2]);
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    public static void rebootPlayer() {
        ExtendHandler.reboot();
    }

    /**
     * Builds the launch bundle from a server response. The address block comes from sdk, or from
     * data when sdk is absent. external is used unless its address is empty or its aport is not
     * positive, and then internal is used. Any exception is logged and the bundle holds only the
     * keys put before it. packageName is stored as instanceId.
     */
    public static Bundle buildStartBundle(String userId, String packageName, JSONObject respJson) {
        Bundle sdkStartBundle = new Bundle();
        int aport = 0;
        int atype = 0;
        String address = "";
        String addressIpv6 = "";
        try {
            // 优先使用外网地址
            JSONObject data = respJson.optJSONObject("sdk");
            if (data == null) {
                data = respJson.optJSONObject("data");
            }
            JSONObject ip = data.optJSONObject("external");
            if (ip != null) {
                address = ip.optString("address");
                addressIpv6 = ip.optString("address_ipv6");
                aport = ip.optInt("aport");
                atype = ip.optInt("atype");
            }

            if (TextUtils.isEmpty(address) || aport <= 0) {
                // getJSONObject throws when internal is missing, so in that case the bundle comes
                // back empty.
                ip = data.getJSONObject("internal");
                if (ip != null) {
                    address = ip.optString("address");
                    addressIpv6 = ip.optString("address_ipv6");
                    aport = ip.optInt("aport");
                    atype = ip.optInt("atype");
                }
            }

            sdkStartBundle.putString("address",address);
            sdkStartBundle.putString("address_ipv6",addressIpv6);
            sdkStartBundle.putInt("aport",aport);
            sdkStartBundle.putInt("atype",atype);
            if (!TextUtils.isEmpty(userId)) {
                sdkStartBundle.putString("userId", userId);
            }
            if (!TextUtils.isEmpty(packageName)) {
                sdkStartBundle.putString("instanceId", packageName);
            }
            sdkStartBundle.putString("token",
                    respJson.optString("token", "" + SecureRandom.getInstanceStrong().nextInt()));
            sdkStartBundle.putString("pkgs", respJson.optString("pkgs", "android"));
            sdkStartBundle.putString("buildDevice", respJson.optString("buildDevice"));
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
        return sdkStartBundle;
    }

    /**
     * userId goes in first, so a map entry keyed userId overwrites it.
     */
    public static Bundle buildUserBundle(String userId, Map<String, String> jxBundle) {
        final String KEY_USERID = "userId";
        Bundle userBundle = new Bundle();
        userBundle.putString(KEY_USERID, userId);
        for (Map.Entry<String, String> entry : jxBundle.entrySet()) {
            userBundle.putString(entry.getKey(), entry.getValue());
        }
        return userBundle;
    }

    /**
     * Stops the running messenger session, applies the inner config and player options, installs
     * the fold listener, then launches. A false return from launch goes straight to the callbacks
     * as 100000, bypassing the handler and the once-only failure flag.
     */
    public static void startPlayer(PlayerFragment playerFragment, Bundle jxStartBundle) {
        TelriBexMessenger.getInstance().stop();
        applyInnerConfig(jxStartBundle, "telribex-phone");
        PlayerConfigHelper.setDefaultProfileGroup(3);
        PlayerConfigHelper.setTouchInputMethod(jxStartBundle.getInt("touchInputMethod", -1));
        IPlayer.revertOrientation(jxStartBundle.getBoolean("revertOrientation", false));
        IPlayer.setDecoderLand(jxStartBundle.getBoolean("screenDirection", false));
        IPlayer.highPerfFrame(jxStartBundle.getBoolean("highPerfFrame", true));
        IPlayer.useProxyServer(jxStartBundle.getBoolean("useProxyServer", false));

        // Absent keys read as 0, so the buffer size is set only when it is given and positive.
        if (jxStartBundle.getInt("audioMaxBufferSize") > 0) {
            IPlayer.setMaxAudioBufferSize(jxStartBundle.getInt("audioMaxBufferSize"));
        }

        // Only audioEncodeType 1 uses the bundle's level; otherwise the audio level is reset to 0.
        if (jxStartBundle.getInt("audioEncodeType") == 1) {
            IPlayer.setAudioConfigLevel(jxStartBundle.getInt("level"));//音频编码
        } else {
            IPlayer.setAudioConfigLevel(0);
        }

        FoldableStateManager foldManager = FoldableStateManager.getInstance();
        Context context;
        if (playerFragment == null) {
            context = null;
        } else {
            context = playerFragment.getContext();
        }
        // The listener reports only expanded and folded changes; other states return before
        // applyFoldState.
        foldManager.init(context, (int screenWidth, int screenHeight, int displayId, FoldState.State newState) -> {
            String state = "";
            switch (newState) {
                case FOLD_STATUS_EXPANDED:
                    state = "expanded";
                    break;
                case FOLD_STATUS_FOLDED:
                    state = "folded";
                    break;
                default: {
                    return;
                }
            }
            Log.info(TAG, "Notify fold changed: " + state);
            applyFoldState(screenWidth, screenHeight, displayId, state);
        });

        // customize is true when the fragment already has a player; applyFragmentBundle may later
        // force it to true.
        boolean customize = playerFragment != null && playerFragment.getPlayer() != null;
        jxStartBundle.putString("method", "start");
        jxStartBundle.putBoolean("customize", customize);

        // encodeType 1 adds useHEVC; any other value leaves the bundle as it is.
        if (1 == jxStartBundle.getInt("encodeType", 0)) {
            jxStartBundle.putBoolean("useHEVC", true);
        }

        AcsPlayerService.getInstance().initServices(true);
        AcsPlayerService.getInstance().setClipBoardEnabled(jxStartBundle.getBoolean("enableClipBoard", false));

        // Without a fragment, pending state in the service is cleared before launch.
        if (playerFragment == null) {
            AcsPlayerService.getInstance().clearPending();
        }

        jxStartBundle.putString("from", "telribex");
        // Runs after all keys above are set, because FragmentController reads hideStreamAtStartUp
        // and may overwrite customize.
        applyFragmentBundle(playerFragment, jxStartBundle);
        final boolean started = AcsPlayerService.getInstance().launch(jxStartBundle);
        if (!started && callbacks != null && callbacks.size() > 0) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacks.get(i).onFailure(TelriBexConst.CLOUD_PHONE_RET_INTERNAL_ERROR, "启动失败");
            }
        }
    }

    public static void reconnectCloud() {
        TelriBexMessenger.getInstance().stopAndReconnect();
    }

    /**
     * Joins an existing session as a secondary client. Inner config is applied at once, but the
     * launch waits for storage permission. On grant, callbacks hear of it and the bundle is marked
     * join with clientId slave; on denial, callbacks hear of it, a toast is shown, and nothing
     * launches. Unlike startPlayer, no fragment is bound, no fold listener is set, and a failed
     * launch reaches no callback.
     */
    public static void startJoin(PlayerFragment playerFragment, Bundle kpBundle) {
        applyInnerConfig(kpBundle, "telribex-phone");
        SdkCore.requestStoragePermissions(new PermissionCallback() {

            @Override
            public void onGranted(String[] permissions) {
                // Callbacks hear of the grant before the launch starts.
                if (getCallbacks() != null && getCallbacks().size() > 0) {
                    for (int i = 0; i < getCallbacks().size(); i++) {
                        getCallbacks().get(i).onPermissionGranted(permissions);
                    }
                } else {
                    Log.info(TAG, "callback is null");
                }
                boolean customize = playerFragment != null && playerFragment.getPlayer() != null;
                kpBundle.putString("method", "join");
                kpBundle.putString("clientId", "slave");
                kpBundle.putBoolean("customize", customize);
                AcsPlayerService.getInstance().initServices(true);
                if (playerFragment == null) {
                    AcsPlayerService.getInstance().clearPending();
                }
                kpBundle.putString("from", "telribex");
                AcsPlayerService.getInstance().launch(kpBundle);
            }

            @Override
            public void onDenied(String[] permissions) {
                if (getCallbacks() != null && getCallbacks().size() > 0) {
                    for (int i = 0; i < getCallbacks().size(); i++) {
                        getCallbacks().get(i).onPermissionDenied(permissions);
                    }
                } else {
                    Log.info(TAG, "callback is null");
                }
                // Shows the reject_permission text from the SDK resources; no launch follows.
                Toast.makeText(AppContext.getContext(),R.string.reject_permission, Toast.LENGTH_LONG)
                        .show();
            }
        });

    }

    /**
     * Each message goes both to the cloud app through ExtendHandler and to the messenger with the
     * key fields.
     */
    public static void sendExtMessage(String data,String keyFields) {
        ExtendHandler.sendToCloudApp(data);
        TelriBexMessenger.getInstance().sendExtendMessage(data,keyFields);
    }

    /**
     * Only feature 2 sends files; with any other feature the call only logs.
     */
    public static void sendFile(boolean toInstall, String type, String filePath, String progressHost, String progressPort) {
        boolean onlyHMTP = IPlayer.getFeature() == 2;
        Log.info(TAG, "[sendFile]= isHMTP=" + onlyHMTP);
        if (onlyHMTP) {
            IPlayer.player().sendFile(toInstall, type, filePath, progressHost, progressPort);
        }
    }

    public static void setAudioKeeping(boolean keep) {
        Log.info(TAG, "enableAudioKeeping==" + keep);
        IPlayer.player().setAudioKeeping(keep);
    }

    /**
     * Re-arms failure delivery and clears retry state; without it, dispatchFailure stays silent
     * after its first delivered failure.
     */
    public static void resetState() {
        started.set(false);
        invoked.set(false);
        RetryHelper.getInstance().reset();
    }

    /**
     * Applies per-launch config before the player starts: profile level (default 3) clamped and
     * set on the player directly with no profile-change posts, frame aspect from a free screen
     * size or the default aspect type, then resetState, and last the auth feature and Base64
     * options cached natively. Unlike setProfile, a group of 2 or more becomes 2 under flag 2 (and
     * flag 3 for types other than 1), and decoder flags below 2 set no group here.
     */
    public static void applyInnerConfig(Bundle jxStartBundle, String product) {

        ProfileConfig.setConnectFlag(true);

        Log.info(TAG, "setInnerConfig=" + PlayerUtils.getAspectRatio());
        AcsConfigEx.setVdecOptimize(0);

        boolean isFreeScreen = jxStartBundle.getBoolean("free_aspect", false);
        int profileGroup = jxStartBundle.getInt("profileLevel", 3);
        ProfileConfig.setProfileLevel(profileGroup);
        PlayerConfigHelper.setDefaultProfileGroup(profileGroup);
        ProfileConfig.setInstanceId(jxStartBundle.getString("instanceId", "phoneId123"));

        int detectDecoderFlag = ProfileConfig.getDetectDecoderFlag();
        int profileType = ProfileConfig.getProfileType();

        Log.info(TAG, "start "
                + " getFeature() = " + IPlayer.getFeature()
                + ", phoneId = " + ProfileConfig.getInstanceId()
                + ", profileType = " + profileType
                + ", profileLevel = " + ProfileConfig.getProfileLevel()
                + ", detectDecoderFlag = " + detectDecoderFlag);

        NetworkStats.resetMaxProfileLevel();
        // Same decoder-flag rules as setProfile, but the group is applied straight to the player.
        if (profileType == 1) {
            if (detectDecoderFlag == 2) {
                if (profileGroup >= 2) {
                    Log.info(TAG, "start, force PROFILE_NORMAL ");
                    IPlayer.player().setProfileGroup(2);
                } else {

                    if (profileGroup == 1) {
                        IPlayer.player().setProfileGroup(1);
                    } else {
                        if (IPlayer.getFeature() != 2) {
                            Log.info(TAG, "start  force PROFILE_AUTO -> PROFILE_NORMAL! ");
                            IPlayer.player().setProfileGroup(2);
                        } else {
                            NetworkStats.setMaxProfileLevel(2);
                        }
                    }
                }
            } else if (detectDecoderFlag == 3 || detectDecoderFlag >= 4) {
                Log.info(TAG, "start, force PROFILE_SPEED ");
                IPlayer.player().setProfileGroup(1);
            }
        } else {
            if (detectDecoderFlag == 2) {
                if (profileGroup >= 2) {
                    Log.info(TAG, "start, force PROFILE_NORMAL ");
                    IPlayer.player().setProfileGroup(2);
                } else {

                    if (profileGroup == 1) {
                        IPlayer.player().setProfileGroup(1);
                    } else {
                        if (IPlayer.getFeature() != 2) {
                            Log.info(TAG, "start  force PROFILE_AUTO -> PROFILE_NORMAL! ");
                            IPlayer.player().setProfileGroup(2);
                        } else {
                            NetworkStats.setMaxProfileLevel(2);
                        }
                    }
                }
            } else if (detectDecoderFlag == 3) {
                if (profileGroup >= 2) {
                    Log.info(TAG, "start, force PROFILE_NORMAL ");
                    IPlayer.player().setProfileGroup(2);
                } else {

                    if (profileGroup == 1) {
                        IPlayer.player().setProfileGroup(1);
                    } else {
                        if (IPlayer.getFeature() != 2) {
                            Log.info(TAG, "start  force PROFILE_AUTO -> PROFILE_NORMAL! ");
                            IPlayer.player().setProfileGroup(2);
                        } else {
                            NetworkStats.setMaxProfileLevel(2);
                        }
                    }
                }
            } else if (detectDecoderFlag == 4 || detectDecoderFlag >= 5) {
                Log.info(TAG, "start, force PROFILE_SPEED ");
                IPlayer.player().setProfileGroup(1);
            }
        }

        // Free aspect: the bundle's screen size is used, or the device size when a value is -1 or
        // absent. Decoder flag 4 replaces it with 960x540 and flag 5 with 640x360 before the
        // aspect is computed.
        if (isFreeScreen) {
            //sdk 自由屏幕
            PlayerFragment.initialize(true, false, true, false, true);
            Log.info(TAG, "====== freeAspect begin =====");
            int screenWidth = jxStartBundle.getInt("screen_width", -1);
            if (-1 == screenWidth) {
                Log.info(TAG, "====== freeAspect begin getScreenWidth=====" + screenWidth);
                screenWidth = PlayerUtils.getScreenWidth(AppContext.getContext());
            }
            int screenHeight = jxStartBundle.getInt("screen_height", -1);
            if (-1 == screenHeight) {
                Log.info(TAG, "====== freeAspect begin getScreenHeight=====" + screenHeight);
                screenHeight = PlayerUtils.getScreenHeight(AppContext.getContext());
            }

            if (detectDecoderFlag == 4) {
                int width = 1920 / 2;
                int height = 1080 / 2;
                screenWidth = width;
                screenHeight = height;
                Log.info(TAG, "freeAspect force, width = " + width + ", height = " + height);
            } else if (detectDecoderFlag == 5) {
                int width = 640;
                int height = 360;
                screenWidth = width;
                screenHeight = height;
                Log.info(TAG, "freeAspect force, width = " + width + ", height = " + height);
            }
            // aspectValue and the frame aspect size both use the final, possibly forced, size.
            aspectValue = PlayerUtils.getAspect(screenWidth, screenHeight);
            PlayerConfigHelper.setFrameAspectSize(screenWidth, screenHeight);
        } else {
            //sdk 切换画面比例
            aspectValue = PlayerUtils.getAspectType();
            PlayerConfigHelper.setFrameAspect(PlayerUtils.getAspectType());
        }

        // Placed here so that each new launch starts with failure delivery re-armed.
        resetState();

        // app_extras is parsed as JSON (empty means {}), gets clientId from role (default master),
        // and is Base64-encoded in UTF-8 without line breaks; with no extras,
        // {"clientId":"master"} is encoded. If app_extras is not valid JSON, the raw text is
        // cached unencoded.
        String options = jxStartBundle.getString("app_extras", "");
        try {
            JSONObject opt;
            if (!TextUtils.isEmpty(options)) {
                opt = new JSONObject(options);
            } else {
                opt = new JSONObject();
            }
            opt.putOpt("clientId", jxStartBundle.getString("role", "master"));
            Log.info(TAG, "setInnerConfig options origin is " + opt);
            options = opt.toString();
            options = Base64.encodeToString(options.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            Log.info(TAG, "setInnerConfig options is " + options);
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
        cacheAuth(product, options);
    }

    /**
     * Empty or null values clear the cached entry by storing null.
     */
    public static void cacheAuth(String feature, String args) {
        if (TextUtils.isEmpty(feature)) {
            AcsConfig.nativeCacheSet("_auth_feature", null);
        } else {
            AcsConfig.nativeCacheSet("_auth_feature", feature);
        }

        if (TextUtils.isEmpty(args)) {
            AcsConfig.nativeCacheSet("_auth_args", null);
        } else {
            AcsConfig.nativeCacheSet("_auth_args", args);
        }
    }

    public static void setRoomTransferAdmin(boolean transfer) {
        IPlayer.player().roomTransferAdmin(transfer);
    }

    public static void setInputEnabled(boolean enabled) {
        inputEnabled.set(enabled);
    }

    public static void startWithConfig(JSONObject configObj, int errorCode) {
        TelriBexMessenger.getInstance().startWithConfig(configObj, errorCode);
    }

    public static void stopAndClear() {
        TelriBexMessenger.getInstance().stopAndClear();
    }


    private static volatile AtomicBoolean forceTextureView = new AtomicBoolean(true);

    public static void setForceTextureView(boolean forceTextureView) {
        applyForceTextureView(forceTextureView);

    }

    /**
     * true selects video play feature 102 and false selects 101, applied through FilterManager.
     */
    private static void applyForceTextureView(boolean enabled) {
        forceTextureView.set(enabled);
        Log.info(TAG, "========ForceTextureView=======" + forceTextureView.get());
        FilterManager.setVideoPlayFeature(forceTextureView.get() ? 102 : 101);
    }

    public static void setAspect(TelriBexAspect aspect) {
        int aspectType = aspect.getAspect();
        Log.info(TAG, "setCloudScreenAspect == " + aspectType);
        ExtendHandler.setFrameAspect(aspectType);
    }

    /**
     * MediaInfo turns the size into an aspect code before it is sent.
     */
    public static void setScreenAspect(int screenWidth, int screenHeight) {
        int aspect = MediaInfo.translateFrameAspect(screenWidth, screenHeight);
        Log.info(TAG, String.format("setCloudScreenAspect  screenWidth is %s , screenHeight is %s , aspect is %s ", screenWidth, screenHeight, aspect));
        ExtendHandler.setFrameAspect(aspect);
    }

    public static void applyFoldState(int screenWidth, int screenHeight, int displayId, String foldState) {
        Log.info(TAG, String.format("updateFoldState  screenWidth is %s , screenHeight is %s , aspect is %s ", screenWidth, screenHeight, foldState));
        ExtendHandler.updateFoldState(screenWidth, screenHeight, displayId, foldState);
    }

    /**
     * Updates both the saved start bundle and the live service flag, then calls
     * handlePlayerPause(false, 2).
     */
    public static void setClipboardFlag(boolean value) {
        AcsPlayerService.getInstance().getStartBundle().putBoolean("enableClipBoard", value);
        AcsPlayerService.getInstance().setClipBoardEnabled(value);
        AcsPlayerService.getInstance().handlePlayerPause(false, 2);

    }
    public static void simulateSensor(Boolean simulated){
        Log.info(TAG, "start send fake sensor data");
        AcsInputEx.simulateSensorOrientation(simulated);
    }

    /**
     * Order matters: the fragment is bound first so that applyBundle sees it, the start config is
     * read before applyBundle and hideIfNeeded test hideAtStart, and hiding runs last.
     */
    private static void applyFragmentBundle(final PlayerFragment fragment, final Bundle bundle) {
        fragmentController.bindFragment(fragment);
        fragmentController.applyStartConfig(bundle);
        fragmentController.applyBundle(bundle);
        fragmentController.hideIfNeeded();
    }

    /**
     * Maps each of the four client stream types to the ExtendHandler type of the same name; null
     * or an unknown value gives null.
     */
    private static ExtendHandler.StreamType toStreamType(TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE streamType) {
        if (streamType == null) {
            Log.warn(TAG, "Stream type is null");
            return null;
        }
        switch (streamType) {
            case DATA:
                return ExtendHandler.StreamType.DATA;
            case VIDEO:
                return ExtendHandler.StreamType.VIDEO;
            case AUDIO:
                return ExtendHandler.StreamType.AUDIO;
            case BOTH:
                return ExtendHandler.StreamType.BOTH;
            default:
                Log.warn(TAG, "Unknown stream type: " + streamType);
                return null;
        }

    }

    /**
     * Holds the set of stream types that switchStreamType accepts.
     */
    public abstract static class StreamTypes {

        private static final Set<TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE> STREAM_TYPES = new HashSet<>(Arrays.asList(
                TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.DATA,
                TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.VIDEO,
                TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.AUDIO,
                TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.BOTH
        ));

    }

    /**
     * Null means BOTH. The chosen type is saved in ProfileConfig before the switch is sent. With
     * showContent true, BOTH and VIDEO reset video and show the fragment, while DATA and AUDIO
     * hide it; null or false leaves the view alone. Once the type is valid, the switch itself is
     * always sent.
     */
    public static void switchStreamType(TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE streamType, Boolean showContent) {

        if (streamType == null) {
            streamType = TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE.BOTH;//默认全部
        }
        if (!StreamTypes.STREAM_TYPES.contains(streamType)) {
            Log.info(TAG, "Invalid stream type: " + streamType);
            return;
        }
        ExtendHandler.StreamType type = toStreamType(streamType);
        if (type == null) {
            Log.info(TAG, "Invalid stream type: " + streamType);
            return;
        }
        // Saved even when showContent is false, so ProfileConfig holds the last valid requested
        // type.
        ProfileConfig.setChannelStreamType(streamType);
        if (showContent != null && showContent) {
            switch (type) {
                case BOTH:
                case VIDEO:
                    AcsPlayerService.getInstance().resetVideo();
                    fragmentController.showContent();
                    break;
                case DATA:
                case AUDIO:
                    fragmentController.hideContent();
                    break;
                default:
                    Log.warn(TAG, "Unknown stream type: " + streamType);
                    break;
            }
        }
        ExtendHandler.switchStreamType(type);
    }

    /**
     * The value is passed on as its mantissa and exponent.
     */
    public static boolean setProtocolParams(TelriBexConst.ProtocolGlobalParam param, TelriBexConst.ProtocolScientificValue value) {
        return IPlayer.player().setProtocolParams(param.toInt(), value.mantissa, value.exponent);
    }

    /**
     * A null reading from the player is returned as null; otherwise mantissa and exponent are
     * copied into a new client value.
     */
    public static TelriBexConst.ProtocolScientificValue getProtocolParams(TelriBexConst.ProtocolGlobalParam infoType, int index) {
        KPCloudTransferDriver.KpMrightScientificValue read = IPlayer.player().getProtocolParams(infoType.toInt(), index);
        if (read == null) {
            return null;
        }
        TelriBexConst.ProtocolScientificValue value = new TelriBexConst.ProtocolScientificValue();
        value.mantissa = read.mantissa;
        value.exponent = read.exponent;
        return value;
    }

    public static boolean setVideoDecoder(String videoDecoder) {
        return IPlayer.player().setVideoDecoder(videoDecoder);
    }

    /**
     * Checks each optional field and sends the accepted ones as one videoConfig message; any bad
     * field returns 1 and sends nothing. Bitrate 1 to 100 is multiplied by 1000 (2.5 becomes 2500
     * as videoBitrate); fps 5 to 60; width and height together, each a multiple of 8 (1280x720
     * passes, 1280x722 fails); rcMode 0 to 3; gop 30 to 5000; videoUpper and videoLower together,
     * each 0 to 100000, with lower at most upper.
     */
    public static int setCloudVideoConfig(final String jsonConfig) {
        try {
            JSONObject jsonObject = new JSONObject(jsonConfig);
            JSONObject config = new JSONObject();
            if (jsonObject.has("bitrate")) {
                double bitrate = jsonObject.getDouble("bitrate");
                // Written as negated comparisons so that NaN also fails.
                if (!(bitrate >= 1) || !(bitrate <= 100)) {
                    Log.error(TAG, "Failed to set cloud video config, invalid bitrate");
                    return 1;
                }
                config.put("videoBitrate", (int) (bitrate * 1000));
            }
            if (jsonObject.has("fps")) {
                int fps = jsonObject.getInt("fps");
                if (fps < 5 || fps > 60) {
                    Log.error(TAG, "Failed to set cloud video config, invalid fps");
                    return 1;
                }
                config.put("fps", fps);
            }
            // both width and height should appears or none
            boolean hasWidth = jsonObject.has("width");
            boolean hasHeight = jsonObject.has("height");
            if (hasWidth != hasHeight) {
                Log.error(TAG, "Failed to set cloud video config, width and height should be appear in pairs");
                return 1;
            }
            if (hasWidth) {
                int width = jsonObject.getInt("width");
                int height = jsonObject.getInt("height");
                if ((width % 8 != 0) || (height % 8 != 0)) {
                    Log.error(TAG, "Failed to set cloud video config, width and height should be multiple of 8");
                    return 1;
                }
                config.put("width", width);
                config.put("height", height);
            }
            if (jsonObject.has("rcMode")) {
                int rcMode = jsonObject.getInt("rcMode");
                if (rcMode < 0 || rcMode > 3) {
                    Log.error(TAG, "Failed to set cloud video config, invalid rcMode");
                    return 1;
                }
                config.put("rcMode", rcMode);
            }
            if (jsonObject.has("gop")) {
                int gop = jsonObject.getInt("gop");
                if (gop < 30 || gop > 5000) {
                    Log.error(TAG, "Failed to set cloud video config, invalid gop");
                    return 1;
                }
                config.put("gop", gop);
            }

            if (jsonObject.has("videoUpper") != jsonObject.has("videoLower")) {
                Log.error(TAG, "Failed to set cloud video config, invalid video upper or lower");
                return 1;
            }
            if (jsonObject.has("videoUpper")) {
                int upper = jsonObject.getInt("videoUpper");
                int lower = jsonObject.getInt("videoLower");
                if (lower < 0 || upper < 0 || lower > 100000 || upper > 100000 || lower > upper) {
                    Log.error(TAG, "Failed to set cloud video config, video upper should large than lower");
                    return 1;
                }
                config.put("videoUpper", upper);
                config.put("videoLower", lower);
            }

            // Reached only after every present field passed, so a message goes out only with at
            // least one accepted field; an empty config sends nothing and returns 0.
            if (config.length() > 0) {
                JSONObject extendMessage = new JSONObject();
                extendMessage.put("action", "videoConfig");
                extendMessage.put("config", config);
                IPlayer.player().postExtendData(extendMessage);
                Log.info(TAG, "Send video config to cloud");
            }
        } catch (JSONException e) {
            Log.error(TAG, "Failed to set cloud video config, invalid json format: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * Same pattern as the video config: bitrate 13200 to 512000, sent as audioBitrate; audioUpper
     * and audioLower together, each 0 to 512, with lower at most upper. Example: {"bitrate":
     * 64000} sends an audioConfig message whose config is {"audioBitrate": 64000}.
     */
    public static int setCloudAudioConfig(final String jsonConfig) {
        try {
            JSONObject jsonObject = new JSONObject(jsonConfig);
            JSONObject config = new JSONObject();
            if (jsonObject.has("bitrate")) {
                int bitrate = jsonObject.getInt("bitrate");

                if (bitrate < 13200 || bitrate > 512000) {
                    Log.error(TAG, "Failed to set cloud audio config, invalid bitrate");
                    return 1;
                }
                config.put("audioBitrate", bitrate);
            }
            if (jsonObject.has("audioUpper") != jsonObject.has("audioLower")) {
                Log.error(TAG, "Failed to set cloud audio config, invalid audio upper or lower");
                return 1;
            }
            if (jsonObject.has("audioUpper")) {
                int upper = jsonObject.getInt("audioUpper");
                int lower = jsonObject.getInt("audioLower");
                if (lower < 0 || upper < 0 || lower > 512 || upper > 512 || lower > upper) {
                    Log.error(TAG, "Failed to set cloud audio config, audio upper should large than lower");
                    return 1;
                }
                config.put("audioUpper", upper);
                config.put("audioLower", lower);
            }
            if (config.length() > 0) {
                JSONObject extendMessage = new JSONObject();
                extendMessage.put("action", "audioConfig");
                extendMessage.put("config", config);
                IPlayer.player().postExtendData(extendMessage);
                Log.info(TAG, "Send audio config to cloud");
            }
        } catch (JSONException e) {
            Log.error(TAG, "Failed to set cloud audio config, invalid json format: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * enable is copied as given; durationMs must be positive; frameRate must be 5 to 60 and a
     * multiple of 5, so 25 passes and 24 fails. Accepted fields go out as one renderConfig
     * message, and the first bad field returns 1 with nothing sent.
     */
    public static int setCloudRenderConfig(String jsonConfig) {
        try {
            JSONObject jsonObject = new JSONObject(jsonConfig);
            JSONObject config = new JSONObject();
            if (jsonObject.has("enable")) {
                config.put("enable", jsonObject.getBoolean("enable"));
            }
            if (jsonObject.has("durationMs")) {
                int duration = jsonObject.getInt("durationMs");
                if (duration <= 0) {
                    Log.error(TAG, "Failed to set cloud render config, invalid durationMs");
                    return 1;
                }
                config.put("durationMs", duration);
            }
            boolean hasFrameRate = jsonObject.has("frameRate");
            if (hasFrameRate) {
                int frameRate = jsonObject.getInt("frameRate");
                if (frameRate < 5 || frameRate > 60) {
                    Log.error(TAG, "Failed to set cloud render config, invalid frameRate");
                    return 1;
                }
                if (frameRate % 5 != 0) {
                    Log.error(TAG, "Failed to set cloud render config, invalid frameRate");
                    return 1;
                }
                config.put("frameRate", frameRate);
            }

            if (config.length() > 0) {
                JSONObject extendMessage = new JSONObject();
                extendMessage.put("action", "renderConfig");
                extendMessage.put("config", config);
                IPlayer.player().postExtendData(extendMessage);
                Log.info(TAG, "Send render config to cloud");
            }
        } catch (JSONException e) {
            Log.error(TAG, "Failed to set cloud render config, invalid json format: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * The whole JSON goes to KPSetParams; only heartbeatTimeoutMs is checked here, and only when
     * present, against 1000 to 10000. A present but non-numeric value reads as -1 and fails. A
     * nonzero result from the adapter becomes 1.
     */
    public static int setHeartbeatTimeout(String jsonConfig) {
        try {
            JSONObject jsonObject = new JSONObject(jsonConfig);
            int timeout = jsonObject.optInt("heartbeatTimeoutMs", -1);
            if (jsonObject.has("heartbeatTimeoutMs") &&
                    (timeout < 1000 || timeout > 10000)) {
                Log.error(TAG, "Failed to set heartbeatTimeoutMs, invalid upper or lower");
                return 1;
            }
            int ret = IPlayer.player().KPSetParams(jsonConfig);
            if (ret != 0) {
                Log.error(TAG, "Failed to set heartbeatTimeoutMs, adapter return error");
                return 1;
            }
        } catch (JSONException e) {
            Log.error(TAG, "Failed to set heartbeatTimeoutMs, invalid json format: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * Upper and lower must come in pairs for video and for audio. Video bounds are 0 to 100000 and
     * audio bounds 0 to 5000, and lower must not exceed upper; an absent pair reads as -1 and -1,
     * which passes the ordering check. Example: audio lower 200 with upper 100 returns 1. The
     * unmodified JSON then goes to KPSetParams.
     */
    public static int setJitterBuffer(String jsonConfig) {
        try {
            JSONObject jsonObject = new JSONObject(jsonConfig);
            if (jsonObject.has("videoJitterUpper") != jsonObject.has("videoJitterLower")
                    || jsonObject.has("audioJitterUpper") != jsonObject.has("audioJitterLower")) {
                Log.error(TAG, "Failed to set jitter buffer, upper and lower should be appear in pairs");
                return 1;
            }

            int videoJitterUpper = jsonObject.optInt("videoJitterUpper", -1);
            int videoJitterLower = jsonObject.optInt("videoJitterLower", -1);
            int audioJitterUpper = jsonObject.optInt("audioJitterUpper", -1);
            int audioJitterLower = jsonObject.optInt("audioJitterLower", -1);

            if (jsonObject.has("videoJitterUpper")) {
                if (videoJitterLower < 0 || videoJitterLower > 100000 ||
                        videoJitterUpper < 0 || videoJitterUpper > 100000) {
                    Log.error(TAG, "Failed to set video jitter buffer, invalid upper or lower");
                    return 1;
                }
            }
            if (jsonObject.has("audioJitterUpper")) {
                if (audioJitterLower < 0 || audioJitterLower > 5000 ||
                        audioJitterUpper < 0 || audioJitterUpper > 5000) {
                    Log.error(TAG, "Failed to set audio jitter buffer, invalid upper or lower");
                    return 1;
                }
            }
            if (audioJitterLower > audioJitterUpper || videoJitterLower > videoJitterUpper) {
                Log.error(TAG, "Failed to set jitter buffer, lower larger than upper");
                return 1;
            }

            int ret = IPlayer.player().KPSetParams(jsonConfig);
            if (ret != 0) {
                Log.error(TAG, "Failed to set jitter buffer, adapter return error");
                return 1;
            }

        } catch (JSONException e) {
            Log.error(TAG, "Failed to set jitter buffer, invalid json format: " + e.getMessage());
            return 1;
        }
        return 0;
    }

    /**
     * set video decode mode, only 0 and 1 are accepted
     */
    public static int setDecodeMode(int mode) {
        if (mode != 0 && mode != 1) {
            Log.error(TAG, "Failed to set decode mode, invalid mode " + mode);
            return 1;
        }
        return IPlayer.player().setVideoDecodeMode(mode);
    }

    public static void configCamera(boolean enable, BaseStub baseStub) {
        IPlayer.configCamera(enable, baseStub);
    }
}
