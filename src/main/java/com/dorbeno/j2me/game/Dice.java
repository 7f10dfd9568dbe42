package com.dorbeno.j2me.game;

import java.util.Random;

/** The tournament's catches, and the rolls that decide what is not the player's doing. */
final class Dice {
    /** Each angler's catch in each of the three rounds, in ounces; the player is angler 0. */
    static int[][] rounds = new int[4][3];
    private static final Random random = new Random();

    /** A number from low to high, both included. */
    static int range(int low, int high) {
        // high must not be below low. range(2000, 5000) gives one of 3001 values.
        return low + random.nextInt(high - low + 1);
    }
}
