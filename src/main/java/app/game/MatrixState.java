package app.game;

/** A plane: its normal and its distance from the origin along it, both 16.16. */
public final class MatrixState {
    /**
     * Both values are 16.16, so 65536 is 1.
     */
    public int[] normal;
    public int distance;
}
