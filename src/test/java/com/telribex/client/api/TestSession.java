package com.telribex.client.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppContext;
import com.telribex.client.player.TelriBexPlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A session as an app makes one, for tests: {@link #init()} gives TelriBexClient this test's
 * application and a {@link Recorder} as its player callback; {@link #start()} starts with an
 * address on 127.0.0.1 and waits for launched (status 5) and first frame (15, onSuccess);
 * {@link #openActivity()} then builds the TelriBexPlayerActivity the SDK started, as Android
 * would. What reached the engine: {@link ShadowAcsPlayer#calls()}.
 */
public final class TestSession {

    /** Callback events as "name" or "name:arg", in order. */
    public static final class Recorder implements TelriBexClient.Callback {
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override public void onSuccess() { events.add("onSuccess"); }
        @Override public void onFailure(int code, String message) { events.add("onFailure:" + code + "," + message); }
        @Override public void onTerminated() { events.add("onTerminated"); }
        @Override public void onUserExit() { events.add("onUserExit"); }
        @Override public void onStreamStarted() { events.add("onStreamStarted"); }
        @Override public void onFirstFrame() { events.add("onFirstFrame"); }
        @Override public void onExtMessageReceived(Activity activity, String data) { events.add("onExtMessageReceived:" + data); }
        @Override public void onSlotsInfo(String info) { events.add("onSlotsInfo:" + info); }
        @Override public void onPermissionGranted(String[] permissions) { events.add("onPermissionGranted"); }
        @Override public void onPermissionDenied(String[] permissions) { events.add("onPermissionDenied"); }

        public boolean has(String event) {
            synchronized (events) {
                return events.contains(event);
            }
        }

        public boolean hasPrefix(String prefix) {
            synchronized (events) {
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    public static final String USER = "user-1";

    private TestSession() {
    }

    /**
     * TelriBexClient.init with a fresh Recorder. The SDK sets itself up once per class loader
     * (Robolectric keeps one across tests), so this test's application is handed on first.
     */
    public static Recorder init() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.initialize(app);
        ShadowAcsPlayer.reset();
        Recorder recorder = new Recorder();
        TelriBexClient.init(app, recorder);
        return recorder;
    }

    /** A start bundle from TelriBexClient.createBundle for a cloud device at 127.0.0.1:port. */
    public static Bundle bundle(int port) throws Exception {
        JSONObject endpoint = new JSONObject().put("address", "127.0.0.1").put("aport", port);
        JSONObject resp = new JSONObject().put("token", "t-1")
                .put("data", new JSONObject().put("external", endpoint).put("internal", endpoint));
        return TelriBexClient.createBundle(USER, resp);
    }

    /** init, then start with the SDK's screen; returns when onSuccess arrived. */
    public static Recorder start() throws Exception {
        Recorder recorder = init();
        start(null, bundle(9000), recorder);
        return recorder;
    }

    public static void start(PlayerFragment fragment, Bundle bundle, Recorder recorder) {
        TelriBexClient.start(fragment, bundle);
        await(() -> recorder.has("onSuccess"));
    }

    /** Builds, creates, starts and resumes the activity from the intent the SDK started. */
    public static ActivityController<TelriBexPlayerActivity> openActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("the SDK started no activity", intent != null
                && TelriBexPlayerActivity.class.getName().equals(intent.getComponent().getClassName()));
        bindableAudioService();
        ActivityController<TelriBexPlayerActivity> controller =
                Robolectric.buildActivity(TelriBexPlayerActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Android creates a bound service and hands its binder on; Robolectric needs to be given it. */
    public static void bindableAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AudioTrackPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.setupService(AudioTrackPlayerService.class).onBind(intent));
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the player's own thread run what is due on its queue (e.g. a delayed task that an
     * idleFor made due), then idles the main looper.
     */
    public static void idlePlayer() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("AcsPlayerDaemon".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        idle();
    }

    /** Idles the main looper until the condition holds (the player's own thread runs meanwhile); fails after 30 s or more. */
    public static void await(BooleanSupplier condition) {
        // Robolectric's clock stands still here, so the bound is a count of 5 ms sleeps (generous: a loaded machine is slow).
        for (int tries = 0; ; tries++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", tries < 6000);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
