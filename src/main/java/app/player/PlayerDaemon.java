/*
 * Runs one streaming player session on a dedicated HandlerThread: most public methods check and
 * change `state` under the object lock, then post message IDs that handleMessage sends on to the
 * handle* methods. The expected call order is setup, an optional bindView, launch, and finally
 * terminate or close, so that `state` moves from NONE or RELEASE to SETUP, LAUNCH and PLAYING,
 * then to TERMINATE and RELEASE. Player status callbacks come in through onStatus and are posted
 * back to the same thread as EVENT messages. There, handlePlayerEvent turns status codes into
 * error reports, format updates and listener calls. Two FilterManager instances hold the playback
 * and recording media filters; the play and record callbacks build them up, and terminate and
 * release tear them down. Results reach the app through the PlayerCallback listener and through UI
 * messages posted to uiHandler.
 */
package app.player;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexClientInternal;
import com.telribex.client.utils.PlayerUtils;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.PlayerConfigHelper;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.acsdk.media.ActionHandler;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.acsdk.media.MemoryPool;
import com.cylara.acsdk.widget.PermissionCallback;
import com.cylara.utils.AppContext;
import com.cylara.utils.DeviceIdHelper;
import com.cylara.utils.LightExecutor;
import com.cylara.utils.Log;

import app.sensor.LocationControl;
import app.sensor.SensorControl;
import player.PlayerHelper;
import prefs.PerfSettings;
import prefs.SdkCore;
import view.SurfaceViewPlayer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlayerDaemon implements
        Handler.Callback, AcsPlayer.PlayCallback, AcsPlayer.RecordCallback {

    // 状态常量
    private static final int PLAYER_STATE_NONE = 0;
    /**
     * With NONE above, these states run from 0 to 5 and index PLAYER_STATE_NAMES in getStateName,
     * so any new state needs its name added there at the same position.
     */
    private static final int PLAYER_STATE_SETUP = 1;
    private static final int PLAYER_STATE_LAUNCH = 2;
    private static final int PLAYER_STATE_PLAYING = 3;
    private static final int PLAYER_STATE_TERMINATE = 4;
    private static final int PLAYER_STATE_RELEASE = 5;

    // 后台线程消息
    private static final int PLAYER_MSGID_EVENT = 901;
    /**
     * These IDs are posted to daemonHandler and handled by handleMessage on the daemon thread; an
     * EVENT message carries the status type in arg1, the size or aux value in arg2, and the args
     * object in obj.
     */
    private static final int PLAYER_MSGID_SETUP = 1000;
    private static final int PLAYER_MSGID_RELEASE = 1001;
    private static final int PLAYER_MSGID_BIND_VIEW = 1002;
    private static final int PLAYER_MSGID_PAUSE = 1003;
    private static final int PLAYER_MSGID_LAUNCH = 1004;
    private static final int PLAYER_MSGID_TERMINATE = 1005;
    private static final int PLAYER_MSGID_MUTE = 1006;
    private static final int PLAYER_MSGID_CHECKTIMEOUT = 1007;
    private static final int PLAYER_MSGID_PLAY = 1009;
    private static final int PLAYER_MSGID_RESET = 1010;

    // UI 线程消息
    private static final int UI_MSGID_ERROR = 1201;
    private static final int UI_MSGID_DISPLAY_CHANGED = 1204;
    private static final int UI_MSGID_PLAYER_PROFILE = 1208;
    private static final int UI_MSGID_REPLAY_PATH = 1213;
    private static final int UI_MSGID_TELRIBEX_MSG = 1217;
    private static final int UI_MSGID_FILE_MSG = 1219;

    // 状态名映射表
    private static final String[] PLAYER_STATE_NAMES = {
            "NONE", "SETUP", "LAUNCH", "PLAYING", "TERMINATE", "RELEASE"
    };

    /**
     * Created in the constructor but started by the first setup that finds it not alive; its
     * looper backs every daemonHandler, so queued handle* calls run on this one thread in posting
     * order.
     */
    private HandlerThread daemonThread;

    /**
     * Playback filters, built by onPlayStart and handlePlayerSetup; recordMediaFilters holds the
     * capture side driven by the record callbacks.
     */
    private final FilterManager playMediaFilters = new FilterManager();
    private final FilterManager recordMediaFilters = new FilterManager();

    /**
     * Last video format that handlePlayerEvent accepted; getMediaInfo hands out this same instance
     * and handlePlayerTerminate resets it.
     */
    private final MediaInfo currentInfo = new MediaInfo();
    /**
     * Replaced by each display-format event (status 10) with the profile object that the player
     * returned.
     */
    private MediaInfo displayInfo = new MediaInfo();

    private static final String TAG = "AcsPlayerDaemon";

    /**
     * Set by setup and read without the lock on the daemon thread, so handlers copy it to a local
     * before calling it.
     */
    private PlayerCallback listener;
    /**
     * Receives record start and stop notices and is passed to the record filters as their record
     * callback.
     */
    private FrameListener statusListener;

    /**
     * Replaced on every setup; pending messages on the old handler are removed first.
     */
    protected Handler daemonHandler;

    protected Handler uiHandler;

    /**
     * Created by setup on top of daemonHandler; handles JSON and file messages from the player and
     * collects the actions registered by forwardToExtend.
     */
    private ExtendHandler extendHandler;
    /**
     * Zero means no error has been reported since the last launch; reportError reads it to keep
     * only the first error.
     */
    protected int errorCode;
    protected int state = PLAYER_STATE_NONE;
    /**
     * Taken from the "controlVolumeBright" launch extra, which defaults to true when the key is
     * absent.
     */
    protected Boolean volumeBright = Boolean.TRUE;
    /** 原始 View */
    private View boundView;

    /**
     * Stays -1 until a display event arrives with a positive orientation; terminate resets it to
     * -1.
     */
    private int lastFormat = -1;
    /** 当前音频播放的过滤器配置 */
    private int mediaSessionId;
    /**
     * Set only by pause messages whose mask includes 0x2; while it is true, display events update
     * currentInfo but skip the orientation change and the UI notice.
     */
    private boolean paused;
    /**
     * Set when launch succeeds; getElapsedTimeText measures from here.
     */
    private long startTime;
    private int retryCount;

    /**
     * Indexes the name table with `state`, so a state outside 0 to 5 would throw
     * ArrayIndexOutOfBoundsException.
     */
    protected final String getStateName() {
        return PLAYER_STATE_NAMES[state];
    }

    /**
     * Reads uiHandler into a local once; when no handler is set, the message is logged and dropped
     * instead of queued.
     */
    protected final void sendUiMessageDelayed(final Message msg, final long delay) {
        Handler handler = uiHandler;
        if (handler != null) {
            handler.sendMessageDelayed(msg, delay);
        } else {
            Log.warn(TAG, "ignore UI message: { what=" + msg.what
                    + " arg1=" + msg.arg1 + " arg2=" + msg.arg2 + " obj=" + msg.obj + " }");
        }
    }

    protected final void sendUiMessage(final Message msg) {
        sendUiMessageDelayed(msg, 0L);
    }

    /* terminate */
    public final void close() {
        // Unlike the terminate(false) that reportError uses, this also calls stop on the player
        // before the teardown messages are posted.
        terminate(true);
    }

    /**
     * Only builds the thread; nothing runs until setup starts it.
     */
    public PlayerDaemon() {
        daemonThread = new HandlerThread(TAG) {

            @Override
            protected void onLooperPrepared() {
                // Runs on the new thread before its loop starts, so player initialization and
                // config reset finish before the first posted message is handled.
                IPlayer.initialize();

                AcsConfigEx.setAutoPlay(false);
                PlayerConfigHelper.setDevType(AppContext.getContext()
                        .getString(R.string.devType));
                PlayerHelper.resetAcsConfig();

                LocationControl.requestLastKnownLocation();
            }

            @Override
            public void run() {
                // super.run() returns only when the looper quits; after that the view is unbound,
                // the session is terminated and released, and the player is deinitialized, in that
                // order.
                super.run();

                // The assignment clears boundView and passes null, so the filters unbind their
                // view and a later launch has nothing to rebind.
                handleBindView(boundView = null);
                handlePlayerTerminate();
                handlePlayerRelease();
                
                IPlayer.deinitialize();
            }
        };
    }

    /**
     * Only the first error after a launch reaches the callback and the UI, because launch resets
     * errorCode to 0. Later errors are only logged. The listener is called while this lock is
     * held. terminate is synchronized on the same object, so re-entering it is allowed.
     */
    private final void reportError(final int code, final String detail) {
        synchronized (this) {
            if (errorCode == 0) {
                errorCode = code;

                Log.info(TAG, "-- onError -- " + code + "," + detail);
                PlayerCallback callback = listener;
                if (callback != null) {
                    callback.onError(code, detail);
                }

                sendUiMessage(Message.obtain(null, UI_MSGID_ERROR, code, 0, detail));

                // With false the player is not told to stop; terminate only posts the teardown
                // messages, and only when state is SETUP, LAUNCH or PLAYING.
                terminate(false);
            } else {
                Log.warn(TAG, "ignore UI message: { code=" + code + " msg=" + detail + " }");
            }
        }
    }

    /**
     * Turns a string resource into the detail text; the same first-error-only rule of reportError
     * applies.
     */
    public final void reportErrorRes(int code, final int resId) {
        String detail = AppContext.getContext().getString(resId);
        reportError(code, detail);
    }

    @Override
    public void onEvent(int type, String asrc) {
        // Also called from handlePlayerEvent with type 0 and an empty string after a resolution
        // change.
        playMediaFilters.resetCodec(type, asrc);
    }

    @Override
    public final void onStatus(int type, int size, AcsPlayer.AcsArgs args) {

        // The object returned by clone() is what gets posted, not args itself; handlePlayerEvent
        // later reads its code, value and msg on the daemon thread.
        AcsPlayer.AcsArgs event = args.clone();
        
        Message msg = Message.obtain(null, PLAYER_MSGID_EVENT, type, size, event);
        daemonHandler.sendMessage(msg);
    }

    @Override
    public final void onPlayStart(int type, MediaInfo info) {
        // The media info is written into a Bundle, which applyCodecOptions then extends with codec
        // keys and a mime type before the filters are set up.
        Bundle bundle = info.writeToBundle(type, new Bundle());
        if (AcsCore.isAudio(type)) {
            int feature = FilterManager.getAudioPlayFeature();
            // mediaSessionId holds the audio play feature chosen in handlePlayerSetup; when the
            // current feature differs, the old audio filters are cleared and the manager is
            // configured for the new one before setup.
            if (mediaSessionId != feature) {
                playMediaFilters.clearFilters(type);
                mediaSessionId = feature;
                playMediaFilters.configureMode(feature);
            }
        }
        playMediaFilters.setupFilters(type, applyCodecOptions(type, bundle));
    }

    @Override
    public final void onPlayStop(int type) {
        // Releases only the filters of this media type; the filter list itself is cleared later by
        // handlePlayerRelease.
        playMediaFilters.releaseFilters(type);
    }

    @Override
    public final void onPlaySample(int type, StreamSample frame) {
        // Filters see the sample before the listener does; the listener gets the same frame
        // object.
        playMediaFilters.processFrame(type, frame);
        PlayerCallback callback = listener;
        if (callback != null) {
            callback.onStreamSample(type, frame);
        }
    }

    /**
     * Does nothing when the player reports no slot; otherwise the camera config is saved on
     * LightExecutor, off the daemon thread, only for an admin slot or slot id 0 and only when
     * admin tasks are enabled.
     */
    private void checkAdminPolicy() {
        Slot slot = IPlayer.player().slotInfo();
        if (slot == null) {
            return;
        }
        if ((slot.admin || slot.id == 0) && SdkCore.perfFlags().isAdminTaskEnabled()) {
            LightExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    PlayerHelper.saveCameraConfig();
                }
            });
        }
    }

    /**
     * Copies only Integer, Boolean and String values; any other value type, such as a Double, a
     * nested object or JSONObject.NULL, is skipped. For {"codec":5,"rate":1.5} only codec ends up
     * in the Bundle.
     */
    private static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        for (@SuppressWarnings("unchecked")
             Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Integer) {
                bundle.putInt(key, (int) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (boolean) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }

    /**
     * Mutates and returns the same bundle. The mime type comes from the int under "codec"; with no
     * such key getInt yields 0 and the mime is looked up for 0.
     */
    private static Bundle applyCodecOptions(int type, Bundle bundle) {
        final PerfSettings.MediaPerfFlags flags = SdkCore.perfFlags().getMediaFlags();

        /* 强制同步解码 */
        if (flags.audioEnabled) {
            bundle.putBoolean("mediaCodecForceSyncMode", flags.audioEnabled);
        }

        // Rotation and YUV options are added only for type 2; any other type gets just the sync
        // flag and the mime type.
        if (type == 2) {

            /* 禁用旋转 */
            if (flags.lowLatency) {
                bundle.putBoolean("mediaCodecDisableRotation", flags.lowLatency);
            }

            /* 是否使用 GLES 实现 YUV OpenGL */
            if (flags.hwAcceleration) {
                bundle.putBoolean("GLESYuv", flags.hwAcceleration);
            }
        }

        bundle.putString("mime", MediaCodecFilter.getMimeType(bundle.getInt("codec")));

        return bundle;
    }

    /**
     * Builds the record-side options: audio (type 1) picks a mime by player feature, and every
     * other type gets the mime for 31.
     */
    private static Bundle applyMimeOptions(int type, Bundle bundle) {
        /* 强制同步解码 */
        boolean forceSync = SdkCore.perfFlags().getMediaFlags().audioEnabled;
        if (forceSync) {
            bundle.putBoolean("mediaCodecForceSyncMode", forceSync);
        }

        if (type == 1) {
            // The flag is added only when the cached feature string equals this exact text; a null
            // or different cache value leaves it out.
            String auth = "szmg_pullAudio";
            String features = AcsConfig.nativeCacheGet("_auth_feature");
            if (features != null && features.equals(auth)) {
                bundle.putBoolean(auth, true);
            }
            if (IPlayer.getFeature() == 2) {
                bundle.putString("mime", MediaCodecFilter.getMimeType(62));
            } else {
                bundle.putString("mime", MediaCodecFilter.getMimeType(61));
            }
        } else {
            bundle.putString("mime", MediaCodecFilter.getMimeType(31));
        }

        return bundle;
    }

    /**
     * 获取指定媒体类型的播放过滤器
     *
     * @param type 媒体类型
     */
    protected LinkedList getMediaFilters(int type) {
        // The list that the play manager keeps for this type; resetVideo walks it for type 2.
        return playMediaFilters.getFilters(type);
    }

    /**
     * Resets the codec of each SurfaceViewPlayer among the type 2 play filters. Other filters are left
     * untouched.
     */
    public void resetVideo() {
        LinkedList list = getMediaFilters(2);
        Iterator iterator = list.iterator();
        Log.info(TAG, "-- resetVideo --mediaFilter - hasNext " + iterator.hasNext());
        while (iterator.hasNext()) {
            MediaProcessor mediaFilter = (MediaProcessor) iterator.next();
            Log.info(TAG, "-- resetVideo --mediaFilter " + mediaFilter.getClass());
            if (mediaFilter instanceof SurfaceViewPlayer) {
                Log.info(TAG, "-- resetVideo --start ");
                ((SurfaceViewPlayer) mediaFilter).resetCodec(false);
                Log.info(TAG, "-- resetVideo --end ");
            }
        }
    }

    /**
     * Goes to the play manager only; the record manager is not touched.
     */
    public void addMediaFilter(MediaProcessor filter) {
        playMediaFilters.setMediaFilter(filter);
    }

    public void clearMediaFilters() {
        playMediaFilters.clearAudioFilter();
    }

    /**
     * Always returns true, so the view treats every touch as consumed; events go to the record
     * filters whichever manager installed this listener.
     */
    private final TouchListener touchListener = new TouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            recordMediaFilters.onTouch(v, event);
            return true;
        }
    };

    /**
     * Sets up capture for audio (type 1) or video (type 2) once the needed permission is held.
     * When it is missing, the listener is asked to request the media permissions, and a grant
     * calls this method again with the same type and data. In every branch, including other types,
     * statusListener.onStatus is called at the end.
     */
    @Override
    public void onRecordStart(int type, JSONObject data) {
        if (type == 1) {
            if (SdkCore.hasPermissions(new String[]{Manifest.permission.RECORD_AUDIO})) {
                try {
                    // Record options come from the "data" object of the payload; when it is
                    // missing or invalid, the exception is logged and the filters are left as they
                    // were.
                    Bundle mime = toBundle(data.getJSONObject("data"));

                    // Old filters are cleared before the mode, callback and setup are applied, so
                    // a repeated start rebuilds the filters instead of adding to them.
                    recordMediaFilters.clearFilters(type);
                    recordMediaFilters.configureMode(FilterManager.getAudioRecordFeature());
                    recordMediaFilters.setRecordCallback(type, statusListener);
                    recordMediaFilters.setupFilters(type, applyMimeOptions(type, mime));

                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
            } else {
                listener.requestPermissions(new PermissionCallback() {
                    @Override
                    public void onGranted(String[] permissions) {
                        onRecordStart(type, data);
                    }

                    @Override
                    public void onDenied(String[] permissions) {
                        // A denial is passed to the client's permission-denied notice; capture is
                        // not set up.
                        TelriBexClientInternal.postPermissionDenied(permissions);
                    }
                }, SdkCore.getMediaPermissions());
            }
        } else if (type == 2) {
            if (SdkCore.hasPermissions(new String[]{Manifest.permission.CAMERA})) {
                try {
                    Bundle mime = toBundle(data.getJSONObject("data"));

                    recordMediaFilters.clearFilters(type);
                    recordMediaFilters.configureMode(FilterManager.getCameraRecordFeature());
                    recordMediaFilters.setRecordCallback(type, statusListener);
                    recordMediaFilters.setupFilters(type, applyMimeOptions(type, mime));

                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }

                // The camera view is bound even if filter setup failed above, as long as the
                // camera flag is on and a view has been bound before.
                View bindView = boundView;
                if (SdkCore.perfFlags().isCameraEnabled() && bindView != null) {
                    recordMediaFilters.bindCameraView(bindView);
                }

            } else {
                listener.requestPermissions(new PermissionCallback() {
                    @Override
                    public void onGranted(String[] permissions) {
                        onRecordStart(type, data);
                    }

                    @Override
                    public void onDenied(String[] permissions) {
                        TelriBexClientInternal.postPermissionDenied(permissions);
                    }
                }, SdkCore.getMediaPermissions());
            }
        }
        final FrameListener status = statusListener;
        if (status != null) {
            status.onStatus(type);
        }
    }

    /**
     * The camera flag picks the manager holding the type 2 UI callback, matching
     * onRecordEnd. Callbacks are removed before the filters are released and cleared.
     */
    @Override
    public void onRecordStop(int type) {
        // The same camera flag as in onRecordEnd chooses the manager, so the touch callback is
        // removed from the manager it was put on.
        if (type == 2) {
            if (SdkCore.perfFlags().isCameraEnabled()) {
                recordMediaFilters.clearUICallback(type);
            } else {
                playMediaFilters.clearUICallback(type);
            }
        }

        // Record callback first, then release, then removal from the manager, so the filters are
        // cleared only after they have been released.
        recordMediaFilters.clearRecordCallback(type);
        recordMediaFilters.releaseFilters(type);
        recordMediaFilters.clearFilters(type);

        // A stop is reported through onEvent, where a start goes through onStatus.
        final FrameListener status = statusListener;
        if (status != null) {
            status.onEvent(type);
        }
    }

    @Override
    public void onRecordEnd(int type) {
        // Filters built in onRecordStart begin running here; for type 2 the touch listener is
        // installed afterwards.
        recordMediaFilters.startFilters(type);

        if (type == 2) {
            if (SdkCore.perfFlags().isCameraEnabled()) {
                recordMediaFilters.setUICallback(type, touchListener);
            } else {
                playMediaFilters.setUICallback(type, touchListener);
            }
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Always returns true, so the Handler does no fallback handling; unknown IDs, CHECKTIMEOUT
        // among them, fall to default and do nothing.
        switch (msg.what) {
            case PLAYER_MSGID_EVENT:
                handlePlayerEvent(msg.arg1, msg.arg2, (AcsPlayer.AcsArgs) msg.obj);
                break;

            case PLAYER_MSGID_SETUP:
                handlePlayerSetup();
                break;

            case PLAYER_MSGID_BIND_VIEW:
                handleBindView((View) msg.obj);
                break;

            case PLAYER_MSGID_LAUNCH:
                handlePlayerLaunch(msg.getData());
                break;

            case PLAYER_MSGID_PAUSE:
                handlePlayerPause(msg.arg1 == 1, msg.arg2);
                break;

            case PLAYER_MSGID_MUTE:
                handlePlayerMute(msg.arg1 == 1);
                break;

            case PLAYER_MSGID_TERMINATE:
                handlePlayerTerminate();
                break;

            case PLAYER_MSGID_RESET:
                handlePlayerReset();
                break;

            case PLAYER_MSGID_RELEASE:
                handlePlayerRelease();
                break;

            case PLAYER_MSGID_PLAY:
                // Called straight on the player rather than through a handle* method; status 24
                // posts this so play runs after the messages already queued.
                IPlayer.player().play();
                break;
            default:
                break;
        }
        return true;
    }

    /********************* 生命周期 *********************/

    /**
     * 设置回调触发的消息循环
     *
     * @param handler 回调方法触发的消息循环
     */
    public final void setUiHandler(Handler handler) {
        // May be null; then every later UI message is logged and dropped.
        uiHandler = handler;
        Log.warn(TAG, "mUiHandler = " + uiHandler);
    }

    /**
     * 建立接口
     */
    public final synchronized boolean setup(PlayerCallback callback, FrameListener status) {
        // Allowed from NONE or RELEASE, and also from TERMINATE after a forced teardown; returns
        // false from SETUP, LAUNCH or PLAYING. On success it swaps in a fresh handler, starts the
        // thread if needed, moves to SETUP and queues the setup message.
        Log.info(TAG, "[setup] mState = " + getStateName());
        if (state == PLAYER_STATE_TERMINATE) {
            Log.info(TAG, "[setup] recover from TERMINATE \u2192 post to background thread");

            // The teardown has to run on the daemon thread, so the caller waits on this latch; the
            // countDown in finally opens it even if the teardown throws.
            final CountDownLatch latch = new CountDownLatch(1);

            if (daemonHandler != null && daemonThread.isAlive()) {
                daemonHandler.post(() -> {
                    try {
                        handlePlayerTerminate();
                        handlePlayerRelease();
                    } catch (Exception e) {
                        Log.error(TAG, "handlePlayerRelease failed in background", e.getMessage());
                    } finally {
                        latch.countDown();
                    }
                });

                try {
                    // After 1200 ms setup continues whether or not the posted teardown has
                    // finished.
                    boolean completed = latch.await(1200L, TimeUnit.MILLISECONDS);
                    if (completed) {
                        Log.info(TAG, "[setup] release completed successfully");
                    } else {
                        Log.error(TAG, "[setup] release timeout (1200ms)! Force continue to avoid ANR");
                    }
                } catch (InterruptedException e) {
                    Log.error(TAG, "await interrupted");
                    // Restores the interrupt flag so the caller can still see it after setup goes
                    // on.
                    Thread.currentThread().interrupt();
                }
            } else {
                // With no running thread the teardown runs right here on the calling thread.
                handlePlayerTerminate();
                handlePlayerRelease();
            }

            // Forces NONE so the check below lets setup go ahead.
            state = PLAYER_STATE_NONE;
        }

        if (state != PLAYER_STATE_NONE && state != PLAYER_STATE_RELEASE) {
            return false;
        }

        // Both listeners are replaced before the thread starts, so handlePlayerSetup hands this
        // callback to the play filters.
        listener = callback;
        statusListener = status;

        Log.warn(TAG, "------- [setup] ------");

        if (daemonHandler != null) {
            Log.warn(TAG, "[setup] -> removeCallbacksAndMessages ");
            // Messages still queued for an earlier session are dropped before the handler is
            // replaced.
            daemonHandler.removeCallbacksAndMessages(null);
            daemonHandler = null;
        }

        // Started only by the first setup; later setups reuse the running looper.
        if (!daemonThread.isAlive()) {
            Log.warn(TAG, "[setup] -> mThread.start()");
            daemonThread.start();
        }

        // The handler is bound to the daemon looper, and its messages run only after
        // onLooperPrepared has finished, because that runs before the loop starts.
        daemonHandler = new Handler(daemonThread.getLooper(), this);

        extendHandler = new ExtendHandler(AppContext.getContext(), daemonHandler);

        Log.warn(TAG, "[setup] -> " + "MSGID_PLAYER_SETUP");
        state = PLAYER_STATE_SETUP;
        // Returns whether the setup message was queued; state is already SETUP either way.
        return daemonHandler.sendEmptyMessage(PLAYER_MSGID_SETUP);
    }

    /**
     * 绑定渲染视图
     */
    public final synchronized boolean bindView(View view) {
        // boundView is stored even when the thread is not running, so a later launch can rebind
        // it. Passing the same view again sends nothing and returns false.
        boolean flag = view != boundView;
        Log.info(TAG, "[bindview] mState = " + getStateName() + ", " + view + ", " + flag);
        boundView = view;
        if (daemonThread != null && daemonThread.isAlive() && flag) {
            return daemonHandler.sendMessage(Message.obtain(null, PLAYER_MSGID_BIND_VIEW, view));
        }
        return false;
    }

    /**
     * 启动接口
     */
    public final synchronized boolean launch(Bundle extras) {
        Log.info(TAG, "[launch] mState = " + getStateName());
        IPlayer.player().setPlayCallback(this);
        IPlayer.player().setRecordCallback(this);

        volumeBright = extras.getBoolean("controlVolumeBright", true);

        extras.remove("controlVolumeBright");
        
        if (state == PLAYER_STATE_SETUP && daemonThread.isAlive()) {

            // Input state and the first-frame marker are reset before the new session, so results
            // from an old session are not reused.
            AcsInput.reset();
            AcsInputEx.reset();
            TelriBexClientInternal.clearFirstFrame();

            state = PLAYER_STATE_LAUNCH;
            // Resetting errorCode lets reportError deliver an error again for this launch.
            errorCode = 0;

            Message msg = Message.obtain();

            msg.what = PLAYER_MSGID_LAUNCH;
            msg.setData(extras);
            if (boundView != null) {
                Log.info(TAG, "[launch] rebind " + boundView);
                // The rebind is queued ahead of the launch message, so the view is bound on the
                // daemon thread before handlePlayerLaunch runs.
                daemonHandler.sendMessage(Message.obtain(null, PLAYER_MSGID_BIND_VIEW, boundView));
            }
            return daemonHandler.sendMessage(msg);
        }
        return false;
    }

    /**
     * 终止接口
     *
     * @param stopPlayer 是否停止播放器
     */
    public final synchronized void terminate(boolean stopPlayer) {
        Log.info(TAG, "[terminate] mState = " + getStateName() + ", close = " + stopPlayer);
        if (state == PLAYER_STATE_SETUP || state == PLAYER_STATE_LAUNCH || isPlaying()) {
            if (stopPlayer) {
                // Sent synchronously from the calling thread, before any teardown message is
                // queued.
                IPlayer.player().stop(17, null);
            }

            if (daemonThread != null && daemonThread.isAlive()) {

                if (daemonHandler.hasMessages(PLAYER_MSGID_LAUNCH)) {
                    Log.info(TAG, "[terminate] remove " + PLAYER_MSGID_LAUNCH);
                    daemonHandler.removeMessages(PLAYER_MSGID_LAUNCH);
                }

                state = PLAYER_STATE_TERMINATE;
                // A BIND_VIEW with null obj unbinds the view before terminate and release run in
                // that order. boundView itself is kept, so the next launch rebinds it.
                daemonHandler.sendEmptyMessage(PLAYER_MSGID_BIND_VIEW);
                daemonHandler.sendEmptyMessage(PLAYER_MSGID_TERMINATE);
                daemonHandler.sendEmptyMessage(PLAYER_MSGID_RELEASE);
            }
        }
    }

    /**
     * 暂停接口
     */
    public final void pauseWithMask(boolean paused, int mask) {
        // Not synchronized, unlike setup and terminate. Mask bit 0x2 pauses or resumes playback
        // and bit 0x1 pauses or resumes recording, and nothing is sent unless state is PLAYING.
        Log.warn(TAG, "[pause] mState = " + getStateName());
        if (isPlaying() && daemonThread.isAlive()) {
            Message msg = Message.obtain(null, PLAYER_MSGID_PAUSE, paused ? 1 : 0, mask);
            daemonHandler.sendMessage(msg);
        }
    }

    public final void pause(boolean paused) {
        Log.info(TAG, "-- pause -- " + paused);
        // 0x3 has both bits set: 0x3 & 0x2 is 0x2 and 0x3 & 0x1 is 0x1, so playback and recording
        // both change.
        pauseWithMask(paused, 0x3);
    }

    /**
     * 静音接口
     */
    public final void mute(boolean muted) {
        Log.warn(TAG, "[mute] mState = " + getStateName());
        // Accepted in SETUP and LAUNCH too, so a mute sent before playback starts is queued and
        // applied in order.
        if (state == PLAYER_STATE_SETUP || state == PLAYER_STATE_LAUNCH || isPlaying()) {
            if (daemonThread.isAlive()) {
                Message msg = Message.obtain(null, PLAYER_MSGID_MUTE, muted ? 1 : 0, 0);
                daemonHandler.sendMessage(msg);
            }
        }
    }

    public final void forwardToExtend(String action, ActionHandler handler) {
        // Before the first setup extendHandler is null and the registration is silently skipped.
        ExtendHandler extend = extendHandler;
        if (extend != null) {
            extend.registerHandler(action, handler);
        }
    }

    /**
     * Whole seconds since launch, with hours not wrapped at 24: 3725 s gives 01:02:05 and 90000 s
     * gives 25:00:00. Before any launch startTime is 0, so the text counts from the epoch.
     */
    public final String getElapsedTimeText() {
        long elapsed = (System.currentTimeMillis() - startTime) / 1000;
        long hour = elapsed / 3600;
        elapsed = elapsed - hour * 3600;
        long minute = elapsed / 60;
        long second = elapsed % 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * 查询接口
     */
    public final boolean isPlaying() {
        return state == PLAYER_STATE_PLAYING;
    }

    /**
     * Reflects only the playback part of a pause (mask bit 0x2).
     */
    public final boolean isPaused() {
        return paused;
    }

    public final MediaInfo getMediaInfo() {
        return currentInfo;
    }

    public final int getLastFormat() {
        return lastFormat;
    }

    /********************* Handlers *********************/

    protected void handlePlayerEvent(int type, int aux, final AcsPlayer.AcsArgs args) {
        // Runs on the daemon thread for every status the player posts. Error codes go through
        // reportError or reportErrorRes, so only the first error after a launch is delivered and
        // it also starts the teardown.
        final int code = args.code;
        switch (code) {
            case -1000:
            case -989:
                reportError(code, args.value + "," + args.msg);
                break;

            /* 调度失败或连接失败的场景 */
            case -999:
                // The video socket switch is tried before the error is reported. With an empty msg
                // the status code is reported with the connection-failure text; otherwise
                // args.value and args.msg are reported.
                switchVideoSocket(aux);
                if (TextUtils.isEmpty(args.msg)) {
                    reportErrorRes(args.code, R.string.conn_fail);
                    break;
                }

                reportError(args.value, args.msg);
                break;
            case -996:
                reportErrorRes(code, R.string.platform_busy);
                break;
            case -995:
            case -994:
            case 2:
                reportErrorRes(code, R.string.conn_broken);
                break;
            case -993:
                reportErrorRes(code, R.string.conn_fail);
                break;
            case 5:
                Log.info(TAG, "AcsPlayerDaemon ACSSTA_START_STREAMING");
                // The admin policy check is skipped when the player feature is 2; sensors are
                // enabled either way.
                if (IPlayer.getFeature() != 2) {
                    checkAdminPolicy();
                }
                SensorControl.setEnabled(true);
                break;
            /* 启动失败及异常退出的场景 */
            case 6: {
                // The reported code is args.value, not 6. A resource text is chosen by value and
                // used only when args.msg is empty; any unlisted value falls back to the
                // unknown-error text.
                if (args.value == 1009) {
                    reportError(args.value, TextUtils.isEmpty(args.msg)
                                    ? AppContext.getContext().getString(R.string.admin_lost) : args.msg);
                } else if (args.value == 1011) {
                    reportError(args.value, TextUtils.isEmpty(args.msg)
                                    ? AppContext.getContext().getString(R.string.duplicated_user) : args.msg);
                } else if (args.value == 1013) {
                    reportError(args.value, TextUtils.isEmpty(args.msg)
                                    ? AppContext.getContext().getString(R.string.kicked_out) : args.msg);
                } else if (args.value == 1014) {
                    reportError(args.value, TextUtils.isEmpty(args.msg)
                                    ? AppContext.getContext().getString(R.string.service_busy) : args.msg);
                } else if (args.value == -998) {
                    reportError(args.value, TextUtils.isEmpty(args.msg)
                                    ? AppContext.getContext().getString(R.string.service_error) : args.msg);
                } else {
                    reportError(args.value, TextUtils.isEmpty(args.msg)
                                    ? AppContext.getContext().getString(R.string.unknown_error) : args.msg);
                }
            }
            break;
            case 9: {
                // Only when isFormatChanged finds a video field differing are the type-2 fields
                // copied into currentInfo, after which the UI gets qmax in arg1.
                MediaInfo info = IPlayer.player().getProfile(2);
                Log.info(TAG, "[videoFormat][" + currentInfo.toCsv(2) + "," + currentInfo.qmax + "]"
                                + "[" + info.toCsv(2) + "," + info.qmax + "]");
                if (isFormatChanged(2, currentInfo, info)) {
                    currentInfo.copyFrom(2, info);
                    PlayerConfigHelper.wrapOrientation(currentInfo);
                    sendUiMessage(Message.obtain(null, UI_MSGID_DISPLAY_CHANGED, currentInfo.qmax, 0));
                }
            }
            break;
            case 10: {
                // rotation is qmax >> 8. Orientation 2 with rotation 2 sets display to false, and
                // orientation 1 equal to the current one does too. Example: current orientation 1,
                // new orientation 2 with qmax 0x300, so rotation is 3, display is true and the
                // listener gets (2, 3). With qmax 0x200, display is false, and because
                // currentInfo.orientation is already updated inside the qmax branch, the later
                // orientation check sees no change and the listener is not called.
                MediaInfo info = IPlayer.player().getProfile(2);
                displayInfo = info;
                PlayerConfigHelper.wrapOrientation(info);
                Log.info(TAG, "[displayFormat][" + currentInfo.orientation + "," + currentInfo.qmax + "]"
                                + "[" + info.orientation + "," + info.qmax + "] mPaused=" + paused);
                // A non-positive orientation ignores the event entirely, apart from storing it in
                // displayInfo.
                if (info.orientation > 0) {
                    lastFormat = info.orientation;
                    boolean changed = false;
                    if (info.qmax != currentInfo.qmax) {
                        Log.info(TAG, "orientation:" + currentInfo.orientation + "->" + info.orientation + ", rotation:"
                                + (currentInfo.qmax >> 8) + "->" + (info.qmax >> 8));
                        int rotation = info.qmax >> 8;
                        boolean display = !(info.orientation == 2 && rotation != 1 && rotation != 3);
                        if (info.orientation == 1 && currentInfo.orientation == info.orientation) {
                            display = false;
                        }
                        currentInfo.orientation = info.orientation;
                        currentInfo.qmax = info.qmax;
                        // While paused, currentInfo still takes the new values but neither the
                        // filters nor the UI are told, so a resume does not replay this change.
                        if (!paused) {
                            playMediaFilters.changeOrientation(info.frameOrientation, info.qmax);
                            sendUiMessage(Message.obtain(null, UI_MSGID_DISPLAY_CHANGED, currentInfo.qmax, 0));
                        }
                        changed = display;
                    }
                    if (currentInfo.orientation != info.orientation) {
                        changed = true;
                        currentInfo.orientation = info.orientation;
                    }
                    PlayerCallback callback = listener;
                    if (callback != null && changed) {
                        callback.onResolutionChanged(info.orientation, info.qmax >> 8);
                        // Resets the codec of type 0 in the play filters after the listener has
                        // heard of the new size.
                        onEvent(0, "");
                    }
                }
            }
            break;
            case 11:
            case 2106:
                // Both codes hand the raw msg text to the extend handler's JSON dispatch.
                extendHandler.dispatchJson(args.msg);
                break;
            case 13: {
                Log.info(TAG, "-- onInitialized --");
                PlayerCallback callback = listener;
                if (callback != null) {
                    callback.onPrepared();
                }
            }
            break;
            case 14: {
                // The queued timeout check from the first-frame event is dropped once the session
                // reports it has terminated.
                daemonHandler.removeMessages(PLAYER_MSGID_CHECKTIMEOUT);
                Log.info(TAG, "-- onTerminated --");
                PlayerCallback callback = listener;
                if (callback != null) {
                    callback.onTerminated();
                }
            }
            break;
            /* 收到首帧时通知应用层 */
            case 15: {
                // value 1 leads to onStarted; any other value leads to onFirstFrame followed by
                // onStopped. The first-frame marker is set only when a listener exists, while
                // sensors are enabled in every case.
                retryCount = 0;
                daemonHandler.sendEmptyMessage(PLAYER_MSGID_CHECKTIMEOUT);
                Log.info(TAG, "-- onFirstFrame --");
                PlayerCallback callback = listener;
                if (callback != null) {
                    if (args.value == 1) {
                        callback.onStarted();
                    } else {
                        callback.onFirstFrame();
                        listener.onStopped();
                    }
                    TelriBexClientInternal.markFirstFrame();
                }
                SensorControl.setEnabled(true);
            }
            break;
            case 17:
                reportErrorRes(code, R.string.user_close);
                break;
            case 18:
                recordMediaFilters.requestIframe();
                break;
            case 24:
                // Queued instead of called inline, so play runs after the messages already waiting
                // on the daemon thread.
                daemonHandler.sendEmptyMessage(PLAYER_MSGID_PLAY);
                break;
            case 25:
                extendHandler.dispatchFileMessage(args.msg);
                break;
            case 26:
                sendUiMessage(Message.obtain(null, UI_MSGID_REPLAY_PATH, args.msg));
                break;
            case 27:
                // aux names the media type whose codec id becomes args.value.
                playMediaFilters.changeCodecId(aux, args.value);
                break;
            case 28:
            case 30:
                sendUiMessage(Message.obtain(null, UI_MSGID_FILE_MSG, args.msg));
                break;
            case 31:
                playMediaFilters.setBuffering(2);
                break;
            case 1001:
                reportErrorRes(code, R.string.invalid_version);
                break;
            case 1003:
            case 1004:
                reportErrorRes(code, R.string.launch_app_fail);
                break;
            case 1006:
                reportErrorRes(code, R.string.invalid_token);
                break;
            case 1007:
            case 1008:
                reportErrorRes(code, R.string.service_error);
                break;
            case 1015:
                reportErrorRes(code, R.string.invalid_vport);
                break;
            case 1016:
                reportErrorRes(code, R.string.invalid_license);
                break;
            case 2001:
                // The raw msg is passed on; savePlayerProfile decides whether it is a profile.
                savePlayerProfile(args.msg);
                break;
            case 2008:
                Log.info("====TTTT==", "msg:" + args.msg);
                sendUiMessage(Message.obtain(null, UI_MSGID_TELRIBEX_MSG, args.msg));
                break;
            case 2102:
                handleTextMessage(args.msg);
                break;
            default:
                break;
        }
    }

    /**
     * Only JSON with a "player" key is stored under "playerProfile" and sent to the UI; other JSON
     * is ignored and invalid JSON is logged. commit() writes synchronously on the daemon thread.
     */
    private void savePlayerProfile(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("player")) {
                SdkCore.getPreferences().edit().putString("playerProfile", data).commit();
                sendUiMessage(Message.obtain(null, UI_MSGID_PLAYER_PROFILE, data));
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * Expects {"data":{"id":int,"uid":string,"text":base64}}; a missing key or invalid Base64
     * throws, is logged, and drops the message. The decoded bytes become a String using the
     * platform default charset.
     */
    private void handleTextMessage(String json) {
        try {
            JSONObject data = new JSONObject(json);

            StateInfo info = new StateInfo();

            data = data.getJSONObject("data");
            info.code = data.getInt("id");
            info.message = data.getString("uid");

            String detail = data.getString("text");

            info.detail = new String(Base64.decode(detail, Base64.DEFAULT));

            PlayerCallback callback = listener;
            if (callback != null) {
                callback.onInfo(info);
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * Runs first on the daemon thread after setup. The audio feature kept in mediaSessionId lets
     * onPlayStart detect a change later, and the type-2 play callback is the listener that setup
     * has just stored.
     */
    protected void handlePlayerSetup() {
        Log.info(TAG, "[handlePlayerSetup] enter");

        IPlayer.preferPlayFeature();
        IPlayer.preferRecordFeature();

        mediaSessionId = FilterManager.getAudioPlayFeature();

        playMediaFilters.configureMode(mediaSessionId);
        playMediaFilters.configureMode(FilterManager.getVideoPlayFeature());

        playMediaFilters.setPlayCallback(2, listener);

        Log.info(TAG, "[handlePlayerSetup] leave");
    }

    /**
     * view may be null, as the terminate path and the thread's exit path send it, which unbinds.
     * The camera flag picks the manager here, the same way the record callbacks pick theirs.
     */
    protected void handleBindView(View view) {
        Log.info(TAG, "[handleBindView] enter " + view);
        if (SdkCore.perfFlags().isCameraEnabled()) {
            recordMediaFilters.bindCameraView(view);
        } else {
            playMediaFilters.bindVideoView(view);
        }
        Log.info(TAG, "[handleBindView] leave " + view);
    }

    /**
     * Callbacks are cleared before the filters quit, then the player quits, so no filter output
     * reaches a listener during shutdown. Filter lists stay in place until handlePlayerRelease
     * clears them. Also called on the caller thread by setup when the daemon thread is not alive.
     */
    protected final void handlePlayerTerminate() {
        Log.info(TAG, "[handlePlayerTerminate] enter");
        SensorControl.release();

        playMediaFilters.clearPlayCallback(1);
        playMediaFilters.clearPlayCallback(2);
        playMediaFilters.clearUICallback(2);
        playMediaFilters.quitFilters(1);
        playMediaFilters.quitFilters(2);

        recordMediaFilters.clearRecordCallback(1);
        recordMediaFilters.clearRecordCallback(2);
        recordMediaFilters.clearUICallback(2);
        recordMediaFilters.quitFilters(1);
        recordMediaFilters.quitFilters(2);
        
        IPlayer.player().quit();

        // Clearing currentInfo makes the first video format event of the next session count as a
        // change.
        currentInfo.reset();
        
        lastFormat = -1;
        paused = false;
        state = PLAYER_STATE_TERMINATE;
        Log.info(TAG, "[handlePlayerTerminate] leave");
    }

    /**
     * Clears the playback filter lists and drops a pending play and timeout check, leaving state
     * at RELEASE, which setup accepts.
     */
    private void handlePlayerRelease() {
        Log.info(TAG, "[handlePlayerRelease] enter");

        playMediaFilters.clearFilters(1);
        playMediaFilters.clearFilters(2);

        // Without this removal, a play queued by status 24 could run after the session ended.
        daemonHandler.removeMessages(PLAYER_MSGID_PLAY);
        daemonHandler.removeMessages(PLAYER_MSGID_CHECKTIMEOUT);

        MemoryPool.logSizes();

        retryCount = 0;
        state = PLAYER_STATE_RELEASE;
        Log.info(TAG, "[handlePlayerRelease] leave");
    }

    protected void handlePlayerMute(boolean muted) {
        playMediaFilters.setMute(muted);
    }

    /**
     * Playback part: feature 2 uses pause, and any other feature pauses only track 0x2. Filters
     * change only when the player accepts. Audio filters are left alone while the player keeps
     * audio, and a resume asks for an I-frame so video can restart cleanly.
     */
    protected void handlePlayerPause(boolean paused, int mask) {
        Log.info(TAG, "[handlePlayerPause] enter. " + paused);
        if ((mask & 0x2) == 0x2) {
            this.paused = paused;

            SensorControl.setActive(paused);

            if (IPlayer.getFeature() == 2) {
                if (IPlayer.player().pause(paused)) {
                    if (!IPlayer.player().getAudioKeeping()) {
                        playMediaFilters.pauseFilters(1, paused);
                    }
                    playMediaFilters.pauseFilters(2, paused);
                    if (!paused) {
                        IPlayer.player().reqIframe();
                    }
                }
            } else {
                if (IPlayer.player().pauseByTrackId(paused, 0x2)) {
                    if (!IPlayer.player().getAudioKeeping()) {
                        playMediaFilters.pauseFilters(1, paused);
                    }
                    playMediaFilters.pauseFilters(2, paused);
                    if (!paused) {
                        IPlayer.player().reqIframe();
                    }
                }
            }
        }

        // The recording part does not depend on whether the player accepted the playback pause,
        // and it follows the same audio-keeping rule.
        if ((mask & 0x1) == 0x1) {
            if (!IPlayer.player().getAudioKeeping()) {
                recordMediaFilters.pauseFilters(1, paused);
            }
            recordMediaFilters.pauseFilters(2, paused);
        }
        Log.info(TAG, "[handlePlayerPause] leave. " + paused);
    }

    /**
     * Fills in userId and pkgs when empty, pushes the audio mode and the many encoder settings to
     * the player, then launches. Success moves to PLAYING; failure reports an error, which also
     * queues the teardown.
     */
    protected boolean handlePlayerLaunch(Bundle playerExtend) {
        Log.info(TAG, "[handlePlayerLaunch] enter" + PlayerUtils.sanitizeBundle(playerExtend).toString());
        LocationControl.requestLastKnownLocation();

        PlayerHelper.reportDeviceInfo();

        if (TextUtils.isEmpty(playerExtend.getString("userId"))) {
            playerExtend.putString("userId", DeviceIdHelper.getDeviceId());
        }

        if (TextUtils.isEmpty(playerExtend.getString("pkgs"))) {
            playerExtend.putString("pkgs", AppContext.getContext().getString(R.string.app_qcom));
        }

        int audioMode = playerExtend.getInt("audioEncodeType", -1);
        
        // 音频模式适配：0=OPUS,1=AAC,其他兜底=PCM
        JSONObject json = new JSONObject();
        try {
            // The mapping is 0 to OPUS and 1 to AAC; anything else, including the -1 given for a
            // missing key, maps to PCM.
            String audioModeName = audioMode == 0 ? "OPUS" : (audioMode == 1 ? "AAC" : "PCM");
            json.put("audioMode", audioModeName);
        } catch (JSONException e) {
            Log.error(TAG, e.toString());
        }
        IPlayer.player().KPSetParams(json.toString());

        // The perf flags are applied from these extras before they are read below, so the flags
        // reflect this launch.
        PerfSettings.applyPerfFlags(playerExtend);
        SensorControl.setActive(false);

        final PerfSettings.MediaPerfFlags flags = SdkCore.perfFlags().getMediaFlags();

        // 设置SDK底层参数（编码/音频/传感器等）
        PlayerConfigHelper.setVencType(playerExtend.getInt("vencType", -1));
        PlayerConfigHelper.setUseHevc(playerExtend.getBoolean("useHEVC"));
        PlayerConfigHelper.setTraceId(playerExtend.getString("traceId"));
        PlayerConfigHelper.setEncodeType(playerExtend.getInt("encodeType", -1));
        PlayerConfigHelper.setVfrmType(playerExtend.getInt("vfrmType", -1));
        PlayerConfigHelper.setAsamInv(playerExtend.getInt("asamInv", -1));
        PlayerConfigHelper.setAsamRate(playerExtend.getInt("asamRate", -1));
        PlayerConfigHelper.setAudioEncodeType(playerExtend.getInt("audioEncodeType", -1));
        // Channel count defaults to 2 when absent; the other settings default to -1.
        PlayerConfigHelper.setAchCount(playerExtend.getInt("achCount", 2));
        PlayerConfigHelper.setHbParam(playerExtend.getInt("hbParam", -1));
        PlayerConfigHelper.setAbufSize(playerExtend.getInt("abufSize", -1));
        PlayerConfigHelper.setSensorInterval(playerExtend.getInt("forcedSensorIntervalMs", -1));
        
        final int type = playerExtend.getInt("aplayerType", -1);
        // Any aplayerType other than 0 or 1, or a missing one, leaves the audio player choice
        // unchanged.
        if (type == 0) {
            IPlayer.setAudioPlayer(TelriBexClient.AudioPlayerTyper.AudioTrack);
        } else if (type == 1) {
            IPlayer.setAudioPlayer(TelriBexClient.AudioPlayerTyper.AudioPlayer);
        }

        final int bufferSize = playerExtend.getInt("abufSize", -1);
        // abufSize 0 sets the audio buffer size to -1 and 1 sets it to 0; other values change
        // nothing here, though the raw value still went to setAbufSize above.
        if (bufferSize == 0) {
            IPlayer.setAudioBufferSize(-1);
        } else if (bufferSize == 1) {
            IPlayer.setAudioBufferSize(0);
        }

        if (flags.videoLevel >= 0) {
            PlayerConfigHelper.setEnableVideoPerf(flags.videoLevel);
        }
        if (flags.audioLevel >= 0) {
            PlayerConfigHelper.setEnableAudioPerf(flags.audioLevel);
        }
        
        // The player gets daemonHandler, so its own messages come back through handleMessage.
        boolean ok = IPlayer.player().launch(playerExtend, daemonHandler);
        Log.info(TAG, "IPlayer.launch(" + IPlayer.getFeature() + ") = " + ok);
        if (ok) {
            state = PLAYER_STATE_PLAYING;
            startTime = System.currentTimeMillis();
        } else {
            // The state is still LAUNCH here, so the terminate(false) inside reportError queues
            // the teardown.
            reportErrorRes(-1000, R.string.invalid_params);
        }
        Log.info(TAG, "[handlePlayerLaunch] leave" + PlayerUtils.sanitizeBundle(playerExtend).toString());
        return state == PLAYER_STATE_PLAYING;
    }

    /**
     * Empty in this class; a RESET message does nothing unless a subclass overrides it.
     */
    protected void handlePlayerReset() {
    }

    /**
     * Only for aux 2, and only when the video socket type is not already 1: it switches it to 1
     * and returns true. Example: aux 2 with type 0 switches and returns true; aux 1 returns false
     * without any change.
     */
    protected boolean switchVideoSocket(int aux) {
        if (aux == 2) {
            AcsConfigEx.AcsCfgNetwork info = AcsConfigEx.getNetworkConfig();
            if (info.videoSockType != 1) {
                String typeName = info.vSockType;
                AcsConfigEx.setSockType(aux, 1);
                Log.info(TAG, "vsockType: " + typeName + " --> "
                        + AcsConfigEx.getNetworkConfig().vSockType);
                return true;
            }
        }
        return false;
    }

    /**
     * Audio compares codec, sample rate and channels; video compares codec, size and both
     * orientations. Any other type always counts as changed. Example: two type-2 infos differing
     * only in qmax are reported as unchanged.
     */
    public boolean isFormatChanged(int type, MediaInfo original, MediaInfo current) {
        if (type == 1) {
            return original.codec != current.codec
                    || original.sampleRate != current.sampleRate
                    || original.channels != current.channels;
        } else if (type == 2) {
            return original.codec != current.codec
                    || original.width != current.width
                    || original.height != current.height
                    || original.orientation != current.orientation
                    || original.frameOrientation != current.frameOrientation;
        }
        return true;
    }
}
