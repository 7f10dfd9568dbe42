/*
 * A layer that draws a bordered box with a filled segment whose start is progress and whose length
 * is value, both measured against maxValue. setProgress keeps the start in range so the segment
 * stays inside the box, and paint draws nothing when value exceeds maxValue.
 */
package app.game;

import com.dorbeno.j2me.lib.sys.MathUtil;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Layer {
	public int maxValue;
	private int progress;
	public int value;
	private int orientation;
	private int borderColor;
	private int fillColor;
	private int barColor;
	private int borderWidth;

	public ProgressBar(int positionMax) {
		maxValue = GameScreen.screenHeight;
		progress = 0;
		value = GameScreen.screenHeight;
		borderColor = 0xFFAFAFAF;
		fillColor = 0xFFAFAFAF;
		barColor = 0xFFFFFFFF;
		borderWidth = 1;
		orientation = 2;
	}

	public final void setProgress(int value) {
		// Clamped to 0 through maxValue - value, so progress + value never passes maxValue; when
		// maxValue equals value, the only start allowed is 0.
		progress = MathUtil.clamp(value, 0, maxValue - this.value);
	}

	public final void paint(Graphics g) {
		if (maxValue >= value) {
			g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
			FrameSet.clipDirty = true;
			g.setColor(borderColor);

			// Each pass draws a rectangle inset by one more pixel, which gives a border
			// borderWidth pixels thick.
			for (int i = 0; i < borderWidth; ++i) {
				g.drawRect(bounds.x + i, bounds.y + i, bounds.width - 1 - (i << 1),
						bounds.height - 1 - (i << 1));
			}

			g.setColor(fillColor);
			g.fillRect(bounds.x + borderWidth, bounds.y + borderWidth,
					bounds.width - (borderWidth << 1), bounds.height - (borderWidth << 1));
			g.setColor(barColor);
			// Orientation 1 draws horizontally, anything else vertically
			if (orientation == 1) {
				// An inner width of 98 (100 minus two 1-pixel borders) with maxValue 200, progress
				// 40 and value 50 gives an offset of 40*98/200 = 19 and a width of 50*98/200 = 24,
				// each truncated by integer division.
				g.fillRect(
								bounds.x + borderWidth + (progress
										* (bounds.width - (borderWidth << 1)) / maxValue),
								bounds.y + borderWidth,
								(value * (bounds.width - (borderWidth << 1))) / maxValue,
								bounds.height - (borderWidth << 1));
			} else {
				g.fillRect(
								bounds.x + borderWidth,
								bounds.y
										+ borderWidth
										+ (progress * (bounds.height - (borderWidth << 1)) / maxValue),
								bounds.width - (borderWidth << 1),
								(value * (bounds.height - (borderWidth << 1))) / maxValue);
			}
		}
	}
}
