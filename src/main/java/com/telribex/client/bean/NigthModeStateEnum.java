package com.telribex.client.bean;

/**
 * 夜间模式定义
 *
 */
@Deprecated
public enum NigthModeStateEnum {
    /**
     * 夜间模式-是
     */
    UI_MODE_NIGHT_YES,
    /**
     * 夜间模式-否
     */
    UI_MODE_NIGHT_NO
}
