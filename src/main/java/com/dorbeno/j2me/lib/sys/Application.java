package com.dorbeno.j2me.lib.sys;

import app.game.GameScreen;
import app.game.SoundPlayer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: holds the running application and its display, and runs the frame loop on a
 * thread of its own. The loop initializes the game once, then every frame measures deltaTime,
 * drains the input queue, updates the game and applies the queued sound requests.
 */
public abstract class Application extends MIDlet implements Runnable {
    /** The running application; its class loads the resources. */
    public static Application instance;
    public static Display display;
    /** While set, screens draw the busy bar instead of their scene. */
    public static boolean busy = false;
    /** Set by the paint that drew the busy bar, cleared by one that did not. */
    public static boolean busyShown = false;
    /** Cleared on every key press. */
    public static boolean inputIdle = true;
    /** Milliseconds between the previous frame and this one. */
    public static int deltaTime = 0;
    /** Time of the previous frame, which the next deltaTime is measured from. */
    public static long startTime;
    public boolean suspended = false;
    /** Set once initialize has run. */
    public boolean loaded = false;
    private boolean running = true;

    protected Application() {
        // The statics are set here, so they hold from construction on.
        instance = this;
        display = Display.getDisplay(this);
    }

    /** Runs once on the loop's thread before the first frame. */
    public abstract void initialize();

    /** Runs once every frame. */
    public abstract void update();

    public abstract void pauseGame();

    public abstract void playScreenMusic();

    public final void startLoop() {
        new Thread(this).start();
    }

    public final void run() {
        // initialize runs on the loop's thread, not on the thread that started the MIDlet.
        initialize();
        // Set only after initialize returns.
        loaded = true;
        // destroyApp clears running, and the loop ends after the current frame.
        while (running) {
            long now = System.currentTimeMillis();
            deltaTime = (int) (now - startTime);
            startTime = now;
            // Input comes before update so this frame's keys act at once. Sound comes after so
            // requests made during update apply in the same frame.
            GameScreen.processEvents();
            update();
            SoundPlayer.applyPending();
            try {
                // Aims at 40 ms a frame, but always sleeps at least 5 ms. A 12 ms frame sleeps 28.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    /** Pauses the game, as when the canvas is hidden. */
    public final void pause() {
        pauseGame();
    }

    /** Undoes a pause once the pause menu is closed: the current screen's music comes back. */
    public final void resume() {
        playScreenMusic();
    }

    public final void refreshDisplay() {
        GameScreen.repaintNow();
    }

    /** Makes the next frame's deltaTime count from now, so that a slow step is not taken for a long frame. */
    public static void resetFrameTime() {
        startTime = System.currentTimeMillis();
    }

    public static void clearKeys() {
        GameScreen.resetInput();
    }

    /** Stopping a player can block for a while, which the next frame should not count. */
    public static void onSoundStopped() {
        resetFrameTime();
    }

    /** Shows the error code for a few seconds, then ends the MIDlet. */
    public final void fatalError(int code) {
        display.setCurrent(new Alert("Error", "Error " + code, null, AlertType.ERROR));
        try {
            // Blocks the calling thread for the three seconds the alert shows.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        destroyApp(true);
    }

    /** Ends the frame loop and the MIDlet. */
    public void destroyApp(boolean unconditional) {
        running = false;
        // notifyDestroyed does not call destroyApp back, so running is cleared here first.
        notifyDestroyed();
    }
}
