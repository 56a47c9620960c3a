/*
 * Checks that the player screen reports its fold state to the cloud as "updateFoldState" JSON
 * messages, and that nothing is reported before the fold monitor runs. Each test hosts a
 * PlayerFragment in a Robolectric activity. It pushes window layouts through the shared tracker
 * and screen sizes through resource qualifiers. It then reads what the transfer driver or the
 * extend channel received through foldMessages. tearDown undoes the static client, monitor, layout
 * and player-type state so that no test sees another's setup.
 */
package com.telribex.client.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.widget.PlayerFragment;
import com.huawei.kp.ShadowKPCloudTransferDriver;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TestSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fold.FoldableStateManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Fold state of the app's own player screen, from a session started with its PlayerFragment. */
@RunWith(RobolectricTestRunner.class)
public class FoldStateCloudTest {
    /**
     * Layouts set on this tracker are what the fold monitor reads in the first test, so tearDown
     * sets it back to a layout with no features.
     */
    private final WindowInfoTracker tracker = WindowInfoTracker.getOrCreate(RuntimeEnvironment.getApplication());

    /**
     * Stops the session before the monitor, then clears the layout and puts the player type back
     * to 0, the value the first test changes to 2.
     */
    @After
    public void tearDown() {
        TelriBexClient.stop();
        TestSession.idle();
        FoldableStateManager.getInstance().stopMonitor();
        tracker.setWindowLayoutInfo(layout());
        TelriBexClient.setPlayerType(0);
    }

    /**
     * Wraps the features in a fresh list; called with no arguments it gives a layout without any
     * folding feature, used both for the folded screen and for the reset in tearDown.
     */
    private static WindowLayoutInfo layout(DisplayFeature... features) {
        return new WindowLayoutInfo(new ArrayList<>(Arrays.asList(features)));
    }

    /**
     * The audio service is made bindable before the fragment is added, and commitNow attaches it
     * synchronously, so the fragment is already in place when bindFragment hands it to the client.
     */
    private static PlayerFragment hostFragment() {
        Activity host = Robolectric.setupActivity(Activity.class);
        TestSession.bindableAudioService();
        PlayerFragment fragment = new PlayerFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        TelriBexClient.bindFragment(fragment);
        return fragment;
    }

    /** "state WxH" of each updateFoldState the cloud got, in order. */
    private static List<String> foldMessages(List<String> sent) {
        List<String> out = new ArrayList<>();
        try {
            // Iterates over a copy so that messages appended while the loop runs cannot disturb
            // it.
            for (String message : List.copyOf(sent)) {
                JSONObject json = new JSONObject(message);
                // optString yields "" when there is no action, so such messages are skipped;
                // {"action":"updateFoldState","foldState":"expanded","width":900,"height":1200}
                // becomes "expanded 900x1200".
                if ("updateFoldState".equals(json.optString("action"))) {
                    out.add(json.getString("foldState") + " " + json.getInt("width") + "x" + json.getInt("height"));
                }
            }
        } catch (JSONException e) {
            // A message that is not JSON fails the test here rather than being skipped.
            throw new AssertionError(e);
        }
        return out;
    }

    @Test
    public void theHmtpSessionSendsUnfoldingAsExpandedAndFoldingAsFolded() throws Exception {
        TestSession.init();
        ShadowKPCloudTransferDriver.reset();
        TelriBexClient.setPlayerType(2);
        RuntimeEnvironment.setQualifiers("w900dp-h1200dp-mdpi");
        // The lambda is a folding feature whose only answer is its state; FLAT at 900x1200 dp is
        // expected to go out as "expanded 900x1200".
        tracker.setWindowLayoutInfo(layout((FoldingFeature) () -> FoldingFeature.State.FLAT));

        // The fold monitor starts when the cloud side comes online and reads the current layout.
        TelriBexClient.start(hostFragment(), TestSession.bundle(9000));
        // Waits for the first report so that the layout changes below come after the monitor has
        // read the initial layout.
        TestSession.await(() -> !foldMessages(ShadowKPCloudTransferDriver.commands()).isEmpty());
        // The half-opened feature still at 900x1200 adds no entry of its own, since the expected
        // list holds only the first report and "folded 400x800".
        tracker.setWindowLayoutInfo(layout((FoldingFeature) () -> FoldingFeature.State.HALF_OPENED));
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-mdpi");
        tracker.setWindowLayoutInfo(layout());

        assertEquals(List.of("expanded 900x1200", "folded 400x800"),
                foldMessages(ShadowKPCloudTransferDriver.commands()));
    }

    @Test
    public void aScreenChangeBeforeTheMonitorStartsSendsNothing() throws Exception {
        // The device model is set before the session starts.
        ShadowBuild.setModel("TET-AN50");
        TestSession.Recorder recorder = TestSession.init();
        PlayerFragment fragment = hostFragment();
        // Here the player type stays 0, unlike the first test, and the configuration change below
        // comes right after the start.
        TestSession.start(fragment, TestSession.bundle(9000), recorder);

        // Delivers the current configuration again, as if the screen had changed.
        fragment.onConfigurationChanged(fragment.getResources().getConfiguration());

        List<String> sent = new ArrayList<>();
        // Takes the first argument of each extend-channel call; String.valueOf turns a null into
        // "null", which foldMessages would reject as not JSON.
        for (Object[] args : ShadowAcsPlayer.calls("nativeExtend2")) {
            sent.add(String.valueOf(args[0]));
        }
        assertTrue(foldMessages(sent).isEmpty());
    }
}
