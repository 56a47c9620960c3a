package com.telribex.client.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import app.base.BaseStub;
import app.telribex.IdGenerator;
import app.telribex.PlayerInitializer;
import app.telribex.TelriBexMessenger;
import app.fold.FoldStateMonitor;
import app.logging.FileLogger;
import app.sensor.LocationControl;
import prefs.SdkCore;
import prefs.SessionSetup;

import com.zallevan.client.api.CloudAppEnv;
import com.telribex.client.bean.AppInfo;
import com.telribex.client.bean.AppLifeCycle;
import com.telribex.client.bean.AppOperateMessage;
import com.telribex.client.bean.AppOperateResponse;
import com.telribex.client.bean.AppPackageName;
import com.telribex.client.bean.AppParams;
import com.telribex.client.bean.AudioActionData;
import com.telribex.client.bean.AudioFocusState;
import com.telribex.client.bean.AudioFocusStateResponse;
import com.telribex.client.bean.BrightnessDTO;
import com.telribex.client.bean.DiskUsageInfo;
import com.telribex.client.bean.GetAppsReq;
import com.telribex.client.bean.GetAppsRsp;
import com.telribex.client.bean.MediaBrightness;
import com.telribex.client.bean.MediaMetaData;
import com.telribex.client.bean.MediaMonitorData;
import com.telribex.client.bean.MediaPlayState;
import com.telribex.client.bean.MediaVolume;
import com.telribex.client.bean.MusicOperateResult;
import com.telribex.client.bean.NightModeDTO;
import com.telribex.client.bean.NightModeStateEnum;
import com.telribex.client.bean.NigthModeStateEnum;
import com.telribex.client.bean.VolumeDTO;
import com.telribex.client.player.AcsPlayerService;
import com.telribex.client.player.TelriBexClientInternal;
import com.telribex.client.receiver.NotificationReceiver;
import com.telribex.client.utils.MqttManager;
import com.telribex.client.utils.PlayerUtils;
import com.google.gson.Gson;
import com.huawei.kp.KPClientStat;
import com.huawei.kp.KPCloudStat;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.acsdk.media.record.MicrophoneRecorder2;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;

import java.util.Map;

import org.json.JSONObject;

/**
 * 云手机客户端SDK入口
 *<p>
 * TelriBexClient提供了一种隔离底层控制协议的能力 便于上层做更多开发工作
 *<p>
 * 1. init完成后设置callback {@link Callback}
 * 2. 调用start开始拉流 流程回调{@link Callback#onSuccess()}或者{@link Callback#onTerminated()}
 * 3. {@link #sendKeyEvent(int, int)} 发送keyevent
 * 4. {@link #sendJoyStickEvent(MotionEvent)} 发送手柄event
 * 5. {@link #setVolume(int)} 设置音量
 * 6. {@link #mute(boolean)} 静音
 * 7. {@link #setProfile(int)} 调整分辨率
 *<p>
 * 与协议相关的细节方法都在{@link TelriBexClientInternal}里面
 */
public final class TelriBexClient {
    /**
     * Static state allows one session bundle and fragment per process. Start sets them and
     * reconnect(Bundle) merges into the bundle.
     */
    private static Bundle mBundle;

    private static PlayerFragment mFragment;

    /**
     * Read and set only inside init, which holds the class lock.
     */
    private static boolean mInitOnce = false;
    /**
     * One Gson instance is shared by all callers; Gson instances are thread-safe, so no per-call
     * instance is needed.
     */
    private static final Gson GSON = new Gson();
    private static final FoldStateMonitor mFoldStateMonitor = new FoldStateMonitor();
    /**
     * Private, so the class is never instantiated; the whole API is static.
     */
    private TelriBexClient() {
        // Single construction
    }

    /**
     * 初始化
     *
     * @param context  context
     * @param callback callback
     * @param debug    debug
     */
    public static synchronized void init(Context context, Callback callback, boolean debug) {
        // Delegates with the production cluster environment.
        init(context, callback, debug, CloudAppEnv.PRO_CLUSTER);
    }

    /**
     *
     *
     * @param context context
     * @param callback callback
     * @param debug debug
     * @param cloudAppEnv  use {@link #init(Context, Callback, boolean)}
     */
    @Deprecated
    public static synchronized void init(Context context, Callback callback, boolean debug, CloudAppEnv cloudAppEnv) {
        // Only the first call's context, debug flag and environment take effect. Later calls skip
        // player, logger and default setup and only replace the player callback below.
        if (!mInitOnce) {
            mInitOnce = true;
            PlayerInitializer.initialize(context, debug);
            BSLog.setup(new FileLogger());

            // These defaults are applied on the first init only: a background timeout of 8 and
            // forced TextureView. Calling either setter before the first init gets it overwritten
            // here, so change them after init.
            setAppBackgroundTimeout(8);
            playerForceTextureView(true);
            SdkCore.getPerfFlags().setEnabled(true);
        }

        // This runs on every init, so each call replaces whatever player callback was registered
        // before, including one set through setPlayerCallback.
        TelriBexClientInternal.setPlayerCallback(callback);

        // Logged on every call, including repeated init calls that skip setup.
        Log.i("TelriBexClient", "VERSION=" + version());
    }
    public static void setLogFolder(String logFolder) {
        FileLogger.setLogDir(logFolder);
    }

    /**
     * 初始化
     *
     * @param context  context
     * @param callback callback
     */
    public static void init(final Context context, final Callback callback) {
        // Delegates with debug off.
        init(context, callback, false);
    }

    public static void setLogFilter(boolean filter) {
        FileLogger.setFilterEnabled(filter);
    }

    public static void initLocationConfig(boolean gps, boolean network) {
        LocationControl.configure(gps, network);
    }

