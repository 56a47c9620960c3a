/*
 * Decodes Base64 text into bytes using Android's Base64 with default flags.
 */
package com.cylara.utils;

import android.util.Base64;

abstract public class Base64Utils {
    public static byte[] decodeBase64(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }
}
