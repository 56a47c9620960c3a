/*
 * Response bean with two text fields, focusState and possibleSnatcher; Gson reads each from the
 * JSON key of the same name, and Lombok supplies accessors and constructors.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AudioFocusStateResponse {

    @SerializedName("focusState")
    private String focusState;

    @SerializedName("possibleSnatcher")
    private String possibleSnatcher;
}
