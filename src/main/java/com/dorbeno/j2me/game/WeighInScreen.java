/*
 * Animates a four-player weigh-in over three rounds. Each key press moves to the next entrant,
 * whose shown weight counts up one ounce per frame toward a running total built from Dice.rounds,
 * while a fish drops into a tank with a splash. After every entrant of a round, the standings are
 * re-sorted by weight and the rows slide to their new places over one second. paint() both draws
 * and advances the timers, and handleInput() moves on only once isSlotDone() reports the count and
 * drop finished.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;

import app.game.FrameSet;
import app.game.GameScreen;
import app.game.ImageLoader;
import app.game.SceneBase;
import app.game.SceneManager;
import app.game.Text;
import app.game.TextBox;
import app.game.Transition;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class WeighInScreen extends SceneBase {
    private TextBox titleBox;
    /**
     * Static timers in milliseconds shared by paint and handleInput: revealTimer runs the 400 ms
     * fish drop and starts at -1, which hides the fish. blinkTimer is a 400 ms two-frame cycle,
     * slideTimer the 1000 ms row slide and idleTimer a 1000 ms hint blink.
     */
    private static int revealTimer = -1;
    private static int blinkTimer = 0;
    private static int slideTimer = 0;
    private static int idleTimer = 0;
    private static final String[] fishermanNames = new String[]{
            "F. Miller", "F. Sala", "M. Lewis", "K. Harris",
            "S. Green", "H. Hill", "F. Lopez", "A. Carter",
            "I. King", "J. Price", "V. Cox", "N. Wood"};
    /**
     * Index into order of the entrant being revealed, -1 before the first press; round is likewise
     * -1 until that press, then runs 0 to 3.
     */
    private int currentSlot = -1;
    private int round = -1;
    /**
     * Per-player arrays indexed by player number, where player 0 is named "Player". weights holds
     * the shown count and targets the total it counts toward, both in ounces. order lists player
     * numbers by rank, and previousOrder is its copy from before the last sort.
     */
    private int[] weights;
    private int[] targets;
    private int[] order;
    private int[] previousOrder;
    private String[] names;
    /**
     * Bitmask of fishermanNames indices already handed out on this visit; the 12 names fit in one
     * int.
     */
    private int usedNames = 0;
    private static ImageLoader weighAnim;
    private static ImageLoader splashAnim;
    private static ImageLoader digitAnim;
    private static FrameSet tankOverlay;
    private static FrameSet tankFish;
    private static FrameSet weighInNumbers;
    private static FrameSet weighInBars;
    private static FrameSet splashLeft;
    private static FrameSet splashRight;
    private Image background;
    private static Transition digitFont;
    /**
     * Cleared in the constructor when the digit animation has no ds-digit frame set; digits then
     * use the plain font and are laid out on the name line.
     */
    private static boolean bitmapDigits = true;
    private static String poundsText;
    private static String ouncesText;

    public WeighInScreen() {
        super(2, true);
        this.weights = new int[4];
        this.targets = new int[4];
        this.order = new int[4];
        this.previousOrder = new int[4];
        this.names = new String[4];
        weighAnim = new ImageLoader("/weigh.is.anim", false, false);
        tankFish = weighAnim.frameSet("tank-fish");
        tankOverlay = weighAnim.frameSet("tank-overlay");
        weighInNumbers = weighAnim.frameSet("weigh-in-numbers");
        weighInBars = weighAnim.frameSet("weigh-in-bars");
        splashAnim = new ImageLoader("/splash.is.anim", false, false);
        splashLeft = splashAnim.frameSet("splash-big-left");
        splashRight = splashAnim.frameSet("splash-big-right");
        int titleY = GameScreen.toScreenY(10);
        this.titleBox = new TextBox(SceneManager.boldFont,
                Text.get(242));
        this.addBox(this.titleBox, titleY);
        digitAnim = new ImageLoader("/ds-digit.is.anim", false, true);
        if (digitAnim.frameSet("ds-digit") != null) {
            digitFont = new Transition(digitAnim, "ds-digit");
        } else {
            bitmapDigits = false;
            digitFont = SceneManager.plainFont;
        }
    }

    public final void onEnter() {
        // The animations are loaded here and released in onExit, so they are held only while the
        // scene is shown; a load failure is printed and the scene carries on.
        this.background = ImageLoader.loadImage("/weigh-in.png");

        try {
            weighAnim.load();
            splashAnim.load();
            digitAnim.load();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onEnter();
        this.usedNames = 0;
        // Players 1 to 3 start ranked ahead of player 0, so player 0 is revealed last in the first
        // round.
        this.order[0] = 1;
        this.order[1] = 2;
        this.order[2] = 3;
        this.order[3] = 0;

        for (int i = 0; i < 4; ++i) {
            this.targets[i] = 0;
            this.weights[i] = 0;
            this.names[i] = i == 0 ? "Player" : this.randomName();
            Weigher.prepare(Dice.rounds[i], true);
        }

        this.currentSlot = -1;
        this.round = -1;
        this.resetState();
        int titleY = GameScreen.toScreenY(10);
        this.titleBox = new TextBox(SceneManager.boldFont,
                Text.get(242));
        // Centres the title: subtraction binds tighter than the shift, so x is (screenWidth -
        // width) / 2.
        this.titleBox.bounds.x = (short) (GameScreen.screenWidth - this.titleBox.bounds.width >> 1);
        this.addBox(this.titleBox, titleY);
    }

    public final void onExit() {
        super.onExit();
        this.background = null;

        try {
            weighAnim.release();
            splashAnim.release();
            digitAnim.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void onUpdate() {
        super.onUpdate();
    }

    // walks the list from a random start and takes the first name not used yet
    private String randomName() {
        // Scanning starts at step 0 but accepts nothing before start, so the search in effect
        // begins at index start and wraps. For example, start 5 with index 5 taken returns index 6
        // if it is free.
        int start = Dice.range(0, fishermanNames.length - 1);
        int step = 0;

        while (true) {
            int index = step % fishermanNames.length;
            if ((this.usedNames & 1 << index) == 0 && step >= start) {
                this.usedNames |= 1 << index;
                return fishermanNames[index];
            }
            ++step;
        }
    }

    private boolean isSlotDone() {
        // True before the first press, or once the count has reached its target and the fish drop
        // has ended.
        return this.currentSlot == -1
                || this.weights[this.order[this.currentSlot]] >= this.targets[this
                        .order[this.currentSlot]] && revealTimer <= 0;
    }

    private static int lerp(int percent, int from, int to) {
        // Returns only the offset from the start value, not the interpolated value, and callers
        // add the start themselves. For example, lerp(75, 100, 200) gives 75.
        return percent * (to - from) / 100;
    }

    private static int indexOf(int[] arr, int key) {
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == key) {
                return i;
            }
        }

        return -1;
    }

    public final void paint(Graphics g) {
        if (this.background != null) {
            // The clip is widened only when FrameSet.clipDirty is set, and the flag is cleared so
            // this happens once until something sets it again.
            if (FrameSet.clipDirty) {
                g.setClip(0, 0, GameScreen.screenWidth << 1,
                        GameScreen.screenHeight << 1);
                FrameSet.clipDirty = false;
            }

            g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            if (FrameSet.clipDirty) {
                g.setClip(0, 0, GameScreen.screenWidth << 1,
                        GameScreen.screenHeight << 1);
                FrameSet.clipDirty = false;
            }

            g.setColor(0x86B7C2);
            g.fillRect(0, 0, GameScreen.screenWidth,
                    GameScreen.screenHeight);
        }

        super.paint(g);
        // rowGap is the gap between rows, chosen so that four bars and three gaps fill the height
        // of the numbers frame.
        int rowGap = (weighInNumbers.height(0) - 4
                * weighInBars.height(0)) / 3;
        // Rows stack upward from the bottom. For example, bars 22 high in a numbers frame 100 high
        // give rowGap (100 - 88) / 3 = 4 and barsY = screenHeight - 104.
        int barsX = GameScreen.toScreenX(5);
        int barsY = GameScreen.screenHeight
                - 4 * (weighInBars.height(0) + rowGap);
        weighInNumbers.draw(g, 0, barsX, barsY);
        if (this.currentSlot >= 0 && this.currentSlot < 4) {
            // The round label shows only while the first slot of a round is up and no slide is
            // running.
            if (slideTimer == 0 && this.currentSlot == 0
                    && this.round < 3) {
                short labelWidth = SceneManager.boldFont
                        .textWidth(labelFor(this.round));
                SceneManager.boldFont.drawText(g,
                        labelFor(this.round),
                        GameScreen.screenWidth / 2 - labelWidth / 2,
                        this.titleBox.bounds.y
                                + this.titleBox.bounds.height * 3 / 2,
                        GameScreen.viewport);
            }

            int slotPlayer = this.order[this.currentSlot];
            // Counting and the reveal countdown stop during a slide. Otherwise the shown weight
            // climbs one ounce per painted frame, capped at the target.
            if (slideTimer == 0) {
                this.weights[slotPlayer] = MathUtil.min(this.targets[slotPlayer],
                        this.weights[slotPlayer] + 1);
                if (revealTimer > 0) {
                    revealTimer = MathUtil.max(0,
                            revealTimer - Application.deltaTime);
                }
            }

            // Adds the period back instead of resetting, so leftover time carries over; frame 1 is
            // used during the first half of each 400 ms period.
            if ((blinkTimer -= Application.deltaTime) <= 0) {
                blinkTimer += 400;
            }

            if (this.isSlotDone()) {
                this.weights[slotPlayer] = this.targets[slotPlayer];
            }

            int revealFrame = 0;
            if (blinkTimer > 200) {
                revealFrame = 1;
            }

            int tankX = GameScreen.toScreenX(49);
            int tankY = GameScreen.toScreenY(78);
            // The fish appears only from the first reveal on, since revealTimer starts at -1, and
            // it stays at its resting place after the drop ends at 0.
            if (this.round < 3 && slideTimer == 0 && revealTimer >= 0
                    && tankOverlay != null) {
                int fishX = GameScreen.screenWidth / 2
                        - tankFish.width(revealFrame) / 2;
                // Reduces to tankY + overlay height - toScreenY(10), because the fish height is
                // added back; the fish is then drawn with its bottom edge at fishY.
                int fishBase = tankY
                        + tankOverlay.height(0)
                        - (tankFish.height(revealFrame)
                                + GameScreen.toScreenY(10))
                        + tankFish.height(revealFrame);
                // Over 400 ms the fish drops from y=0 to fishBase. The splash plays during the
                // last 200 ms.
                int fishY = lerp(
                        (400 - revealTimer) * 100 / 400, 0,
                        fishBase);
                tankFish.draw(g, revealFrame, fishX,
                        fishY - tankFish.height(revealFrame));
                if (splashLeft != null && revealTimer > 0
                        && revealTimer < 200) {
                    // The splash frame scales with the time left. For example, revealTimer 100 is
                    // 50%, and with 5 frames that gives frame 50 * 4 / 100 = 2.
                    int splashFrame = lerp(
                            (200 - revealTimer) * 100 / 200, 0,
                            splashLeft.frameCount - 1);
                    splashLeft.draw(g, splashFrame, fishX,
                            tankY - GameScreen.toScreenY(5));
                    splashRight.draw(g, splashFrame, fishX,
                            tankY - GameScreen.toScreenY(5));
                }
            }

            if (tankOverlay != null) {
                tankOverlay.draw(g, 0, tankX, tankY);
            }
        }

        int nameX = GameScreen.toScreenX(3);
        int poundsX = GameScreen.toScreenX(105);
        int ouncesX = GameScreen.toScreenX(157);
        int digitsOffsetY = GameScreen.toScreenY(9);
        int rowX = GameScreen.toScreenX(5)
                + weighInNumbers.width(0);
        Transition font = SceneManager.plainFont;
        // Decremented after the slot block above tested slideTimer == 0, so counting resumes one
        // frame after the slide ends.
        slideTimer = MathUtil.max(0, slideTimer - Application.deltaTime);

        // Rows are drawn from the bottom rank upward.
        for (int rank = 3; rank >= 0; --rank) {
            int player = this.order[rank];
            int rowY = barsY
                    + rank * (weighInBars.height(0) + rowGap);
            if (slideTimer > 0) {
                int previousRank = indexOf(this.previousOrder,
                        player);
                // During a slide each row moves from its rank in previousOrder to its new rank;
                // for example, 250 ms left means 75% of the way.
                int slidePercent = (1000 - slideTimer) * 100
                        / 1000;
                int slideFrom = barsY
                        + previousRank
                                * (weighInBars.height(0) + rowGap);
                rowY = slideFrom
                        + lerp(slidePercent, slideFrom,
                                rowY);
            }

            weighInBars.draw(g, 0, rowX, rowY);
            // weights are kept in ounces and shown as pounds and ounces
            int pounds = this.weights[player] / 16;
            int ounces = this.weights[player] % 16;
            int nameY = rowY
                    + (weighInBars.height(0) - font
                            .lineHeight()) / 2;
            int digitsY = rowY + digitsOffsetY;
            // Both parts are zero-padded to two digits, so 37 ounces shows as 02 and 05.
            poundsText = pounds >= 10 ? "" + pounds
                    : "0" + pounds;
            ouncesText = ounces >= 10 ? "" + ounces
                    : "0" + ounces;
            if (bitmapDigits) {
                font.drawText(g, this.names[player],
                        rowX + nameX, nameY,
                        GameScreen.viewport);
                digitFont.drawText(g, poundsText,
                        rowX + poundsX, digitsY,
                        GameScreen.viewport);
                digitFont.drawText(g, ouncesText,
                        rowX + ouncesX, digitsY,
                        GameScreen.viewport);
            } else {
                font.drawText(g, this.names[player],
                        rowX + nameX, nameY + 1,
                        GameScreen.viewport);
                digitFont.drawText(g, poundsText,
                        rowX + poundsX
                                + GameScreen.toScreenX(4),
                        nameY + 1, GameScreen.viewport);
                digitFont.drawText(g, ouncesText,
                        rowX + ouncesX
                                + GameScreen.toScreenX(4),
                        nameY + 1, GameScreen.viewport);
            }
        }

        // Shows message 246 when the current entrant's catch for this round is zero or negative.
        if (this.currentSlot != -1 && this.round < 3
                && Dice.rounds[this.order[this.currentSlot]][this.round] <= 0) {
            short messageWidth = SceneManager.plainFont.textWidth(Text.get(246));
            SceneManager.plainFont.drawText(g, Text.get(246), GameScreen.screenWidth / 2
                            - messageWidth / 2,
                    this.titleBox.bounds.y
                            + this.titleBox.bounds.height * 3 / 2
                            + SceneManager.boldFont.lineHeight(),
                    GameScreen.viewport);
        }

        // The hint blinks only while nothing is animating. It is drawn during the first half of
        // each 1000 ms idleTimer period, and not on the frame the timer wraps.
        if (slideTimer == 0 && revealTimer <= 0) {
            if ((idleTimer -= Application.deltaTime) <= 0) {
                idleTimer += 1000;
            } else {
                if (idleTimer > 500) {
                    int hintTop = this.titleBox.bounds.y
                            + this.titleBox.bounds.height * 5 / 2;
                    int hintY = hintTop + SceneManager.plainFont.lineHeight();
                    Game.drawHint(g,
                            SceneManager.plainFont, Text.get(80), hintY);
                }

            }
        }
    }

    private static final String labelFor(int round) {
        switch (round) {
            case 0:
                return Text.get(243);
            case 1:
                return Text.get(244);
            case 2:
                return Text.get(245);
            default:
                return "";
        }
    }

    public final boolean handleInput(int keyFlags, int digit) {
        // Only key bits in mask 528 act, and every key is reported as handled. A press is ignored
        // while rows slide or while the current count or fish drop is unfinished.
        if ((keyFlags & 528) != 0) {
            if (slideTimer > 0 || !this.isSlotDone()) {
                return true;
            }

            // round reaches 3 on the press that opens the 13th slot, which only re-sorts. The next
            // press weighs using player 0's rank, found as its index in order.
            if (this.round == 3) {
                Weigher.weigh(indexOf(this.order, 0));
                GameApp.showOverlay(MenuScreen.finalScene);
            } else {
                // Wrapping back to slot 0 starts the next round: the standings are copied,
                // re-sorted, and the round's catches added to every target.
                this.currentSlot = (this.currentSlot + 1) % 4;
                int slotPlayer = this.order[this.currentSlot];
                if (this.currentSlot == 0) {
                    ++this.round;

                    for (int i = 0; i < this.previousOrder.length; ++i) {
                        this.previousOrder[i] = this.order[i];
                    }

                    boolean reordered = false;

                    // sort the standings by weight, heaviest first
                    boolean swapped;
                    // Bubble sort on order with a strict comparison, so tied players keep their
                    // previous relative ranks.
                    do {
                        swapped = false;

                        for (int i = 0; i < 3; ++i) {
                            if (this.weights[this.order[i]] < this.weights[this.order[i + 1]]) {
                                int held = this.order[i];
                                this.order[i] = this.order[i + 1];
                                this.order[i + 1] = held;
                                swapped = true;
                                reordered = true;
                            }
                        }
                    } while (swapped);

                    // A slide runs only when at least one swap happened.
                    if (reordered) {
                        slideTimer = 1000;
                    }

                    // No catches are added for round 3, which only produces the final sort.
                    if (this.round < 3) {
                        for (int i = 0; i < 4; ++i) {
                            this.targets[i] += Dice.rounds[i][this.round];
                        }
                    }
                }

                // The 400 ms fish drop starts only if this entrant still has weight left to count.
                if (this.targets[slotPlayer] > this.weights[slotPlayer]) {
                    revealTimer = 400;
                }
            }
        }

        return true;
    }
}
