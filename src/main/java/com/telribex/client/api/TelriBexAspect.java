/*
 * Maps each cloud screen aspect ratio to an integer code, which parse turns back into a constant.
 */
package com.telribex.client.api;

/**
 * 云端画面宽高比
 */
public enum  TelriBexAspect {
    /**
     * 16 : 9的比例
     */
    ASPECT_16_9(1),

    /**
     * 18 : 9 的比例
     */
    ASPECT_18_9(2),

    /**
     * 20 : 9 的比例
     */
    ASPECT_20_9(3),

    /**
     * 1 : 1 的比例
     */
    ASPECT_1_1(4)
    ;

    private int aspect;

    TelriBexAspect(int aspect){
        this.aspect = aspect;
    }

    public static TelriBexAspect parse(int aspect){
        // Any code with no match, such as 7, falls back to ASPECT_16_9 instead of null.
        TelriBexAspect cl = TelriBexAspect.ASPECT_16_9;
        for (TelriBexAspect c : TelriBexAspect.values()) {
            if (c.aspect == aspect){
                cl = c;
                break;
            }
        }
        return cl;
    }

    public int getAspect() {
        return aspect;
    }
}
