/*
 * Bean pairing a brightness index string with a Double screen brightness; Lombok adds accessors
 * but only a no-arg constructor.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class BrightnessDTO {

    @SerializedName("brightnessIndex")
    private String brightnessIndex;

    @SerializedName("screenBrightness")
    private Double screenBrightness;
}
