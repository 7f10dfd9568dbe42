package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Custom LCDUI GameCanvas: forward key events to the abstract GameScreen,
 * handle show/hide lifecycle notifications for pause/resume.
 */
public final class GameView extends GameCanvas {
    GameView() {
        // false keeps the standard keyPressed and keyReleased callbacks active so events reach the
        // queue.
        super(false);
        this.setFullScreenMode(true);
        GameScreen.screenWidth = 176;
        GameScreen.screenHeight = 208;
    }

    public final void paint(Graphics g) {
        GameScreen.current.paintFrame(g);
    }

    public final void keyPressed(int keyCode) {
        // Events beyond 32 that arrive before the next processEvents are silently dropped.
        if (GameScreen.getEventCount() < 32) {
            GameScreen.getKeyCodes()[GameScreen.getEventCount()] = keyCode;
            GameScreen.getKeyActions()[GameScreen.getEventCount()] = 1;
            GameScreen.nextEvent();
        }
    }

    public final void keyReleased(int keyCode) {
        if (GameScreen.getEventCount() < 32) {
            GameScreen.getKeyCodes()[GameScreen.getEventCount()] = keyCode;
            GameScreen.getKeyActions()[GameScreen.getEventCount()] = 2;
            GameScreen.nextEvent();
        }
    }

    protected final void hideNotify() {
        if (GameScreen.current != null) {
            GameScreen.pauseGame();
        } else {
            // Keeps pauseDepth balanced even when no screen is set yet.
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
