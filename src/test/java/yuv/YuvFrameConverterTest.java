/*
 * Converts a 4x2 frame with distinct chroma samples between pairs of source and target layouts and
 * compares the output bytes with the expected arrangement; a second test checks how camera and
 * codec format constants map to LibYUV fourcc codes.
 */
package yuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import com.cylara.acsdk.libyuv.LibYUV;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YuvFrameConverterTest {
    // A 4x2 frame: 8 luma bytes, then 2 U and 2 V samples.
    private static final byte[] Y = {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Sets source and target before converting. The source holds 12 bytes, 8 luma plus a 2-byte U
     * and a 2-byte V plane, and is flipped so it reads from position 0. Only the returned buffer's
     * remaining bytes are copied, so the asserts also require exactly 12 of the 16 allocated bytes
     * to show.
     */
    private static byte[] convert(int srcFormat, byte[] chroma, int dstFormat) {
        YuvFrameConverter converter = new YuvFrameConverter();
        converter.setSource(srcFormat, 4, 2);
        converter.setTarget(dstFormat, 4, 2);
        ByteBuffer src = ByteBuffer.allocateDirect(12);
        src.put(Y).put(chroma).flip();
        ByteBuffer out = converter.convertFrame(src, ByteBuffer.allocateDirect(16), 0);
        byte[] bytes = new byte[out.remaining()];
        out.get(bytes);
        return bytes;
    }

    /**
     * Builds an expected frame: the shared luma, then the 4 chroma bytes in the order given.
     */
    private static byte[] frame(byte... chroma) {
        byte[] f = new byte[12];
        System.arraycopy(Y, 0, f, 0, 8);
        System.arraycopy(chroma, 0, f, 8, 4);
        return f;
    }

    /** U0=20 U1=21, V0=30 V1=31 in each source layout; the codec gets the target layout. */
    @Test
    public void conversionFollowsSourceAndTargetFormat() {
        // I420 stores the U plane then V, and YV12 stores V then U; NV12 interleaves U,V pairs and
        // NV21 V,U pairs, so U0=20,V0=30 starts NV12 chroma as 20,30.
        byte[] i420 = frame((byte) 20, (byte) 21, (byte) 30, (byte) 31);
        byte[] nv12 = frame((byte) 20, (byte) 30, (byte) 21, (byte) 31);
        byte[] nv21 = frame((byte) 30, (byte) 20, (byte) 31, (byte) 21);
        byte[] yv12Chroma = {30, 31, 20, 21};

        assertArrayEquals(i420, convert(LibYUV.FOURCC_YV12, yv12Chroma, LibYUV.FOURCC_I420));
        assertArrayEquals(nv12, convert(LibYUV.FOURCC_NV21, new byte[] {30, 20, 31, 21}, LibYUV.FOURCC_NV12));
        assertArrayEquals(nv21, convert(LibYUV.FOURCC_NV12, new byte[] {20, 30, 21, 31}, LibYUV.FOURCC_NV21));
        assertArrayEquals(frame(yv12Chroma), convert(LibYUV.FOURCC_I420, new byte[] {20, 21, 30, 31}, LibYUV.FOURCC_YV12));
    }

    @Test
    public void formatMapping() {
        assertEquals(LibYUV.FOURCC_NV21, YuvFrameConverter.toLibYuvFormat(ImageFormat.NV21));
        assertEquals(LibYUV.FOURCC_YV12, YuvFrameConverter.toLibYuvFormat(ImageFormat.YV12));
        assertEquals(LibYUV.FOURCC_I420, YuvFrameConverter.toLibYuvPlanarFormat(
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
        assertEquals(LibYUV.FOURCC_NV12, YuvFrameConverter.toLibYuvPlanarFormat(
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
        // JPEG and codec color format 0 have no mapping and must throw.
        assertThrows(IllegalArgumentException.class, () -> YuvFrameConverter.toLibYuvFormat(ImageFormat.JPEG));
        assertThrows(IllegalArgumentException.class, () -> YuvFrameConverter.toLibYuvPlanarFormat(0));
    }
}
