/*
 * Drives scenes, message dialogs, sliding text boxes, strings, frame sets and fixed-point helpers
 * by hand, without the game's own loop. The game is started only so its fonts and resources exist,
 * and then its loop is ended; frames steps time in 50 ms updates instead. Screen and Page record
 * what the scene manager hands them: state events, soft-key mask, key flags and a box to place.
 * SceneManager.state and currentScene are static, so each test makes its own scene current before
 * asserting on them.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.Host;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scenes, dialogs, fonts, strings, frame sets and fixed point, driven frame by frame. */
public class EngineTest {
    /**
     * Each state event is recorded before it is passed on, so a test can see which event a soft
     * key produced; onSceneEntered copies the scene's soft keys into softKeyMask, which decides
     * whether the right soft key pops the scene or reaches it.
     */
    private static final class Screen extends SceneManager {
        int readies = 0;
        final Vector events = new Vector();

        Screen() {
            ready = true;
        }

        public void onReady() {
            readies++;
        }

        public void onSceneEntered(Scene scene) {
            softKeyMask = scene.softKeys;
        }

        public void onSceneEvent(Scene scene, SceneEvent event) {
        }

        public void onStateChange(int event) {
            events.addElement(new Integer(event));
            super.onStateChange(event);
        }
    }

    /**
     * Claims every key by returning true after storing its flags, and places its box, if any,
     * before the base entry runs.
     */
    private static final class Page extends SceneBase {
        int keys = 0;
        TextBox box;

        Page(int softKeys) {
            super(softKeys, true);
        }

        public void onEnter() {
            // The box is added at y 50 with x 60 set as where it should come to rest; the box test
            // checks that it starts off the left edge and reads row 50 plus half its height.
            if (box != null) {
                box.bounds.x = 60;
                addBox(box, 50);
            }
            super.onEnter();
        }

        public boolean handleInput(int keyFlags, int digit) {
            keys = keyFlags;
            return true;
        }
    }

    /** Starts the game for its resources, then ends its frame loop, so that the tests alone drive the frames. */
    @BeforeClass
    public static void startGame() throws Exception {
        Host.start();
        Application.instance.destroyApp(true);
        Host.pause(300);
    }

    /**
     * One update per 50 ms, so 300 ms gives six updates and 600 ms twelve; deltaTime is set every
     * pass because no game loop sets it.
     */
    private static void frames(Screen screen, int ms) {
        for (int t = 0; t < ms; t += 50) {
            Application.deltaTime = 50;
            screen.update();
        }
    }

    @Test
    public void scenesBecomeReadyAndArePushedAndPoppedByTimersAndSoftKeys() {
        Screen screen = new Screen();
        Page a = new Page(0);
        Page b = new Page(3);
        screen.changeScene(a);
        // State 1 is the state in which a scene takes keys, and it is reached only once frames
        // have run.
        assertEquals(0, SceneManager.state);
        frames(screen, 300);
        assertEquals(1, SceneManager.state);

        screen.setNextScene(b);
        assertEquals(2, SceneManager.state);
        assertSame(a, SceneManager.currentScene);
        frames(screen, 600);
        assertSame(b, SceneManager.currentScene);
        assertEquals(1, SceneManager.state);

        // Page b has soft keys 3, so bit 1 is set: -6 reaches handleInput as flags 33280, while -7
        // pops the scene into state 3 until 600 ms of frames bring a back.
        screen.onKeyPress(-6);
        assertEquals(33280, b.keys);
        screen.onKeyPress(-7);
        assertEquals(3, SceneManager.state);
        frames(screen, 600);
        assertSame(a, SceneManager.currentScene);
        assertEquals(1, SceneManager.state);

        // Without bit 1 of its soft keys, the right soft key reaches the scene instead.
        screen.onKeyPress(-7);
        assertSame(a, SceneManager.currentScene);
        assertTrue((a.keys & 65536) != 0);

        screen.requestExit();
        frames(screen, 300);
        assertNull(SceneManager.currentScene);
        assertEquals(1, screen.readies);
    }

    @Test
    public void aMessageAnswersItsSoftKeysWithTheEventsItWasGiven() throws Exception {
        Screen screen = new Screen();
        Page a = new Page(0);
        screen.changeScene(a);
        frames(screen, 300);
        String text = "Leave the lake and go home before the fish wake up?";
        // The shared menuScene goes on top; its private lines, read by reflection, must be several
        // and each no wider than the screen less 16 pixels.
        screen.showMessage(text, 7, 8, true);
        assertSame(SceneManager.menuScene, SceneManager.currentScene);
        Vector lines = (Vector) Host.field(SceneManager.menuScene, "lines");
        assertTrue(lines.size() > 1);
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(SceneManager.plainFont.textWidth((String) lines.elementAt(i)) <= GameScreen.screenWidth - 16);
        }
        // -6 closes the message with its first event (7) and -7 with its second (8); with -1 as
        // the second event, -7 leaves the message showing.
        screen.onKeyPress(-6);
        assertSame(a, SceneManager.currentScene);
        assertEquals(new Integer(7), screen.events.lastElement());

