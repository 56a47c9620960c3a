/*
 * Hands out one shared recorder: a delegate that wraps a single MicrophoneRecorder2 and forwards
 * each lifecycle call to it. setup, start, pause, quit and release are called directly, while the
 * thread hooks are reached by reflection.
 */
package com.cylara.acsdk.media.record;

import android.os.Bundle;

import com.cylara.utils.Log;

import java.lang.reflect.Method;

public abstract class RecorderProxy {
    private static final RecorderDelegate instance = new RecorderDelegate(new MicrophoneRecorder2());

    /**
     * Returns the same delegate on every call.
     */
    public static MicrophoneRecorder2 initialize() {
        return instance;
    }

    private static class RecorderDelegate extends MicrophoneRecorder2 {
        private MicrophoneRecorder2 recorder;

        public RecorderDelegate(MicrophoneRecorder2 recorder) {
            this.recorder = recorder;
        }

        private void invokeByName(Object obj, String methodName) {
            try {
                // Looks up only parameterless methods declared on MicrophoneRecorder2 itself, and
                // setAccessible lets protected ones be called. Any lookup or invocation failure is
                // logged and swallowed, so that hook does nothing.
                Method m = MicrophoneRecorder2.class.getDeclaredMethod(methodName);
                m.setAccessible(true);
                m.invoke(obj);
            } catch (Exception e) {
                Log.error("RecorderProxy", "Failed to invoke " + methodName + ": " + e.getMessage());
            }
        }

        @Override
        public void setup(Bundle param) {
            recorder.setup(param);
        }

        @Override
        public void start() {
            recorder.start();
        }

        @Override
        public void pause(boolean paused) {
            recorder.pause(paused);
        }

        @Override
        public void quit() {
            recorder.quit();
        }

        @Override
        public void release() {
            recorder.release();
        }

        @Override
        protected void onThreadEnter() {
            invokeByName(recorder, "onThreadEnter");
        }

        @Override
        protected void onThreadLoop() {
            invokeByName(recorder, "onThreadLoop");
        }

        @Override
        protected void onThreadLeave() {
            invokeByName(recorder, "onThreadLeave");
        }
    }
}
