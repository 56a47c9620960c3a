/*
 * Combines the same metadata fields as MediaMetaData with an isPlaying flag in one bean mapped by
 * Gson, whose JSON keys equal the field names. Only the album cover is marked @Nullable. Every
 * field is a reference type, though, so any key missing from the JSON leaves its field null.
 */
package com.telribex.client.bean;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class MediaMonitorData {

    @SerializedName("metadataKeyTitle")
    private String metadataKeyTitle;

    @SerializedName("metadataKeyArtist")
    private String metadataKeyArtist;

    @SerializedName("metadataKeyAlbum")
    private String metadataKeyAlbum;

    @SerializedName("metadataKeyAlbumArtist")
    private String metadataKeyAlbumArtist;

    @Nullable
    @SerializedName("metadataKeyAlbumCover")
    private String metadataKeyAlbumCover;

    @SerializedName("metadataKeyDuration")
    private Integer metadataKeyDuration;

    /**
     * For a Boolean wrapper, Lombok names the accessors getIsPlaying and setIsPlaying, because the
     * "is" prefix is used only for a primitive boolean.
     */
    @SerializedName("isPlaying")
    private Boolean isPlaying;

    @SerializedName("packageName")
    private String packageName;

    public MediaMonitorData(String metadataKeyTitle, String metadataKeyArtist, String metadataKeyAlbum, String metadataKeyAlbumArtist, @Nullable String metadataKeyAlbumCover, Integer metadataKeyDuration, Boolean isPlaying, String packageName) {
        this.metadataKeyTitle = metadataKeyTitle;
        this.metadataKeyArtist = metadataKeyArtist;
        this.metadataKeyAlbum = metadataKeyAlbum;
        this.metadataKeyAlbumArtist = metadataKeyAlbumArtist;
        this.metadataKeyAlbumCover = metadataKeyAlbumCover;
        this.metadataKeyDuration = metadataKeyDuration;
        this.isPlaying = isPlaying;
        this.packageName = packageName;
    }

    public MediaMonitorData() {
    }
}
