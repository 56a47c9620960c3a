/*
 * Contract for a media pipeline stage: setup, start, process, pause, quit, release and named
 * updates.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

public interface MediaProcessor {

    void setup(Bundle bundle);

    void release();

    void start();

    boolean process(Object obj);

    void pause(boolean paused);

    void quit();

    void update(String action, Object param);
}
