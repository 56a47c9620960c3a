/*
 * Samples decoder frame statistics once per second on a background timer and publishes them in
 * static fields, which callers read through the static getters without holding an instance.
 * initTimer starts the periodic updateInfo call and cancelTimer stops it. Each tick either takes
 * the values from the native driver or turns the attached decoder's per-second counters into rates
 * and per-frame delays. The constructor zeroes the shared values, so a new instance clears
 * whatever an earlier one published.
 */
package app.decoder;

import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.utils.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StatsUpdater {

    private static final String TAG = "StatsUpdater";

    private AsyncDecoder frameStats;
    private ScheduledExecutorService scheduler;

    private Timer timer;

    /**
     * Volatile so that values written on the timer thread are visible to readers on other threads.
     */
    private static volatile int displayFps = 0;
    private static volatile int displayDelay = 0;

    private static volatile int decodeFps = 0;
    private static volatile int decodeDelay = 0;

    /**
     * Selects the timing mechanism in initTimer: 1 uses a single-thread scheduled executor and 2
     * uses a java.util.Timer.
     */
    private int timeType = 1;

    public StatsUpdater(AsyncDecoder frameStats) {
        this.frameStats = frameStats;

        decodeFps = 0;
        displayFps = 0;
        decodeDelay = 0;
        displayDelay = 0;
    }

    private void updateInfo(){
        if (IPlayer.getFeature() == 2 && KPCloudTransferDriver.getNativeAMediaCodec()) {
            decodeFps = KPCloudTransferDriver.getDecodeDisplayDelay();
            displayDelay = KPCloudTransferDriver.getDisplayDelay();
            displayFps = KPCloudTransferDriver.getDisplayFps();
            decodeDelay = decodeFps;
            Log.info(TAG, "HMTP_PLAYER updateInfo: decodeFps = " + decodeFps + ", displayFps = " + displayFps
                    + ", decodeDelay = " + decodeDelay + ", displayDelay = " + displayDelay);
        } else if (frameStats != null) {
            // The counters hold the frames counted since the previous tick one second earlier, so
            // each value is a per-second rate; zeroing them starts the next window.
            decodeFps = frameStats.outputCount;
            displayFps = frameStats.decodeCount;
            frameStats.outputCount = 0;
            frameStats.decodeCount = 0;

            // The delay is milliseconds per frame, so 25 frames gives 1000 / 25 = 40. With zero
            // frames the division is skipped and the previous delay is kept.
            if (decodeFps > 0) {
                decodeDelay = 1000 / decodeFps;
            }

            if (displayFps > 0) {
                displayDelay = 1000 / displayFps;
            }

            Log.info(TAG, "updateInfo: decodeFps = " + decodeFps + ", displayFps = " + displayFps
                        + ", decodeDelay = " + decodeDelay + ", displayDelay = " + displayDelay);
        }
    }

    public static int getDisplayFps() { return displayFps; }
    public static int getDecodeDelay() { return decodeDelay; }
    public static int getDisplayDelay() { return displayDelay; }

    public void initTimer() {
        Log.info(TAG, "initTimer timeType = " + timeType);
        if (timeType == 1){
            scheduler = Executors.newScheduledThreadPool(1);
            // An initial delay of 0 runs the first update at once, and later updates follow every
            // 1000 ms.
            scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    updateInfo();
                }
            }, 0, 1000, TimeUnit.MILLISECONDS);
        } else if (timeType == 2){
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateInfo();
                }
            }, 0L, 1000L);
        } else {
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateInfo();
                }
            }, 0L, 1000L);
        }
    }

    public void cancelTimer() {
        Log.info(TAG, "cancel()");
        if (scheduler != null){
            scheduler.shutdown();
            // Waits in 1000 ms steps until the running update ends, and an interrupt ends the wait
            // early. The finally block clears the field either way, so a later initTimer creates a
            // new scheduler.
            boolean result = false;
            try {
                do {
                    try{
                        result = scheduler.awaitTermination(1000 , TimeUnit.MILLISECONDS);
                        Log.info(TAG, "scheduledExecutorService awaitTermination");
                    }catch (InterruptedException e){
                        Log.error(TAG, e.toString());
                        break;
                    }
                }while(!result);
            } finally {
                scheduler = null;
            }
        }

        if (timer != null) {
            Log.info(TAG, "timer.cancel()");
            this.timer.cancel();
            this.timer = null;
        }
    }
}
