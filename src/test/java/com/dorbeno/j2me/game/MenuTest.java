/*
 * Walks the main menu as a player would, with the tests run in name order over one launched game.
 * choose tracks the menu cursor in selected, so every test must leave the cursor where selected
 * says it is. record reads back what the game saved, and tests that change the language or the
 * saved game set them back or leave the main menu for the next test.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.sys.Application;

import app.game.SceneManager;
import app.game.SoundPlayer;
import app.game.Text;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One session at the main menu, as a player goes through it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Mirrors the cursor on the five-item menu: each press of 8 moves it one down and wraps from 4
     * to 0.
     */
    private static int selected = 0;

    @BeforeClass
    public static void startGame() {
        Host.launch();
    }

    /** Moves down the menu to the item and presses 5. */
    private static void choose(int item) {
        while (selected != item) {
            Host.press(56);
            selected = (selected + 1) % 5;
        }
        Host.press(53);
    }

    /**
     * Each store is read from its first record.
     */
    private static DataInputStream record(String store) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        byte[] record = records.getRecord(1);
        records.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    @Test
    public void test1StartShowsTheSplashThenTheMainMenu() {
        // The splash: the logo, and no menu item slid in yet.
        Host.waitFor(() -> Application.instance.loaded);
        assertEquals(0, GameApp.state);
        // During the splash, row 30 shows the logo and row 102 is still empty; after the menu
        // appears, 300 ms lets the items slide in over row 102.
        assertTrue(Host.darkPixels(30) > 0);
        assertEquals(0, Host.darkPixels(102));
        Host.waitFor(() -> GameApp.state == 1 && SceneManager.state == 1);
        Host.pause(300);
        assertTrue(SceneManager.currentScene instanceof MainMenu);
        assertTrue(Host.darkPixels(102) > 0);
    }

    @Test
    public void test2SoundAndLanguageAreKeptForTheNextStart() throws Exception {
        choose(2);
        Host.waitFor(() -> !MenuScreen.soundOn);
        assertEquals(0, SoundPlayer.requestedVolume);
        choose(2);
        Host.waitFor(() -> MenuScreen.soundOn);
        assertEquals(50, SoundPlayer.requestedVolume);
        choose(3);
        Host.waitFor(() -> Text.locale == 1);
        assertEquals("Sprache: Deutsch", Text.get(15));

        // After saving, the in-memory options and locale are scrambled so that the restored values
        // can only have come from the record stores.
        GameApp.saveAll();
        MenuScreen.soundOn = false;
        SoundPlayer.setRequestedVolume(0, 100);
        MenuScreen.loadOptions(record("options"));
        assertTrue(MenuScreen.soundOn);
        assertEquals(50, SoundPlayer.requestedVolume);
        Text.locale = 0;
        Text.loadLocale(record("locale"));
        assertEquals(1, Text.locale);
        // The language is toggled back so that later tests read English strings.
        choose(3);
        Host.waitFor(() -> Text.locale == 0);
    }

    @Test
    public void test3ContinueCarriesOnTheSavedTournamentAndTheRightSoftKeyLeavesIt() throws Exception {
        // A saved tournament is written and memory is then reset, so Continue must restore round 2
        // and every player's rounds from the store.
        Game.config.mode = 1;
        Game.round = 2;
        Dice.rounds = new int[][] {{40, 50, 0}, {1, 2, 0}, {3, 4, 0}, {5, 6, 0}};
        GameApp.saveGame(0);
        Game.config.mode = 0;
        Game.round = 0;
        Dice.rounds = new int[4][3];

        choose(1);
        Host.waitFor(() -> GameApp.state == 2 && SceneManager.state == 1);
        assertEquals(2, Game.round);
        assertEquals(50, Dice.rounds[0][1]);
        assertEquals(6, Dice.rounds[3][1]);
        assertTrue(SceneManager.currentScene instanceof FishingScene);

        // The right soft key leaves the fishing scene for the main menu and resets the mode to 0.
        Host.press(-7);
        Host.waitFor(() -> GameApp.state == 1 && SceneManager.currentScene instanceof MainMenu);
        assertEquals(0, Game.config.mode);
    }

    @Test
    public void test4ExitIsAskedThenSavesAndEnds() throws Exception {
        Host.waitFor(() -> SceneManager.state == 1);
        choose(4);
        assertSame(SceneManager.menuScene, SceneManager.currentScene);
        // -7 declines the exit question, so the menu returns and the application keeps running.
        Host.press(-7);
        assertTrue(SceneManager.currentScene instanceof MainMenu);
        assertTrue((Boolean) Host.field(Application.instance, "running"));

        // Once the options store is deleted, its reappearance after the confirmed exit proves that
        // exiting saved it.
        RecordStore.deleteRecordStore("options");
        choose(4);
        Host.press(-6);
        Host.waitFor(() -> {
            try {
                return !(Boolean) Host.field(Application.instance, "running");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertNotNull(record("options"));
        assertFalse(SceneManager.currentScene == SceneManager.menuScene);
    }
}
