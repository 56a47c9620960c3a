/*
 * Static bridge between the camera and the media pipeline. setIMediaFilter must run first: it
 * stores the processor and sets the shared sample's trackId, and until then onCameraFrame drops
 * every frame. When IPlayer reports feature 2, onCameraOpened forwards the camera size and fps. It
 * also creates the synced clock that the encode-timing methods read and resets their first-frame
 * state. Every frame refills the same static StreamSample before it is handed to the processor.
 */
package com.cylara.acsdk.media.record;

import android.media.MediaCodec;
import android.os.SystemClock;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.utils.Log;

import java.nio.ByteBuffer;

import org.json.JSONObject;

import sender.SenderFilter;

public class CameraOperateTool {

    private static final String TAG = "CameraOperateTool";

    //保存对应对象
    protected static MediaProcessor mOutputFilter;

    /**
     * One sample object is shared by all frames; it is reset before each refill.
     */
    protected static final StreamSample stmSample = new StreamSample();

    protected static Clock alignClock;
    /**
     * Capped at 20, so only the first 20 frames after each accepted camera open are logged.
     */
    private static int inputCount = 0;

    /**
     * False until the first encoded frame after a camera open; it is static, so all instances
     * share it.
     */
    private static boolean startFlag = false;
    private long startTime = 0;

    public CameraOperateTool() {
        Log.info(TAG, "CameraOperateTool created!");
    }

    public static void setCameraCallbackInterface(CameraCallbackInterface cameraCallbackInterface) {
        IPlayer.player().setCameraCallbackInterface(cameraCallbackInterface);
    }

    public static void setIMediaFilter(MediaProcessor filter) {
        Log.info(TAG, "setIMediaFilter created!");
        mOutputFilter = filter;
        stmSample.trackId = 2;
    }

    public static void onCameraOpened(JSONObject cameraInfo) {
        if (IPlayer.getFeature() != 2) {
            return;
        }
        if (cameraInfo != null) {
            Log.info(TAG, "onCameraOpened cameraInfo = " + cameraInfo);
            JSONObject data = cameraInfo.optJSONObject("data");
            if (data != null) {
                // Defaults apply per missing key, e.g. {"data":{"width":640}} gives 640x960 at 15
                // fps.
                int width = data.optInt("width", 1280);
                int height = data.optInt("height", 960);
                int fps = data.optInt("fps", 15);
                SenderFilter.setChannel(width, height, fps);
                IPlayer.player().sendAction(cameraInfo);
            }
        }
        // Runs even when cameraInfo is null, so timing restarts on every open that passes the
        // feature check.
        alignClock = Clock.createSynced();
        startFlag = false;
        inputCount = 0;
    }

    public static void onCameraFrame(int subtype, ByteBuffer buffer) {
        if (mOutputFilter != null) {
            if (inputCount < 20) {
                inputCount++;
                Log.info(TAG, "onCameraFrame inputCount = " + inputCount + ", type = " + subtype + ", length = " + buffer.remaining());
            }
            stmSample.reset();
            stmSample.data = buffer;
            stmSample.subtype = subtype;
            mOutputFilter.process(stmSample);
        }
    }

    /**
     * The first call after an open only records the start time and marks tabs 1 and 2 with the
     * wall time. Later calls mark tab 2 with the uptime elapsed since that start, mapped through
     * alignClock, e.g. 40 ms after start gives toUptime(40). onCameraOpened must have created
     * alignClock first.
     */
    protected final void markTickAfterEncode(AcsStatistic.AcsPerf stat) {    // 编码后
        if (startFlag) {
            long delta = SystemClock.uptimeMillis() - startTime;
            stat.ticks[0] = Clock.currentUnixMillis();
            stat.ticks[1] = alignClock.toUptime(delta);
            IPlayer.player().perfMarkTab(stat, 2);
        } else {
            startFlag = true;
            startTime = SystemClock.uptimeMillis();
            stat.ticks[0] = Clock.currentUnixMillis();
            IPlayer.player().perfMarkTab(stat, 1);
            IPlayer.player().perfMarkTab(stat, 2);
        }
    }

    protected final void markTickAfterEncode(AcsStatistic.AcsPerf stat, MediaCodec.BufferInfo info) {   // 编码后
        // Presentation time is in microseconds, so dividing by 1000 gives milliseconds, e.g.
        // 2,500,000 us becomes 2500 ms before mapping through alignClock. A zero or negative pts
        // is handled like a first frame.
        long pts = info.presentationTimeUs;
        if (pts > 0) {
            long delta = pts / 1000;
            stat.ticks[0] = Clock.currentUnixMillis();
            stat.ticks[1] = alignClock.toUptime(delta);
            IPlayer.player().perfMarkTab(stat, 2);
        } else {
            stat.ticks[0] = Clock.currentUnixMillis();
            IPlayer.player().perfMarkTab(stat, 1);
            IPlayer.player().perfMarkTab(stat, 2);
        }
    }
}
