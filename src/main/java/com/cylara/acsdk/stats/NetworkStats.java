/*
 * Steps a quality profile level up or down based on how much a per-sample timing value varies over
 * two-second windows. recordSample is the entry point: after a five-second warm-up it collects
 * bytes and one timing value per sample. When a window closes it computes bitrate, frame rate and
 * spread statistics, lets adjustProfile choose a level, and passes a summary line to reportStats.
 * Every level change goes through setProfileLevel, which pushes the matching profile to
 * onMediaInfo. A non-zero group from setProfileGroup pins the level, and the static level cap is
 * shared by all instances.
 */
package com.cylara.acsdk.stats;

import android.os.SystemClock;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

import java.util.Locale;

public abstract class NetworkStats {
    /**
     * A fixed-capacity buffer for one window plus the statistics last computed from it; samples
     * past capacity are dropped rather than overwriting older ones.
     */
    static class SampleWindow {
        final double[] samples;
        int count;
        double mean, stdDev, coefVar, ratioWithinStdDev, ratioWithinRange;

        SampleWindow(int sampleCount) {
            this.samples = new double[sampleCount];
        }

        private double sum() {
            double sum = 0;
            for (int i = 0; i < count; ++i)
                sum += samples[i];
            return sum;
        }

        private double mean() {
            // Divides by count, so it gives NaN when the window is empty; recordSample calls
            // computeStats only when count is above zero.
            return sum() / count;
        }

        private double variance(double mean) {
            double sqrDiff = 0;
            for (int i = 0; i < count; ++i)
                sqrDiff += Math.pow(samples[i] - mean, 2);
            return sqrDiff / count;
        }

        private double stdDev(double mean) {
            return Math.sqrt(variance(mean));
        }

        private double ratio(double mean, double indicator) {
            return indicator / mean;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "samples=%d, mean=%.2f, std_dev=%.2f, coef_var=%.2f, ratio=%.2f, %.2f",
                    count, mean, stdDev, coefVar, ratioWithinStdDev, ratioWithinRange);
        }

        void clear() {
            for (int i = 0; i < samples.length; ++i)
                samples[i] = 0;
            count = 0;
            coefVar = 0;
            stdDev = 0;
            mean = 0;
            ratioWithinRange = 0;
            ratioWithinStdDev = 0;
        }

        void add(double sample) {
            if (count < samples.length)
                samples[count++] = sample;
        }

