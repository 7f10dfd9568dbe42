package app.game;

import javax.microedition.lcdui.Graphics;

/** Something drawn in a rectangle of the screen, which effects can move. */
public abstract class Layer {
    /**
     * Effects move a layer by writing bounds.x and bounds.y directly.
     */
    public Rect bounds = new Rect(0, 0, 0, 0);

    public abstract void paint(Graphics g);
}
