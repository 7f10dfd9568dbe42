package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * A Layer that draws one frame of a frame set, clipped to the current viewport.
 */
public final class FrameDrawable extends Layer {
    /**
     * Index into frameSet; it can be changed after construction, but the size stays that of the
     * first frame.
     */
    public int frame = 0;
    private FrameSet frameSet;
    /**
     * Shared scratch array, so paint must not be called from two threads at once.
     */
    private static int[] clip = new int[4];

    public FrameDrawable(FrameSet fs, int frameIdx) {
        this.frameSet = fs;
        this.frame = frameIdx;
        this.bounds.width = fs.width(frameIdx);
        this.bounds.height = fs.height(frameIdx);
    }

    /**
     * Copies the viewport at draw time so any pushClip in effect applies to this frame.
     */
    public final void paint(Graphics g) {
        clip[0] = GameScreen.viewport.x;
        clip[1] = GameScreen.viewport.y;
        clip[2] = GameScreen.viewport.width;
        clip[3] = GameScreen.viewport.height;
        frameSet.drawFrame(g, this.frame, this.bounds.x, this.bounds.y, clip);
    }
}
