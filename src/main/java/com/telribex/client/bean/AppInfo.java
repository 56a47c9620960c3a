/*
 * Plain data holder that Gson maps to and from JSON describing one app installed on the cloud
 * phone. Each field's JSON key comes from its SerializedName annotation. Lombok's @Data adds
 * getters, setters, equals, hashCode and toString.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * 用于云手机端响应当前安装app的应用信息
 */
@Data
public class AppInfo {
    /**
     * The JSON key is "title", not the Java field name.
     */
    @SerializedName("title")
    private String appName;

    @SerializedName("packageName")
    private String packageName;

    /**
     * Read from and written to the JSON key "icon".
     */
    @SerializedName("icon")
    private String iconBytes;

    /**
     * A Boolean wrapper, so it stays null when the key is absent.
     */
    @SerializedName("isReady")
    private Boolean isReady;

    @SerializedName("screenshot")
    private String screenshot;

    @SerializedName("state")
    private String state;

    @SerializedName("iconUrl")
    private String iconUrl;

    @SerializedName("versionName")
    private String versionName;

    @SerializedName("versionCode")
    private String versionCode;

    @SerializedName("size")
    private String size;

    /**
     * This is the only constructor, so Lombok generates no no-argument one; arguments must be
     * passed in field order.
     */
    public AppInfo(String appName, String packageName, String iconBytes, Boolean isReady, String screenshot, String state, String iconUrl, String versionName, String versionCode, String size) {
        this.appName = appName;
        this.packageName = packageName;
        this.iconBytes = iconBytes;
        this.isReady = isReady;
        this.screenshot = screenshot;
        this.state = state;
        this.iconUrl = iconUrl;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.size = size;
    }
}
