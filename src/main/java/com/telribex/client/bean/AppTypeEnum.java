package com.telribex.client.bean;

// 定义应用类型枚举
public enum AppTypeEnum {
    /**
     * Renaming a constant changes its name() and any Gson output of it.
     */
    SYSTEM_APP,   // 系统应用
    THIRD_APP,    // 三方应用
    BOTH          // 系统应用和三方应用
}
