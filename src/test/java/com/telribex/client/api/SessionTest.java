/*
 * Runs player sessions end to end through TelriBexClient's static API under Robolectric.
 * ShadowAcsPlayer stands in for the engine, and the tests read back its recorded native calls and
 * its current session bundle. Each test builds its session with the TestSession helpers (init,
 * start, openActivity) and watches it through a Recorder's callback events. The @After hook stops
 * whatever session is left, because the client's state is static and lasts from test to test.
 * Reconnect tests drive two loopers: the messenger's handler thread, which gets what reconnect
 * posts, and the main looper, where the delayed relaunch runs. Permission and cloud-message tests
 * feed in Android's answers and the engine's status reports by hand.
 */
package com.telribex.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.core.ShadowAcsConfig;
import com.cylara.acsdk.widget.PermissionActivity;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.BSLog;
import com.telribex.client.bean.AppOperateResponse;
import com.telribex.client.bean.VolumeDTO;
import com.telribex.client.player.AcsPlayerService;
import com.telribex.client.player.TelriBexPlayerActivity;

import app.telribex.TelriBexMessenger;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import prefs.SdkCore;

/** The session jobs, from TelriBexClient as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void stopSession() {
        TelriBexClient.stop();
        // Waits for both the client's flag and the shadow's session to clear, so the next test
        // does not start while this session is still ending.
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
    }

    @Test
    public void startWithTheSdkScreenOpensThePlayerAndStopClosesIt() throws Exception {
        TestSession.Recorder recorder = TestSession.start();
        // Exactly one launch reached the engine, so start launched once and did not retry.
        assertEquals(1, ShadowAcsPlayer.calls("nativeLaunch").size());
        assertTrue(recorder.has("onStreamStarted"));

        // Consumes the intent the SDK started for its own screen; a test that never calls this
        // leaves that intent unread.
        ActivityController<TelriBexPlayerActivity> controller = TestSession.openActivity();
        PlayerFragment fragment = (PlayerFragment) controller.get().getFragmentManager()
                .findFragmentById(com.cylara.acsdk.android.R.id.fragment_player);
        // The SDK's screen hosts a fragment wired to the same AcsPlayerService singleton the
        // session runs on.
        assertSame(AcsPlayerService.getInstance(), fragment.getPlayer());

        TelriBexClient.stop();
        // Stop first reports onUserExit. The screen then stays open behind a dialog until the
        // positive button is clicked and the main looper runs.
        TestSession.await(() -> recorder.has("onUserExit"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSession.idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void startWithTheAppsOwnFragmentOpensNoSdkScreenAndShowsItsLoadingTextUntilFramesShow() throws Exception {
        TestSession.Recorder recorder = TestSession.init();
        // Fragment options are set before the fragment is created, since the fragment is built
        // right after with these flags in force.
        PlayerFragment.initialize(true, false, false, false, true);
        Activity host = Robolectric.setupActivity(Activity.class);
        // The audio service binder is registered before the fragment is attached, as openActivity
        // does for the SDK's screen.
        TestSession.bindableAudioService();
        PlayerFragment fragment = new PlayerFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The fragment is bound before start, so the session uses the app's fragment instead of
        // starting TelriBexPlayerActivity.
        TelriBexClient.bindFragment(fragment);
        List<Integer> loading = new ArrayList<>();
        // The listener gets each visibility value the loading text takes, so the test can wait for
        // GONE without polling the view.
        fragment.setProgressBar("Loading...", loading::add);

        TestSession.start(fragment, TestSession.bundle(9000), recorder);

        // An app-supplied fragment marks the launched session with customize set to true.
        assertTrue(ShadowAcsPlayer.session().getBoolean("customize"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertSame(AcsPlayerService.getInstance(), fragment.getPlayer());
        View text = fragment.getView().findViewById(R.id.tvLoading);
        // The clock moves a full second and the text is still visible, because no frame has been
        // decoded yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, text.getVisibility());
        // The decoder shows frames: the loading text goes and the app's listener hears it.
        AcsPlayerService.getInstance().onBufferingChanged(true);
        // Each try moves the main clock 100 ms, since await alone only idles and Robolectric's
        // clock stands still there; delayed UI updates need the clock to pass.
        TestSession.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return loading.contains(View.GONE);
        });
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    public void startEmptiesTheRemoteFileFolderSubfoldersIncluded() throws Exception {
        // The folder sits beside filesDir, in the app's data directory, not inside it.
        File nested = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(),
                "remoteFile/a/b");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "f.txt").createNewFile());

        TestSession.start();

        // With remoteFile/a/b/f.txt made beforehand, start removes remoteFile/a and everything
        // below it but keeps remoteFile itself as an empty directory.
        assertFalse(nested.getParentFile().exists());
        assertTrue(nested.getParentFile().getParentFile().isDirectory());
    }

    @Test
    public void aBundleWithoutAddressEndsInTheErrorCallback() throws Exception {
        TestSession.Recorder recorder = TestSession.init();
        Bundle bundle = TestSession.bundle(9000);
        bundle.remove("address");

        // A null fragment selects the SDK's own screen; the failure comes through the callback,
        // not as an exception.
        TelriBexClient.start(null, bundle);

        TestSession.await(() -> recorder.hasPrefix("onFailure"));
        // The failure is the first recorded event, so nothing was reported before the address
        // check failed.
        assertEquals("onFailure:100001,Invalid parameters", recorder.events.get(0));
        assertFalse(TelriBexClient.isPlaying());
    }

    @Test
    public void aSecondInitReplacesThePlayerCallbackAndUnsetRemovesIt() throws Exception {
        TestSession.Recorder first = TestSession.init();
        TestSession.Recorder second = TestSession.init();
        // The first recorder receives nothing, so init replaces the earlier player callback rather
        // than adding a second one.
        TestSession.start(null, TestSession.bundle(9000), second);
        assertTrue(first.events.isEmpty());

        TestSession.Recorder third = new TestSession.Recorder();
        TelriBexClient.setPlayerCallback(third);
        // Unset with the callback now in place removes it. Setting second again restores the
        // recorder that the assertion below waits on.
        TelriBexClient.unsetPlayerCallback(third);
        TelriBexClient.setPlayerCallback(second);
        TelriBexClient.stop();
        TestSession.await(() -> second.has("onUserExit"));
        // third was set and then unset before stop, so it must have heard none of the exit events.
        assertTrue(third.events.isEmpty());
    }

    @Test
    public void aSecondInitSetsUpNothingAgain() {
        TestSession.init();
        // What the first init set up: the engine's root path, the file logger, the defaults.
        ShadowAcsConfig.put(0, "rootpath", "set-up-once");
        Object logger = ReflectionHelpers.getStaticField(BSLog.class, "logger");
        TelriBexClient.setAppBackgroundTimeout(30);

        TestSession.init();

        assertEquals("set-up-once", ShadowAcsConfig.config(0, "rootpath"));
        assertSame(logger, ReflectionHelpers.getStaticField(BSLog.class, "logger"));
        // The timeout argument is in minutes: 30 is stored as 30 * 60 * 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000, SdkCore.getIntPref("appIdleTimeout", 0));
    }

    /** Stops the session and waits until the engine reported it ended; clears the records. */
    private static void stopAndClear(TestSession.Recorder recorder) {
        TelriBexClient.stop();
        // Waits for onUserExit and for the client to stop playing, so the clear below does not
        // race a late stop event.
        TestSession.await(() -> recorder.has("onUserExit") && !TelriBexClient.isPlaying());
        recorder.events.clear();
        // The shadow's calls are reset too, so later checks of nativeLaunch count only a relaunch.
        ShadowAcsPlayer.reset();
    }

    /** The messenger's own thread, which handles what reconnect posts to it. */
    private static Looper messengerLooper() {
        // The handler is private, so it is read by reflection. Tests idle its looper so that what
        // reconnect posted runs before the main clock is moved.
        Handler handler = ReflectionHelpers.getField(TelriBexMessenger.getInstance(), "msgHandler");
        return handler.getLooper();
    }

    @Test
    public void stopAndReconnectLaunchTheStartBundleAgainOneSecondLater() throws Exception {
        TestSession.Recorder recorder = TestSession.start();
        TestSession.openActivity();

        // As the SDK itself does after probing the decoder: stop, then reconnect at once.
        TelriBexClient.stop();
        // Reconnect returns true here because the bundle from start is still kept.
        assertTrue(TelriBexClient.reconnect());
        shadowOf(messengerLooper()).idle();
        // The one-second delay is counted from this moment, after the messenger has run the posted
        // reconnect.
        long reconnected = SystemClock.uptimeMillis();
        TestSession.await(() -> recorder.has("onUserExit") && !TelriBexClient.isPlaying());
        recorder.events.clear();
        ShadowAcsPlayer.reset();
        // The screen's frames move the clock a little too; 900 ms after the reconnect nothing has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(reconnected + 900 - SystemClock.uptimeMillis()));
        assertTrue(ShadowAcsPlayer.calls("nativeLaunch").isEmpty());

        // The next 100 ms reaches the full second, when the relaunch is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TestSession.await(() -> recorder.has("onSuccess"));
        // The relaunch reuses the start method and the user from the original start bundle.
        assertEquals("start", ShadowAcsPlayer.session().getString("method"));
        assertEquals(TestSession.USER, ShadowAcsPlayer.session().getString("userId"));
    }

    @Test
    public void reconnectWithABundleLaunchesItMergedIntoTheStartBundle() throws Exception {
        TestSession.Recorder recorder = TestSession.start();
        stopAndClear(recorder);
        Bundle change = new Bundle();
        change.putInt("aport", 9001);

        // The bundle passed here is merged over the kept start bundle, not used alone.
        TelriBexClient.reconnect(change);
        shadowOf(messengerLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TestSession.await(() -> recorder.has("onSuccess"));
        // aport comes from the change (9001 over 9000), while the token t-1 is kept from the start
        // bundle.
        assertEquals(9001, ShadowAcsPlayer.session().getInt("aport"));
        assertEquals("t-1", ShadowAcsPlayer.session().getString("token"));
    }

    @Test
    public void reconnectLaunchesNothingWithoutAKeptBundleOrWhenStoppedWithinTheSecond() throws Exception {
        TestSession.Recorder recorder = TestSession.start();
        stopAndClear(recorder);
        // Without a kept bundle, reconnect has nothing to relaunch.
        TelriBexClient.clearBundle();

        TelriBexClient.reconnect();
        shadowOf(messengerLooper()).idle();
        // Two seconds is well past the one-second relaunch delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowAcsPlayer.calls("nativeLaunch").isEmpty());

        // A kept bundle, but the app stops before the relaunch is due.
        TelriBexClient.setBundle(TestSession.bundle(9000));
        TelriBexClient.reconnect();
        shadowOf(messengerLooper()).idle();
        // A stop before the second has passed cancels the pending relaunch.
        TelriBexClient.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Runs anything due on the player's thread, so a relaunch queued there would also have
        // shown up as a launch.
        TestSession.idlePlayer();
        assertTrue(ShadowAcsPlayer.calls("nativeLaunch").isEmpty());
    }

    /** Builds the PermissionActivity the SDK started, as Android would; it asks for the storage permissions. */
    private static PermissionActivity permissionActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The next started activity must be the permission request; the helper fails the test
        // otherwise.
        assertTrue("no permission request", intent != null
                && PermissionActivity.class.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    /** The system's answer to the activity's last permission request, as Android delivers it. */
    private static void answer(PermissionActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all with the same value, as a single dialog answer
        // would give.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // A grant is also recorded on the shadow application, so later permission checks agree
            // with the result delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // The result is delivered directly to the activity, and the idle that follows runs
        // whatever it posted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        TestSession.idle();
    }

    /** A start bundle plus the room the app was given to join: its secret key, session and access token. */
    private static Bundle joinBundle() throws Exception {
        Bundle bundle = TestSession.bundle(9000);
        bundle.putString("s", "room-key");
        bundle.putString("t", "room-session");
        bundle.putString("a", "access-token");
        return bundle;
    }

    @Test
    public void joinCloudAppJoinsAsSlaveOnceStorageAccessIsGranted() throws Exception {
        TestSession.Recorder recorder = TestSession.init();

        // joinCloudApp returns true before any permission answer, so true means the request
        // started, not that the join succeeded.
        assertTrue(TelriBexClient.joinCloudApp(null, joinBundle()));
        PermissionActivity activity = permissionActivity();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(ShadowAcsPlayer.calls("nativeLaunch").isEmpty());

        answer(activity, PackageManager.PERMISSION_GRANTED);
        TestSession.await(() -> recorder.has("onSuccess"));
        assertTrue(recorder.has("onPermissionGranted"));
        // The join launch uses the join method as the slave client, and the room session is taken
        // from the bundle's "t" entry.
        assertEquals("join", ShadowAcsPlayer.session().getString("method"));
        assertEquals("slave", ShadowAcsPlayer.session().getString("clientId"));
        assertEquals("room-session", ShadowAcsPlayer.session().getString("roomSession"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void joinCloudAppLaunchesNothingWhenStorageAccessIsDenied() throws Exception {
        TestSession.Recorder recorder = TestSession.init();
        TelriBexClient.joinCloudApp(null, joinBundle());
        PermissionActivity activity = permissionActivity();

        // Denial leads to a tip dialog, not straight to onPermissionDenied; the callback only
        // follows cancel.
        answer(activity, PackageManager.PERMISSION_DENIED);
        // The SDK's tip dialog: cancel gives up.
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSession.idle();

        assertTrue(recorder.has("onPermissionDenied"));
        assertFalse(recorder.has("onPermissionGranted"));
        // Giving up also shows the SDK's rejection text as a toast.
        assertEquals(activity.getString(com.cylara.acsdk.android.R.string.reject_permission),
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowAcsPlayer.calls("nativeLaunch").isEmpty());
    }

    /** A reply from a cloud app, delivered by the engine as a cloud message (status 11). */
    private static void cloudSends(String funcName, String key, JSONObject data) throws Exception {
        // The key selects the format. "params" gets a JSON string wrapping error_code "0",
        // error_msg and result_data; any other key carries data as a nested object. So CA_loadApp
        // sends a string, and volumeControl sends {"volumeIndex":4}.
        JSONObject message = new JSONObject().put("funcName", funcName).put(key, "params".equals(key)
                ? new JSONObject().put("error_code", "0").put("error_msg", "ok").put("result_data", data).toString()
                : data);
        // Status 11 with action cloudapp2sdk, the message nested as a string, is how the engine
        // delivers a cloud reply.
        ShadowAcsPlayer.status(11, 0, new JSONObject().put("action", "cloudapp2sdk")
                .put("message", message.toString()).toString());
    }

    @Test
    public void cloudEventsReachTheRegisteredAppAndSysCallbacksOnly() throws Exception {
        TestSession.start();
        TestSession.openActivity();
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        TelriBexClient.Callback.AppCallback app = new TelriBexClient.Callback.AppCallback() {
            @Override public void onLoadApp(AppOperateResponse<String> r) { got.add("app:" + r.getData()); }
        };
        TelriBexClient.Callback.AppCallback unsetApp = new TelriBexClient.Callback.AppCallback() {
            @Override public void onLoadApp(AppOperateResponse<String> r) { got.add("unset app"); }
        };
        TelriBexClient.Callback.SysCallBack sys = new TelriBexClient.Callback.SysCallBack() {
            @Override public void onVolumeControl(AppOperateResponse<VolumeDTO> r) { got.add("sys:" + r.getData().getVolumeIndex()); }
        };
        TelriBexClient.Callback.SysCallBack unsetSys = new TelriBexClient.Callback.SysCallBack() {
            @Override public void onVolumeControl(AppOperateResponse<VolumeDTO> r) { got.add("unset sys"); }
        };
        // Each kind is set twice and the second is then unset. The first still hears its events,
        // so a later set does not drop an earlier callback, and unset removes just the one passed.
        TelriBexClient.setAppCallback(app);
        TelriBexClient.setAppCallback(unsetApp);
        TelriBexClient.setSysCallback(sys);
        TelriBexClient.setSysCallback(unsetSys);
        TelriBexClient.unsetAppCallback(unsetApp);
        TelriBexClient.unsetSysCallback(unsetSys);
        try {
            cloudSends("CA_loadApp", "params", new JSONObject().put("packageName", "com.demo"));
            cloudSends("volumeControl", "paramsJson", new JSONObject().put("volumeIndex", 4));
            // Waits for both deliveries, which may arrive off the test thread, hence the
            // synchronized list.
            TestSession.await(() -> got.size() >= 2);
            // The app event comes first in send order, and neither unset callback recorded
            // anything.
            assertEquals("[app:com.demo, sys:4]", got.toString());
        } finally {
            TelriBexClient.unsetAppCallback(app);
            TelriBexClient.unsetSysCallback(sys);
        }
    }
}
