package unnamed;

/**
 * Size of one board cell in pixels, as chosen by BoardRenderer.
 */
public final class CellSize {
    public int width;
    public int height;
}
