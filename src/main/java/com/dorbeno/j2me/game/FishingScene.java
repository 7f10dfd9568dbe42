/*
 * Runs one round as a phase machine, going from AIM to CAST to REEL to LANDED. While aiming,
 * onUpdate swings the power gauge. A press of 5 fixes the reach, the bite time and the length of
 * line. During CAST, onUpdate walks the path frames by elapsed time, and place projects the
 * float's point onto the screen. Each press in REEL moves the float back toward the bank. A press
 * after landing reports the weight to the manager.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;

import app.game.FrameDrawable;
import app.game.GameScreen;
import app.game.ImageLoader;
import app.game.MatrixUtil;
import app.game.ProgressBar;
import app.game.Rect;
import app.game.SceneBase;
import app.game.SceneEvent;
import app.game.SceneManager;
import app.game.SoundPlayer;
import app.game.Text;

import javax.microedition.lcdui.Graphics;

/**
 * One fishing round: 5 casts at the power the gauge shows, the float flies along the cast's path,
 * a fish bites after a while, and presses of 5 reel it in. The path's first frame is the camera
 * on the bank; the float passes the positions of the others, further out the harder the cast.
 */
final class FishingScene extends SceneBase {
    private static final int AIM = 0;
    private static final int CAST = 1;
    private static final int REEL = 2;
    private static final int LANDED = 3;
    /** Below the horizon: the float shows only on the water. */
    private static final Rect WATER = new Rect(0, 104, 176, 104);
    /**
     * The image is loaded only in onEnter and released in onExit.
     */
    private final ImageLoader images = new ImageLoader("/fishing.is.anim", false, false);
    private final FrameDrawable floatLayer = new FrameDrawable(images.frameSet("float"), 0);
    private final ProgressBar lineBar = new ProgressBar(0);
    private final int[] position = new int[3];
    private final int[] projected = new int[4];
    private int phase;
    private int time;
    /** 16.16, from the gauge. */
    private int power;
    /** 16.16 factor of the path's depth that the cast reaches. */
    private int reach;
    private int biteTime;
    private int line;
    private int lineOut;
    private int weight;

    FishingScene() {
        super(1, false);
        lineBar.bounds = new Rect(4, 112, 8, 80);
    }

    public void onEnter() {
        images.load();
        Game.play();
        phase = AIM;
        time = 0;
        // Frame 0 of the path supplies the rows that the view matrix is built from.
        int[][] camera = MatrixUtil.frames[0];
        int[][] view = new int[4][4];
        int[][] projection = new int[4][4];
        MatrixUtil.setViewport(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        MatrixUtil.buildViewMatrix(view, camera[3], camera[0], camera[1], camera[2]);
        MatrixUtil.buildProjectionMatrix(projection, 65536, 100 << 16, 64 << 16,
                MathUtil.div(GameScreen.screenWidth, GameScreen.screenHeight));
        MatrixUtil.transformFrame(view, projection, camera[3]);
    }

    public void onExit() {
        images.release();
    }

    public void onUpdate() {
        time += Application.deltaTime;
        if (phase == AIM) {
            // A 2000 ms triangle wave: at time 1500, t is 1500 and the power is 500 * 65536 / 1000
            // = 32768, which is half.
            int t = time % 2000;
            power = (t < 1000 ? t : 2000 - t) * 65536 / 1000;
        } else if (phase == CAST) {
            int[][][] path = MatrixUtil.frames;
            int frame = 1;
            int t = time;
            // Subtracts frame durations from frame 1 on until t falls inside a frame; the walk
            // stops at the last frame, where from and to are the same point.
            while (frame < path.length - 1 && t >= MatrixUtil.frameDurations[frame]) {
                t -= MatrixUtil.frameDurations[frame++];
            }
            place(path[frame][3], path[MathUtil.min(frame + 1, path.length - 1)][3], t,
                    MatrixUtil.frameDurations[frame]);
            // The bite time counts from the cast, because handleInput reset time there.
            if (time >= biteTime) {
                phase = REEL;
                SoundPlayer.requestPlay(0, 3, true);
            }
        }
    }

    /** Puts the float step/steps of the way from one point of the path to another. */
    private void place(int[] from, int[] to, int step, int steps) {
        for (int i = 0; i < 3; i++) {
            // The long product keeps the 16.16 difference times the step from overflowing.
            position[i] = from[i] + (int) ((long) (to[i] - from[i]) * step / steps);
        }
        // Scales the depth by reach, so a weak cast lands nearer the bank.
        position[2] = MathUtil.mul(position[2], reach);
        // When projection fails, the float keeps its last place.
        if (MatrixUtil.projectPoint(projected, position)) {
            floatLayer.bounds.x = (short) ((projected[0] >> 16) - floatLayer.bounds.width / 2);
            floatLayer.bounds.y = (short) ((projected[1] >> 16) - floatLayer.bounds.height / 2);
        }
    }

    public boolean handleInput(int keyFlags, int digit) {
        // Only key bit 16 acts, but every key is consumed.
        if ((keyFlags & 16) == 0) {
            return true;
        }
        if (phase == AIM) {
            phase = CAST;
            time = 0;
            // 26214 is 0.4 in 16.16; full power adds 39321, which brings the reach to about 1.0.
            reach = 26214 + power * 3 / 5;
            biteTime = Dice.range(2000, 5000);
            // power >> 13 runs from 0 to 8, so 4 to 12 presses reel the fish in.
            lineOut = line = 4 + (power >> 13);
        } else if (phase == REEL) {
            int[][][] path = MatrixUtil.frames;
            // Runs the path back from its last frame to frame 1; each press moves the float
            // 1/lineOut of the way, and the last press reaches frame 1.
            place(path[path.length - 1][3], path[1][3], lineOut - --line, lineOut);
            if (line == 0) {
                phase = LANDED;
                weight = Dice.range(16, 96);
                SoundPlayer.requestPlay(0, 4, false);
            }
        } else if (phase == LANDED) {
            // The next press after landing reports the weight, which Game records for the round.
            manager.onSceneEvent(this, new SceneEvent(weight));
        }
        return true;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0x9CCFFF);
        g.fillRect(0, 0, GameScreen.screenWidth, WATER.y);
        g.setColor(0x1F5FA0);
        g.fillRect(WATER.x, WATER.y, WATER.width, WATER.height);
        if (phase == CAST || phase == REEL) {
            // Clipped to the water, so the float never shows over the sky.
            GameScreen.pushClip(WATER);
            floatLayer.paint(g);
            GameScreen.popClip();
        }
        if (phase == AIM) {
            GaugeRenderer.drawGauge(g, 160, 112, 10, 80, power, 0xFF0000, 0x00FF00);
        }
        if (phase == REEL) {
            // The bar shows the share of line still out.
            lineBar.value = line * lineBar.maxValue / lineOut;
            lineBar.setProgress(lineBar.maxValue);
            lineBar.paint(g);
        }
        // The top hint depends on the round and the lower one on the phase.
        Game.drawHint(g, SceneManager.boldFont, Text.get(243 + Game.round), 4);
        Game.drawHint(g, SceneManager.plainFont, Text.get(30 + phase), 40);
    }
}
