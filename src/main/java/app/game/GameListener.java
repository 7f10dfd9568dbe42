package app.game;

/** What a scene calls on the screen that shows it. */
public interface GameListener {
    /** Event 1 moves the screen's scene state machine on. */
    void onStateChange(int event);

    /**
     * The event's value is whatever the scene reports, such as a menu index or a weight.
     */
    void onSceneEvent(Scene scene, SceneEvent event);
}
