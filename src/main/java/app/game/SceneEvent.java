package app.game;

/** What a scene reports to its screen: the item chosen in a menu, or the weight of a landed fish. */
public final class SceneEvent {
    /**
     * From MainMenu it is an item from 0 to 4. From FishingScene it is a weight from 16 to 96
     * ounces.
     */
    public final int value;

    public SceneEvent(int value) {
        this.value = value;
    }
}
