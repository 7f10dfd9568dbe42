/*
 * Runs the whole MIDlet: the constructor restores the saved locale, builds the menu screen and
 * starts the frame loop, and initialize() then finishes setup and creates the gameplay screen.
 * Each frame, update() sends work to the menu or the game according to the static state value.
 * changeState() stops the outgoing screen and starts the incoming one. Locale, options and each
 * save slot live in separate record stores, each read from record 1 and rewritten by deleting and
 * recreating the store. Every store access ends by setting slowFrameExpected so the stall check in
 * update() skips the next frame.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;

import app.game.GameScreen;
import app.game.Scene;
import app.game.SoundPlayer;
import app.game.Text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * MIDlet entry point and high-level game controller.
 *
 * <p>Owns the two top-level screens (one for menus, one for live gameplay),
 * drives the frame loop, swaps between them on state transitions, and
 * persists locale, options and saved games in record stores.</p>
 *
 * <p>Interesting methods beyond the MIDlet lifecycle:</p>
 * <ul>
 *   <li>{@link #initialize()} – loads audio, options and the menu, then
 *       constructs the gameplay screen.</li>
 *   <li>{@link #update()} – per-frame tick that dispatches to {@link MenuScreen}
 *       or {@link Game} depending on the current state, and pauses when the game
 *       is shown and more than two seconds passed since the previous frame.</li>
 *   <li>{@link #showOverlay(Scene)} / {@link #changeState(int)} – push menus
 *       and switch the active screen.</li>
 *   <li>{@link #loadGame(int)} / {@link #saveGame(int)} / {@link #saveAll()} –
 *       persistence to/from MIDP record stores.</li>
 * </ul>
 */
public class GameApp extends Application {
    // ── Top-level screens and state ───────────────────────────────────────────
    /** The actual gameplay screen; created at the end of {@link #initialize()}. */
    public static Game gameScreen = null;

    /** The menu / intro screen; always present. */
    private static MenuScreen menuScreen = null;

    /** Current high-level state: 0 before the menu starts, 1 menu, 2 in game. */
    public static int state = 0;

    /** Background music tracks played by SoundPlayer slot 0. */
    private static String[] musicTracks = {"/menu.mid", "/win.mid", "/lose.mid",
            "/bite_edit.mid", "/catch.mid", "/fishing2.mid", "/sailing.mid",
            "/shop.mid"};

    /** Sound effects loaded into SoundPlayer slot 1 (none used). */
    private static String[] effectFiles = new String[0];

    /** Wall-clock timestamp of the previous frame, used to detect stalls. */
    private long lastFrameTime = -1;

    // set after record-store access so the long frame that follows does not pause the game
    public static boolean slowFrameExpected = false;

    /**
     * Set by pauseGame and cleared by resumeGame; with the inherited suspended flag it makes
     * pauseGame stop playback only on the first call of a pause.
     */
    private static boolean paused = false;

