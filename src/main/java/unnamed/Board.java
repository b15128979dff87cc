package unnamed;

/**
 * Cells are stored as cells[row][column] with row 0 at the top. Removing a row shifts the rows
 * above it down.
 */
public final class Board {

    /** Gameplay board width. */
    public int width = 0;
    /** Gameplay board height. */
    public int height = 0;

    /** Cell types indexed by row and column; 0 means an empty cell. */
    public int[][] cells = null;

    /** Number of cleared lines. */
    public int linesCleared = 0;

    /** Event listener. */
    public BoardListener listener;

    /** Creates a new board with the specified dimensions.
     * @param width     board width
     * @param height    board height */
    public Board(int width, int height)
    {
        this.width = width;
        this.height = height;

        cells = new int[height][width];
        clear();
    }

    /** Checks if the cell with the specified coordinates is free to be
    occupied. If the given coordinates point to empty field, that will return <tt>true</tt>,
    and <tt>false</tt> otherwise. Cells above the board count as free. */
    public final boolean isCellFree(int x, int y)
    {
        // Inside the board, a cell is free when its type is 0.
        if (x >= 0 && x < width && y >= 0 && y < height) {
            if (cells[y][x] == 0) {
                return true;
            } else {
                return false;
            }
        }

        // Cells above the top count as free, so a piece may sit partly above the board. Cells
        // beside or below the board are never free.
        if (x >= 0 && x < width && y < 0) {
            return true;
        }

        return false;
    }

    /** Checks if the row with the specified index is full.
     * @param n     index of the row to be checked
     * @return      <tt>true</tt> if all cells in the row are occupied, <tt>false</tt> otherwise */
    public final boolean isRowFull(int n)
    {
        // Rows outside the board report full. countFullRows and clearFullRows pass only 0 to
        // height-1.
        if (n < 0 || n >= height) {
            return true;
        }

        for (int x = 0; x < width; ++x) {
            if (cells[n][x] == 0) {
                return false;
            }
        }

        return true;
    }

    /** Counts the number of completed lines. */
    public final int countFullRows()
    {
        int n = 0;

        for (int y = height - 1; y >= 0; --y) {
            if (isRowFull(y)) {
                ++n;
            }
        }

        return n;
    }

    /** Fills the cell with the specifed coordinates.
     * @param x     x-coordinate of the cell
     * @param y     y-coordinate of the cell
     * @param type  new cell type */
    public final void setCell(int x, int y, int type)
    {
        // Writes outside the board are ignored, so the part of a piece above the top leaves no
        // cells.
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return;
        }

        cells[y][x] = type;
    }

    /** Clears the board. */
    public final void clear()
    {
        // Also resets linesCleared, which GameEngine uses to derive the level.
        linesCleared = 0;

        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                cells[y][x] = 0;
            }
        }

        notifyChanged();
    }

    /** Removes all full rows from the board. */
    public final void clearFullRows()
    {
        boolean changed = false;

        for (int y = height - 1; y >= 0; --y) {
            if (isRowFull(y)) {
                removeRow(y);
                ++linesCleared;
                changed = true;
                // Rechecks the same index, because the row above has just moved into it. For
                // example, with rows 18 and 19 full, row 19 is removed, and old row 18 is checked
                // again as row 19.
                ++y;
            }
        }

        if (changed) {
            notifyChanged();
        }
    }

    /** Removes the given row, shifting the rows above it down by one. */
    private final void removeRow(int r)
    {
        if (r < 0 || r >= height) {
            return;
        }

        // Copies from the bottom upward, so each source row is read before it is overwritten.
        for (; r > 0; --r) {
            for (int x = 0; x < width; ++x) {
                cells[r][x] = cells[r - 1][x];
            }
        }

        // The top row becomes empty.
        for (int x = 0; x < width; ++x) {
            cells[0][x] = 0;
        }
    }

    /** Notifies the listener that the board has changed its state. */
    public final void notifyChanged()
    {
        if (listener != null) {
            listener.boardChanged(this);
        }
    }
}
