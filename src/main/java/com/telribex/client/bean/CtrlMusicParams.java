/*
 * Single-field parameter bean whose action string Gson writes under the JSON key action.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class CtrlMusicParams {

    @SerializedName("action")
    private String action;
}
