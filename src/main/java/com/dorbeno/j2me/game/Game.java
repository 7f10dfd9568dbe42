package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import app.game.MatrixUtil;
import app.game.Scene;
import app.game.SceneEvent;
import app.game.SceneManager;
import app.game.SoundPlayer;
import app.game.Transition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** The gameplay screen: a tournament of three fishing rounds, then the weigh-in. */
public final class Game extends SceneManager {
    public static final class Config {
        /** 0 while no game runs, 1 for a tournament. */
        public int mode;
    }

    public static final Config config = new Config();
    /** 0 to 2 are the rounds fished, 3 is the weigh-in. */
    static int round = 0;
    private final FishingScene fishing = new FishingScene();
    private final WeighInScreen weighIn = new WeighInScreen();

    public Game() {
        ready = true;
    }

    public static void play() {
        SoundPlayer.requestPlay(0, 5, true);
    }

    /** Starts a three-round tournament, unless one was just loaded to carry on. */
    public void newGame() {
        // Mode 0 means no tournament was loaded.
        if (config.mode == 0) {
            round = 0;
            // A fresh array zeroes every catch, which Weigher.prepare takes as not rolled yet.
            Dice.rounds = new int[4][3];
        }
    }

    /** Loads the cast's path and enters the tournament's round, with the busy bar shown meanwhile. */
    public void startGame() {
        // busy is set before the repaint so the busy bar is on screen while the path loads.
        Application.busy = true;
        repaintNow();
        MatrixUtil.loadFrames("/cast.bin", 4, 3);
        // Round 3 goes straight to the weigh-in, as when a save was made after the last round.
        changeScene(round < 3 ? fishing : weighIn);
        Application.busy = false;
    }

    /** Stands still while the pause menu shows. */
    public void tick() {
        if (!menuVisible) {
            update();
        }
    }

    public void stop() {
        // Clears mode so the next newGame starts afresh.
        config.mode = 0;
    }

    /** The round's scene was left with the right soft key. */
    public void onReady() {
        GameApp.resetGame();
    }

    public void onSceneEntered(Scene scene) {
        softKeyMask = scene.softKeys;
    }

    /** A landed fish is the player's catch for the round; the tournament is saved and goes on. */
    public void onSceneEvent(Scene scene, SceneEvent event) {
        // round moves on before the save, so a continue resumes at the next round.
        Dice.rounds[0][round++] = event.value;
        GameApp.saveGame(0);
        changeScene(round < 3 ? fishing : weighIn);
    }

    public static void load(DataInputStream in) throws IOException {
        config.mode = in.readInt();
        round = in.readInt();
        // 12 is 4 anglers times 3 rounds, row by row. load and save must keep this count and
        // order.
        for (int i = 0; i < 12; i++) {
            Dice.rounds[i / 3][i % 3] = in.readInt();
        }
    }

    public static void save(DataOutputStream out) throws IOException {
        out.writeInt(config.mode);
        out.writeInt(round);
        for (int i = 0; i < 12; i++) {
            out.writeInt(Dice.rounds[i / 3][i % 3]);
        }
    }

    /** Draws text centred across the screen. */
    public static void drawHint(Graphics g, Transition font, String text, int y) {
        // For example, a 60-pixel text on a 176-pixel screen starts at x 58.
        font.drawText(g, text, (screenWidth - font.textWidth(text)) / 2, y, viewport);
    }
}
