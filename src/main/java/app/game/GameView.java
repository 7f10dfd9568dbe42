/*
 * Full-screen canvas that turns LCDUI callbacks into entries in GameScreen's event queue and hands
 * painting to the current screen. Key events are queued as actions 1 and 2 with the key code, and
 * pointer events as 3 and 4 with x and y packed into one int. Hide and show notifications pause
 * and resume the game, or only adjust pauseDepth when no screen is set.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Custom LCDUI GameCanvas: forward key events to the abstract GameScreen,
 * handle show/hide lifecycle notifications for pause/resume.
 */
public final class GameView extends GameCanvas {
    GameView() {
        super(false);
        this.setFullScreenMode(true);
        GameScreen.screenWidth = 176;
        GameScreen.screenHeight = 208;
    }

    public final void paint(Graphics g) {
        // Requires GameScreen.current to be set before the first paint.
        GameScreen.current.paintFrame(g);
    }

    private static void queue(int code, int action) {
        // Once 32 events are waiting, further ones are dropped until processEvents empties the
        // queue.
        if (GameScreen.getEventCount() < 32) {
            GameScreen.getKeyCodes()[GameScreen.getEventCount()] = code;
            GameScreen.getKeyActions()[GameScreen.getEventCount()] = action;
            GameScreen.nextEvent();
        }
    }

    public final void keyPressed(int keyCode) {
        queue(keyCode, 1);
    }

    public final void keyReleased(int keyCode) {
        queue(keyCode, 2);
    }

    public final void pointerPressed(int x, int y) {
        // Puts x in the upper 16 bits and y in the lower 16, which GameScreen unpacks with >>16
        // and &65535; this holds only while y is below 65536.
        queue(x << 16 | y, 3);
    }

    public final void pointerReleased(int x, int y) {
        queue(x << 16 | y, 4);
    }

    protected final void hideNotify() {
        if (GameScreen.current != null) {
            GameScreen.pauseGame();
        } else {
            GameScreen.pauseDepth--;
        }
        super.hideNotify();
    }

    protected final void showNotify() {
        super.showNotify();
        if (GameScreen.current != null) {
            GameScreen.resumeGame();
        } else {
            GameScreen.pauseDepth++;
        }
    }
}
