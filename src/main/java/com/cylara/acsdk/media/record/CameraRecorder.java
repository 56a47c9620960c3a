/*
 * Captures frames from an android.hardware.Camera preview, optionally mirrors them, converts them
 * with a YuvFrameConverter and feeds them as input to the MediaCodec encoder managed by the
 * MediaCodecDecoder base class. Actions registered in the constructor mostly post numbered
 * messages, so camera, view and codec work runs in handleMessage rather than on the caller's
 * thread. resetState reads the setup bundle, sizes the preview and encode frames, opens and
 * configures the camera, then defers to the base class. startCodec starts the preview,
 * onPreviewFrame passes each callback buffer to feedQueuedInput, and queueInputBuffer converts it
 * into a codec input buffer. The preview and encode sizes, rotation and yuvBuffer set during reset
 * are read by these frame callbacks, and stopCodec releases the camera and the texture again.
 */
package com.cylara.acsdk.media.record;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.decoder.MediaCodecDecoder;
import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.libyuv.LibYUV;
import com.cylara.acsdk.media.ActionHandler;
import com.cylara.acsdk.media.BaseMediaFilter;
import com.cylara.acsdk.media.CodecConfigHelper;
import com.cylara.acsdk.media.FilterManager;
import com.cylara.acsdk.media.MediaCodecFilter;
import com.cylara.acsdk.media.MediaProcessor;
import com.cylara.acsdk.media.TouchEvent;
import app.player.FrameListener;
import com.cylara.utils.AppContext;
import com.cylara.utils.Log;
import prefs.PerfSettings;
import prefs.SdkCore;
import sender.SenderFilter;
import yuv.YuvFrameConverter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class CameraRecorder extends MediaCodecDecoder
        implements Camera.ErrorCallback, Camera.PreviewCallback, Camera.AutoFocusCallback {
    /**
     * Given its source format and size and its target format and size in resetState;
     * queueInputBuffer uses it to convert each preview frame into a codec input buffer.
     */
    private final YuvFrameConverter yuvHelper = new YuvFrameConverter();

    /**
     * colorFormat is picked for AVC in the constructor; previewFormat comes from the opened camera
     * and decides which chroma layout rotateYuv mirrors.
     */
    private int cameraId, colorFormat, previewFormat;
    /**
     * Kept with width >= height, then replaced by the size that choosePreviewSize returns.
     */
    private int previewWidth, previewHeight;
    /**
     * Built from the requested size rather than the snapped preview size; flags.recordOn makes it
     * portrait (width < height).
     */
    private int encodeWidth, encodeHeight;
    /**
     * 270 for a front camera and 90 otherwise, passed to every convertFrame call.
     */
    private int yuvRotation;
    /**
     * stopCodec releases surface only while this is true.
     */
    private boolean ownsSurface;
    /**
     * Taken from flags.torchOn; selects the focus mode in resetState and the mode restored in
     * onAutoFocus.
     */
    private boolean continuousFocus;
    /**
     * Set from FilterManager.isCameraMirror() on each reset; together with cameraOpened it decides
     * whether frames are mirrored.
     */
    private boolean encodeEnabled = true;
    /**
     * True only when the requested camera id opened; after the fallback to camera 0 it stays
     * false, so those frames are not mirrored.
     */
    private boolean cameraOpened = false;
    /**
     * Set by startCodec so that onPreviewFrame logs the first frame after each start only once.
     */
    private boolean pendingFirstFrame = false;

    private Camera camera;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private SurfaceView surfaceView;
    /**
     * Finger distance at the previous pinch event, compared on each ACTION_MOVE to choose the zoom
     * direction.
     */
    private float lastPinchDistance;
    private FrameListener recordCallback;
    /**
     * Direct staging buffer for raw preview frames, allocated only when a preview frame is larger
     * than an encode frame; when null, the codec input buffer itself is used for staging.
     */
    private ByteBuffer yuvBuffer;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object;
     * onThreadLeave posts its cleanup here.
     */
    Handler handler = new Handler();

    /**
     * Creating or destroying the bound surface posts message 103; size changes are ignored.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            sendWhat(103);
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Nothing to do
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            sendWhat(103);
        }
    };

    /**
     * Actions are registered before anything else, and the encoder color format is chosen once for
     * AVC and then reused on every reset.
     */
    public CameraRecorder(MediaProcessor processor, CameraOperateTool cameraTool) {
        super("CameraRecorder", 2, processor);
        registerActions();
        colorFormat = selectColorFormat(MediaFormat.MIMETYPE_VIDEO_AVC);
        this.cameraTool = cameraTool;
    }

    @Override
    public void setup(Bundle param) {
        super.setup(param);
        // Runs after the base setup, which supplies mTrackId.
        AcsConfigEx.nativeSetRecordType(mTrackId, TAG);
    }

    @Override
    public void pause(boolean paused) {
        // Acts only when the state changes, and posts 106 with arg1 set to 1 or 0 so
        // setPreviewPaused runs on the message thread.
        if (mPaused != paused) {
            super.pause(paused);
            sendMessage(Message.obtain(null, 106, paused ? 1 : 0, 0));
        }
    }

    /**
     * Mirrors the frame horizontally: every row of the Y plane is reversed,
     * then every chroma row is reversed, pair by pair for interleaved chroma
     * and byte by byte for planar (YV12) chroma.
     */
    private void rotateYuv(byte[] data, int width, int height) {
        // row is incremented while right is computed, so right is the last byte of the current
        // row: for width 4, row 0 swaps bytes 0 with 3 and 1 with 2.
        int row = 0;
        while (row < height) {
            int left = row * width;
            int right = ++row * width - 1;
            for (; left < right; left++, right--) {
                byte tmp = data[left];
                data[left] = data[right];
                data[right] = tmp;
            }
        }

        // The chroma region starts after the width*height luma bytes. YV12 holds two planar
        // chroma planes, read together as height rows of width/2 bytes, each reversed byte by byte.
        final int frameSize = width * height;
        if (previewFormat == ImageFormat.YV12) {
            final int chromaWidth = width / 2;
            row = 0;
            while (row < height) {
                int left = frameSize + row * chromaWidth;
                int right = frameSize + ++row * chromaWidth - 1;
                for (; left < right; left++, right--) {
                    byte tmp = data[left];
                    data[left] = data[right];
                    data[right] = tmp;
                }
            }
            return;
        }
        // Interleaved chroma is read as height/2 rows of width bytes each. Bytes are swapped two
        // at a time so each interleaved pair keeps its order; right starts at the first byte of
        // the row's last pair.
        row = 0;
        // For width 4, row 0 gives left 0 and right 2, so bytes frameSize+0,1 trade places with
        // frameSize+2,3 as one pair.
        while (row < height / 2) {
            int left = row * width;
            int right = ++row * width - 2;
            for (; left < right; left += 2, right -= 2) {
                final int a = left + frameSize;
                final int b = right + frameSize;
                byte tmp = data[a];
                data[a] = data[b];
                data[b] = tmp;
                tmp = data[a + 1];
                data[a + 1] = data[b + 1];
                data[b + 1] = tmp;
            }
        }
    }

    /**
     * Binding a different SurfaceView first detaches the old one through a recursive call with
     * null, then attaches surfaceCallback and posts 103. Binding the same view again does nothing,
     * and a null or non-SurfaceView argument only detaches.
     */
    private void bindPreviewView(View view) {
        if (view instanceof SurfaceView) {
            if (view != surfaceView) {
                bindPreviewView(null);
                surfaceView = (SurfaceView) view;
                surfaceView.getHolder().addCallback(surfaceCallback);
                sendWhat(103);
            }
        } else if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
            surfaceView = null;
        }
    }

    /**
     * Pausing stops the preview and the codec at once, while resuming only posts 103 without
     * delay; nothing happens while no camera is open.
     */
    private void setPreviewPaused(boolean paused) {
        if (camera != null) {
            if (paused) {
                MediaCodecFilter.stopCameraPreview(TAG, camera);
                MediaCodecFilter.stopCodec(TAG, codec);
            } else {
                sendWhatDelayed(103, 0L);
            }
        }
    }

    /**
     * Key codes 1000 and 1001 pass true and false to adjustCameraZoom; every other key is ignored.
     */
    private void handleZoomKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case 1000:
                CodecConfigHelper.adjustCameraZoom(camera, true);
                break;

            case 1001:
                CodecConfigHelper.adjustCameraZoom(camera, false);
                break;
        }
    }

    /**
     * Works on non-front cameras only. One pointer cancels any running autofocus, sets focus areas
     * from the touch point and starts autofocus with onAutoFocus as the callback; more pointers
     * drive pinch zoom. Exceptions are only logged, and the event is recycled exactly once on
     * every path.
     */
    private void handleTouch(TouchEvent e) {
        if (!isFrontCamera(cameraId)) {
            try {
                final MotionEvent event = e.event;
                if (event.getPointerCount() == 1) {
                    camera.cancelAutoFocus();
                    Camera.Parameters param = camera.getParameters();
                    param = CodecConfigHelper.configureFocusAreas(e.view, event, param);
                    camera.setParameters(param);
                    camera.autoFocus(this);
                } else {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_POINTER_DOWN:
                            lastPinchDistance = CodecConfigHelper.getPinchDistance(event);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            final float d = CodecConfigHelper.getPinchDistance(event);
                            // With a previous distance of 100, a move to 120 passes true and a
                            // move to 80 passes false; equal distances leave the zoom alone but
                            // still store the new distance.
                            final float delta = lastPinchDistance;
                            if (d > delta) {
                                CodecConfigHelper.adjustCameraZoom(camera, true);
                            } else if (d < delta) {
                                CodecConfigHelper.adjustCameraZoom(camera, false);
                            }
                            lastPinchDistance = d;
                            break;
                    }
                }
            } catch (Exception ex) {
                Log.error(TAG, ex.toString());
            } finally {
                e.recycle();
            }
        } else {
            e.recycle();
        }
    }

    /**
     * Surface input is refused. A bound SurfaceView supplies its holder; otherwise a new
     * SurfaceTexture is stored in the field, which makes resetState use buffered preview callbacks
     * and lets stopCodec release it.
     */
    private Object createPreviewSurface() {
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
            throw new UnsupportedOperationException("Unsupported operation");
        } else {
            if (surfaceView != null) {
                Log.info(TAG, "[createPreviewSurface] = previewView");
                return surfaceView.getHolder();
            } else {
                surfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                Log.info(TAG, "[createPreviewSurface] = surfaceTexture");
                return surfaceTexture;
            }
        }
    }

    /**
     * Queries the camera info on every call; it is called several times per reset and on every
     * touch.
     */
    private static boolean isFrontCamera(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * The requested camera id is replaced by an available one and written back to the bundle. A
     * perf-flag size overrides the bundle size when both its parts are positive, front and back
     * cameras using different flags. For example, 720x1280 becomes a 1280x720 preview, and the
     * encode size is 720x1280 when recordOn is set and 1280x720 otherwise.
     */
    private void readSetupParams(Bundle param) {
        final int cameraIdOrg = param.getInt("cameraId");
        cameraId = CodecConfigHelper.findAvailableCameraId(cameraIdOrg);
        Log.info(TAG, "preferCameraId(" + cameraIdOrg + ") = " + cameraId);
        param.putInt("cameraId", cameraId);

        int w = param.getInt("width");
        int h = param.getInt("height");

        final PerfSettings.CameraPerfFlags flags = SdkCore.getPerfFlags().getCameraFlags();
        if (isFrontCamera(cameraId)) {
            final Point size = flags.previewSize;
            if (size.x > 0 && size.y > 0) {
                Log.info(TAG, "frontPreviewSize=" + size.x + "," + size.y);
                w = size.x;
                h = size.y;
            }
        } else {
            final Point size = flags.captureSize;
            if (size.x > 0 && size.y > 0) {
                Log.info(TAG, "backPreviewSize=" + size.x + "," + size.y);
                w = size.x;
                h = size.y;
            }
        }
        continuousFocus = flags.torchOn;

        previewWidth = Math.max(w, h);
        previewHeight = Math.min(w, h);

        final int[] size = CodecConfigHelper.choosePreviewSize(cameraId, previewWidth, previewHeight);
        Log.info(TAG, "preferPreviewSize (%dx%d) = %dx%d", previewWidth, previewHeight, size[0], size[1]);
        previewWidth = size[0];
        previewHeight = size[1];

        encodeWidth = flags.recordOn ? Math.min(w, h) : Math.max(w, h);
        encodeHeight = flags.recordOn ? Math.max(w, h) : Math.min(w, h);
        final int previewYuvSize = LibYUV.yuvSize(previewWidth, previewHeight);
        final int encodeYuvSize = LibYUV.yuvSize(encodeWidth, encodeHeight);
        // When the preview frame needs more bytes than an encode frame, the raw frame is staged in
        // its own buffer instead of the codec input buffer; otherwise no extra buffer is kept.
        yuvBuffer = previewYuvSize > encodeYuvSize ? ByteBuffer.allocateDirect(previewYuvSize) : null;
        Log.info(TAG, "previewYuvSize=" + previewYuvSize + ", encodeYuvSize=" + encodeYuvSize + ", yuvBuffer=" + yuvBuffer);
    }

    /**
     * A positive fpsLevel replaces the fps, 15 is used when none is set, and the value is then
     * snapped to the closest rate the camera supports. A positive videoMode replaces the bitrate,
     * with 1200 and an I-frame interval of 3 as defaults; the size is always the encode size.
     */
    private void configureMediaInfo(MediaInfo info) {
        final PerfSettings.CameraPerfFlags flags = SdkCore.getPerfFlags().getCameraFlags();
        if (flags.fpsLevel > 0) info.fps = flags.fpsLevel;
        if (info.fps <= 0) info.fps = 15;
        info.fps = CodecConfigHelper.findClosestPreviewFps(cameraId, info.fps);
        if (flags.videoMode > 0) info.bitrate = flags.videoMode;
        if (info.bitrate <= 0) info.bitrate = 1200;
        if (info.iframeInterval <= 0) info.iframeInterval = 3;
        info.width = encodeWidth;
        info.height = encodeHeight;
        info.codec = 31;
    }

    /**
     * Returns whichever of YV12 or NV21 appears first in the camera's list; the exception thrown
     * otherwise is caught in resetState, which then returns false.
     */
    private static int findPreviewFormat(Camera camera) {
        for (Integer f : camera.getParameters().getSupportedPreviewFormats()) {
            switch (f) {
                case ImageFormat.YV12:
                case ImageFormat.NV21:
                    return f;
            }
        }
        throw new UnsupportedOperationException("Preview format not found");
    }

    /**
     * Most handlers only post a message so the work runs in handleMessage; setRecordCallback
     * assigns the field on the caller's thread. Extras of the wrong type are dropped without
     * notice.
     */
    private void registerActions() {
        mActions.put("reqIframe", new ActionHandler() {
            @Override
            public void handle(Object extra) {
                sendWhat(105);
            }
        });
        mActions.put("bindCameraView", new ActionHandler() {
            @Override
            public void handle(Object extra) {
                sendMessage(Message.obtain(null, 104, extra));
            }
        });
        mActions.put("onKey", new ActionHandler() {
            @Override
            public void handle(Object extra) {
                if (extra instanceof KeyEvent) {
                    sendMessage(Message.obtain(null, 107, extra));
                }
            }
        });
        mActions.put("onTouch", new ActionHandler() {
            @Override
            public void handle(Object extra) {
                if (extra instanceof TouchEvent) {
                    sendMessage(Message.obtain(null, 108, extra));
                }
            }
        });
        mActions.put("setRecordCallback", new ActionHandler() {
            @Override
            public void handle(Object extra) {
                if (extra instanceof FrameListener) {
                    recordCallback = (FrameListener) extra;
                }
            }
        });
        mActions.put("handleFlashlight", new ActionHandler() {
            @Override
            public void handle(Object extra) {
                android.util.Log.e(CameraRecorder.class.getSimpleName(), "execute flashlight");
            }
        });
    }

    private void handleFlashlight(BaseMediaFilter filter) {
        android.util.Log.e(CameraRecorder.class.getSimpleName(), "handleFlashlight");
        throw null;
    }

    @Override
    protected void onThreadLeave() {
        // The cleanup is posted to handler, so it runs later on that handler's thread, stopping
        // the codec and camera before the preview view is unbound.
        handler.post(() -> {
            stopCodec();
            bindPreviewView(null);
        });
        super.onThreadLeave();
    }

    /**
     * Order matters: sizes and media info are written back into mParam before configureFromBundle
     * reads it, and the camera is opened and configured before super.resetState. Any exception, or
     * a false result from configureFromBundle, makes this return false.
     */
    @Override
    protected boolean resetState() {
        try {
            readSetupParams(mParam);
            final MediaInfo info = new MediaInfo().readFromBundle(mTrackId, mParam);
            configureMediaInfo(info);
            info.writeToBundle(mTrackId, mParam);
            mParam.putInt("colorFormat", colorFormat);

            // Read after writeToBundle, so they hold the configured values; the defaults apply
            // only when a key is absent.
            final int width = mParam.getInt("width", 1280);
            final int height = mParam.getInt("height", 720);
            final int fps = mParam.getInt("fps", 30);
            Log.info(TAG, " -----------------handleSetup width = " + width + ", height = " + height + ", fps = " + fps + "-------------------");
            // The channel is set only when getFeature returns 2.
            if (IPlayer.getFeature() == 2) {
                SenderFilter.setChannel(width, height, fps);
            }

            if (configureFromBundle(mParam)) {
                encodeEnabled = FilterManager.isCameraMirror();
                final Object preview = createPreviewSurface();
                try {
                    // cameraOpened records whether this first attempt succeeded; the fallback
                    // below sets it to false.
                    camera = Camera.open(cameraId);
                    cameraOpened = true;
                    Log.info(TAG, " -----------------Camera opened successfully-------------------");
                } catch (Throwable t) {
                    //当摄像机开启错误时候尝试开启后置摄像头
                    Log.info(TAG, t.toString());
                    cameraId = 0;
                    camera = Camera.open(cameraId);
                    cameraOpened = false;
                }
                previewFormat = findPreviewFormat(camera);
                final int pv_format = YuvFrameConverter.toLibYuvFormat(previewFormat);
                final int pv_color = YuvFrameConverter.toLibYuvPlanarFormat(colorFormat);
                yuvHelper.setSource(pv_format, previewWidth, previewHeight);
                yuvHelper.setTarget(pv_color, encodeWidth, encodeHeight);
                yuvRotation = isFrontCamera(cameraId) ? 270 : 90;
                Log.info(TAG, "YUVHelper: %s(%dx%d) -> %s(%dx%d) yuvRotation: %d",
                        LibYUV.fourccToString(pv_format), previewWidth, previewHeight,
                        LibYUV.fourccToString(pv_color), encodeWidth, encodeHeight,
                        yuvRotation);

                Log.info(TAG, "mCameraId = %d, pv_format = %d, pv_width = %d, pv_height = %d, info.fps = %d", cameraId, previewFormat, previewWidth, previewHeight, info.fps);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewFormat(previewFormat);
                parameters.setPreviewSize(previewWidth, previewHeight);
                // The camera takes rates in thousandths of a frame per second, so 15 fps becomes
                // the fixed range 15000 to 15000.
                parameters.setPreviewFpsRange(info.fps * 1000, info.fps * 1000);
                // A single frame-sized callback buffer is queued; onPreviewFrame returns each
                // buffer with addCallbackBuffer, which keeps frames coming. A SurfaceView gets
                // buffered callbacks too, and the preview target is chosen by the type of object
                // createPreviewSurface returned.
                if (surfaceTexture != null) {
                    camera.addCallbackBuffer(new byte[LibYUV.yuvSize(previewWidth, previewHeight)]);
                    camera.setPreviewCallbackWithBuffer(this);
                    camera.setPreviewTexture(surfaceTexture);
                } else {
                    if (surfaceView != null) {
                        camera.addCallbackBuffer(new byte[LibYUV.yuvSize(previewWidth, previewHeight)]);
                        camera.setPreviewCallbackWithBuffer(this);
                    }
                    if (preview instanceof SurfaceHolder) {
                        camera.setPreviewDisplay((SurfaceHolder) preview);
                    } else if (preview instanceof SurfaceTexture) {
                        camera.setPreviewTexture((SurfaceTexture) preview);
                    }
                }
                // Front cameras keep their default focus mode; an empty string from
                // chooseFocusMode means no mode is set.
                if (!isFrontCamera(cameraId)) {
                    final String focusMode = CodecConfigHelper.chooseFocusMode(camera, continuousFocus);
                    if (!focusMode.isEmpty()) parameters.setFocusMode(focusMode);
                }
                // The parameters are applied once, after the preview target is set.
                camera.setParameters(parameters);
                camera.setErrorCallback(this);
                final int rotation = CodecConfigHelper.getCameraDisplayOrientation(AppContext.getContext(), cameraId);
                camera.setDisplayOrientation(rotation);
                IPlayer.player().cameraOpen(cameraId, info);
                return super.resetState();
            }
        } catch (Exception e) {
            Log.info(TAG, e.toString());
        }
        return false;
    }

    @Override
    protected void stopCodec() {
        // The base class stops first. The camera is then stopped, released and cleared before
        // recordCallback is told the camera id, and yuvBuffer is dropped until readSetupParams
        // allocates it again.
        super.stopCodec();
        if (camera != null) {
            MediaCodecFilter.stopCameraPreview(TAG, camera);
            MediaCodecFilter.releaseCamera(TAG, camera);
            camera = null;
            if (recordCallback != null) {
                recordCallback.onCommand(cameraId);
            }
        }
        if (ownsSurface) {
            MediaCodecFilter.releaseSurface(TAG, surface);
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        yuvBuffer = null;
    }

    @Override
    protected void startCodec() {
        // Guarded by started, so repeated calls neither restart the preview nor notify
        // recordCallback again; the callback gets only a WeakReference to the camera.
        if (!started) {
            super.startCodec();
            pendingFirstFrame = true;
            MediaCodecFilter.startCameraPreview(TAG, camera);
            if (recordCallback != null) {
                recordCallback.onSurfaceChanged(cameraId, new WeakReference<>(camera));
            }
        }
    }

    @Override
    protected void resetCodec() {
        // stopCodec also releases the camera; the old codec is then replaced with a new encoder
        // for the same mime, and messages 100 and 102 are posted in that order.
        stopCodec();
        Log.info(TAG, "re-create MediaCodec");
        MediaCodecFilter.releaseCodec(TAG, codec);
        codec = MediaCodecFilter.createEncoder(getMime());
        sendWhat(100);
        sendWhat(102);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each message, including the ones handled here, is always passed on to the base class
        // afterwards.
        switch (msg.what) {
            case 104: {
                bindPreviewView((View) msg.obj);
                break;
            }
            case 105: {
                requestSyncFrame();
                break;
            }
            case 106: {
                setPreviewPaused(msg.arg1 != 0);
                break;
            }
            case 107: {
                handleZoomKey((KeyEvent) msg.obj);
                break;
            }
            case 108: {
                handleTouch((TouchEvent) msg.obj);
                break;
            }
            case 111: {
                CastChecks.assertNull(msg.obj);
                handleFlashlight((BaseMediaFilter) null);
                break;
            }
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onError(int error, Camera camera) {
        // Camera errors are only logged; nothing is stopped or reset here.
        Log.error(TAG, "[Camera.onError] error=" + error);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The log line holds the sync mode and quit flag as they were at the first frame after a
        // start.
        if (pendingFirstFrame) {
            pendingFirstFrame = false;
            Log.info(TAG, "onPreviewFrame, mSyncMode = " + syncMode + ", mQuit " + mQuit);
        }
        try {
            // After quit, frames are not fed, but the buffer is still returned to the camera.
            if (!mQuit) {
                if (encodeEnabled && cameraOpened) {
                    // Mirrors in place, before the frame is queued, so the encoder receives the
                    // mirrored bytes.
                    rotateYuv(data, previewWidth, previewHeight);
                }
                feedQueuedInput(data, data.length);
            }
            camera.addCallbackBuffer(data);
        } catch (Exception e) {
            Log.error(TAG, e.toString());
        }
    }

    @Override
    protected void onInputBuffer(MediaCodec mediaCodec, int index) {
        // Only stores the free index; frames fill these buffers later through queueInputBuffer.
        freeInputBuffers.add(index);
    }

    @Override
    protected void queueInputBuffer(int index, ByteBuffer inputBuffer, byte[] data, int size) {
        // The frame is copied into the staging buffer and flipped so convertFrame reads exactly
        // size bytes before it writes the converted frame into inputBuffer.
        final ByteBuffer source = yuvBuffer != null ? yuvBuffer : inputBuffer;
        source.clear();
        source.put(data, 0, size).flip();
        yuvHelper.convertFrame(source, inputBuffer, yuvRotation);
        stats.onSubmit();
        // The timestamp is uptime in microseconds: 1500 ms becomes 1500000.
        codec.queueInputBuffer(index, 0, inputBuffer.limit(), Clock.uptimeMillis() * 1000L, 0);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // After a one-shot focus, the camera goes back to continuous-video or macro mode when it
        // supports that mode.
        Camera.Parameters params = camera.getParameters();
        final String mode = continuousFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_MACRO;
        if (params.getSupportedFocusModes().contains(mode)) {
            params.setFocusMode(mode);
            camera.setParameters(params);
        }
        // The log shows the camera's focus mode after the one-shot focus, whether or not the mode
        // could be changed.
        Log.info(TAG, "onAutoFocus=" + success + ", currentFocusMode=" + params.getFocusMode());
    }
}
