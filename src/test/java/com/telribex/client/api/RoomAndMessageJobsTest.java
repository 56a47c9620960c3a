/*
 * Tests the jobs for users and rights, messages, clipboard, watermark and fold state. App calls
 * are checked through the JSON of the last nativeExtend2 call, or through recorded room calls.
 * Cloud messages are injected as engine status 11 via cloudSends, and their arrival is awaited in
 * the recorder of app callbacks. Each test gets a fresh session and recorder from
 * TestSession.start. stopSession stops the client, waits until it no longer plays and the engine
 * session is gone, then drains the player's thread.
 */
package com.telribex.client.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.android.R;
import com.cylara.acsdk.widget.PlayerFragment;
import com.telribex.client.player.TelriBexPlayerActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Users and rights, messages, clipboard, watermark and fold jobs: what an app's call sends
 * through the running session, and what the cloud's messages (status 11) reach.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomAndMessageJobsTest {

    /**
     * Callbacks reaching the app in this test's session; tests poll it with has and hasPrefix
     * because delivery is asynchronous.
     */
    private TestSession.Recorder recorder;

    @Before
    public void startSession() throws Exception {
        recorder = TestSession.start();
    }

    @After
    public void stopSession() {
        TelriBexClient.stop();
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
        // The player's thread finishes the stop (its UI messages too) before the next test starts.
        TestSession.idlePlayer();
    }

    /**
     * Delegates to CloudAppJobsTest so both classes parse the latest nativeExtend2 call the same
     * way.
     */
    static JSONObject lastExtend() throws Exception {
        return CloudAppJobsTest.lastExtend();
    }

    static void cloudSends(JSONObject message) {
        // The message goes in as status 11 with argument 0, the route the cloud's messages take in
        // these tests.
        ShadowAcsPlayer.status(11, 0, message.toString());
    }

    @Test
    public void rightsAddCancelAndAuditGoToTheCloudWithTheirRightAndTargets() throws Exception {
        TelriBexClient.rightsAdd("control", "token-2", "token-3");
        JSONObject add = lastExtend();
        assertEquals("rightsAdd", add.getString("action"));
        assertEquals("control", add.getString("rights"));
        // The varargs targets become a JSON array in the order they were passed.
        assertEquals(new JSONArray().put("token-2").put("token-3").toString(), add.getJSONArray("targets").toString());

        TelriBexClient.rightsCancel("control", "token-2");
        JSONObject cancel = lastExtend();
        assertEquals("rightsCancel", cancel.getString("action"));
        assertEquals("token-2", cancel.getJSONArray("targets").getString(0));

        // An audit sends the right, the result, the int reason and the extra text as separate
        // fields.
        TelriBexClient.rightsAudit("control", "agree", 2, "x");
        JSONObject audit = lastExtend();
        assertEquals("rightsAudit", audit.getString("action"));
        assertEquals("control", audit.getString("rights"));
        assertEquals("agree", audit.getString("result"));
        assertEquals(2, audit.getInt("reason"));
        assertEquals("x", audit.getString("extra"));
    }

    @Test
    public void rightsApplyAsksForControlOnlyWhileTheRoomHasNotGivenIt() throws Exception {
        // The activity is opened before the user info is read and before the room update arrives.
        TestSession.openActivity();
        String uid = new JSONObject(TelriBexClient.getUserInfo()).getString("uid");
        assertEquals(TestSession.USER, uid);

        AcsInputEx.setControllable(true);
        TelriBexClient.rightsApply("control", "acc", "please");
        // While the room allows control, rightsApply makes no nativeRoomAcquireCtrl call.
        assertTrue(ShadowAcsPlayer.calls("nativeRoomAcquireCtrl").isEmpty());

        // A member entry for this uid with control permission 0 is what takes control away.
        JSONObject member = new JSONObject().put("uid", uid).put("permissions", new JSONObject().put("control", 0));
        cloudSends(new JSONObject().put("action", "roomUpdateInfo").put("members", new JSONArray().put(member)));
        // The job ends with the room info at the app (after the player screen's slot message).
        TestSession.await(() -> recorder.hasPrefix("onSlotsInfo:"));
        // Control is checked only after onSlotsInfo reaches the app, so the room update has been
        // applied. The next apply then makes exactly one acquire call.
        assertFalse(AcsInputEx.isControllable());
        TelriBexClient.rightsApply("control", "acc", "please");
        assertEquals(1, ShadowAcsPlayer.calls("nativeRoomAcquireCtrl").size());
    }

    @Test
    public void kickGrantAndAdminRelayReachTheEngineWithTheirMembers() {
        TelriBexClient.kickUsers(2, 3);
        // Kicked members arrive as an int array in call order, and a single grant arrives as a
        // one-element array.
        assertArrayEquals(new int[]{2, 3}, (int[]) ShadowAcsPlayer.calls("nativeRoomKickOut").get(0)[0]);
        TelriBexClient.grantCtrl(4);
        assertArrayEquals(new int[]{4}, (int[]) ShadowAcsPlayer.calls("nativeRoomGrantCtrl").get(0)[0]);
        TelriBexClient.adminRelay(true);
        assertEquals(true, ShadowAcsPlayer.calls("nativeRoomTransferAdmin").get(0)[0]);
    }

    @Test
    public void extMessagesGoToTheCloudAppAndItsOwnMessagesReachTheApp() throws Exception {
        TestSession.openActivity();
        TelriBexClient.sendExtMessageToCloud("hello");
        JSONObject sent = lastExtend();
        assertEquals("_sdk2cloudapp", sent.getString("action"));
        assertEquals("hello", sent.getString("message"));
        // With a second argument ("box-1"), the message field still carries the text exactly as
        // passed.
        TelriBexClient.sendExtMessageToCloud("{\"k\":1}", "box-1");
        assertEquals("{\"k\":1}", lastExtend().getString("message"));

        // The cloud app's own messages: plain text, or JSON that names no SDK function.
        cloudSends(new JSONObject().put("action", "cloudapp2sdk").put("message", "game over"));
        cloudSends(new JSONObject().put("action", "cloudapp2sdk").put("message", "{\"score\":3}"));
        // A phone580ExtendMessage is delivered as its data object serialized to a string, so
        // {"n":5} arrives as text.
        cloudSends(new JSONObject().put("action", "phone580ExtendMessage").put("data", new JSONObject().put("n", 5)));
        TestSession.await(() -> recorder.has("onExtMessageReceived:game over"));
        TestSession.await(() -> recorder.has("onExtMessageReceived:{\"score\":3}"));
        TestSession.await(() -> recorder.has("onExtMessageReceived:{\"n\":5}"));
    }

    @Test
    public void startPkgRebootAndFoldStateAreSentAsActions() throws Exception {
        TelriBexClient.startPkg("com.demo");
        JSONObject start = lastExtend();
        assertEquals("_cp_startGame", start.getString("action"));
        assertEquals("com.demo", start.getString("pkg"));
        TelriBexClient.startPkg("");
        // An empty package name leaves the pkg field out of the action altogether.
        assertFalse("an empty package name is left out", lastExtend().has("pkg"));

        TelriBexClient.reboot();
        assertEquals("reboot", lastExtend().getString("action"));

        TelriBexClient.updateFoldState(1080, 2160, 0, "expanded");
        JSONObject fold = lastExtend();
        assertEquals("updateFoldState", fold.getString("action"));
        // The fold action carries the height (2160) and the fold state name as passed.
        assertEquals(2160, fold.getInt("height"));
        assertEquals("expanded", fold.getString("foldState"));
    }

    @Test
    public void theClipboardIsSyncedBothWaysOnceEnabled() throws Exception {
        TestSession.openActivity();
        TelriBexClient.enableClipBoard(true);
        // The helper starts watching 600 ms after the player resumes, on the player's thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // Idling 700 ms covers the 600 ms start delay on the main looper; the player's thread then
        // has to be drained as well.
        TestSession.idlePlayer();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("t", "local text"));
        // Polls because the local clip reaches the cloud only once the watcher has seen the
        // change.
        TestSession.await(() -> ShadowAcsPlayer.calls("nativeExtend2").stream()
                .anyMatch(a -> ((String) a[0]).contains("_extraMessage")));
        JSONObject sent = lastExtend();
        assertEquals("_extraMessage", sent.getString("action"));
        assertEquals("local text", sent.getJSONObject("data").getString("clipboard"));

        // The count is taken before the cloud's text arrives. Afterwards, unchanged counts show
        // that text set from the cloud is not echoed back.
        int before = ShadowAcsPlayer.calls("nativeExtend2").size();
        cloudSends(new JSONObject().put("action", "extraMessage")
                .put("data", new JSONObject().put("clipboard", "cloud text")));
        TestSession.await(() -> clipboard.getPrimaryClip() != null
                && "cloud text".contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText()));
        TestSession.idlePlayer();
        assertEquals("text from the cloud is not sent back", before, ShadowAcsPlayer.calls("nativeExtend2").size());
        TelriBexClient.enableClipBoard(false);
    }

    @Test
    public void theWaterMarkIsShownOnThePlayerAgainAfterAClear() {
        // The watermark is cleared first, so the activity opens with it gone.
        TelriBexClient.setWaterMark(null, null, 0);
        try {
            ActivityController<TelriBexPlayerActivity> controller = TestSession.openActivity();
            View mark = controller.get().findViewById(R.id.tvWaterMark);
            assertEquals(View.GONE, mark.getVisibility());
            TelriBexClient.setWaterMark("user-1 mark", "#80FFFFFF", 16);
            ((PlayerFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragment_player)).updateWaterMark();
            assertEquals(View.VISIBLE, mark.getVisibility());
            assertEquals("WatermarkDrawable", mark.getBackground().getClass().getSimpleName());
        } finally {
            // The watermark is cleared in finally, so later tests never open the player with a
            // mark.
            TelriBexClient.setWaterMark(null, null, 0);
        }
    }
}
