/*
 * Hosts a full-screen cloud-phone streaming session. It binds a PlayerFragment to the shared
 * AcsPlayerService and waits for slot and user info before applying the saved mode, profile and
 * mute settings. Keys, gamepad input, menu taps and chat text are routed to the remote side.
 * Player notifications arrive as Handler messages in handleMessage, while connection events come
 * through the event bus in receive, which drives a bounded reconnect loop and the exit dialog. One
 * Handler, created in handleBundle, carries both incoming messages and the delayed messages this
 * activity posts to itself for volume-bar hiding, window setup and foreground-service start/stop.
 * Lifecycle events are forwarded to registered client callbacks, and an idle timer ends the
 * session after a long stay in the background.
 */
package com.telribex.client.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zallevan.client.player.DragTouchListener;
import com.zallevan.client.player.RetryHelper;
import com.ixdevia.client.playerextra.gamepad.GamepadHandler;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TelriBexConst;
import com.telribex.client.eventbus.EventMessage;
import com.telribex.client.eventbus.Eventbus;
import com.telribex.client.eventbus.Subscribe;
import com.telribex.client.eventbus.ThreadMode;
import com.telribex.client.receiver.ConnectivityReceiver;
import com.telribex.client.utils.PlayerUtils;
import com.telribex.client.utils.StatusBarUtils;
import com.telribex.client.widget.AuthLayout;
import com.telribex.client.widget.BarrageView;
import com.telribex.client.widget.ControlViewPresenter;
import com.telribex.client.widget.DefaultLayout;
import com.telribex.client.widget.ProfessionLayout;
import com.telribex.client.widget.RotationLayout;
import com.telribex.client.widget.TouchProgressBar;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.emulation.EmulationTransport;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;
import com.cylara.utils.Log;