        screen.showMessage(text, 7, 8, true);
        screen.onKeyPress(-7);
        assertSame(a, SceneManager.currentScene);
        assertEquals(new Integer(8), screen.events.lastElement());

        screen.showMessage(text, 7, -1, true);
        screen.onKeyPress(-7);
        assertSame(SceneManager.menuScene, SceneManager.currentScene);
    }

    @Test
    public void boxesSlideInAndPaintTheirText() {
        Screen screen = new Screen();
        Page page = new Page(0);
        TextBox box = new TextBox(SceneManager.boldFont, "Weigh-in");
        page.box = box;
        screen.changeScene(page);
        // Right after the change the box lies wholly left of the screen; 300 ms of frames slide it
        // to x 60.
        assertTrue(box.bounds.x + box.bounds.width < 0);
        frames(screen, 300);
        assertEquals(60, box.bounds.x);
        GameScreen.setScreen(screen);
        assertTrue(Host.darkPixels(50 + box.bounds.height / 2) > 0);
    }

    @Test
    public void stringsComeInTheCurrentLanguage() {
        assertEquals("Exit", Text.get(16));
        Text.locale = 1;
        assertEquals("Beenden", Text.get(16));
        Text.locale = 0;
        assertEquals("", Text.get(999));
    }

    @Test
    public void frameSetsKnowTheirSizesAtOnceAndDrawOnceLoaded() {
        ImageLoader loader = new ImageLoader("/weigh.is.anim", false, false);
        FrameSet bars = loader.frameSet("weigh-in-bars");
        assertEquals(150, bars.width(0));
        assertEquals(16, bars.height(0));
        assertNull(loader.frameSet("boat"));
        assertNull(new ImageLoader("/ds-digit.is.anim", false, true).frameSet("ds-digit"));
        assertNull(ImageLoader.loadImage("/boat.png"));

        // A new mutable image starts white, so drawing the bars before load leaves (5,5) white.
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        int[] pixel = new int[1];
        bars.draw(g, 0, 0, 0);
        image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        loader.load();
        // Cleared first so that the check proves drawFrame set it; the 4 by 4 clip lets the loaded
        // bars colour (2,2) but not (5,5).
        FrameSet.clipDirty = false;
        bars.drawFrame(g, 0, 0, 0, new int[] {0, 0, 4, 4});
        assertTrue(FrameSet.clipDirty);
        image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        image.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        assertFalse(0xFFFFFF == (pixel[0] & 0xFFFFFF));
        loader.release();

        Transition digits = new Transition(loader, "tank-fish");
        assertEquals(48, digits.textWidth("01"));
        assertEquals(12, digits.lineHeight());
    }

    @Test
    public void fixedPointAnglesColoursAndProjection() {
        // sin needs the table from init; it takes the whole part of the angle masked to 0-255, so
        // 64 << 16 is a quarter turn, giving 65536, and 192 << 16 gives -65536.
        MathUtil.init();
        assertEquals(0, MathUtil.sin(0));
        assertEquals(65536, MathUtil.sin(64 << 16));
        assertEquals(-65536, MathUtil.sin(192 << 16));
        // 3.0 times 0.5 is 1.5 (3 << 15) after the 64-bit product is shifted right by 16; 1.0
        // divided by 4.0 is 0.25 (16384).
        assertEquals(3 << 15, MathUtil.mul(3 << 16, 1 << 15));
        assertEquals(16384, MathUtil.div(1 << 16, 4 << 16));
        assertEquals(5, MathUtil.clamp(9, 0, 5));
        // At factor 32768, each channel of 0x000000 blended toward 0xFF00FE lands halfway, at
        // 0x7F, giving 0x7F007F.
        assertEquals(0x123456, Palette.blend(0, 0x123456, 0xFFFFFF));
        assertEquals(0xFFFFFF, Palette.blend(65536, 0x123456, 0xFFFFFF));
        assertEquals(0x7F007F, Palette.blend(32768, 0x000000, 0xFF00FE));

        // Identity axes, an eye at the origin and a 176 by 208 viewport with its centre at (88,
        // 104): a point straight ahead at depth 10 projects to that centre, and raising y by 5
        // moves it 52 pixels up.
        int[][] view = new int[4][4];
        int[][] projection = new int[4][4];
        int[] eye = {0, 0, 0};
        MatrixUtil.setViewport(0, 0, 176, 208);
        MatrixUtil.buildViewMatrix(view, eye, new int[] {65536, 0, 0}, new int[] {0, 65536, 0}, new int[] {0, 0, 65536});
        MatrixUtil.buildProjectionMatrix(projection, 65536, 100 << 16, 64 << 16, 65536);
        MatrixUtil.transformFrame(view, projection, eye);
        int[] point = new int[4];
        assertTrue(MatrixUtil.projectPoint(point, new int[] {0, 0, 10 << 16}));
        assertEquals(88, point[0] >> 16);
        assertEquals(104, point[1] >> 16);
        assertTrue(MatrixUtil.projectPoint(point, new int[] {0, 5 << 16, 10 << 16}));
        assertEquals(104 - 52, point[1] >> 16);
    }
}
