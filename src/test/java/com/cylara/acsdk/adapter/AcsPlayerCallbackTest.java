/*
 * Checks that each engine entry point on AcsPlayer reaches its PlayCallback or RecordCallback
 * method. Recorder implements both interfaces and appends one string per call to calls, and the
 * test compares the whole list, so order and count are checked along with the targets. onEvent is
 * never triggered.
 */
package com.cylara.acsdk.adapter;

import static org.junit.Assert.assertEquals;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.BSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine reports play and record tracks through AcsPlayer's entry points; each must reach the
 * PlayCallback/RecordCallback method PlayerDaemon (and the HMTP ConsumerBase) implement for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AcsPlayerCallbackTest {
    private final List<String> calls = new ArrayList<>();

    private class Recorder implements AcsPlayer.PlayCallback, AcsPlayer.RecordCallback {
        @Override public void onStatus(int state, int cmd, AcsPlayer.AcsArgs args) { calls.add("status" + state + "," + cmd); }
        @Override public void onEvent(int event, String data) { calls.add("event"); }
        @Override public void onPlayStart(int trackId, MediaInfo mediaInfo) { calls.add("playStart" + trackId); }
        @Override public void onPlayStop(int trackId) { calls.add("playStop" + trackId); }
        @Override public void onPlaySample(int trackId, StreamSample sample) { calls.add("playSample" + trackId); }
        /**
         * The config's k value is appended, so the entry shows that the JSON text given to
         * outmediaInit was parsed.
         */
        @Override public void onRecordStart(int trackId, JSONObject config) { calls.add("recordStart" + trackId + config.optString("k")); }
        @Override public void onRecordStop(int trackId) { calls.add("recordStop" + trackId); }
        @Override public void onRecordEnd(int trackId) { calls.add("recordBegin" + trackId); }
    }

    @Test
    public void engineEventsReachTheirCallbacks() {
        BSLog.ensureInstalled();
        AcsPlayer player = new AcsPlayer();
        Recorder recorder = new Recorder();
        player.setPlayCallback(recorder);
        player.setRecordCallback(recorder);

        // The status arguments are empty, and only the state and command appear in the entry.
        player.statusCallback(15, 1, new AcsPlayer.AcsArgs());
        player.inmediaInit(2, new MediaInfo());
        player.inmediaProcess(2, new StreamSample());
        player.inmediaDeinit(2);
        player.outmediaInit(1, "{\"k\":\"v\"}");
        player.outmediaInit(1, "not json"); // only logged
        player.outmediaStart(1);
        player.outmediaDeinit(1);

        // The invalid JSON adds no entry. outmediaStart yields the onRecordEnd entry and
        // outmediaDeinit yields onRecordStop, so the record entries run start, end, stop.
        assertEquals(List.of("status15,1", "playStart2", "playSample2", "playStop2",
                "recordStart1v", "recordBegin1", "recordStop1"), calls);
    }
}
