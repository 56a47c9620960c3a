/*
 * Keeps two ordered stage chains, one for track type 1 and one shared by every other track type,
 * and drives each as a unit. Chains are built by pushing stages to the front, either per feature
 * mode in configureMode or around an audio player in setMediaFilter. Lifecycle calls then reach
 * every stage from head to tail, while processFrame feeds only the head stage, which passes data
 * on itself. Named updates such as callbacks, mute or codec changes go out through dispatchUpdate,
 * optionally to one class only. A read-write lock guards the lists, and static accessors persist
 * feature modes and the mirror flag in SDK preferences.
 */
package com.cylara.acsdk.media;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.adapter.IPlayer;
import com.cylara.acsdk.media.play.AudioTrackPlayerService;
import com.cylara.acsdk.media.record.CameraOperateTool;
import com.cylara.acsdk.media.record.CameraRecorder;
import com.cylara.acsdk.media.record.MicrophoneRecorder;
import com.cylara.acsdk.media.record.MicrophoneRecorder2;
import com.cylara.acsdk.media.record.RecorderProxy;
import com.cylara.utils.Log;
import app.decoder.MediaCodecAudioDecoder;
import app.decoder.VideoDecoder;
import app.player.FrameListener;
import app.player.PlayerCallback;
import app.player.TouchListener;
import prefs.SdkCore;
import sender.SenderFilter;
import view.SurfaceViewInput;
import view.SurfaceViewPlayer;
import view.TextureViewInput;
import view.TextureViewPlayer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class FilterManager {
    /**
     * Holds handlers for modes that configureMode does not handle itself. The int mode is
     * autoboxed for the lookup, so keys must be Integer to match, and values must be
     * ActionHandler.
     */
    private final static Map filterFactories = new ConcurrentHashMap();
    private static final String TAG = "FilterManager";

    /**
     * The defaults 100, 101, 200 and 201 are mode numbers that configureMode handles: audio PCM
     * play, SurfaceView video play, microphone record and camera record.
     */
    public static int getAudioPlayFeature() {
        return SdkCore.getPreferences().getInt("audioPlayFeature", 100);
    }

    public static void setAudioPlayFeature(int value) {
        Log.info(TAG, "audioPlayFeature=" + value);
        SdkCore.getPreferences().edit().putInt("audioPlayFeature", value).commit();
    }

    public static int getVideoPlayFeature() {
        return SdkCore.getPreferences().getInt("videoPlayFeature", 101);
    }

    public static void setVideoPlayFeature(int value) {
        Log.info(TAG, "videoPlayFeature=" + value);
        SdkCore.getPreferences().edit().putInt("videoPlayFeature", value).commit();
    }

    public static int getAudioRecordFeature() {
        return SdkCore.getPreferences().getInt("audioRecordFeature", 200);
    }

    public static void setAudioRecordFeature(int value) {
        Log.info(TAG, "audioRecordFeature=" + value);
        SdkCore.getPreferences().edit().putInt("audioRecordFeature", value).commit();
    }

    public static int getCameraRecordFeature() {
        return SdkCore.getPreferences().getInt("cameraRecordFeature", 201);
    }

    public static void setCameraRecordFeature(int value) {
        Log.info(TAG, "cameraRecordFeature=" + value);
        SdkCore.getPreferences().edit().putInt("cameraRecordFeature", value).commit();
    }

    public static boolean isMirrorDisabled() {
        return false;
    }

    public static boolean isCameraMirror() {
        return SdkCore.getPreferences().getBoolean("cameraIsMirror", true);
    }

    public static void setCameraMirror(boolean value) {
        SdkCore.getPreferences().edit().putBoolean("cameraIsMirror", value).commit();
    }

    public Bundle videoBundle;
    /**
     * Last bundle passed to setupFilters for track type 1. setMediaFilter replays it when the
     * audio chain is rebuilt, and clearAudioFilter drops it.
     */
    private Bundle audioBundle;
    /**
     * Index 0 of each list is the head stage that processFrame feeds. Despite the names,
     * getFilters maps track type 1 to the first list and every other type, including 2, to the
     * second.
     */
    private final LinkedList playFilters = new LinkedList();
    private final LinkedList recordFilters = new LinkedList();
    /**
     * addFilter and clearFilters take the write lock and every traversal takes the read lock, so
     * these methods never change a list while another of them iterates it.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * The audio player last installed through setMediaFilter, kept so that modes 100 and 103 can
     * rebuild track 1 around it.
     */
    private MediaProcessor audioFilter;

    /**
     * Only an AudioTrackPlayerService is acted on; any other processor is ignored. With player
     * feature 2 the player alone forms the audio chain. Otherwise a MediaCodecAudioDecoder that
     * feeds the player is put in front of it. A remembered audioBundle is replayed so that a rebuilt chain starts with the last
     * parameters.
     */
    public void setMediaFilter(MediaProcessor filter) {
        Log.info(TAG, "  setMediaFilter ");
        if (filter instanceof AudioTrackPlayerService) {
            Log.info(TAG, "  setMediaFilter -> AudioTrackPlayerService");
            if (IPlayer.getFeature() == 2) {
                audioFilter = filter;
                addFilter(1, filter);
                if (audioBundle != null) {
                    setupFilters(1, audioBundle);
                }
            } else {
                audioFilter = filter;
                addFilter(1, filter);
                // Order matters here: addFirst puts the decoder ahead of the player, so
                // processFrame on track 1 reaches the decoder first. Swapping these two calls
                // would make the player the head.
                addFilter(1, new MediaCodecAudioDecoder(filter));
                if (audioBundle != null) {
                    setupFilters(1, audioBundle);
                }
            }
        }
    }

    /**
     * Acts only when a player was installed. It empties all of track 1, which also drops any
     * recorder stages that modes 200 or 202 placed there. It also forgets the bundle, so a later
     * setMediaFilter replays no parameters.
     */
    public void clearAudioFilter() {
        if (audioFilter != null) {
            Log.info(TAG, "  clearAudioMediaFilter  ->");
            clearFilters(1);
            audioFilter = null;
            audioBundle = null;
        }
    }

    public LinkedList getFilters(int trackType) {
        // Any value other than 1 selects the second list, so unknown track types share it with
        // video.
        return trackType == 1 ? playFilters : recordFilters;
    }

    /**
     * Builds a trace such as "->tagA->tagB" in head-to-tail order. Entries other than
     * AudioTrackPlayerService are cast to BaseTrack, so every other stage must be one. Takes no
     * lock itself; setupFilters calls it while holding the read lock.
     */
    public String describeFilters(int trackType) {
        StringBuilder stringBuilder = new StringBuilder();
        LinkedList filters = getFilters(trackType);
        for (Object filterObj : filters) {
            if (filterObj instanceof AudioTrackPlayerService) {
                AudioTrackPlayerService filter = (AudioTrackPlayerService) filterObj;
                stringBuilder.append("->");
                stringBuilder.append(filter.tag);
            } else {
                BaseTrack filter = (BaseTrack) filterObj;
                stringBuilder.append("->");
                stringBuilder.append(filter.TAG);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Pushes to the front, so a chain is built from its last stage backwards: add the sink first,
     * then each stage that wraps it. For example, adding SenderFilter and then MicrophoneRecorder
     * leaves the recorder at the head.
     */
    public void addFilter(int trackType, MediaProcessor filter) {
        try {
            Log.info(TAG, "  setMediaFilter -> addFilter");
            lock.writeLock().lock();
            if (trackType == 1) {
                playFilters.addFirst(filter);
            } else {
                recordFilters.addFirst(filter);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Only drops the references; no stage is released or quit here.
     */
    public void clearFilters(int trackType) {
        try {
            lock.writeLock().lock();
            LinkedList filters = getFilters(trackType);
            filters.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Calls setup on every stage, head to tail, with the same bundle, then remembers it for track
     * 1 or 2. Bundles for other track types are passed on but not kept.
     */
    public void setupFilters(int trackType, Bundle param) {
        try {
            Log.info(TAG, "  setMediaFilter -> setup");
            lock.readLock().lock();
            LinkedList filters = getFilters(trackType);
            Log.info(TAG, describeFilters(trackType) + "\t" + param);
            for (Object filterObj : filters) {
                MediaProcessor filter = (MediaProcessor) filterObj;
                filter.setup(param);
            }
            if (trackType == 1) {
                audioBundle = param;
            }
            if (trackType == 2) {
                videoBundle = param;
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Like the start, quit and pause fan-outs below, this calls each stage head to tail under the
     * read lock. An exception from one stage ends the loop and reaches the caller, but the finally
     * block still releases the lock.
     */
    public void releaseFilters(int trackType) {
        try {
            lock.readLock().lock();
            LinkedList filters = getFilters(trackType);
            for (Object filterObj : filters) {
                MediaProcessor filter = (MediaProcessor) filterObj;
                filter.release();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void startFilters(int trackType) {
        try {
            lock.readLock().lock();
            LinkedList filters = getFilters(trackType);
            for (Object filterObj : filters) {
                MediaProcessor filter = (MediaProcessor) filterObj;
                filter.start();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public void quitFilters(int trackType) {
        try {
            lock.readLock().lock();
            LinkedList filters = getFilters(trackType);
            for (Object filterObj : filters) {
                MediaProcessor filter = (MediaProcessor) filterObj;
                filter.quit();
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    public void pauseFilters(int trackType, boolean pause) {
        try {
            lock.readLock().lock();
            LinkedList filters = getFilters(trackType);
            for (Object filterObj : filters) {
                MediaProcessor filter = (MediaProcessor) filterObj;
                filter.pause(pause);
            }
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * A null filterClass sends the update to every stage; otherwise only instances of that class,
     * including subclasses, receive it. The action string and payload pass through unchanged, so
     * each stage gives them their meaning.
     */
    public void dispatchUpdate(int trackType, Class filterClass, String action, Object object) {
        try {
            lock.readLock().lock();
            LinkedList filters = getFilters(trackType);
            Iterator iterator = filters.iterator();
            if (filterClass == null) {
                while (iterator.hasNext()) {
                    MediaProcessor filter = (MediaProcessor) iterator.next();
                    filter.update(action, object);
                }
            } else {
                while (iterator.hasNext()) {
                    MediaProcessor filter = (MediaProcessor) iterator.next();
                    if (filterClass.isInstance(filter)) {
                        filter.update(action, object);
                    }
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Only the head stage is called. The lock is released before process runs, so a long process
     * call does not block addFilter or clearFilters, and the stage may already be gone from the
     * list by then. Returns false for an empty chain.
     */
    public boolean processFrame(int trackType, Object object) {
        MediaProcessor entry;
        try {
            lock.readLock().lock();
            LinkedList<MediaProcessor> filters = getFilters(trackType);
            entry = filters.peek();
        } finally {
            lock.readLock().unlock();
        }
        if (entry != null) {
            return entry.process(object);
        } else {
            return false;
        }

    }

    /**
     * Video play modes replace track 2, and audio play modes rebuild track 1 only if a player was
     * installed earlier. Record modes push onto their track without clearing it first, so repeated
     * calls stack stages. Unknown modes go to a registered ActionHandler, whose exceptions are
     * logged, not rethrown.
     */
    public void configureMode(int mode) {
        // Modes 100 and 103 do the same thing: clear track 1 and reinstall the remembered player.
        // That re-adds the decoder when the player feature is not 2 and replays the last audio
        // bundle.
        if (mode == 100) {
            Log.info(TAG, "       PLAY_AUDIO_PCM ->     ");
            if (audioFilter != null) {
                Log.info(TAG, "       PLAY_AUDIO_PCM -> setMediaFilter    ");
                clearFilters(1);
                setMediaFilter(audioFilter);
            }
        } else if (mode == 101) {// SurfaceView
            Log.info(TAG, "       PLAY_MC_VIDEO_SV -> SurfaceViewPlayer    ");
            clearFilters(2);
            // The input is the downstream stage; the player that wraps it is added second and so
            // becomes the head.
            SurfaceViewInput surfaceViewInput = new SurfaceViewInput();
            addFilter(2, surfaceViewInput);
            SurfaceViewPlayer surfaceViewPlayer = new SurfaceViewPlayer(surfaceViewInput);
            addFilter(2, surfaceViewPlayer);

        } else if (mode == 102) {// TextureView
            Log.info(TAG, "       PLAY_MC_VIDEO_TV ->  TextureViewPlayer    ");
            clearFilters(2);
            TextureViewInput textureViewInput = new TextureViewInput();
            addFilter(2, textureViewInput);
            TextureViewPlayer textureViewPlayer = new TextureViewPlayer(textureViewInput);
            addFilter(2, textureViewPlayer);
        } else if (mode == 103) {// AudioTrack
            Log.info(TAG, "       PLAY_AUDIO_PCM -> AudioTrackPlayer    ");
            if (audioFilter != null) {
                Log.info(TAG, "       PLAY_AUDIO_PCM -> setMediaFilter    ");
                clearFilters(1);
                setMediaFilter(audioFilter);
            }
        } else if (mode == 200) {
            SenderFilter senderFilter = new SenderFilter();
            addFilter(1, senderFilter);
            MicrophoneRecorder microphoneRecorder = new MicrophoneRecorder(senderFilter);
            addFilter(1, microphoneRecorder);
        } else if (mode == 201) {
            Log.info(TAG, "       RECORD_CAMERA_MC -> CameraRecorder  " + Camera.getNumberOfCameras());
            SenderFilter senderFilter = new SenderFilter();
            addFilter(2, senderFilter);
            // With no camera, the chain is only the SenderFilter, which is also handed to
            // CameraOperateTool.
            if (Camera.getNumberOfCameras() != 0) {
                CameraRecorder cameraRecorder = new CameraRecorder(senderFilter, null);
                addFilter(2, cameraRecorder);

            } else {
                CameraOperateTool.setIMediaFilter(senderFilter);
            }
        } else if (mode == 202) {
            // The recorder from RecorderProxy goes onto track 1, the same list that holds the
            // audio play stages.
            MicrophoneRecorder2 instance = RecorderProxy.initialize();
            addFilter(1, instance);
        } else {
            try {
                ActionHandler actionHandler = (ActionHandler) filterFactories.get(mode);
                if (actionHandler != null) {
                    actionHandler.handle(this);
                }
            } catch (Exception e) {
                Log.error(TAG, e.toString());
            }
        }
    }

    /**
     * Only track 2 is handled, reaching VideoDecoder stages; other track types are ignored. The
     * clear variants below pass null through the same path.
     */
    public void setPlayCallback(int trackType, PlayerCallback callback) {
        if (trackType == 2) {
            dispatchUpdate(trackType, VideoDecoder.class, "setPlayCallback", callback);
        }
    }

    public void clearPlayCallback(int trackType) {
        setPlayCallback(trackType, (PlayerCallback) null);
    }

    public void setRecordCallback(int trackType, FrameListener listener) {
        if (trackType == 1) {
            dispatchUpdate(trackType, MicrophoneRecorder.class, "setRecordCallback", listener);
        } else if (trackType == 2) {
            dispatchUpdate(trackType, CameraRecorder.class, "setRecordCallback", listener);
        }
    }

    public void clearRecordCallback(int trackType) {
        setRecordCallback(trackType, (FrameListener) null);
    }

    /**
     * Sent to both input view types because configureMode installs one or the other, depending on
     * mode 101 or 102.
     */
    public void setUICallback(int trackType, TouchListener touchListener) {
        if (trackType == 2) {
            dispatchUpdate(trackType, SurfaceViewInput.class, "setUICallback", touchListener);
            dispatchUpdate(trackType, TextureViewInput.class, "setUICallback", touchListener);
        }
    }

    public void clearUICallback(int trackType) {
        setUICallback(trackType, (TouchListener) null);
    }

    public void onTouch(View v, MotionEvent event) {
        TouchEvent touchEvent = new TouchEvent(v, event);
        //camera
        dispatchUpdate(2, CameraRecorder.class, "onTouch", touchEvent);
    }

    public void bindCameraView(View v) {
        dispatchUpdate(2, null, "bindCameraView", v);
    }

    public void changeOrientation(int newOrientation, int oldOrientation) {
        // The Point carries the new orientation as x and the old one as y. A separate
        // setOrientation update then sends the old orientation as a boxed Integer.
        dispatchUpdate(2, null, "changeOrientation", new Point(newOrientation, oldOrientation));
        dispatchUpdate(2, null, "setOrientation", oldOrientation);
    }

    public void bindVideoView(View v) {
        dispatchUpdate(2, null, "bindVideoView", v);
    }

    public void resetCodec(int width, String codecName) {
        // Every track 2 stage receives the width, boxed as an Integer, under the action
        // "ResetCodec".
        dispatchUpdate(2, null, "ResetCodec", width);
    }

    public void setMute(boolean value) {
        Boolean mute = new Boolean(value);
        // Only AudioTrackPlayerService stages on track 1 react; decoders in front of them skip the
        // update.
        dispatchUpdate(1, AudioTrackPlayerService.class, "setMute", mute);
    }

    public void requestIframe() {
        // The payload is an empty Object; the action name alone carries the request to
        // CameraRecorder stages.
        Object object = new Object();
        dispatchUpdate(2, CameraRecorder.class, "reqIframe", object);
    }

    /**
     * The codec id is boxed and sent to the decoder class of the given track; other track types
     * are ignored.
     */
    public void changeCodecId(int trackType, int codecId) {
        if (trackType == 1) {
            Integer id = codecId;
            dispatchUpdate(trackType, MediaCodecAudioDecoder.class, "changeCodecId", id);
        } else if (trackType == 2) {
            Integer id = codecId;
            dispatchUpdate(trackType, VideoDecoder.class, "changeCodecId", id);
        }
    }

    /**
     * Sends "buffering" with a null payload, so receiving stages must accept null.
     */
    public void setBuffering(int trackType) {
        if (trackType == 1) {
            dispatchUpdate(trackType, MediaCodecAudioDecoder.class, "buffering", null);
        } else if (trackType == 2) {
            dispatchUpdate(trackType, VideoDecoder.class, "buffering", null);
        }
    }

}
