package app.game;

import com.dorbeno.j2me.lib.sys.Application;

/** Slides a layer by (dx, dy) over time milliseconds, then removes itself. */
public final class Effect {
    private final int time;
    private final Layer layer;
    private int elapsed;
    private final int dx;
    private final int dy;
    private final int startX;
    private final int startY;

    /** flags are the edge bits that SceneManager.attachEffect chose (dx, dy) by. */
    public Effect(int flags, int time, Layer layer, int elapsed, int dx, int dy) {
        this.time = time;
        this.layer = layer;
        this.elapsed = elapsed;
        this.dx = dx;
        this.dy = dy;
        startX = layer.bounds.x;
        startY = layer.bounds.y;
    }

    public final void update() {
        // Clamping to time ends the slide exactly at start plus (dx, dy). time must not be 0.
        elapsed = Math.min(elapsed + Application.deltaTime, time);
        // For example, dx 100 over 300 ms has moved 50 pixels at elapsed 150.
        layer.bounds.x = (short) (startX + dx * elapsed / time);
        layer.bounds.y = (short) (startY + dy * elapsed / time);
        if (elapsed == time) {
            SceneManager.removeEffect(this);
        }
    }
}
