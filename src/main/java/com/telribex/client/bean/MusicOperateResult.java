/*
 * Lombok data holder for a music resume or pause outcome: an error code and message, plus nested
 * success flags.
 */
package com.telribex.client.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MusicOperateResult {

    /**
     * Primitive, so an absent code reads as 0.
     */
    private int error_code;
    private String error_msg;
    private ResultData result_data;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ResultData {
        private Boolean resumeOk;
        private Boolean pauseOk;
    }
}
