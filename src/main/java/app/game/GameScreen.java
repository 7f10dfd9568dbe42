/*
 * Holds the input, painting and scaling state shared by whichever screen is current, with each
 * screen subclass supplying only render. The canvas queues raw key and pointer events into fixed
 * 32-slot arrays, and processEvents later drains them in order: it turns them into keyFlags bits
 * through the current screen's onKeyPress/onKeyRelease, or, while the menu is visible, only checks
 * them for the menu-closing key. paintFrame resets the viewport stack, renders the subclass scene
 * unless the application is busy, and then draws the menu and busy overlays on top. The first
 * screen constructed creates the canvas and shows it, and screen switches, pauses and resumes
 * clear all pending and held input.
 */
package app.game;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for all game screens.
 * Creates the shared canvas and holds the current screen, the input
 * event queue, screen scaling, the viewport stack and the menu and
 * busy overlays.
 */
public abstract class GameScreen {
    public static GameScreen current;
    /**
     * Current clip rectangle. FrameDrawable reads it as its clip, and pushClip/popClip swap it
     * with the entries on clipStack.
     */
    public static Rect viewport = new Rect(0, 0, 176, 208);
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Computed once when the class loads, from the initial height of 208, so it stays at 184 even
     * if screenHeight changes later; pointer presses at y 184 or lower on the screen do not arm a
     * tap.
     */
    private static int softKeyLimit = screenHeight - 24;
    private static int clipStackSize = 5;
    /**
     * Holds at most five saved viewports; pushClip writes without a bounds check, so nesting must
     * stay at five pushes or fewer before the matching pops.
     */
    private static Rect[] clipStack = new Rect[clipStackSize];
    private static int clipStackTop = 0;
    /**
     * Scale factors are 16.16 fixed point, where 65536 stands for 1.0.
     */
    private static int scaleX = 65536;
    public static int scaleY = 65536;
    public static int pauseDepth = 0;
    public boolean ready = false;
    private static int frameCount = 0;
    /**
     * Bit layout: 1 up, 2 left, 4 right, 8 down, 16 fire or key 5, 32/64/128/256 keys 1/3/7/9,
     * 0x800 an armed pointer tap, 4096 key 0, 8192 pound, 16384 star, 32768 left soft key, 65536
     * right soft key, 131072 any digit held.
     */
    public static int keyFlags = 0;
    public static int pointerFlags = 0;
    /**
     * Value 0 to 9 of the digit pressed by the most recent key press, or -1 after a non-digit
     * press or a reset.
     */
    public static int digitKey = -1;
    private static int eventCount = 0;
    /**
     * Each slot holds either a key code or a pointer position packed as x<<16|y; the matching
     * keyActions slot holds 1 to 4 for key press, key release, pointer press and pointer release.
     */
    private static int[] keyCodes = new int[32];
    private static int[] keyActions = new int[32];
    private static GameView canvas = null;
    private static int lastX;
    private static int lastY;
    public static boolean menuVisible = false;

    /**
     * The rectangle is stored by reference and becomes the viewport until the matching popClip;
     * the previous viewport goes onto the stack.
     */
    public static void pushClip(Rect r) {
        clipStack[clipStackTop++] = viewport;
        viewport = r;
    }

    public static void popClip() {
        // Popping with an empty stack does nothing, so the base viewport is kept.
        if (clipStackTop > 0) {
            viewport = clipStack[clipStackTop - 1];
            // Clearing the slot drops the stack's reference to the saved rectangle.
            clipStack[--clipStackTop] = null;
        }
    }

    /** Drain the event queue and dispatch key/pointer events to the current screen.
     * When the menu overlay is visible, releasing key 5 closes it. */
    public static void processEvents() {
        // Events are handled in arrival order, and eventCount is set to 0 afterwards so the same
        // batch is never dispatched twice.
        for (int i = 0; i < eventCount; i++) {
            // While the menu is visible, every event is consumed here and none reaches the current
            // screen.
            if (menuVisible) {
                // Only the release of key 5 closes the menu
                if (keyActions[i] == 2 && keyCodes[i] == Canvas.KEY_NUM5) {
                    menuVisible = false;
                    Application.instance.resume();
                }
                continue;
            }
            switch (keyActions[i]) {
                case 1: // KEY_PRESS
                    current.onKeyPress(keyCodes[i]);
                    break;
                case 2: // KEY_RELEASE
                    current.onKeyRelease(keyCodes[i]);
                    break;
                case 3: { // POINTER_PRESS
                    // Unpacks the position queued by the canvas. For example, a press at (10, 200)
                    // arrives as 655560; >>16 gives 10 and &65535 gives 200.
                    int px = keyCodes[i] >> 16;
                    int py = keyCodes[i] & 65535;
                    lastX = px;
                    lastY = py;
                    // Example: a press at y 190 is at or below the 184 limit, so no tap is armed
                    // and its release will not fire key 5.
                    if (py < softKeyLimit) {
                        keyFlags |= 0x800;
                    }
                    break;
                }
                case 4: { // POINTER_RELEASE
                    GameScreen screen = current;
                    int px = keyCodes[i] >> 16;
                    int py = keyCodes[i] & 65535;
                    // A release within 2 pixels of the press on both axes, after an armed press,
                    // counts as a tap and acts as pressing and releasing key 5; moving 3 or more
                    // pixels cancels it.
                    if (MathUtil.abs(lastX - px) < 3 && MathUtil.abs(lastY - py) < 3 && (keyFlags & 0x800) != 0) {
                        screen.onKeyPress(Canvas.KEY_NUM5);
                        screen.onKeyRelease(Canvas.KEY_NUM5);
                    }
                    // -2049 is the complement of 0x800, so every release disarms the tap, whether
                    // or not a tap fired.
                    keyFlags &= -2049;
                    break;
                }
            }
        }
        eventCount = 0;
    }

