package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** Frames cut from the image of an ImageLoader, each a rectangle of it. */
public final class FrameSet {
    /** Set when drawing changed the Graphics clip, so that full-screen drawing resets it. */
    public static boolean clipDirty = false;
    /**
     * Each frame takes four shorts of rects.
     */
    public final int frameCount;
    private final ImageLoader source;
    /** x, y, width and height of each frame in the image. */
    private final short[] rects;

    FrameSet(ImageLoader source, short[] rects) {
        this.source = source;
        this.rects = rects;
        frameCount = rects.length / 4;
    }

    /**
     * frame must be below frameCount.
     */
    public final short width(int frame) {
        return rects[frame * 4 + 2];
    }

    public final short height(int frame) {
        return rects[frame * 4 + 3];
    }

    /** Draws nothing while the image is not loaded. */
    public final void draw(Graphics g, int frame, int x, int y) {
        // image is null before load(), after release() and when the image failed to load.
        if (source.image != null) {
            g.drawRegion(source.image, rects[frame * 4], rects[frame * 4 + 1], width(frame), height(frame),
                    Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the frame clipped to clip: x, y, width and height. */
    public final void drawFrame(Graphics g, int frame, int x, int y, int[] clip) {
        // clipDirty tells later full-screen drawing that the clip was narrowed here.
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        clipDirty = true;
        draw(g, frame, x, y);
    }
}
