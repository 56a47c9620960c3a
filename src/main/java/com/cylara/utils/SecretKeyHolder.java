/*
 * Stores a process-wide secret key through setSecretKey, which rejects a null or empty key with
 * IllegalArgumentException and keeps the previous value.
 */
package com.cylara.utils;

import android.text.TextUtils;

abstract public class SecretKeyHolder {
    private static String secretKey = "";

    public static void setSecretKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            secretKey = key;
        } else {
            throw new IllegalArgumentException("secretKey must not be empty");
        }
    }
}
