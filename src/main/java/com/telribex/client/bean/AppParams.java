/*
 * Gson-mapped bean carrying a package name together with string values for a class, a scheme and
 * intents.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class AppParams {

    @SerializedName("clazz")
    private String clazz;

    @SerializedName("scheme")
    private String scheme;

    @SerializedName("intents")
    private String intents;

    @SerializedName("packageName")
    private String packageName;

    /**
     * Arguments must be passed in field order.
     */
    public AppParams(String clazz, String scheme, String intents, String packageName) {
        this.clazz = clazz;
        this.scheme = scheme;
        this.intents = intents;
        this.packageName = packageName;
    }

    public AppParams() {
    }
}
