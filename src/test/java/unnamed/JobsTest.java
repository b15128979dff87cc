package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import mobile.JamtrisMIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs, driven through the MIDlet as MicroEmulator runs it without a window.
 */
public class JobsTest {
    private static JamtrisMIDlet midlet;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // The emulator is global to the JVM, so it is started once.
        if (midlet == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "mobile.JamtrisMIDlet"});
            midlet = (JamtrisMIDlet) MIDletBridge.getCurrentMIDlet();
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static void waitFor(String what, java.util.concurrent.Callable<Boolean> state) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!state.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void startShowsTheMenu() throws Exception {
        waitFor("the menu", () -> display().getCurrent() == midlet.menuScreen);
        assertSame(midlet.menuScreen, display().getCurrent());
    }
}
