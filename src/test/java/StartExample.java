import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.player.TelriBexPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host app's part only. Init with a callback that prints what it gets, a start
 * bundle for a cloud device on 127.0.0.1, start; then Android's part: the activity the SDK
 * started is built from its intent, and a picture of the player screen is written under target/.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelriBexClient.init(app, new TelriBexClient.Callback() {
            @Override public void onSuccess() { System.out.println("callback: onSuccess"); }
            @Override public void onFailure(int code, String message) { System.out.println("callback: onFailure " + code + " " + message); }
            @Override public void onStreamStarted() { System.out.println("callback: onStreamStarted"); }
            @Override public void onFirstFrame() { System.out.println("callback: onFirstFrame"); }
            @Override public void onUserExit() { System.out.println("callback: onUserExit"); }
        });

        JSONObject endpoint = new JSONObject().put("address", "127.0.0.1").put("aport", 9000);
        Bundle bundle = TelriBexClient.createBundle("example-user",
                new JSONObject().put("data", new JSONObject().put("external", endpoint)));
        System.out.println("start: " + TelriBexClient.start(null, bundle));

        // Android's part: the SDK's player thread runs; the main thread handles what it posts.
        Intent intent = null;
        for (int tries = 0; intent == null && tries < 1000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
            Thread.sleep(5);
        }
        System.out.println("started: " + (intent == null ? "nothing" : intent.getComponent().getClassName()));
        Intent audio = new Intent(app, AudioTrackPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(),
                Robolectric.setupService(AudioTrackPlayerService.class).onBind(audio));
        Activity activity = Robolectric.buildActivity(TelriBexPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The build directory: the parent of the test classes (target/ unless -Dbuild.dir says otherwise).
        File dir = new File(ClassLoader.getSystemResource("robolectric.properties").toURI())
                .getParentFile().getParentFile();
        File png = new File(dir, "player-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getPath() + " (" + width + "x" + height + ")");

        TelriBexClient.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