    /**
     * 请求拉流
     *
     * @param fragment fragment
     * @param bundle   bundle
     * @return true代表成功
     */
    public static synchronized boolean start(PlayerFragment fragment, Bundle bundle) {
        SessionSetup.prepare();

        // Stored before the internal start so the deprecated getters and a later reconnect(Bundle)
        // see this session's bundle and fragment. Stop leaves them in place; only clearBundle
        // resets them.
        TelriBexClient.mBundle = bundle;
        TelriBexClient.mFragment = fragment;

        // Cleans the "remoteFile" folder with a period of 3 * 1000 = 3000 ms. Stop cancels the
        // timer by the same name, so the two strings must stay identical.
        PlayerUtils.startFolderCleanTimer(AppContext.getContext(), "remoteFile", 3 * 1000);

        TelriBexClientInternal.startPlayer(fragment, bundle);
        // Always true, whatever the internal start does.
        return true;
    }

    /**
     * 清除bundle
     */
    @Deprecated
    public static void clearBundle() {
        // These statics are written here without the class lock that start and reconnect hold;
        // setBundle does the same.
        mBundle = null;
        mFragment = null;
    }

    /**
     * 设置bundle
     *
     * @param bundle bundle
     * @deprecated use {@link #reconnect(Bundle)}
     */
    @Deprecated
    public static void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * 获取bundle
     *
     * @return bundle
     */
    @Deprecated
    public static Bundle getBundle() {
        return mBundle;
    }

    /**
     * 获取Fragment
     *
     * @return fragment
     */
    @Deprecated
    public static PlayerFragment getFragment() {
        return mFragment;
    }

    /**
     * 重新拉流
     *
     * @return true代表成功
     */
    public static synchronized boolean reconnect() {
        TelriBexClientInternal.reconnectCloud();

        return true;
    }

    /**
     * 重新拉流
     *
     * @param bundle bundle
     * @return true代表成功
     */
    public static synchronized boolean reconnect(Bundle bundle) {
        // With no stored bundle, the caller's object is kept by reference, so later merges change
        // that same object. Otherwise putAll merges: keys in the new bundle overwrite old values,
        // and all other keys from start remain.
        if (null == TelriBexClient.mBundle) {
            TelriBexClient.mBundle = bundle;
        } else {
            TelriBexClient.mBundle.putAll(bundle);
        }

        TelriBexClientInternal.reconnectCloud();

        return true;
    }

    /**
     *
     * @deprecated
     * @param fragment fragment
     * @param bundle bundle
     * @return true代表成功
     */
    @Deprecated
    public static synchronized boolean joinCloudApp(PlayerFragment fragment, Bundle bundle) {
        TelriBexClientInternal.startJoin(fragment, bundle);

        return true;
    }

    /**
     * 设置播放器回调函数
     *
     * @param callback callback
     */
    public static void setPlayerCallback(Callback callback) {
        TelriBexClientInternal.setPlayerCallback(callback);
    }

    /**
     *
     * 设置业务回调函数 业务回调包含云手机的一些业务操作 包含APP操作回调等
     *
     * @param callback callback
     */
    public static void setAppCallback(Callback.AppCallback callback) {
        TelriBexClientInternal.addAppCallback(callback);
    }

    /**
     * 设置系统消息回调
     *
     * @param callback callback
     */
    public static void setSysCallback(Callback.SysCallBack callback) {
        TelriBexClientInternal.addSysCallback(callback);
    }

    /**
     * use {@link #unsetPlayerCallback(Callback)}
     *
     * @param callback callback
     */
    @Deprecated
    public static void setUnPlayerCallback(final Callback callback) {
        TelriBexClientInternal.removeCallback(callback);
    }

    /**
     * use {@link #unsetAppCallback(Callback.AppCallback)}
     *
     * @param callback callback
     */
    @Deprecated
    public static void setUnAppCallback(Callback.AppCallback callback) {
        TelriBexClientInternal.removeAppCallback(callback);
    }

    /**
     * use {@link #unsetSysCallback(Callback.SysCallBack)}
     *
     * @param callback callback
     */
    @Deprecated
    public static void setUnSysCallback(Callback.SysCallBack callback) {
        TelriBexClientInternal.removeSysCallback(callback);
    }

    /**
     * 注销播放器回调
     *
     * @param callback callback
     */
    public static void unsetPlayerCallback(final Callback callback) {
        TelriBexClientInternal.removeCallback(callback);
    }

    /**
     * 注销业务回调
     *
     * @param callback callback
     */
    public static void unsetAppCallback(Callback.AppCallback callback) {
        TelriBexClientInternal.removeAppCallback(callback);
    }

    /**
     * 注销系统消息回调
     *
     * @param callback callback
     */
    public static void unsetSysCallback(Callback.SysCallBack callback) {
        TelriBexClientInternal.removeSysCallback(callback);
    }

    /**
     * 绑定fragment 这个接口主要用于绑定新的fragment
     *
     * @param fragment fragment
     */
    public static void bindFragment(final PlayerFragment fragment) {
        TelriBexClientInternal.bindFragment(fragment);
    }

    /**
     * 获取本版本sdk
     *
     * @return version
     */
    public static String version() {
        return "26.3.0.rc15_20260408_17_04_19";
    }

    /**
     * stop停止云应用
     */
    public static synchronized void stop() {
        // Cancels the timer that start registered under "remoteFile" and a relaunch that reconnect
        // still has pending before the player is closed.
        PlayerUtils.stopFolderCleanTimer("remoteFile");
        TelriBexClientInternal.getHandler().removeCallbacksAndMessages(TelriBexMessenger.class);

        AcsPlayerService.getInstance().close();
    }

    /**
     * 获取播放器当前的渲染方向
     *
     * @return orientation
     */
    @Deprecated
    public static int getPlayerOrientation() {
        return TelriBexClientInternal.toFlag(AcsPlayerService.getInstance().getLastFormat());
    }

