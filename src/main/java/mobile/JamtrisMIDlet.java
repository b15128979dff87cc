/*
 * Runs the application lifecycle around one shared GameEngine. On the first startApp it builds the
 * game canvas over that engine and a menu that can show it, links the game canvas back to the
 * menu, and shows the menu with Exit and Start commands. Start switches the display to the game
 * canvas. Exit stops the engine's game thread, saves the high score through destroyApp and tells
 * the platform the MIDlet is done.
 */
package mobile;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MenuScreen;
import unnamed.GameScreen;
import unnamed.GameEngine;

/**
 * MIDlet class. 
 */
public class JamtrisMIDlet extends MIDlet implements CommandListener{
    private Command exitCommand;
    private Command startCommand;
    public final GameEngine model = new GameEngine();
    public GameScreen gameScreen;
    public MenuScreen menuScreen;
    /**
     * Set only by pauseApp and never cleared, so every later startApp resumes the engine and
     * returns before any screens or commands are built again.
     */
    private boolean paused = false;
    
    public final void startApp() {
        if(paused) {
            model.resumeByUser();
            return;
        }
        exitCommand = new Command("Exit", Command.EXIT, 1);
        startCommand = new Command("Start", Command.OK, 1);

        gameScreen = new GameScreen(Display.getDisplay(this), model);
        menuScreen = new MenuScreen(Display.getDisplay(this), gameScreen);
        // The game canvas needs this reference to go back to the menu after Game Over or its own
        // Exit command.
        gameScreen.menu = menuScreen;

        menuScreen.setCommandListener(this);
        menuScreen.addCommand(exitCommand);
        menuScreen.addCommand(startCommand);
        Display.getDisplay(this).setCurrent(menuScreen);
    }

    public final void pauseApp() {
        model.pauseByUser();
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        gameScreen.saveHighScore();
        Display.getDisplay(this).setCurrent(null);
        gameScreen = null;
        menuScreen = null;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            // Exit stops the game thread before the screens are dropped.
            model.stopGameThread();
            destroyApp(true);
            notifyDestroyed();
        } else if(command == startCommand) {
            Display.getDisplay(this).setCurrent(gameScreen);
        }
    }
}
