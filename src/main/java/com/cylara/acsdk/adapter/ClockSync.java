/*
 * Keeps a Clock offset between uptime and NTP time: sync computes it only while the offset is
 * still 0, and reset clears it along with both timestamps so the next sync computes it again.
 */
package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.Clock;

public class ClockSync
{
    final Clock clock = new Clock();
    long lastTime, baseTime;

    void reset()
    {
        clock.setOffset(0);
        baseTime = lastTime = 0;
    }

    void sync()
    {
        if (0L == clock.getOffset())
        {
            synchronized (clock)
            {
                long offset = Clock.uptimeMillis() - Clock.currentNtpTime();
                clock.setOffset(offset);
            }
        }
    }
}
