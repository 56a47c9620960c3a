/*
 * Hosts the video of a remote player session: it picks a SurfaceView or TextureView, sizes it to
 * the stream's aspect ratio, and overlays status text, dialogs, a watermark and a loading
 * indicator. onCreate creates the Handler, and bindPlayer passes it to a PlayerDaemon, so
 * bindPlayer must come after onCreate or the player gets a null handler. Player events arrive as
 * messages in handleMessage on the main thread, and each one is then forwarded to an optional
 * outer callback. Remote key and touch input comes through ctrlCallback and is replayed onto the
 * active view. An audio service is bound in onAttach and released in onDetach. On the SurfaceView
 * path, onPause captures a frame into a shield image that onResume shows until decoding advances.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telribex.client.player.AcsPlayerService;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.ProfileConfig;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.AcsPlayer;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.helper.ExtendHandler;
import com.cylara.acsdk.stats.HmtpPlayerWrapper;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.utils.Log;

import app.fold.FoldableStateManager;
import app.player.PlayerDaemon;
import prefs.SdkCore;
import view.AudioPlaybackThread;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public final class PlayerFragment extends Fragment
        implements Handler.Callback, View.OnClickListener, View.OnLayoutChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * Uses the hash of the Class object, which is the same for every instance in a process, so it
     * does not tell two fragments apart in logs.
     */
    private static final String TAG = "PlayerFragment" + PlayerFragment.class.hashCode();
    /**
     * Both views are inflated from the layout; videoView points at whichever one is active and is
     * the one bound to the player, laid out and sent replayed input.
     */
    private View surfaceView;
    private View textureView;
    private View videoView;

    /**
     * Looked up only on the SurfaceView path (feature 101); otherwise it stays null and all shield
     * handling in onPause, onResume and hideShield is skipped.
     */
    private ImageView shieldImg;
    private TextView titleView;
    private TextView profileView;
    private TextView networkView;
    private TextView detailView;
    private TextView waterMarkView;
    private TextView loadingView;
    private AlertDialog okDialog;
    private AlertDialog confirmDialog;
    private Toast toast;

    /**
     * Set in onPause when a frame is captured for the shield and cleared by hideShield, so the
     * shield is hidden at most once per pause.
     */
    private boolean shieldShown = false;

    private Handler handler;
    /**
     * True after a TextureView bitmap grab or a successful PixelCopy; a SurfaceView capture sets
     * it false until the copy finishes. onResume only shows the shield when it is true.
     */
    private boolean pixelCopyFlag = false;

    private PlayerDaemon player;
    /**
     * Last root size seen by onLayoutChange. Reset to 0 in onViewCreated so the first real layout
     * always counts as a change; fillParent and changeToTextureView reuse these cached values.
     */
    private int layoutWidth;
    private int layoutHeight;
    private int profileIndex;
    /**
     * Read once in onViewCreated and used by centerVideo. changeActivityOrientation reads the
     * preference again on every call instead.
     */
    private boolean autoRotate;
    private boolean hasWaterMark = false;

    private boolean enableAlert;
    private boolean enableStretch;
    private boolean enableSoftInput;
    private FragmentListener fragmentListener;
    private OnProgressBarListener progressBarListener;
    /**
     * Forced false in onStart on low-performance devices, which keeps postFrameState from ever
     * showing the loading view.
     */
    private boolean enableProgressBar = true;

    /**
     * Started in onStop only when the player is not keeping audio, and stopped in onStart and
     * onDestroy, so at most one exists at a time.
     */
    private AudioPlaybackThread idleTimer;

    /**
     * Decoded-frame count taken in onResume; the delayed check compares against it to decide when
     * live frames have replaced the shield.
     */
    private int savedFrameNo;
    /**
     * When set through setOpenGallery, the next onResume shows the shield without replacing its
     * image; onResume then clears the flag.
     */
    private boolean openGallery;

    /**
     * Registered with the player only while resumed and playing, and cleared in onPause and
     * onDestroy. Samples are posted to the handler so they are dispatched on the main thread.
     */
    private final AcsPlayer.CtrlCallback ctrlCallback = new AcsPlayer.CtrlCallback() {
        @Override
        public void onKey(AcsInput.KeySample sample) {
            if (handler != null) {
                handler.sendMessage(Message.obtain(null, MSGID_UI_KEYEVENT, sample));
            }
        }

        @Override
        public void onTouch(AcsInput.TouchSample sample) {
            if (handler != null) {
                // Touch samples arrive normalized and are converted to view coordinates before
                // posting; key samples are posted unchanged.
                final AcsInput.TouchSample ts = AcsInput.denormalize(sample);
                handler.sendMessage(Message.obtain(null, MSGID_UI_TOUCHEVENT, ts));
            }
        }
    };

    /**
     * All three checks must hold, so calling it twice, or before anything was shown, does nothing.
     */
    private void hideShield() {
        if (shieldImg != null && shieldShown && shieldImg.getVisibility() == View.VISIBLE) {
            shieldShown = false;
            shieldImg.setVisibility(View.GONE);
            Log.info(TAG, "---- shield_img GONE ----");
        }
    }

    /**
     * bindRequested records that a binding was made, so onDetach unbinds even if the connection
     * never arrived.
     */
    @Override
    public void onAttach(Context context) {
        Log.info(TAG, "-- onAttach --");
        super.onAttach(context);

        // Bind to the service
        Intent intent = new Intent(getActivity(), AudioTrackPlayerService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }
    @Override
    public void onDetach() {
        Log.info(TAG, "-- onDetach --");
        super.onDetach();
        // serviceBound is set only in onServiceConnected, so media filters are cleared only once
        // the connection has arrived, while the service is still bound. The binding made in
        // onAttach is always released.
        if (serviceBound) {
            AcsPlayerService.getInstance().clearMediaFilters();
            serviceBound = false;
        }
        if (bindRequested) {
            getActivity().unbindService(serviceConnection);
            bindRequested = false;
        }
    }

    /**
     * Created here and nulled in onDestroy, which is why every path that posts to it checks for
     * null first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.info(TAG, "-- onCreate --");
        super.onCreate(savedInstanceState);
        handler = new Handler(this);
    }

    /**
     * Listeners and the control callback are cleared first so no callbacks reach a dying fragment.
     * The player is unbound and closed before the handler is emptied, so queued messages are
     * dropped. The player field itself is left set.
     */
    @Override
    public void onDestroy() {
        Log.info(TAG, "-- onDestroy --");
        super.onDestroy();

        callback = null;
        fragmentListener = null;
        progressBarListener = null;
        IPlayer.player().setCtrlCallback(null);
        if (player != null) {
            player.bindView(null);
            player.close();
            player.setUiHandler(null);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (idleTimer != null) {
            idleTimer.stopThread();
            idleTimer = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.info(TAG, "-- onCreateView --");
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.info(TAG, "-- onViewCreated --");
        surfaceView = view.findViewById(R.id.surfaceView);
        textureView = view.findViewById(R.id.textureView);
        // Feature value 101 selects the SurfaceView and the shield image; any other value uses the
        // TextureView, which is made fully transparent when mirroring is disabled while still
        // being laid out and bound.
        if (FilterManager.getVideoPlayFeature() == 101) {
            Log.info(TAG, "-- onViewCreated surfaceview --");
            videoView = surfaceView;
            shieldImg = (ImageView) view.findViewById(R.id.shield_img);
            surfaceView.setVisibility(View.VISIBLE);
            textureView.setVisibility(View.GONE);
        } else {
            videoView = textureView;
            surfaceView.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
            textureView.setAlpha(FilterManager.isMirrorDisabled() ? 0f : 1f);
        }
        videoView.setKeepScreenOn(true);
        waterMarkView = view.findViewById(R.id.tvWaterMark);
        updateWaterMark();
        titleView = view.findViewById(R.id.tvTitle);
        profileView = view.findViewById(R.id.tvProfile);
        networkView = view.findViewById(R.id.tvNetwork);
        detailView = view.findViewById(R.id.tvDetail);
        loadingView = view.findViewById(R.id.tvLoading);
        view.findViewById(R.id.btnReboot).setOnClickListener(this);
        view.findViewById(R.id.btnHome).setOnClickListener(this);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinnerProfiles);
        spinner.setOnItemSelectedListener(this);

        // One builder makes both dialogs: okDialog is created before the Cancel button is added,
        // so it has only OK, while confirmDialog gets the same title, OK, Cancel and
        // non-cancelable setting. Positive-button listeners are replaced each time a dialog is
        // shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(R.string.info);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        okDialog = builder.create();

        builder.setNegativeButton(R.string.cancel, null);
        confirmDialog = builder.create();
        toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_SHORT);

        view.addOnLayoutChangeListener(this);

        // These sentinels make the first layout, orientation and frame-visibility messages always
        // register as changes.
        layoutWidth = layoutHeight = 0;
        profileIndex = -1;
        orientation = -1;
        mFrameVisible = -1;

        // Keys are the ones written by initialize; defaults apply when initialize was never
        // called.
        SharedPreferences pref = SdkCore.getPreferences();
        enableAlert = pref.getBoolean(_enableAlert, true);
        enableStretch = pref.getBoolean(_enableStretch, false);
        enableSoftInput = pref.getBoolean(_enableSoftInput, false);
        enableProgressBar = pref.getBoolean(_enableProgressBar, true);
        autoRotate = activityAutoRotate();

        Log.info(TAG, "enableAlert = " + enableAlert);
        Log.info(TAG, "enableStretch = " + enableStretch);
        Log.info(TAG, "enableSoftInput = " + enableSoftInput);
        Log.info(TAG, "enableProgressBar = " + enableProgressBar);
        Log.info(TAG, "autoRotate = " + autoRotate);

        // Both messages run after this method returns, when all view fields are set. The profile
        // message carries the stored JSON, or an empty string that fails to parse and is only
        // logged.
        handler.sendEmptyMessage(MSGID_UI_NETWORK);
        handler.sendMessage(Message.obtain(null, MSGID_UI_PROFILE,
                pref.getString("playerProfile", "")));
    }

    /**
     * Re-reads the preferences on each call and applies them on the UI thread. It needs an
     * attached activity. An empty or missing text hides the view, and a stored size of 0 falls
     * back to 13.
     */
    public void updateWaterMark() {
        if (waterMarkView == null) {
            return;
        }
        final Activity activity = getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String wk = SdkCore.getPreferences().getString("WaterMark", "");
                if (wk != null && !TextUtils.isEmpty(wk)) {
                    hasWaterMark = true;
                    ArrayList<String> x = new ArrayList<>();
                    x.add(wk);
                    String clr = SdkCore.getPreferences().getString("WaterMarkClr", "");
                    int textSize = SdkCore.getPreferences().getInt("WaterMarkTextSize", 0);
                    textSize = textSize == 0 ? 13 : textSize;
                    waterMarkView.setBackgroundDrawable(new WatermarkDrawable(getActivity(), x, -20, textSize, clr));
                    waterMarkView.setVisibility(View.VISIBLE);
                } else {
                    hasWaterMark = false;
                    waterMarkView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Dialogs and the toast are nulled after cancelling so the show helpers become no-ops once the
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        Log.info(TAG, "-- onDestroyView --");
        super.onDestroyView();
        if (okDialog != null) {
            okDialog.cancel();
            okDialog = null;
        }
        if (confirmDialog != null) {
            confirmDialog.cancel();
            confirmDialog = null;
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        View view = getView();
        if (view != null) {
            view.removeOnLayoutChangeListener(this);
        }
    }

    /**
     * With the instance retained, onCreate and onDestroy are skipped on recreation, so the handler
     * and player survive while the view is rebuilt. The player is therefore rebound to the new
     * view here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.info(TAG, "-- onActivityCreated --");
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        if (null != player) {
            player.bindView(videoView);
        }
    }

    /**
     * Stops any idle timer from the previous onStop. Clearing cachedInfo makes the next time
     * display fetch the default info text again.
     */
    @Override
    public void onStart() {
        Log.info(TAG, "-- onStart --");
        super.onStart();
        if (idleTimer != null) {
            idleTimer.stopThread();
            idleTimer = null;
        }

        if (SdkCore.getPerfFlags().isLowPerformance()) {
            enableProgressBar = false;
        }

        cachedInfo = null;
    }

    /**
     * When audio is kept in the background, a notification is started on the audio service instead
     * of the idle timer, but only if the service has already connected.
     */
    @Override
    public void onStop() {
        Log.info(TAG, "-- onStop getAudioKeeping = " + IPlayer.player().getAudioKeeping() +"--");
        super.onStop();
        if ((idleTimer == null) && !IPlayer.player().getAudioKeeping()) {
            idleTimer = new AudioPlaybackThread();
            idleTimer.start();
        }

        if ((audioService != null) && IPlayer.player().getAudioKeeping()) {
            audioService.startNotification();
        }
    }

    @Override
    public void onResume() {
        Log.info(TAG, "-- onResume --");
        super.onResume();

        // The shield is restored only on the native-codec SurfaceView path, after onPause captured
        // a frame and the capture has succeeded.
        if (IPlayer.getFeature() == 2 &&
                KPCloudTransferDriver.getNativeAMediaCodec() &&
                KPCloudTransferDriver.isUsedSurfaceView() &&
                shieldImg != null &&
                shieldShown &&
                pixelCopyFlag &&
                pixelCopyBitmap != null) {
            shieldImg.setVisibility(View.VISIBLE);
            if (!openGallery) {
                shieldImg.setImageBitmap(pixelCopyBitmap);
            }
            openGallery = false;
            savedFrameNo = ((HmtpPlayerWrapper) IPlayer.player()).getDecodeFrameReceived();
            // After 1200 ms the decoded-frame count is compared with the count at resume. For
            // example, 500 then 530 hides the shield; 500 then 500 leaves it until the surface
            // first-frame message calls hideShield.
            handler.postDelayed(() -> {
                int frameNo = ((HmtpPlayerWrapper) IPlayer.player()).getDecodeFrameReceived();
                int currentFrameNo = frameNo;
                Log.info(TAG, "-- onResume frameNo = " + frameNo + ", currentFrameNo = " + savedFrameNo + " --");
                if (currentFrameNo > savedFrameNo) {
                    hideShield();
                }
            }, 1200L);
        }
        if (audioService != null) {
            audioService.stopNotification();
        }
        if (fragmentListener != null) {
            fragmentListener.onResume();
        }
        // Shows the loading view after 1 s; a later frame-changed message with frames visible
        // posts a GONE state that runs after it.
        postFrameState(true, 1000);
        // Cancels any delayed pause or background-timeout message queued on this handler while the
        // fragment was away.
        if (handler != null) {
            handler.removeMessages(MSGID_UI_PAUSE_DELAYED);
            handler.removeMessages(UIERR_PAUSE_TIMEOUT);
        }

        if (player != null) {
            Log.info(TAG, "-- onResume -- mPlayer.isPlaying() " + player.isPlaying());
        } else {
            Log.info(TAG, "-- onResume -- mPlayer is null");
        }

        // pause(false) resumes playback. Input forwarding is re-enabled, and the orientation is
        // reapplied from the media info, because both were dropped or may have changed while
        // paused.
        if (player != null && player.isPlaying()) {
            player.pause(false);
            IPlayer.player().setCtrlCallback(ctrlCallback);
            changeActivityOrientation(getActivity(), player.getMediaInfo().qmax);
        }
        // The TextureView is relaid out with the cached size, because no layout change may fire on
        // resume.
        if (videoView instanceof TextureView) {
            layoutVideo(layoutWidth, layoutHeight);
        }
    }

    @Override
    public void onPause() {
        Log.info(TAG, "-- onPause --");
        // Runs before super.onPause so the frame is captured while the surface still shows video.
        // On a SurfaceView the copy completes later on the handler.
        if (IPlayer.getFeature() == 2 &&
                KPCloudTransferDriver.getNativeAMediaCodec() &&
                KPCloudTransferDriver.isUsedSurfaceView() && shieldImg != null) {
            Log.info(TAG, "----onPause  shield_img ----");
            shieldShown = true;
            getVideoBitmap();
        }

        super.onPause();
        if (fragmentListener != null) {
            fragmentListener.onPause();
        }
        IPlayer.player().setCtrlCallback(null);
        // Playback is paused only while the handler exists, that is before onDestroy.
        if (handler != null && player != null && player.isPlaying()) {
            player.pause(true);
        }
    }

    @Override
    public void onLayoutChange(View v, int left, final int top, final int right, final int bottom, int oldLeft,
                               int oldTop, int oldRight, final int oldBottom) {
        // Layout is redone only when the size changes. For example, rotating from 1080x2340 to
        // 2340x1080 triggers layoutVideo, while a pure move with the same size does not.
        final int height = bottom - top;
        final int width = right - left;
        if (width != layoutWidth || height != layoutHeight) {
            Configuration config = getResources().getConfiguration();
            Log.info(TAG, "-- onLayoutChange(%d) -- (%d,%d) -> (%d,%d)",
                    config.orientation, oldRight - oldLeft, oldBottom - oldTop, width, height);
            layoutWidth = width;
            layoutHeight = height;
            layoutVideo(width, height);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FoldableStateManager.getInstance().handleConfigurationChanged();
        View view = getView();
        if (view != null) {
            View trans = view.findViewById(R.id.layout_debug_panel);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) trans.getLayoutParams();
            // Zeroes the left and top margins of the debug panel after a configuration change and
            // keeps its right and bottom margins.
            layoutParams.setMargins(0, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
            trans.setLayoutParams(layoutParams);
        }
    }

    /**
     * Last orientation applied by centerVideo. It stays -1 when stretching is enabled, so every
     * orientation message then relayouts.
     */
    private int orientation = -1;
    /**
     * Last frame-visibility value seen while playing; it decides whether a zero count starts a new
     * loading timeout.
     */
    private int mFrameVisible = -1;
    private String cachedInfo;
    /**
     * Toggled by showPlayer, hidePlayer and setCheckFrameTimeout; when false, losing frames does
     * not start the loading timeout.
     */
    private boolean checkFrameTimeout = true;

    /**
     * Some cases use literal ids matching the constants below. After the switch, every message,
     * including unknown ones such as the exit id, is passed to the outer callback; the method
     * returns true when there is none.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1201: // MSGID_UI_TERMINATE
                String message = (String) msg.obj;
                Log.info(TAG, "MSGID_UI_TERMINATE(" + player + ", " + handler + ") " + message);
                // With alerts disabled no dialog appears, so terminateListener never runs and the
                // player is not closed from here.
                showInfoDialogIfEnabled(message, terminateListener);
                break;
            case 1202: // MSGID_UI_FIRST_FRAME
                Log.info(TAG, "MSGID_UI_FIRST_FRAME(" + player + ", " + handler + ")");
                if (player != null) {
                    player.bindView(videoView);
                }
                relayoutVideoView();
                break;
            case 1203: // MSGID_UI_FRAME_CHANGED
                // arg1 of 0 means no frame is showing. The 10 s timeout starts only on a change to
                // 0: for arg1 values 1, 0, 0 it is scheduled once, on the first 0. A positive
                // count relayouts and cancels it, and while paused it is cancelled without
                // updating mFrameVisible.
                boolean paused = player == null || player.isPaused();
                Log.info(TAG, "MSGID_UI_FRAME_CHANGED(" + player + ", " + handler + ") " + msg.arg1
                        + ", paused=" + paused + ", mFrameVisible=" + mFrameVisible);
                if (handler != null) {
                    if (!paused) {
                        if (msg.arg1 == 0 && mFrameVisible != 0 && checkFrameTimeout) {
                            handler.removeMessages(UIERR_LOADING_TIMEOUT);
                            handler.sendEmptyMessageDelayed(UIERR_LOADING_TIMEOUT, TIMEOUT_LOADING);
                        } else if (msg.arg1 > 0) {
                            Log.info(TAG, "MSGID_UI_FRAME_CHANGED -> relayoutVideoView");
                            relayoutVideoView();
                            handler.removeMessages(UIERR_LOADING_TIMEOUT);
                        }
                        mFrameVisible = msg.arg1;
                    } else {
                        handler.removeMessages(UIERR_LOADING_TIMEOUT);
                    }
                }

                // The loading view follows the frame count after 1 s: shown for 0, hidden for any
                // other value.
                boolean state;
                if (msg.arg1 == 0) {
                    state = true;
                } else {
                    state = false;
                }
                postFrameState(state, 1000);
                break;
            case 1204: // MSGID_UI_DISPLAY_CHANGED
                Log.info(TAG, "MSGID_UI_DISPLAY_CHANGED(" + player + ", " + handler + ") " + msg.arg1 + ", mAutoRotate=" + autoRotate);
                // arg1 carries the packed orientation and rotation decoded in
                // changeActivityOrientation.
                changeActivityOrientation(getActivity(), msg.arg1);
                relayoutVideoView();
                break;
            case MSGID_UI_NETWORK:
                AcsConfigEx.AcsCfgNetwork network = AcsConfigEx.getNetworkConfig();
                // Produces address,audioPort(audioType),videoPort(videoType),mtu; Locale.ROOT
                // keeps the digits ASCII on any device locale.
                titleView.setText(String.format(Locale.ROOT, "%s,%d(%s),%d(%s),%d",
                        network.address, network.audioPort, network.aSockType, network.videoPort,
                        network.vSockType, network.mtu));
                break;
            case 1206: // MSGID_UI_NETSTAT
                String netText = (String) msg.obj;
                // Drops everything from the last ", raw" onward, so "rtt 20, raw 99" shows "rtt
                // 20". Text without that marker, or with it at index 0, is shown whole.
                final int netEnd = netText.lastIndexOf(", raw");
                networkView.setText(netEnd > 0 ? netText.substring(0, netEnd) : netText);
                break;
            case MSGID_UI_TIMEDISPLAY:
                // Reschedules itself every second only while the detail view is visible, so hiding
                // the panel stops the loop; triggerDebugPanel restarts it.
                if (player != null && handler != null && detailView.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(cachedInfo)) {
                        cachedInfo = AcsConfigEx.getDefaultValue();
                    }
                    detailView.setText(player.getElapsedTimeText() + " " + cachedInfo);
                    handler.sendEmptyMessageDelayed(MSGID_UI_TIMEDISPLAY, 1000);
                }
                break;
            case MSGID_UI_PROFILE:
                try {
                    JSONObject resp = new JSONObject((String) msg.obj);
                    // This local JSON object shadows the player field, but only inside this try
                    // block.
                    JSONObject player = resp.getJSONObject("player");
                    JSONObject profile = player.getJSONObject("profile");
                    String videoProfile = profile.getString("video");
                    profileView.setText(videoProfile);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;
            case 1210: // MSGID_UI_ORIENTATION
                Log.info(TAG, "MSGID_UI_ORIENTATION(" + player + ", " + handler + ") " + msg.arg1
                        + ", mAutoRotate=" + autoRotate);
                // Compared with the orientation last applied by centerVideo, so repeated messages
                // with the same value cause no relayout.
                if (msg.arg1 != orientation) {
                    relayoutVideoView();
                }
                break;
            case MSGID_UI_PAUSE_DELAYED: // MSGID_UI_PAUSE_DELAYED
                Log.info(TAG, "MSGID_UI_PAUSE_DELAYED(" + player + ", " + handler + ")");
                if (player != null) {
                    player.pause(true);
                }
                break;
            case UIERR_PAUSE_TIMEOUT: // UIERR_PAUSE_TIMEOUT
                Log.info(TAG, "UIERR_PAUSE_TIMEOUT(" + player + ", " + handler + ")");
                if (player != null) {
                    // The message id is passed along as the error code together with the timeout
                    // text.
                    player.reportErrorRes(msg.what, R.string.background_timeout);
                }
                break;
            case MSGID_UI_POSTFRAME:
                postFrameState(true, 0);
                break;
            case MSGID_UI_FIRST_FRAME_SURFACEVIEW: // MSGID_UI_FIRST_FRAME_SURFACEVIEW
                if (IPlayer.getFeature() == 2 &&
                        KPCloudTransferDriver.getNativeAMediaCodec()) {
                    Log.info(TAG, "MSGID_UI_FIRST_FRAME_SURFACEVIEW");
                    // The outer check only needs the native codec; the capture also needs the
                    // surface path. It grabs a fixed 960x540 frame for a later shield.
                    if (IPlayer.getFeature() == 2 &&
                            KPCloudTransferDriver.getNativeAMediaCodec() &&
                            KPCloudTransferDriver.isUsedSurfaceView()) {
                        Log.info(TAG, "MSGID_UI_FIRST_FRAME_SURFACEVIEW -> getVideoBitmap");
                        captureSurface(((SurfaceView)videoView).getHolder().getSurface(),
                                960, 540);
                    }
                    hideShield();
                    relayoutVideoView();
                    // Set by changeToTextureView, so the old SurfaceView is hidden once, when this
                    // first-frame message arrives after the switch.
                    if (hideSurfaceOnFirstFrame) {
                        Log.info(TAG, "MSGID_UI_FIRST_FRAME_SURFACEVIEW -> GONE");
                        hideSurfaceOnFirstFrame = false;
                        surfaceView.setVisibility(View.GONE);
                    }
                }

                break;
            case UIERR_LOADING_TIMEOUT:
                Log.info(TAG, "UIERR_LOADING_TIMEOUT(" + player + ", " + handler + ")");
                if (player != null) {
                    // Sent 10 s after frames disappear unless cancelled by new frames, a pause or
                    // a change in checkFrameTimeout.
                    player.reportErrorRes(msg.what, R.string.poor_network);
                }
                break;
            case 1214: // MSGID_UI_LAYOUT_VIDEO_VIEW
                relayoutVideoView();
                break;
            case MSGID_UI_KEYEVENT:
                try {
                    AcsInput.KeySample sample = (AcsInput.KeySample) msg.obj;
                    // Any failure, such as an unexpected object type, is logged, and the event is
                    // dropped.
                    videoView.dispatchKeyEvent(sample.toKeyEvent());
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;
            case MSGID_UI_TOUCHEVENT:
                try {
                    AcsInput.TouchSample sample = (AcsInput.TouchSample) msg.obj;
                    MotionEvent motionEvent = sample.toMotionEvent();
                    videoView.dispatchTouchEvent(motionEvent);
                    // The event built from the sample is recycled after dispatch so its pooled
                    // object is returned.
                    motionEvent.recycle();
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;
            case 1217: // MSGID_UI_CONFIRM
                try {
                    JSONObject resp = new JSONObject((String) msg.obj);
                    // optString returns an empty string when "message" is absent, and
                    // includeVisible true replaces the text of a dialog already showing.
                    final String text = resp.optString("message");
                    showConfirmDialogIfEnabled(text, terminateListener, true);
                } catch (Exception e) {
                    Log.error(TAG, e.toString());
                }
                break;
            case MSGID_UI_SET_BRIGHTNESS:
                // obj must be an Integer from 0 to 255; see setScreenBrightness.
                setScreenBrightness(msg.obj);
                break;
        }

        Handler.Callback callback = this.callback;
        return callback != null ? callback.handleMessage(msg) : true;
    }

    @Override
    public void onClick(View v) {
        int buttonId = v.getId();
        if (buttonId == R.id.btnReboot) {
            // The reboot confirmation is shown even when alerts are disabled, because it calls
            // showConfirmDialog directly.
            showConfirmDialog(getString(R.string.reboot_or_not), rebootListener, true);
        } else if (buttonId == R.id.btnHome) {
            AcsInputEx.pressKey(KeyEvent.KEYCODE_HOME);
        } else if (buttonId == R.id.btnBack) {
            AcsInputEx.pressKey(KeyEvent.KEYCODE_BACK);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position is passed straight through as the profile group index.
        IPlayer.player().setProfileGroup(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Any argument that is not a PlayerDaemon, including null, unbinds and forgets the current
     * player.
     */
    public final void bindPlayer(Object player) {
        Log.info(TAG, "-- bindPlayer --" + player);
        if (player instanceof PlayerDaemon) {
            this.player = (PlayerDaemon) player;
            this.player.setUiHandler(handler);
            this.player.bindView(videoView);
        } else if (this.player != null) {
            this.player.bindView(null);
            this.player.setUiHandler(null);
            this.player = null;
        }
    }

    public final PlayerDaemon getPlayer() {
        return player;
    }

    private Handler.Callback callback;

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    /**
     * isShown also needs every ancestor to be visible, so while the fragment view is hidden this
     * always shows the panel. The tick is removed before sending so two loops never run at once.
     */
    public void triggerDebugPanel() {
        View view = getView().findViewById(R.id.layout_debug_panel);
        view.setVisibility(view.isShown() ? View.GONE : View.VISIBLE);
        if (view.getVisibility() == View.VISIBLE) {
            handler.removeMessages(MSGID_UI_TIMEDISPLAY);
            handler.sendEmptyMessage(MSGID_UI_TIMEDISPLAY);
        }
    }

    public void triggerVirkeyLayout() {
        View view = getView().findViewById(R.id.layout_virkey);
        view.setVisibility(view.isShown() ? View.GONE : View.VISIBLE);
    }

    public void dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Volume keys are not forwarded to the video view; every other key is.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            videoView.dispatchKeyEvent(event);
        }
    }

    /**
     * Called from onResume and onPause after the fragment's own work.
     */
    public interface FragmentListener {
        void onResume();

        void onPause();
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    public interface OnProgressBarListener {
        /**
         * state is View.VISIBLE or View.GONE, the same value applied to the loading view.
         */
        void onProgressBarVisible(int state);
    }

    /**
     * Needs the view to exist, because loadingView is set in onViewCreated.
     */
    public void setProgressBar(String text, OnProgressBarListener progressBarListener) {
        loadingView.setText(text);
        this.progressBarListener = progressBarListener;
    }

    public void changeActivityOrientation(Activity activity, final int orientation) {
        // Acts only when the auto-rotate preference is on, the value is non-negative and a player
        // is bound. For 0x0301 the type is 1 and the rotation is 3; the native result goes to
        // setRequestedOrientation.
        if (activityAutoRotate() && orientation >= 0 && player != null) {
            // low byte: orientation type, second byte: display rotation
            final int orientationType = (orientation & 0xFF);
            final int displayRotation = ((orientation >> 8) & 0xFF);
            final int nSdkOrientation = KPCloudTransferDriver.nativeGetActivityOrientation(orientationType,
                    displayRotation);
            Log.info(TAG, "changeActivityOrientation orientation :" + orientationType
                    + " rotation: " + displayRotation + " result: " + nSdkOrientation);
            Log.info(TAG, "nativeGetActivityOrientation(" + orientationType + ":" +
                    KPCloudTransferDriver.descOrientation(orientationType) + ", " +
                    displayRotation + ":" + KPCloudTransferDriver.descRotation(displayRotation) +
                    ") = " + nSdkOrientation + ":" +
                    KPCloudTransferDriver.descScreenOrientation(nSdkOrientation));
            activity.setRequestedOrientation(nSdkOrientation);
        }
    }

    /**
     * Message 1200 is not handled in the switch, so closing the screen after termination is left
     * to the outer callback.
     */
    private AlertDialog.OnClickListener terminateListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (player != null) {
                player.close();
            }
            handler.sendEmptyMessage(MSGID_UI_EXIT);
        }
    };

    private AlertDialog.OnClickListener rebootListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The reboot request is sent before the local player is closed.
            ExtendHandler.reboot();
            if (player != null) {
                player.close();
            }
        }
    };

    private void showConfirmDialog(final String message, final AlertDialog.OnClickListener onClickListener,
                                   boolean includeVisible) {
        // With includeVisible true, a dialog already showing gets its message and OK listener
        // replaced; with false, a showing dialog is left alone.
        if (null != confirmDialog && (includeVisible || !confirmDialog.isShowing())) {
            confirmDialog.setMessage(message);
            confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok), onClickListener);
            confirmDialog.show();
        }
    }

    private void showConfirmDialogIfEnabled(final String message,
                                            final AlertDialog.OnClickListener onClickListener, boolean includeVisible) {
        if (enableAlert) {
            showConfirmDialog(message, onClickListener, includeVisible);
        }
    }

    private void showInfoDialog(final String message, final AlertDialog.OnClickListener onClickListener) {
        // While one info dialog is showing, later messages are dropped rather than queued.
        if (null != okDialog && !okDialog.isShowing()) {
            okDialog.setMessage(message);
            okDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.ok), onClickListener);
            okDialog.show();
        }
    }

    private void showInfoDialogIfEnabled(final String message, final AlertDialog.OnClickListener onClickListener) {
        if (enableAlert) {
            showInfoDialog(message, onClickListener);
        }
    }

    /**
     * Set when the connection arrives and cleared on disconnection. Callers check it for null
     * because the binding completes asynchronously.
     */
    private AudioTrackPlayerService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /** state: no frames showing; after delayTime the loading view and the app's listener follow it. */
    private void postFrameState(final boolean state, final long delayTime) {
        if (handler == null) {
            return;
        }
        // The runnable is never removed, so queued state changes run in post order and the last
        // one wins. enableProgressBar is read when it runs, not when it is posted.
        handler.postDelayed(() -> {
            int visibility = state && enableProgressBar ? View.VISIBLE : View.GONE;
            if (loadingView != null) {
                loadingView.setVisibility(visibility);
            }
            if (progressBarListener != null) {
                progressBarListener.onProgressBarVisible(visibility);
            }
        }, delayTime);
    }

    private void notifyVideoSize(final int width, final int height) {
    }

    private void centerVideo(final int width, final int height) {
        Log.info(TAG, "-- centerInParent(%d, %d) --", width, height);
        // Profile 2 supplies the stream size and orientation. With auto-rotate on, orientation 1
        // gives a portrait shape and any other value a landscape shape; with it off, the video is
        // always treated as portrait.
        MediaInfo ipfo = IPlayer.player().getProfile(2);
        orientation = ipfo.orientation;
        Log.info(TAG, "mOrientation=" + ipfo.orientation + ", mAutoRotate=" + autoRotate);
        final int videoWidth;
        final int videoHeight;
        if (autoRotate) {
            if (ipfo.orientation == 1) {
                videoWidth = Math.min(ipfo.width, ipfo.height);
                videoHeight = Math.max(ipfo.width, ipfo.height);
            } else {
                videoWidth = Math.max(ipfo.width, ipfo.height);
                videoHeight = Math.min(ipfo.width, ipfo.height);
            }
        } else {
            videoWidth = Math.min(ipfo.width, ipfo.height);
            videoHeight = Math.max(ipfo.width, ipfo.height);
        }
        // If any size is zero, the layout and the reported input size are left unchanged.
        if (width > 0 && height > 0 && videoWidth > 0 && videoHeight > 0) {
            // 动态计算视频的实时宽高
            final float scaled = videoHeight / (float) videoWidth;
            int finalWidth = width;
            int finalHeight = height;
            // Fits width first, otherwise height, rounding to the nearest pixel with .5 rounding
            // down. A 1920x1080 portrait stream in a 1080x2340 view gives 1080x1920; in a
            // 2400x1200 view the height limits it, giving 675x1200.
            final float scaledHeight = width * scaled;
            if ((int) scaledHeight > height) {
                final float scaledWidth = height / scaled;
                finalWidth = (int) scaledWidth;
                if (scaledWidth - finalWidth > 0.5) {
                    finalWidth++;
                }
            } else {
                finalHeight = (int) scaledHeight;
                if (scaledHeight - finalHeight > 0.5) {
                    finalHeight++;
                }
            }
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            layoutParams.width = finalWidth;
            layoutParams.height = finalHeight;
            // The centering rule stays on the params; fillParent leaves it set, which has no
            // effect at MATCH_PARENT.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            Log.info(TAG, "setLayoutParams(%d, %d)", layoutParams.width, layoutParams.height);
            videoView.setLayoutParams(layoutParams);
            notifyVideoSize(finalWidth, finalHeight);

            // virtual key coordinates use the view size
            AcsInput.setViewSize(layoutParams.width, layoutParams.height);
        }
    }

    /**
     * Uses the cached layout size for input mapping rather than a measured view size.
     */
    private void fillParent() {
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        Log.info(TAG, "setLayoutParams(%d, %d)", layoutParams.width, layoutParams.height);
        videoView.setLayoutParams(layoutParams);
        notifyVideoSize(layoutWidth, layoutHeight);

        // virtual key coordinates use the view size
        AcsInput.setViewSize(layoutWidth, layoutHeight);
    }

    /**
     * Stretching is chosen once from the preference in onViewCreated.
     */
    private void layoutVideo(final int width, final int height) {
        if (enableStretch) {
            fillParent();
        } else {
            centerVideo(width, height);
        }
    }

    private boolean hideSurfaceOnFirstFrame = false;

    /**
     * The surface stays visible until the next surface first-frame message hides it, so the switch
     * shows no blank gap. Layout reuses the cached size.
     */
    public void changeToTextureView() {
        Log.info(TAG, "--------changeToTextureView------------");
        hideSurfaceOnFirstFrame = true;
        videoView = textureView;
        videoView.setVisibility(View.VISIBLE);
        boolean amlogic = FilterManager.isMirrorDisabled();
        Log.info(TAG, "amlogic is " + amlogic);
        textureView.setAlpha(amlogic? 0f : 1f);
        videoView.setKeepScreenOn(true);
        if (null != player) {
            player.bindView(videoView);
        }
        if (videoView instanceof TextureView) {
            layoutVideo(layoutWidth, layoutHeight);
        }
    }

    /**
     * Sizes come from the root view at call time. When the view is already destroyed, the call
     * only logs a warning.
     */
    private void relayoutVideoView() {
        View view = getView();
        if (view != null) {
            layoutVideo(view.getWidth(), view.getHeight());
        } else {
            Log.warn(TAG, "getView() = " + view);
        }
    }

    private Bitmap pixelCopyBitmap = null;

    /**
     * A TextureView returns its frame at once. For a SurfaceView the returned bitmap is filled
     * asynchronously and is valid only once getPixelCopyFlag is true; if the capture is skipped,
     * the previous bitmap is returned.
     */
    public Bitmap getVideoBitmap() {
        Bitmap bitmap = null;
        if (videoView != null && videoView instanceof TextureView) {
            Log.info(TAG, "-------- TextureView -> getBitmap ------------");
            pixelCopyFlag = true;
            bitmap = ((TextureView) videoView).getBitmap();
            pixelCopyBitmap = bitmap;
        } else if (videoView != null && videoView instanceof SurfaceView) {
            Log.info(TAG, "-------- SurfaceView -> screenshotSystem ------------");
            pixelCopyFlag = false;
            captureSurface(((SurfaceView) videoView).getHolder().getSurface(),
                    videoView.getWidth(),
                    videoView.getHeight());
            Log.info(TAG, " screenshotSystem end");
            return pixelCopyBitmap;
        }
        return bitmap;
    }

    /**
     * Values are read in the next onViewCreated. apply updates the in-memory preferences at once
     * and writes to disk in the background.
     */
    public static void initialize(boolean autoRotate, boolean enableAlert, boolean enableStretch,
                                  boolean enableSoftInput, boolean enableProgressBar) {
        SharedPreferences.Editor editor = SdkCore.getPreferences().edit();
        editor.putBoolean(_activityAutoRotate, autoRotate);
        editor.putBoolean(_enableAlert, enableAlert);
        editor.putBoolean(_enableStretch, enableStretch);
        editor.putBoolean(_enableSoftInput, enableSoftInput);
        editor.putBoolean(_enableProgressBar, enableProgressBar);
        editor.apply();
    }

    public static boolean activityAutoRotate() {
        return SdkCore.getPreferences().getBoolean(_activityAutoRotate, false);
    }

    private static final String _activityAutoRotate = "activityAutoRotate";
    private static final String _enableAlert = "fragmentEnableAlert";
    private static final String _enableStretch = "fragmentEnableStretch";
    private static final String _enableSoftInput = "fragmentEnableSoftInput";
    private static final String _enableProgressBar = "fragmentEnableProgressBar";

    private static final int MSGID_UI_NETWORK = 1205;
    private static final int MSGID_UI_TIMEDISPLAY = 1207;
    private static final int MSGID_UI_PROFILE = 1208;
    private static final int MSGID_UI_PAUSE_DELAYED = 1211;
    private static final int MSGID_UI_SET_BRIGHTNESS = 1303;

    private static final int UIERR_PAUSE_TIMEOUT = 7000;
    private static final int MSGID_UI_POSTFRAME = 1221;
    private static final int UIERR_LOADING_TIMEOUT = 7001;
    private static final int MSGID_UI_FIRST_FRAME_SURFACEVIEW = 1220;

    private static final int MSGID_UI_KEYEVENT = 1215;
    private static final int MSGID_UI_TOUCHEVENT = 1216;

    private static final int MSGID_UI_EXIT = 1200;

    /**
     * Loading timeout in milliseconds.
     */
    private static final int TIMEOUT_LOADING = 10000;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only for the in-process binder of AudioTrackPlayerService. The
            // service is registered as a media filter; onDetach clears the filters.
            AudioTrackPlayerService.LocalBinder binder = (AudioTrackPlayerService.LocalBinder) service;

            audioService = binder.getService();
            Log.info(TAG, "-- onServiceConnected --");
            AcsPlayerService.getInstance().addMediaFilter(audioService);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.info(TAG, "-- onServiceDisconnected --");
            serviceBound = false;
            audioService = null;
        }
    };

    private void captureSurface(Surface surface, int width, int height) {
        try {
            if (surface != null && surface.isValid()) {
                // PixelCopy delivers its result on this handler's thread
                if (handler == null) {
                    Log.error(TAG, "[screenshotSystem] mHandler is null, cannot proceed with PixelCopy request.");
                    return;
                }

                // The bitmap must have a positive size; PixelCopy scales the surface content to
                // fit it.
                if (width <= 0 || height <= 0) {
                    Log.error(TAG, "[screenshotSystem] Invalid width or height for bitmap creation.");
                    return;
                }

                // A new RGB_565 bitmap replaces the previous one before the copy starts, so
                // readers may see it while it is still unfilled.
                pixelCopyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                if (pixelCopyBitmap == null) {
                    Log.error(TAG, "[screenshotSystem] Failed to create Bitmap.");
                    return;
                }

                Log.info(TAG, "-------- screenshotSystem start------------");
                PixelCopy.request(surface, pixelCopyBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        Log.info(TAG, "onPixelCopyFinished copyResult = " + copyResult);
                        // The flag is set only on success; a failed copy leaves it as it was.
                        if (copyResult == PixelCopy.SUCCESS) {
                            pixelCopyFlag = true;
                            Log.info(TAG, "onPixelCopyFinished SUCCESS");
                            if (ProfileConfig.isRenderSupportDetectPending()) {
                                ProfileConfig.setRenderSupportDetected();
                            }
                        } else {
                            Log.info(TAG, "onPixelCopyFinished FAILED");
                        }
                    }
                }, handler);
            } else {
                Log.error(TAG, "[screenshotSystem] Surface is null or invalid, cannot proceed with screenshot.");
            }
        } catch (Exception e) {
            Log.error(TAG, "[screenshotSystem] An error occurred while taking the screenshot: " + e.getMessage(),
                    e);
        }
    }

    private void setScreenBrightness(Object obj) {
        try {
            int brightnessValue = (int) obj;
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Maps 0 to 255 onto 0.0 to 1.0; for example 128 becomes about 0.502. Non-Integer
            // objects or a missing activity are caught and logged.
            layoutParams.screenBrightness = brightnessValue / 255f;
            window.setAttributes(layoutParams);
        } catch (Throwable e) {
            Log.error(TAG, e.toString());
        }
    }

    public boolean getPixelCopyFlag() {
        return pixelCopyFlag;
    }
    public Bitmap getPixelCopyBitmap() {
        return pixelCopyBitmap;
    }

    public ImageView getShieldImg() {
        return shieldImg;
    }
    public void setOpenGallery(boolean flag) {openGallery = flag;}

    /**
     * Re-enables the loading timeout check and stops audio flushing; hidePlayer does the reverse,
     * with both audio calls skipped until the service connects.
     */
    public void showPlayer() {
        Log.info(TAG, "showPlayer");
        if (getView() != null) getView().setVisibility(View.VISIBLE);
        checkFrameTimeout = true;
        if (audioService != null) audioService.stopFlushing();
    }

    public void hidePlayer() {
        Log.info(TAG, "hidePlayer");
        if (getView() != null) getView().setVisibility(View.GONE);
        checkFrameTimeout = false;
        if (audioService != null) audioService.startFlushing();
    }

    /**
     * Passing null throws when the Boolean is unboxed.
     */
    public void setCheckFrameTimeout(Boolean flag) {checkFrameTimeout = flag;}
}
