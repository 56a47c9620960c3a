/*
 * Carries one snapshot of transport and media statistics in public int fields, read back through
 * plain getters and printed by toString. The driver's onWeakNetworkInfoNotify reads three of them,
 * estimated bandwidth, loss rate and rtt, to decide whether the network is weak. The same type is
 * handed to the driver's onCloudStatistics hook.
 */
package com.huawei.kp;

import java.io.Serializable;

/**
 * All fields are public ints that start at 0. Whatever writes them last decides what the getters
 * return. Unlike KPClientStat, every getter here returns its own field.
 */
public class KPCloudStat implements Serializable {
    public int sendFrameRate;
    public int encFrameRate;
    public int renderFrameRate;
    public int rtt;
    public int upBitrate;
    public int downBitrate;
    public int fecRate;
    public int arqRate;
    public int estimateBW;
    public int lostRate;
    public int cloudPackLatency;
    public int cloudUnPackLatency;
    public int videoCaptureLatency;
    public int videoEncodeLatency;
    public int cmdTransLatency;

    /**
     * This is declared static and native, so it takes no instance or arguments and has no Java
     * body.
     */
    public static native void nativeClassInit();

    /**
     * 获取过去一段时间画面发送帧率
     */
    public int getSendFrameRate() {
        return this.sendFrameRate;
    }

    /**
     * 获取过去一段时间画面编码帧率
     */
    public int getEncFrameRate() {
        return this.encFrameRate;
    }

    /**
     * 获取过去一段时间画面渲染帧率
     */
    public int getRenderFrameRate() {
        return this.renderFrameRate;
    }

    /**
     * 获取云端到客户端的往返时延
     */
    public int getRtt() {
        // onWeakNetworkInfoNotify treats an rtt above 100 as weak; exactly 100 is not weak.
        return this.rtt;
    }

    /**
     * 获取过去一段时间上行码率
     */
    public int getUpBitrate() {
        return this.upBitrate;
    }

    /**
     * 获取过去一段时间下行码率
     */
    public int getDownBitrate() {
        return this.downBitrate;
    }

    /**
     * 获取前向纠错冗余度
     */
    public int getFecRate() {
        return this.fecRate;
    }

    /**
     * 获取重传数据包比例
     */
    public int getArqRate() {
        return this.arqRate;
    }

    /**
     * 获取网络估计带宽
     */
    public int getEstimateBW() {
        // onWeakNetworkInfoNotify treats a value below 3000 as weak; 3000 itself passes.
        return this.estimateBW;
    }

    /**
     * 获取丢包率
     */
    public int getLostRate() {
        // onWeakNetworkInfoNotify treats a loss rate above 3 as weak, so 3 alone does not trigger
        // it.
        return this.lostRate;
    }


    /**
     * 获取过去一段时间云端打包时延
     */
    public int getCloudPackLatency() {
        return this.cloudPackLatency;
    }

    /**
     * 获取过去一段时间云端拆包时延
     */
    public int getCloudUnPackLatency() {
        return this.cloudUnPackLatency;
    }

    /**
     * 获取过去一段时间云端视频采集时延
     */
    public int getVideoCaptureLatency() {
        return this.videoCaptureLatency;
    }

    /**
     * 获取过去一段时间云端视频编码处理时延
     */
    public int getVideoEncodeLatency() {
        return this.videoEncodeLatency;
    }

    /**
     * 获取过去一段时间端-端命令传输时延
     */
    public int getCmdTransLatency() {
        return this.cmdTransLatency;
    }


    /**
     * Prints all fifteen fields in declaration order, each read directly from its field.
     */
    @Override
    public String toString() {
        return "KPCloudStat{" +
                "sendFrameRate=" + sendFrameRate +
                ", encFrameRate=" + encFrameRate +
                ", renderFrameRate=" + renderFrameRate +
                ", rtt=" + rtt +
                ", upBitrate=" + upBitrate +
                ", downBitrate=" + downBitrate +
                ", fecRate=" + fecRate +
                ", arqRate=" + arqRate +
                ", estimateBW=" + estimateBW +
                ", lostRate=" + lostRate +
                ", cloudPackLatency=" + cloudPackLatency +
                ", cloudUnPackLatency=" + cloudUnPackLatency +
                ", videoCaptureLatency=" + videoCaptureLatency +
                ", videoEncodeLatency=" + videoEncodeLatency +
                ", cmdTransLatency=" + cmdTransLatency +
                '}';
    }
}
