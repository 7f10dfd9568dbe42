/*
 * Breaks a message into lines that fit the bounds' width less 16 pixels, then paints them centred
 * in a white panel inside an outlined frame, with the soft-key labels that mode selects along the
 * bottom edge. setMessage must run before paint, because paint reads the font that setMessage
 * stores.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A message wrapped in a box within bounds, with the labels of the soft keys that answer it. */
public final class DialogScene extends SceneBase {
    /** Bit 2 shows the left soft key's label, bit 1 the right one's: 3 is a message. */
    public int mode = 3;
    public final Rect bounds = new Rect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    private Transition font;
    private final Vector lines = new Vector();

    public DialogScene() {
        // Soft keys 3 and no slide-in, so the dialog appears at once.
        super(3, false);
    }

    public final void clear() {
        lines.removeAllElements();
    }

    public final void setMessage(Transition font, String text) {
        this.font = font;
        clear();
        String line = "";
        for (int start = 0; start < text.length();) {
            // A word runs to the next space or to the end of the text, so two spaces in a row give
            // an empty word.
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // A new line starts only once the current one holds text, so a single word wider than
            // the limit still gets a line of its own, unbroken; with a width of 176 the limit is
            // 160.
            if (line.length() > 0 && font.textWidth(line + " " + word) > bounds.width - 16) {
                lines.addElement(line);
                line = word;
            } else {
                line = line.length() > 0 ? line + " " + word : word;
            }
            // Skips the space; after the last word this passes the end and stops the loop.
            start = end + 1;
        }
        // The last line is always added, so an empty text still gives one empty line.
        lines.addElement(line);
    }

    /** Either confirming key leaves; the dialog of SceneManager.showMessage is answered by its screen. */
    public boolean handleInput(int keyFlags, int digit) {
        if ((keyFlags & 528) != 0) {
            manager.requestExit();
        }
        return true;
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(0xFFFFFF);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        int lineHeight = font.lineHeight();
        // Centres the block vertically: a height of 208 and 3 lines of 16 give a top of y + 80.
        int top = bounds.y + (bounds.height - lines.size() * lineHeight) / 2;
        g.setColor(0xC67000);
        // The frame reaches 4 pixels above and below the text and is inset 4 pixels from the left
        // side.
        g.drawRect(bounds.x + 4, top - 4, bounds.width - 9, lines.size() * lineHeight + 8);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            font.drawText(g, line, bounds.x + (bounds.width - font.textWidth(line)) / 2, top + i * lineHeight,
                    GameScreen.viewport);
        }
        // The labels sit 2 pixels above the bottom, measured by the height of label frame 0.
        int labelY = bounds.y + bounds.height - SceneManager.softKeyLabels.height(0) - 2;
        if ((mode & 2) != 0) {
            SceneManager.drawLabel(g, 0, labelY, 0);
        }
        if ((mode & 1) != 0) {
            SceneManager.drawLabel(g, 1, labelY, 1);
        }
    }
}
