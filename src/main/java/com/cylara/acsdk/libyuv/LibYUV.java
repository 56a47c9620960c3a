/*
 * Exposes native libyuv routines that convert frames between the I420, NV12 and NV21 layouts and
 * that scale and rotate I420 frames. Each conversion and the scale call also has a lower-case
 * wrapper that passes 0 for both stride arguments and returns the native result unchanged. The
 * class also defines fourcc codes for the four formats, turns a code back into its name, and gives
 * the byte size of an I420 buffer.
 */
package com.cylara.acsdk.libyuv;

import java.nio.ByteBuffer;

/**
 * Java bindings for libyuv.
 */
public final class LibYUV {
    // fourcc definitions
    static public final int FOURCC_I420 = fourcc('I', '4', '2', '0');
    static public final int FOURCC_YV12 = fourcc('Y', 'V', '1', '2');
    static public final int FOURCC_NV12 = fourcc('N', 'V', '1', '2');
    static public final int FOURCC_NV21 = fourcc('N', 'V', '2', '1');

    // Packs four characters into a little-endian fourcc code.
    private static int fourcc(char a, char b, char c, char d) {
        // The first character goes in the lowest byte, so 'I','4','2','0' (0x49, 0x34, 0x32, 0x30)
        // gives 0x30323449. ASCII characters keep the top bit clear, so the result stays positive.
        return (a) | (b << 8) | (c << 16) | (d << 24);
    }

    @SuppressWarnings("unused")
    private static native void nativeClassInit();

    /**
     * Each constant is tested in turn and a match returns at once, so the trailing else only
     * handles codes that matched none of them; any other value, 0 included, gives "UNKNOWN".
     */
    public static String fourccToString(int fourcc) {
        if (fourcc == FOURCC_I420)
            return "I420";
        if (fourcc == FOURCC_NV21)
            return "NV21";
        if (fourcc == FOURCC_NV12)
            return "NV12";
        if (fourcc == FOURCC_YV12)
            return "YV12";
        else
            return "UNKNOWN";
    }

    /**
     * Returns the size in bytes of an I420-formatted buffer with given dimensions.
     */
    public static int yuvSize(int width, int height) {
        // The full-size Y plane plus two quarter-size chroma planes give 1.5 bytes per pixel. For
        // 640×480 that is 307200 × 3 = 921600, and shifting right by one gives 460800. The
        // multiply happens before the shift, so very large dimensions overflow int.
        return width * height * 3 >> 1;
    }

    // Convert NV12 to I420.

    static final public native int NV12ToI420(
            ByteBuffer srcNV12, int srcStrideNV12,
            ByteBuffer dstI420, int dstStrideI420,
            int width, int height);

    /**
     * Both strides are passed as 0; callers that need explicit strides must call NV12ToI420
     * directly.
     */
    public static int nv12ToI420(ByteBuffer srcNV12, ByteBuffer dstI420,
                                 int width, int height) {
        return NV12ToI420(srcNV12, 0, dstI420, 0, width, height);
    }

    // Convert NV21 to I420.

    static final public native int NV21ToI420(
            ByteBuffer srcNV21, int srcStrideNV21,
            ByteBuffer dstI420, int dstStrideI420,
            int width, int height);

    public static int nv21ToI420(ByteBuffer srcNV21, ByteBuffer dstI420,
                                 int width, int height) {
        return NV21ToI420(srcNV21, 0, dstI420, 0, width, height);
    }

    // Convert I420 to NV12.

    static final public native int I420ToNV12(
            ByteBuffer srcI420, int srcStrideI420,
            ByteBuffer dstNV12, int dstStrideNV12,
            int width, int height);

    public static int i420ToNv12(ByteBuffer srcI420, ByteBuffer dstNV12,
                                 int width, int height) {
        return I420ToNV12(srcI420, 0, dstNV12, 0, width, height);
    }

    // Convert I420 to NV21.

    static final public native int I420ToNV21(
            ByteBuffer srcI420, int srcStrideI420,
            ByteBuffer dstNV21, int dstStrideNV21,
            int width, int height);

    public static int i420ToNv21(ByteBuffer srcI420, ByteBuffer dstNV21,
                                 int width, int height) {
        return I420ToNV21(srcI420, 0, dstNV21, 0, width, height);
    }

    // Scale an I420 frame.
    static final public native int I420Scale(
            ByteBuffer srcI420, int srcWidth, int srcHeight, int srcStride,
            ByteBuffer dstI420, int dstWidth, int dstHeight, int dstStride);

    /**
     * Passes 0 for the source and destination strides and returns the native result unchanged.
     */
    public static int scaleI420(ByteBuffer srcI420, int srcWidth, int srcHeight,
                                ByteBuffer dstI420, int dstWidth, int dstHeight) {
        return I420Scale(srcI420, srcWidth, srcHeight,
                0, dstI420, dstWidth, dstHeight, 0);
    }

    // Rotate I420 frame.
    static final public native int I420Rotate(
            ByteBuffer srcI420, int srcWidth, int srcHeight, int srcStride,
            ByteBuffer dstI420, int dstWidth, int dstHeight, int dstStride,
            int rotationMode);
}
