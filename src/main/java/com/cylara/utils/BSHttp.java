/*
 * Provides a hostname verifier that refuses empty host names and otherwise defers to the
 * platform's default HTTPS verifier. Alongside it are protected request and response hooks for
 * subclasses; their base bodies do nothing or return -1 or null.
 */
package com.cylara.utils;

import android.text.TextUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class BSHttp {
    static public final HostnameVerifier NON_EMPTY_HOST_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String host, SSLSession sslSession) {
            // isEmpty is true for both null and "", so neither reaches the default verifier.
            return !TextUtils.isEmpty(host)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSession);
        }
    };

    private long mNativeHandle;

    protected void open(String host, int port, int method) {}

    protected void close() {}

    protected void request(int method, String path) {}
    protected void writeHeader(String key, String value) {}

    protected int flush(byte[] body, int bodyLen) {
        return -1;
    }

    protected String readHeader(String key) {
        return null;
    }

    protected String readDescription() {
        return null;
    }

    protected byte[] readContent() {
        return null;
    }

    protected int readContentLength() {
        return -1;
    }

}
