package prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Bundle;

import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.core.ShadowAcsConfig;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TestSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The perf flags a session's launch bundle sets (PlayerDaemon.handlePlayerLaunch), and the
 * defaults the player, views and recorders rely on when a key is absent.
 */
@RunWith(RobolectricTestRunner.class)
public class PerfSettingsTest {

    @After
    public void restoreDefaults() {
        Bundle defaults = new Bundle();
        defaults.putBoolean("adminTask", true);
        defaults.putBoolean("cameraView", false);
        defaults.putBoolean("disableTouch", false);
        defaults.putBoolean("disableInput", false);
        SdkCore.perfFlags().setEnabled(true); // as after TelriBexClient.init, which runs once per class loader
        PerfSettings.applyPerfFlags(defaults);
    }

    @Test
    public void launchBundleSetsTheFlagsOnlyAfterInitEnablesThem() {
        Bundle launch = new Bundle();
        launch.putBoolean("cameraView", true);
        launch.putInt("enableVideoPerf", 2);
        launch.putString("frontPreviewSize", "1280x720");
        launch.putString("backPreviewSize", "big");

        SdkCore.perfFlags().setEnabled(false);
        PerfSettings.applyPerfFlags(launch);
        assertFalse(SdkCore.perfFlags().isCameraEnabled());

        SdkCore.getPerfFlags().setEnabled(true); // as TelriBexClient.init does
        PerfSettings.applyPerfFlags(launch);
        PerfSettings flags = SdkCore.perfFlags();
        assertTrue(flags.isCameraEnabled());
        assertEquals(2, flags.getMediaFlags().videoLevel);
        assertEquals(-1, flags.getMediaFlags().audioLevel); // absent: not applied
        assertEquals(new Point(1280, 720), flags.getCameraFlags().previewSize);
        assertEquals(new Point(0, 0), flags.getCameraFlags().captureSize); // malformed: no override
        // absent keys keep what the callers expect by default
        assertTrue(flags.isAdminTaskEnabled());
        assertFalse(flags.isTouchDisabled());
        assertFalse(flags.isInputDisabled());
        assertFalse(flags.getMediaFlags().audioEnabled);
    }

    /** A session's video and audio perf levels reach the engine settings of the same name. */
    @Test
    public void perfLevelsOfTheLaunchBundleReachTheEngine() throws Exception {
        TestSession.Recorder recorder = TestSession.init();
        Bundle bundle = TestSession.bundle(9000);
        bundle.putInt("enableVideoPerf", 2);
        TestSession.start(null, bundle, recorder);

        assertEquals(2, ShadowAcsConfig.config(5, "enableVideoPerformance"));
        assertNull(ShadowAcsConfig.config(5, "enableAudioPerformance"));

        TelriBexClient.stop();
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
    }
}
