/*
 * Loads the native libraries, binds native class data for the SDK's Java types once, and lazily
 * fetches a KeyStore from native code. loadLibraries has to run before initNatives or getKeyStore,
 * because their native methods resolve only after the libraries are loaded.
 */
package com.cylara.acsdk.adapter;

import android.content.Context;
import android.os.Build;

import com.huawei.kp.KPClientStat;
import com.huawei.kp.KPCloudStat;
import com.huawei.kp.KPCloudTransferCommon;
import com.huawei.kp.KPCloudTransferDriver;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.utils.Log;

import java.security.KeyStore;

public final class JniNative
{
    public static native void nativeInit(String version, String agent);
    public static void loadLibraries(Context context)
    {
        Log.info("JniNative", "CPU_ABI=" + Build.CPU_ABI + "," + Build.VERSION.SDK_INT);
        // The libraries load in this fixed order, and a missing library makes System.loadLibrary
        // throw UnsatisfiedLinkError.
        System.loadLibrary("yuv1");

        System.loadLibrary("acsplayer");
    }

    private static native KeyStore wssKeyStore(String path);

    private abstract static class WssKeyStoreHolder
    {
        /**
         * Created on the first getKeyStore call from the root path that AcsConfig reports at that
         * moment, then cached, so later path changes have no effect.
         */
        private static KeyStore keyStore = wssKeyStore(AcsConfig.getRootPath());
    }

    public static KeyStore getKeyStore()
    {
        return WssKeyStoreHolder.keyStore;
    }

    private static native void nativeClassInit();
    public static void initNatives()
    {
        AcsStatistic.nativeClassInit();
        MediaInfo.nativeClassInit();
        AcsInput.nativeClassInit();
        MediaHelper.nativeClassInit();
        Slot.nativeClassInit();
        FrameSample.nativeClassInit();
        StreamSample.nativeClassInit();
        KPCloudStat.nativeClassInit();
        KPClientStat.nativeClassInit();
        AcsConfigEx.initNativeClasses();
        AcsPlayer.initNatives();

        nativeClassInit();

        KPCloudTransferCommon.initNativeClasses();
        KPCloudTransferDriver.nativeClassInit();
    }
}
