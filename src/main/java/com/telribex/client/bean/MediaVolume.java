/*
 * Lombok data holder describing one stream's volume, with generated accessors and both an empty
 * and an all-fields constructor.
 */
package com.telribex.client.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 媒体音量
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MediaVolume {

    /**
     * 音量百分比
     */
    private Double volumeLevelPercentage;
    /**
     * 取值参考：
     * {@link android.media.AudioManager#STREAM_MUSIC}
     */
    private Integer streamType;
    /**
     * Both indexes are boxed, so either may be null.
     */
    private Integer curVolumeIndex;
    private Integer maxVolumeIndex;
}
