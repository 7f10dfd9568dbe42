package app.game;

import javax.microedition.lcdui.Graphics;

/** A scene as its SceneManager drives it: reset, entered, updated, given keys, painted and left. */
public abstract class Scene {
    /** The screen showing the scene; null while it is not on a stack. */
    public SceneManager manager;
    /** The screen's softKeyMask while the scene is current: 2 lets the left soft key act, 1 makes the right one go back. */
    public int softKeys;

    /**
     * SceneBase drops its boxes here. MainMenu calls it before rebuilding them, so entering again
     * does not add them twice.
     */
    public abstract void resetState();

    public abstract void onEnter();

    /**
     * Runs when the scene is left, as FishingScene does to release its image.
     */
    public abstract void onExit();

    /** Runs every frame the scene is current. */
    public abstract void onUpdate();

    /** Takes a key press: the key flags and the digit pressed, or -1. */
    public abstract boolean handleInput(int keyFlags, int digit);

    public abstract void paint(Graphics g);
}
