package base.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainCanvas
extends Canvas
{
	
    private SoundPlayer soundPlayer;
    public static int scale = 2;
    public static int screenWidth = 320;
    public static int screenHeight = 240;

    public static final int STATE_MENU = 0;
    public static final int STATE_PLAY = 1;
    public static final int STATE_OPTIONS = 2;
    public static final int STATE_SCORES = 3;
    public static final int STATE_HELP = 4;

    private String[] resourcePaths = {
        "/s/0", "/s/1", "/s/2", "/s/3", "/s/4", "/s/5"
    }; // Resource paths for sound effects
    private int[] loopCounts = {    1000,    1,    1,    1,    1,    1}; // Second argument passed to play() for each sound

    /**
     * Full-screen mode is set first, so the static width and height hold the full-screen size.
     */
    public MainCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }
    
    public void paint(Graphics g) {
        renderScene(g);
    }
    
    public void renderScene(Graphics g) {
    } // Empty here; subclasses draw in it
    
    /**
     * Each call builds a new player from the resource table.
     */
    public void loadSounds(String priorityKey) {
        SoundPlayer.started = true;
        soundPlayer = new SoundPlayer(resourcePaths);
        soundPlayer.load(priorityKey);
    }
    
    /**
     * Requires loadSounds to have run first, because soundPlayer is only created there. index must be 0
     * to 5, the length of both tables.
     */
    public void playSound(int index, boolean on) {
        if (on == false) {
            soundPlayer.stop();
        } else {
            soundPlayer.play(index, loopCounts[index]);
        }
    }
    
    public void vibrate(MIDlet m) {
        Display d = Display.getDisplay(m);
        d.vibrate(200); // For 200 milliseconds
    }
}