    // ── Record-store helpers ──────────────────────────────────────────────────
    private static synchronized RecordStore openStore(String name) {
        // Opens with create-if-missing, so a store that was never written comes back empty rather
        // than failing; null means the open itself failed, and every caller checks for it.
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    private static synchronized void deleteStore(String name) {
        // Missing-store and other failures are ignored, so the save methods can always go on to
        // recreate the store from scratch.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {}

    }

    // ── Construction & initialisation ─────────────────────────────────────────
    public GameApp() {
        try {
            RecordStore store;
            // Restores the saved locale from record 1 before Text.load below runs. On first launch
            // the store is created empty, getRecord(1) throws, and the exception is swallowed so
            // startup continues.
            if ((store = openStore("locale")) != null) {
                ByteArrayInputStream input = null;
                DataInputStream data = null;

                try {
                    byte[] record = store.getRecord(1);
                    input = new ByteArrayInputStream(record);
                    Text.loadLocale(data = new DataInputStream(input));
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    // Either stream may still be null if getRecord failed; the resulting exception
                    // is swallowed here as well.
                    try {
                        input.close();
                        data.close();
                    } catch (Exception e) {
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        Text.load("/ml.bin");
        menuScreen = new MenuScreen();
        menuScreen.setBackColor(0xFFFFFF);
        // The menu is made current before the splash is loaded and the loop starts, so the first
        // frames are drawn by the menu screen.
        GameScreen.setScreen(menuScreen);
        menuScreen.loadSplash("/plr1logo.png");
        startTime = System.currentTimeMillis();
        MathUtil.init();
        GameScreen.updateScale(240, 320);
        // Starts the frame loop last, once the menu screen, splash, start time and math tables are
        // in place.
        startLoop();
    }


    // ── Bootstrap & update loop ───────────────────────────────────────────────
    public final void initialize() {
        // Each setup stage reports its own fatalError code: 2 for audio, 1 for the menu's first
        // scene and 3 for building the gameplay screen. A failure report therefore identifies the
        // stage.
        try {
            SoundPlayer.init(0, musicTracks);
            SoundPlayer.init(1, effectFiles);
            refreshDisplay();
        } catch (Exception e) {
            e.printStackTrace();
            fatalError(2);
        }

        try {
            RecordStore store;
            // Loads menu options from record 1 of the options store; as with the locale, a missing
            // or unreadable record is ignored.
            if ((store = openStore("options")) != null) {
                ByteArrayInputStream input = null;
                DataInputStream data = null;

                try {
                    byte[] record = store.getRecord(1);
                    input = new ByteArrayInputStream(record);
                    MenuScreen.loadOptions(data = new DataInputStream(input));
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        input.close();
                        data.close();
                    } catch (Exception e) {
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        try {
            menuScreen.popScene();
        } catch (Exception e) {
            e.printStackTrace();
            fatalError(1);
        }

        refreshDisplay();
        menuScreen.pruneTimers();

        try {
            // Built last, after sound and options are in place; until then gameScreen is null,
            // which pauseGame checks before resetting input.
            gameScreen = new Game();
        } catch (Exception e) {
            e.printStackTrace();
            fatalError(3);
        }
    }

    public void startApp() {
        // A start with no earlier pause does nothing here; resuming happens only after pauseGame
        // has set suspended.
        if (suspended) {
            this.resumeGame();
        }

    }

    public void pauseApp() {
        this.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        try {
            if (loaded) {
                SoundPlayer.stopPlayback();
                saveAll();
            }

            super.destroyApp(unconditional);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // ── Screen / state transitions ────────────────────────────────────────────
    public final void playScreenMusic() {
        // Does nothing when sound is off in the menu options. Otherwise the track depends on the
        // current screen, and the menu gets track 0 (/menu.mid) on slot 0.
        if (MenuScreen.soundOn) {
            if (GameScreen.current == gameScreen) {
                Game.play();
            } else if (GameScreen.current == menuScreen) {
                SoundPlayer.setEnabled(false);
                SoundPlayer.setEnabled(true);
                SoundPlayer.requestPlay(0, 0, true);
            }

        }
    }

    // stops both screens and returns to the menu
    public static void resetGame() {
        // Stops both screens directly, because changeState only stops the one that matches the
        // current state.
        gameScreen.stop();
        menuScreen.stop();
        changeState(1);
        menuScreen.onReady();
    }

    public static void showOverlay(Scene overlay) {
        // Switching to state 1 first makes the menu screen current and started, so the overlay
        // scene is pushed onto a running menu.
        changeState(1);
        menuScreen.changeScene(overlay);
    }

    public static void changeState(int newState) {
        resetFrameTime();
        // Stops only the outgoing screen; state 0 has nothing to stop, and calling changeState(1)
        // while already in state 1 stops and then restarts the menu.
        switch (state) {
            case 1:
                menuScreen.stop();
                break;
            case 2:
                gameScreen.stop();
                break;
        }
        clearKeys();
        state = newState;
        switch (newState) {
            // State 0 only shows the menu screen without starting it. State 1 also applies the
            // sound option and starts the menu. State 2 begins a fresh game in mode 1 and shows
            // it.
            case 0:
                GameScreen.setScreen(menuScreen);
                break;
            case 1:
                GameScreen.setScreen(menuScreen);
                SoundPlayer.setEnabled(MenuScreen.soundOn);
                menuScreen.start();
                break;
            case 2:
                gameScreen.newGame();
                Game.config.mode = 1;
                gameScreen.startGame();
                GameScreen.setScreen(gameScreen);
                Game.play();
                break;
        }
    }

    public final void update() {
        // For example, frames at 10000 and 12500 ms differ by 2500 and pause the game.
        // lastFrameTime starts at -1, so the very first frame never pauses.
        if (GameScreen.current == gameScreen && !slowFrameExpected && lastFrameTime > 0 && (System
                .currentTimeMillis() - lastFrameTime) > 2000) {
            this.pauseGame();
        }
        lastFrameTime = System.currentTimeMillis();
        // Cleared every frame, so a store access excuses only the single frame that follows it.
        slowFrameExpected = false;
        switch (state) {
            case 0:
                menuScreen.tick();
                break;
            case 1:
                menuScreen.update();
                break;
            case 2:
                gameScreen.tick();
                break;
        }
        GameScreen.repaintNow();
    }

    // ── Pause / resume ────────────────────────────────────────────────────────
    public final void pauseGame() {
        // Playback is stopped only on the first pause; repeated calls, such as pauseApp arriving
        // after the stall check, just set both flags again.
        if (!paused) {
            if (!suspended) {
                try {
                    SoundPlayer.stopPlayback();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        suspended = true;
        paused = true;

        // gameScreen is null until initialize() finishes, so input is reset only once gameplay
        // exists.
        if (gameScreen != null) {
            GameScreen.resetInput();
        }
    }

    public final void resumeGame() {
        // Nothing happens unless pauseGame ran first. The sound slots are set up again because
        // pauseGame stopped playback, and the menu is shown instead of the paused screen.
        if (suspended) {
            paused = false;
            suspended = false;
            GameScreen.showMenu();
            SoundPlayer.init(0, musicTracks);
            SoundPlayer.init(1, effectFiles);
        }

    }

    // ── Persistence ───────────────────────────────────────────────────────────
    public static void loadGame(int slot) {
        resetFrameTime();

        try {
            RecordStore store;
            // Slot n maps to store "game"+n. An empty or missing slot makes getRecord(1) throw,
            // which is ignored, so Game.load is simply not called.
            if ((store = openStore("game" + slot)) != null) {
                ByteArrayInputStream input = null;
                DataInputStream data = null;

                try {
                    byte[] record = store.getRecord(1);
                    input = new ByteArrayInputStream(record);
                    Game.load(data = new DataInputStream(input));
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        input.close();
                        data.close();
                    } catch (Exception e) {
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // Marks the next frame as slow so the time spent on the store does not trip the two-second
        // pause check in update().
        slowFrameExpected = true;
    }

    public static void saveGame(int slot) {
        resetFrameTime();
        // Deleting first means the new store holds only the record added below, which in a fresh
        // MIDP store gets ID 1, the ID loadGame reads.
        deleteStore("game" + slot);

        RecordStore store;
        ByteArrayOutputStream output = null;
        DataOutputStream data = null;

        try {
            if ((store = openStore("game" + slot)) != null) {
                try {
                    output = new ByteArrayOutputStream();
                    // Game.save writes into memory first; the bytes reach the store in a single
                    // addRecord call only if serialisation succeeded.
                    Game.save(data = new DataOutputStream(output));
                    store.addRecord(output.toByteArray(), 0, output.size());
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        output.close();
                        data.close();
                    } catch (Exception e) {
                    }

                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        slowFrameExpected = true;
    }

    public static void saveAll() {
        resetFrameTime();
        // Locale and options are each rewritten the same way as a game slot: delete, recreate and
        // add one record, so it is record 1 on the next read.
        deleteStore("locale");

        RecordStore store;
        ByteArrayOutputStream output = null;
        DataOutputStream data = null;

        try {
            if ((store = openStore("locale")) != null) {
                try {
                    output = new ByteArrayOutputStream();
                    Text.saveLocale(data = new DataOutputStream(output));
                    store.addRecord(output.toByteArray(), 0, output.size());
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        output.close();
                        data.close();
                    } catch (Exception e) {
                    }

                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        deleteStore("options");

        // The stream and store variables are reused from the locale write above.
        try {
            if ((store = openStore("options")) != null) {
                try {
                    output = new ByteArrayOutputStream();
                    MenuScreen.saveOptions(data = new DataOutputStream(output));
                    store.addRecord(output.toByteArray(), 0, output.size());
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        output.close();
                        data.close();
                    } catch (Exception e) {
                    }

                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        slowFrameExpected = true;
    }
}