    /**
     * 设置码率
     *
     * @param category category
     * @return true代表成功
     */
    public static boolean setProfile(int category) {
        return TelriBexClientInternal.setProfile(category);
    }

    /**
     * 设置清晰度偏好
     *
     * @param pref pref
     */
    public static void setQualityPreference(int pref) {
        TelriBexClientInternal.setMode(pref);
    }

    /**
     * 设置mute
     *
     * @param mute mute
     */
    public static void mute(boolean mute) {
        TelriBexClientInternal.mute(mute);
    }

    /**
     * 设置音量
     *
     * @param level level
     */
    @Deprecated
    public static void setVolume(int level) {
        TelriBexClientInternal.setVolume(level);
    }

    /**
     * use {@link #sendKeyEvent(int, int)} keyEvent
     *
     * @param keycode keycode
     */
    @Deprecated
    public static void sendKeyEvent(int keycode) {
        TelriBexClientInternal.sendKeyCode(keycode);
    }

    /**
     * keyEvent
     *
     * @param up       up
     * @param keycode  keycode
     */
    public static void sendKeyEvent(int up, int keycode) {
        TelriBexClientInternal.sendKeyToPlayer(keycode, up);
    }

    /**
     * set方向
     *
     * @param landscape landscape
     */
    public static void setDirection(Boolean landscape) {
        TelriBexClientInternal.simulateSensor(landscape);
    }

    /**
     * 发送joystick
     *
     * @param joypadEvent joypadEvent
     */
    public static void sendJoyStickEvent(MotionEvent joypadEvent) {
        TelriBexClientInternal.handleJoypadMotion(joypadEvent);
    }

    /**
     * use {@link #sendJoyStickEvent(MotionEvent)}
     *
     * @param joypadEvent joypadEvent
     */
    @Deprecated
    public static void sendJoypadEvent(MotionEvent joypadEvent) {
        TelriBexClientInternal.handleJoypadMotion(joypadEvent);
    }

    /**
     * 使能key Event
     *
     * @param keyCode key event
     * @param enable  使能
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void enableKeyEvent(int keyCode, boolean enable) {
        TelriBexClientInternal.setSwitchState(keyCode, enable);
    }

    /**
     *
     * @deprecated 接口已废弃
     * @param keyCode key event
     * @return true代表成功
     */
    @Deprecated
    public static boolean isKeyEventEnable(int keyCode) {
        return TelriBexClientInternal.isSwitchOn(keyCode);
    }

    /**
     * 获取用户信息
     * @deprecated 接口已废弃
     * @return userinfo
     */
    @Deprecated
    public static String getUserInfo() {
        return TelriBexClientInternal.getSlotInfo();
    }

    /**
     * AppHomeTime
     *
     * @deprecated 已废弃，请不要使用。
     * @param timeout timeout
     */
    @Deprecated
    public static void setAppBackgroundTimeout(final int timeout) {
        TelriBexClientInternal.saveIdleTimeout(timeout);
    }

    /**
     * 是否在播放
     *
     * @return true代表在播放
     */
    public static boolean isPlaying() {
        return AcsPlayerService.getInstance().isPlaying();
    }

    /**
     * 启动pkg
     *
     * @param pkg pkg
     * @deprecated use {@link ExtendHandler#startGame(String)}
     */
    @Deprecated
    public static void startPkg(final String pkg) {
        ExtendHandler.startGame(pkg);
    }

    /**
     * 重启
     */
    public static void reboot() {
        TelriBexClientInternal.rebootPlayer();
    }

    /**
     *
     * @deprecated use {@link #createBundle(String, String, JSONObject)}
     * @param appId app id
     * @param initArgs init Args
     * @return bundle
     */
    @Deprecated
    public static Bundle createBundle(String appId, JSONObject initArgs) {
        // This form passes an empty notice URL to the three-argument internal call.
        return TelriBexClientInternal.buildStartBundle(appId, "", initArgs);
    }

    /**
     * use {@link #createBundle(TelriBexConst.SceneMode)}
     * 创建bundle
     *
     * @param appId     appId
     * @param noticeUrl noticeUrl
     * @param initArgs  initArgs
     * @return bundle
     */
    @Deprecated
    public static Bundle createBundle(String appId, String noticeUrl, JSONObject initArgs) {
        return TelriBexClientInternal.buildStartBundle(appId, noticeUrl, initArgs);
    }

    /**
     * SDK封装的bundle 用来拉流
     * @deprecated use {@link #createBundle(TelriBexConst.SceneMode)}
     * @param appId appId
     * @param params params
     * @return bundle
     */
    @Deprecated
    public static Bundle createBundle(String appId, Map<String, String> params) {
        return TelriBexClientInternal.buildUserBundle(appId, params);
    }

    /**
     * 不同的业务场景初始化Builder对象方式是不一样的。
     *
     * @param sceneMode scene mode
     * @return bundle
     */
    public static Bundle createBundle(TelriBexConst.SceneMode sceneMode) {
        return SceneConfigBuilder.createSpecializedBundle(sceneMode);
    }

    /**
     * 发送扩展消息到云侧
     * - 具体消息字符串格式由云侧应用自定义
     *
     * @param message message
     */
    public static void sendExtMessageToCloud(String message) {
        // Passes a null type; the deprecated overload forwards the caller's type instead.
        TelriBexClientInternal.sendExtMessage(message, null);
    }

    /**
     * 发送扩展消息到云侧
     * @deprecated 接口已废弃
     * @param message 具体消息字符串格式由云侧应用自定义
     * @param type type
     */
    @Deprecated
    public static void sendExtMessageToCloud(String message, String type) {
        TelriBexClientInternal.sendExtMessage(message, type);
    }

