/*
 * Single-field Lombok holder that Gson maps to and from JSON carrying a night-mode state.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 夜间模式
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class NightModeDTO {

    /**
     * Gson maps enum values by their constant names.
     */
    @SerializedName("nightModeChangeState")
    private NightModeStateEnum nightModeChangeState;
}
