package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A font: either the device's, drawn in black, or a bitmap font of one frame a digit. */
public final class Transition {
    /**
     * With a digit frame set this font is unused.
     */
    private Font font;
    private FrameSet digits;

    public Transition(Font font) {
        this.font = font;
    }

    /** Frame i of the set is the digit i. */
    public Transition(ImageLoader images, String frameSetName) {
        digits = images.frameSet(frameSetName);
    }

    public final short textWidth(String s) {
        if (digits == null) {
            return (short) font.stringWidth(s);
        }
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            // With the bitmap font only '0' to '9' may appear, since any other character gives a
            // frame index out of range.
            width += digits.width(s.charAt(i) - '0');
        }
        return (short) width;
    }

    public final int lineHeight() {
        // Every digit is taken to be as tall as frame 0.
        return digits == null ? font.getHeight() : digits.height(0);
    }

    /** Draws s with its top left corner at (x, y), clipped to clip. */
    public final void drawText(Graphics g, String s, int x, int y, Rect clip) {
        g.setClip(clip.x, clip.y, clip.width, clip.height);
        // The clip is narrowed here, so full-screen drawing must reset it.
        FrameSet.clipDirty = true;
        if (digits == null) {
            // The device font is always drawn in black.
            g.setColor(0);
            g.setFont(font);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            int frame = s.charAt(i) - '0';
            digits.draw(g, frame, x, y);
            x += digits.width(frame);
        }
    }
}
