/*
 * Drives a FilterManager through the calls the daemon makes: configure a mode, bind callbacks or a
 * view, set up a track from a format Bundle, feed samples or start, then quit and release. It then
 * checks what comes out at Robolectric's shadows. Video goes through a registered pass-through AVC
 * decoder into a TextureView's surface, and audio is played on the AudioTrack of
 * AudioTrackPlayerService. Microphone PCM from a fake AudioRecord source reaches the record
 * callback. The shared filters field is torn down for both tracks 1 and 2 after every test,
 * whichever track the test used.
 */
package com.cylara.acsdk.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;
import com.telribex.client.api.TelriBexClient;

import app.player.FrameListener;
import app.player.PlayerCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The media jobs driven the way PlayerDaemon drives them: a FilterManager built in the player's
 * mode, set up with the stream bundle, fed samples, started and released. Robolectric's codec
 * passes each input buffer through unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPipelineTest {
    /**
     * JUnit builds a new instance for each test, so this manager never carries tracks over; only
     * static shadow state is shared between tests.
     */
    private final FilterManager filters = new FilterManager();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // TelriBexClient.init installs the log (PlayerCore.init) and the context.
        BSLog.ensureInstalled();
        AppContext.initialize(context);
        IPlayer.setFeature(0);
    }

    @After
    public void tearDown() {
        // Quits and releases both tracks unconditionally, so any test may use either one. The
        // static microphone source is then cleared so a later test does not read this test's fake.
        filters.quitFilters(1);
        filters.quitFilters(2);
        filters.releaseFilters(1);
        filters.releaseFilters(2);
        ShadowAudioRecord.clearSource();
    }

    private static StreamSample sample(int trackId, int subtype, byte[] payload) {
        StreamSample s = new StreamSample();
        s.trackId = trackId;
        s.subtype = subtype;
        s.data = ByteBuffer.wrap(payload);
        return s;
    }

    /** Feeds the sample until the chain head takes it (the codec hands out input buffers later). */
    private void feed(int track, StreamSample s) throws InterruptedException {
        // Counted steps (30 s or more): Robolectric holds System.currentTimeMillis still here.
        for (int tries = 0; !filters.processFrame(track, s); tries++) {
            // Fails once the 1500th refusal comes, instead of looping forever on a chain that
            // never takes the sample.
            assertTrue("sample refused", tries < 1500);
            Thread.sleep(20);
        }
    }

    @Test
    public void videoIsDecodedIntoTheBoundTextureView() throws Exception {
        AtomicReference<Surface> configured = new AtomicReference<>();
        // Registers a pass-through AVC decoder with 4096-byte buffers. onConfigured records the
        // Surface the pipeline configures it with, and the end of the test checks that this
        // Surface exists and is still valid.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface,
                                             android.media.MediaCrypto crypto, int flags) {
                        configured.set(surface);
                    }
                }));
        BlockingQueue<Boolean> visible = new LinkedBlockingQueue<>();
        // A dynamic proxy stands in for PlayerCallback and records only the boolean argument of
        // onBufferingChanged; every other callback is ignored.
        PlayerCallback callback = (PlayerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PlayerCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onBufferingChanged")) {
                        visible.add((Boolean) args[0]);
                    }
                    return null;
                });
        TextureView view = new TextureView(context);
        view.setSurfaceTexture(new SurfaceTexture(1));

        filters.configureMode(102);
        filters.setPlayCallback(2, callback);
        filters.bindVideoView(view);
        filters.setupFilters(2, avcFormat());
        // The subtype 3 sample goes in first, then the subtype 1 sample, and each is retried
        // through feed until the decoder takes it.
        feed(2, sample(2, 3, new byte[]{0, 0, 0, 1, 0x67}));
        feed(2, sample(2, 1, new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}));

        // The first decoded frame makes the picture visible; the codec renders into the view.
        Boolean shown;
        // A false report may come before the true one, so the loop keeps polling. Each wait lasts
        // up to 30 s, and the test fails only when a poll times out.
        do {
            shown = visible.poll(30, TimeUnit.SECONDS);
            assertNotNull("no decoded frame", shown);
        } while (!shown);
        assertNotNull(configured.get());
        assertTrue(configured.get().isValid());
    }

    @Test
    public void audioIsDecodedAndPlayedOnAnAudioTrack() throws Exception {
        BlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        // The service is created but never started or bound; the manager receives the instance
        // directly through setMediaFilter.
        AudioTrackPlayerService service = Robolectric.buildService(AudioTrackPlayerService.class).create().get();
        try {
            // PlayerFragment binds the service and hands it to the daemon; the format picks mode 100.
            filters.setMediaFilter(service);
            filters.configureMode(100);
            filters.setupFilters(1, aacFormat());

            feed(1, sample(1, 0, new byte[]{2, 2, 2, 2}));

            byte[] first = played.poll(30, TimeUnit.SECONDS);
            assertNotNull("nothing played", first);
            assertArrayEquals(new byte[]{2, 2, 2, 2}, first);
            // The app's volume (TelriBexClient.setVolume) reaches the playing track.
            TelriBexClient.setVolume(0);
            // Reads the shadow track's private left volume by reflection from the service's static
            // AudioTrack instance. No wait comes between the call and the check, so the volume
            // must already have been applied when setVolume returns.
            assertEquals(0f, (float) ReflectionHelpers.getField(AudioTrackPlayerService.getAudioTrackInst(), "mLeftVolume"), 0f);
        } finally {
            // Releases only track 1; tearDown later quits both tracks and releases them again.
            filters.releaseFilters(1);
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /** Records what the microphone recorders read, as the device would deliver it. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Marked volatile so the test thread sees counts made on the recorder's thread; tests only
         * compare it with zero.
         */
        volatile int reads;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            reads++;
            // Fills exactly the requested range with 7 and reports the whole size as read, so
            // every read yields a full buffer.
            Arrays.fill(data, offset, offset + size, (byte) 7);
            return size;
        }

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            reads++;
            // Uses absolute puts, which leave the buffer's position where the caller had it.
            for (int i = 0; i < size; i++) {
                buffer.put(i, (byte) 7);
            }
            return size;
        }
    }

    @Test
    public void microphonePcmReachesTheRecordCallback() throws Exception {
        ShadowAudioRecord.setSource(new Microphone());
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        FrameListener listener = new FrameListener() {
            @Override public void onStatus(int type) { }
            @Override public void onEvent(int type) { }
            @Override public void onCommand(int cameraId) { }
            @Override public void onSurfaceChanged(int cameraId, WeakReference<?> camera) { }

            @Override
            public void onFrame(int trackId, FrameSample frame) {
                byte[] pcm = new byte[frame.data.remaining()];
                frame.data.get(pcm);
                frames.add(pcm);
            }
        };
        // PlayerDaemon.onRecordStart then onRecordEnd (outmediaInit / outmediaStart).
        filters.configureMode(200);
        filters.setRecordCallback(1, listener);
        Bundle bundle = new Bundle();
        // This record bundle carries only mime, sample rate and channel count, with no codec key,
        // unlike the play formats below.
        bundle.putString("mime", MediaCodecFilter.getMimeType(61));
        bundle.putInt("sampleRate", 48000);
        bundle.putInt("channels", 1);
        filters.setupFilters(1, bundle);
        filters.startFilters(1);

        // Expects one 2048-byte frame of all 7s, because the fake fills every byte the recorder
        // asks for.
        byte[] pcm = frames.poll(30, TimeUnit.SECONDS);
        assertNotNull("no microphone frame", pcm);
        assertEquals(2048, pcm.length);
        byte[] expected = new byte[2048];
        Arrays.fill(expected, (byte) 7);
        assertArrayEquals(expected, pcm);
    }

    /**
     * Scans every thread the JVM reports and matches on the exact name.
     */
    private static boolean threadAlive(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void microphoneRecorderBehindTheProxyStopsOnRelease() throws Exception {
        Microphone mic = new Microphone();
        ShadowAudioRecord.setSource(mic);
        filters.configureMode(202);
        Bundle bundle = new Bundle();
        bundle.putString("mime", MediaCodecFilter.getMimeType(62));
        bundle.putInt("sampleRate", 48000);
        bundle.putInt("channels", 2);
        filters.setupFilters(1, bundle);
        // The engine's start comes after the recorder's thread has opened the AudioRecord.
        for (int tries = 0; mic.reads == 0; tries++) {
            assertTrue("microphone never read", tries < 3000);
            filters.startFilters(1);
            Thread.sleep(10);
        }

        // PlayerDaemon.onRecordStop
        filters.releaseFilters(1);
        filters.clearFilters(1);
        // No wait comes after clearFilters, so the recorder's thread must already have ended when
        // it returns.
        assertFalse(threadAlive("MicrophoneRecorder2"));
    }

    @Test
    public void textureViewPlayerTakesTheSameViewBackAfterAnUnbind() {
        filters.configureMode(102);
        TextureView view = new TextureView(context);
        filters.bindVideoView(view);
        // Binding null unbinds the view and must remove the listener the player put on it.
        filters.bindVideoView(null);
        assertEquals(null, view.getSurfaceTextureListener());

        // PlayerFragment binds its view again when it comes back.
        filters.bindVideoView(view);
        // Binding the same view again must install a listener on it again.
        assertNotNull(view.getSurfaceTextureListener());
    }

    /** The 1280x720 AVC track format the engine hands over. */
    public static Bundle avcFormat() {
        Bundle bundle = new Bundle();
        bundle.putInt("codec", 31);
        // Takes the mime from codec id 31 through MediaCodecFilter, so the codec and mime keys
        // agree.
        bundle.putString("mime", MediaCodecFilter.getMimeType(31));
        bundle.putInt("width", 1280);
        bundle.putInt("height", 720);
        bundle.putBoolean("mediaCodecDisableRotation", true);
        return bundle;
    }

    /** The 48 kHz stereo AAC track format the engine hands over. */
    public static Bundle aacFormat() {
        // Public so AudioMuteTest can set up its track with the same format.
        Bundle bundle = new Bundle();
        bundle.putInt("codec", 61);
        bundle.putString("mime", MediaCodecFilter.getMimeType(61));
        bundle.putInt("sampleRate", 48000);
        bundle.putInt("channels", 2);
        return bundle;
    }
}
