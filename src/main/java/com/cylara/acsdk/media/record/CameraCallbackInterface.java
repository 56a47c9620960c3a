/*
 * Callbacks for camera lifecycle events; onCameraOpen receives width, height and fps nested under
 * "data".
 */
package com.cylara.acsdk.media.record;

import org.json.JSONObject;

public interface CameraCallbackInterface {

    /**
     *
     @param cameraInfo : {"data":{“width”:1280, “height”:960,”fps”:15}}
     */
    void onCameraOpen(JSONObject cameraInfo);

    void onCameraStart();

    void onCameraClose();

    void onCameraIFrame();
}
