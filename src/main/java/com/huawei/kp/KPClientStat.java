/*
 * Holds one snapshot of video and transport statistics, which the driver passes to its
 * onClientStatistics hook. Most getters return the public fields. Three of them, display fps,
 * decode delay and display delay, ignore their fields and query StatsUpdater on every call. Those
 * three therefore report the moment of the call, not the snapshot.
 */
package com.huawei.kp;

import app.decoder.StatsUpdater;

import java.io.Serializable;

/**
 * Every field is public and has no setter, so each one stays at 0 until something writes it
 * directly.
 */
public class KPClientStat implements Serializable {
    public int recvFrameRate;
    public int IFrameRate;
    public double aveFrameSize;
    public int rtt;
    public int upBitrate;
    public int downBitrate;
    public int displayFps;
    public int decodeDelay;
    public int displayDelay;
    public int clientPackLatency;
    public int clientUnPackLatency;
    public int videoDecodeLatency;
    public int videoTransLatency;

    /**
     * This is a static native method with no Java body, so it runs without an instance.
     */
    public static native void nativeClassInit();

    /**
     * 获取过去一段时间画面帧率
     */
    public int getRecvFrameRate() {
        return this.recvFrameRate;
    }

    /**
     * 获取过去一段时间平均的I帧帧率
     */
    public int getIFrameRate() {
        return this.IFrameRate;
    }

    /**
     * 获取过去一段时间平均帧大小
     */
    public double getAveFrameSize() {
        return this.aveFrameSize;
    }

    /**
     * 获取云端向客户端的往返时延
     */
    public int getRtt() {
        return this.rtt;
    }

    /**
     * 获取过去一段时间内上行码率
     */
    public int getUpBitrate() {
        return this.upBitrate;
    }

    /**
     * 获取过去一段时间内下行码率
     */
    public int getDownBitrate() {
        return this.downBitrate;
    }

    /**
     * 获取过去一段时间画面刷新帧率
     */
    public int getDisplayFps() {
        // This reads StatsUpdater on each call and never reads the displayFps field, so two calls
        // on the same object can return different numbers.
        return StatsUpdater.getDisplayFps();
    }

    /**
     * 获取过去一段时间端侧视频解码时延
     */
    public int getDecodeDelay() {
        // This follows the same pattern as getDisplayFps: the decodeDelay field is bypassed in
        // favour of a live StatsUpdater value.
        return StatsUpdater.getDecodeDelay();
    }

    /**
     * 获取过去一段时间视频显示时延
     */
    public int getDisplayDelay() {
        // The displayDelay field is bypassed here in the same way, and the value comes from
        // StatsUpdater at call time.
        return StatsUpdater.getDisplayDelay();
    }

    /**
     * 获取过去一段时间端侧打包时延
     */
    public int getClientPackLatency() {
        return this.clientPackLatency;
    }

    /**
     * 获取过去一段时间端侧拆包时延
     */
    public int getClientUnPackLatency() {
        return this.clientUnPackLatency;
    }

    /**
     * 获取过去一段时间端侧视频解码时延
     */
    public int getVideoDecodeLatency() {
        return this.videoDecodeLatency;
    }

    /**
     * 获取过去一段时间端侧视频传输时延
     */
    public int getVideoTransLatency() {
        return this.videoTransLatency;
    }


    @Override
    public String toString() {
        // Ten values are printed straight from fields. displayFps, decodeDelay and displayDelay go
        // through their getters, so the string shows live StatsUpdater numbers for those three.
        return "KPClientStat{" +
                "recvFrameRate=" + recvFrameRate +
                ", IFrameRate=" + IFrameRate +
                ", aveFrameSize=" + aveFrameSize +
                ", rtt=" + rtt +
                ", upBitrate=" + upBitrate +
                ", downBitrate=" + downBitrate +
                ", displayFps=" + getDisplayFps() +
                ", decodeDelay=" + getDecodeDelay() +
                ", displayDelay=" + getDisplayDelay() +
                ", clientPackLatency=" + clientPackLatency +
                ", clientUnPackLatency=" + clientUnPackLatency +
                ", videoDecodeLatency=" + videoDecodeLatency +
                ", videoTransLatency=" + videoTransLatency +
                '}';
    }
}
