/*
 * Gson-mapped wrapper holding a single package name, used to ask whether that application is
 * installed.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * 用于获取应用是否已经安装
 */
@Data
public class AppPackageName {

    @SerializedName("packageName")
    private String packageName;

    public AppPackageName(String packageName) {
        this.packageName = packageName;
    }

    public AppPackageName() {
    }
}
