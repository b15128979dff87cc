/*
 * Checks the board, the pieces and the engine's scoring and levels without the emulator. board
 * builds small boards from space-separated rows of digits, and rows turns a board back into that
 * form, with a space after each row, for comparison. The engine test runs a real GameEngine, which
 * has its own game thread, records its reports with Listener and uses lockOn to fill rows and
 * hard-drop each piece. lockOn borrows JobsTest's reflection and row-filling helpers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on: the board, the pieces, and the engine's scoring and levels.
 */
public class RulesTest {

    private static String rows(Board board) {
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < board.height; y++) {
            for (int x = 0; x < board.width; x++)
                rows.append(board.cells[y][x]);
            rows.append(' ');
        }
        return rows.toString();
    }

    private static Board board(String rows) {
        // The width comes from the first row, and each character's digit becomes a cell value.
        String[] lines = rows.split(" ");
        Board board = new Board(lines[0].length(), lines.length);
        for (int y = 0; y < lines.length; y++)
            for (int x = 0; x < lines[y].length(); x++)
                board.setCell(x, y, lines[y].charAt(x) - '0');
        return board;
    }

    @Test
    public void cellsAboveTheBoardAreFreeAndCellsBesideOrBelowItAreNot() {
        Board board = board("000 010");
        // The board is 3 wide and 2 high, with one set cell at column 1 of row 1.
        assertTrue(board.isCellFree(0, 1));
        assertFalse(board.isCellFree(1, 1));
        // Above the board any row counts as free, while the walls and the floor do not.
        assertTrue(board.isCellFree(1, -3));
        assertFalse(board.isCellFree(-1, 0));
        assertFalse(board.isCellFree(3, 0));
        assertFalse(board.isCellFree(0, 2));
    }

    @Test
    public void fullRowsAreRemovedAndTheRowsAboveMoveDown() {
        Board adjacent = board("100 020 333 444");
        adjacent.clearFullRows();
        assertEquals("000 000 100 020 ", rows(adjacent));
        assertEquals(2, adjacent.linesCleared);

        // Here a partly filled row sits between the two full rows, and the rows above each removed
        // row still move down into the same result.
        Board gap = board("100 333 020 444");
        gap.clearFullRows();
        assertEquals("000 000 100 020 ", rows(gap));
        assertEquals(2, gap.linesCleared);
    }

    @Test
    public void cellsAndWallsBlockPlacingMovingAndTurning() {
        Board board = new Board(4, 6);
        board.setCell(2, 0, 5);
        // Shape 2 is the line; it starts across the top row, from column 0 to 3.
        Tetromino line = new Tetromino(2);
        // The line needs all of row 0, and the cell set at column 2 blocks it, so nothing is
        // placed.
        assertFalse(line.place(board, false));
        assertFalse(line.isPlaced());
        board.setCell(2, 0, 0);
        assertTrue(line.place(board, false));
        String placed = rows(board);
        // The line fills all four columns, so both walls block both steps and the board is
        // unchanged.
        line.moveLeft();
        line.moveRight();
        assertEquals(placed, rows(board));

        // Upright beside a cell, the line cannot turn back across it, nor step onto it.
        line.rotateClockwise();
        line.hardDrop();
        assertEquals("0000 0000 0030 0030 0030 0030 ", rows(board));
        board.setCell(1, 4, 5);
        line.rotateClockwise();
        line.moveLeft();
        assertEquals("0000 0000 0030 0030 0530 0030 ", rows(board));
    }

    @Test
    public void aHardDropLandsOnTheStackAndTheSquareDoesNotTurn() {
        Board board = board("0000 0000 0000 0000 0000 0020 2222");
        // On this 4-wide board the square comes to rest on the single cell at column 2 of row 5.
        Tetromino square = new Tetromino(1);
        square.place(board, false);
        square.rotateClockwise();
        square.rotateCounterClockwise();
        square.hardDrop();
        assertEquals("0000 0000 0000 0110 0110 0020 2222 ", rows(board));
        assertTrue(square.isLanded());
    }

    /** Records what the engine tells its listener. */
    private static final class Listener implements GameListener {
        volatile int score, level, locks;
        volatile String last;
        /**
         * Counts each score report as a lock. lockOn relies on this to see when the next piece has
         * locked.
         */
        public void onScoreChanged(int newScore) { score = newScore; locks++; }
        public void onLevelChanged(int newLevel) { level = newLevel; }
        public void onPaused() {}
        public void onResumed() {}
        public void onGameOver() {}
        public void onGameStarted() {}
        public void onLineCleared() { last = "lines"; }
        public void onTetris() { last = "tetris"; }
        public void onPieceLocked() { last = "lock"; }
    }

    /** Fills the bottom rows, drops the falling piece on them and waits for its lock. */
    private static void lockOn(GameEngine engine, Listener listener, int rows) throws Exception {
        // One 5-second deadline covers both the wait for a piece and the wait for its lock.
        long end = System.currentTimeMillis() + 5000;
        while (JobsTest.field(engine, "currentPiece") == null
                || ((Boolean) JobsTest.field(engine, "hardDropped")).booleanValue()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        int height = engine.playField.height;
        // With rows equal to 0 the range is empty, so nothing is filled.
        JobsTest.fillRows(engine, height - rows, height - 1, -1);
        int locks = listener.locks;
        // 53 is the key code of 5, which hard-drops the falling piece.
        engine.onKeyPressed(8, 53);
        engine.onKeyReleased(53);
        while (listener.locks == locks) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private static int tickDelay(GameEngine engine) throws Exception {
        // Reads the tick delay from the engine's game thread by reflection.
        Object gameThread = JobsTest.field(engine, "gameThread");
        return ((Integer) JobsTest.field(gameThread, "tickDelay")).intValue();
    }

    @Test
    public void locksAndLinesScoreAndEveryTwentyLinesRaiseTheLevelUpToNine() throws Exception {
        GameEngine engine = new GameEngine();
        Listener listener = new Listener();
        engine.listener = listener;
        engine.restartGame();
        // The gains below are 10 for a plain lock, then 40, 110, 260 and 510 for one, two, three
        // and four lines.
        lockOn(engine, listener, 0);
        assertEquals("lock", listener.last);
        assertEquals(10, listener.score);
        lockOn(engine, listener, 1);
        assertEquals("lines", listener.last);
        assertEquals(10 + 40, listener.score);
        lockOn(engine, listener, 2);
        assertEquals(50 + 110, listener.score);
        lockOn(engine, listener, 3);
        assertEquals(160 + 260, listener.score);
        assertEquals(0, listener.level);

        int slow = tickDelay(engine);
        // 16 plus four lines gives 20, which reaches level 1, and the ticks must become faster.
        engine.playField.linesCleared = 16;
        lockOn(engine, listener, 4);
        assertEquals("tetris", listener.last);
        assertEquals(420 + 510, listener.score);
        assertEquals(1, listener.level);
        assertTrue(tickDelay(engine) < slow);

        // 176 plus 4 gives 180, which is level 9. 196 plus 4 gives 200, which would be level 10
        // but stays at 9.
        engine.playField.linesCleared = 176;
        lockOn(engine, listener, 4);
        assertEquals(9, listener.level);
        engine.playField.linesCleared = 196;
        lockOn(engine, listener, 4);
        assertEquals(9, listener.level);
        // Ends the engine's game thread so it does not keep running after the test.
        engine.stopGameThread();
    }
}
