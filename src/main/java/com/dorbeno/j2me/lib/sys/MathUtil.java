package com.dorbeno.j2me.lib.sys;

/**
 * 16.16 fixed-point arithmetic. Angles run from 0 to 256.0 for a whole turn, so 64.0 is a
 * quarter turn.
 */
public final class MathUtil {
    private static int[] sines;

    /** Builds the sine table, one entry for each 1/256 of a turn. */
    public static void init() {
        sines = new int[256];
        for (int i = 0; i < 256; i++) {
            sines[i] = (int) (Math.sin(i * Math.PI / 128) * 65536);
        }
    }

    public static int sin(int angle) {
        // The integer part picks the entry and & 255 wraps whole and negative turns: 320 << 16
        // reads entry 64.
        return sines[(angle >> 16) & 255];
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int clamp(int value, int low, int high) {
        return max(low, min(value, high));
    }

    public static int mul(int a, int b) {
        // Widened to long so the product of two 16.16 values keeps its high bits until the shift.
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** value scaled by a 16.16 factor: 32768 halves it. */
    public static int scale(int value, int factor) {
        return mul(value, factor);
    }
}