import app.player.StateInfo;
import app.logging.FileLogger;
import app.notch.NotchManager;
import prefs.SdkCore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class TelriBexPlayerActivity extends Activity
        implements Handler.Callback, View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = "AcsPlayerActivity";

    /**
     * Length of the quiet window at the start of an error burst: retries scheduled while the burst
     * is younger than this show no dialog, and once a retry happens 2000 ms or more after
     * firstErrorTime, receive goes on to show the exit dialog.
     */
    private static final long MAX_CLOSE_DELAY_TIME = 2 * 1000;
    /**
     * 竖屏
     */
    private static final int ORIENTATION_PORTRAIT = 1;

    private FrameLayout userListFrame;
    private ImageView userListClose;
    private LinearLayout userList;

    private AuthLayout authLayout;
    private ViewGroup rootLayout;
    private PlayerFragment playerFragment;
    private GamepadHandler gamepadHandler;
    private PlayerDialog exitDialog;
    private PlayerDialog promptDialog;
    private PlayerDialog audienceDialog;
    /**
     * Process-wide presenter singleton; mode, mute, orientation and status changes are pushed to
     * it so the control overlays follow this activity.
     */
    private final ControlViewPresenter controls = ControlViewPresenter.getInstance();
    /**
     * -1 until the first setOrientation call, so that first call never hits the same-value early
     * return.
     */
    private int orientation = -1;
    private String userId;
    /**
     * Last accepted video profile, kept within 0..3 by setProfile; -1 means none has been applied
     * yet.
     */
    private int profile = -1;
    /**
     * Keyed by user id and handed to AuthLayout in initPlayer; case 1212 reads name and
     * headerImage from it to decorate chat lines. The map is raw, so entries are cast back to
     * JSONObject.
     */
    private ArrayMap profileCache = new ArrayMap();
    /**
     * -1 so the first setMode call always passes its same-mode check.
     */
    private int mode = -1;
    private boolean muted = false;
    protected int pendingCode = 0;
    private int navigationHeight;
    private TouchProgressBar volumeProgressBar;
    private LinearLayout volumeContainer;
    private ImageButton muteSwitch;
    /**
     * Recreated in handleBundle and nulled in onDestroy; the volume, window and service messages
     * below are all posted to this instance.
     */
    private Handler handler;
    private BarrageView barrageView;
    private View barrageInputView;
    private EditText barrageEdit;
    private RotationLayout rotationLayout;
    private ViewGroup bottomLayout;
    private ViewGroup topLayout;
    private ImageView signalButton;
    private ImageView menuButton;
    private ImageView homeButton;
    private ImageView backButton;
    private ImageView barrageButton;
    private TextView profileInfoView;
    /**
     * Refreshed from IPlayer in waitForSlotInfo and on message 1209; null or an empty uid means
     * slot data has not arrived, which isAdminReady checks.
     */
    private Slot slotInfo;
    private long lastTime = 0L;
    private DefaultLayout defaultLayout;
    private ProfessionLayout professionLayout;
    private String packageNames;
    /**
     * Count of retries in the current error burst; receive resets it on type 4 and type 5 events,
     * and when a type 6 event arrives after three retries.
     */
    private int retryCount = 0;
    /**
     * Base step for the linear retry back-off: retry n waits n times this value, capped at 5000
     * ms.
     */
    private int retryDelay = 1000;
    /**
     * Cleared by the idle timer so that events after a background timeout neither reconnect nor
     * retry; the dialog's restart button sets it again.
     */
    private boolean autoReconnect = true;
    /**
     * Time of the first error in the current burst, or -1 when no burst is active.
     */
    private long firstErrorTime = -1;

    /**
     * Registration with the event bus follows handleBundle, because receive uses the handler and
     * views that handleBundle creates; onDestroy undoes both the bus registration and the
     * connectivity receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acsplayer);
        handleBundle(this.getIntent().getExtras());
        Eventbus.getDefault().register(this);
        registerConnectivityReceiver();
        EmulationTransport.init(this);
    }

    /**
     * A new launch reuses this instance, so the whole bundle setup runs again, rebuilding the
     * handler, view bindings and gamepad handler.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.info(TAG, "----onNewIntent--");
        handleBundle(intent.getExtras());
    }

    /**
     * Shared by onCreate and onNewIntent. extras must be non-null, because getString is called on
     * it directly.
     */
    public void handleBundle(Bundle extras) {
        NotchManager.getInstance().apply(this);
        BSLog.setup(new FileLogger());
        navigationHeight = getResources().getDimensionPixelOffset(R.dimen.acs_bottom_navigation_height);

        // The activity itself is the Handler.Callback, so every message sent to this handler lands
        // in handleMessage.
        handler = new Handler(this);
        // The persisted mute flag is applied to the service before the views exist; the switch
        // view is synced later through restoreSettings.
        muted = PlayerUtils.getMute(this);
        AcsPlayerService.getInstance().mute(muted);
        bindViews();
        packageNames = extras.getString("pkgs", "");
        Log.info(TAG, "onNewIntent pkgs = " + packageNames);
        // Gamepad input for the packages listed under pkgs is encoded by GamepadHandler and sent
        // to the remote player as extend data through the lambda.
        gamepadHandler = new GamepadHandler(this, packageNames, (data, length) -> IPlayer.player().sendExtendData(data, length));
        // Posted rather than called, so it runs after this setup returns; hideBottomBar then posts
        // the margin update onto the player view.
        handler.post(this::hideBottomBar);
        // Starts the slot/user polling chain that ends in initPlayer.
        waitForSlotInfo();
        dispatchLifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_CREATE);
    }

    /**
     * Every call resets the configuration to its defaults, so the system font scale and similar
     * user settings never reach this activity's layout. Failures are only logged, and the
     * resources are returned as they are.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        try {
            Configuration configuration = new Configuration();
            configuration.setToDefaults();
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
        return resources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only a non-default font scale triggers the reset, which getResources performs as a side
        // effect; its return value is unused here.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PlayerUtils.reportPageStart(TelriBexPlayerActivity.this);
        // Keeps the display awake while the stream is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window setup runs through message 60962, which also switches to full screen and hides
        // the bottom bar.
        requestWindowSetup();
        dispatchLifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_RESUME);
        // Stops a foreground service left running from the last stop, or queues a stop.
        handleForegroundService();
        // onNetworkAvailable has an empty body, so neither this call nor event type 3 changes any
        // state through it.
        if (PlayerUtils.isNetworkAvailable(getApplicationContext())) {
            onNetworkAvailable();
        }
        // Returning to the foreground cancels the countdown started in onPause, so the timeout
        // only covers continuous time in the background.
        idleTimer.cancel();
    }

    public void onNetworkAvailable() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        PlayerUtils.reportPageEnd(TelriBexPlayerActivity.this);
        dispatchLifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_PAUSE);
        // Each pause restarts the countdown from its full length; reaching the end closes the
        // session.
        idleTimer.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        dispatchLifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_START);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dispatchLifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_STOP);
        // A stop that is not part of finishing means the activity went to the background; message
        // 60928 then starts the foreground service.
        if (!isFinishing()) {
            requestStartService();
        }
    }

    /**
     * Connection events arrive here on the main thread. Cases that return are handled silently;
     * cases that break, including unknown types, rebuild exitDialog with the event's message and
     * show it.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void receive(EventMessage event) {
        switch (event.getType()) {
            // Types 1 and 2 always show a fresh dialog, dismissing any visible one first; the idle
            // timer posts type 2.
            case 1:
            case 2:
                if (exitDialog != null && exitDialog.isShowing()) {
                    exitDialog.dismiss();
                }
                break;
            // Type 4 ends an error burst: the counters are reset and any dialog goes away without
            // a new one being shown.
            case 4:
                retryCount = 0;
                firstErrorTime = -1;
                if (exitDialog != null && exitDialog.isShowing()) {
                    exitDialog.dismiss();
                }
                return;
            case 6:
                // With fewer than three retries, a type 6 event only reconnects. Example: at
                // retryCount 2 it reconnects; at 3 the counter is reset, and with network present
                // the dialog is shown, otherwise handling continues as for type 7.
                if (retryCount < 3) {
                    if (autoReconnect) reconnectIfAdmin();
                    return;
                }
                retryCount = 0;
                if (PlayerUtils.isNetworkAvailable(this)) {
                    if (exitDialog != null && exitDialog.isShowing()) {
                        exitDialog.dismiss();
                    }
                    break;
                }
                // without network, handled like case 7
            case 7:
                // Marks the start of the burst once; later errors in the same burst keep the first
                // time.
                if (firstErrorTime == -1) {
                    firstErrorTime = System.currentTimeMillis();
                }
                // After the idle timeout no retry or dialog happens.
                if (!autoReconnect) return;
                // Linear back-off: retryCount 0, 1 and 2 give delays of 1000, 2000 and 3000 ms.
                int curDelay = (retryCount + 1) * retryDelay;
                curDelay = Math.min(curDelay, 5000);

                // Up to three retries are scheduled, each replacing any pending one, and the
                // dialog is held back while the burst is younger than MAX_CLOSE_DELAY_TIME. Trace:
                // error at t=0 schedules a retry at 1000 ms and returns; an error at 1200
                // schedules 2000 ms and returns; an error at 3400 schedules 3000 ms and also shows
                // the dialog.
                if (++retryCount <= 3) {
                    handler.removeCallbacks(retryRunnable);
                    handler.postDelayed(retryRunnable, curDelay);
                    if (System.currentTimeMillis() - firstErrorTime < MAX_CLOSE_DELAY_TIME) {
                        return;
                    }
                }
                // Without network the shown text is replaced by the generic network error.
                if (!PlayerUtils.isNetworkAvailable(this)) {
                    event.setMessage(getString(R.string.net_error));
                }
                // An already visible dialog is kept instead of being rebuilt.
                if (exitDialog != null && exitDialog.isShowing()) return;
                break;
            case 5:
                // Type 5 starts over: both counters are cleared and a reconnect is attempted at
                // once if still allowed.
                firstErrorTime = -1;
                retryCount = 0;
                if (autoReconnect) reconnectIfAdmin();
                return;
            // Type 3 only ends the burst timer; retryCount is left as it is.
            case 3:
                firstErrorTime = -1;
                onNetworkAvailable();
                return;
            default:
                break;
        }
        String message = event.getMessage();
        // The negative button ends the session. The positive one re-enables auto reconnect, posts
        // a type 7 event when there is no network, resets the retry count and reconnects.
        exitDialog = new PlayerDialog.Builder(this)
                .setPositiveText(getString(R.string.restart_connect)).setNegativeText(getString(R.string.stop_streaming))
                .setNegativeListener(new PlayerDialog.ConfirmListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        exitPlayer(0);
                        TelriBexClient.clearBundle();
                    }
                }).setPositiveListener(new PlayerDialog.ConfirmListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        autoReconnect = true;
                        if (!PlayerUtils.isNetworkAvailable(getApplicationContext())) {
                            String notifyText = AppContext.getContext().getString(R.string.net_error);
                            Eventbus.getDefault().post(new EventMessage(7, notifyText));
                        }
                        retryCount = 0;
                        reconnectIfAdmin();
                    }
                })
                .setMessage(message).setCancelable(false).build();
        // Built non-cancelable, so the user must pick one of the two buttons.
        exitDialog.show();
    }

    /**
     * Teardown order: the service and stored room id come first, then pending polls and handler
     * messages, so no delayed callback runs on a destroyed activity, then the client callbacks,
     * gamepad handler, event bus and receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AcsPlayerForegroundService.isRunning()) stopForegroundService();
        PlayerUtils.saveRoomId(-1);
        // Only the current slots entry is cleared; slots_info_old stays stored.
        clearSlotsInfo();
        rotationLayout.removeCallbacks(slotInfoPoll);
        rotationLayout.removeCallbacks(userIdPoll);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (barrageView != null) {
            barrageView.stop();
        }
        dispatchLifecycle(TelriBexConst.CLOUD_PHONE_LIFECYCLE_DESTROY);
        gamepadHandler.release();
        TelriBexClient.clearBundle();
        Eventbus.getDefault().unregister(this);
        unregisterReceiver(connectivityReceiver);
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
    }

    /**
     * While streaming, back goes to the remote device instead of closing; otherwise the client is
     * told the user exited and the session is closed.
     */
    @Override
    public void onBackPressed() {
        if (TelriBexClient.isPlaying()) {
            TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_BACK);
        } else {
            super.onBackPressed();
            TelriBexClientInternal.postFailure(TelriBexConst.CLOUD_PHONE_RET_USER_EXIT,
                    this.getResources().getString(R.string.user_close));
            exitPlayer(0);
        }
    }

    /**
     * Handles player messages and the delayed messages this activity posts to itself. Returning
     * true marks a message handled; only the retryable-terminate path returns false, which leaves
     * the message to the Handler's own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int code = msg.arg1;
        Log.info(TAG, "==== handleMessage =====" + msg.what + " code is " + code);
        switch (msg.what) {
            case 11:
                TelriBexClientInternal.dispatchExtMessage(this, msg.obj.toString());
                break;
            case 1200:
                Log.info(TAG, "MSGID_UI_EXIT");
                exitPlayer(0);
                break;
            case 1201:
                // Terminations with a retryable code are skipped while RetryHelper still allows
                // retries, so no terminate dialog appears during recovery.
                if (isRetryableError(msg.arg1) && RetryHelper.getInstance().canRetry()) {
                    return false;
                }
                Log.info(TAG, "MSGID_UI_TERMINATE");
                showTerminateDialog(msg.arg1, (String) msg.obj);
                break;
            case 1206:
                // The profile string is shown in the status overlay and the debug text view, and
                // is passed on to client listeners.
                String formatString = (String) msg.obj;
                showProfileInfo(formatString);
                TelriBexClientInternal.notifyProfile(formatString);
                break;
            case 1208:
                TelriBexClientInternal.parseResolution(msg.obj.toString());
                break;
            case 1209:
                // Slot data changed: an admin gets the saved mode reapplied and a fresh layout. An
                // arg1 of 1 selects the newer slot message format; any other value selects the old
                // one.
                slotInfo = IPlayer.player().slotInfo();
                if (slotInfo.admin) {
                    applySettings();
                    adjustLayoutLater(playerFragment.getView());
                }
                Log.info("AuthLayout MSGID_UI_SLOTS_INFO", msg.obj + "");
                if (msg.arg1 != 1) {
                    authLayout.postSlotMessageOld((JSONObject) msg.obj);
                } else {
                    authLayout.postSlotMessage((JSONObject) msg.obj);
                }
                break;
            case 1210:
                setOrientation(msg.arg1);
                break;
            case 1212:
                try {
                    JSONObject json = new JSONObject();

                    // StateInfo fields map onto chat entry keys: code becomes id, message becomes
                    // the sender uid, and detail becomes the text.
                    StateInfo stateInfo = (StateInfo) msg.obj;
                    json.putOpt("id", stateInfo.code);
                    json.putOpt("uid", stateInfo.message);
                    json.putOpt("text", stateInfo.detail);

                    // Sender name and avatar come from profileCache when it holds an entry for
                    // that uid; otherwise the line is enqueued without them.
                    JSONObject data = (JSONObject) profileCache.get(stateInfo.message);
                    if (data != null) {
                        json.putOpt("name", data.optString("name"));
                        json.putOpt("headerImage", data.optString("headerImage"));
                    }
                    barrageView.enqueue(json);
                } catch (JSONException e) {
                    Log.error(TAG, e.toString());
                }
                break;
            case 1213:
                Log.info(TAG, "profile  == " + msg.obj);
                TelriBexClientInternal.postProfileChanged(PlayerUtils.parseLevel(msg.obj.toString()), 0);
                break;
            case 1217:
                try {
                    JSONObject dataObj = new JSONObject((String) msg.obj);
                    // Only a reported back key prompts; any other keycode, or unparsable JSON,
                    // does nothing beyond logging.
                    if (dataObj.optInt("lastKeycode") == KeyEvent.KEYCODE_BACK) {
                        showExitDialog(getResources().getString(R.string.exit_confirm));
                    }
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;
            case 1302:
                // Falls through, so both hide calls run and each starts its own fade-out of the
                // same container.
                Log.info(TAG, "MSGID_UI_HIDE_VOL");
                hideVolumeBar(false);
                // falls through
            case 1301:
                Log.info(TAG, "MSGID_UI_HIDE_SYS_VOL");
                hideVolumeBar(true);
                break;
            case 5000:
                exitPlayer(0);
                break;
            case 5001:
                // Toggles mute and, when the bar is hidden, brings up the volume bar so the change
                // is visible; showVolumeBar schedules its own hide.
                setMuted(!muted, true);
                if (!volumeContainer.isShown()) {
                    showVolumeBar(true);
                }
                break;
            case 5002:
                setMode((Integer) msg.obj, true);
                break;
            case 5003:
                dispatchMenuClick((Integer) msg.obj);
                break;
            case 5005:
                showRebootDialog();
                break;
            case 5006:
                showAudienceList();
                break;
            case 5007:
                // Toggles the portrait user list between visible and gone.
                authLayout.setVisibility(authLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case 5008:
                setProfile((Integer) msg.obj);
                break;
            case 5009:
                showExitDialog(getResources().getString(R.string.exit_confirm));
                break;
            case 5011:
                if (audienceDialog != null) {
                    audienceDialog.dismiss();
                }
                break;
            case 5014:
                // Only Boolean.TRUE shows the bottom bar; any other value, including null, hides
                // it.
                if (Boolean.TRUE.equals(msg.obj)) {
                    bottomLayout.setVisibility(View.VISIBLE);
                    PlayerUtils.setNavigation(this, true);
                    adjustLayoutLater(playerFragment.getView());
                } else {
                    hideBottomBar();
                }
                break;
            case 60928:
                // start the foreground service while in background
                startPlayerForegroundService();
                break;
            // The delayed stop queued by handleForegroundService; startPlayerForegroundService
            // removes it if a start comes first.
            case 60945:
                stopForegroundService();
                break;
            case 60962:
                // full screen window setup
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Status bar and bottom bar changes alter the free space, and hideBottomBar
                // re-posts the player margins.
                setupStatusBar();
                hideBottomBar();
                break;
            // Sent by initPlayer after AuthLayout is set up, so the stored slot lists go into a
            // layout that is ready for them.
            case 60979:
                restoreSlotsInfo();
                break;
            default:
        }
        return true;
    }

    /**
     * Lets the window draw a transparent status bar; setStatusBarColor exists only from Lollipop,
     * and any exception is logged instead of thrown.
     */
    protected void setupStatusBar() {
        try {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * Each button maps to a remote key or a local action. Most buttons set a trace event name;
     * signal and close clicks leave it null before trackEvent runs.
     */
    @Override
    public void onClick(View v) {
        int rid = v.getId();
        String event = null;
        if (rid == R.id.dm_imgbtn_signal) {
            defaultLayout.setMenuVisible(true);
            // The signal button reopens the default-mode menu and reports the menu switch to
            // client callbacks.
            dispatchMenuClick(TelriBexConst.CLOUD_PHONE_MENU_SWITCH_MOD_DEFAULT);
        } else if (rid == R.id.sys_switch) {
            event = "player_trace_click_mute";
            // The field is flipped first; setMuted then persists and applies the value if it
            // differs from the stored flag.
            muted = !muted;
            setMuted(muted, false);
        } else if (rid == R.id.dm_img_menu) {
            event = "player_trace_click_menu";
            TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_APP_SWITCH);
        } else if (rid == R.id.dm_img_home) {
            event = "player_trace_click_home";
            TelriBexClient.sendKeyEvent(KeyEvent.KEYCODE_HOME);
        } else if (rid == R.id.dm_img_back) {
            event = "player_trace_click_back";
            TelriBexClient.sendKeyEvent(TelriBexConst.CLOUD_PHONE_KEYCODE_BACK);
        } else if (rid == R.id.auth_close) {
            audienceDialog.dismiss();
        } else if (rid == R.id.btn_barrage) {
            event = "player_trace_click_barrage";
            showBarrageInput();
        }
        PlayerUtils.trackEvent(event);
    }

    /**
     * Only the back button reacts to a long press, sending keycode 302 to the remote device; other
     * views return false.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        int rid = v.getId();
        if (R.id.dm_img_back == rid) {
            TelriBexClient.sendKeyEvent(302);
            handled = true;
        }
        return handled;
    }

    /**
     * Back and volume keys always take the local path and report false. With any focused view,
     * such as a dialog or the chat editor, keys stay local. Otherwise the gamepad handler gets the
     * first chance, and the remaining keys go to the player fragment, which consumes them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            super.dispatchKeyEvent(event);
            return false;
        }
        // 弹窗和barrage编辑输入时不分发到cpm
        if (getCurrentFocus() != null) {
            return super.dispatchKeyEvent(event);
        }
        if (gamepadHandler.dispatchKeyEvent(event)) {
            return true;
        }
        return dispatchKeyToPlayer(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Joystick and similar motion events go to the gamepad handler first; only unhandled ones
        // reach the default dispatch.
        return gamepadHandler.dispatchGenericMotionEvent(event) || super.dispatchGenericMotionEvent(event);
    }

    /**
     * Runs again after each orientation change as well as in bindViews; a missing trigger view is
     * skipped. The listener returns false, so the long press is not reported as consumed.
     */
    private void bindDebugTrigger() {
        View view = defaultLayout.getDebugTrigger();
        if (view == null) {
            return;
        }
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                playerFragment.triggerDebugPanel();
                return false;
            }
        });
    }

    /**
     * Starts from the application context, which has no task of its own, hence
     * FLAG_ACTIVITY_NEW_TASK; setFlags replaces any other flags on the intent.
     */
    public static void launch(Bundle bundle) {
        Context context = AppContext.getContext();
        Intent intent = new Intent(context, TelriBexPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Runs after restoreSettings, so profile already holds the stored value, or -1 when that value
     * was outside 0..3.
     */
    private void applyInitialMode() {
        applySettings();
        AcsPlayerService.getInstance().mute(muted);
        changeProfile(profile);
        handler.post(this::hideBottomBar);
    }

    /**
     * Only the mode is read from the settings JSON; a missing key yields 0 from optInt, which
     * selects default mode.
     */
    private void applySettings() {
        JSONObject settings = PlayerUtils.getPlayerSettingsJson(this);
        Log.info(TAG, "setting = " + settings);
        setMode(settings.optInt("mode"), false);
    }

    /**
     * First link of the startup poll. It retries every 1000 ms until slot info with a uid exists,
     * then hands over to initPlayer. Removing the pending poll first keeps at most one queued.
     */
    private void waitForSlotInfo() {
        rotationLayout.removeCallbacks(slotInfoPoll);
        slotInfo = IPlayer.player().slotInfo();
        if (slotInfo == null || TextUtils.isEmpty(slotInfo.uid)) {
            Log.info(TAG, "delay get userinfo ");
            rotationLayout.postDelayed(slotInfoPoll, 1000);
            return;
        }
        initPlayer();
    }

    /**
     * Second link: polls every 500 ms until a user id is stored. It then picks the admin or viewer
     * setup, wires AuthLayout to the handler and profileCache, restores stored slot lists through
     * message 60979 and applies the last stream orientation.
     */
    private void initPlayer() {
        rotationLayout.removeCallbacks(userIdPoll);
        if (TextUtils.isEmpty(PlayerUtils.getUserId())) {
            Log.info(TAG, "delay doInit ");
            rotationLayout.postDelayed(userIdPoll, 500);
            return;
        }

        Log.info(TAG, "userinfo = " + slotInfo.toString() + "," + slotInfo.admin);
        if (slotInfo != null) {
            userId = slotInfo.uid;
        }

        // Admins get their saved profile, mute and mode; non-admins are put into pro mode without
        // reading settings.
        if (isAdminReady()) {
            Log.info(TAG, "initMode");
            restoreSettings();
            applyInitialMode();
        } else {
            Log.info(TAG, "switchPro");
            switchToProMode();
        }

        controls.dispatchControlsToggled(isAdminReady());
        authLayout.setup(handler, userList, slotInfo, profileCache);

        handler.obtainMessage(60979).sendToTarget();
        // init orientation
        setOrientation(AcsPlayerService.getInstance().getLastFormat());
    }

    /**
     * Looks up every view the activity uses and binds the player fragment to the shared service,
     * so it must run before any handler message touches these views. The user list frame is
     * inflated detached and is only shown inside the audience dialog.
     */
    private void bindViews() {
        rotationLayout = findViewById(R.id.decor_view);
        rootLayout = findViewById(R.id.root);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_player);
        playerFragment = (PlayerFragment) fragment;
        playerFragment.setCallback(this);
        playerFragment.bindPlayer(AcsPlayerService.getInstance());
        getFragmentManager().beginTransaction().show(playerFragment).commit();
        bottomLayout = findViewById(R.id.pm_bottom);
        barrageView = findViewById(R.id.barrage_layout);
        userListFrame = (FrameLayout) View.inflate(this, R.layout.view_user_list, null);
        userList = userListFrame.findViewById(R.id.user_list);
        userListClose = userListFrame.findViewById(R.id.auth_close);
        authLayout = findViewById(R.id.user_list_portrait);
        volumeContainer = findViewById(R.id.sys_vol_container_portrait);
        volumeProgressBar = findViewById(R.id.sys_progressbar);
        muteSwitch = findViewById(R.id.sys_switch);
        defaultLayout = findViewById(R.id.default_mode_container);
        professionLayout = findViewById(R.id.pm_top);
        menuButton = findViewById(R.id.dm_img_menu);
        homeButton = findViewById(R.id.dm_img_home);
        backButton = findViewById(R.id.dm_img_back);
        signalButton = findViewById(R.id.dm_imgbtn_signal);
        signalButton.setClickable(true);
        barrageButton = findViewById(R.id.btn_barrage);
        profileInfoView = findViewById(R.id.profile_info);
        NotchManager.getInstance().adaptInsets(profileInfoView);
        bindDebugTrigger();
        setupClickListeners();
        volumeProgressBar.setProgressChangeListener(new TouchProgressBar.ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress, TouchProgressBar.TouchEvent type) {
                if (TouchProgressBar.TouchEvent.NONE == type) {
                    return;
                }
                // Cancels the pending hide so the bar stays up while being dragged; onTouchEnded
                // schedules it again.
                handler.removeMessages(1301);
                // Maps the bar's progress to the remote volume by a factor of 0.15 with
                // truncation: 70 gives 10, and 100 gives 15. The raw progress is saved locally so
                // showVolumeBar can restore it.
                int readlVol = (int) (progress * 0.15f);
                TelriBexClient.setVolume(readlVol);
                PlayerUtils.setSysVol(TelriBexPlayerActivity.this, progress);
            }

            @Override
            public void onTouchEnded() {
                scheduleVolumeHide(true);
            }
        });
    }

    /**
     * Reads both stored slot lists, each kept as Base64 of a JSON object; nothing happens when
     * both are empty.
     */
    private void restoreSlotsInfo() {
        String base64Data = SdkCore.getPreferences().getString("slots_info", "");
        String base64DataOld = SdkCore.getPreferences().getString("slots_info_old", "");

        if (TextUtils.isEmpty(base64Data) && TextUtils.isEmpty(base64DataOld)) {
            return;
        }

        String slotsInfo = base64Data;
        String slotsInfoOld = base64DataOld;

        // A value that fails to decode keeps its stored text. Its later JSONObject parse then
        // throws, and because both posts share one try block, a failure on the current list also
        // skips the old one.
        try {
            slotsInfo = new JSONObject(new String(Base64.decode(slotsInfo.getBytes(StandardCharsets.UTF_8),
                    Base64.DEFAULT), StandardCharsets.UTF_8)).toString();
        } catch (Throwable e) {
            Log.error(TAG, e.toString());
        }

        try {
            slotsInfoOld = new JSONObject(new String(Base64.decode(slotsInfoOld.getBytes(StandardCharsets.UTF_8),
                    Base64.DEFAULT), StandardCharsets.UTF_8)).toString();
        } catch (Throwable e) {
            Log.error(TAG, e.toString());
        }

        Log.info(TAG, "AuthLayout slotsInfo == " + slotsInfo);
        Log.info(TAG, "AuthLayout slotsInfoOld == " + slotsInfoOld);
        try {
            if (!TextUtils.isEmpty(slotsInfo)) {
                Log.info(TAG, "AuthLayout slotsInfo  addUsers");
                authLayout.postSlotMessage(new JSONObject(slotsInfo));
            }
            if (!TextUtils.isEmpty(slotsInfoOld)) {
                Log.info(TAG, "AuthLayout slotsInfoOld  addUsersOld");
                authLayout.postSlotMessageOld(new JSONObject(slotsInfoOld));
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    private void clearSlotsInfo() {
        // commit writes synchronously, so the cleared value is stored before the activity is gone.
        SdkCore.getPreferences().edit().putString("slots_info", "").commit();
    }

    /**
     * The profile comes from the settings JSON; the mute flag loaded in handleBundle is pushed to
     * the switch view and the presenter.
     */
    private void restoreSettings() {
        setProfile(PlayerUtils.getPlayerSettingsJson(this).optInt("profile"));
        setMuted(muted, true);
    }

    private void setupClickListeners() {
        setupButtonListeners();

        userListClose.setOnClickListener(this);
        barrageButton.setOnClickListener(this);
        muteSwitch.setOnClickListener(this);
        // Releasing or cancelling a touch on the mute switch restarts the volume-bar hide delay;
        // returning false lets the click still reach onClick.
        muteSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (MotionEvent.ACTION_CANCEL == action || MotionEvent.ACTION_UP == action) {
                    scheduleVolumeHide(true);
                }
                return false;
            }
        });
        signalButton.setOnTouchListener(new DragTouchListener(true));
    }

    private void setupButtonListeners() {
        signalButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        backButton.setOnLongClickListener(this);
    }

    private void requestWindowSetup() {
        handler.sendEmptyMessage(60962);
    }

    /**
     * Only admins reconnect. The client is stopped now and reconnectRunnable runs 200 ms later;
     * re-posting replaces any pending reconnect, so rapid calls yield one reconnect.
     */
    private void reconnectIfAdmin() {
        if (slotInfo == null || !slotInfo.admin) {
            Log.info(TAG, "not admin reConnect no handle");
            return;
        }
        TelriBexClient.stop();
        handler.removeCallbacks(reconnectRunnable);
        handler.postDelayed(reconnectRunnable, 200);
    }

    /**
     * Codes for which a terminate message is ignored while RetryHelper still allows retries.
     */
    private boolean isRetryableError(int arg) {
        return 2 == arg || -995 == arg
                || -994 == arg
                || 1006 == arg
                || 1014 == arg
                || 1012 == arg;
    }

    /**
     * 设置横屏、竖屏
     *
     * @param newOrientation Value of newOrientation
     */
    private void setOrientation(int newOrientation) {
        // Repeated values are ignored, and a missing slotInfo restarts the startup poll. A value
        // of 1 means portrait with rotation angle 0; every other value is treated as landscape at
        // 90 degrees. Margins, profile view, presenter, debug trigger and view positions then
        // follow the new orientation.
        if (newOrientation == orientation) {
            return;
        }
        orientation = newOrientation;
        Log.info(TAG, "mOrientation == " + orientation);
        if (null == slotInfo) {
            waitForSlotInfo();
        }
        if (ORIENTATION_PORTRAIT == orientation) {
            rotationLayout.setAngle(0);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            rotationLayout.setAngle(90);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        adjustLayoutLater(playerFragment.getView());
        professionLayout.setProfileView(profile);
        controls.dispatchOrientation(newOrientation);
        bindDebugTrigger();
        updateViewPositions();
    }

    private void updateViewPositions() {
        // Moves the user list to the top-left and the signal button to 60 dp from the top at once
        // (duration 0), undoing any earlier placement.
        authLayout.animate().x(0).y(0).setDuration(0).start();
        signalButton.animate().x(0).y(PlayerUtils.dpToPx(this, 60)).setDuration(0).start();
    }

    /**
     * A list with one child or fewer counts as empty and gets a notice instead. Otherwise the
     * default menu closes and the detached user list frame is shown in audienceDialog.
     */
    private void showAudienceList() {
        int count = userList.getChildCount();
        if (1 >= count) {
            new PlayerDialog.Builder(this)
                    .setPositiveText(getResources().getString(R.string.dialog_know))
                    .setMessage(Html.fromHtml(getResources().getString(R.string.empty_audiences))).build().show();
            return;
        }
        defaultLayout.setMenuVisible(false);
        audienceDialog = new PlayerDialog.Builder(this).setContentView(userListFrame).build();
        audienceDialog.show();
    }

    /**
     * Hides the bottom bar and the navigation, then re-posts the player margins so the freed space
     * is used.
     */
    private void hideBottomBar() {
        bottomLayout.setVisibility(View.GONE);
        PlayerUtils.setNavigation(this, false);
        adjustLayoutLater(playerFragment.getView());
    }

    /**
     * The mode is stored and persisted even when switchMode skips the view change for a non-admin.
     */
    private void setMode(int mode, boolean userclick) {
        if (this.mode == mode) {
            return;
        }
        Log.info(TAG, "checkMode");
        switchMode(mode, userclick);
        this.mode = mode;
        PlayerUtils.setMode(this, mode);
    }

    private void switchMode(int mode, boolean userclick) {
        if (!isAdminReady()) {
            return;
        }
        // 0 selects default mode; any other value selects pro mode.
        if (mode == 0) {
            Log.info(TAG, "switchDefault");
            switchToDefaultMode();
        } else {
            Log.info(TAG, "switchPro");
            switchToProMode();
        }
    }

    /**
     * Default mode hides the control overlays and shows the signal button, whose click reopens the
     * menu.
     */
    private void switchToDefaultMode() {
        controls.dispatchHide();
        signalButton.setVisibility(View.VISIBLE);
    }

    /**
     * Pro mode shows the overlays and the bottom bar with navigation, and hides the signal button.
     */
    private void switchToProMode() {
        controls.dispatchShow();
        signalButton.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        PlayerUtils.setNavigation(this, true);
    }

    /**
     * The views always show the requested value, even when it is out of range. Only 0..3 is stored
     * in the field, and the service is switched only when the value differs from the persisted
     * profile. Example: with 2 saved, a request for 2 updates the field only, and a request for 5
     * changes nothing but the views.
     */
    private void setProfile(int profile) {
        professionLayout.setProfileView(profile);
        defaultLayout.setProfileView(profile);
        if (profile < 0 || profile > 3) {
            return;
        }
        this.profile = profile;
        if (profile != PlayerUtils.getProfile(this)) {
            PlayerUtils.setProfile(this, profile);
            changeProfile(profile);
        }
    }

    /**
     * The result of setProfile is only logged.
     */
    private void changeProfile(int profile) {
        boolean result = TelriBexClientInternal.setProfile(profile);
        Log.info(TAG, "====changeProfile===" + result);
    }

    /**
     * Muted leaves the switch unselected with one background/icon tint pair; unmuted selects it
     * with the other pair. The presenter gets the same state.
     */
    private void setMuteView(boolean mute) {
        ControlViewPresenter.getInstance().dispatchMute(mute);
        if (mute) {
            muteSwitch.setSelected(false);
            DrawableCompat.setTintList(muteSwitch.getBackground(),
                    ColorStateList.valueOf(Color.parseColor("#0099FF")));
            DrawableCompat.setTintList(((ImageView) muteSwitch).getDrawable(),
                    ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        } else {
            muteSwitch.setSelected(true);
            DrawableCompat.setTintList(muteSwitch.getBackground(),
                    ColorStateList.valueOf(Color.parseColor("#F2F2F2")));
            DrawableCompat.setTintList(((ImageView) muteSwitch).getDrawable(),
                    ColorStateList.valueOf(Color.GRAY));
        }
    }

    /**
     * The field and view always update; the preference and service mute change only when the new
     * value differs from the stored one.
     */
    private void setMuted(boolean muted, boolean fromSetting) {
        this.muted = muted;
        setMuteView(muted);
        if (muted != PlayerUtils.getMute(this)) {
            PlayerUtils.setMute(this, muted);
            AcsPlayerService.getInstance().mute(muted);
        }
    }

    /**
     * The raw string goes to the presenter first; the debug view only updates when the string
     * parses.
     */
    private void showProfileInfo(String formatString) {
        ControlViewPresenter.getInstance().dispatchStatus(formatString);
        JSONObject jo = TelriBexClientInternal.parseProfileString(formatString);
        if (jo == null) {
            return;
        }
        String debugText = jo.toString();
        profileInfoView.setText(debugText);
    }

    /**
     * code is not read; the session is closed before finish.
     */
    private void exitPlayer(int code) {
        AcsPlayerService.getInstance().close();
        finish();
    }

    private boolean dispatchKeyToPlayer(KeyEvent event) {
        playerFragment.dispatchKeyEvent(event);
        return true;
    }

    /**
     * Fades the bar in over 300 ms. For admins the saved volume is loaded; -1 means none is saved
     * and, on the real-volume path, defaults to progress 70 and remote volume 10, which matches
     * the 0.15 factor. For non-admins the progress row is not made visible here.
     */
    private void showVolumeBar(boolean readlVolume) {
        volumeContainer.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(volumeContainer, "alpha", 0, 1)
                .setDuration(300).start();
        if (isAdminReady()) {
            int playingVolume = PlayerUtils.getSysVol(this);
            volumeProgressBar.setProgress(playingVolume);
            if (-1 == playingVolume && readlVolume) {
                volumeProgressBar.setProgress(70);
                TelriBexClient.setVolume(10);
            }
            ((View) volumeProgressBar.getParent()).setVisibility(View.VISIBLE);
        }
        scheduleVolumeHide(readlVolume);
    }

    /**
     * Restarts the 2000 ms hide delay. The true path uses message 1301 and the false path 1302,
     * and only the pending message of the same kind is removed.
     */
    private void scheduleVolumeHide(boolean playingVolume) {
        if (playingVolume) {
            if (handler.hasMessages(1301)) {
                handler.removeMessages(1301);
            }
        } else {
            if (handler.hasMessages(1302)) {
                handler.removeMessages(1302);
            }
        }
        handler.sendEmptyMessageDelayed(playingVolume ? 1301 : 1302, 2000);
        Log.info(TAG, "sendHideMsg");
    }

    /**
     * Fades to transparent over 300 ms and sets the container GONE at the end, so it stops taking
     * touches and isShown reports false.
     */
    private void hideVolumeBar(boolean readlVolume) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(volumeContainer, "alpha", 1, 0)
                .setDuration(300);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                volumeContainer.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    /**
     * True only with slot data that has a uid and the admin flag.
     */
    private boolean isAdminReady() {
        return slotInfo != null && !TextUtils.isEmpty(slotInfo.uid) && slotInfo.admin;
    }

    /**
     * Skipped while any exit dialog shows or the activity is closing. Critical codes for an admin
     * produce no dialog; for all other codes the bundle is cleared and a one-button dialog
     * finishes the activity.
     */
    private void showTerminateDialog(int code, String message) {
        if (exitDialog != null && exitDialog.isShowing()) {
            Log.warn(TAG, "Already pop exit dialog!");
            return;
        }
        if (isFinishing() || isDestroyed()) {
            Log.warn(TAG, "Activity is not active, no handle");
            return;
        }
        if (!isCriticalError(code)) {
            TelriBexClient.clearBundle();
            exitDialog = new PlayerDialog.Builder(this)
                    .setPositiveText(getResources().getString(R.string.dialog_know))
                    .setPositiveListener(new PlayerDialog.ConfirmListener() {
                        @Override
                        public void onClick(AlertDialog dialog) {
                            finish();
                        }
                    }).setMessage(message).setCancelable(false).build();
            exitDialog.show();
        }
    }

    /**
     * Codes -999 and 2 count only when this user is admin; slotInfo must be non-null here.
     */
    private boolean isCriticalError(int code) {
        return (code == -999
                || code == 2)
                && slotInfo.admin;
    }

    /**
     * dismissDialogAndCheck closes any earlier prompt and aborts if the activity is closing.
     * Confirming asks the remote device to reboot, then closes the session.
     */
    private void showRebootDialog() {
        if (dismissDialogAndCheck()) return;
        promptDialog = new PlayerDialog.Builder(this).setPositiveText(getResources().getString(R.string.ok))
                .setPositiveListener(
                        new PlayerDialog.ConfirmListener() {
                            @Override
                            public void onClick(AlertDialog dialog) {
                                ExtendHandler.reboot();
                                exitPlayer(0);
                            }
                        }
                )
                .setNegativeText(getResources().getString(R.string.cancel))
                .setTitle(getResources().getString(R.string.title_reboot))
                .setMessage(getResources().getString(R.string.reboot_confirm))
                .build();
        promptDialog.show();
    }

    /**
     * Shares promptDialog with the reboot and chat dialogs, so only one of them is shown at a
     * time.
     */
    private void showExitDialog(String message) {
        if (dismissDialogAndCheck()) return;
        promptDialog = new PlayerDialog.Builder(this).setPositiveText(getResources().getString(R.string.ok))
                .setPositiveListener(
                        new PlayerDialog.ConfirmListener() {
                            @Override
                            public void onClick(AlertDialog dialog) {
                                exitPlayer(0);
                            }
                        }
                )
                .setNegativeText(getResources().getString(R.string.cancel))
                .setMessage(message).build();
        promptDialog.show();
    }

    /**
     * The input view is inflated once and reused on later calls, keeping its listeners. It wraps
     * up to five lines, and the IME Done action sends just as the send button does.
     */
    private void showBarrageInput() {
        if (barrageInputView == null) {
            barrageInputView = View.inflate(this, R.layout.view_send_barrage, null);
            barrageEdit = barrageInputView.findViewById(R.id.barrage);
            barrageEdit.setHorizontallyScrolling(false);
            barrageEdit.setMaxLines(5);
            TextView sendButton = barrageInputView.findViewById(R.id.send_barrage);
            ImageView closeButton = barrageInputView.findViewById(R.id.auth_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialogAndCheck();
                }
            });
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendBarrage();
                }
            });
            barrageEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        sendBarrage();
                        return true;
                    }
                    return false;
                }
            });
        }
        if (dismissDialogAndCheck()) return;
        promptDialog = new PlayerDialog.Builder(this).setContentView(barrageInputView).build();
        promptDialog.show();
        PlayerUtils.simulateTouch(barrageEdit);
    }

    /**
     * Returns true when the activity is finishing or destroyed, so callers skip creating a dialog.
     */
    private boolean dismissDialogAndCheck() {
        if (promptDialog != null) {
            promptDialog.dismiss();
        }
        if (isFinishing() || isDestroyed()) {
            Log.warn(TAG, "Activity is not active, no handle");
            return true;
        }
        return false;
    }

    /**
     * The keyboard hides on every attempt, and whitespace-only text is dropped with the dialog
     * left open. Sent text goes to the room chat; then the dialog closes and the editor is cleared
     * for the next message.
     */
    private void sendBarrage() {
        PlayerUtils.trackEvent("player_trace_click_send_barrage");
        PlayerUtils.hideKeyboard(this, barrageEdit);
        String text = barrageEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        AcsPlayer.roomChatText(text);
        promptDialog.dismiss();
        barrageEdit.setText(null);
    }

    /**
     * Forwards a lifecycle code to every registered client callback in list order; a null or empty
     * list does nothing.
     */
    private void dispatchLifecycle(int eventCode) {
        ArrayList<TelriBexClient.Callback> callBackList = TelriBexClientInternal.getCallbacks();
        if (callBackList == null || callBackList.size() == 0) return;
        for (int i = 0; i < callBackList.size(); i++) {
            TelriBexClient.Callback callback = callBackList.get(i);
            callback.lifecycle(this, eventCode);
        }
        Log.info(TAG, "callBackLifecycle code == " + eventCode);
    }

    /**
     * Same traversal for menu codes; the log line appears only when at least one callback exists.
     */
    private void dispatchMenuClick(int code) {
        ArrayList<TelriBexClient.Callback> callBackList = TelriBexClientInternal.getCallbacks();
        if (callBackList == null || callBackList.size() == 0) return;
        Log.info(TAG, "callBackMenu code == " + code);
        for (int i = 0; i < callBackList.size(); i++) {
            TelriBexClient.Callback callback = callBackList.get(i);
            callback.onMenuOnClick(this, code);
        }
    }

    /**
     * Posting to the view defers the margin update until after the pending layout, when the bar
     * heights have been measured.
     */
    private void adjustLayoutLater(final View target) {
        target.post(new Runnable() {
            @Override
            public void run() {
                adjustLayout(target);
            }
        });
    }

    /**
     * Reserves room for the top and bottom bars: an unmeasured bar (height 0) counts as
     * navigationHeight, and a hidden one as 0. Portrait places them above (plus the status bar)
     * and below; landscape places them left and right. Example: in portrait, with a shown top bar
     * of 120 px and a shown but unmeasured bottom bar, navigationHeight 96 px gives topMargin 120
     * plus the status bar and bottomMargin 96.
     */
    private void adjustLayout(View target) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        // A LinearLayout target stacks vertically in portrait and horizontally otherwise.
        if (target instanceof LinearLayout) {
            ((LinearLayout) target).setOrientation(ORIENTATION_PORTRAIT == orientation
                    ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        }
        int realTop = professionLayout.getHeight() == 0 ? navigationHeight : professionLayout.getHeight();
        int realBottom = bottomLayout.getHeight() == 0 ? navigationHeight : bottomLayout.getHeight();
        realBottom = bottomLayout.isShown() ? realBottom : 0;
        realTop = professionLayout.isShown() ? realTop : 0;
        Log.info(TAG, "realTop == " + realTop + " realBottom ==  " + realBottom);
        if (ORIENTATION_PORTRAIT == orientation) {
            ViewGroup.MarginLayoutParams mlParams = (ViewGroup.MarginLayoutParams) params;
            mlParams.topMargin = realTop + StatusBarUtils.getStatusBarHeight(this);
            mlParams.bottomMargin = realBottom;
            mlParams.leftMargin = 0;
            mlParams.rightMargin = 0;
        } else {
            ViewGroup.MarginLayoutParams mlParams = (ViewGroup.MarginLayoutParams) params;
            mlParams.leftMargin = professionLayout.isShown() ? realTop : 0;
            mlParams.rightMargin = realBottom;
            mlParams.topMargin = 0;
            mlParams.bottomMargin = 0;
        }
        target.setLayoutParams(params);
    }

    /**
     * On resume, a running service has any pending start removed and is stopped at once. Otherwise
     * a stop is queued for 100 ms later, which a start in between cancels.
     */
    private void handleForegroundService() {
        if (AcsPlayerForegroundService.isRunning()) {
            handler.removeMessages(60928);
            stopForegroundService();
        } else {
            handler.sendEmptyMessageDelayed(60945, 100);
        }
    }

    private void requestStartService() {
        handler.sendEmptyMessage(60928);
    }

    /**
     * Does nothing when the service is already running. A pending delayed stop is removed first so
     * it cannot undo this start; from Android O, a service started from the background must use
     * startForegroundService.
     */
    private void startPlayerForegroundService() {
        if (AcsPlayerForegroundService.isRunning()) return;
        try {
            handler.removeMessages(60945);
            Intent service = new Intent(this, AcsPlayerForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(service);
            } else {
                startService(service);
            }
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    private void stopForegroundService() {
        try {
            stopService(new Intent(this, AcsPlayerForegroundService.class));
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    /**
     * Run by the back-off in receive; each run tries an admin reconnect.
     */
    public Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            reconnectIfAdmin();
        }
    };

    /**
     * Polls for slot info and user id, posted on rotationLayout; onDestroy removes both.
     */
    private final Runnable slotInfoPoll = this::waitForSlotInfo;

    private final Runnable userIdPoll = this::initPlayer;

    /**
     * Runs 200 ms after the stop in reconnectIfAdmin, and also drops any queued back-off retry
     * because a reconnect is now under way.
     */
    public Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            TelriBexClient.reconnect();
            handler.removeCallbacks(retryRunnable);
        }
    };

    // 后台超过 setAppBackgroundTimeout 设定的时间（默认8分钟）后自动关闭
    private CountDownTimer idleTimer = new CountDownTimer(SdkCore.getIntPref("appIdleTimeout", 8 * 60 * 1000), 5 * 1000) {
        // The countdown length comes from the appIdleTimeout pref, read when the activity is
        // constructed; the 5 s ticks do nothing.
        @Override
        public void onTick(long millisUntilFinished) {

        }

        // At the end reconnects are disabled, the session closes, and a type 2 event makes receive
        // show the reconnect hint dialog.
        @Override
        public void onFinish() {
            autoReconnect = false;
            AcsPlayerService.getInstance().close();
            Eventbus.getDefault().post(new EventMessage(2,
                    getString(R.string.connect_show_hint)));
        }
    };
    private ConnectivityReceiver connectivityReceiver;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private void registerConnectivityReceiver() {
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }
}
