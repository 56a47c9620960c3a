// Stand-in for the native libyuv conversions of LibYUV (library "yuv1"): the four layout changes between I420, NV12 and NV21, and I420 scaling and rotation.
package com.cylara.acsdk.libyuv;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Like the native code, each conversion reads and writes the direct buffers from their start
 * (position and limit are ignored); a stride of 0 means the plane width. Returns 0 (success).
 */
@Implements(LibYUV.class)
public class ShadowLibYUV {

    @Implementation
    protected static int NV12ToI420(ByteBuffer srcNV12, int srcStrideNV12, ByteBuffer dstI420, int dstStrideI420,
                                    int width, int height) {
        // The stride arguments are not read in any of these four conversions, so rows are taken as
        // packed at the plane width; libyuv itself steps each row by the stride it is given.
        return semiPlanarToI420(srcNV12, dstI420, width, height, 0);
    }

    @Implementation
    protected static int NV21ToI420(ByteBuffer srcNV21, int srcStrideNV21, ByteBuffer dstI420, int dstStrideI420,
                                    int width, int height) {
        return semiPlanarToI420(srcNV21, dstI420, width, height, 1);
    }

    @Implementation
    protected static int I420ToNV12(ByteBuffer srcI420, int srcStrideI420, ByteBuffer dstNV12, int dstStrideNV12,
                                    int width, int height) {
        return i420ToSemiPlanar(srcI420, dstNV12, width, height, 0);
    }

    @Implementation
    protected static int I420ToNV21(ByteBuffer srcI420, int srcStrideI420, ByteBuffer dstNV21, int dstStrideNV21,
                                    int width, int height) {
        return i420ToSemiPlanar(srcI420, dstNV21, width, height, 1);
    }

    /** Nearest-pixel scaling, plane by plane (Y, then the quarter-size U and V). */
    @Implementation
    protected static int I420Scale(ByteBuffer srcI420, int srcWidth, int srcHeight, int srcStride,
                                   ByteBuffer dstI420, int dstWidth, int dstHeight, int dstStride) {
        int srcOffset = 0, dstOffset = 0;
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int sw = srcWidth >> shift, sh = srcHeight >> shift, dw = dstWidth >> shift, dh = dstHeight >> shift;
            for (int y = 0; y < dh; y++) {
                for (int x = 0; x < dw; x++) {
                    dstI420.put(dstOffset + y * dw + x, srcI420.get(srcOffset + (y * sh / dh) * sw + x * sw / dw));
                }
            }
            srcOffset += sw * sh;
            dstOffset += dw * dh;
        }
        return 0;
    }

    /** Clockwise rotation by rotationMode degrees (0, 90, 180, 270), plane by plane. */
    @Implementation
    protected static int I420Rotate(ByteBuffer srcI420, int srcWidth, int srcHeight, int srcStride,
                                    ByteBuffer dstI420, int dstWidth, int dstHeight, int dstStride, int rotationMode) {
        int offset = 0;
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            int w = srcWidth >> shift, h = srcHeight >> shift;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int to;
                    switch (rotationMode) {
                        case 90: to = x * h + (h - 1 - y); break;
                        case 180: to = (h - 1 - y) * w + (w - 1 - x); break;
                        case 270: to = (w - 1 - x) * h + y; break;
                        default: to = y * w + x;
                    }
                    dstI420.put(offset + to, srcI420.get(offset + y * w + x));
                }
            }
            offset += w * h;
        }
        return 0;
    }

    /** vFirst 0: chroma pairs are U,V (NV12); 1: V,U (NV21). */
    private static int semiPlanarToI420(ByteBuffer src, ByteBuffer dst, int width, int height, int vFirst) {
        int size = width * height, quarter = size / 4;
        for (int i = 0; i < size; i++) {
            dst.put(i, src.get(i));
        }
        for (int i = 0; i < quarter; i++) {
            dst.put(size + i, src.get(size + 2 * i + vFirst));
            dst.put(size + quarter + i, src.get(size + 2 * i + 1 - vFirst));
        }
        return 0;
    }

    private static int i420ToSemiPlanar(ByteBuffer src, ByteBuffer dst, int width, int height, int vFirst) {
        int size = width * height, quarter = size / 4;
        for (int i = 0; i < size; i++) {
            dst.put(i, src.get(i));
        }
        for (int i = 0; i < quarter; i++) {
            dst.put(size + 2 * i + vFirst, src.get(size + i));
            dst.put(size + 2 * i + 1 - vFirst, src.get(size + quarter + i));
        }
        return 0;
    }
}
