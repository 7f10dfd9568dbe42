/*
 * Holds one string and its font, and sizes its bounds to the string's width and the font's line
 * height; paint draws the text at the bounds' corner, clipped to the viewport.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

/** A line of text, sized to it. */
public final class TextBox extends Layer {
    private final Transition font;
    private final String text;

    public TextBox(Transition font, String text) {
        this.font = font;
        this.text = text;
        bounds.width = font.textWidth(text);
        bounds.height = (short) font.lineHeight();
    }

    public final void paint(Graphics g) {
        font.drawText(g, text, bounds.x, bounds.y, GameScreen.viewport);
    }
}
