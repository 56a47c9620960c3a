/*
 * Carries track metadata and a package name as a bean mapped to JSON by Gson. Each @SerializedName
 * repeats its Java field name, so the JSON keys match the fields exactly. Lombok's @Data generates
 * the accessors, equals, hashCode and toString.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class MediaMetaData {

    @SerializedName("metadataKeyTitle")
    private String metadataKeyTitle;

    @SerializedName("metadataKeyArtist")
    private String metadataKeyArtist;

    @SerializedName("metadataKeyAlbum")
    private String metadataKeyAlbum;

    @SerializedName("metadataKeyAlbumArtist")
    private String metadataKeyAlbumArtist;

    @SerializedName("metadataKeyAlbumCover")
    private String metadataKeyAlbumCover;

    /**
     * This is a boxed Integer, so a missing or JSON-null duration stays null instead of becoming
     * 0.
     */
    @SerializedName("metadataKeyDuration")
    private Integer metadataKeyDuration;

    @SerializedName("packageName")
    private String packageName;

    public MediaMetaData(String metadataKeyTitle, String metadataKeyArtist, String metadataKeyAlbum, String metadataKeyAlbumArtist, String metadataKeyAlbumCover, Integer metadataKeyDuration, String packageName) {
        this.metadataKeyTitle = metadataKeyTitle;
        this.metadataKeyArtist = metadataKeyArtist;
        this.metadataKeyAlbum = metadataKeyAlbum;
        this.metadataKeyAlbumArtist = metadataKeyAlbumArtist;
        this.metadataKeyAlbumCover = metadataKeyAlbumCover;
        this.metadataKeyDuration = metadataKeyDuration;
        this.packageName = packageName;
    }

    /**
     * Gson can use this no-argument constructor to create the object and then fill the fields by
     * reflection.
     */
    public MediaMetaData() {
    }
}