    /**
     * 获取当前device id 用来标识一台phone设备
     *
     * @return device id
     */
    public static String getDeviceId() {
        return PlayerUtils.getUserId();
    }

    /**
     * 管理员数据中继
     *
     * @param enable enable
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void adminRelay(boolean enable) {
        TelriBexClientInternal.setRoomTransferAdmin(enable);
    }

    /**
     *
     * use {@link #setProtocolParams(TelriBexConst.ProtocolGlobalParam, TelriBexConst.ProtocolScientificValue)}
     * @param enable enable
     */
    @Deprecated
    public static void useProxy(boolean enable) {
        IPlayer.useProxyServer(enable);
    }

    /**
     * 边缘设备连接
     *
     * @param jsonObject json对象
     * @param duration   持续时长
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void connectDevices(JSONObject jsonObject, int duration) {
        TelriBexClientInternal.startWithConfig(jsonObject, duration);
    }

    /**
     * 断开边缘设备连接
     *
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void disconnectDevices() {
        TelriBexClientInternal.stopAndClear();
    }

    /**
     * rights add
     * @param action action
     * @param targets targets
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void rightsAdd(String action, String... targets) {
        TelriBexClientInternal.onStringArgs(action, targets);
    }

    /**
     * rights cancel
     * @param action action
     * @param targets targets
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void rightsCancel(String action, String... targets) {
        TelriBexClientInternal.onStringList(action, targets);
    }

    /**
     * rights apply
     * @deprecated 接口已废弃
     * @param action action
     * @param account account
     * @param reason reason
     */
    @Deprecated
    public static void rightsApply(String action, String account, String reason) {
        // The internal call takes account before action, the reverse of this method's parameter
        // order.
        TelriBexClientInternal.acquireRoomCtrl(account, action, reason);
    }

    /**
     * rights audit
     * @param action action
     * @param result result
     * @param reason reason
     * @param extra extra
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void rightsAudit(String action, final String result, int reason, String extra) {
        // The internal call here also takes result before action, unlike this method's parameter
        // order.
        TelriBexClientInternal.ignoreRoomEvent(result, action, reason, extra);
    }

    /**
     * 踢出用户
     *
     * @param ids ids
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void kickUsers(int... ids) {
        TelriBexClientInternal.kickOutRoom(ids);
    }

    /**
     * 设置admin的控制权限
     *
     * @param adminIds admin ids
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void grantCtrl(int... adminIds) {
        TelriBexClientInternal.grantRoomCtrl(adminIds);
    }

    /**
     * 设置水印
     *
     * @param content  content
     * @param argb     argb
     * @param fontSize fontSize
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void setWaterMark(String content, String argb, int fontSize) {
        // Null content or colour is stored as an empty string, so both keys are always written and
        // replace any earlier watermark.
        if (content == null) {
            SdkCore.getPreferences().edit().putString("WaterMark", "").commit();
        } else {
            SdkCore.getPreferences().edit().putString("WaterMark", content).commit();
        }

        if (argb == null) {
            SdkCore.getPreferences().edit().putString("WaterMarkClr", "").commit();
        } else {
            SdkCore.getPreferences().edit().putString("WaterMarkClr", argb).commit();
        }

        // Each put is committed on its own, synchronously. The three keys are not written as one
        // edit, so a reader can briefly see new text with an old colour.
        SdkCore.getPreferences().edit().putInt("WaterMarkTextSize", fontSize).commit();
    }

    /**
     * 播放器是否强制使用TextureView
     *
     * @param force force
     */
    @Deprecated
    public static void playerForceTextureView(boolean force) {
        TelriBexClientInternal.setForceTextureView(force);
    }

    /**
     * 截图TLS开关
     *
     * @param enable enable
     */
    @Deprecated
    public static void enableScreenShotTls(boolean enable) {
        SdkCore.getPreferences().edit().putBoolean("screenShotTls", enable).commit();
    }

    /**
     * 是否开启截图TLS
     *
     * @return true代表开启
     */
    @Deprecated
    public static boolean isEnableScreenShotTls() {
        // Reads false until enableScreenShotTls has stored a value.
        return SdkCore.getPreferences().getBoolean("screenShotTls", false);
    }

    /**
     * 设置云手机画面纵横比
     *
     * @param aspect aspect
     * @deprecated use {@link #setCloudScreenAspect(int, int)}
     */
    @Deprecated
    public static void setCloudScreenAspect(final TelriBexAspect aspect) {
        TelriBexClientInternal.setAspect(aspect);
    }

    /**
     * 设置云手机画面纵横比
     *
     * @param width  width
     * @param height height
     */
    public static void setCloudScreenAspect(final int width, final int height) {
        TelriBexClientInternal.setScreenAspect(width, height);
    }

    /**
     * 更新屏幕状态 主要对折叠屏幕做状态切换
     *
     * @param state state
     * @param cx    cx
     * @param cy    cy
     * @param orientation orientation
     */
    public static void updateFoldState(int state, int cx, int cy, String orientation) {
        TelriBexClientInternal.applyFoldState(state, cx, cy, orientation);
    }

    /**
     * 设置播放器的类型
     * @param feature feature
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void setPlayerType(int feature) {
        IPlayer.setFeature(feature);
    }

    /**
     * 支持三方文件传输到远端
     *
     * @param hwEncrypt hwEncrypt
     * @param rootPath  rootPath
     * @param fileName  fileName
     * @param toPath    toPath
     * @param texts     texts
     */
    public static void sendFile(boolean hwEncrypt, final String rootPath, final String fileName, final String toPath, final String texts) {
        TelriBexClientInternal.sendFile(hwEncrypt, rootPath, fileName, toPath, texts);
    }

    /**
     * 是否开启音频保持
     *
     * @param enable enable
     */
    public static void enableAudioKeeping(boolean enable) {
        TelriBexClientInternal.setAudioKeeping(enable);
    }

