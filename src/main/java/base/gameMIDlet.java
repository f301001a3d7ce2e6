package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone creates this MIDlet, which shows the one GameScreen.
 */
public class gameMIDlet extends MIDlet {
    private GameScreen screen = null;

    protected void startApp() {
        // The first start creates the screen, whose first paint loads the game. A resume restarts
        // the game loop that pauseApp stopped.
        if (screen == null) {
            screen = new GameScreen(this);
        } else {
            screen.startThread();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() { screen.onPause(); }

    protected void destroyApp(boolean unconditional) { }
}
