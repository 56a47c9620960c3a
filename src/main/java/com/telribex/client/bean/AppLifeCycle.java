/*
 * Gson-mapped bean that reports a package's lifecycle status along with restore progress and a
 * restore code.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * 用于了解app的生命周期
 */
@Data
public class AppLifeCycle {

    @SerializedName("packageName")
    private String packageName;

    @SerializedName("lifeCycleStatus")
    private String lifeCycleStatus;

    /**
     * An Integer wrapper, so it can be null when no progress is reported.
     */
    @SerializedName("restoreAppProgress")
    private Integer restoreAppProgress;

    @SerializedName("restoreCode")
    private String restoreCode;

    public AppLifeCycle(String packageName, String lifeCycleStatus, Integer restoreAppProgress, String restoreCode) {
        this.packageName = packageName;
        this.lifeCycleStatus = lifeCycleStatus;
        this.restoreAppProgress = restoreAppProgress;
        this.restoreCode = restoreCode;
    }

    /**
     * The no-argument constructor leaves every field null.
     */
    public AppLifeCycle() {
    }
}
