/*
 * Receives the result of a permission request, given the array that was requested.
 */
package com.cylara.acsdk.widget;

public interface PermissionCallback {
    public void onGranted(String[] permissions);
    public void onDenied(String[] permissions);
}
