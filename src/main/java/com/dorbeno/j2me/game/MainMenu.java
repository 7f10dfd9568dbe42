/*
 * Builds five centred text boxes, 20 pixels apart from y 96, and slides them in. Up and down move
 * the selection, wrapping at either end. A choose key reports the selected index to the manager,
 * and paint outlines that item over the splash.
 */
package com.dorbeno.j2me.game;

import app.game.GameScreen;
import app.game.Layer;
import app.game.SceneBase;
import app.game.SceneEvent;
import app.game.SceneManager;
import app.game.Text;
import app.game.TextBox;

import javax.microedition.lcdui.Graphics;

/** The main menu: up and down move, 5, fire or the left soft key choose. */
final class MainMenu extends SceneBase {
    private int selected = 0;

    MainMenu() {
        super(2, true);
    }

    /** Lays the items out anew, in the current language and sound level, and slides them in. */
    public void onEnter() {
        // Clears the old boxes, so re-entering after a sound or language change does not stack
        // duplicates.
        resetState();
        for (int item = 0; item < 5; item++) {
            TextBox box = new TextBox(SceneManager.boldFont,
                    Text.get(item < 2 ? 10 + item : item == 2 ? 12 + MenuScreen.soundLevel() : 12 + item));
            box.bounds.x = (short) ((GameScreen.screenWidth - box.bounds.width) / 2);
            addBox(box, 96 + item * 20);
        }
        super.onEnter();
    }

    public boolean handleInput(int keyFlags, int digit) {
        if ((keyFlags & 1) != 0) {
            // Adding 4 modulo 5 steps back with a wrap, so 0 goes to 4.
            selected = (selected + 4) % 5;
        }
        if ((keyFlags & 8) != 0) {
            selected = (selected + 1) % 5;
        }
        // 528 holds bits 16 and 512, either of which chooses.
        if ((keyFlags & 528) != 0) {
            manager.onSceneEvent(this, new SceneEvent(selected));
        }
        return true;
    }

    /** The items over the splash logo. */
    public void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (manager.splashImage != null) {
            g.drawImage(manager.splashImage, GameScreen.screenWidth / 2, 8, Graphics.TOP | Graphics.HCENTER);
        }
        super.paint(g);
        // Relies on onEnter having filled the boxes before the first paint.
        Layer box = (Layer) boxes.elementAt(selected);
        g.setColor(0xC67000);
        // The outline starts 4 pixels left of the text and 1 pixel above it.
        g.drawRect(box.bounds.x - 4, box.bounds.y - 1, box.bounds.width + 7, box.bounds.height + 1);
    }
}
