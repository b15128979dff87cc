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
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import mobile.JamtrisMIDlet;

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
    private static final int KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;

    @BeforeClass
    public static void startHost() throws Exception {
        // The emulator is global to the JVM, so it is started once.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "mobile.JamtrisMIDlet"});
        // Lets the host's launcher start the MIDlet again after it has ended.
        Launcher.addMIDletEntry(new MIDletEntry("Jamtris", JamtrisMIDlet.class));
        await("the menu", () -> host().getCurrent() == midlet().menuScreen);
    }

    private static JamtrisMIDlet midlet() {
        return (JamtrisMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static GameEngine model() {
        return midlet().model;
    }

    private static void await(String what, Callable<Boolean> state) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!state.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void key(int keyCode) {
        host().keyPressed(keyCode);
        host().keyReleased(keyCode);
    }

    private static void command(Object owner, String name) throws Exception {
        host().commandAction((Command) field(owner, name), host().getCurrent());
    }

    private static int selected() throws Exception {
        return ((Integer) field(midlet().menuScreen, "selected")).intValue();
    }

    /** Moves the menu selection down to the item and presses 5 on it. */
    private static void choose(int item) throws Exception {
        while (selected() != item) {
            final int before = selected();
            key(KEY_8);
            await("the selection to move", () -> selected() != before);
        }
        key(KEY_5);
    }

    private static void backToMenu() throws Exception {
        if (host().getCurrent() == midlet().gameScreen)
            command(midlet().gameScreen, "exitCommand");
        await("the menu", () -> host().getCurrent() == midlet().menuScreen);
    }

    /** Starts a new game from the menu and waits until its first piece is wholly on the board. */
    private static void newGame() throws Exception {
        backToMenu();
        choose(0);
        await("a new game's piece", () -> host().getCurrent() == midlet().gameScreen
                && score() == 0 && pieceCells().size() == 4);
    }

    /** The occupied cells as {column, row}; in a new game these are the falling piece's. */
    private static Vector pieceCells() {
        Vector cells = new Vector();
        Board board = model().playField;
        for (int y = 0; y < board.height; y++)
            for (int x = 0; x < board.width; x++)
                if (board.cells[y][x] != 0)
                    cells.addElement(new int[] {x, y});
        return cells;
    }

    /** The piece's cells moved to the top left corner, which leaves only its shape. */
    private static String shape() {
        Vector cells = pieceCells();
        int left = 99, top = 99;
        for (int i = 0; i < cells.size(); i++) {
            left = Math.min(left, ((int[]) cells.elementAt(i))[0]);
            top = Math.min(top, ((int[]) cells.elementAt(i))[1]);
        }
        StringBuilder shape = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            int[] cell = (int[]) cells.elementAt(i);
            shape.append(cell[0] - left).append(',').append(cell[1] - top).append(' ');
        }
        return shape.toString();
    }

    private static int left() {
        int left = 99;
        for (int i = 0; i < pieceCells().size(); i++)
            left = Math.min(left, ((int[]) pieceCells().elementAt(i))[0]);
        return left;
    }

    /** Fills the empty cells of the rows, but for one column (-1 for none), between two ticks. */
    private static void fillRows(int from, int to, int gap) {
        Board board = model().playField;
        synchronized (model()) {
            for (int y = from; y <= to; y++)
                for (int x = 0; x < board.width; x++)
                    if (x != gap && board.cells[y][x] == 0)
                        board.cells[y][x] = 7;
        }
    }

    private static int score() throws Exception {
        return ((Integer) field(midlet().gameScreen, "score")).intValue();
    }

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
        backToMenu();
        final JamtrisMIDlet ended = midlet();
        command(ended, "exitCommand");
        await("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher
                && host().getCurrent() == field(MIDletBridge.getCurrentMIDlet(), "menuList"));
        final Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        host().commandAction((Command) field(launcher, "CMD_LAUNCH"), host().getCurrent());
        await("the MIDlet started again", () -> MIDletBridge.getCurrentMIDlet() != launcher
                && host().getCurrent() == midlet().menuScreen);
    }

    /** Whether the host's screen shows anything but black in the panel's Level lines. */
    private static boolean levelShown() throws Exception {
        GameScreen screen = midlet().gameScreen;
        int panelX = ((Integer) field(screen, "panelX")).intValue();
        int lineHeight = ((Integer) field(screen, "lineHeight")).intValue();
        int top = screen.getHeight() / 4 + lineHeight + 4 * lineHeight;
        Image shown = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage();
        int[] pixels = new int[(screen.getWidth() - panelX) * 2 * lineHeight];
        shown.getRGB(pixels, 0, screen.getWidth() - panelX, panelX, top,
                screen.getWidth() - panelX, 2 * lineHeight);
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xFFFFFF) != 0)
                return true;
        return false;
    }

    @Test
    public void startShowsTheMenu() throws Exception {
        await("the menu", () -> host().getCurrent() == midlet().menuScreen);
    }

    @Test
    public void gameOverShowsGameOverSavesAndTheNextKeyReturnsToTheMenu() throws Exception {
        HighScoreStore.saveScore(0);
        newGame();
        await("the Level line", JobsTest::levelShown);
        // Rows 1 to 19 full but for column 0: no piece can enter the board any more.
        fillRows(1, model().playField.height - 1, 0);
        key(KEY_5);
        await("Game Over", () -> !midlet().gameScreen.playing);
        assertEquals(score(), storedHighScore());
        assertTrue(score() > 0);
        key(KEY_2);
        await("the menu", () -> host().getCurrent() == midlet().menuScreen);
        newGame();
        await("the Level line of the new game", JobsTest::levelShown);
    }

    @Test
    public void menuExitKeepsAStoredBestThatIsNotReachedAndEndsTheMidlet() throws Exception {
        // A MIDlet just started, whose game screen has not been painted yet.
        exitAndStartAgain();
        HighScoreStore.saveScore(5000);
        final JamtrisMIDlet midlet = midlet();
        exitAndStartAgain();
        assertTrue(midlet() != midlet);
        assertEquals(5000, storedHighScore());
    }
}
