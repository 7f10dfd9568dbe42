package com.dorbeno.j2me.game;

import app.game.SceneManager;
import app.game.SoundPlayer;
import app.game.Text;

/** The weigh-in's outcome. */
final class Weigher {
    /** Rolls each round that holds no catch yet; an angler that may blank can weigh nothing in it. */
    static void prepare(int[] rounds, boolean mayBlank) {
        for (int i = 0; i < rounds.length; i++) {
            // 0 marks a round not rolled yet, so a blank that rolled 0 is rolled again by a later
            // prepare.
            if (rounds[i] == 0) {
                rounds[i] = Dice.range(mayBlank ? 0 : 16, 96);
            }
        }
    }

    /** The final scene tells the player's place, 0 being first, to the win or the lose music. */
    static void weigh(int rank) {
        // Ids from 20 on give one text per place, 20 being first.
        MenuScreen.finalScene.setMessage(SceneManager.plainFont, Text.get(20 + rank));
        // Music 1 for first place, 2 for any other, played once.
        SoundPlayer.requestPlay(0, rank == 0 ? 1 : 2, false);
    }
}
