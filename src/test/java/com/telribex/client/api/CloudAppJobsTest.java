/*
 * Exercises the cloud-app and system requests TelriBexClient sends over a running session, and the
 * replies that come back. Each test starts a session with an open activity and registers one
 * Replies object for both app and system callbacks. The recorded nativeExtend2 calls of
 * ShadowAcsPlayer give the last request: an _sdk2cloudapp action whose message string holds
 * funcName, reqId and params. Replies are injected as status 11 carrying a cloudapp2sdk action,
 * and Replies.await polls until the named callback has stored its response. stopSession
 * unregisters the callbacks and waits for the player to stop before the next test.
 */
package com.telribex.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.telribex.client.bean.AppInfo;
import com.telribex.client.bean.AppOperateResponse;
import com.telribex.client.bean.AppParams;
import com.telribex.client.bean.AudioFocusStateResponse;
import com.telribex.client.bean.DiskUsageInfo;
import com.telribex.client.bean.GetAppsReq;
import com.telribex.client.bean.GetAppsRsp;
import com.telribex.client.bean.MediaBrightness;
import com.telribex.client.bean.MediaMetaData;
import com.telribex.client.bean.MediaPlayState;
import com.telribex.client.bean.MediaVolume;
import com.telribex.client.bean.MusicOperateResult;
import com.telribex.client.bean.NightModeStateEnum;
import com.telribex.client.bean.NigthModeStateEnum;
import com.telribex.client.bean.VolumeDTO;
import com.telribex.client.player.TelriBexClientInternal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cloud-app operations, system and media jobs: the request an app's call sends through the
 * running session, and the cloud's reply (status 11, as the engine delivers it) reaching
 * AppCallback / SysCallBack as the bean the SDK builds.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAppJobsTest {

    /** Replies by callback name. */
    static final class Replies implements TelriBexClient.Callback.AppCallback, TelriBexClient.Callback.SysCallBack {
        /**
         * Keyed by callback name. A later reply under the same name replaces the earlier one,
         * which is why a test removes a key before awaiting a second reply of that kind.
         */
        final Map<String, AppOperateResponse<?>> got = new ConcurrentHashMap<>();

        @Override public void onStartApp(AppOperateResponse<String> r) { got.put("onStartApp", r); }
        @Override public void onCloseApp(AppOperateResponse<String> r) { got.put("onCloseApp", r); }
        @Override public void onRestartApp(AppOperateResponse<String> r) { got.put("onRestartApp", r); }
        @Override public void onUninstallApp(AppOperateResponse<String> r) { got.put("onUninstallApp", r); }
        @Override public void onLoadApp(AppOperateResponse<String> r) { got.put("onLoadApp", r); }
        @Override public void onGetRunningApps(AppOperateResponse<GetAppsRsp> r) { got.put("onGetRunningApps", r); }
        @Override public void onGetInstalledApps(AppOperateResponse<GetAppsRsp> r) { got.put("onGetInstalledApps", r); }
        @Override public void onGetMediaMetadata(AppOperateResponse<MediaMetaData> r) { got.put("onGetMediaMetadata", r); }
        @Override public void onGetPlayBackState(AppOperateResponse<MediaPlayState> r) { got.put("onGetPlayBackState", r); }
        @Override public void onResumeMusic(AppOperateResponse<MusicOperateResult> r) { got.put("onResumeMusic", r); }
        @Override public void onChangeVolume(AppOperateResponse<MediaVolume> r) { got.put("onChangeVolume", r); }
        @Override public void onChangeBrightness(AppOperateResponse<MediaBrightness> r) { got.put("onChangeBrightness", r); }
        @Override public void onAppLifeCycle(AppOperateResponse<com.telribex.client.bean.AppLifeCycle> r) { got.put("onAppLifeCycle", r); }
        @Override public void onGetDiskUsage(AppOperateResponse<DiskUsageInfo> r) { got.put("onGetDiskUsage", r); }
        @Override public void onCloudDeviceAudioFocusChange(AppOperateResponse<AudioFocusStateResponse> r) { got.put("onCloudDeviceAudioFocusChange", r); }
        @Override public void onVolumeControl(AppOperateResponse<VolumeDTO> r) { got.put("onVolumeControl", r); }

        /**
         * Polls through TestSession.await until the name is present, then returns the stored
         * response. An earlier reply under that name satisfies it at once.
         */
        AppOperateResponse<?> await(String name) {
            TestSession.await(() -> got.containsKey(name));
            return got.get(name);
        }
    }

    private final Replies replies = new Replies();

    @Before
    public void startSession() throws Exception {
        // A session must be running for requests to go out as extend data through nativeExtend2.
        TestSession.start();
        TestSession.openActivity();
        TelriBexClient.setAppCallback(replies);
        TelriBexClient.setSysCallback(replies);
    }

    @After
    public void stopSession() {
        TelriBexClient.unsetAppCallback(replies);
        TelriBexClient.unsetSysCallback(replies);
        TelriBexClient.stop();
        // Waits until the client reports that it is not playing and ShadowAcsPlayer holds no
        // session.
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
        // The player's thread finishes the stop (its UI messages too) before the next test starts.
        TestSession.idlePlayer();
    }

    /** The last extend data the session sent to the cloud. */
    static JSONObject lastExtend() throws Exception {
        // Each recorded call is an argument array, and its first argument is the JSON string that
        // was sent.
        List<Object[]> sent = ShadowAcsPlayer.calls("nativeExtend2");
        // Fails with a message, instead of an index error, when no extend data was sent.
        assertFalse("nothing sent", sent.isEmpty());
        return new JSONObject((String) sent.get(sent.size() - 1)[0]);
    }

    /** The cloud-app request inside the last extend data. */
    static JSONObject lastRequest() throws Exception {
        JSONObject extend = lastExtend();
        // Every cloud-app request is wrapped in an _sdk2cloudapp action, with the request itself
        // as a JSON string under message.
        assertEquals("_sdk2cloudapp", extend.getString("action"));
        return new JSONObject(extend.getString("message"));
    }

    /** A cloud app's reply to funcName, delivered by the engine as a cloud message. */
    static void cloudReplies(String funcName, JSONObject params) throws Exception {
        // params is stored as a string inside message, and message as a string inside the status
        // text. This is the same nesting lastRequest unwraps on the way out.
        JSONObject message = new JSONObject().put("funcName", funcName).put("params", params.toString());
        ShadowAcsPlayer.status(11, 0, new JSONObject().put("action", "cloudapp2sdk")
                .put("message", message.toString()).toString());
    }

    /**
     * Success reply body: error_code as the string "0", error_msg "ok", and the given result_data.
     */
    static JSONObject result(Object data) throws Exception {
        return new JSONObject().put("error_code", "0").put("error_msg", "ok").put("result_data", data);
    }

    @Test
    public void startAppSendsTheRequestAndTheReplyReachesOnStartAppWithItsRequestId() throws Exception {
        // startApp returns the reqId it put into the request, so the reply's response_id can be
        // matched against it.
        String reqId = TelriBexClient.startApp("com.demo.game");

        JSONObject request = lastRequest();
        assertEquals("CA_startApp", request.getString("funcName"));
        assertEquals(reqId, request.getString("reqId"));
        assertEquals("com.demo.game", request.getJSONObject("params").getString("packageName"));

        cloudReplies("CA_startApp", result(new JSONObject().put("packageName", "com.demo.game"))
                .put("response_id", reqId));
        AppOperateResponse<?> reply = replies.await("onStartApp");
        assertEquals("0", reply.getError_code());
        assertEquals(reqId, reply.getResponse_id());
        // The result's packageName becomes the reply's data as a plain string.
        assertEquals("com.demo.game", reply.getData());
    }

    @Test
    public void startAppWithParamsAndCloseAppCarryTheirParamsAndIds() throws Exception {
        // The first two AppParams arguments go out as clazz and scheme. The null third argument is
        // not checked.
        String startId = TelriBexClient.startApp(new AppParams("Main", "demo://x", null, "com.demo"));
        JSONObject params = lastRequest().getJSONObject("params");
        assertEquals("Main", params.getString("clazz"));
        assertEquals("demo://x", params.getString("scheme"));

        String closeId = TelriBexClient.closeApp("com.demo");
        JSONObject close = lastRequest();
        assertEquals("CA_closeApp", close.getString("funcName"));
        assertEquals(closeId, close.getString("reqId"));
        // Each request gets its own reqId, so a start and a close never share one.
        assertFalse(startId.equals(closeId));

        // Without a response_id the reply still reaches the app, with no id.
        cloudReplies("CA_closeApp", result(new JSONObject().put("packageName", "com.demo")));
        AppOperateResponse<?> reply = replies.await("onCloseApp");
        assertEquals("com.demo", reply.getData());
        assertNull(reply.getResponse_id());
    }

    @Test
    public void restartUninstallAndLoadSendThePackageAndEachReplyReachesItsCallback() throws Exception {
        TelriBexClient.restartApp("com.a");
        assertEquals("CA_restartApp", lastRequest().getString("funcName"));
        TelriBexClient.uninstallApp("com.b");
        assertEquals("CA_uninstallApp", lastRequest().getString("funcName"));
        TelriBexClient.loadApp("com.c");
        JSONObject load = lastRequest();
        assertEquals("CA_loadApp", load.getString("funcName"));
        assertEquals("com.c", load.getJSONObject("params").getString("packageName"));
        assertFalse("only start and close carry a reqId", load.has("reqId"));

        cloudReplies("CA_restartApp", result(new JSONObject().put("packageName", "com.a")));
        cloudReplies("CA_uninstallApp", result(new JSONObject().put("packageName", "com.b")));
        cloudReplies("CA_loadApp", result(new JSONObject().put("packageName", "com.c")));
        assertEquals("com.a", replies.await("onRestartApp").getData());
        assertEquals("com.b", replies.await("onUninstallApp").getData());
        assertEquals("com.c", replies.await("onLoadApp").getData());
    }

    @Test
    public void installedAndRunningAppsArriveAsAppLists() throws Exception {
        GetAppsReq req = new GetAppsReq();
        TelriBexClient.getInstalledApps(req);
        assertEquals("CA_getInstalledApps", lastRequest().getString("funcName"));
        TelriBexClient.getRunningApps(req);
        assertEquals("CA_getRunningApps", lastRequest().getString("funcName"));

        // One app list serves both replies. title becomes the AppInfo name, and totalCount becomes
        // the count.
        JSONObject apps = new JSONObject().put("totalCount", 1).put("appList", new org.json.JSONArray()
                .put(new JSONObject().put("title", "Demo").put("packageName", "com.demo")));
        cloudReplies("CA_getInstalledApps", result(apps));
        cloudReplies("CA_getRunningApps", result(apps));
        GetAppsRsp installed = (GetAppsRsp) replies.await("onGetInstalledApps").getData();
        AppInfo app = installed.getAppList().get(0);
        assertEquals("Demo", app.getAppName());
        assertEquals("com.demo", app.getPackageName());
        assertEquals(Integer.valueOf(1), ((GetAppsRsp) replies.await("onGetRunningApps").getData()).getTotalCount());
    }

    @Test
    public void diskUsageGoesToTheSystemCallbackAndMediaStateToTheAppCallback() throws Exception {
        TelriBexClient.getDiskUsage();
        JSONObject disk = lastRequest();
        assertEquals("CA_getDiskUsage", disk.getString("funcName"));
        // A disk usage request carries no params object at all.
        assertFalse(disk.has("params"));
        TelriBexClient.getMediaMetaData();
        assertEquals("CA_getMediaMetadata", lastRequest().getString("funcName"));
        TelriBexClient.getPlayBackState();
        assertEquals("CA_getPlayBackState", lastRequest().getString("funcName"));

        cloudReplies("CA_getDiskUsage", result(new JSONObject().put("totalSize", 64L).put("usedSize", 16L)));
        cloudReplies("CA_getMediaMetadata", result(new JSONObject().put("metadataKeyTitle", "Song")));
        cloudReplies("CA_getPlayBackState", result(new JSONObject().put("isPlaying", true)));
        // usedSize 16, the title and isPlaying are read back from the typed bean each callback
        // receives.
        assertEquals(Long.valueOf(16L), ((DiskUsageInfo) replies.await("onGetDiskUsage").getData()).getUsedSize());
        assertEquals("Song", ((MediaMetaData) replies.await("onGetMediaMetadata").getData()).getMetadataKeyTitle());
        assertTrue(((MediaPlayState) replies.await("onGetPlayBackState").getData()).getIsPlaying());
    }

    @Test
    public void audioFocusNightModeVolumeAndBrightnessRequestsCarryTheirValues() throws Exception {
        TelriBexClient.deviceAudioFocusChange("AUDIOFOCUS_LOSS");
        JSONObject focus = lastRequest();
        assertEquals("CA_deviceAudioFocusChange", focus.getString("funcName"));
        assertEquals("AUDIOFOCUS_LOSS", focus.getJSONObject("params").getString("deviceAudioFocusChangeState"));
        TelriBexClient.startAudioFocusChangeListener();
        assertEquals("CA_startAudioFocusChangeListener", lastRequest().getString("funcName"));

        // NightModeStateEnum and NigthModeStateEnum are both accepted, and each sends its
        // constant's name under nightModeChangeState.
        TelriBexClient.nightModeChange(NightModeStateEnum.UI_MODE_NIGHT_YES);
        assertEquals("UI_MODE_NIGHT_YES", lastRequest().getJSONObject("params").getString("nightModeChangeState"));
        TelriBexClient.nightModeChange(NigthModeStateEnum.UI_MODE_NIGHT_NO);
        JSONObject night = lastRequest();
        assertEquals("CA_nightModeChange", night.getString("funcName"));
        assertEquals("UI_MODE_NIGHT_NO", night.getJSONObject("params").getString("nightModeChangeState"));

        // The bean's volume percentage and the plain brightness double both arrive unchanged in
        // params.
        MediaVolume volume = new MediaVolume();
        volume.setVolumeLevelPercentage(0.5);
        TelriBexClient.changeVolume(volume);
        assertEquals(0.5, lastRequest().getJSONObject("params").getDouble("volumeLevelPercentage"), 0);
        TelriBexClient.changeBrightness(0.8);
        JSONObject brightness = lastRequest();
        assertEquals("CA_changeBrightness", brightness.getString("funcName"));
        assertEquals(0.8, brightness.getJSONObject("params").getDouble("brightness"), 0);
    }

    @Test
    public void musicVolumeBrightnessAndFocusRepliesReachTheirCallbacks() throws Exception {
        TelriBexClient.resumeMusic();
        assertEquals("CA_resumeMusic", lastRequest().getString("funcName"));
        TelriBexClient.pauseMusic();
        assertEquals("CA_pauseMusic", lastRequest().getString("funcName"));

        // Resume/pause replies are read from the whole params object, with a numeric error code.
        cloudReplies("CA_resumeMusic", new JSONObject().put("error_code", 3).put("error_msg", "busy")
                .put("result_data", new JSONObject().put("resumeOk", false)));
        // These replies have no matching request in this test, yet each still reaches its own
        // callback.
        cloudReplies("CA_changeVolume", result(new JSONObject().put("curVolumeIndex", 7)));
        cloudReplies("CA_changeBrightness", result(new JSONObject().put("brightness", 0.8)));
        cloudReplies("CA_audioFocusChange", result(new JSONObject().put("focusState", "LOSS")));
        AppOperateResponse<?> music = replies.await("onResumeMusic");
        // The numeric error_code 3 arrives as the string "3", and result_data is nested inside a
        // MusicOperateResult.
        assertEquals("3", music.getError_code());
        assertEquals("busy", music.getError_msg());
        assertFalse(((MusicOperateResult) music.getData()).getResult_data().getResumeOk());
        assertEquals(Integer.valueOf(7), ((MediaVolume) replies.await("onChangeVolume").getData()).getCurVolumeIndex());
        assertEquals(0.8, ((MediaBrightness) replies.await("onChangeBrightness").getData()).getBrightness(), 0);
        assertEquals("LOSS", ((AudioFocusStateResponse) replies.await("onCloudDeviceAudioFocusChange").getData()).getFocusState());
        // A failed focus change comes without data and still reaches the app.
        replies.got.remove("onCloudDeviceAudioFocusChange");
        cloudReplies("CA_audioFocusChange", new JSONObject().put("error_code", "7").put("error_msg", "x").put("result_data", JSONObject.NULL));
        // The earlier focus reply was removed from got, so this await waits for the new reply
        // instead of returning the first one.
        AppOperateResponse<?> failed = replies.await("onCloudDeviceAudioFocusChange");
        assertEquals("7", failed.getError_code());
        assertNull(failed.getData());
    }

    @Test
    public void volumeControlFromTheCloudCarriesItsDataInParamsJson() throws Exception {
        // Here the cloud starts the exchange. The data sits as a JSON object under paramsJson, not
        // as a string under params, and although no error code is sent, the reply shows "0".
        JSONObject message = new JSONObject().put("funcName", "volumeControl")
                .put("paramsJson", new JSONObject().put("volumeIndex", 4).put("isMute", false));
        ShadowAcsPlayer.status(11, 0, new JSONObject().put("action", "cloudapp2sdk")
                .put("message", message.toString()).toString());
        AppOperateResponse<?> reply = replies.await("onVolumeControl");
        assertEquals("0", reply.getError_code());
        assertEquals(Integer.valueOf(4), ((VolumeDTO) reply.getData()).getVolumeIndex());
    }

    @Test
    public void anAppsReplyArrivesWhenNoPlayerCallbackIsRegistered() throws Exception {
        // Removes every registered player callback, so the app reply must be routed without any of
        // them.
        for (TelriBexClient.Callback callback : TelriBexClientInternal.getCallbacks()) {
            TelriBexClient.unsetPlayerCallback(callback);
        }
        cloudReplies("CA_appLifeCycle", result(new JSONObject().put("packageName", "com.demo")
                .put("lifeCycleStatus", "onResume")));
        AppOperateResponse<?> reply = replies.await("onAppLifeCycle");
        assertEquals("onResume", ((com.telribex.client.bean.AppLifeCycle) reply.getData()).getLifeCycleStatus());
    }

    @Test
    public void aReplyWithoutDataOrWithAnUnknownNameIsHandledAndLaterRepliesStillArrive() throws Exception {
        // JSON null result data gives a null bean; an unknown function name is dropped.
        cloudReplies("CA_loadApp", new JSONObject().put("error_code", "500").put("error_msg", "no such app")
                .put("result_data", JSONObject.NULL));
        // An unknown name placed between two known replies shows that it neither stops nor
        // disturbs the restart reply after it.
        cloudReplies("CA_noSuchFunction", result(new JSONObject()));
        cloudReplies("CA_restartApp", result(new JSONObject().put("packageName", "com.a")));
        AppOperateResponse<?> failed = replies.await("onLoadApp");
        assertEquals("500", failed.getError_code());
        assertNull(failed.getData());
        assertEquals("com.a", replies.await("onRestartApp").getData());
    }

    @Test
    public void nightModeChangeWithoutAStateSendsNothing() throws Exception {
        // Counts the extend calls before and after, so any message sent for the null state would
        // show up as a difference.
        int before = ShadowAcsPlayer.calls("nativeExtend2").size();
        TelriBexClient.nightModeChange((NigthModeStateEnum) null);
        assertEquals(before, ShadowAcsPlayer.calls("nativeExtend2").size());
    }
}
