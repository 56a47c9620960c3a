/*
 * Captures one gamepad state from a MotionEvent and serializes it as eight floats. readEvent
 * overwrites every field and returns this, so one instance can be reused for each event, and
 * writeToBuffer then emits the values ready to read.
 */
package com.cylara.acsdk.adapter;

import android.view.MotionEvent;

import java.nio.ByteBuffer;

public class JoypadSample
{
    private float axisX;
    private float axisY;
    private float hatX;
    private float hatY;
    private float axisZ;
    private float axisRz;
    private float leftTrigger;
    private float rightTrigger;

    private void readTriggers(MotionEvent event)
    {
        // Example: a left trigger of 0.0 and a brake of 0.7 differ by more than the epsilon, so
        // the stored left value is 0.7.
        final float SDL_JOYAXIS_EPSILON = 1/1E6f;
        float leftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        float rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        float throttle = event.getAxisValue(MotionEvent.AXIS_GAS);
        float brake = event.getAxisValue(MotionEvent.AXIS_BRAKE);

        // Where the trigger axis and its fallback axis agree, take the trigger axis;
        // otherwise take the larger of both.
        if (Math.abs(leftTrigger - brake) < SDL_JOYAXIS_EPSILON)
            this.leftTrigger = leftTrigger;
        else
            this.leftTrigger = Math.max(leftTrigger, brake);

        if (Math.abs(rightTrigger - throttle) < SDL_JOYAXIS_EPSILON)
            this.rightTrigger = rightTrigger;
        else
            this.rightTrigger = Math.max(rightTrigger, throttle);
    }

    public JoypadSample readEvent(MotionEvent event)
    {
        axisX = event.getAxisValue(MotionEvent.AXIS_X);
        axisY = event.getAxisValue(MotionEvent.AXIS_Y);
        axisZ = event.getAxisValue(MotionEvent.AXIS_Z);
        axisRz = event.getAxisValue(MotionEvent.AXIS_RZ);
        hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        readTriggers(event);

        return this;
    }

    public ByteBuffer writeToBuffer(ByteBuffer buffer)
    {
        // Writes 32 bytes in the order X, Y, Z, Rz, hat X, hat Y, left, right; with fewer bytes
        // remaining, putFloat throws BufferOverflowException.
        buffer.putFloat(axisX);
        buffer.putFloat(axisY);
        buffer.putFloat(axisZ);
        buffer.putFloat(axisRz);
        buffer.putFloat(hatX);
        buffer.putFloat(hatY);
        buffer.putFloat(leftTrigger);
        buffer.putFloat(rightTrigger);
        // flip sets the limit to the current position and the position to 0, so bytes written
        // before this call also stay readable.
        buffer.flip();
        return buffer;
    }
}
