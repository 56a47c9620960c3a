/*
 * Runs a session against a shadowed native player and drives record tracks two ways. One way is
 * recordOpen and recordStart calls that play the cloud's part; the other is FilterManager
 * directly, the way the daemon drives the camera. setUp registers pass-through encoders, so the
 * bytes handed to nativeSendStream can be compared with what the fake microphone or camera
 * produced. The camera tests build a known NV21 preview frame and trace its pixels through
 * mirroring, chroma swap and scaling. Other tests cover permission refusal, frame-rate choice, tap
 * focus and pinch zoom.
 */
package com.cylara.acsdk.media.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.adapter.ShadowAcsPlayer;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.widget.PermissionActivity;
import com.telribex.client.api.TelriBexClient;
import com.telribex.client.api.TestSession;

import app.player.FrameListener;
import prefs.SdkCore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Microphone and camera upload while a session runs: the cloud opens and starts a record track
 * through the engine's record callbacks, and the encoded frames reach the engine's send boundary.
 * Robolectric's codecs pass each buffer through unchanged and emit no config of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordUploadTest {
    /**
     * Used only by the camera tests, which drive track 2 directly; tearDown releases track 2
     * whether or not it was set up.
     */
    private final FilterManager filters = new FilterManager();
    private TestSession.Recorder app;

    @Before
    public void setUp() throws Exception {
        // Grants both permissions up front; the refusal test revokes the microphone permission
        // itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The device's AVC encoder as the codec list reports it (the recorder reads its colour formats).
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaCodecFilter.getMimeType(31), 320, 240))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .build())
                .build());
        // Encoders with room for a microphone frame and a 1280x720 camera frame.
        ShadowMediaCodec.addEncoder(MediaCodecFilter.getMimeType(61), new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // The 1382400-byte buffers hold one 1280x720 frame at 1.5 bytes per pixel (1280 × 720 × 3
        // / 2), the size the scaling test expects.
        ShadowMediaCodec.addEncoder(MediaCodecFilter.getMimeType(31), new ShadowMediaCodec.CodecConfig(1382400, 1382400, (in, out) -> out.put(in)));
        app = TestSession.init();
        // The app's size for a front camera (a back camera takes the size the cloud asks for).
        Bundle bundle = TestSession.bundle(9000);
        bundle.putString("frontPreviewSize", "640x480");
        TestSession.start(null, bundle, app);
    }

    @After
    public void tearDown() {
        filters.releaseFilters(2);
        ShadowAudioRecord.clearSource();
        ShadowCamera.clearCameraInfo();
        TelriBexClient.stop();
        TestSession.await(() -> !TelriBexClient.isPlaying() && ShadowAcsPlayer.session() == null);
        // The player's thread finishes the stop (its UI messages too) before the next test starts.
        TestSession.idlePlayer();
    }

    /**
     * Collects, in call order, the StreamSample passed as the second argument of each recorded
     * nativeSendStream call.
     */
    private static List<StreamSample> sent() {
        List<StreamSample> out = new ArrayList<>();
        for (Object[] args : ShadowAcsPlayer.calls("nativeSendStream")) {
            out.add((StreamSample) args[1]);
        }
        return out;
    }

    private static byte[] bytes(StreamSample s) {
        byte[] b = new byte[s.data.remaining()];
        // Reads from a duplicate, so the sample's own position is left untouched and the sample
        // can be read again.
        s.data.duplicate().get(b);
        return b;
    }

    @Test
    public void microphoneOpenedByTheCloudSendsTheAacConfigFirstThenItsFrames() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });

        // Opens record track 1 with codec 61 at 48 kHz mono, as the cloud would, then starts it.
        // Waiting for three sends covers the config plus at least two frames.
        ShadowAcsPlayer.recordOpen(1, "{\"data\":{\"codec\":61,\"sampleRate\":48000,\"channels\":1}}");
        ShadowAcsPlayer.recordStart(1);
        TestSession.await(() -> sent().size() >= 3);

        // The engine must be told of the microphone exactly once.
        assertEquals(1, ShadowAcsPlayer.calls("nativeMicrophoneOpen").size());
        List<StreamSample> sent = sent();
        // Until the engine takes the config, no encoded frame goes out.
        assertEquals(3, sent.get(0).subtype);
        assertEquals(1, sent.get(0).trackId);
        byte[] pcm = new byte[2048];
        Arrays.fill(pcm, (byte) 7);
        // The second send is a subtype 0 frame of 2048 bytes of 7: the fake's PCM, unchanged by
        // the pass-through encoder.
        assertEquals(0, sent.get(1).subtype);
        assertArrayEquals(pcm, bytes(sent.get(1)));

        ShadowAcsPlayer.recordClose(1);
        int count = sent().size();
        SystemClock.sleep(100);
        TestSession.idle();
        // After close, one more sample may still go out, but no more than that within 100 ms and
        // an idle of the session.
        assertTrue(sent().size() <= count + 1);
    }

    @Test
    public void aMicrophoneTheUserRefusesIsReportedToTheApp() {
        // Revoking only the microphone leaves the camera grant from setUp in place.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAcsPlayer.recordOpen(1, "{\"data\":{\"codec\":61,\"sampleRate\":48000,\"channels\":1}}");
        AtomicReference<Intent> ask = new AtomicReference<>();
        // Polls started activities until one targets PermissionActivity; any other intent is taken
        // off the queue and skipped.
        TestSession.await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && PermissionActivity.class.getName().equals(next.getComponent().getClassName())) {
                ask.set(next);
            }
            return ask.get() != null;
        });
        PermissionActivity asker = Robolectric.buildActivity(PermissionActivity.class, ask.get()).setup().get();
        // Reports every result as -1, the platform's PERMISSION_DENIED value, for the permissions
        // SdkCore lists.
        asker.onRequestPermissionsResult(64, SdkCore.getMediaPermissions(), new int[]{-1, -1});
        TestSession.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSession.await(() -> app.has("onPermissionDenied"));
        // The microphone must never have been opened at the engine.
        assertTrue(ShadowAcsPlayer.calls("nativeMicrophoneOpen").isEmpty());
    }

    /** The recorder's camera (handed to the record callback on start) and what it reported. */
    private static final class CameraListener implements FrameListener {
        /**
         * Set from the WeakReference in onSurfaceChanged; tests wait for it to become non-null
         * before they touch the camera.
         */
        final AtomicReference<Camera> camera = new AtomicReference<>();
        /**
         * Camera ids reported through onCommand, which the tests read as the recorder's close
         * report.
         */
        final List<Integer> closed = new ArrayList<>();

        @Override public void onStatus(int type) { }
        @Override public void onEvent(int type) { }
        @Override public void onFrame(int trackId, FrameSample frame) { }
        @Override public void onCommand(int cameraId) { closed.add(cameraId); }

        @Override
        public void onSurfaceChanged(int cameraId, WeakReference<?> ref) {
            camera.set((Camera) ref.get());
        }
    }

    private CameraListener startCamera() {
        return startCamera(320, 240);
    }

    private CameraListener startCamera(int width, int height) {
        // Registers camera 0 as facing back, so the requested width and height apply instead of
        // the app's front size.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CameraListener listener = new CameraListener();
        // PlayerDaemon.onRecordStart(2) and onRecordEnd(2), with the camera size the cloud asks for.
        filters.configureMode(FilterManager.getCameraRecordFeature());
        filters.setRecordCallback(2, listener);
        Bundle bundle = new Bundle();
        bundle.putInt("cameraId", 0);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        bundle.putString("mime", MediaCodecFilter.getMimeType(31));
        filters.setupFilters(2, bundle);
        filters.startFilters(2);
        // Returns only after the recorder has handed its opened Camera to the listener.
        TestSession.await(() -> listener.camera.get() != null);
        return listener;
    }

    /** A 320x240 NV21 preview frame: luma rows count up 0..3 from left to right, chroma pairs are V=1,U=2. */
    private static byte[] previewFrame() {
        // 320 × 240 = 76800 luma bytes plus half that again of interleaved chroma, 115200 bytes in
        // all.
        int size = 320 * 240;
        byte[] frame = new byte[size * 3 / 2];
        for (int i = 0; i < size; i++) {
            // i % 4 gives 0,1,2,3 repeated, and 320 is a multiple of 4, so every row starts with 0
            // and ends with 3.
            frame[i] = (byte) (i % 4);
        }
        for (int i = size; i < frame.length; i += 2) {
            frame[i] = 1;
            frame[i + 1] = 2;
        }
        return frame;
    }

    @Test
    public void cameraPreviewIsMirroredConvertedEncodedAndSent() {
        CameraListener listener = startCamera();
        Object[] open = ShadowAcsPlayer.calls("nativeCameraOpen").get(0);
        assertEquals(0, open[0]);
        assertTrue(shadowOf(listener.camera.get()).isPreviewing());

        int size = 320 * 240;
        byte[] frame = previewFrame();
        TestSession.await(() -> {
            // Keeps delivering fresh copies of the frame until the config and one encoded frame
            // have been sent.
            shadowOf(listener.camera.get()).invokePreviewCallback(frame.clone());
            return sent().size() >= 2;
        });

        List<StreamSample> sent = sent();
        assertEquals(3, sent.get(0).subtype);
        byte[] encoded = bytes(sent.get(1));
        // In and out are the same 320x240 size, 115200 bytes, because the request matches the
        // preview.
        assertEquals(frame.length, encoded.length);
        // Mirrored rows (3,2,1,0,...) and the codec's NV12 chroma order (U,V).
        assertEquals(3, encoded[0]);
        assertEquals(0, encoded[3]);
        assertEquals(2, encoded[size]);
        assertEquals(1, encoded[size + 1]);

        // PlayerDaemon.onRecordStop: the camera is released and the listener told once.
        filters.releaseFilters(2);
        // The close report is awaited instead of expected at once; after it arrives, the camera
        // must be released.
        TestSession.await(() -> !listener.closed.isEmpty());
        assertTrue(shadowOf(listener.camera.get()).isReleased());
    }

    @Test
    public void aCameraRequestLargerThanThePreviewIsScaledUp() {
        // 1280x720 is four times the preview's width and three times its height.
        CameraListener listener = startCamera(1280, 720);
        byte[] frame = previewFrame();
        TestSession.await(() -> {
            shadowOf(listener.camera.get()).invokePreviewCallback(frame.clone());
            return sent().size() >= 2;
        });
        byte[] encoded = bytes(sent().get(1));
        int size = 1280 * 720;
        // 1280 × 720 × 3 / 2 = 1382400 bytes, exactly the video encoder's buffer size from setUp.
        assertEquals(size * 3 / 2, encoded.length);
        // Each mirrored preview pixel (3,2,1,0,...) becomes four, in both planes' order.
        assertArrayEquals(new byte[]{3, 3, 3, 3, 2, 2, 2, 2}, Arrays.copyOf(encoded, 8));
        // Index 1280 × 719 is the first pixel of the last row. It holds 3, so mirroring and
        // scaling reach the bottom row as well.
        assertEquals(3, encoded[1280 * 719]);
        // The chroma plane still starts with U=2 then V=1 after scaling.
        assertEquals(2, encoded[size]);
        assertEquals(1, encoded[size + 1]);
    }

    /**
     * Builds a two-pointer event at y = 100 with x at 100 − spread and 100 + spread, so the
     * pointers are 2 × spread apart.
     */
    private static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + (i == 0 ? -spread : spread);
            coords[i].y = 100;
        }
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Runs what is queued on the camera recorder's own thread. */
    private static void idleRecorder() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Matches on the thread name, so every looper whose thread is called CameraRecorder is
            // drained.
            if (looper.getThread().getName().equals("CameraRecorder")) {
                shadowOf(looper).idle();
            }
        }
    }

    private void touch(MotionEvent event) {
        filters.onTouch(new View(RuntimeEnvironment.getApplication()), event);
        // Draining the recorder's looper after each event makes its camera change visible before
        // the assertions read it.
        idleRecorder();
    }

    @Test
    public void theCameraRunsAtItsClosestFixedRateEvenAtTwiceTheRequest() {
        // The camera's only fixed range is 30 fps; the cloud asks for the default 15.
        Camera preset = Camera.open(0);
        Camera.Parameters params = preset.getParameters();
        // Sets the supported ranges on camera 0, in thousandths of a frame per second, before the
        // recorder opens it. (30000,30000) is the only range whose two ends are equal.
        params.set("preview-fps-range-values", "(7500,30000),(30000,30000)");
        preset.setParameters(params);
        preset.release();

        int[] range = new int[2];
        startCamera().camera.get().getParameters().getPreviewFpsRange(range);
        // The chosen range must be the fixed 30 fps one, not the wider 7.5–30 fps range that
        // contains the request.
        assertArrayEquals(new int[]{30000, 30000}, range);
    }

    @Test
    public void aTapFocusesTheBackCameraInAutoMode() {
        Camera camera = startCamera().camera.get();
        // A single ACTION_DOWN at (10, 10) must be enough to switch the focus mode.
        touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
    }

    @Test
    public void pinchZoomsTheBackCameraWithinItsRange() {
        Camera camera = startCamera().camera.get();
        Camera.Parameters params = camera.getParameters();
        // Enables zoom with a maximum of 1 and starts at 0, so one step covers the whole range.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "1");
        params.setZoom(0);
        camera.setParameters(params);

        // Touches on the video view reach the camera through PlayerDaemon's touch listener.
        touch(pinch(MotionEvent.ACTION_POINTER_DOWN, 10));
        touch(pinch(MotionEvent.ACTION_MOVE, 20));
        assertEquals(1, camera.getParameters().getZoom());
        // Spreading further at the maximum keeps the zoom there.
        touch(pinch(MotionEvent.ACTION_MOVE, 30));
        assertEquals(1, camera.getParameters().getZoom());
        // Narrowing the pointers to 10 apart brings the zoom back down to its minimum of 0.
        touch(pinch(MotionEvent.ACTION_MOVE, 5));
        assertEquals(0, camera.getParameters().getZoom());
    }

    @Test
    public void cameraOpenedByTheCloudIsReportedToTheEngine() {
        // The device's only camera faces the front: the app's front size applies.
        Camera.CameraInfo front = new Camera.CameraInfo();
        // Camera 0 faces the front, so together with the "640x480" front size from setUp it
        // decides the reported size.
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowAcsPlayer.recordOpen(2, "{\"data\":{\"codec\":31,\"width\":320,\"height\":240,\"cameraId\":0}}");
        TestSession.await(() -> !ShadowAcsPlayer.calls("nativeCameraOpen").isEmpty());
        // The engine is told the camera and the encode size the recorder chose.
        Object[] open = ShadowAcsPlayer.calls("nativeCameraOpen").get(0);
        assertEquals(0, open[0]);
        // The engine receives 640x480, the app's front size, even though the cloud asked for
        // 320x240.
        assertEquals(640, ((MediaInfo) open[1]).width);
        assertEquals(480, ((MediaInfo) open[1]).height);
        // Closes the record track the cloud opened before the test ends.
        ShadowAcsPlayer.recordClose(2);
    }
}
