/*
 * Holds codec parameters as public mutable ints and moves them between instances, Android Bundles,
 * JSON objects and CSV text. Each transfer method takes a type: 1 selects the sampleRate,
 * channels, samples and bitsPerSample group, and 2 selects the width, height, fps, iframeInterval
 * and orientation group. Any other type moves only codec, profile and bitrate. Readers keep a
 * field's current value when its key is absent, and writers skip values that look unset. Static
 * helpers wrap native routines that fill 64-byte direct buffers for Opus csd and convert aspect
 * values between int and string forms.
 */
package com.cylara.acsdk.core;

import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaInfo {
    /**
     * Zero marks most fields as unset; for profile and the two orientations the unset default is
     * -1, which the writers skip.
     */
    public int codec = 0;
    public int bitrate = 0;
    public int profile = -1;

    public int channels = 0;
    public int bitsPerSample = 0;
    public int samples = 0;
    public int sampleRate = 0;

    public int fps = 0;
    public int iframeInterval = 0;
    public int width = 0;
    public int height = 0;
    /**
     * planeWidth, planeHeight and planeSize are cleared by reset but are not touched by copyFrom,
     * the readers, the writers or toCsv.
     */
    public int planeWidth = 0;
    public int planeHeight = 0;
    public int planeSize = 0;
    public int orientation = -1;
    public int frameOrientation = -1;

    /**
     * No method here reads or writes qmax or preset, and reset leaves them as they are.
     */
    public int qmax = -1;
    public int preset = -1;

    public static native void nativeClassInit();

    /**
     * Allocates a fresh 64-byte direct buffer, hands it to native code to fill, and returns it.
     * The native return value is dropped, so the caller gets whatever position, limit and contents
     * the native side leaves.
     */
    public static ByteBuffer getOpusCsd0(int sampleRate, int channels) {
        ByteBuffer csd0 = ByteBuffer.allocateDirect(64);
        nativeOpusCsd0(csd0, sampleRate, channels);
        return csd0;
    }

    private static native int nativeOpusCsd0(ByteBuffer csd0, int sampleRate, int channels);

    /**
     * Same pattern as getOpusCsd0 with a 64-byte buffer and no parameters; the native result is
     * ignored.
     */
    public static ByteBuffer getOpusCsd1() {
        ByteBuffer csd1 = ByteBuffer.allocateDirect(64);
        nativeOpusCsd1(csd1);
        return csd1;
    }

    private static native int nativeOpusCsd1(ByteBuffer csd1);

    public static int translateFrameAspect(int x, int y) {
        return nativeTranslateFrameAspect(x, y);
    }

    private static native int nativeTranslateFrameAspect(int x, int y);

    /**
     * A string containing ':' goes to native parsing; anything else must be a plain decimal
     * integer. For example "3" gives 3, "abc" throws NumberFormatException, and a null s throws
     * NullPointerException from contains.
     */
    public static int parseAspect(String s) {
        if (s.contains(":")) {
            return nativeTranslateFrameAspect1(s);
        } else {
            return Integer.valueOf(s);
        }
    }

    private static native int nativeTranslateFrameAspect1(String s);

    /**
     * Only 1 through 4 get a native description; every other value, such as 7 or -1, comes back as
     * its decimal text, "7" or "-1".
     */
    public static String describeAspect(int val) {
        if (val >= 1 && val <= 4) {
            return nativeTranslateFrameAspect2(val);
        } else {
            return String.valueOf(val);
        }
    }

    private static native String nativeTranslateFrameAspect2(int v);

    private static native int nativeAcquireAspectResolution(int orientation, int aspect, int width, int height);

    /**
     * Restores the field defaults so a following read starts clean. It returns this for chaining,
     * e.g. info.reset().readFromJson(2, json).
     */
    public MediaInfo reset() {
        bitrate = 0;
        codec = 0;
        profile = -1;

        sampleRate = 0;
        channels = 0;
        samples = 0;
        bitsPerSample = 0;

        iframeInterval = 0;
        fps = 0;
        height = 0;
        width = 0;
        planeSize = 0;
        planeHeight = 0;
        planeWidth = 0;
        frameOrientation = -1;
        orientation = -1;

        return this;
    }

    /**
     * Always copies codec, profile and bitrate, plus the one group chosen by type. Fields outside
     * that group keep this instance's values, so a copy with type 1 leaves width and height
     * untouched.
     */
    public MediaInfo copyFrom(int type, MediaInfo src) {
        codec = src.codec;
        profile = src.profile;
        bitrate = src.bitrate;

        if (type == 1) {
            sampleRate = src.sampleRate;
            channels = src.channels;
            samples = src.samples;
            bitsPerSample = src.bitsPerSample;
        } else if (type == 2) {
            width = src.width;
            height = src.height;
            fps = src.fps;
            iframeInterval = src.iframeInterval;
            orientation = src.orientation;
            frameOrientation = src.frameOrientation;
        }

        return this;
    }

    /**
     * Bundle.getInt falls back to the current field value when a key is missing, so absent keys
     * leave fields unchanged rather than zeroing them; call reset first for a clean read.
     */
    public MediaInfo readFromBundle(int type, Bundle bundle) {
        codec = bundle.getInt("codec", codec);
        profile = bundle.getInt("profile", profile);
        bitrate = bundle.getInt("bitrate", bitrate);

        if (type == 1) {
            sampleRate = bundle.getInt("sampleRate", sampleRate);
            channels = bundle.getInt("channels", channels);
            samples = bundle.getInt("samples", samples);
            bitsPerSample = bundle.getInt("bitsPerSample", bitsPerSample);
        } else if (type == 2) {
            width = bundle.getInt("width", width);
            height = bundle.getInt("height", height);
            fps = bundle.getInt("fps", fps);
            iframeInterval = bundle.getInt("iframeInterval", iframeInterval);
            orientation = bundle.getInt("orientation", orientation);
            frameOrientation = bundle.getInt("frameOrientation", frameOrientation);
        }

        return this;
    }

    /**
     * optInt falls back to the current value when a key is missing or cannot be coerced to an int.
     * For example {"width":"1280"} still yields 1280, while {"width":"wide"} keeps the old width.
     */
    public MediaInfo readFromJson(int type, JSONObject json) {
        codec = json.optInt("codec", codec);
        profile = json.optInt("profile", profile);
        bitrate = json.optInt("bitrate", bitrate);

        if (type == 1) {
            sampleRate = json.optInt("sampleRate", sampleRate);
            channels = json.optInt("channels", channels);
            samples = json.optInt("samples", samples);
            bitsPerSample = json.optInt("bitsPerSample", bitsPerSample);
        } else if (type == 2) {
            width = json.optInt("width", width);
            height = json.optInt("height", height);
            fps = json.optInt("fps", fps);
            iframeInterval = json.optInt("iframeInterval", iframeInterval);
            orientation = json.optInt("orientation", orientation);
            frameOrientation = json.optInt("frameOrientation", frameOrientation);
        }

        return this;
    }

    /**
     * Counts and sizes are written only when positive, so a profile of 0 is dropped along with the
     * -1 default. Returns the same bundle it was given.
     */
    public Bundle writeToBundle(int type, Bundle bundle) {
        if (codec > 0) {
            bundle.putInt("codec", codec);
        }
        if (profile > 0) {
            bundle.putInt("profile", profile);
        }
        if (bitrate > 0) {
            bundle.putInt("bitrate", bitrate);
        }

        if (type == 1) {
            if (sampleRate > 0) {
                bundle.putInt("sampleRate", sampleRate);
            }
            if (channels > 0) {
                bundle.putInt("channels", channels);
            }
            if (samples > 0) {
                bundle.putInt("samples", samples);
            }
            if (bitsPerSample > 0) {
                bundle.putInt("bitsPerSample", bitsPerSample);
            }
        } else if (type == 2) {
            if (fps > 0) {
                bundle.putInt("fps", fps);
            }
            if (width > 0) {
                bundle.putInt("width", width);
            }
            if (height > 0) {
                bundle.putInt("height", height);
            }
            if (iframeInterval > 0) {
                bundle.putInt("iframeInterval", iframeInterval);
            }
            // Orientations use >= 0 rather than > 0 because 0 is a real value here, while -1 marks
            // unset.
            if (orientation >= 0) {
                bundle.putInt("orientation", orientation);
            }
            if (frameOrientation >= 0) {
                bundle.putInt("frameOrientation", frameOrientation);
            }
        }

        return bundle;
    }

    /**
     * Mirrors writeToBundle key for key, with the same > 0 and >= 0 filters. Returns the given
     * json with these keys added or overwritten.
     */
    public JSONObject writeToJson(int type, JSONObject json) throws JSONException {
        if (codec > 0) {
            json.put("codec", codec);
        }
        if (profile > 0) {
            json.put("profile", profile);
        }
        if (bitrate > 0) {
            json.put("bitrate", bitrate);
        }

        if (type == 1) {
            if (sampleRate > 0) {
                json.put("sampleRate", sampleRate);
            }
            if (channels > 0) {
                json.put("channels", channels);
            }
            if (samples > 0) {
                json.put("samples", samples);
            }
            if (bitsPerSample > 0) {
                json.put("bitsPerSample", bitsPerSample);
            }
        } else if (type == 2) {
            if (fps > 0) {
                json.put("fps", fps);
            }
            if (width > 0) {
                json.put("width", width);
            }
            if (height > 0) {
                json.put("height", height);
            }
            if (iframeInterval > 0) {
                json.put("iframeInterval", iframeInterval);
            }
            if (orientation >= 0) {
                json.put("orientation", orientation);
            }
            if (frameOrientation >= 0) {
                json.put("frameOrientation", frameOrientation);
            }
        }

        return json;
    }

    /**
     * Unlike the writers, prints every field of the group unfiltered, so unset values appear as 0
     * or -1. Locale.ROOT keeps plain ASCII digits whatever the device locale. Example for type 1
     * with codec 3, profile -1, bitrate 64000, sampleRate 48000, channels 2, samples 960 and
     * bitsPerSample 16: "3,-1,64000,48000,2,960,16".
     */
    public String toCsv(int type) {
        if (type == 1) {
            return String.format(Locale.ROOT, "%d,%d,%d,%d,%d,%d,%d",
                    codec, profile, bitrate, sampleRate, channels, samples, bitsPerSample);
        } else if (type == 2) {
            return String.format(Locale.ROOT, "%d,%d,%d,%d,%d,%d,%d,%d,%d",
                    codec, profile, bitrate, fps, width, height, iframeInterval, orientation, frameOrientation);
        }

        // Any type other than 1 or 2 falls back to Object.toString, giving the class name and hash
        // code.
        return super.toString();
    }
}
