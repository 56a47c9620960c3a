/*
 * Common base for media pipeline stages. It holds the track id, a short log prefix derived from
 * that id, the downstream processor and a table of named action handlers. setup() clears the pause
 * and quit flags and keeps a copy of the bundle. quit() and pause() only set flags for subclasses
 * to read, and start() and release() do nothing here.
 */
package com.cylara.acsdk.media;

import android.os.Bundle;

import com.cylara.utils.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseTrack implements MediaProcessor {
    public final String TAG;

    protected final int mTrackId;
    protected final String mName;
    protected final MediaProcessor mOutputFilter;
    /**
     * update() reads this table; this class never adds entries to it, and the HashMap has no
     * synchronization of its own.
     */
    protected final Map<String, ActionHandler> mActions = new HashMap<>();

    protected boolean mPaused = false;
    protected boolean mQuit = false;

    protected Bundle mParam = null;

    public BaseTrack(String TAG, int trackId, MediaProcessor outputFilter) {
        this.TAG = TAG;
        this.mTrackId = trackId;
        this.mOutputFilter = outputFilter;
        // Track id 1 gives "[a]", 2 gives "[v]" and any other id gives "[m]"; subclasses put this
        // before their thread log lines.
        this.mName = (mTrackId == 1) ? "[a]" : ((mTrackId == 2) ? "[v]" : "[m]");
    }

    @Override
    public void start() {
    }

    @Override
    public void setup(Bundle bundle) {
        mPaused = false;
        mQuit = false;
        // Keeps a copy instead of the caller's Bundle, so later changes the caller makes to its
        // bundle do not reach mParam.
        mParam = new Bundle(bundle);
    }

    @Override
    public void release() {
    }

    @Override
    public void quit() {
        mQuit = true;
    }

    @Override
    public void pause(boolean paused) {
        mPaused = paused;
    }

    @Override
    public final void update(String action, Object param) {
        // An action with no registered handler is ignored. Any exception a handler throws is
        // logged and swallowed, so it never reaches the caller of update().
        try {
            ActionHandler handler = mActions.get(action);
            if (handler != null) {
                handler.handle(param);
            }
        } catch (Exception ex) {
            Log.error(TAG, ex.toString());
        }
    }
}