    /**
     * resetInput runs if either the new or the old screen is non-null. Only a switch from null to
     * null keeps the queued events and flags.
     */
    public static void setScreen(GameScreen s) {
        if (s != null) {
            resetInput();
        }
        if (current != null) {
            resetInput();
        }
        current = s;
    }

    public static void repaintCanvas() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has finished. Any exception is swallowed, so
     * a failed repaint does not stop the caller.
     */
    public static void repaintNow() {
        if (canvas != null) {
            try {
                canvas.repaint();
                canvas.serviceRepaints();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns 0 when the canvas does not exist yet or getGameAction rejects the code. 0 matches
     * none of the Canvas direction or fire cases, so such keys are then handled only by their key
     * code.
     */
    public static int toGameAction(int keyCode) {
        try {
            return canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only the first screen creates the canvas and makes it the displayed screen; later screens
     * reuse it.
     */
    public GameScreen() {
        if (canvas == null) {
            canvas = new GameView();
            Application.display.setCurrent(canvas);
        }
    }

    /** Subclasses implement their scene-specific rendering here. */
    public abstract void render(Graphics g);

    /** Blocks until this screen signals it is ready to receive events. */
    public final void waitForReady() {
        // Polls every 50 ms until another thread sets ready, and ignores interruptions.
        while (!this.ready) {
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }

    /** Computes fixed-point scale factors from a 240x320 reference resolution to the screen size. */
    public static void updateScale(int physWidth, int physHeight) {
        // Scales from screenWidth and screenHeight, not from the parameters. Example: 176 wide
        // gives 176/240, about 0.733 in 16.16 form, and 208 high gives 208/320, which is 0.65.
        int scrW16 = (screenWidth < 0) ? -(-screenWidth << 16) : screenWidth << 16;
        scaleX = MathUtil.div(scrW16, 240 << 16);
        int scrH16 = (screenHeight < 0) ? -(-screenHeight << 16) : screenHeight << 16;
        scaleY = MathUtil.div(scrH16, 320 << 16);
    }

    /**
     * Converts a coordinate on the 240x320 reference grid to screen pixels. Example: with scaleX
     * at 176/240, an x of 120 becomes 88.
     */
    public static int toScreenX(int px) {
        int physW16 = (px < 0) ? -(-px << 16) : px << 16;
        int result = MathUtil.mul(scaleX, physW16);
        // Shifts the magnitude of a negative result and then negates it, so the result is
        // truncated toward zero: -1.5 becomes -1, not -2.
        return result < 0 ? -(-result >> 16) : result >> 16;
    }

    public static int toScreenY(int py) {
        int physH16 = (py < 0) ? -(-py << 16) : py << 16;
        int result = MathUtil.mul(scaleY, physH16);
        return result < 0 ? -(-result >> 16) : result >> 16;
    }

    /** Paint lifecycle: pops clips, renders via subclass, then draws the menu and busy overlays. */
    public final void paintFrame(Graphics g) {
        // Nothing is drawn and frameCount does not advance until the screen is ready.
        if (!ready) {
            return;
        }
        // Pops every clip left over from the previous frame, so rendering always starts from the
        // bottom viewport on the stack.
        while (clipStackTop > 0) {
            popClip();
        }
        try {
            // Exceptions from render are printed and swallowed, so the overlays below are still
            // drawn.
            if (!Application.busy) {
                render(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // ── MENU OVERLAY: render when menu is visible (blocks game input) ──
        if (menuVisible) {
            // When the flag is set, the clip is widened to twice the screen size so that no clip
            // left over from rendering cuts off the overlay.
            if (FrameSet.clipDirty) {
                g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                FrameSet.clipDirty = false;
            }
            // Darken the screen with black scanlines
            g.setColor(0);
            // Blacks out every even row, 104 lines on a 208-pixel screen, leaving the scene half
            // visible.
            for (int y = 0; y < screenHeight; y += 2) {
                g.drawLine(0, y, screenWidth, y);
            }
            // Two text lines in a framed box
            if (SceneManager.boldFont != null) {
                String resume = Text.get(1);
                String quit   = Text.get(2);
                short rw = SceneManager.boldFont.textWidth(resume);
                short qw = SceneManager.boldFont.textWidth(quit);
                // The box is 8 pixels wider than the longer line on each side. Example: line
                // widths of 60 and 40 give a width of 76 and a left edge at (176 - 76) / 2 = 50.
                int bw = MathUtil.max(rw, qw) + 16;
                int bh = SceneManager.boldFont.lineHeight() * 2;
                int bx = (screenWidth - bw) / 2;
                // Starts the first line one line height above the vertical centre, so the second
                // line, drawn at the centre, sits directly below it. The box extends 4 pixels past
                // the text at the top and bottom.
                int by = screenHeight / 2 - SceneManager.boldFont.lineHeight();
                // Box with a double red border
                g.setColor(0xC67000);
                g.fillRect(bx, by - 4, bw, bh + 8);
                g.setColor(0xFF0000);
                g.drawRect(bx, by - 4, bw, bh + 8);
                // A second outline, one pixel outside the first, makes the border two pixels
                // thick.
                g.drawRect(bx - 1, by - 5, bw + 2, bh + 10);
                SceneManager.boldFont.drawText(g, resume, (screenWidth - rw) / 2, by, viewport);
                // Second line below the first
                SceneManager.boldFont.drawText(g, quit, (screenWidth - qw) / 2, screenHeight / 2, viewport);
            }
        }

        if (Application.busy) {
            // Every frame that is painted while busy is expected to be slow.
            GameApp.slowFrameExpected = true;
            if (FrameSet.clipDirty) {
                g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                FrameSet.clipDirty = false;
            }
            if (SceneManager.boldFont != null) {
                // Status message on a white bar along the bottom edge
                String msg = Text.get(6) + "...";
                short tw = SceneManager.boldFont.textWidth(msg);
                int barH = SceneManager.boldFont.lineHeight() + 2;
                // Example: a line height of 12 gives barH 14 and barTop 194. The white fill then
                // runs from y 190 to past the bottom edge, and a 2-pixel black rule sits at its
                // top.
                int barTop = screenHeight - barH;
                g.setColor(0xFFFFFF);
                g.fillRect(0, barTop - 4, screenWidth, barH + 8);
                g.setColor(0);
                g.fillRect(0, barTop - 4, screenWidth, 2);
                SceneManager.boldFont.drawText(
                    g, msg, (screenWidth - tw) / 2,
                    barTop + (barH - SceneManager.boldFont.lineHeight()) / 2, viewport);
            }
            // Records whether the last painted frame showed the busy bar.
            Application.busyShown = true;
        } else {
            Application.busyShown = false;
        }
        frameCount++;
    }

    protected void onKeyPress(int keyCode) {
        if (!this.ready) {
            return;
        }
        Application.inputIdle = false;
        // Any key press clears the previous digit, so digitKey only reflects a digit when the
        // latest press was one.
        digitKey = -1;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            digitKey = keyCode - Canvas.KEY_NUM0;
            keyFlags |= 131072;
        }
        // Soft keys are checked by their raw codes: -6 for the left key, and -7 or -22 for the
        // right key.
        if (keyCode == -6) {   // left soft key
            keyFlags |= 32768;
        }
        if (keyCode == -7 || keyCode == -22) {  // right soft key
            keyFlags |= 65536;
        }
        try {
            switch (toGameAction(keyCode)) {
                case Canvas.UP:
                    keyFlags |= 1;
                    break;
                case Canvas.LEFT:
                    keyFlags |= 2;
                    break;
                case Canvas.RIGHT:
                    keyFlags |= 4;
                    break;
                case Canvas.DOWN:
                    keyFlags |= 8;
                    break;
                case Canvas.FIRE:
                    // A soft key never sets the fire bit, even when the device reports FIRE as its
                    // game action.
                    if (keyCode != -6 && keyCode != -7 && keyCode != -22) {
                        keyFlags |= 16;
                    }
                    break;
            }
            // The keypad digits set the same direction and fire bits as the game actions (2 up, 4
            // left, 6 right, 8 down, 5 fire), so both ways of pressing drive one shared set of
            // bits.
            switch (keyCode) {
                case Canvas.KEY_POUND:
                    keyFlags |= 8192;
                    return;
                case Canvas.KEY_STAR:
                    keyFlags |= 16384;
                    return;
                case Canvas.KEY_NUM0:
                    keyFlags |= 4096;
                    break;
                case Canvas.KEY_NUM1:
                    keyFlags |= 32;
                    break;
                case Canvas.KEY_NUM2:
                    keyFlags |= 1;
                    break;
                case Canvas.KEY_NUM3:
                    keyFlags |= 64;
                    break;
                case Canvas.KEY_NUM4:
                    keyFlags |= 2;
                    break;
                case Canvas.KEY_NUM5:
                    keyFlags |= 16;
                    break;
                case Canvas.KEY_NUM6:
                    keyFlags |= 4;
                    break;
                case Canvas.KEY_NUM7:
                    keyFlags |= 128;
                    break;
                case Canvas.KEY_NUM8:
                    keyFlags |= 8;
                    break;
                case Canvas.KEY_NUM9:
                    keyFlags |= 256;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    protected void onKeyRelease(int keyCode) {
        if (!this.ready) {
            return;
        }
        if (keyCode == -6) {
            // -33281 clears bit 32768 and also bit 512. In the same way, -66561 below clears 65536
            // together with 1024, and -131073 clears the any-digit bit.
            keyFlags &= -33281;
        }
        if (keyCode == -7 || keyCode == -22) {
            keyFlags &= -66561;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            keyFlags &= -131073;
        }
        try {
            // The bits are shared, so releasing key 2 clears the up bit even while an arrow key
            // mapped to UP is still held, and the reverse.
            switch (toGameAction(keyCode)) {
                case Canvas.UP:
                    keyFlags &= -2;
                    break;
                case Canvas.LEFT:
                    keyFlags &= -3;
                    break;
                case Canvas.RIGHT:
                    keyFlags &= -5;
                    break;
                case Canvas.DOWN:
                    keyFlags &= -9;
                    break;
                case Canvas.FIRE:
                    keyFlags &= -17;
                    break;
            }
            switch (keyCode) {
                case Canvas.KEY_POUND:
                    keyFlags &= -8193;
                    return;
                case Canvas.KEY_STAR:
                    keyFlags &= -16385;
                    return;
                case Canvas.KEY_NUM0:
                    keyFlags &= -4097;
                    break;
                case Canvas.KEY_NUM1:
                    keyFlags &= -33;
                    break;
                case Canvas.KEY_NUM2:
                    keyFlags &= -2;
                    break;
                case Canvas.KEY_NUM3:
                    keyFlags &= -65;
                    break;
                case Canvas.KEY_NUM4:
                    keyFlags &= -3;
                    break;
                case Canvas.KEY_NUM5:
                    keyFlags &= -17;
                    break;
                case Canvas.KEY_NUM6:
                    keyFlags &= -5;
                    break;
                case Canvas.KEY_NUM7:
                    keyFlags &= -129;
                    break;
                case Canvas.KEY_NUM8:
                    keyFlags &= -9;
                    break;
                case Canvas.KEY_NUM9:
                    keyFlags &= -257;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    protected static void pauseGame() {
        // pauseDepth goes down here and back up in resumeGame. It is 0 when pauses and resumes are
        // balanced and negative while the game is hidden.
        pauseDepth--;
        // Stop music on pause and request a stop of any pending playback.
        if (Application.instance != null) {
            SoundPlayer.stopFromCode(0);
        }
        // Posts a stop request, which SoundPlayer.applyPending carries out, replacing any play
        // request still waiting.
        SoundPlayer.cancelPending(0);
        Application.instance.pause();
        // Drops held bits and queued events, so no key stays pressed after the game comes back.
        resetInput();
    }

    /**
     * Music is not restarted here; if the menu is still showing, another stop request is posted.
     */
    protected static void resumeGame() {
        // While the menu overlay is shown, keep the music stopped.
        if (menuVisible) {
            SoundPlayer.cancelPending(0);
        }
        pauseDepth++;
        resetInput();
    }

    public static void resetInput() {
        // Clearing eventCount discards queued but undispatched events as well as the held-key
        // state.
        eventCount = 0;
        keyFlags = 0;
        digitKey = -1;
        pointerFlags = 0;
    }

    public static void showMenu() {
        // The overlay is drawn by paintFrame, and processEvents swallows all input until key 5 is
        // released, which hides the menu and resumes the application.
        menuVisible = true;
    }

    static int getEventCount() {
        return eventCount;
    }

    /**
     * Returns the live array, so the canvas writes queued events straight into it.
     */
    static int[] getKeyCodes() {
        return keyCodes;
    }

    static int[] getKeyActions() {
        return keyActions;
    }

    /** Increment eventCount by 1 and return the new value. */
    static int nextEvent() {
        // Advances the queue after GameView has written the slot at the old count.
        eventCount++;
        return eventCount;
    }
}
