/*
 * Gathers device facts, network state and camera capabilities and hands them to the player
 * configuration layer. reportDeviceInfo combines getNetworkType and buildDeviceInfo and pushes
 * both through PlayerConfigHelper. saveCameraConfig writes the codec's camera capabilities to
 * camera.json under the ACS root path, then submits that file through the player. resetAcsConfig
 * queues an address update on a background executor. All members are static and keep no state;
 * reportDeviceInfo and saveCameraConfig log any exception instead of throwing it.
 */
package player;

import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.sensor.LocationControl;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.adapter.PlayerConfigHelper;
import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.media.CodecConfigHelper;
import com.cylara.utils.LightExecutor;
import com.cylara.utils.Log;
import prefs.SdkCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlayerHelper {
    //==============================================================================================
    // 设备信息处理
    //==============================================================================================

    /**
     * 获取当前网络状态
     *
     * @return -1 网络不可用，1 Wifi已连接，0 其他
     */
    private static int getNetworkType() {
        ConnectivityManager cm = SdkCore.getConnectivityManager();
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // The result is -1 when there is no active network or it is unavailable. Otherwise it is 1
        // when Wi-Fi is CONNECTED or CONNECTING, and 0 in every other case, including a null Wi-Fi
        // info. So an active mobile connection with Wi-Fi down yields 0.
        if (netInfo == null || !netInfo.isAvailable()) {
            // 网络不可用
            return -1;
        } else {
            // Wifi判断
            NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetInfo != null) {
                NetworkInfo.State state = wifiNetInfo.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    // Wifi已连接
                    return 1;
                } else {
                    // Wifi未连接
                    return 0;
                }
            } else {
                // 获取Wifi状态失败
                return 0;
            }
        }
    }


    /**
     * 重置ACS配置
     */
    public static void resetAcsConfig() {
        // The update runs on the executor's thread, so this method returns before the addresses
        // are set.
        LightExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String[] addresses = new String[]{"0.0.0.0", "0.0.0.0"};
                AcsConfigEx.setAddresses(addresses);
            }
        });
    }

    /**
     * 创建设备信息
     */
    public static JSONObject buildDeviceInfo() throws JSONException {
        JSONObject jDevInfo = new JSONObject();
        jDevInfo.put("model", Build.MODEL);
        jDevInfo.put("manufacturer", Build.MANUFACTURER);
        // 运营商
        try {
            // Any failure while reading the operator name falls back to unknown instead of
            // aborting the whole JSON object.
            String str = SdkCore.getTelephonyManager().getSimOperatorName();
            jDevInfo.put("carriers", str);
        } catch (Exception e) {
            jDevInfo.put("carriers", "unknown");
        }
        // GPS 经纬度
        try {
            Location location = LocationControl.getLastKnownLocation();
            // Longitude comes first, then latitude. A null location throws on getLongitude and
            // lands in the catch, which stores the fixed fallback.
            String gps = "" + location.getLongitude() + "," + location.getLatitude();
            jDevInfo.put("gps", gps);
        } catch (Exception e) {
            jDevInfo.put("gps", "0.000,0.000");
        }
        // sdk版本号
        jDevInfo.put("sdkVersion", SdkCore.getSdkVersion());
        // CPU架构
        jDevInfo.put("cpu.abi", Build.CPU_ABI);
        // API级别
        jDevInfo.put("API", Build.VERSION.SDK_INT);
        return jDevInfo;
    }

    public static void reportDeviceInfo() {
        try {
            final int netType = getNetworkType();
            // Only a non-negative type is pushed, so when the network is unavailable the network
            // type setting is left unchanged.
            if (netType >= 0) {
                PlayerConfigHelper.setNetworkType(netType);
            }
            // buildDeviceInfo can throw JSONException. The catch below logs it, so this method
            // never propagates an error.
            PlayerConfigHelper.setExtraUserAgent(buildDeviceInfo());
        } catch (Exception e) {
            Log.error("PlayerHelper", e.toString());
        }
    }

    /**
     * 将摄像头能力写入 camera.json 并提交
     */
    public static void saveCameraConfig() {
        try {
            JSONObject info = CodecConfigHelper.reportCameraCapabilities();
            // With no capabilities, nothing is written and nothing is submitted.
            if (info == null)
                return;
            File file = new File(AcsConfig.getRootPath(), "camera.json");
            OutputStream os = null;
            try {
                // FileOutputStream truncates an existing camera.json, so each call replaces the
                // previous contents.
                os = new FileOutputStream(file);
                os.write(info.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.error("PlayerHelper", e.toString());
                // A failed write returns before the submit, while the finally block still closes
                // the stream.
                return;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.error("PlayerHelper", e.toString());
                    }
                }
            }
            try {
                IPlayer.player().submitFile(2, file.getCanonicalPath(), "camera.json", 100);
            } catch (IOException e) {
                // The outer catch catches this wrapping exception and only logs it, so a path
                // failure skips the submit without reaching the caller.
                throw new IllegalArgumentException("Failed to resolve canonical path for: " + file, e);
            }
        } catch (Exception e) {
            Log.error("PlayerHelper", e.toString());
        }
    }
}
