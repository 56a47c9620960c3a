package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

/**
 * 音量调节DTO
 *
 */
@Data
public class VolumeDTO {

    /**
     * true 表示调节音量 false 不调节
     */
    @SerializedName("isAdjustVolume")
    private Boolean isAdjustVolume;

    /**
     * 调节音量类型，参考：{@link android.media.AudioManager#STREAM_MUSIC}
     */
    @SerializedName("streamType")
    private Integer streamType;
    /**
     * 音量整数值
     */
    @SerializedName("volumeIndex")
    private Integer volumeIndex;

    /**
     * 调节模式，参考：{@link android.media.AudioManager#FLAG_SHOW_UI}
     */
    @SerializedName("volumeFlag")
    private Integer volumeFlag;

    /**
     * 该设备最大音量
     */
    @SerializedName("maxVolumeIndex")
    private Integer maxVolumeIndex;

    /**
     * 是否为静音模式
     */
    @SerializedName("isMute")
    private Boolean isMute;
}
