/*
 * Response subtype that adds a generic payload, serialized under "result_data", to the fields
 * inherited from Response.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * callSuper makes equals and hashCode include the fields inherited from Response.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AppOperateResponse<T> extends Response{

    @SerializedName("result_data")
    private T data;

    /**
     * Hands code and message to Response's two-argument constructor.
     */
    public AppOperateResponse(String code, String message, T data) {
        super(code, message);
        this.data = data;
    }

    public AppOperateResponse(String code, String message, String requestId, T data) {
        super(code, message, requestId);
        this.data = data;
    }

    public AppOperateResponse(T data) {
        this.data = data;
    }

    public AppOperateResponse() {
    }
}
