/*
 * Hands a FrameListener to recorders through FilterManager.setRecordCallback and checks that each
 * recorder ends up with it. The camera recorder must report its preview to the listener when its
 * codec starts. The microphone recorder must hold the listener in a private field until
 * clearRecordCallback empties it. The listener logs each report as a string, so the tests compare
 * the calls directly.
 */
package com.cylara.acsdk.media.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.utils.BSLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.player.FrameListener;

/**
 * PlayerDaemon hands its FrameListener to the record chains through FilterManager.setRecordCallback;
 * the recorders must take it and report to it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordCallbackTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Each entry is the kind of callback followed by its id, such as "preview0" for a surface
     * change on camera 0.
     */
    private final FrameListener listener = new FrameListener() {
        @Override public void onStatus(int type) { }
        @Override public void onEvent(int type) { }
        @Override public void onFrame(int trackId, FrameSample frame) { calls.add("frame" + trackId); }
        @Override public void onCommand(int cameraId) { calls.add("closed" + cameraId); }
        @Override public void onSurfaceChanged(int cameraId, WeakReference<?> camera) { calls.add("preview" + cameraId); }
    };

    @Before
    public void setUp() {
        BSLog.ensureInstalled();
    }

    @Test
    public void cameraRecorderReportsPreviewToTheListener() {
        FilterManager manager = new FilterManager();
        // Built with both arguments null; the assertion requires that startCodec still reports
        // exactly one preview, for camera 0.
        CameraRecorder recorder = new CameraRecorder(null, null);
        manager.addFilter(2, recorder);

        // The recorder is added before the callback is set, so setRecordCallback must reach
        // recorders already in the chain.
        manager.setRecordCallback(2, listener);
        recorder.startCodec();
        assertEquals(List.of("preview0"), calls);
    }

    @Test
    public void microphoneRecorderTakesTheListener() throws Exception {
        FilterManager manager = new FilterManager();
        MicrophoneRecorder recorder = new MicrophoneRecorder(null);
        manager.addFilter(1, recorder);
        Field field = MicrophoneRecorder.class.getDeclaredField("recordCallback");
        field.setAccessible(true);

        manager.setRecordCallback(1, listener);
        assertSame(listener, field.get(recorder));
        // Clearing must null the field and not leave the old listener in place.
        manager.clearRecordCallback(1);
        assertNull(field.get(recorder));
    }
}
