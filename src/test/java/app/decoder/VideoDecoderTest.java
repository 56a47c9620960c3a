/*
 * Runs a FilterManager against Robolectric's shadow media codecs. setUp registers a fake decoder
 * for each of four codec ids; each fake records the MIME it is configured with and the codec id of
 * every buffer it processes, copying input to output. The tests set up a track, feed samples until
 * processFrame accepts them, and poll the two lists to see which decoder was configured and which
 * one decoded. After changeCodecId they expect another configure with the new MIME. tearDown quits
 * and releases tracks 1 and 2.
 */
package app.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceView;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.media.MediaPipelineTest;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The SurfaceView player (mode 101, the default): the stream's codec picks the decoder, and a codec change replaces it (the audio decoder too). */
@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    private final FilterManager filters = new FilterManager();
    /**
     * Appended from codec callbacks and read by the polling test thread, hence copy-on-write
     * lists.
     */
    private final List<String> configured = new CopyOnWriteArrayList<>();
    private final List<Integer> decoded = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        BSLog.ensureInstalled();
        AppContext.initialize(RuntimeEnvironment.getApplication());
        IPlayer.setFeature(0);
        // One fake decoder per codec id, under the MIME that MediaCodecFilter maps the id to; 1024
        // is the shadow's input and output buffer size.
        for (int codecId : new int[]{31, 32, 61, 62}) {
            String mime = MediaCodecFilter.getMimeType(codecId);
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1024, 1024,
                    new ShadowMediaCodec.CodecConfig.Codec() {
                        @Override
                        public void process(ByteBuffer in, ByteBuffer out) {
                            decoded.add(codecId);
                            out.put(in);
                        }

                        @Override
                        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                            configured.add(format.getString(MediaFormat.KEY_MIME));
                        }
                    }));
        }
    }

    @After
    public void tearDown() {
        for (int track = 1; track <= 2; track++) {
            filters.quitFilters(track);
            filters.releaseFilters(track);
        }
    }

    private void feed(byte first) throws InterruptedException {
        // A track 2 sample made of the Annex B start code 00 00 00 01 and one NAL header byte:
        // 0x65 is an H.264 IDR slice, 0x26 an HEVC IDR slice.
        feed(2, new byte[]{0, 0, 0, 1, first});
    }

    private void feed(int trackId, byte[] data) throws InterruptedException {
        StreamSample s = new StreamSample();
        s.trackId = trackId;
        s.subtype = 1;
        s.data = ByteBuffer.wrap(data);
        // Counted steps (30 s or more): Robolectric holds System.currentTimeMillis still here.
        for (int tries = 0; !filters.processFrame(trackId, s); tries++) {
            assertTrue("sample refused", tries < 3000);
            Thread.sleep(10);
        }
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            assertTrue("timed out", tries < 3000);
            Thread.sleep(10);
        }
    }

    @Test
    public void streamCodecPicksTheDecoderAndACodecChangeReplacesIt() throws Exception {
        filters.configureMode(101);
        filters.bindVideoView(new SurfaceView(RuntimeEnvironment.getApplication()));
        filters.setupFilters(2, MediaPipelineTest.avcFormat());
        feed((byte) 0x65);
        // Id 31 decoding, with one configure of video/avc, shows that the AVC format picked that
        // decoder.
        await(() -> decoded.contains(31));
        assertEquals(List.of("video/avc"), configured);

        // PlayerDaemon event 27: the cloud switched the stream to HEVC.
        filters.changeCodecId(2, 32);
        // The new decoder is configured before any new sample is fed; the HEVC sample fed next
        // must then reach the id 32 decoder.
        await(() -> configured.contains("video/hevc"));
        feed((byte) 0x26);
        await(() -> decoded.contains(32));
        // The same codec again keeps the decoder.
        filters.changeCodecId(2, 32);
        // A fixed wait gives any unwanted reconfigure time to appear before the list is checked
        // for exactly two entries.
        Thread.sleep(50);
        assertEquals(List.of("video/avc", "video/hevc"), configured);
    }

    @Test
    public void anAudioCodecChangeReplacesTheAudioDecoder() throws Exception {
        // The device's Opus decoder as the codec list reports it (the decoder setup reads its sample rates).
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("opus.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaCodecFilter.getMimeType(62), 48000, 2)).build())
                .build());
        // The service is created and attached as the media filter before the audio track is set
        // up.
        filters.setMediaFilter(Robolectric.buildService(AudioTrackPlayerService.class).create().get());
        filters.configureMode(100);
        filters.setupFilters(1, MediaPipelineTest.aacFormat());
        // Track 1 samples are plain bytes with no start code; the fake only has to receive one
        // buffer to record id 61.
        feed(1, new byte[]{1, 2, 3, 4});
        await(() -> decoded.contains(61));

        // PlayerDaemon event 27 on track 1: the cloud switched the audio to Opus.
        filters.changeCodecId(1, 62);
        await(() -> configured.contains(MediaCodecFilter.getMimeType(62)));
        // Unlike the video case, a sample is fed each round until id 62 shows up, failing after
        // 300 rounds.
        for (int tries = 0; !decoded.contains(62); tries++) {
            assertTrue("no Opus sample decoded", tries < 300);
            feed(1, new byte[]{1, 2, 3, 4});
            Thread.sleep(10);
        }
    }
}
