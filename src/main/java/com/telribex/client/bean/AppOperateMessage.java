/*
 * Gson-mapped request naming an operation and a request id, with a params payload of generic type
 * T.
 */
package com.telribex.client.bean;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * 用于给服务端发送选择需要执行的操作
 */

@Data
public class AppOperateMessage<T> {

    @SerializedName("funcName")
    private String funcName;

    @SerializedName("reqId")
    private String reqId;

    /**
     * Gson serializes this according to the runtime type of the value it holds.
     */
    @SerializedName("params")
    private T params;

}
