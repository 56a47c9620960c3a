// Stand-in for the native player engine behind AcsPlayer (library "acsplayer"): launch, slot info, and a record of what reaches the engine's send boundary.
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.ShadowAcsConfig;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.core.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Like the engine, the player that nativeInit set up receives the session's status codes: a
 * launch with an address and a port in 1..65535 returns true and reports launched (5) and then
 * first frame (15); any other launch returns false, which PlayerDaemon reports as invalid
 * params. The launched user becomes the config's "boxid" and the session's slot (admin unless it
 * joined as "slave"). Stop ends the session and reports its state as the
 * status code (17: closed by the user); quit ends it quietly. Every call on the send side is kept, in
 * order, as a {@link Call} for the test to read.
 */
@Implements(AcsPlayer.class)
public class ShadowAcsPlayer {

    /** One call that reached the engine: the native method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private static volatile AcsPlayer engine;
    static volatile Bundle session;

    @RealObject
    private AcsPlayer player;

    @Implementation
    protected void nativeInit() {
        engine = player;
    }

    @Implementation
    protected void nativeDeinit() {
        if (engine == player) {
            engine = null;
        }
    }

    @Implementation
    protected static boolean nativeLaunch(Bundle options) {
        calls.add(new Call("nativeLaunch", options));
        int port = options.getInt("aport");
        if (TextUtils.isEmpty(options.getString("address")) || port <= 0 || port > 65535) {
            return false;
        }
        session = new Bundle(options);
        if (options.getString("userId") != null) {
            ShadowAcsConfig.put(0, "boxid", options.getString("userId"));
        }
        status(5, 0, null);
        status(15, 0, null);
        return true;
    }

    /** Reports a status code to the player's callback, as the engine does (args.code, value, msg). */
    public static void status(int code, int value, String msg) {
        AcsPlayer target = engine;
        if (target == null) {
            return;
        }
        AcsPlayer.AcsArgs args = new AcsPlayer.AcsArgs();
        args.code = code;
        args.value = value;
        args.msg = msg;
        target.statusCallback(0, 0, args);
    }

    /** The cloud asks for (outmediaInit with its JSON config) or releases (outmediaDeinit) a record track, as the engine does. */
    public static void recordOpen(int trackId, String config) {
        AcsPlayer target = engine;
        if (target != null) {
            target.outmediaInit(trackId, config);
        }
    }

    /** The engine starts (outmediaStart) an opened record track. */
    public static void recordStart(int trackId) {
        AcsPlayer target = engine;
        if (target != null) {
            target.outmediaStart(trackId);
        }
    }

    public static void recordClose(int trackId) {
        AcsPlayer target = engine;
        if (target != null) {
            target.outmediaDeinit(trackId);
        }
    }

    @Implementation
    protected static Slot nativeSlotinfo() {
        Bundle current = session;
        if (current == null) {
            return null;
        }
        Slot slot = new Slot();
        slot.admin = !"slave".equals(current.getString("clientId"));
        slot.id = slot.admin ? 0 : 1;
        slot.uid = current.getString("userId");
        slot.token = current.getString("token");
        slot.devType = (String) ShadowAcsConfig.config(0, "devType");
        slot.authFeature = AcsConfig.nativeCacheGet("_auth_feature");
        slot.authArgs = AcsConfig.nativeCacheGet("_auth_args");
        slot.permissions = slot.admin ? 2 : 0;
        return slot;
    }

    @Implementation
    protected static void nativeQuit() {
        calls.add(new Call("nativeQuit"));
        session = null;
    }

    @Implementation
    protected static void nativeStop(int state, String reason) {
        calls.add(new Call("nativeStop", state, reason));
        if (session != null) {
            session = null;
            status(state, 0, reason);
        }
    }

    @Implementation
    protected static boolean nativePause(boolean state) {
        calls.add(new Call("nativePause", state));
        return session != null;
    }

    @Implementation
    protected static boolean nativePauseByTrackId(boolean state, int trackId) {
        calls.add(new Call("nativePauseByTrackId", state, trackId));
        return session != null;
    }

    @Implementation
    protected static void nativeRequestIframe() {
        calls.add(new Call("nativeRequestIframe"));
    }

    @Implementation
    protected static void nativeReqProfile(int profile) {
        calls.add(new Call("nativeReqProfile", profile));
    }

    @Implementation
    protected static void nativeSetWndsize(int w, int h) {
        calls.add(new Call("nativeSetWndsize", w, h));
    }

    @Implementation
    protected static void nativeExtend2(String data) {
        calls.add(new Call("nativeExtend2", data));
    }

    @Implementation
    protected static void nativeSetInputIdle(int seconds) {
        calls.add(new Call("nativeSetInputIdle", seconds));
    }

    @Implementation
    protected static void nativeNotifyFirstFrame() {
        calls.add(new Call("nativeNotifyFirstFrame"));
    }

    @Implementation
    protected static int nativeSubmitFile(int type, String path, String name, int service) {
        calls.add(new Call("nativeSubmitFile", type, path, name, service));
        return 0;
    }

    @Implementation
    protected static void nativeRoomChatText(String data) {
        calls.add(new Call("nativeRoomChatText", data));
    }

    @Implementation
    protected static void nativeRoomAcquireCtrl() {
        calls.add(new Call("nativeRoomAcquireCtrl"));
    }

    @Implementation
    protected static void nativeRoomGrantCtrl(int[] targets) {
        calls.add(new Call("nativeRoomGrantCtrl", (Object) targets));
    }

    @Implementation
    protected static void nativeRoomTransferAdmin(boolean apply) {
        calls.add(new Call("nativeRoomTransferAdmin", apply));
    }

    @Implementation
    protected static void nativeRoomKickOut(int[] targets) {
        calls.add(new Call("nativeRoomKickOut", (Object) targets));
    }

    @Implementation
    protected static int nativeMicrophoneOpen(MediaInfo mediaInfo, int camId) {
        calls.add(new Call("nativeMicrophoneOpen", mediaInfo, camId));
        return 0;
    }

    @Implementation
    protected static int nativeMicrophoneClose() {
        calls.add(new Call("nativeMicrophoneClose"));
        return 0;
    }

    @Implementation
    protected static int nativeCameraOpen(int camId, MediaInfo mediaInfo, int camId2) {
        calls.add(new Call("nativeCameraOpen", camId, mediaInfo, camId2));
        return 0;
    }

    @Implementation
    protected static int nativeCameraClose() {
        calls.add(new Call("nativeCameraClose"));
        return 0;
    }

    @Implementation
    protected static int nativeSendStream(int track, StreamSample stream) {
        // The SDK reuses one sample object, so what it carried now is kept as a copy.
        StreamSample sent = new StreamSample();
        sent.trackId = stream.trackId;
        sent.subtype = stream.subtype;
        if (stream.data != null) {
            sent.data = java.nio.ByteBuffer.allocate(stream.data.remaining());
            sent.data.put(stream.data.duplicate()).flip();
        }
        calls.add(new Call("nativeSendStream", track, sent));
        // Feature 0 counts a positive return as sent: the engine takes samples while a session runs.
        return session != null ? 1 : -1;
    }

    /** Every call on the send side so far, in order. */
    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The arguments of each call of the named native method, in order. */
    public static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) {
                found.add(call.args);
            }
        }
        return found;
    }

    /** The bundle of the running session (null when none runs). */
    public static Bundle session() {
        return session;
    }

    @Resetter
    public static void reset() {
        calls.clear();
        session = null;
    }
}
