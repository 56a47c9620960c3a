/*
 * A bean mapped by Gson that reports a package's playing flag, its title and its current position,
 * with Lombok-generated accessors, equals, hashCode and toString.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class MediaPlayState {

    @SerializedName("packageName")
    private String packageName;

    @SerializedName("isPlaying")
    private Boolean isPlaying;

    @SerializedName("title")
    private String title;

    /**
     * This is a boxed Integer, so the position stays null when the JSON leaves it out.
     */
    @SerializedName("currentPosition")
    private Integer currentPosition;

    public MediaPlayState(String packageName, Boolean isPlaying, String title, Integer currentPosition) {
        this.packageName = packageName;
        this.isPlaying = isPlaying;
        this.title = title;
        this.currentPosition = currentPosition;
    }

    public MediaPlayState() {
    }
}
