/*
 * Turns Android gamepad key and motion events into encoded input packets handed to a Callback,
 * first offering each event to a GamepadMapping that may replace it with synthetic touch events.
 * Touch events produced by the mapping come back through onTouchMotionEvent and are encoded the
 * same way, all into one shared buffer.
 */
package com.ixdevia.client.playerextra.gamepad;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import input.packet.InputEventEncoder;

final public class GamepadHandler implements GamepadMapping.TouchMotionListener {
    private final static String TAG = "GamepadHandler";

    public interface Callback {
        public void onInputEvent(byte[] data, int length);
    }

    private Callback mCallback;
    private GamepadMapping mGamepadMapping;
    /**
     * Reused for every event and always written from offset 0, so a callback must use the bytes
     * before the next event overwrites them.
     */
    private byte[] mEventsBuffer;

    public GamepadHandler(Context context, String packageName, Callback callback) {
        mCallback = callback;
        mEventsBuffer = new byte[1024];
        mGamepadMapping = new GamepadMapping(context, packageName, this);
    }

    public void release() {
        mGamepadMapping.reset();
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (mCallback == null)
            return false;

        // A consumed joystick event has already been turned into touch events through
        // onTouchMotionEvent.
        if (mGamepadMapping.onMotionEvent(event))
            return true;

        int encodedDataLen = InputEventEncoder.writeMotionEvent(mEventsBuffer, 0, event);
        mCallback.onInputEvent(mEventsBuffer, encodedDataLen);
        return true;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mCallback == null) {
            return false;
        }

        int source = event.getKeyCode();
        if (mGamepadMapping.onKeyEvent(event))
            return true;

        // Keys that are not gamepad buttons return false so normal key handling can take them.
        if (KeyEvent.isGamepadButton(source)) {
            int encodedDataLen = InputEventEncoder.writeKeyEvent(mEventsBuffer, 0, event);
            mCallback.onInputEvent(mEventsBuffer, encodedDataLen);
            return true;
        }

        return false;
    }

    @Override
    public void onTouchMotionEvent(MotionEvent event, int scaledWidth, int scaledHeight) {
        // Null arrives when the mapping could not build a touch event from its pointer state.
        if (event == null || mCallback == null)
            return;

        int encodedDataLen = InputEventEncoder.writeTouchEvent(mEventsBuffer, 0, event, 0, 0, scaledWidth, scaledHeight);
        mCallback.onInputEvent(mEventsBuffer, encodedDataLen);
    }
}