    /**
     * 是否打开剪贴板功能
     *
     * @param enable enable
     */
    public static void enableClipBoard(boolean enable) {
        TelriBexClientInternal.setClipboardFlag(enable);
    }


    /**
     * 向云端发送消息，并返回消息id
     *
     * @param funcName  调用的云端方法
     * @param params    接口参数
     * @param reqIdFlag 是否生成reqId
     * @param <T>       参数类型
     * @return the request id
     */
    private static <T> String sendAppMessage(String funcName, T params, boolean reqIdFlag) {
        AppOperateMessage<T> message = new AppOperateMessage<>();
        message.setFuncName(funcName);
        message.setParams(params);

        // The reqId stays null unless requested, so the two-argument overload returns nothing to
        // match a response against. Only startApp and closeApp ask for an id.
        String id = null;
        if (reqIdFlag) {
            id = IdGenerator.nextId();
            message.setReqId(id);
        }

        // With null params, as in getDiskUsage, Gson's default leaves the params field out of the
        // JSON. ReqId is likewise absent when not requested.
        TelriBexClientInternal.sendExtMessage(GSON.toJson(message), null);
        return id;
    }

    private static <T> void sendAppMessage(String funcName, T params) {
        sendAppMessage(funcName, params, false);
    }

    /**
     * get running apps
     *
     * @param getAppsReq getAppsReq
     */
    public static void getRunningApps(GetAppsReq getAppsReq) {
        sendAppMessage("CA_getRunningApps", getAppsReq);

    }

    /**
     * 启动应用
     *
     * @param pkgName pkgName
     * @return 返回msgId
     */
    public static String startApp(String pkgName) {
        AppParams appParams = new AppParams();
        // Only the package name is set; every other AppParams field keeps its default.
        appParams.setPackageName(pkgName);
        return startApp(appParams);
    }

    /**
     * start
     *
     * @param appParams params
     * @return reqId
     */
    public static String startApp(AppParams appParams) {
        // Returns the generated reqId, never null, because the flag is true.
        return sendAppMessage("CA_startApp", appParams, true);

    }

    /**
     * 关闭app
     *
     * @param pkgName package name
     * @return 返回msgId
     */
    public static String closeApp(String pkgName) {
        AppPackageName appPackageName = new AppPackageName(pkgName);
        // Returns the generated reqId. RestartApp, uninstallApp and loadApp send without one and
        // return nothing.
        return sendAppMessage("CA_closeApp", appPackageName, true);
    }

    /**
     * 重启app
     *
     * @param pkgName pkg
     */
    public static void restartApp(String pkgName) {
        AppPackageName appPackageName = new AppPackageName(pkgName);
        sendAppMessage("CA_restartApp", appPackageName);

    }

    /**
     * 卸载app
     *
     * @param pkgName pkgName
     */
    public static void uninstallApp(String pkgName) {
        AppPackageName appPackageName = new AppPackageName(pkgName);
        sendAppMessage("CA_uninstallApp", appPackageName);

    }

    /**
     * 加载app
     *
     * @param pkgName pkg
     */
    public static void loadApp(String pkgName) {
        AppPackageName appPackageName = new AppPackageName(pkgName);
        sendAppMessage("CA_loadApp", appPackageName);
    }

    /**
     * 获取已经安装的app
     *
     * @param getAppsReq getAppsReq
     */
    public static void getInstalledApps(GetAppsReq getAppsReq) {
        sendAppMessage("CA_getInstalledApps", getAppsReq);

    }

    /**
     * 获取云机存储空间使用量
     */
    public static void getDiskUsage() {
        sendAppMessage("CA_getDiskUsage", null);

    }

    /**
     * 获取播放元信息
     */
    public static void getMediaMetaData() {
        sendAppMessage("CA_getMediaMetadata", null);

    }

    /**
     * 获取播放状态
     */
    public static void getPlayBackState() {
        sendAppMessage("CA_getPlayBackState", null);

    }

    /**
     * 改变音频焦点
     *
     * @param audioFocusAction audioFocusAction
     */
    public static void deviceAudioFocusChange(String audioFocusAction) {
        AudioFocusState audioFocusState = new AudioFocusState(audioFocusAction);
        sendAppMessage("CA_deviceAudioFocusChange", audioFocusState);

    }

    /**
     * 开始监听音频焦点变化
     */
    public static void startAudioFocusChangeListener() {
        sendAppMessage("CA_startAudioFocusChangeListener", null);

    }

    /**
     * use {@link NightModeStateEnum}
     * 夜间模式切换
     *
     * @param nightModeStateEnum nightModeStateEnum
     */
    @Deprecated
    public static void nightModeChange(NigthModeStateEnum nightModeStateEnum) {
        // Null sends nothing. The other overload has no such check and passes null into
        // NightModeDTO.
        if (null == nightModeStateEnum) {
            return;
        }
        // The conversion goes by constant name, so every name in the old enum needs a same-named
        // constant in NightModeStateEnum, or valueOf throws IllegalArgumentException.
        NightModeStateEnum nme = NightModeStateEnum.valueOf(nightModeStateEnum.name());
        nightModeChange(nme);
    }

    /**
     * 夜间模式切换
     *
     * @param nightModeStateEnum nightModeStateEnum
     */
    public static void nightModeChange(NightModeStateEnum nightModeStateEnum) {
        sendAppMessage("CA_nightModeChange", new NightModeDTO(nightModeStateEnum));


    }
    /**
     * 恢复云机音乐播放
     */
    public static void resumeMusic() {
        sendAppMessage("CA_resumeMusic", null);

    }
    /**
     * 暂停云机音乐播放
     */
    public static void pauseMusic() {
        sendAppMessage("CA_pauseMusic", null);

    }

