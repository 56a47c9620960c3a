/*
 * Gson-mapped bean that pairs a playAction string with a Boolean actionResult.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class AudioActionData {
    @SerializedName("playAction")
    private String playAction;

    /**
     * A Boolean wrapper, so it may be null as well as true or false.
     */
    @SerializedName("actionResult")
    private Boolean actionResult;

    public AudioActionData(String playAction, Boolean actionResult) {
        this.playAction = playAction;
        this.actionResult = actionResult;
    }

    public AudioActionData() {
    }
}
