/*
 * Draws a framed vertical gauge: three nested outlines, then a fill that rises from the bottom and
 * is coloured row by row along a gradient. Every value is derived from the call's arguments, with
 * the fill level given as a 16.16 fraction.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.MathUtil;

import app.game.FrameSet;
import app.game.GameScreen;
import app.game.Palette;

import javax.microedition.lcdui.Graphics;

final class GaugeRenderer {
    // fraction is a 16.16 fixed-point value; the filled part is blended from colorFrom to colorTo
    public static void drawGauge(Graphics g, int x, int y, int width, int height, int fraction, int colorFrom,
            int colorTo) {
        if (FrameSet.clipDirty) {
            g.setClip(0, 0, GameScreen.screenWidth << 1, GameScreen.screenHeight << 1);
            FrameSet.clipDirty = false;
        }

        g.setColor(0xFFFFFF);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
        g.setColor(0xC36800);
        g.drawRect(x, y, width, height);
        g.setColor(0x4F2F0D);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        int innerX = x + 2;
        int innerY = y + 2;
        int innerWidth = width - 3;
        int innerHeight = height - 3;
        // Heights convert to and from 16.16 using their magnitude, so negative values round toward
        // zero. For example, an inner height of 20 and a fraction of 0x8000 (one half) give 10
        // filled rows.
        int fixedHeight = innerHeight < 0 ? -(-innerHeight << 16) : innerHeight << 16;
        int scaled = MathUtil.mul(fixedHeight, fraction);
        int fillHeight = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;

        for (int row = 0; row < fillHeight; ++row) {
            int fixedRow = row < 0 ? -(-row << 16) : row << 16;
            int fixedFill = fillHeight < 0 ? -(-fillHeight << 16) : fillHeight << 16;
            // Row 0, the top of the fill, gets ratio 0 and so colorFrom; the ratio approaches one
            // toward the bottom row.
            g.setColor(Palette.blend(MathUtil.div(fixedRow, fixedFill), colorFrom, colorTo));
            g.fillRect(innerX, innerY + innerHeight - fillHeight + row, innerWidth, 1);
        }

    }
}