        /**
         * Example with samples 100, 200 and 300: the mean is 200, the population deviation is
         * about 81.6 and coefVar is about 0.41. Only 200 lies within one deviation, giving a ratio
         * of 0.33, while all three lie within two, giving 1.0. A mean of zero makes coefVar
         * infinite or NaN.
         */
        void computeStats() {
            mean = mean();
            stdDev = stdDev(mean);
            coefVar = ratio(mean, stdDev);
            double lowerStdDev = mean - stdDev;
            double upperStdDev = mean + stdDev;
            double lowerRange = mean - 2 * stdDev;
            double upperRange = mean + 2 * stdDev;
            int stdDevHint = 0;
            int rangeHint = 0;
            for (int i = 0; i < count; ++i) {
                double val = samples[i];
                if ((val >= lowerStdDev) && (val <= upperStdDev))
                    stdDevHint++;
                if ((val >= lowerRange) && (val <= upperRange))
                    rangeHint++;
            }
            ratioWithinStdDev = (double) stdDevHint / count;
            ratioWithinRange = (double) rangeHint / count;
        }
    }

    /**
     * Static, so setMaxProfileLevel affects every instance; only upgradeProfile and
     * getProfileLevel respect it.
     */
    private static int maxProfileLevel = 8;
    /**
     * Read from the profile table on every reset; valid levels run from 0 to this count minus one.
     */
    private static int profileLevelCount;
    /**
     * Capacity 240, so the reported frame rate for a 2000 ms window cannot exceed 120.
     */
    private final SampleWindow sampleWindow = new SampleWindow(240);
    private int profileLevel = 3;
    private int requestedProfileGroup;
    private int profileGroup;
    private int downgradeStreak;
    private long totalBytes;
    private long frameCount;
    private long windowStartMs;
    private long windowBytes;
    private long warmupEndMs;
    private boolean disabled;
    private int wifiSignal;

    NetworkStats() {
        reset();
    }

    abstract void onMediaInfo(final MediaInfo mediaInfo);

    abstract void reportStats(final String message);

    private void setProfileLevel(int estimationLevel) {
        // Out-of-range levels are ignored, so a downgrade at level 0 changes nothing; any in-range
        // call pushes the profile even when the level is unchanged.
        if (estimationLevel >= 0 && estimationLevel < profileLevelCount) {
            profileLevel = estimationLevel;
            Log.info("NwStats", "setProfileLevel, profileLevel=" + profileLevel + ", totalCount = " + frameCount);
            onMediaInfo(ProfileConfig2.getProfileInfo(profileLevel));
        }
    }

    private void adjustProfile() {
        int highTurnaroundHint = 0;
        for (int i = 0; i < sampleWindow.count; ++i) {
            if (sampleWindow.samples[i] > 300.0) {
                highTurnaroundHint++;
            }
        }
        SampleWindow window = sampleWindow;
        // A non-zero group set by setProfileGroup stops automatic adjustment; group 0 leaves it
        // running.
        if (requestedProfileGroup == profileGroup && profileGroup != 0) {
            return;
        }

        // More than one sample above 300 in the window drops straight to level 0.
        if (highTurnaroundHint > 1) {
            downgradeStreak = 0;
            resetProfileLevel();
            return;
        }

        // A coefVar of 0.8 or more steps one level down. A coefVar of 0.3 or less with no sample
        // above 300 must hold for two windows in a row before stepping up. Values in between
        // change nothing and keep the streak. Both moves need at least ten samples.
        if (window.coefVar >= 0.8f) {
            downgradeStreak = 0;
            if (window.count >= 10)
                downgradeProfile();
        } else if (window.coefVar <= 0.3f) {
            if (highTurnaroundHint > 0) {
                downgradeStreak = 0;
            } else if (++this.downgradeStreak >= 2) {
                this.downgradeStreak = 0;
                if (window.count >= 10) {
                    upgradeProfile();
                }
            }
        }
    }

    /**
     * Signal 3 or above caps the level at 8, 2 caps it at 5, 1 caps it at 2, and zero or below
     * gives 8.
     */
    public static void setMaxProfileLevel(int maxWifiSignal) {
        if (maxWifiSignal >= 3) {
            maxProfileLevel = 8;
        } else if (maxWifiSignal == 2) {
            maxProfileLevel = 5;
        } else if (maxWifiSignal == 1) {
            maxProfileLevel = 2;
        } else {
            maxProfileLevel = 8;
        }
    }

    public static void resetMaxProfileLevel() {
        maxProfileLevel = 8;
    }

    private void upgradeProfile() {
        Log.info("NwStats", "--------onUpgrade, maxProfileLevel = " + maxProfileLevel + ", profileLevel = " + profileLevel + "-------");
        if (profileLevel < maxProfileLevel) {
            setProfileLevel(profileLevel + 1);
        }
    }

    private void downgradeProfile() {
        setProfileLevel(profileLevel - 1);
    }

    private void resetProfileLevel() {
        setProfileLevel(0);
    }

    public final void reset() {
        profileLevelCount = ProfileConfig2.getProfileLevels();
        Log.info("NwStats", "reset, getProfileLevels = " + profileLevelCount);
        // Setting the level to 3 first makes getTargetCount below take its case-3 branch and
        // return the table count minus one, for example 8 for 9 levels. It relies on
        // profileLevelCount having been read above. No profile is pushed here.
        profileLevel = 3;
        windowStartMs = 0;
        windowBytes = 0;
        downgradeStreak = 0;
        totalBytes = 0;
        frameCount = 0;
        sampleWindow.clear();
        requestedProfileGroup = -1;
        disabled = false;
        profileGroup = -1;
        // Both reset and setDisabled restart a five-second warm-up during which recordSample
        // ignores samples.
        warmupEndMs = SystemClock.uptimeMillis() + 5000L;
        profileLevel = getTargetCount();
    }

    void setDisabled(final boolean disabled) {
        this.disabled = disabled;
        sampleWindow.clear();
        windowBytes = 0;
        windowStartMs = 0;
        warmupEndMs = SystemClock.uptimeMillis() + 5000L;
    }

    void recordSample(StreamSample sample) {
        long nowTimeMs = SystemClock.uptimeMillis();
        // skip while disabled or during the warm-up period
        if (disabled || nowTimeMs < warmupEndMs) {
            return;
        }

        // A window opens at the first accepted sample, so gaps between windows are not counted.
        if (windowStartMs <= 0) {
            windowStartMs = nowTimeMs;
        }

        final long elapsedWindowMs = nowTimeMs - windowStartMs;
        this.totalBytes += sample.data.remaining();
        this.frameCount++;
        windowBytes += sample.data.remaining();
        // The window value is the difference between two entries of the sample's tick array; the
        // sample that closes a window is counted in that window.
        sampleWindow.add(sample.perf.ticks[4] - sample.perf.ticks[3]);
        if (elapsedWindowMs >= 2000L) {
            // bitrate
            long bitrate = (windowBytes << 3) / elapsedWindowMs;
            long framerate = sampleWindow.count * 1000 / elapsedWindowMs;
            if (sampleWindow.count > 0) {
                sampleWindow.computeStats();
                adjustProfile();
            }
            // The mean is read before clear resets it to zero.
            int avgTurnaround = (int) Math.ceil(sampleWindow.mean);
            sampleWindow.clear();
            windowBytes = 0;
            windowStartMs = 0;

            // Values above 1000 are divided by 1000 and marked s, so 1500 prints as 1.50s; the raw
            // fields keep the unscaled numbers.
            String timeUnit = avgTurnaround > 1000 ? "s" : "ms";
            String avgTurnaroundText = avgTurnaround > 1000 ? String.format(Locale.ROOT, "%.2f", avgTurnaround / 1000.0f) : String.valueOf(avgTurnaround);
            if (bitrate < 1000) {
                reportStats(String.format(Locale.ROOT, "fps:%d, br:%dKb, wifi:%s%s, raw:%d,%d,%d,%d",
                        framerate, bitrate, avgTurnaroundText, timeUnit, framerate, bitrate, avgTurnaround, wifiSignal));
            } else {
                reportStats(String.format(Locale.ROOT, "fps:%d, br:%.2fMb, wifi:%s%s, raw:%d,%d,%d,%d",
                        framerate, bitrate / 1000.0f, avgTurnaroundText, timeUnit, framerate, bitrate, avgTurnaround, wifiSignal));
            }
        }
    }

    public int getProfileLevel() {
        int asked = profileLevel;

        // Clamps to the highest tier at or below the cap: with a cap of 5, level 7 reads as 5 and
        // level 4 stays 4. A cap below 2 applies no clamp.
        if (maxProfileLevel >= 8) {
            asked = asked >= 8 ? 8 : asked;
        } else if (maxProfileLevel >= 5) {
            asked = asked >= 5 ? 5 : asked;
        } else if (maxProfileLevel >= 2) {
            asked = asked >= 2 ? 2 : asked;
        }
        return asked;
    }

    /**
     * Treats the level as a group and maps it to a level index by thirds of the table. With 9
     * levels, 1 gives 2, 2 gives 5, 3 gives 8 and anything else gives 6. Clamping at 0 covers
     * tables with fewer than three levels.
     */
    public int getTargetCount() {
        int espCount = profileLevelCount / 3;
        int espTurnaround = profileLevelCount * 3 / 4;
        switch (profileLevel) {
            case 1:
                espTurnaround = espCount - 1;
                break;
            case 2:
                espTurnaround = (espCount << 1) - 1;
                break;
            case 3:
                espTurnaround = profileLevelCount - 1;
                break;
            default:
                break;
        }
        espTurnaround = Math.max(espTurnaround, 0);
        return espTurnaround;
    }

    void setProfileGroup(int group) {
        if (group < 0 || group > 3) {
            return;
        }

        int estimationLevel = -1;
        if (profileLevelCount > 0) {
            this.requestedProfileGroup = group;
            int espCount = profileLevelCount / 3;
            int espTurnaround = -1;
            switch (group) {
                case 1:
                    espTurnaround = espCount - 1;
                    break;
                case 2:
                    espTurnaround = (espCount << 1) - 1;
                    break;
                case 3:
                    espTurnaround = profileLevelCount - 1;
                    break;
                default:
                    // Group 0 after any frame maps -1, which is clamped to level 0 below; before
                    // any frame it picks three quarters of the table, 6 of 9.
                    if (frameCount > 0) {
                        espTurnaround = -1;
                    } else {
                        espTurnaround = profileLevelCount * 3 / 4;
                    }
                    break;
            }
            espTurnaround = Math.max(espTurnaround, 0);
            estimationLevel = espTurnaround;
            setProfileLevel(estimationLevel);
            // Once both group fields match, adjustProfile stops adjusting unless the group is 0.
            profileGroup = group;
        }
        Log.info("NwStats", "setProfileGroup: currentProfileLevel=" + estimationLevel + ", profileGroup=" + profileGroup);
    }

    public int getProfileGroup() {
        return profileGroup;
    }

    MediaInfo getMediaInfo() {
        return ProfileConfig2.createProfile(2);
    }
}
