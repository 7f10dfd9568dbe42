package app.game;

public final class Palette {
    /** The colour a 16.16 fraction of the way from colorFrom to colorTo, channel by channel. */
    public static int blend(int fraction, int colorFrom, int colorTo) {
        int color = 0;
        // Covers only the low three channels. The top byte of both colours is dropped, giving 0
        // there. Fraction 32768 from 0x00 to 0xFF gives 0x7F.
        for (int shift = 0; shift < 24; shift += 8) {
            int from = colorFrom >> shift & 255;
            int to = colorTo >> shift & 255;
            color |= from + ((to - from) * fraction >> 16) << shift;
        }
        return color;
    }
}
