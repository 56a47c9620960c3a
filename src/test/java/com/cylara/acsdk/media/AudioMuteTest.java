/*
 * Checks that muting the play filters drops audio samples instead of holding them back. A muted
 * sample whose bytes are all 1 must never reach the AudioTrack. After unmuting, the first data the
 * track receives must be the later sample whose bytes are all 2. Played data is caught through a
 * Robolectric AudioTrack listener, and samples go in through FilterManager.processFrame, retried
 * until the chain head accepts them.
 */
package com.cylara.acsdk.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.utils.AppContext;
import com.cylara.utils.BSLog;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/** Mute on the default player (feature 0), as PlayerDaemon.handlePlayerMute sets it on the play filters. */
@RunWith(RobolectricTestRunner.class)
public class AudioMuteTest {

    /**
     * Builds a four-byte sample on track 1 with every byte equal to value, so whatever the track
     * plays shows which sample it came from.
     */
    private static StreamSample sample(byte value) {
        StreamSample s = new StreamSample();
        s.trackId = 1;
        s.data = ByteBuffer.wrap(new byte[]{value, value, value, value});
        return s;
    }

    private static void feed(FilterManager filters, StreamSample s) throws InterruptedException {
        // Retries every 20 ms for up to 1500 refusals (about 30 s), because the codec may not have
        // an input buffer free yet.
        for (int tries = 0; !filters.processFrame(1, s); tries++) {
            assertTrue("sample refused", tries < 1500);
            Thread.sleep(20);
        }
    }

    @Test
    public void mutedFramesAreDroppedAndUnmuteResumesPlayback() throws Exception {
        BSLog.ensureInstalled();
        AppContext.initialize(RuntimeEnvironment.getApplication());
        IPlayer.setFeature(0);
        BlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
        ShadowAudioTrack.addAudioDataListener(listener);
        FilterManager filters = new FilterManager();
        try {
            filters.setMediaFilter(Robolectric.buildService(AudioTrackPlayerService.class).create().get());
            filters.configureMode(100);
            filters.setupFilters(1, MediaPipelineTest.aacFormat());

            filters.setMute(true);
            feed(filters, sample((byte) 1));
            // A quiet two-second window stands as the evidence that the muted sample went nowhere.
            assertNull("played while muted", played.poll(2, TimeUnit.SECONDS));

            filters.setMute(false);
            feed(filters, sample((byte) 2));
            byte[] first = played.poll(30, TimeUnit.SECONDS);
            assertNotNull("nothing played after unmute", first);
            // If the muted sample had only been held back, it would play first and this would see
            // bytes of 1.
            assertArrayEquals(new byte[]{2, 2, 2, 2}, first);
        } finally {
            // Runs even when an assertion fails, so the chain is quit before it is released and
            // the statically registered listener is removed before the next test.
            filters.quitFilters(1);
            filters.releaseFilters(1);
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
