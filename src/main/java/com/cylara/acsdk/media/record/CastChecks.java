/*
 * Holds one static check that returns for null and throws ClassCastException for any non-null
 * object.
 */
package com.cylara.acsdk.media.record;

/**
 * 类型转换检测
 */
public abstract class CastChecks {

    // 对象非空时抛出类型转换异常
    public static void assertNull(Object srcObject) {
        if (null == srcObject) {
            return;
        } else {
            throw new ClassCastException();
        }
    }
}
