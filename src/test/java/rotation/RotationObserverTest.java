package rotation;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TestSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** While streaming, each change of the system auto-rotate setting is told to the cloud app. */
@RunWith(RobolectricTestRunner.class)
public class RotationObserverTest {

    @After
    public void stopSession() {
        TelriBexClient.stop();
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
    }

    private static int rotationSwitches() {
        int count = 0;
        for (Object[] args : ShadowAcsPlayer.calls("nativeExtend2")) {
            if (((String) args[0]).contains("rotationSwitch")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void eachAutoRotateChangeIsToldToTheCloudApp() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        TestSession.start();
        // Streaming start (status 5) and the success callback each tell it once.
        TestSession.await(() -> rotationSwitches() == 2);

        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        TestSession.await(() -> rotationSwitches() == 3);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        TestSession.await(() -> rotationSwitches() == 4);

        // Once the engine reports the session ended (status 6, here kicked out) the setting is no
        // longer watched. (A stop by the user, status 17, leaves the watch in place.)
        ShadowAcsPlayer.status(6, 1013, null);
        TestSession.await(() -> ShadowAcsPlayer.session() == null);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        TestSession.idlePlayer();
        assertEquals(4, rotationSwitches());
    }
}
