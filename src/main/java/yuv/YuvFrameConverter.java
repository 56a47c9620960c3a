/*
 * Converts raw YUV frames between layouts, orientations and sizes with LibYUV, to fill MediaCodec
 * buffers. Callers fix the source and target with setSource and setTarget, then call convertFrame
 * for each frame. convertFrame normalises the frame to I420 in toI420, rotates it when source and
 * target orientations differ, and scales it when sizes still differ. Finally convertToBuffer
 * writes the target layout into the caller's buffer. Three cached direct buffers hold intermediate
 * frames, and ensureBuffer allocates them lazily. These buffers are shared mutable state across
 * calls.
 */
package yuv;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import com.cylara.acsdk.libyuv.LibYUV;

import java.nio.ByteBuffer;

public final class YuvFrameConverter {
    /**
     * ensureBuffer reads these dimensions, so setSource and setTarget must both run before the
     * first convertFrame.
     */
    private int srcFormat, srcWidth, srcHeight,
            dstFormat, dstWidth, dstHeight;
    /**
     * Each buffer is allocated once, while null, and sized from the dimensions current at that
     * moment. Later setSource or setTarget calls do not resize it.
     */
    private ByteBuffer tempBuffer, rotateBuffer, scaleBuffer;

    private ByteBuffer toI420(ByteBuffer data, int format, int width, int height) {
        // uvSize is the whole I420 frame: Y plus two quarter-size chroma planes. For 1280x720,
        // size is 921600 and uvSize is 1382400.
        int size = width * height;
        int uvSize = (size * 3) >> 1;
        ByteBuffer dst, src;
        if (format == LibYUV.FOURCC_YV12) {
            dst = ensureBuffer(tempBuffer);
            tempBuffer = dst;
            int quarter = size >> 2;
            // YV12 stores V before U, while I420 stores U before V. For 1280x720, quarter is
            // 230400, so V spans 921600 to 1152000 and U spans 1152000 to 1382400; copying U
            // first, then V, yields I420.
            int firstChroma = size, secondChroma = size + quarter;
            // Y plane
            data.limit(size).position(0);
            dst.put(data);
            // Chroma planes in swapped order
            data.limit(secondChroma + quarter).position(secondChroma);
            dst.put(data);
            data.limit(secondChroma).position(firstChroma);
            dst.put(data);
        } else if (format == LibYUV.FOURCC_NV12) {
            dst = ensureBuffer(tempBuffer);
            tempBuffer = dst;
            LibYUV.nv12ToI420(data, dst, width, height);
        } else if (format == LibYUV.FOURCC_NV21) {
            dst = ensureBuffer(tempBuffer);
            tempBuffer = dst;
            LibYUV.nv21ToI420(data, dst, width, height);
        } else {
            // I420 input, and any unlisted format, is used in place without a copy into
            // tempBuffer.
            dst = data;
        }
        src = data;
        // The copies above leave the buffers set to their last sub-range. Resetting limit and
        // position lets later LibYUV calls see the whole frame from offset zero.
        src.limit(uvSize).position(0);
        dst.limit(uvSize).position(0);
        return dst;
    }

    private static ByteBuffer convertToBuffer(ByteBuffer src, ByteBuffer dst, int format, int width, int height) {
        int size = width * height;
        int uvSize = (size * 3) >> 1;
        // dst is cleared first, so its earlier position and limit cannot cut the write short.
        dst.clear();
        if (format == LibYUV.FOURCC_I420) {
            src.limit(uvSize).position(0);
            dst.put(src);
        } else if (format == LibYUV.FOURCC_YV12) {
            int quarter = size >> 2;
            int firstChroma = size, secondChroma = size + quarter;
            // Y plane
            src.limit(size).position(0);
            dst.put(src);
            // Chroma planes in swapped order
            src.limit(secondChroma + quarter).position(secondChroma);
            dst.put(src);
            src.limit(secondChroma).position(firstChroma);
            dst.put(src);
        } else if (format == LibYUV.FOURCC_NV12) {
            LibYUV.i420ToNv12(src, dst, width, height);
        } else if (format == LibYUV.FOURCC_NV21) {
            LibYUV.i420ToNv21(src, dst, width, height);
        }
        src.limit(uvSize).position(0);
        dst.limit(uvSize).position(0);
        return dst;
    }

