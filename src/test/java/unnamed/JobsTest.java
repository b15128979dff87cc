/*
 * Drives the game end to end through one headless MicroEmulator host, which runs JamtrisMIDlet and
 * stays up for the whole JVM, and each test starts from the menu that showMenu restores. The tests
 * act only through the host's key, command and lifecycle entry points, then poll with await until
 * the MIDlet's screens, model or record store reach the expected state, because the game reacts on
 * its own threads. Reflection reads private fields such as the selection, score, level, layout and
 * commands. cells and fillRows read or change the play field while holding the model's monitor.
 * Pixel checks on the emulator's display image confirm what the game screen paints. All tests
 * share one MIDlet and one record store, so several first reset the stored best.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import mobile.JamtrisMIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The jobs, driven through the MIDlet as MicroEmulator runs it without a window: keys, commands
 * and the lifecycle go through the host's own paths.
 */
public class JobsTest {
    /**
     * MIDP key codes for the number keys equal the character codes of their digits. In these tests
     * 2 is Up or a turn, 8 is Down or a soft drop, 4 and 6 step left and right, 3 turns back and 5
     * selects or drops.
     */
    private static final int KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    /**
     * With the record store kept in memory, saved scores last only as long as this JVM. The system
     * class loader lets the casts to JamtrisMIDlet and the reflection below see the same classes
     * as this test.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        // The emulator is global to the JVM, so it is started once.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "mobile.JamtrisMIDlet"});
        // Lets the host's launcher start the MIDlet again after it has ended.
        Launcher.addMIDletEntry(new MIDletEntry("Jamtris", JamtrisMIDlet.class));
    }

    /**
     * An earlier test may leave a game running. Its Exit command brings back the menu, which every
     * test assumes at its start.
     */
    @Before
    public void showMenu() throws Exception {
        // After exitAndStartAgain, or at the very start, the host may still be running the
        // launcher or nothing at all.
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof JamtrisMIDlet);
        if (host().getCurrent() == midlet().gameScreen)
            command(midlet().gameScreen, "exitCommand");
        await("the menu", () -> host().getCurrent() == midlet().menuScreen);
    }

    private static JamtrisMIDlet midlet() {
        return (JamtrisMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Board playField() {
        return midlet().model.playField;
    }

    /**
     * Polls every 10 ms for up to 10 seconds and fails with the state's name. The condition is
     * always checked at least once, and an exception it throws fails the test at once.
     */
    private static void await(String what, Callable<Boolean> state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!state.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * getDeclaredField finds only fields declared by the owner's own class, not inherited ones.
     * RulesTest uses this helper too.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int intField(Object owner, String name) throws Exception {
        return ((Integer) field(owner, name)).intValue();
    }

    /**
     * Releasing at once keeps the host from treating the key as held. keysMoveTurnAndDrop presses
     * and releases by hand when it needs a held key.
     */
    private static void key(int keyCode) {
        host().keyPressed(keyCode);
        host().keyReleased(keyCode);
    }

    /**
     * The command object is read from the owner's private field, so it is the instance the owner
     * created. It is sent to whatever the host shows now, as if chosen there.
     */
    private static void command(Object owner, String name) throws Exception {
        host().commandAction((Command) field(owner, name), host().getCurrent());
    }

    private static int selected() throws Exception {
        return intField(midlet().menuScreen, "selected");
    }

    /** Moves the menu selection down to the item and presses 5 on it. */
    private static void choose(int item) throws Exception {
        // Steps down one item at a time and waits for each step, because key handling is
        // asynchronous. Down wraps around the three items, so any item is reached from any start.
        while (selected() != item) {
            final int before = selected();
            key(KEY_8);
            await("the selection to move", () -> selected() != before);
        }
        key(KEY_5);
    }

    /** Starts a new game from the menu and waits until its first piece is wholly on the board. */
    private static void newGame() throws Exception {
        choose(0);
        awaitNewGame();
    }

    /**
     * A fresh board holds only the falling piece, so a score of 0 and exactly four cells mean a
     * new game whose first piece has fully entered.
     */
    private static void awaitNewGame() throws Exception {
        await("a new game's piece", () -> host().getCurrent() == midlet().gameScreen
                && score() == 0 && cells().size() == 4);
    }

    private static Alert alert(String title) throws Exception {
        await("the alert " + title, () -> host().getCurrent() instanceof Alert
                && title.equals(((Alert) host().getCurrent()).getTitle()));
        return (Alert) host().getCurrent();
    }

    /** The occupied cells as {column, row}, between two ticks; in a new game, the piece's. */
    private static Vector cells() {
        Vector cells = new Vector();
        synchronized (midlet().model) {
            for (int y = 0; y < playField().height; y++)
                for (int x = 0; x < playField().width; x++)
                    if (playField().cells[y][x] != 0)
                        cells.addElement(new int[] {x, y});
        }
        return cells;
    }

    /**
     * Not synchronized. The digits of all cells, row by row, serve only as a snapshot to tell
     * whether anything moved.
     */
    private static String board() {
        StringBuilder board = new StringBuilder();
        for (int y = 0; y < playField().height; y++)
            for (int x = 0; x < playField().width; x++)
                board.append(playField().cells[y][x]);
        return board.toString();
    }

    /** The smallest column (side 0) or row (side 1) of the cells. */
    private static int edge(Vector cells, int side) {
        // 99 starts above any column or row. With no cells the result stays 99.
        int edge = 99;
        for (int i = 0; i < cells.size(); i++)
            edge = Math.min(edge, ((int[]) cells.elementAt(i))[side]);
        return edge;
    }

    private static int bottom() {
        // Returns -1 when the board has no cells.
        int bottom = -1;
        Vector cells = cells();
        for (int i = 0; i < cells.size(); i++)
            bottom = Math.max(bottom, ((int[]) cells.elementAt(i))[1]);
        return bottom;
    }

    /** The cells moved to the top left corner, which leaves only the piece's shape. */
    private static String shape() {
        // Cells come row by row, so the same shape gives the same string anywhere on the board.
        // For example, a square at columns 4 to 5 and rows 0 to 1 gives "0,0 1,0 0,1 1,1 ".
        Vector cells = cells();
        int left = edge(cells, 0), top = edge(cells, 1);
        StringBuilder shape = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            int[] cell = (int[]) cells.elementAt(i);
            shape.append(cell[0] - left).append(',').append(cell[1] - top).append(' ');
        }
        return shape.toString();
    }

    /** Fills the empty cells of the rows, but for one column (-1 for none), between two ticks. */
    static void fillRows(GameEngine engine, int from, int to, int gap) {
        // Holding the engine's monitor keeps a tick from moving or locking the piece mid-fill.
        // Only empty cells are set, so the falling piece's own cells stay as they are.
        synchronized (engine) {
            for (int y = from; y <= to; y++)
                for (int x = 0; x < engine.playField.width; x++)
                    if (x != gap && engine.playField.cells[y][x] == 0)
                        engine.playField.cells[y][x] = 7;
        }
    }

    /** Waits for a falling piece, drops it with 5 and waits for its lock. */
    private static void drop() throws Exception {
        // Waiting for a piece that has not been hard-dropped makes 5 act on a new piece. Every
        // lock raises the score, so a higher score marks the lock.
        await("a falling piece", () -> field(midlet().model, "currentPiece") != null
                && !((Boolean) field(midlet().model, "hardDropped")).booleanValue());
        final int before = score();
        key(KEY_5);
        await("the lock", () -> score() > before);
    }

    private static int score() throws Exception {
        return intField(midlet().gameScreen, "score");
    }

    /**
     * Opening with create set to true avoids a failure to open when the store is missing. Record 1
     * holds the best score as a four-byte int.
     */
    private static int storedHighScore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HighScore", true);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        } finally {
            store.closeRecordStore();
        }
    }

    /** Ends the MIDlet with the menu's Exit and starts it again from the host's launcher. */
    private static void exitAndStartAgain() throws Exception {
        await("the menu", () -> host().getCurrent() == midlet().menuScreen);
        // The Exit command belongs to the MIDlet itself, not to its menu screen. Ending the MIDlet
        // hands the display to the launcher's list.
        command(midlet(), "exitCommand");
        await("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher
                && host().getCurrent() == field(MIDletBridge.getCurrentMIDlet(), "menuList"));
        final Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        // CMD_LAUNCH launches the entry selected in the launcher's list. The entry added in
        // startHost is what lets it start this MIDlet class again.
        host().commandAction((Command) field(launcher, "CMD_LAUNCH"), host().getCurrent());
        await("the MIDlet started again", () -> MIDletBridge.getCurrentMIDlet() != launcher
                && host().getCurrent() == midlet().menuScreen);
    }

    /** Whether the host's screen shows, in the rectangle, the colour (-1 for any but black). */
    private static boolean shown(int x, int y, int width, int height, int color) {
        // Reads the pixels from the image behind the emulator's display. The mask drops the alpha
        // byte, so only the colour is compared.
        int[] pixels = new int[width * height];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
                .getRGB(pixels, 0, width, x, y, width, height);
        for (int i = 0; i < pixels.length; i++)
            if (color < 0 ? (pixels[i] & 0xFFFFFF) != 0 : (pixels[i] & 0xFFFFFF) == color)
                return true;
        return false;
    }

    /** Whether the panel shows a stat, a label line and a value line, from the given line on. */
    private static boolean statShown(int line) throws Exception {
        GameScreen screen = midlet().gameScreen;
        int panelX = intField(screen, "panelX"), lineHeight = intField(screen, "lineHeight");
        return shown(panelX, intField(screen, "boardAreaHeight") / 4 + (line + 1) * lineHeight,
                screen.getWidth() - panelX, 2 * lineHeight, -1);
    }

    /** Whether the screen shows the colour of the Game Over and PAUSED texts. */
    private static boolean bigTextShown() {
        return shown(0, 0, midlet().gameScreen.getWidth(), midlet().gameScreen.getHeight(),
                0xFFCCFF);
    }

    @Test
    public void startShowsTheMenu() throws Exception {
        assertTrue(host().getCurrent() == midlet().menuScreen);
        await("the block logo", () -> field(midlet().menuScreen, "logo") != null);
    }

    @Test
    public void upAndDownMoveTheSelectionAndWrapAtBothEnds() throws Exception {
        final int first = selected();
        for (int i = 1; i <= 3; i++) {
            // Up goes back one item and wraps over three items. Starting from 0 it visits 2, 1 and
            // then 0.
            final int expected = (first + 3 - i) % 3;
            key(KEY_2);
            await("Up to item " + expected, () -> selected() == expected);
        }
        for (int i = 1; i <= 3; i++) {
            final int expected = (first + i) % 3;
            key(KEY_8);
            await("Down to item " + expected, () -> selected() == expected);
        }
    }

    @Test
    public void helpShowsTheControlsAndReturnsToTheMenu() throws Exception {
        choose(1);
        Alert help = alert("Help");
        assertTrue(help.getString().indexOf("Left or 4 moves the current piece left") >= 0);
        host().commandAction(Alert.DISMISS_COMMAND, help);
        await("the menu", () -> host().getCurrent() == midlet().menuScreen);
    }

    @Test
    public void aboutShowsTheTextAndTheLogo() throws Exception {
        choose(2);
        Alert about = alert("Jamtris");
        assertTrue(about.getString().indexOf("GNU General Public License") >= 0);
        assertEquals(32, about.getImage().getWidth());
        host().commandAction(Alert.DISMISS_COMMAND, about);
        await("the menu", () -> host().getCurrent() == midlet().menuScreen);
    }

    @Test
    public void startCommandStartsAGameWhosePiecesFallOneRowATick() throws Exception {
        // The MIDlet's own start command, not the menu's first item, starts the game here.
        command(midlet(), "startCommand");
        awaitNewGame();
        assertEquals(0, intField(midlet().gameScreen, "level"));
        final int bottom = bottom();
        // The bottom row changes only on a tick, and the next assertion checks the piece fell
        // exactly one row.
        await("a tick", () -> bottom() != bottom);
        assertEquals(bottom + 1, bottom());
        int previewCells = 0;
        // The 5 by 5 preview board shows the next piece, whose four cells are counted.
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 5; x++)
                if (midlet().model.previewBoard.cells[y][x] != 0)
                    previewCells++;
        assertEquals(4, previewCells);
        await("Score, HighScore and Level on the panel",
                () -> statShown(0) && statShown(2) && statShown(4));
    }

    @Test
    public void keysMoveTurnAndDropThePieceAndTheWallsBlockIt() throws Exception {
        newGame();
        final int left = edge(cells(), 0);
        key(KEY_4);
        await("a step left", () -> edge(cells(), 0) == left - 1);
        key(KEY_6);
        await("a step right", () -> edge(cells(), 0) == left);
        final String shape = shape();
        // Turns the piece with 2, and 3 must bring back the same shape.
        key(KEY_2);
        // Shape 1, the square, is the one that does not turn.
        int[] cell = (int[]) cells().elementAt(0);
        if (playField().cells[cell[1]][cell[0]] != 1)
            await("a turn", () -> !shape().equals(shape));
        key(KEY_3);
        await("the turn back", () -> shape().equals(shape));
        // Pressing 4 as many times as the board is wide is more than enough to reach the left wall
        // from anywhere.
        for (int i = 0; i < playField().width; i++)
            key(KEY_4);
        await("the left wall", () -> edge(cells(), 0) == 0);
        // The pause gives any surplus press time to act, so the shape check shows that pushing
        // into the wall neither turns nor changes the piece.
        Thread.sleep(200);
        assertEquals(shape, shape());
        // Held down, the piece reaches the floor long before 19 ticks of 650 ms.
        long start = System.currentTimeMillis();
        host().keyPressed(KEY_8);
        await("the floor", () -> bottom() == playField().height - 1);
        host().keyReleased(KEY_8);
        assertTrue(System.currentTimeMillis() - start < 5000);
        // Even after a soft drop, the first lock of a game scores exactly 10.
        await("the lock", () -> score() == 10);
        start = System.currentTimeMillis();
        drop();
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void aFourLineClearScoresRemovesTheRowsAndRaisesTheLevel() throws Exception {
        newGame();
        // With 16 lines already cleared, four more reach 20, which gives level 1.
        playField().linesCleared = 16;
        fillRows(midlet().model, playField().height - 4, playField().height - 1, -1);
        drop();
        // 510 is the whole gain of a lock that clears four lines, since the game started from 0.
        assertEquals(510, score());
        assertEquals(0, playField().countFullRows());
        assertEquals(20, playField().linesCleared);
        assertEquals(1, intField(midlet().gameScreen, "level"));
    }

    @Test
    public void pauseHaltsTheGameAndResumeContinuesIt() throws Exception {
        newGame();
        command(midlet().gameScreen, "pauseCommand");
        await("PAUSED", JobsTest::bigTextShown);
        String board = board();
        // 1.5 seconds is more than two 650 ms ticks at level 0, so a running game would have
        // moved.
        Thread.sleep(1500);
        assertEquals(board, board());
        command(midlet().gameScreen, "resumeCommand");
        await("the piece to fall again", () -> !board().equals(board));
    }

    @Test
    public void gameOverShowsGameOverSavesAndTheNextKeyReturnsToTheMenu() throws Exception {
        // A stored best of 0 makes the score reached by this game the new best.
        HighScoreStore.saveScore(0);
        newGame();
        await("the Level line", () -> statShown(4));
        // Rows 1 to 19 full but for column 0: no piece can enter the board any more.
        fillRows(midlet().model, 1, playField().height - 1, 0);
        // A hard drop locks the piece at once, and the next piece then has no room to enter.
        key(KEY_5);
        await("Game Over", JobsTest::bigTextShown);
        assertFalse(midlet().gameScreen.playing);
        assertTrue(score() >= 10);
        // Game Over must have saved the final score as the new stored best.
        assertEquals(score(), storedHighScore());
        // Any key after Game Over returns to the menu; 2 is used here.
        key(KEY_2);
        await("the menu", () -> host().getCurrent() == midlet().menuScreen);
        newGame();
        await("the Level line of the new game", () -> statShown(4));
    }

    @Test
    public void exitFromTheGameSavesEndsTheGameAndShowsTheMenu() throws Exception {
        HighScoreStore.saveScore(0);
        newGame();
        drop();
        command(midlet().gameScreen, "exitCommand");
        await("the menu", () -> host().getCurrent() == midlet().menuScreen);
        // The single dropped piece scored 10, which beats the stored 0, so leaving the game saved
        // it.
        assertEquals(10, storedHighScore());
        String board = board();
        // The unchanged board after 1.5 seconds shows that leaving the game also stopped its
        // ticks.
        Thread.sleep(1500);
        assertEquals(board, board());
    }

    @Test
    public void aBeatenHighScoreIsStoredAndShownAfterARestart() throws Exception {
        HighScoreStore.saveScore(5);
        newGame();
        drop();
        // The panel's best updates as soon as the score passes the stored 5, before the game ends.
        await("the new best on the panel", () -> intField(midlet().gameScreen, "highScore") == 10);
        command(midlet().gameScreen, "exitCommand");
        exitAndStartAgain();
        assertEquals(10, storedHighScore());
        newGame();
        await("the stored best on the panel",
                () -> intField(midlet().gameScreen, "highScore") == 10);
    }

    @Test
    public void menuExitKeepsAStoredBestThatIsNotReachedAndEndsTheMidlet() throws Exception {
        // A MIDlet just started, whose game screen has not been painted yet.
        exitAndStartAgain();
        // The fresh MIDlet has scored nothing, so its exit must keep this higher stored best.
        HighScoreStore.saveScore(5000);
        final JamtrisMIDlet midlet = midlet();
        exitAndStartAgain();
        // A new MIDlet instance shows that Exit really ended the old one.
        assertTrue(midlet() != midlet);
        assertEquals(5000, storedHighScore());
    }

    @Test
    public void thePlatformsPauseKeepsTheGameForTheNextStart() throws Exception {
        newGame();
        drop();
        // Calls the lifecycle methods the way the platform does, not through any command.
        MIDletBridge.getMIDletAccess(midlet()).pauseApp();
        String board = board();
        Thread.sleep(1500);
        assertEquals(board, board());
        MIDletBridge.getMIDletAccess(midlet()).startApp();
        await("the piece to fall again", () -> !board().equals(board));
        // The score of 10 from before the pause is still there, so startApp resumed the game and
        // did not restart it.
        assertEquals(10, score());
    }

    @Test
    public void soundsPlayOnALevelChangeALockAndLineClears() throws Exception {
        final Vector played = new Vector();
        SoundPlayer sound = (SoundPlayer) field(midlet().gameScreen, "sound");
        for (int i = 0; i < 4; i++) {
            assertNotNull(getClass().getResourceAsStream(sound.resourcePaths[i]));
            final Integer id = Integer.valueOf(i);
            sound.players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
                    new Class[] {Player.class}, (proxy, method, args) -> {
                        if (method.getName().equals("start"))
                            played.addElement(id);
                        return method.getReturnType() == long.class ? Long.valueOf(0) : null;
                    });
        }
        newGame();
        // Starting a game plays sound 3 and nothing else.
        assertEquals("[3]", played.toString());
        played.removeAllElements();
        drop();
        // One full row under the next piece gives a one-line clear, then four rows give a
        // four-line clear. The level stays at 0 throughout, since only five lines are cleared.
        fillRows(midlet().model, playField().height - 1, playField().height - 1, -1);
        drop();
        fillRows(midlet().model, playField().height - 4, playField().height - 1, -1);
        drop();
        // In order: a plain lock plays 1, a one-line clear plays 0 and a four-line clear plays 2,
        // each as the only sound of its lock.
        assertEquals("[1, 0, 2]", played.toString());
    }

    @Test
    public void highScoreStoreKeepsRecordOne() throws Exception {
        // Without the store, loading must create it with 0 in record 1.
        RecordStore.deleteRecordStore("HighScore");
        HighScoreStore.loadScore();
        HighScoreStore.closeStore();
        assertEquals(0, storedHighScore());
        HighScoreStore.saveScore(1234);
        assertEquals(1234, storedHighScore());
        RecordStore store = RecordStore.openRecordStore("HighScore", false);
        // Overwriting record 1 directly checks that a later load reads the record afresh and does
        // not keep the 1234 saved before.
        store.setRecord(1, new byte[] {0, 0, 0x10, (byte) 0xE1}, 0, 4);
        store.closeRecordStore();
        HighScoreStore.loadScore();
        HighScoreStore.closeStore();
        assertEquals(4321, HighScoreStore.getScore());
    }
}