    /**
     * 改变音量
     *
     * @param mediaVolume mediaVolume
     */
    public static void changeVolume(MediaVolume mediaVolume) {
        sendAppMessage("CA_changeVolume", mediaVolume);

    }

    /**
     * 改变亮度
     *
     * @param brightness brightness
     */
    public static void changeBrightness(Double brightness) {
        sendAppMessage("CA_changeBrightness", new MediaBrightness(brightness));

    }

    /**
     * 切换串流类型
     *
     * @param type stream type
     */
    public static void switchStreamType(TelriBexConst.CLOUD_APP_SWITCH_STREAM_TYPE type) {
        TelriBexClientInternal.switchStreamType(type, Boolean.TRUE);
    }

    /**
     * 设置协议参数
     *
     * @param param      global param
     * @param paramValue value
     * @return true代表成功
     */
    public static boolean setProtocolParams(TelriBexConst.ProtocolGlobalParam param, TelriBexConst.ProtocolScientificValue paramValue) {
        return TelriBexClientInternal.setProtocolParams(param, paramValue);
    }

    /**
     * 获取设置的协议参数
     *
     * @param param global param
     * @param count count
     * @return scientific value
     */
    public static TelriBexConst.ProtocolScientificValue getProtocolParams(TelriBexConst.ProtocolGlobalParam param, int count) {
        return TelriBexClientInternal.getProtocolParams(param, count);
    }

    /**
     * 设置视频解码器
     *
     * @param value value
     * @return true代表成功
     */
    public static boolean setVideoDecoder(final String value) {
        return TelriBexClientInternal.setVideoDecoder(value);
    }

    /**
     * 修改音量的大小
     *
     * @param volume 音量大小
     */
    public static void setAudioTrackVolume(final float volume) {
        TelriBexClientInternal.setVolume(volume);
    }

    /**
     * 远程截屏
     */
    public static void takeRemoteScreenshot() {
        // Each remote-assistant command sends the current time and this app's package name. The
        // exec methods below take both values from the caller instead.
        sendExtMessageToCloud(PlayerUtils.buildRemoteAssistantCmd(System.currentTimeMillis(), "get_screenshot", AppContext.getContext().getPackageName()), null);
    }

    /**
     * 远程截屏到本地
     */
    public static void takeRemoteScreenshotToLocal() {
        sendExtMessageToCloud(PlayerUtils.buildRemoteAssistantCmd(System.currentTimeMillis(), "get_screenshot_to_local", AppContext.getContext().getPackageName()), null);
    }

    /**
     * 远程获取xml
     */
    public static void takeRemoteXml() {
        sendExtMessageToCloud(PlayerUtils.buildRemoteAssistantCmd(System.currentTimeMillis(), "get_xml", AppContext.getContext().getPackageName()), null);
    }

    /**
     * 远程获取xml到本地
     */
    public static void takeRemoteXmlToLocal() {
        sendExtMessageToCloud(PlayerUtils.buildRemoteAssistantCmd(System.currentTimeMillis(), "get_xml_to_local", AppContext.getContext().getPackageName()), null);
    }

    /**
     * 远程执行 am_start
     *
     * @param currentTime 时间戳
     * @param params      参数
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void execAmStart(long currentTime, String params) {
        sendExtMessageToCloud(PlayerUtils.buildRemoteAssistantCmd(currentTime, "am_start", params), null);
    }

    /**
     * 远程执行 am_force_stop
     *
     * @param currentTime 时间戳
     * @param params      参数
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void execAmForceStop(long currentTime, String params) {
        sendExtMessageToCloud(PlayerUtils.buildRemoteAssistantCmd(currentTime, "am_force_stop", params), null);
    }

    /**
     * 远程执行 am_broadcast
     *
     * @param currentTime 时间戳
     * @param params      参数
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void execAmBroadcast(long currentTime, String params) {
        sendExtMessageToCloud(PlayerUtils.buildRemoteAssistantCmd(currentTime, "am_broadcast", params), null);
    }

    /**
     * 远程执行 input
     *
     * @deprecated 接口已废弃
     * @param currentTime currentTime
     * @param params params
     */
    @Deprecated
    public static void execInput(long currentTime, String params) {
        sendExtMessageToCloud(PlayerUtils.buildRemoteAssistantCmd(currentTime, "input", params), null);
    }

    /**
     * 远程执行 ime
     *
     * @deprecated 接口已废弃
     * @param currentTime currentTime
     * @param params params
     */
    @Deprecated
    public static void execIme(long currentTime, String params) {
        sendExtMessageToCloud(PlayerUtils.buildRemoteAssistantCmd(currentTime, "ime", params), null);
    }

    /**
     * 远程执行 settings_get
     *
     * @deprecated 接口已废弃
     * @param currentTime currentTime
     * @param params params
     */
    @Deprecated
    public static void execSettingsGet(long currentTime, String params) {
        sendExtMessageToCloud(PlayerUtils.buildRemoteAssistantCmd(currentTime, "settings_get", params), null);
    }


    /**
     * 连接通知服务
     *
     * @param context              context
     * @param notificationAddress  通知地址
     * @param deviceId             设备ID
     * @param accessKey            accessKey
     * @param token                token
     * @param clientId             clientId
     * @param notificationReceiver 通知接收器
     * @param allowAutoReconnect   是否开启自动重连
     */
    public static void connectNotificationServer(final Context context, final String notificationAddress, final String deviceId, final String accessKey,
                                                 final String token, final String clientId, final NotificationReceiver notificationReceiver,
                                                 boolean allowAutoReconnect) {
        MqttManager.connectServer(context, notificationAddress, deviceId, accessKey, token, clientId,
                notificationReceiver, allowAutoReconnect);
    }

