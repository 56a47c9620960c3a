/*
 * Response bean holding a list of AppInfo entries, a totalCount, and pageNum and pageSize fields
 * that use the same paging names as GetAppsReq.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class GetAppsRsp {
    @SerializedName("appList")
    private List<AppInfo> appList;

    @SerializedName("totalCount")
    private Integer totalCount;

    @SerializedName("pageNum")
    private Integer pageNum;

    @SerializedName("pageSize")
    private Integer pageSize;
}
