/*
 * Lombok data holder for a request's status reply, which Gson maps under the snake_case keys given
 * on each field.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 请求状态响应
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Response {

    @SerializedName("error_code")
    private String error_code;
    @SerializedName("error_msg")
    private String error_msg;
    @SerializedName("response_id")
    private String response_id;


    /**
     * Leaves response_id null; the generated all-args constructor is the way to set all three at
     * once.
     */
    public Response(String error_code, String error_msg) {
        this.error_code = error_code;
        this.error_msg = error_msg;
    }
}