    /**
     * 设置音频播放器
     *
     * @param typer typer
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static void setAudioPlayer(AudioPlayerTyper typer) {
        // The enum below is passed straight to IPlayer; only its two constants can be chosen.
        IPlayer.setAudioPlayer(typer);
    }

    /**
     * 设置云端视频配置
     *
     * @param cfg json string
     * @return result
     */
    public static int setCloudVideoConfig(final String cfg) {
        return TelriBexClientInternal.setCloudVideoConfig(cfg);
    }

    /**
     * 设置云端音频配置
     *
     * @param cfg json string
     * @return result
     */
    public static int setCloudAudioConfig(final String cfg) {
        return TelriBexClientInternal.setCloudAudioConfig(cfg);
    }

    /**
     * 设置云渲染client配置
     *
     * @param json json string
     * @return result
     */
    public static int setCloudRenderRepeat(final String json) {
        return TelriBexClientInternal.setCloudRenderConfig(json);
    }

    /**
     * 设置渲染动态参数
     *
     * @param value json string
     * @return result
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static int setJitterBuffer(final String value) {
        return TelriBexClientInternal.setJitterBuffer(value);
    }

    /**
     * 设置解码模式
     *
     * @param mode decode mode
     * @return result
     */
    public static int setDecodeMode(final int mode) {
        return TelriBexClientInternal.setDecodeMode(mode);
    }

    /**
     * 设置心跳包超时时间
     *
     * @param value timeout
     * @return result
     * @deprecated 接口已废弃
     */
    @Deprecated
    public static int setHeartbeatTimeoutMs(final String value) {
        return TelriBexClientInternal.setHeartbeatTimeout(value);
    }

    /**
     * 相机配置
     *
     * @param v  flag
     * @param vu config
     */
    public static void configCamera(final boolean v, final BaseStub vu) {
        TelriBexClientInternal.configCamera(v, vu);
    }

    /**
     * 收发信息
     */
    public interface Callback {
        /**
         * 初始化完成
         */
        void onSuccess();

        /**
         * 初始化失败
         *
         * @param code    code
         * @param message message
         */
        void onFailure(int code, String message);

        /**
         * 获取url
         *
         * @return 返回
         */
        default String getUrl() {
            // Only onSuccess and onFailure are abstract; every other Callback method defaults to a
            // no-op or this empty URL.
            return "";
        }

        /**
         * 收到扩展消息
         *
         * @param action action
         * @param data   data
         */
        default void onExtMessageReceived(Activity action, String data) {

        }

        /**
         * 云手机终止运行
         */
        default void onTerminated() {
        }

        /**
         * 屏幕截屏分享回调
         *
         * @param url     url
         * @param content content
         */
        default void onScreenshotUpdate(String url, String content) {
            // Reserved
        }

        /**
         * 截屏密钥认证失败
         */
        default void onScreenshotAuthFailed(String reason) {
            // Reserved
        }

        /**
         * 踢出登陆通知
         */
        default void onKicked(String data) {
            // Reserved
        }

        /**
         * 权限授权成功
         *
         * @param permissions permissions
         */
        default void onPermissionGranted(String[] permissions) {
            // Reserved
        }

        /**
         * 权限授权失败
         *
         * @param permissions permissions
         */
        default void onPermissionDenied(String[] permissions) {
            // Reserved
        }

        /**
         * http响应
         *
         * @param response response
         */
        default void onHttpResponse(String response) {
            // Reserved
        }

        /**
         * 方向状态改变
         *
         * @param orientation orientation
         */
        default void onOrientationChange(int orientation) {

        }

        /**
         * lifecycle
         *
         * @param data    data
         * @param isStart isStart
         */
        default void lifecycle(Activity data, int isStart) {
        }

        /**
         * 菜单选项被点击
         *
         * @param src src
         * @param data data
         */
        default void onMenuOnClick(Activity src, int data) {

        }

        /**
         * action消息
         *
         * @param action action
         */
        default void onActionMessage(String action) {
            // Reserved
        }

        /**
         * 槽位信息
         *
         * @param slotId slot id
         */
        default void onSlotsInfo(String slotId) {

        }

        /**
         * room信息更新
         *
         * @param roomInfo roomInfo
         */
        default void onRoomInfoUpdate(String roomInfo) {

        }

        /**
         * 权限请求
         *
         * @param permission permission
         */
        default void onPermissionRequest(String permission) {

        }

        /**
         * 权限结果
         *
         * @param permission permission
         */
        default void onPermissionResult(String permission) {

        }

        /**
         * 性能耗时日志
         *
         * @param module module
         * @param tag    tag
         */
        default void onPerfLog(int module, String tag) {

        }

        /**
         * 传感器事件
         *
         * @param sensorEvent sensorEvent
         */
        default void onSensorInjectEvent(String sensorEvent) {

        }

        /**
         * onCloudStatistics
         *
         * @param clientStatistics clientStatistics
         */
        default void onCloudStatistics(KPCloudStat clientStatistics) {

        }

        /**
         * onClientStatistics
         *
         * @param clientStatistics clientStatistics
         */
        default void onClientStatistics(KPClientStat clientStatistics) {

        }

        /**
         * onStreamStarted 流状态启动
         */
        default void onStreamStarted() {

        }

        /**
         * 首帧渲染
         */
        default void onFirstFrame() {

        }

        /**
         * 接收到远程截图
         *
         * @param screenshotInfo 截图内容
         */
        default void onReceiveRemoteScreenShot(String screenshotInfo) {
            // Reserved
        }


        /**
         * 接收到远程xml
         *
         * @param xmlContent xml内容
         */
        default void onReceiveRemoteXml(String xmlContent) {
            // Reserved
        }

        /**
         * 远程命令结果
         *
         * @param currentTimeMillis 时间戳
         * @param message           消息内容
         */
        default void onReceiveRemoteShell(long currentTimeMillis, String message) {
            // Reserved
        }

