/*
 * Keeps the boxes in the order addBox received them and paints them in that order. On entering,
 * and only when slideIn was set, each box gets a 300 ms effect whose edge flag alternates with the
 * box's index.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A scene of text boxes, which may slide in from the sides as the scene is entered. */
public abstract class SceneBase extends Scene {
    protected final Vector boxes = new Vector();
    private final boolean slideIn;

    public SceneBase(int softKeys, boolean slideIn) {
        this.softKeys = softKeys;
        this.slideIn = slideIn;
    }

    public final void addBox(TextBox box, int y) {
        // Only y is set here; the caller places x.
        box.bounds.y = (short) y;
        boxes.addElement(box);
    }

    public void resetState() {
        boxes.removeAllElements();
    }

    public void onEnter() {
        // Because slideIn is in the loop condition, no effect is attached when it is false.
        for (int i = 0; slideIn && i < boxes.size(); i++) {
            SceneManager.attachEffect((Layer) boxes.elementAt(i), 0x10 | (i & 1), 300, 0);
        }
    }

    public void onExit() {
    }

    public void onUpdate() {
    }

    public boolean handleInput(int keyFlags, int digit) {
        return false;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < boxes.size(); i++) {
            ((Layer) boxes.elementAt(i)).paint(g);
        }
    }
}
