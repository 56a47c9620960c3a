/*
 * Bridges a native player library to Java by allocating a native handle per instance and relaying
 * status, incoming-media, recording and input events to the registered PlayCallback,
 * RecordCallback and CtrlCallback. The play and record relays catch and log listener exceptions,
 * so a failing listener does not reach the caller; the key and touch relays do not catch them. The
 * static native methods are the command surface for launching, stopping, pausing, requesting
 * profiles, room control and capture devices. initNatives has to run after the native library is
 * loaded and before any of these methods are used.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.utils.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AcsPlayer
{
    private static final String[] TRACK_PREFIXES = {"", "a", "v"};

    private final long mNativeHandle;

    private PlayCallback playCallback;
    void setPlayCallback(PlayCallback callback)
    {
        playCallback = callback;
    }

    private RecordCallback recordCallback;
    void setRecordCallback(RecordCallback callback)
    {
        recordCallback = callback;
    }

    private CtrlCallback ctrlCallback;
    void setCtrlCallback(CtrlCallback callback)
    {
        ctrlCallback = callback;
    }

    native void nativeInit();
    native void nativeDeinit();

    /**
     * Carries the code, value, message and payload that statusCallback hands on to
     * PlayCallback.onStatus.
     */
    public static class AcsArgs implements Cloneable
    {
        public int code;
        public int value;
        public String msg;
        public Object data;

        @Override
        public String toString()
        {
            // The fields appear as code,value,data,msg, with data before msg; for example code 1,
            // value 2, msg "x" and data null give "1,2,null,x".
            return "" + code + "," + value + "," + data + "," + msg;
        }

        @Override
        public AcsArgs clone()
        {
            try
            {
                // Object.clone copies field references, so the copy shares the same msg and data
                // objects with this instance.
                return (AcsArgs)super.clone();
            }
            catch (CloneNotSupportedException ex)
            {
                // Unreachable while the class implements Cloneable; wrapping the exception keeps
                // clone free of a checked exception.
                throw new AssertionError("Clone not supported (but Cloneable is implemented)", ex);
            }
        }

        static native void nativeClassInit();
    }

    protected void statusCallback(int state, int cmd, AcsArgs args)
    {
        // Any exception, including a NullPointerException while playCallback is still null, is
        // logged and not propagated.
        try
        {
            playCallback.onStatus(state, cmd, args);
        }
        catch (Exception e)
        {
            Log.info("AcsPlayer", e.toString());
        }
    }

    protected void inmediaInit(int trackId, MediaInfo mediaInfo)
    {
        try
        {
            playCallback.onPlayStart(trackId, mediaInfo);
        }
        catch (Exception e)
        {
            Log.info("AcsPlayer", e.toString());
        }
    }

    protected void inmediaDeinit(int trackId)
    {
        try
        {
            playCallback.onPlayStop(trackId);
        }
        catch (Exception e)
        {
            Log.info("AcsPlayer", e.toString());
        }
    }

    protected void inmediaProcess(int trackId, StreamSample sample)
    {
        try
        {
            playCallback.onPlaySample(trackId, sample);
        }
        catch (Exception e)
        {
            Log.info("AcsPlayer", e.toString());
            // A failing sample listener also counts the sample as dropped on the active IPlayer,
            // passing the track id as lmod and a count of 5.
            IPlayer.player().perfDrop(trackId, sample.perf, 5);
        }
    }

    /**
     * Record callbacks are optional. Malformed strConf throws JSONException inside the try, so
     * onRecordStart is skipped and the error is only logged.
     */
    protected void outmediaInit(int trackId, String strConf)
    {
        try
        {
            if (recordCallback != null) recordCallback.onRecordStart(trackId, new JSONObject(strConf));
        }
        catch (Exception e)
        {
            Log.info("AcsPlayer", e.toString());
        }
    }

    protected void outmediaDeinit(int trackId)
    {
        try
        {
            if (recordCallback != null) recordCallback.onRecordStop(trackId);
        }
        catch (Exception e)
        {
            Log.info("AcsPlayer", e.toString());
        }
    }

    protected void outmediaStart(int trackId)
    {
        try
        {
            if (recordCallback != null) recordCallback.onRecordEnd(trackId);
        }
        catch (Exception e)
        {
            Log.info("AcsPlayer", e.toString());
        }
    }

    protected void onKeyEvent(AcsInput.KeySample sample)
    {
        // The input relays have no try/catch, so an exception thrown by the listener reaches the
        // caller.
        if (ctrlCallback != null) ctrlCallback.onKey(sample);
    }

    protected void onTouchEvent(AcsInput.TouchSample sample)
    {
        if (ctrlCallback != null) ctrlCallback.onTouch(sample);
    }


    public interface PlayCallback
    {
        void onStatus(int state, int cmd, AcsArgs args);
        void onEvent(int event, String data);
        void onPlayStart(int trackId, MediaInfo mediaInfo);
        void onPlayStop(int trackId);
        void onPlaySample(int trackId, StreamSample sample);
    }

    public interface RecordCallback
    {
        void onRecordStart(int trackId, JSONObject config);
        void onRecordStop(int trackId);
        void onRecordEnd(int trackId);
    }

    public interface CtrlCallback
    {
        void onKey(AcsInput.KeySample sample);
        void onTouch(AcsInput.TouchSample sample);
    }


    private static native void nativeClassInit();

    private native long nativeAlloc();
    private native void nativeFree();

    static native boolean nativeLaunch(Bundle options);
    static native void nativeQuit();

    static native void nativeStop(int state, String reason);
    static native boolean nativePause(boolean state);
    static native boolean nativePauseByTrackId(boolean state, int trackId);

    static native void nativeRequestIframe();
    static native void nativeReqProfile(int profile);
    static native void nativeSetWndsize(int w, int h);
    static native void nativeExtend2(String data);
    static native void nativeSetInputIdle(int seconds);
    static native void nativeNotifyFirstFrame();
    static native int nativeSubmitFile(int type, String path, String name, int service);
    static native Slot nativeSlotinfo();

    static native void nativeRoomChatText(String data);
    static native void nativeRoomAcquireCtrl();
    static native void nativeRoomGrantCtrl(int[] targets);
    static native void nativeRoomTransferAdmin(boolean apply);
    static native void nativeRoomKickOut(int[] targets);

    static native int nativeMicrophoneOpen(MediaInfo mediaInfo, int camId);
    static native int nativeMicrophoneClose();
    static native int nativeCameraOpen(int camId, MediaInfo mediaInfo, int camId2);
    static native int nativeCameraClose();
    static native int nativeSendStream(int track, StreamSample stream);


    AcsPlayer()
    {
        // Each instance gets its own native allocation, and the handle stays fixed for the
        // instance's lifetime.
        mNativeHandle = nativeAlloc();
    }

    public static void initNatives()
    {
        // Binds native class data for AcsPlayer and then for AcsArgs; JniNative.initNatives calls
        // this after its earlier bindings.
        nativeClassInit();
        AcsArgs.nativeClassInit();
    }

    static void reqDefaultProfile()
    {
        nativeReqProfile(3);
    }

    static void postExtendData(String data)
    {
        // TextUtils.isEmpty is true for null as well as "", so neither value reaches the native
        // side.
        if (!TextUtils.isEmpty(data)) nativeExtend2(data);
    }

    public static void roomChatText(String text)
    {
        // text must be non-null. It is sent as UTF-8 bytes in single-line Base64, where NO_WRAP
        // adds no line breaks; for example "hi" becomes "aGk=".
        String b64s = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        nativeRoomChatText(b64s);
    }
}