        /**
         * 动态配置通知
         *
         * @param data data
         */
        default void onDynamicConfigNotify(JSONObject data) {
        }

        /**
         * 收到profile
         *
         * @param params params
         */
        default void onProfileReceived(String params) {
        }

        /**
         * 串流参数改变
         *
         * @param status status
         * @param flag   flag
         */
        default void onProfileChanged(int status, boolean flag) {
        }

        /**
         * 退出确认
         *
         * @param code code
         */
        default void onExitConfirm(int code) {
        }

        /**
         * 用户退出
         */
        default void onUserExit() {
        }

        /**
         * 弱网提示
         */
        default void onWeakNetwork() {
        }

        /**
         * Every method has an empty default, so implementers override only the results they
         * handle. Register this interface through setSysCallback, apart from the player callback.
         */
        interface SysCallBack {
            /**
             * get disk usage
             *
             * @param appOperateResponse appOperateResponse
             */
            default void onGetDiskUsage(AppOperateResponse<DiskUsageInfo> appOperateResponse) {

            }
            /**
             * 返回云机音频焦点状态信息
             *
             * @param appOperateResponse appOperateResponse
             */
            default void onCloudDeviceAudioFocusChange(AppOperateResponse<AudioFocusStateResponse> appOperateResponse) {

            }
            /**
             * 返回云机音量控制状态信息
             *
             * @param appOperateResponse appOperateResponse
             */
            default void onVolumeControl(AppOperateResponse<VolumeDTO> appOperateResponse) {
            }
            /**
             * 返回云机亮度控制状态信息
             *
             * @param appOperateResponse appOperateResponse
             */
            default void onBrightnessControl(AppOperateResponse<BrightnessDTO> appOperateResponse) {

            }
        }

        /**
         * Every method has an empty default. Register this interface through setAppCallback; it is
         * separate from the player and system callbacks.
         */
        interface AppCallback {
            /**
             * on close app
             *
             * @param appOperateResponse response
             */
            default void onCloseApp(AppOperateResponse<String> appOperateResponse) {

            }

            /**
             * on start app
             *
             * @param appOperateResponse response
             */
            default void onStartApp(AppOperateResponse<String> appOperateResponse) {

            }

            /**
             * 接收到云应用平台正在运行的app
             *
             * @param appOperateResponse response
             */
            default void onGetRunningApps(AppOperateResponse<GetAppsRsp> appOperateResponse) {

            }

            /**
             * 重启App的结果
             *
             * @param appOperateResponse response
             */
            default void onRestartApp(AppOperateResponse<String> appOperateResponse) {

            }

            /**
             * 卸载app结果
             *
             * @param appOperateResponse response
             */
            default void onUninstallApp(AppOperateResponse<String> appOperateResponse) {

            }

            /**
             * 加载app结果
             *
             * @param appOperateResponse response
             */
            default void onLoadApp(AppOperateResponse<String> appOperateResponse) {

            }

            /**
             * 获取已安装的app
             *
             * @param appOperateResponse response
             */
            default void onGetInstalledApps(AppOperateResponse<GetAppsRsp> appOperateResponse) {

            }
            /**
             * 返回应用安装状态
             *
             * @param appOperateResponse response
             */
            default void onAPKInstallState(AppOperateResponse<AppInfo> appOperateResponse) {

            }
            /**
             * 返回应用生命周期
             *
             * @param appOperateResponse response
             */
            default void onAppLifeCycle(AppOperateResponse<AppLifeCycle> appOperateResponse) {

            }

            /**
             * 返回获取媒体元信息结果
             *
             * @param appOperateResponse response
             */
            default void onGetMediaMetadata(AppOperateResponse<MediaMetaData> appOperateResponse) {

            }
            /**
             * 返回获取播放状态结果
             *
             * @param appOperateResponse response
             */
            default void onGetPlayBackState(AppOperateResponse<MediaPlayState> appOperateResponse) {

            }

            /**
             * 返回云机音频监听信息
             *
             * @param appOperateResponse appOperateResponse
             */
            default void onMonitorAudio(AppOperateResponse<MediaMonitorData> appOperateResponse) {

            }

            /**
             * 返回云机音频动作信息
             *
             * @param appOperateResponse appOperateResponse
             */
            default void onMonitorAudioAction(AppOperateResponse<AudioActionData> appOperateResponse) {

            }

            /**
             * 返回恢复云机音频播放结果信息
             *
             * @param appOperateResponse appOperateResponse
             */
            default void onResumeMusic(AppOperateResponse<MusicOperateResult> appOperateResponse) {

            }
            /**
             * 返回暂停云机音频播放结果信息
             *
             * @param appOperateResponse appOperateResponse
             */
            default void onPauseMusic(AppOperateResponse<MusicOperateResult> appOperateResponse) {

            }

            /**
             * 改变音量的结果
             *
             * @param appOperateResponse response
             */
            default void onChangeVolume(AppOperateResponse<MediaVolume> appOperateResponse) {

            }

            /**
             * 返回云机改变亮度的信息
             *
             * @param appOperateResponse appOperateResponse
             */
            default void onChangeBrightness(AppOperateResponse<MediaBrightness> appOperateResponse) {

            }
        }

        /**
         * This is a member of Callback itself, not AppCallback, so an AppCallback implementation
         * cannot override it.
         */
        default void onReturnLauncher(AppOperateResponse<Void> appOperateResponse) {

        }
    }

    public enum AudioPlayerTyper {
        AudioTrack,
        AudioPlayer
    }

    /**
     * Abstract with no members of its own, so callers can subclass MicrophoneRecorder2 through
     * this API type.
     */
    public static abstract class MicrophoneRecorderCustom extends MicrophoneRecorder2 {

    }

}
