/*
 * Holds one nullable brightness value, with accessors, equals and toString generated by Lombok.
 */
package com.telribex.client.bean;

import lombok.Data;

@Data
public class MediaBrightness {

    private Double brightness;

    public MediaBrightness(Double brightness) {
        this.brightness = brightness;
    }

    public MediaBrightness() {
    }
}
