// Stand-in for android.graphics.Movie's native GIF decoder, which Robolectric lacks: the JDK's GIF reader gives the frames and their delays; a frame is drawn as a bitmap.
package com.zallevan.client.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Movie.class)
public class ShadowMovie {

    private final List<Bitmap> frames = new ArrayList<>();
    /** Time at which each frame ends, in ms from the start. */
    private final List<Integer> ends = new ArrayList<>();
    private int width;
    private int height;
    private int time;

    /** Like the native decoder: a Movie for a readable GIF, otherwise null. */
    @Implementation
    protected static Movie decodeStream(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(is));
            // The handle 1 is a fixed value rather than a native movie as the platform's
            // decodeStream makes, so the frames, size and time are held only in this shadow.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ((ShadowMovie) Shadow.extract(movie)).read(reader);
            return movie;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Composes each frame at its place over the ones before, clearing it afterwards when its disposal says so. */
    private void read(ImageReader reader) throws IOException {
        IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata()
                .getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
        width = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
        height = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
        BufferedImage composed = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int end = 0;
        for (int i = 0, count = reader.getNumImages(true); i < count; i++) {
            BufferedImage image = reader.read(i);
            IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
            IIOMetadataNode place = child(meta, "ImageDescriptor");
            IIOMetadataNode control = child(meta, "GraphicControlExtension");
            int left = Integer.parseInt(place.getAttribute("imageLeftPosition"));
            int top = Integer.parseInt(place.getAttribute("imageTopPosition"));
            Graphics2D g = composed.createGraphics();
            g.drawImage(image, left, top, null);
            frames.add(Bitmap.createBitmap(composed.getRGB(0, 0, width, height, null, 0, width), width, height,
                    Bitmap.Config.ARGB_8888));
            end += control == null ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;
            ends.add(end);
            if (control != null && "restoreToBackgroundColor".equals(control.getAttribute("disposalMethod"))) {
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(left, top, image.getWidth(), image.getHeight());
            }
            g.dispose();
        }
    }

    private static IIOMetadataNode child(IIOMetadataNode node, String name) {
        return node.getElementsByTagName(name).getLength() == 0 ? null
                : (IIOMetadataNode) node.getElementsByTagName(name).item(0);
    }

    private int frameAt(int t) {
        for (int i = 0; i < ends.size(); i++) {
            if (t < ends.get(i)) {
                return i;
            }
        }
        return ends.size() - 1;
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return ends.get(ends.size() - 1);
    }

    /** True when the frame to show changed. */
    @Implementation
    protected boolean setTime(int t) {
        int before = frameAt(time);
        time = t;
        return frameAt(t) != before;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        canvas.drawBitmap(frames.get(frameAt(time)), x, y, paint);
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }
}