    /**
     * clear resets position and limit but keeps the contents. Capacity is the larger of the source
     * and target frame sizes, so one buffer fits either side of a scale.
     */
    private ByteBuffer ensureBuffer(ByteBuffer buffer) {
        if (buffer == null)
            buffer = ByteBuffer.allocateDirect(
                Math.max(LibYUV.yuvSize(srcWidth, srcHeight), LibYUV.yuvSize(dstWidth, dstHeight))
            );
        return (ByteBuffer) buffer.clear();
    }

    /**
     * Maps Android ImageFormat codes to FourCC. Only NV21 and YV12 are accepted; anything else
     * throws IllegalArgumentException.
     */
    public static int toLibYuvFormat(int outformat) {
        int dstFormat;
        switch (outformat) {
            case ImageFormat.NV21 -> dstFormat = LibYUV.FOURCC_NV21;
            case ImageFormat.YV12 -> dstFormat = LibYUV.FOURCC_YV12;
            default -> throw new IllegalArgumentException("Not match any format");
        }
        return dstFormat;
    }

    /**
     * Maps the MediaCodec planar and semi-planar colour formats to I420 and NV12. Any other colour
     * format throws.
     */
    public static int toLibYuvPlanarFormat(int outformat) {
        int dstFormat;
        switch (outformat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar -> dstFormat = LibYUV.FOURCC_I420;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar -> dstFormat = LibYUV.FOURCC_NV12;
            default -> throw new IllegalArgumentException("Not match any format");
        }
        return dstFormat;
    }

    /**
     * Source frame format for convert to system MediaCodec
     * Support NV12/NV21/YV12/I420
     *
     * @param format FourCC
     * @param width  width
     * @param height height
     */
    public void setSource(int format, int width, int height) {
        srcFormat = format;
        srcWidth = width;
        srcHeight = height;
    }

    /**
     * Target frame format for system MediaCodec input buffer
     * Support NV12/NV21/I420
     *
     * @param format FourCC
     * @param width  width
     * @param height height
     */
    public void setTarget(int format, int width, int height) {
        dstFormat = format;
        dstWidth = width;
        dstHeight = height;
    }

    /**
     * Convert to input buffer
     *
     * @param data     source data
     * @param dst      MediaCodec native buffer, be input or output
     * @param rotation frame rotation by CW
     * @return the dst buffer
     */
    public ByteBuffer convertFrame(ByteBuffer data, ByteBuffer dst, int rotation) {
        // Convert any supported format to I420
        ByteBuffer tmp = toI420(data, srcFormat, srcWidth, srcHeight);
        int swidth = srcWidth, sheight = srcHeight;
        // Rotate
        if ((swidth > sheight && dstWidth < dstHeight)
            || (swidth < sheight && dstWidth > dstHeight)) {
            ByteBuffer rotate = ensureBuffer(rotateBuffer);
            rotateBuffer = rotate;
            // The destination dimensions are passed swapped, so the rotated frame is sheight wide
            // and swidth tall.
            LibYUV.I420Rotate(tmp, swidth, sheight, 0, rotate, sheight, swidth, 0, rotation);
            tmp = rotateBuffer;
            // For rotate, swidth <-> sheight
            int temp = swidth;
            swidth = sheight;
            sheight = temp;
        }
        // Scale
        if (swidth != dstWidth || sheight != dstHeight) {
            ByteBuffer scale = ensureBuffer(scaleBuffer);
            scaleBuffer = scale;
            LibYUV.scaleI420(tmp, swidth, sheight, scale, dstWidth, dstHeight);
            tmp = scaleBuffer;
            swidth = dstWidth;
            sheight = dstHeight;
        }
        // The returned buffer is dst itself, with its limit at the target frame size and its
        // position at zero.
        return convertToBuffer(tmp, dst, dstFormat, swidth, sheight);
    }
}
