/*
 * Plays one session of the game through its canvas, with the tests run in name order because each
 * one starts where the previous one left off. The game is launched once, and keys, taps, the
 * reflective reads of private fields and the waits all go through Host. The tests cover a new
 * tournament and its saves, the weigh-in ranking, taps against drags, and pausing and resuming the
 * music, then check the dice on their own.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.sys.Application;

import app.game.GameScreen;
import app.game.SceneManager;
import app.game.SoundPlayer;
import app.game.Text;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One session: a whole tournament, then taps and a pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * The watcher thread writes this flag and the test thread reads it, hence volatile.
     */
    private static volatile boolean busyShown = false;

    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
    }

    @Test
    public void test1NewGameShowsTheBusyBarWhileItLoads() {
        // Until a fishing scene is current and loading has finished, this records whether the busy
        // bar showed at any point.
        Thread watcher = new Thread(() -> {
            while (!(SceneManager.currentScene instanceof FishingScene) || Application.busy) {
                busyShown |= Application.busyShown;
                Host.pause(1);
            }
        });
        watcher.start();
        Host.press(53);
        // The test also waits for the watcher to end, so busyShown is final before it is read.
        Host.waitFor(() -> GameApp.state == 2 && !watcher.isAlive());
        assertTrue(busyShown);
        assertTrue(SceneManager.currentScene instanceof FishingScene);
        assertEquals(0, Game.round);
    }

    @Test
    public void test2ThreeRoundsThenTheWeighInAndTheFinalScene() throws Exception {
        for (int round = 0; round < 3; round++) {
            final int fished = round;
            Host.pressFiveUntil(() -> Game.round > fished);
            int fish = Dice.rounds[0][round];
            assertTrue(fish >= 16 && fish <= 96);
            // The player's catch is wiped and then reloaded from save slot 0, proving each round
            // was saved as it ended.
            int[] caught = Dice.rounds[0].clone();
            Dice.rounds[0] = new int[3];
            GameApp.loadGame(0);
            assertArrayEquals(caught, Dice.rounds[0]);
            if (round == 1) {
                // The rivals' first two rounds weigh little, so that the weigh-in is quick; the
                // third is rolled as the weigh-in opens.
                for (int rival = 1; rival < 4; rival++) {
                    Dice.rounds[rival] = new int[] {rival, rival, 0};
                }
            }
        }
        Host.waitFor(() -> SceneManager.currentScene instanceof WeighInScreen);
        Object weighIn = SceneManager.currentScene;
        // These are the weigh-in's own arrays, so the lambdas below see them change as the game
        // updates them.
        int[] weights = (int[]) Host.field(weighIn, "weights");
        int[] targets = (int[]) Host.field(weighIn, "targets");
        int[] order = (int[]) Host.field(weighIn, "order");
        int[] total = new int[4];
        for (int round = 0; round < 3; round++) {
            // The player's weight grows by exactly the fish landed in each round.
            Host.pressFiveUntil(() -> targets[0] > total[0] && weights[0] == targets[0]);
            total[0] += Dice.rounds[0][round];
            assertEquals(total[0], weights[0]);
        }
        Host.pressFiveUntil(() -> SceneManager.currentScene == MenuScreen.finalScene);
        for (int rival = 1; rival < 4; rival++) {
            // Each rival's weight is rival + rival + the third-round roll, for example 2 + 2 +
            // roll for rival 2.
            assertEquals(2 * rival + Dice.rounds[rival][2], weights[rival]);
        }
        for (int rank = 0; rank < 3; rank++) {
            assertTrue(weights[order[rank]] >= weights[order[rank + 1]]);
        }
        // order lists players from heaviest down; the player's position in it selects the final
        // line, text 20 + place.
        int place = 0;
        while (order[place] != 0) {
            place++;
        }
        Vector lines = (Vector) Host.field(MenuScreen.finalScene, "lines");
        assertEquals(Text.get(20 + place), lines.elementAt(0));

        Host.waitFor(() -> SceneManager.state == 1);
        Host.press(53);
        Host.waitFor(() -> GameApp.state == 1 && SceneManager.currentScene instanceof MainMenu);
    }

    @Test
    public void test3ATapActsAsFiveButNotOnTheSoftKeysNorAsADrag() {
        Host.waitFor(() -> SceneManager.state == 1);
        Host.press(56);
        Host.press(56);
        Host.press(56);
        // A tap near the bottom edge hits the soft-key area, and a 7-pixel drag is not a tap, so
        // neither moves the language; a 1-pixel slip still counts as a tap on the selected item.
        Host.canvas().pointerPressed(88, 200);
        Host.canvas().pointerReleased(88, 200);
        Host.canvas().pointerPressed(88, 100);
        Host.canvas().pointerReleased(95, 100);
        Host.pause(200);
        assertEquals(0, Text.locale);
        Host.canvas().pointerPressed(88, 100);
        Host.canvas().pointerReleased(89, 101);
        Host.waitFor(() -> Text.locale == 1);
        // The tap is released as well: 5 does not stay held.
        Host.pause(100);
        assertEquals(0, GameScreen.keyFlags & 16);
    }

    @Test
    public void test4PausingStopsTheMusicAndFiveOnThePauseMenuBringsItBack() {
        // Pausing must stop the track; resuming opens the pause menu with no music, where 8
        // changes nothing and only 5 closes it.
        Host.waitFor(() -> SoundPlayer.currentTrack == 0);
        GameApp app = (GameApp) Application.instance;
        app.pauseApp();
        assertEquals(-1, SoundPlayer.currentTrack);
        app.startApp();
        assertTrue(GameScreen.menuVisible);
        Host.press(56);
        Host.pause(200);
        assertTrue(GameScreen.menuVisible);
        assertEquals(-1, SoundPlayer.currentTrack);
        Host.press(53);
        assertFalse(GameScreen.menuVisible);
        Host.waitFor(() -> SoundPlayer.currentTrack == 0);
    }

    @Test
    public void test5DiceRollBothEndsAndTheWeighInRollsOnlyTheRoundsWithoutACatch() {
        boolean low = false;
        boolean high = false;
        // 300 rolls make it practically certain that both ends of the inclusive range appear.
        for (int i = 0; i < 300; i++) {
            int roll = Dice.range(0, 2);
            assertTrue(roll >= 0 && roll <= 2);
            low |= roll == 0;
            high |= roll == 2;
        }
        assertTrue(low && high);
        // Only the zero round is rolled, within 16 to 96; the rounds with a catch keep 40 and 7.
        int[] rounds = {40, 0, 7};
        Weigher.prepare(rounds, false);
        assertEquals(40, rounds[0]);
        assertEquals(7, rounds[2]);
        assertTrue(rounds[1] >= 16 && rounds[1] <= 96);
    }
}
