/*
 * Request bean for listing apps: an AppTypeEnum filter, integer quality and scale values, pageNum
 * and pageSize for paging, and Boolean flags asking for icons and snapshots.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class GetAppsReq {
    @SerializedName("appType")
    private AppTypeEnum appType;

    @SerializedName("quality")
    private Integer quality;

    @SerializedName("scale")
    private Integer scale;

    @SerializedName("pageNum")
    private Integer pageNum;

    @SerializedName("pageSize")
    private Integer pageSize;

    @SerializedName("needIcon")
    private Boolean needIcon;

    @SerializedName("needSnapshot")
    private Boolean needSnapshot;

    public GetAppsReq() {
    }

    /**
     * Assigns each field in declaration order. Three adjacent Integers and two adjacent Booleans
     * share types, so swapped arguments still compile.
     */
    public GetAppsReq(AppTypeEnum appType, Integer quality, Integer scale, Integer pageNum, Integer pageSize, Boolean needIcon, Boolean needSnapshot) {
        this.appType = appType;
        this.quality = quality;
        this.scale = scale;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        this.needIcon = needIcon;
        this.needSnapshot = needSnapshot;
    }
}
