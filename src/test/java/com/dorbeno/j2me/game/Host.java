package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.sys.Application;

import app.game.GameScreen;
import app.game.GameView;
import app.game.SceneManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

/** Starts the game in MicroEmulator's headless host, in this JVM, and plays it through its canvas. */
public final class Host {
    /** Starts the MIDlet; Headless returns once startApp has run. */
    public static void launch() {
        // The system class loader lets tests and game share the same static fields; memory record
        // stores keep nothing between runs.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "com.dorbeno.j2me.game.GameApp"});
    }

    /** Starts the MIDlet and waits for the main menu to take keys. */
    public static void start() throws Exception {
        launch();
        waitFor(() -> GameApp.state == 1 && SceneManager.state == 1 && SceneManager.currentScene instanceof MainMenu);
    }

    public static GameView canvas() {
        return (GameView) Application.display.getCurrent();
    }

    public static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
        // The pause gives the game's frame loop time to see each press.
        pause(60);
    }

    /** Presses 5 until the condition holds, as a player taps on through a screen. */
    public static void pressFiveUntil(BooleanSupplier condition) {
        // The condition is checked before each press, so none is pressed once it holds.
        waitFor(() -> {
            if (condition.getAsBoolean()) {
                return true;
            }
            press(53);
            return false;
        });
    }

    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 30 seconds by failing the test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of the game's own, read as a test may. */
    public static Object field(Object owner, String name) throws Exception {
        // Walks up the superclasses, as the field may be declared in a parent; past the top it
        // rethrows.
        for (Class c = owner.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Pixels darker than mid grey on row y of what the current screen draws. */
    public static int darkPixels(int y) {
        Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.current.paintFrame(image.getGraphics());
        int[] row = new int[GameScreen.screenWidth];
        image.getRGB(row, 0, row.length, 0, y, row.length, 1);
        int dark = 0;
        for (int i = 0; i < row.length; i++) {
            // A channel sum under 384 is an average below 128.
            dark += (row[i] & 0xFF) + (row[i] >> 8 & 0xFF) + (row[i] >> 16 & 0xFF) < 384 ? 1 : 0;
        }
        return dark;
    }
}
