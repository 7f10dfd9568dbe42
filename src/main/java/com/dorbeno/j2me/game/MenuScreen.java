package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import app.game.DialogScene;
import app.game.ImageLoader;
import app.game.Scene;
import app.game.SceneEvent;
import app.game.SceneManager;
import app.game.SoundPlayer;
import app.game.Text;
import app.game.Transition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

/**
 * The menu screen: the splash, the main menu at the root of its stack, the exit question and the
 * tournament's final scene. It creates the fonts that every screen draws text with.
 */
public final class MenuScreen extends SceneManager {
    /** Sound on; its level is SoundPlayer's requested volume. */
    public static boolean soundOn = true;
    /** Tells the player's place once the weigh-in is over. */
    public static DialogScene finalScene;
    private final MainMenu mainMenu;
    private int splashTime = 0;

    public MenuScreen() {
        // The fonts are static and shared by every screen, so this screen must be built before
        // others draw text.
        boldFont = new Transition(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        plainFont = new Transition(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Loaded now, because the labels are drawn from the first frame.
        softKeyLabels = new ImageLoader("/labels.is.anim", true, false).frameSet("labels");
        // Static so that Weigher can set its message.
        finalScene = new DialogScene();
        mainMenu = new MainMenu();
    }

    public static void loadOptions(DataInputStream in) throws IOException {
        soundOn = in.readBoolean();
        SoundPlayer.setRequestedVolume(0, in.readInt());
    }

    public static void saveOptions(DataOutputStream out) throws IOException {
        out.writeBoolean(soundOn);
        out.writeInt(SoundPlayer.requestedVolume);
    }

    /** 0 off, 1 low, 2 high. */
    static int soundLevel() {
        // The menu sets 50 for low and 100 for high, which matches the 100 threshold.
        return !soundOn ? 0 : SoundPlayer.requestedVolume < 100 ? 1 : 2;
    }

    /** Before the menu starts: the splash shows for two seconds. */
    public void tick() {
        // Counts frame time, so the splash lasts just over 2000 ms of frames.
        if ((splashTime += Application.deltaTime) > 2000) {
            GameApp.changeState(1);
        }
    }

    /** The scene entered before the menu started becomes ready for keys. */
    public void start() {
        addTimer(1, 300);
    }

    /** The menu's music stops with it. */
    public void stop() {
        SoundPlayer.cancelPending(0);
    }

    public void onReady() {
        changeScene(mainMenu);
        Application.instance.playScreenMusic();
    }

    public void onSceneEntered(Scene scene) {
        softKeyMask = scene.softKeys;
    }

    /** The main menu's items: new game, continue, sound, language and exit. */
    public void onSceneEvent(Scene scene, SceneEvent event) {
        switch (event.value) {
        case 1:
            // Slot 0 is the one Game.onSceneEvent saves to.
            GameApp.loadGame(0);
            // Continue goes on as a new game would, with the loaded tournament.
        case 0:
            GameApp.changeState(2);
            break;
        case 2:
            // Cycles off, low, high, off, with volumes 0, 50 and 100.
            int level = (soundLevel() + 1) % 3;
            soundOn = level != 0;
            SoundPlayer.setRequestedVolume(0, level * 50);
            SoundPlayer.setEnabled(soundOn);
            Application.instance.playScreenMusic();
            // Rebuilds the items so the sound label shows the new level, and slides them in again.
            mainMenu.onEnter();
            break;
        case 3:
            // Wraps back to the first language after the last.
            Text.locale = (Text.locale + 1) % Text.languages;
            mainMenu.onEnter();
            break;
        case 4:
            showMessage(Text.get(17), 4, 1, true);
            break;
        }
    }

    /** Event 4 is the exit question's answer: yes. */
    public void onStateChange(int event) {
        if (event == 4) {
            Application.instance.destroyApp(true);
        } else {
            // Other events go on to SceneManager's handling.
            super.onStateChange(event);
        }
    }
}
